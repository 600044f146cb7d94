/*
 * Runs a scrolling scene view. It draws a tile background and stacked rows of images, strips,
 * lines and fills read from GameScreen.dataTable, up to 29 scene objects (ids 1 to 20 may be tile
 * sprites, the rest labelled sprites), a particle burst, screen shake, a flash overlay, timed
 * caption text and, in mode 6, animated rays. initStage is called until it returns false to
 * allocate arrays. setMode then starts a four-phase load that runLoadStep finishes, either one
 * phase per update call or all at once when immediate is true. update advances every timer,
 * movement and animation once per frame and raises needsRedraw. paint draws layers 1 to 3 through
 * paintRows, each layer's objects in drawOrder, which sortByY keeps sorted by y. Object tables
 * such as objectData, objects and objectSprites are static and so are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene
{

    public MapScene()
    {
    }

    /**
     * Allocates arrays one group per call, so start-up can be spread over several frames. It
     * returns true while a step ran and false once loadStep has passed 6. Steps 2 and 5 do nothing
     * but still count, so seven calls return true. After that every call returns false, because
     * the default branch does not advance loadStep.
     */
    public final boolean initStage()
    {
        switch(loadStep)
        {
        case 0:
            // objects and thumbnails are indexed by object id 0 to 28; objectSprites, tileSlots
            // and slots are indexed by id - 1 and serve only ids 1 to 20.
            objects = new LabelState[29];
            thumbnails = new Image[29];
            objectSprites = new short[20][];
            tileSlots = new Slot[20];
            slots = new byte[20];
            break;

        case 1:
            // Ten shorts per object, in the column layout described at the objectData field.
            objectData = new short[29][10];
            shakeOffset = new byte[2];
            textPos = new short[2];
            scroll = new short[2];
            targetScroll = new short[2];
            scrollMax = new int[2];
            scrollMin = new int[2];
            rowData = new short[8];
            break;

        case 2:
        case 5:
            break;

        case 3:
            particles = new int[1][];
            frames = new Slot[6];
            actors = new LabelState[5];
            strips = new TileLayer[2];
            break;

        case 4:
            // setPhase returns at once unless enabled and visible are already true, so this step
            // only takes effect if setMode ran before initStage finished.
            setPhase((short)0);
            break;

        case 6:
            // drawOrder starts as 0..28 in id order; sortByY later moves single entries so the
            // order follows each object's y.
            drawOrder = new byte[29];
            for(byte index = 0; index < 29; index++)
                drawOrder[index] = index;

            break;

        default:
            return false;
        }
        loadStep++;
        return true;
    }

    /**
     * Stores the viewport and, once a background map exists, recomputes the scroll limits.
     * scrollMax is the map's pixel size, plus extra height for some modes, minus the viewport
     * size, floored at 0. scrollMin is always reset to 0. Example: 20 columns of 16-pixel tiles
     * give 320; with width 240, scrollMax[0] becomes 80. A map 10 rows of 16 in mode 0 gives 160 +
     * 80 - height.
     */
    public final void setBounds(short newX, short newY, short newWidth, short newHeight)
    {
        x = newX;
        y = newY;
        width = newWidth;
        height = newHeight;
        // Before initStage step 1 or before a map is loaded, only the rectangle is stored;
        // runLoadStep phase 3 calls this again once the map exists.
        if(backgroundMap != null && scrollMax != null)
        {
            scrollMax[0] = backgroundMap.mapCols * backgroundMap.tileWidth;
            scrollMax[1] = backgroundMap.mapRows * backgroundMap.tileHeight;
            // Lets the view scroll further down than the map by 80 pixels in mode 0, by areaHeight
            // in modes 1 and 6 and by 96 in mode 3; other modes use the map height alone.
            switch(mode)
            {
            case 0:
                scrollMax[1] += 80;
                break;

            case 1:
            case 6:
                scrollMax[1] += areaHeight;
                break;

            case 3:
                scrollMax[1] += 96;
                break;
            }
            scrollMax[0] -= width;
            scrollMax[1] -= height;
            for(byte axis = 0; axis < 2; axis++)
            {
                if(scrollMax[axis] < 0)
                    scrollMax[axis] = 0;
                scrollMin[axis] = 0;
            }

        }
    }

    /**
     * paint checks needsRedraw rather than GameScreen.needsRepaint, so both flags are raised
     * together.
     */
    public static void requestRedraw()
    {
        GameScreen.needsRepaint = true;
        needsRedraw = true;
    }

    /**
     * Hiding clears any text, disposes the strip layers, overlay strip and effect sprites, and
     * makes sure frames[5] is loaded, because paintRows row kind 3 tiles that frame while the
     * scene is enabled but hidden. Showing calls setPhase(0), which re-arms the strip loading that
     * hiding dropped.
     */
    public final void setActive(boolean active)
    {
        visible = active;
        if(!visible)
        {
            clearText();
            releaseSprites(false);
            if(frames != null && frames[5] == null)
                frames[5] = ResourceCache.loadByKey((short)13330, 1);
        } else
        {
            setPhase((short)0);
        }
    }

    /**
     * Chooses which strip set, stage 0 to 4, the scene shows. Stages out of range, and calls while
     * disabled or hidden, are ignored. Mode 0 caps the stage at 1 and uses a single overlay strip.
     * Other modes drop that overlay and, on a real change, let updateAnimation reload three strip
     * layers one per call.
     */
    public final void setPhase(short stage)
    {
        if(stage > 4 || stage < 0 || !enabled || !visible)
            return;
        if(mode == 0)
        {
            if(stage > 1)
                stage = 1;
            // The mode 0 overlay is loaded only once; animStep 4 tells updateAnimation its loading
            // steps are already done.
            if(overlayStrip == null)
            {
                releaseSprites(false);
                Slot slot = ResourceCache.loadByKey(ResourceIndex.ids[7], 7);
                overlayStrip = TileLayer.load((ByteStream)slot.data, width, height);
                ResourceCache.release(slot.index);
                animStep = 4;
            }
            activeStage = stage;
            return;
        }
        // Leaving mode 0 must dispose the overlay strip, because paintRows row kind 4 draws it
        // whenever it is non-null.
        if(overlayStrip != null)
            releaseSprites(false);
        if(stage != activeStage)
        {
            // The sound plays only when the stage rises into 3 or 4, not when it falls or stays.
            if(stage > activeStage && (stage == 3 || stage == 4) && MusicPlayer.musicEnabled)
            {
                Painter.updateTracks(16);
                MusicPlayer.play((short)6149, false);
            }
            if(stripLayers == null)
                stripLayers = new TileLayer[3];
            if(activeStage != 4)
                releaseSprites(true);
            // With animStep 0 and loading true, updateAnimation reloads strip layers 0 to 2 and
            // then, for stage 4, builds the effect sprites, one step per call. paintRows skips
            // strip rows until loading clears.
            animStep = 0;
            loading = true;
            activeStage = stage;
        }
    }

    /**
     * Starts one of three effects by type. Type 5 tiles a colour over the view for the given
     * seconds. Type 6 shakes the view. Types 7 and 8 start a particle burst from originX, originY,
     * drawn on the given layer. Other types do nothing. Durations are stored as seconds times 1000
     * and reduced by GameUtil.frameDelta in update.
     */
    public final void startEffect(int type, int originX, int originY, int layer, int seconds, int colorIndex)
    {
        int colors[] = {
            -855703552
        };
        switch(type)
        {
        case 5:
        {
            flashActive = true;
            flashRemaining = seconds * 1000;
            int pixels[] = new int[(width - x) * (height - y)];
            for(int pixel = 0; pixel < pixels.length; pixel++)
                pixels[pixel] = colors[colorIndex];

            // The old flash image's cache slot is released before it is replaced, so repeated
            // flashes hold at most one slot.
            if(flashImage != null)
                ResourceCache.release(flashImage.index);
            // paint draws this image repeatedly in 10-pixel steps to cover the whole view.
            flashImage = ResourceCache.storeObject(Image.createRGBImage(pixels, 10, 10, true));
            break;
        }

        case 6:
            effectRemaining = seconds * 1000;
            effectActive = true;
            return;

        case 7:
        case 8:
            // Only particle slot 0 exists, and a burst starts only if it is empty. A second
            // request during a running burst just keeps particlesActive set.
            particlesActive = true;
            for(int slot = 0; slot < 1; slot = 1)
            {
                if(particles[0] == null)
                {
                    // header: origin x, origin y, spawn timer, type, burst count, layer; then 5 ints per particle
                    particles[0] = new int[2006];
                    particles[0][0] = originX;
                    particles[0][1] = originY;
                    particles[0][5] = layer;
                    particles[0][3] = type;
                    // Each particle takes five ints, so 6 + 400 * 5 = 2006 gives 400 particles. An
                    // x of -1 marks a slot as free, and update counts negative x values as free.
                    for(int p = 6; p < 2006; p += 5)
                    {
                        particles[0][p] = -1;
                        particles[0][p + 1] = -1;
                    }

                    return;
                }
            }

            return;
        }
    }

    /**
     * Text is laid out over the next update calls. textStep counts 0 to 2 before display begins,
     * and textPending keeps isBusy true until step 2 finishes.
     */
    public final void showText(String message, byte newTextMode)
    {
        // Resetting textStep to 0 makes update redo the layout for the new message before anything
        // is shown.
        textStep = 0;
        text = message;
        textMode = newTextMode;
        textActive = true;
        elapsed = 0;
        blinkTimer = 0;
        textPending = true;
    }

    /**
     * Switches the scene mode and does nothing if the mode is unchanged. It locates the mode's row
     * table, sets enabled, areaHeight and middleX per mode, and arms the load sequence. Modes 2 to
     * 5 keep the previous areaHeight and middleX, and mode 6 keeps middleX. Without immediate,
     * update runs one load phase per frame; with it, the whole load finishes inside this call.
     */
    public final void setMode(short newMode, boolean immediate)
    {
        if(mode == newMode)
            return;
        mode = (byte)newMode;
        // Painter.skipRecords uses recordIndexes to walk to this mode's record, leaving dataTable
        // positioned just past its length short.
        Painter.recordIndexes[0] = mode;
        Painter.recordIndexes[1] = 0;
        Painter.skipRecords(GameScreen.dataTable, 2, 1483, 2);
        // rowTable points back at the length short, which paintRows reads before the row records.
        rowTable = (short)(GameScreen.dataTable.position - 2);
        switch(mode)
        {
        case 0:
            enabled = true;
            areaHeight = 96;
            middleX = 168;
            break;

        case 1:
            enabled = true;
            areaHeight = 48;
            middleX = 173;
            break;

        case 2:
        case 3:
        case 4:
        case 5:
            enabled = false;
            break;

        case 6:
            enabled = true;
            areaHeight = 64;
            break;
        }
        // loadPhase 0 makes the first runLoadStep call release the previous mode's resources
        // before anything new is loaded.
        loadingBlock = true;
        loadPhase = 0;
        if(immediate)
        {
            // loading only becomes true if phase 3 calls setPhase on an enabled, visible scene.
            // The second loop then runs updateAnimation until its step 3 clears the flag.
            while(loadingBlock) 
                runLoadStep();
            while(loading) 
                updateAnimation();
        }
    }

    /**
     * paint skips drawing while this is true, unless a Painter animation is running or
     * GameController.inTransition is set.
     */
    public final boolean isBusy()
    {
        return loadingBlock || loading || textPending;
    }

    /**
     * True while anything is still moving, animating, shown as text, counting down or playing, so
     * callers can wait for the scene to settle.
     */
    public final boolean hasPendingUpdates()
    {
        return objectsMoving || objectsAnimating || scrolling || textActive || particlesActive || effectActive || flashActive || cooldown != 0 || Painter.animId != -1;
    }

    /**
     * Advances the scene by one frame using the pressed key bits. It handles, in order: mode 6
     * rays, cooldown, one load phase, the Painter animation, shake, flash, smooth scrolling, strip
     * animation, text, particles, and finally object movement and animation. Each part that
     * changes the picture sets needsRedraw and GameScreen.needsRepaint.
     */
    public final void update(int keys)
    {
        if(dataReady)
        {
            if(mode == 6)
            {
                long now;
                // A bar steps when more than 10 ms (bar 0, if its colour is set) or 15 ms (bar 1)
                // have passed since the last step. Otherwise the seven-ray set may toggle
                // blinkPhase. With slots of 300 ms, blinkPhase is true in slots 0 and 1 and false
                // in slot 2, so the rays show for 600 ms of every 900.
                if((now = System.currentTimeMillis()) - lastTime[0] > 10L && barColors[0] != -1 || now - lastTime[1] > 15L && barColors[1] != -1)
                {
                    // Only the active session's timestamp is refreshed, so later tests measure
                    // from that session's last step.
                    lastTime[activeSession] = now;
                    for(byte bar = 0; bar < 2; bar++)
                    {
                        if(GameUtil.getBit(barFlags, bar))
                            barValues[bar]++;
                        else
                            barValues[bar]--;
                        // Each bar reverses direction against its own limits, barValues[bar + 4]
                        // and [bar + 2].
                        if(barValues[bar] < barValues[bar + 4] || barValues[bar] > barValues[bar + 2])
                            GameUtil.setBit(barFlags, bar, !GameUtil.getBit(barFlags, bar));
                    }

                    GameScreen.needsRepaint = true;
                    needsRedraw = true;
                } else
                if((now - lastTime[2]) / 300L % 3L >= 2L && blinkPhase || (now - lastTime[2]) / 300L % 3L < 2L && !blinkPhase || barColors[2] == -1)
                {
                    blinkPhase = !blinkPhase;
                    if(barColors[2] != -1)
                    {
                        // Each of the seven rays gets an angle from randomRange between
                        // barValues[index + 7] and barValues[index + 14], and a colour index from
                        // 0 to 2 into colorTable.
                        for(byte index = 0; index < 7; index++)
                        {
                            barValues[index] = (short)MathUtil.randomRange(barValues[index + 7], barValues[index + 14]);
                            colorOrder[index] = (byte)MathUtil.randomRange(0, 2);
                        }

                    }
                    GameScreen.needsRepaint = true;
                    needsRedraw = true;
                }
            }
        }
        // cooldown counts update calls and is set by addSprite from the sprite's frame timing;
        // hasPendingUpdates stays true until it reaches 0.
        if(cooldown > 0)
            cooldown--;
        // One load phase per update, so a mode switch without immediate takes four update calls.
        if(loadingBlock)
            runLoadStep();
        if(Painter.animId != -1)
        {
            Painter.updateAnim();
            needsRedraw = true;
        }
        if(effectActive)
        {
            // The shake moves 2 pixels each time 60 ms have built up. With t = effectRemaining /
            // 60, t % 4 selects the pattern: 0 adds 2 to x, 1 subtracts 2 from x, 2 adds 2 to y, 3
            // subtracts 2 from y, so the offset swings around zero instead of drifting.
            effectRemaining -= GameUtil.frameDelta;
            effectTick += GameUtil.frameDelta;
            if(effectTick >= 60)
            {
                // The shake ends on the first tick after the time runs out; paint applies
                // shakeOffset only while effectActive, so any leftover offset is not drawn
                // afterwards.
                if(effectRemaining <= 0)
                    effectActive = false;
                else
                    shakeOffset[effectRemaining / 60 % 4 / 2] += (effectRemaining / 60 % 2 == 0 ? 1 : -1) << 1;
                effectTick = 0;
                GameScreen.needsRepaint = true;
                needsRedraw = true;
            }
        }
        if(flashActive)
        {
            flashRemaining -= GameUtil.frameDelta;
            // When the flash expires, its cached image is released and the field set to null so
            // paint stops drawing it.
            if(flashRemaining <= 0)
            {
                flashActive = false;
                ResourceCache.release(flashImage.index);
                flashImage = null;
            }
            GameScreen.needsRepaint = true;
            needsRedraw = true;
        }
        if(scrolling)
        {
            // Each time at least 50 ms have built up, each axis moves 3 * scrollTimer / 50 pixels
            // toward targetScroll, clamped so it never passes the target. Example: scrollTimer 66
            // gives 3 pixels. scrolling stays true only if some axis still moved.
            scrollTimer += GameUtil.frameDelta;
            if(scrollTimer >= 50)
            {
                scrolling = false;
                for(byte axis = 0; axis < 2; axis++)
                {
                    if(scroll[axis] > targetScroll[axis])
                    {
                        scroll[axis] -= (3 * scrollTimer) / 50;
                        if(scroll[axis] < targetScroll[axis])
                            scroll[axis] = targetScroll[axis];
                        GameScreen.needsRepaint = true;
                        needsRedraw = true;
                        scrolling = true;
                    } else
                    if(scroll[axis] < targetScroll[axis])
                    {
                        scroll[axis] += (3 * scrollTimer) / 50;
                        if(scroll[axis] > targetScroll[axis])
                            scroll[axis] = targetScroll[axis];
                        GameScreen.needsRepaint = true;
                        needsRedraw = true;
                        scrolling = true;
                    }
                }

                scrollTimer = 0;
                // After a scroll step, every loaded tile sprite is moved to its world position
                // minus scroll plus the viewport origin. A sprite attached to a partner (column 6)
                // is moved together with the partner's state.
                for(byte id = 1; id <= 20; id++)
                {
                    if(objectSprites[id - 1] == null)
                        continue;
                    if(objectData[id][6] == 0)
                        Tilemap.moveBy(objectSprites[id - 1], null, objectData[id][0] - scroll[0] + x, objectData[id][1] - scroll[1] + y);
                    else
                        Tilemap.moveBy(objectSprites[id - 1], objectSprites[objectData[id][6] - 1], objectData[id][0] - scroll[0] + x, objectData[id][1] - scroll[1] + y);
                }

            }
        }
        // Strip animation runs only while enabled. While waiting, only its loading steps (animStep
        // below 4) run, so the back-and-forth animation pauses but loading still completes.
        if(enabled && (!waiting || animStep < 4))
            updateAnimation();
        if(textActive)
        {
            // Key bit 0x10000 dismisses the text at once.
            if((keys & 0x10000) != 0)
            {
                clearText();
                GameScreen.needsRepaint = true;
                needsRedraw = true;
            } else
            if(textStep < 3)
            {
                // Steps 0 and 2 do the layout; step 1 has no work but still uses up one update
                // call.
                switch(textStep)
                {
                case 0:
                    // Centres the whole message horizontally in the view, and places it one line
                    // height above the middle of the text area.
                    textPos[0] = (short)(x + (width - GameScreen.getFont(1).measureChars(text.toCharArray(), 0, text.length())) / 2);
                    textPos[1] = (short)(areaHeight / 2 - GameScreen.getFont(1).lineHeight + y);
                    break;

                case 2:
                    if(textMode == 0)
                    {
                        int searchFrom = 0;
                        int found = 0;
                        short topOverflow = (short)(y - scroll[1]);
                        short bottomOverflow = (short)(y + areaHeight - (scroll[1] + height));
                        lineCount = 0;
                        // lines are separated by '*'
                        while(found != -1)
                        {
                            // Counts one more line than there are separators: for "A*B", the first
                            // search finds index 1 (count 1) and the next search from 2 finds none
                            // (count 2).
                            searchFrom = (found = text.indexOf(42, searchFrom)) + 1;
                            lineCount++;
                        }
                        lines = new String[lineCount];
                        lineX = new short[lineCount];
                        lineY = new short[lineCount];
                        int start = 0;
                        for(byte line = 0; line < lineCount; line++)
                        {
                            int end;
                            if((end = text.indexOf(42, start)) == -1)
                                end = text.length();
                            lines[line] = text.substring(start, end);
                            // Lines cycle through four screen slots (line % 4); lineLeft and
                            // lineTop give each slot a different x position and vertical band.
                            lineX[line] = lineLeft((byte)(line % 4), lines[line]);
                            lineY[line] = lineTop((byte)(line % 4));
                            start = end + 1;
                        }

                        textPos[1] = (short)(areaHeight + (topOverflow < 0 ? topOverflow : 0) - (bottomOverflow > 0 ? bottomOverflow : 0));
                        // In mode 0 only the split lines are drawn, so the full string is dropped;
                        // modes 1 and 2 keep using text.
                        text = null;
                    }
                    // From here isBusy no longer reports the text, although the text stays active
                    // until its timer ends.
                    textPending = false;
                    GameScreen.needsRepaint = true;
                    needsRedraw = true;
                    break;
                }
                textStep++;
            } else
            {
                elapsed += GameUtil.frameDelta;
                blinkTimer += GameUtil.frameDelta;
                switch(textMode)
                {
                case 0:
                    // Mode 0 lasts 2000 ms per line, and paint shows line n from n to n + 2
                    // seconds. Example: three lines end after 6000 ms.
                    if(elapsed >= lineCount * 2000)
                        clearText();
                    GameScreen.needsRepaint = true;
                    needsRedraw = true;
                    break;

                case 1:
                    // Mode 1 lasts 5000 ms. Every 600 ms the text toggles visibility, and each
                    // time it reappears it moves to the next of four slots, from 0 to 3 and then
                    // back to 0.
                    if(elapsed >= 5000)
                        clearText();
                    else
                    if(blinkTimer >= 600)
                    {
                        blinkOn = !blinkOn;
                        if(blinkOn)
                        {
                            textPos[0] = lineLeft(textSlot, text);
                            textPos[1] = lineTop(textSlot);
                            textSlot++;
                            if(textSlot > 3)
                                textSlot = 0;
                        }
                        blinkTimer = 0;
                    }
                    GameScreen.needsRepaint = true;
                    needsRedraw = true;
                    break;

                case 2:
                    if(elapsed >= 2000)
                    {
                        clearText();
                    } else
                    {
                        jitterTimer += GameUtil.frameDelta;
                        if(jitterTimer >= 60)
                        {
                            // Same pattern as the screen shake: every 60 ms the text moves 2
                            // pixels along x, then back, then along y, then back.
                            textPos[elapsed / 60 % 4 / 2] += (elapsed / 60 % 2 == 0 ? 1 : -1) << 1;
                            jitterTimer = 0;
                        }
                    }
                    GameScreen.needsRepaint = true;
                    needsRedraw = true;
                    break;

                // Unknown text modes are cleared as soon as layout finishes.
                default:
                    clearText();
                    break;
                }
            }
        }
        if(particlesActive)
        {
            particleTimer += GameUtil.frameDelta;
            // Particles advance in steps of at least 50 ms. Header word 2 is the spawn timer and
            // drops by the last frame's delta at each step.
            if(particleTimer >= 50)
            {
                particlesActive = false;
                for(int slot = 0; slot < 1; slot = 1)
                {
                    if(particles[0] == null)
                        continue;
                    particles[0][2] -= GameUtil.frameDelta;
                    if(particles[0][2] < 0)
                    {
                        int freeCount = 0;
                        for(int p = 6; p < 2006; p += 5)
                            if(particles[0][p] < 0)
                                freeCount++;

                        // A burst spawns only when at least 400 particles, that is all of them,
                        // are free. Header word 4 counts bursts: the first time all are free it
                        // spawns; the next time all are free again, the slot is cleared. So each
                        // startEffect call gives one burst.
                        if(freeCount >= 400)
                        {
                            if(particles[0][4] != 0)
                            {
                                particles[0] = null;
                                continue;
                            }
                            particles[0][4]++;
                            // With all 400 free, between (400 >> 1) + 1 = 201 and 400 particles
                            // are launched.
                            int spawn = MathUtil.randomRange((freeCount >> 1) + 1, freeCount);
                            for(int p = 6; spawn > 0 && p < 2006; p += 5, spawn--)
                            {
                                if(particles[0][p] >= 0)
                                    continue;
                                int dx;
                                int dy;
                                // Type 7 aims in a wide spread (dx -5 to 5) and type 8 aims
                                // narrower; both aim upward, since dy is negative. The aim point
                                // is only used to get a direction from the origin.
                                if(particles[0][3] == 7)
                                {
                                    dx = MathUtil.randomRange(-5, 5);
                                    dy = MathUtil.randomRange(-20, -25);
                                } else
                                {
                                    dx = MathUtil.randomRange(-1, 1);
                                    dy = MathUtil.randomRange(-10, -55);
                                }
                                int direction;
                                // slopeFixed packs the direction's x into the high 16 bits and y
                                // into the low 16 bits, which are split apart here.
                                int dirX = (direction = MathUtil.slopeFixed(particles[0][0], particles[0][1], particles[0][0] + dx, particles[0][1] + dy)) >> 16;
                                short dirY = (short)direction;
                                int speed = MathUtil.randomRange(200, 2000);
                                // Positions are held in 8.8 fixed point: the origin is shifted
                                // left by 8, and the paint code shifts right by 8 to get pixels.
                                particles[0][p] = particles[0][0] << 8;
                                particles[0][p + 1] = particles[0][1] << 8;
                                // Velocity is the direction scaled by a random speed from 200 to
                                // 2000, then shifted right by 8 to stay in 8.8 fixed point.
                                particles[0][p + 2] = dirX * speed >> 8;
                                particles[0][p + 3] = dirY * speed >> 8;
                                // Word 4 is added to the vertical speed at every step, so each
                                // particle slows on its way up and then falls.
                                particles[0][p + 4] = MathUtil.randomRange(80, 100);
                            }

                            // After a burst the spawn timer restarts at 300, so the all-free test
                            // is not repeated until that much frame time has passed.
                            particles[0][2] = 300;
                        }
                    }
                    for(int p = 6; p < 2006; p += 5)
                    {
                        particles[0][p + 3] += particles[0][p + 4];
                        particles[0][p] += particles[0][p + 2];
                        particles[0][p + 1] += particles[0][p + 3];
                        // A particle is freed once it falls back to the origin's y, or moves 50
                        // pixels to either side, or rises more than 100 pixels above the origin.
                        if(particles[0][p + 1] >> 8 >= particles[0][1] || particles[0][p] >> 8 >= particles[0][0] + 50 || particles[0][p + 1] >> 8 < particles[0][1] - 100 || particles[0][p] >> 8 <= particles[0][0] - 50)
                            particles[0][p] = -1;
                    }

                    // Reached only while slot 0 still holds a burst, so particlesActive turns
                    // false once the slot has been cleared.
                    particlesActive = true;
                }

                particleTimer = 0;
                GameScreen.needsRepaint = true;
                needsRedraw = true;
            }
        }
        if(objectsMoving || objectsAnimating || scrolling)
        {
            if(!paused)
            {
                // Labelled sprites advance on 50 ms ticks and tile sprite poses on 90 ms ticks;
                // each timer restarts when its tick fires.
                boolean labelTick = false;
                labelTimer += GameUtil.frameDelta;
                if(labelTimer >= 50)
                {
                    labelTick = true;
                    labelTimer = 0;
                }
                boolean poseTick = false;
                poseTimer += GameUtil.frameDelta;
                if(poseTimer >= 90)
                {
                    poseTick = true;
                    poseTimer = 0;
                }
                objectsMoving = false;
                objectsAnimating = false;
                boolean moved = false;
                int step;
                // Speeds of 45, 120 and 200 pixels per second are turned into pixels for this
                // frame, with a minimum of 1. Example: a 40 ms frame gives 1, 4 and 8 pixels.
                int slowStep = (step = (45 * GameUtil.frameDelta) / 1000) > 0 ? step : 1;
                int fastStep = (step = (120 * GameUtil.frameDelta) / 1000) > 0 ? step : 1;
                int rushStep = (step = (200 * GameUtil.frameDelta) / 1000) > 0 ? step : 1;
                for(byte id = 0; id < 29; id++)
                {
                    // An object with no loaded sprite that has come on screen is rebuilt from its
                    // saved frame and step (columns 7 and 8), with restoring set. Objects that
                    // have a stored thumbnail are skipped.
                    if((id < 1 || id > 20 || objectSprites[id - 1] == null) && objects[id] == null)
                    {
                        if(isOffScreen(objectData[id][0], objectData[id][1]) || thumbnails[id] != null)
                            continue;
                        addSprite(id, (short)0, (short)0, (byte)0, objectData[id][7], (byte)0, false, (byte)objectData[id][8], false, false, true);
                        if((objectData[id][5] & 4) != 0)
                        {
                            Tilemap.moveBy(objectSprites[id - 1], null, objectData[id][0] - scroll[0] + x, objectData[id][1] - scroll[1] + y);
                            Tilemap.setFlip(objectSprites[id - 1], (objectData[id][5] & 2) != 0);
                        }
                    }
                    // Flag 1 moves the object toward its target (columns 2 and 3) by the chosen
                    // speed on each axis. When the target is within one step, it snaps onto it.
                    // Example: x 100, target 103, speed 4 gives a delta of 3.
                    if((objectData[id][5] & 1) != 0)
                    {
                        moved = false;
                        deltas[0] = 0;
                        deltas[1] = 0;
                        int speed;
                        if((objectData[id][5] & 0x10) != 0)
                            speed = fastStep;
                        else
                        if((objectData[id][5] & 0x20) != 0)
                            speed = rushStep;
                        else
                            speed = slowStep;
                        for(byte axis = 0; axis < 2; axis++)
                        {
                            if(objectData[id][axis] == objectData[id][axis + 2])
                                continue;
                            objectsMoving = true;
                            moved = true;
                            objectData[id][5] |= 1;
                            if(objectData[id][axis] - speed > objectData[id][axis + 2])
                                deltas[axis] = -speed;
                            else
                            if(objectData[id][axis] + speed < objectData[id][axis + 2])
                                deltas[axis] = speed;
                            else
                                deltas[axis] = objectData[id][axis + 2] - objectData[id][axis];
                            objectData[id][axis] += deltas[axis];
                            // A tile sprite carrying a partner moves that partner's world position
                            // by the same delta.
                            if((objectData[id][5] & 4) != 0 && objectData[id][6] != 0)
                                objectData[objectData[id][6]][axis] += deltas[axis];
                        }

                        if(!moved)
                        {
                            // Once neither axis moves, the moving, animating and both speed bits
                            // (0x39) are cleared together.
                            objectData[id][5] &= ~0x39;
                        } else
                        {
                            // The camera follows the selected object. With the rush bit, it moves
                            // only while the object is ahead of the view centre in its direction
                            // of travel. Otherwise the camera moves by the same delta as the
                            // object. jump is true, so scroll changes at once.
                            if(selected == id)
                                if((objectData[id][5] & 0x20) != 0)
                                {
                                    if(targetScroll[0] < objectData[selected][0] - width / 2 && deltas[0] > 0 || targetScroll[0] > objectData[selected][0] - width / 2 && deltas[0] < 0)
                                        setTarget((short)(targetScroll[0] + deltas[0]), targetScroll[1], true, false, (short)0);
                                    if(targetScroll[1] < objectData[selected][1] - height / 2 - 17 + 4 && deltas[1] > 0 || targetScroll[1] > objectData[selected][1] - height / 2 - 17 + 4 && deltas[1] < 0)
                                        setTarget(targetScroll[0], (short)(targetScroll[1] + deltas[1]), true, false, (short)0);
                                } else
                                {
                                    setTarget((short)(targetScroll[0] + deltas[0]), (short)(targetScroll[1] + deltas[1]), true, false, (short)0);
                                }
                            if((objectData[id][5] & 4) != 0)
                                if(objectData[id][6] == 0)
                                    Tilemap.moveBy(objectSprites[id - 1], null, objectData[id][0] - scroll[0] + x, objectData[id][1] - scroll[1] + y);
                                else
                                    Tilemap.moveBy(objectSprites[id - 1], objectSprites[objectData[id][6] - 1], objectData[id][0] - scroll[0] + x, objectData[id][1] - scroll[1] + y);
                            // The y may have changed, so drawOrder is re-sorted for this object.
                            sortByY(id);
                        }
                        GameScreen.needsRepaint = true;
                        needsRedraw = true;
                    }
                    // An object off screen at its current position, and, if it is moving, also at
                    // its target, is placed at its target and has its movement bits cleared. It is
                    // unloaded unless locked (0x40).
                    if(isOffScreen(objectData[id][0], objectData[id][1]) && (!moved || isOffScreen(objectData[id][2], objectData[id][3])))
                    {
                        if(moved)
                        {
                            objectData[id][0] = objectData[id][2];
                            objectData[id][1] = objectData[id][3];
                            sortByY(id);
                        }
                        if((objectData[id][5] & 0x40) == 0)
                            removeSprite(id, false);
                        objectData[id][5] &= ~0x39;
                    }
                    if((objectData[id][5] & 8) == 0)
                        continue;
                    objectsAnimating = true;
                    // Tile sprites and labelled sprites end their animation in different ways;
                    // either way, the animating bit 8 is cleared only when control reaches the end
                    // of the loop body.
                    if((objectData[id][5] & 4) != 0)
                    {
                        // Pose 135 appears to be the resting pose; this test checks whether the
                        // sprite's animation has reached its last step. Until it does, the sprite
                        // stays in the animating set. On pose ticks, the tile sprite's world
                        // position is moved by an offset looked up per pose from the data table.
                        if(objectSprites[id - 1][11] != 135 || objectSprites[id - 1][8] + 2 < ((Tilemap)pool.data).offsets[objectSprites[id - 1][3] + 1] || objectSprites[id - 1][5] != 1)
                        {
                            if(poseTick)
                            {
                                short offsetX = 0;
                                short offsetY = 0;
                                int facing = 1;
                                // Near the end of pose 135, the object stops moving and looks up a
                                // per-pose offset. The table at 7317 holds a count followed by
                                // 6-byte entries of pose, dx and dy. facing becomes -1 when bit 0
                                // of sprite word 10 is clear, which mirrors dx.
                                if(objectSprites[id - 1][11] == 135 && objectSprites[id - 1][8] + 4 >= ((Tilemap)pool.data).offsets[objectSprites[id - 1][3] + 1] && objectSprites[id - 1][5] == 1)
                                {
                                    objectData[id][2] = objectData[id][0];
                                    objectData[id][3] = objectData[id][1];
                                    objectData[id][5] &= ~0x31;
                                    if((objectSprites[id - 1][10] & 1) == 0)
                                        facing = -1;
                                    GameScreen.dataTable.seek(7317);
                                    short entryCount = GameScreen.dataTable.readShort();
                                    for(byte entry = 0; entry < entryCount; entry++)
                                    {
                                        GameScreen.dataTable.seek(7317 + entry * 6 + 2);
                                        if(objectSprites[id - 1][3] != GameScreen.dataTable.readShort())
                                            continue;
                                        offsetX = GameScreen.dataTable.readShort();
                                        offsetY = GameScreen.dataTable.readShort();
                                        break;
                                    }

                                    // Pose 100 also sets the sprite's flip from the same bit 0 of
                                    // word 10.
                                    if(objectSprites[id - 1][3] == 100)
                                        Tilemap.setFlip(objectSprites[id - 1], (objectSprites[id - 1][10] & 1) == 0);
                                }
                                // The world position and the on-screen sprite are both shifted by
                                // the offset, so they stay in step.
                                objectData[id][0] += offsetX * facing;
                                objectData[id][1] += offsetY;
                                if(objectData[id][6] == 0)
                                {
                                    Tilemap.moveBy(objectSprites[id - 1], null, objectSprites[id - 1][0] + offsetX * facing, objectSprites[id - 1][1] + offsetY);
                                    Tilemap.advanceFrame(objectSprites[id - 1]);
                                } else
                                {
                                    Tilemap.moveBy(objectSprites[id - 1], objectSprites[objectData[id][6] - 1], objectSprites[id - 1][0] + offsetX * facing, objectSprites[id - 1][1] + offsetY);
                                    Tilemap.advancePair(objectSprites[id - 1], objectSprites[objectData[id][6] - 1]);
                                }
                                GameScreen.needsRepaint = true;
                                needsRedraw = true;
                            }
                            // Skips the clear at the end, so the object stays in the animating set
                            // until its pose finishes.
                            continue;
                        }
                    } else
                    {
                        // Labelled sprites advance only on 50 ms ticks and leave the animating set
                        // once finished.
                        if(!labelTick)
                            continue;
                        if(!objects[id].finished)
                        {
                            objects[id].advance();
                            GameScreen.needsRepaint = true;
                            needsRedraw = true;
                            continue;
                        }
                    }
                    objectData[id][5] &= ~8;
                }

            }
            // Sets at most one GameScreen option per update, the first whose condition holds in
            // this else-if chain, based on Popup.instance and the options already set.
            if(Popup.instance != null && !GameScreen.hasOption((byte)3) && Popup.instance.choiceState == 4)
            {
                GameScreen.setOption((byte)3, true);
            } else
            if(Popup.instance != null && GameScreen.hasOption((byte)4) && !GameScreen.hasOption((byte)6) && Popup.instance.choiceState == 11)
            {
                GameScreen.setOption((byte)6, true);
            } else
            if(Popup.instance != null && !GameScreen.hasOption((byte)11) && GameScreen.hasOption((byte)7))
            {
                Painter.setSlots();
                GameScreen.setOption((byte)11, true);
            } else
            if(Popup.instance != null && !GameScreen.hasOption((byte)13) && GameScreen.hasOption((byte)12))
                GameScreen.setOption((byte)13, true);
        }
    }

    /**
     * Sets the scroll target, treating the point as top-left (anchor 0), bottom-right (1) or
     * centre (2) of the view. Example: anchor 2, width 240, targetX 300 gives 180. The target is
     * clamped to the scroll limits. With jump, scroll moves at once and every object is reloaded
     * if needed and repositioned. Otherwise update scrolls toward the target. deselect clears the
     * camera-follow object.
     */
    public final void setTarget(short targetX, short targetY, boolean jump, boolean deselect, short anchor)
    {
        switch(anchor)
        {
        case 1:
            targetX -= width;
            targetY -= height;
            break;

        case 2:
            targetX -= width / 2;
            targetY -= height / 2;
            break;
        }
        targetScroll[0] = targetX;
        targetScroll[1] = targetY;
        for(byte axis = 0; axis < 2; axis++)
        {
            if(targetScroll[axis] < scrollMin[axis])
                targetScroll[axis] = (short)scrollMin[axis];
            else
            if(targetScroll[axis] > scrollMax[axis])
                targetScroll[axis] = (short)scrollMax[axis];
            if(jump)
                scroll[axis] = targetScroll[axis];
        }

        if(jump)
            for(byte id = 0; id < 29; id++)
            {
                // Same reload as in update's object loop, except isSprite follows the object's
                // flag 4 so tile sprites come back as tile sprites.
                if((id < 1 || id > 20 || objectSprites[id - 1] == null) && objects[id] == null && !isOffScreen(objectData[id][0], objectData[id][1]) && thumbnails[id] == null)
                {
                    addSprite(id, (short)0, (short)0, (byte)0, objectData[id][7], (byte)0, (objectData[id][5] & 4) != 0, (byte)objectData[id][8], false, false, true);
                    if((objectData[id][5] & 4) != 0)
                    {
                        Tilemap.moveBy(objectSprites[id - 1], null, objectData[id][0] - scroll[0] + x, objectData[id][1] - scroll[1] + y);
                        Tilemap.setFlip(objectSprites[id - 1], (objectData[id][5] & 2) != 0);
                    }
                }
                if(id >= 1 && id <= 20 && objectSprites[id - 1] != null)
                    if(objectData[id][6] == 0)
                        Tilemap.moveBy(objectSprites[id - 1], null, objectData[id][0] - scroll[0] + x, objectData[id][1] - scroll[1] + y);
                    else
                        Tilemap.moveBy(objectSprites[id - 1], objectSprites[objectData[id][6] - 1], objectData[id][0] - scroll[0] + x, objectData[id][1] - scroll[1] + y);
            }

        else
            scrolling = true;
        if(deselect)
            selected = 0;
    }

    /**
     * Sets the object the camera follows; 0 means none. Unless keepView is true, it starts a
     * smooth scroll that centres the object horizontally and puts it 48 pixels below the vertical
     * centre. Example: y 200, height 160 gives a target of 200 - 80 - 48 = 72, clamped to the
     * limits.
     */
    public final void setSelected(byte id, boolean keepView)
    {
        selected = id;
        if(selected != 0 && !keepView)
        {
            targetScroll[0] = (short)(objectData[selected][0] - width / 2);
            targetScroll[1] = (short)(objectData[selected][1] - height / 2 - 52 + 4);
            for(byte axis = 0; axis < 2; axis++)
                if(targetScroll[axis] < scrollMin[axis])
                    targetScroll[axis] = (short)scrollMin[axis];
                else
                if(targetScroll[axis] > scrollMax[axis])
                    targetScroll[axis] = (short)scrollMax[axis];

            scrolling = true;
        }
    }

    /**
     * Draws the scene into g. It returns early when nothing needs redrawing, or while loading
     * unless a Painter animation or transition is running. With a map loaded, it draws layers 1 to
     * 3, then the overlay sprite at object 24's position, then the flash, then Painter tiles
     * clipped to the view, and restores the caller's clip. Without a map, or during the load, the
     * view is filled black.
     */
    public final void paint(Graphics g)
    {
        if(!GameScreen.redrawAll && !needsRedraw && Painter.animId == -1)
            return;
        if(isBusy() && Painter.animId == -1 && !GameController.inTransition)
            return;
        byte shakeX = 0;
        byte shakeY = 0;
        // The caller's clip is saved because paintRows and the Painter drawing narrow it; it is
        // restored before returning.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if(backgroundMap != null && !loadingBlock)
        {
            if(effectActive)
            {
                shakeX = shakeOffset[0];
                shakeY = shakeOffset[1];
            }
            for(byte layer = 1; layer < 4; layer++)
                paintRows(g, layer, drawOrder, shakeX, shakeY);

            if(overlay != null)
                overlay.render(objectData[24][0] + overlayOffset - scroll[0] + shakeX + x, objectData[24][1] - scroll[1] + shakeY + y, false, false);
            if(flashActive)
            {
                // Covers the view with the flash image in 10-by-10 steps, from row 0 and column 0
                // until the width and height are covered.
                for(byte row = 0; row * 10 < height; row++)
                {
                    for(byte col = 0; col * 10 < width; col++)
                        Renderer.drawImage(flashImage, x + col * 10, y + row * 10);

                }

            }
            g.setClip(x, y, width, height);
            if(Painter.animId != -1)
                Painter.drawTiles(y, y + height);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            needsRedraw = false;
            return;
        } else
        {
            g.setColor(0);
            g.fillRect(x, y, width, height);
            return;
        }
    }

    /**
     * Draws one layer: every row record whose layer matches, then, in mode 6, the rays, then
     * particles on this layer, then objects on this layer in drawOrder, then active text. rowTop
     * is a y cursor that starts at the view top minus the vertical scroll. Strip-like rows advance
     * it by their height, so those rows stack down the screen in table order.
     */
    private void paintRows(Graphics g, byte layer, byte order[], int shakeX, int shakeY)
    {
        if(loadingBlock || loading)
            return;
        int rowTop;
        int clipSkip = (rowTop = y - scroll[1]) < y ? -rowTop : 0;
        // each row record: layer, kind and six kind-specific values
        GameScreen.dataTable.seek(rowTable);
        // The length short counts shorts, and each record is eight shorts, so a length of 24 gives
        // 3 rows.
        short rowCount = (short)(GameScreen.dataTable.readShort() / 8);
        for(byte row = 0; row < rowCount; row++)
        {
            // Each record is 16 bytes, after the 2-byte length. Example: row 2 starts at rowTable
            // + 34.
            GameScreen.dataTable.seek(rowTable + (row << 4) + 2);
            for(byte field = 0; field < 8; field++)
                rowData[field] = GameScreen.dataTable.readShort();

            if(rowData[0] != layer)
                continue;
            switch(rowData[1])
            {
            // Kind 0 draws frame rowData[2] at the world point (rowData[4], rowData[5]), shifted
            // by scroll, shake and the view origin.
            case 0:
                Renderer.drawImage(frames[rowData[2]], rowData[4] + x - scroll[0] + shakeX, rowData[5] + y - scroll[1] + shakeY);
                break;

            case 1:
                // Kind 1 restarts actor rowData[2] on animation rowData[3] before drawing it at
                // the world point.
                actors[rowData[2]].start(rowData[3], true, true);
                actors[rowData[2]].render(rowData[4] + x - scroll[0] + shakeX, rowData[5] + y - scroll[1] + shakeY, false, false);
                break;

            case 2:
                // Kind 2 draws strip rowData[2], rowData[7] pixels tall, only if part of it is
                // inside the view. The cursor moves down by that height whether it was drawn or
                // not.
                if(rowTop + rowData[7] >= y && rowTop < y + height)
                {
                    int remaining;
                    // drawHeight is limited to what remains down to the view bottom, and skip
                    // trims the part that lies above the view top.
                    int drawHeight = (remaining = y + height - rowTop) > rowData[7] - clipSkip ? rowData[7] - clipSkip : remaining;
                    int skip = rowTop + clipSkip < y ? y - (rowTop + clipSkip) : 0;
                    strips[rowData[2]].draw(g, x, rowTop + clipSkip + skip, width, drawHeight - skip, scroll[0] + shakeX, clipSkip + skip + shakeY);
                }
                clipSkip = (rowTop += rowData[7]) < y ? -rowTop : 0;
                break;

            case 3:
                // When enabled but hidden, three bands of frames[5] are tiled across the view, 16
                // pixels apart. Each band scrolls at 6/10, 7/10 and 8/10 of the horizontal scroll.
                if(enabled && !visible)
                {
                    if(frames[5] != null)
                    {
                        g.setClip(x, y, width, height);
                        for(int band = 0; band < 3; band++)
                        {
                            int startX = x - (scroll[0] * (band + 6)) / 10;
                            for(int tileX = startX; tileX < x + width; tileX += ((Image)frames[5].data).getWidth())
                                Renderer.drawImage(frames[5], tileX, rowTop);

                            rowTop += 16;
                            clipSkip = rowTop < y ? -rowTop : 0;
                        }

                    }
                    break;
                }
                if(enabled && stripLayers != null && activeStage != -1 && !loading)
                {
                    int left = x;
                    // In mode 6 the strips start 152 world pixels in, so their left edge follows
                    // the scroll until it reaches the view edge.
                    if(mode == 6)
                        left += 152 - scroll[0];
                    int visibleWidth = width - left + x;
                    // pingPong (0 to 2) shifts the source by thirds of the strip's pixel width.
                    // Example: a strip of 30 columns of 16 pixels gives 160 per step.
                    int scrollBase = (pingPong * stripLayers[0].mapCols * stripLayers[0].tileWidth) / 3 + shakeX;
                    // The loop runs one pass more than there are layers. In mode 6 the extra pass
                    // draws layer 1 again in a fourth band; otherwise it draws nothing and does
                    // not move the cursor.
                    for(byte band = 0; band <= stripLayers.length; band++)
                    {
                        byte layerIndex = band;
                        if(band == stripLayers.length && mode == 6)
                            layerIndex = 1;
                        if(layerIndex < stripLayers.length && stripLayers[layerIndex] != null && rowTop + 16 >= 0 && rowTop < height)
                        {
                            // Band b scrolls at (b + 6)/10 of the horizontal scroll.
                            int parallax = (scroll[0] * (band + 6)) / 10;
                            if(mode == 6)
                                if(left < x)
                                {
                                    // In mode 6, once the strip's left edge has scrolled past the
                                    // view edge, the 152-pixel start is taken off the parallax.
                                    // Before that, the strip is drawn unshifted.
                                    parallax -= 152;
                                    left = x;
                                } else
                                {
                                    parallax = 0;
                                }
                            // The strip wraps horizontally. The first piece fills the view from
                            // left across visibleWidth - wrap pixels starting at source offset
                            // wrap. The second fills the last wrap pixels from the start of the
                            // source.
                            int wrap = parallax % width;
                            int firstWidth;
                            int secondX = (firstWidth = visibleWidth - wrap) + left;
                            int remaining;
                            int drawHeight = (remaining = y + height - rowTop) > 16 - clipSkip ? 16 - clipSkip : remaining;
                            int skip = rowTop + clipSkip < y ? y - (rowTop + clipSkip) : 0;
                            stripLayers[layerIndex].draw(g, left, rowTop + clipSkip + skip, firstWidth, drawHeight - skip, scrollBase + wrap, clipSkip + skip + shakeY);
                            stripLayers[layerIndex].draw(g, secondX, rowTop + clipSkip + skip, wrap, drawHeight - skip, scrollBase, clipSkip + skip + shakeY);
                        }
                        if(band < stripLayers.length || mode == 6)
                        {
                            rowTop += 16;
                            clipSkip = rowTop < y ? -rowTop : 0;
                        }
                    }

                    // Stage 4 also draws the nine effect sprites. Each uses the parallax offset of
                    // its band, computed the same way as for the strips, and is repeated once per
                    // view-width page of the map.
                    if(activeStage == 4 && !loading)
                    {
                        for(byte band = 0; band < offsets.length; band++)
                            offsets[band] = (scroll[0] * (band + 6)) / 10;

                        if(mode == 6)
                        {
                            if(left < x)
                            {
                                for(byte band = 0; band < offsets.length; band++)
                                    offsets[band] -= 152;

                                left = x;
                            } else
                            {
                                for(byte band = 0; band < offsets.length; band++)
                                    offsets[band] = 0;

                            }
                        }
                        g.setClip(left, y, visibleWidth, height);
                        for(byte page = 0; page <= (backgroundMap.mapCols * backgroundMap.tileWidth) / width; page++)
                        {
                            if(page * width >= scroll[0] || (page + 1) * width <= scroll[0] + width)
                            {
                                // The table at 4027 holds one triple of shorts per effect sprite:
                                // x, band index into offsets, and y.
                                GameScreen.dataTable.seek(4027);
                                for(byte sprite = 0; sprite < effectSprites.length; sprite++)
                                    effectSprites[sprite].render(GameScreen.dataTable.readShort() - offsets[GameScreen.dataTable.readShort()] + page * width + left + shakeX + x, GameScreen.dataTable.readShort() + y - scroll[1] + shakeY, false, false);

                            }
                        }

                    }
                }
                break;

            case 4:
                // Kind 4 draws the mode 0 overlay strip as a band 40 pixels tall, animated by
                // pingPong thirds plus the horizontal scroll.
                if(enabled && overlayStrip != null && activeStage != -1)
                {
                    int scrollBase = (pingPong * overlayStrip.mapCols * overlayStrip.tileWidth) / 3;
                    if(overlayStrip != null)
                    {
                        if(rowTop + 40 >= 0 && rowTop < height)
                        {
                            int remaining;
                            int drawHeight = (remaining = y + height - rowTop) > 40 - clipSkip ? 40 - clipSkip : remaining;
                            int skip = rowTop + clipSkip < y ? y - (rowTop + clipSkip) : 0;
                            overlayStrip.draw(g, x, rowTop + clipSkip + skip, width, drawHeight - skip, scrollBase + scroll[0] + shakeX, clipSkip + skip + shakeY);
                        }
                        rowTop += 40;
                        clipSkip = rowTop < y ? -rowTop : 0;
                    }
                }
                break;

            // Kind 5 tiles frames[0] across the view at 9/10 of the horizontal scroll, shifted by
            // 152 minus the scroll in mode 6, then moves the cursor down 16.
            case 5:
                if(frames[0] != null)
                {
                    g.setClip(x, y, width, height);
                    int startX = x - (scroll[0] * 9) / 10;
                    if(mode == 6)
                        startX += 152 - scroll[0];
                    for(int tileX = startX; tileX < x + width; tileX += ((Image)frames[0].data).getWidth())
                        Renderer.drawImage(frames[0], tileX, rowTop + clipSkip);

                    rowTop += 16;
                    clipSkip = rowTop < y ? -rowTop : 0;
                }
                break;

            // Kind 6 draws the background map from the cursor down. When rowData[4] is not -1, the
            // map sits at that world x and is cropped to the view's horizontal range. Otherwise it
            // fills the view width at the current scroll.
            case 6:
                if(backgroundMap != null)
                {
                    int bottom = y + height;
                    int srcY = scroll[1] - (rowTop - (y - scroll[1]));
                    clipSkip = rowTop < 0 ? 0 : rowTop;
                    int available;
                    int drawHeight = (available = bottom - clipSkip) < 0 ? 0 : available;
                    int fromY = srcY < 0 ? 0 : srcY;
                    int drawWidth = width;
                    int drawX = x;
                    int srcX = scroll[0];
                    if(rowData[4] != -1)
                    {
                        short originX = rowData[4];
                        drawWidth = backgroundMap.mapCols * backgroundMap.tileWidth;
                        int cut = srcX - originX;
                        int screenX;
                        if((screenX = originX - scroll[0]) < 0)
                            drawWidth -= cut;
                        if(scroll[0] + width < screenX + drawWidth)
                            drawWidth -= screenX + drawWidth - (scroll[0] + width);
                        srcX = cut < 0 ? 0 : cut;
                        drawX = screenX < 0 ? 0 : screenX;
                    }
                    // If the view reaches below the map's bottom, the area below is filled black
                    // (except in mode 1), and the map's draw height is cut to the rows that exist.
                    if(fromY + drawHeight > backgroundMap.mapRows * backgroundMap.tileHeight)
                    {
                        if(mode != 1)
                        {
                            g.setColor(0);
                            g.setClip(x, y, width, height);
                            g.fillRect(0, clipSkip + (backgroundMap.mapRows * backgroundMap.tileHeight - fromY), GameScreen.screenWidth, clipSkip + drawHeight);
                        }
                        drawHeight = backgroundMap.mapRows * backgroundMap.tileHeight - fromY;
                    }
                    if(clipSkip + drawHeight >= 0 && clipSkip < y + height && drawX < width && drawX + drawWidth >= 0)
                    {
                        int hidden = clipSkip < y ? y - clipSkip : 0;
                        int half = hidden / 2;
                        g.setClip(x, y, width, height);
                        backgroundMap.drawClipped(g, drawX, clipSkip + half, drawWidth, drawHeight - half, srcX + shakeX, fromY - half + shakeY, false);
                    }
                    g.setClip(x, y, width, height);
                }
                break;

            case 7:
                // Kind 7 draws a line between two world points unless its flag (index rowData[2]
                // into flags) is set; -1 means the line is always drawn.
                if(rowData[2] != -1 && flags[rowData[2]])
                    break;
                g.setColor(9699328);
                g.drawLine(rowData[4] - scroll[0] + shakeX + x, rowData[5] - scroll[1] + shakeY + y, rowData[6] - scroll[0] + shakeX + x, rowData[7] - scroll[1] + shakeY + y);
                break;

            case 8:
                if(rowData[2] != -1 && flags[rowData[2]])
                {
                    g.setColor(9699328);
                    // Kind 8 draws an arc only when its flag is set. It starts at 90 degrees and
                    // sweeps rowData[3] degrees, as in the MIDP drawArc arguments.
                    g.drawArc(rowData[4] - scroll[0] + shakeX + x, rowData[5] - scroll[1] + shakeY + y, rowData[6], rowData[7], 90, rowData[3]);
                }
                break;

            case 9:
                g.setColor(rowData[2], rowData[3], rowData[4]);
                // Kind 9 fills with the RGB colour in rowData[2..4]. Mode 0 fills a column at
                // world x rowData[6], rowData[7] wide. Any other value fills a full-width band
                // starting rowData[6] world pixels down. Both fills run to the bottom.
                if(rowData[5] == 0)
                    g.fillRect(rowData[6] - scroll[0] + shakeX + x, rowTop, rowData[7], height - rowTop);
                else
                    g.fillRect(x, rowTop + rowData[6] - scroll[1] + shakeY, width, height - rowTop);
                break;

            default:
                break;
            }
        }

        // Mode 6 rays: layer 3 uses the origin at 3837 with bar 0's angle; layer 2 uses the origin
        // at 3861 with bar 1's angle. Ray ends are 400 units along cos and sin, which the shift by
        // 14 treats as 14-bit fixed point.
        if(mode == 6 && layer > 1 && activeSession != -1)
        {
            GameScreen.dataTable.seek(3837);
            short angle = barValues[0];
            int originX = GameScreen.dataTable.readShort() - scroll[0] + x;
            int originY = GameScreen.dataTable.readShort() - scroll[1] + y;
            // middle is the midpoint of the bar's limits, so mirrored = 2 * middle - angle
            // reflects the ray across it. Example: limits 60 and 120 give 90; angle 70 gives 110.
            int middle = barValues[2] - (barValues[2] - barValues[4]) / 2;
            if(layer == 2)
            {
                GameScreen.dataTable.seek(3861);
                originX = GameScreen.dataTable.readShort() - scroll[0] + x;
                originY = GameScreen.dataTable.readShort() - scroll[1] + y;
                angle = barValues[1];
                middle = barValues[3] - (barValues[3] - barValues[5]) / 2;
            }
            Graphics screen = Renderer.getGraphics();
            // While a list view is open, the rays are clipped to stop 3 pixels above its top.
            if(GameController.listView != null)
                screen.setClip(0, 0, GameLoopCanvas.screenWidth, GameLoopCanvas.screenHeight - GameController.listView.top - 3);
            if(barColors[0] != -1)
            {
                screen.setColor(barColors[0]);
                // Draws a fan of six rays, 5 angle units apart, starting at the current angle.
                for(byte ray = 0; ray < 6; ray++)
                    screen.drawLine(originX, originY, MathUtil.cos(angle + ray * 5) * 400 >> 14, MathUtil.sin(angle + ray * 5) * 400 >> 14);

            } else
            if(barColors[1] != -1)
            {
                int mirrored = (middle - angle << 1) + angle;
                screen.setColor(barColors[1]);
                screen.drawLine(originX, originY, MathUtil.cos(angle) * 400 >> 14, MathUtil.sin(angle) * 400 >> 14);
                screen.drawLine(originX, originY, MathUtil.cos(mirrored) * 400 >> 14, MathUtil.sin(mirrored) * 400 >> 14);
            } else
            if(barColors[2] != -1 && blinkPhase)
            {
                for(byte ray = 0; ray < 7; ray++)
                {
                    // Layer 3 draws rays 0 to 3 and layer 2 rays 4 and 6; ray 5 is drawn below.
                    if(ray < 4 && layer == 3 || (ray == 4 || ray == 6) && layer == 2)
                    {
                        GameScreen.dataTable.seek(3837 + (ray << 2));
                        int fromX = GameScreen.dataTable.readShort() - scroll[0] + x;
                        int fromY = GameScreen.dataTable.readShort() - scroll[1] + y;
                        screen.setColor(colorTable[colorOrder[ray]]);
                        screen.drawLine(fromX, fromY, MathUtil.cos(barValues[ray]) * 400 >> 14, MathUtil.sin(barValues[ray]) * 400 >> 14);
                    }
                }

                if(layer == 2)
                {
                    GameScreen.dataTable.seek(3857);
                    int fromX = GameScreen.dataTable.readShort() - scroll[0] + x;
                    int fromY = GameScreen.dataTable.readShort() - scroll[1] + y;
                    screen.setColor(colorTable[colorOrder[5]]);
                    // ray clipped against a fixed edge line, in 14-bit fixed point
                    int edgeX = fromX - 30;
                    int edgeY = fromY + 25;
                    int edgeSlope = (edgeY - (fromY + 100) << 14) / (edgeX - (fromX + 400));
                    int edgeOffset = -(edgeX * edgeSlope) + (edgeY << 14);
                    int raySlope = ((fromY << 14) - MathUtil.sin(barValues[5]) * 400) / (fromX - (MathUtil.cos(barValues[5]) * 400 >> 14));
                    int rayOffset = -(fromX * raySlope) + (fromY << 14);
                    // hitX is where the two lines meet, from m1 * x + c1 = m2 * x + c2. Both
                    // slopes and offsets carry the same 14-bit scale, so it cancels in the
                    // division.
                    int hitX = -(edgeOffset - rayOffset) / (edgeSlope - raySlope);
                    screen.drawLine(fromX, fromY, hitX, raySlope * hitX + rayOffset >> 14);
                }
            }
        }
        // Only particles whose slot was started on this layer are drawn, as 2-by-2 dots. Free
        // particles have x -1 and are skipped. The colour is random on every paint, limited to the
        // 0xffff00 mask for type 8.
        for(byte slot = 0; slot < particles.length; slot++)
            if(particles[slot] != null && particles[slot][5] == layer)
            {
                for(int p = 6; p < 2006; p += 5)
                {
                    if(particles[slot][p] <= 0)
                        continue;
                    if(particles[slot][3] == 7)
                        g.setColor(MathUtil.randomRange(0, 0xffffff) & 0xffffff);
                    else
                        g.setColor(MathUtil.randomRange(0xcc0000, 0xffff00) & 0xffff00);
                    g.fillRect((particles[slot][p] >> 8) - scroll[0] + shakeX + x, (particles[slot][p + 1] >> 8) - scroll[1] + shakeY + y, 2, 2);
                }

            }

        // Objects on this layer are drawn in drawOrder, so lower objects cover higher ones.
        for(byte index = 0; index < 29; index++)
        {
            byte id = order[index];
            if(objectData[id][4] != layer)
                continue;
            if((objectData[id][5] & 4) != 0)
            {
                if(objectSprites[id - 1] != null)
                {
                    // Of an attached pair, only the sprite without bit 0x100 draws, and it draws
                    // both through drawPair; the other is skipped so the pair is not drawn twice.
                    if(objectData[id][6] == 0 || (objectData[id][5] & 0x100) == 0)
                    {
                        short partner[] = null;
                        if(objectData[id][6] != 0)
                            partner = objectSprites[objectData[id][6] - 1];
                        // Sprites are repositioned only when the view may have moved (scrolling, a
                        // selection, or shake); otherwise their last screen position is kept.
                        if(scrolling || selected != 0 && objectData[id][6] == 0 || effectActive)
                            Tilemap.moveBy(objectSprites[id - 1], partner, objectData[id][0] - scroll[0] + shakeX + x, objectData[id][1] - scroll[1] + shakeY + y);
                        if(partner != null)
                            Tilemap.drawPair(objectSprites[id - 1], partner);
                        else
                            Tilemap.drawSingle(objectSprites[id - 1]);
                    }
                } else
                if(thumbnails[id] != null)
                    g.drawImage(thumbnails[id], objectData[id][0] + x - scroll[0] - 20 + shakeX, objectData[id][1] + y - scroll[1] - 50 + shakeY, 20);
            } else
            if(objects[id] != null && (objectData[id][5] & 0x80) == 0)
            {
                // Labelled sprites with the carried bit 0x80 are skipped, since they are drawn as
                // a child of the object carrying them.
                objects[id].render(objectData[id][0] + x - scroll[0] + shakeX, objectData[id][1] + y - scroll[1] + shakeY, (objectData[id][5] & 2) != 0, false);
            }
        }

        if(!textActive)
            return;
        g.setClip(x, y, width, height);
        // Text is drawn only after layout step 2 has run, because lines, lineX and lineY are built
        // there.
        if(textStep < 3)
            return;
        switch(textMode)
        {
        case 0:
            for(byte line = 0; line < lineCount; line++)
                if(elapsed >= line * 1000 && elapsed <= (line + 2) * 1000)
                {
                    // A line that would start left of the view is pushed right by the difference;
                    // shakeX keeps that push for the lines drawn after it.
                    if(lineX[line] + shakeX < x)
                        shakeX += x - (lineX[line] + shakeX);
                    Renderer.drawOutlinedText(GameScreen.getFont(1), lines[line].toCharArray(), lines[line].length(), lineX[line] + shakeX, lineY[line] + shakeY);
                }

            return;

        // Mode 1 draws nothing during its off phases and otherwise draws like mode 2 at textPos.
        case 1:
            if(!blinkOn)
                return;
            // fall through

        case 2:
            Renderer.drawOutlinedText(GameScreen.getFont(1), text.toCharArray(), text.length(), textPos[0] + shakeX, textPos[1] + shakeY);
            return;

        default:
            return;
        }
    }

    /**
     * Runs one phase of a mode load per call. Phase 0 releases the previous mode's frames, actors,
     * strips and map. Phase 1 loads the mode's background map. Phase 2 reads the mode's resource
     * list. Phase 3 restarts the strip stage or drops the strips, recomputes scroll limits and
     * clears loadingBlock. loadPhase keeps counting after that, but callers stop once loadingBlock
     * is false.
     */
    private void runLoadStep()
    {
        switch(loadPhase)
        {
        case 0:
            releaseResources(false);
            break;

        case 1:
        {
            Slot slot = ResourceCache.loadByKey(ResourceIndex.ids[mode], 7);
            backgroundMap = TileLayer.load((ByteStream)slot.data, width, height);
            ResourceCache.release(slot.index);
            break;
        }

        case 2:
        {
            Painter.recordIndexes[0] = mode;
            Painter.recordIndexes[1] = 0;
            Painter.skipRecords(GameScreen.dataTable, 2, 2891, 2);
            GameScreen.dataTable.seek(GameScreen.dataTable.position - 2);
            // Each entry is three shorts: a kind, a target index, and a resource key or resource
            // index.
            int entryCount = GameScreen.dataTable.readShort() / 3;
            for(byte entry = 0; entry < entryCount; entry++)
            {
                // Kind 0 loads an image into frames, kind 1 creates an actor from a key, and kind
                // 2 loads a strip tile layer by resource index; any other kind is skipped.
                switch(GameScreen.dataTable.readShort())
                {
                case 0:
                    frames[GameScreen.dataTable.readShort()] = ResourceCache.loadByKey(GameScreen.dataTable.readShort(), 1);
                    break;

                case 1:
                    actors[GameScreen.dataTable.readShort()] = new LabelState(GameScreen.dataTable.readShort());
                    break;

                case 2:
                {
                    short index = GameScreen.dataTable.readShort();
                    Slot slot = ResourceCache.loadByKey(ResourceIndex.ids[GameScreen.dataTable.readShort()], 7);
                    strips[index] = TileLayer.load((ByteStream)slot.data, width, height);
                    ResourceCache.release(slot.index);
                    break;
                }
                }
            }

            break;
        }

        case 3:
            if(enabled)
            {
                setPhase((short)0);
                if(!visible && frames[5] == null)
                    frames[5] = ResourceCache.loadByKey((short)13330, 1);
            } else
            {
                releaseSprites(false);
            }
            if(mode == 0)
                actors[0].setImageSet((short)0);
            // Runs again now that the map exists, so the scroll limits follow the new map's size.
            setBounds(x, y, width, height);
            needsRedraw = true;
            GameScreen.needsRepaint = true;
            loadingBlock = false;
            break;
        }
        loadPhase++;
    }

    /**
     * Returns a line's x for one of four slots. Slot 1 starts 10 pixels in from the view, slot 2
     * two thirds across less x, and slots 0 and 3 one third across. The line is centred in a third
     * of the screen width. If that would run past the right edge, it is aligned to the third's
     * right side; a negative result becomes 2. Example: width 240, text 60, slot 0 gives 80 + 10 =
     * 90.
     */
    private short lineLeft(byte slot, String line)
    {
        int base;
        switch(slot)
        {
        case 1:
            base = 10 + x;
            break;

        case 2:
            base = (2 * GameScreen.screenWidth) / 3 - x;
            break;

        default:
            base = GameScreen.screenWidth / 3;
            break;
        }
        int spare = GameScreen.screenWidth / 3 - GameScreen.getFont(1).measureChars(line.toCharArray(), 0, line.length());
        int left;
        if(base + spare / 2 + GameScreen.getFont(1).measureChars(line.toCharArray(), 0, line.length()) > GameScreen.screenWidth)
            left = base + spare;
        else
            left = base + spare / 2;
        if(left < 0)
            left = 2;
        return (short)left;
    }

    /**
     * Gives the line's y: a quarter, half or three quarters down the text area, minus
     * half a line height.
     */
    private short lineTop(byte slot)
    {
        int offset;
        switch(slot)
        {
        case 0:
            offset = areaHeight / 4;
            break;

        case 3:
            offset = (3 * areaHeight) / 4;
            break;

        default:
            offset = areaHeight / 2;
            break;
        }
        // Example: areaHeight 96, line height 12, y 0; slot 0 gives 24 - 6 = 18.
        return (short)(offset + y - GameScreen.getFont(1).lineHeight / 2);
    }

    /**
     * Has two jobs. While animStep is below 4, each call does one loading step: steps 0 to 2 load
     * strip layers and step 3 builds the stage 4 effect sprites and clears loading. After that,
     * the strips animate back and forth every 200 ms. Returns at once with no stage, or when
     * disabled or hidden.
     */
    public final void updateAnimation()
    {
        if(activeStage == -1 || !enabled || !visible)
            return;
        if(animStep < 4)
        {
            short stage;
            // Stages 0 and 1 share layer set 0, and higher stages use set stage - 1.
            if((stage = activeStage) > 0)
                stage--;
            switch(animStep)
            {
            case 3:
                if(activeStage == 4)
                {
                    pingPong = 0;
                    pingDir = 1;
                    effectSprites = new LabelState[9];
                    for(byte index = 0; index < 9; index++)
                    {
                        effectSprites[index] = new LabelState((short)13341);
                        effectSprites[index].start(index, true, true);
                    }

                }
                loading = false;
                GameScreen.needsRepaint = true;
                needsRedraw = true;
                break;

            default:
            {
                if(stripLayers == null)
                    stripLayers = new TileLayer[3];
                if(stripLayers[animStep] != null)
                {
                    stripLayers[animStep].dispose();
                    stripLayers[animStep] = null;
                }
                // The resource index is 11 + set * 3 + step. Example: stage 3 uses set 2, so steps
                // 0 to 2 load ids[17] to ids[19].
                Slot slot = ResourceCache.loadByKey(ResourceIndex.ids[11 + stage * stripLayers.length + animStep], 7);
                stripLayers[animStep] = TileLayer.load((ByteStream)slot.data, width, height);
                ResourceCache.release(slot.index);
                break;
            }
            }
            animStep++;
            return;
        }
        // The back-and-forth runs only for stages above 0, and only while the view is scrolled no
        // further down than areaHeight (or 80 in mode 0).
        if(activeStage > 0 && ((mode == 1 || mode == 6) && scroll[1] < areaHeight || mode == 0 && scroll[1] < 80))
        {
            animTimer += GameUtil.frameDelta;
            if(animTimer >= 200)
            {
                // pingPong runs 0, 1, 2, 1, 0 and so on, reversing at each end.
                if(pingPong >= 2)
                    pingDir = -1;
                else
                if(pingPong <= 0)
                    pingDir = 1;
                pingPong += pingDir;
                animTimer = 0;
                if(activeStage == 4)
                {
                    for(byte index = 0; index < 9; index++)
                    {
                        // Setting counter to 100 before advance moves each effect sprite one frame
                        // on every tick.
                        effectSprites[index].counter = 100;
                        effectSprites[index].advance();
                    }

                }
                GameScreen.needsRepaint = true;
                needsRedraw = true;
            }
        }
    }

    /**
     * Moves one id up or down drawOrder until its neighbours' y values are in order. It relies on
     * the rest of the array already being sorted, and does nothing if id is absent.
     */
    private void sortByY(byte id)
    {
        byte position;
        for(position = 0; position < drawOrder.length && drawOrder[position] != id; position++);
        if(position < drawOrder.length)
            if(position > 0 && objectData[id][1] < objectData[drawOrder[position - 1]][1])
            {
                // Moves the id toward the front while the entry before it has a larger y.
                for(; position > 0 && objectData[drawOrder[position - 1]][1] > objectData[id][1]; position--)
                {
                    byte swap = drawOrder[position - 1];
                    drawOrder[position - 1] = drawOrder[position];
                    drawOrder[position] = swap;
                }

            } else
            if(position < drawOrder.length - 1 && objectData[id][1] > objectData[drawOrder[position + 1]][1])
            {
                // Moves the id toward the back while the entry after it has a smaller y.
                for(; position < drawOrder.length - 2 && objectData[drawOrder[position + 1]][1] < objectData[id][1]; position++)
                {
                    byte swap = drawOrder[position + 1];
                    drawOrder[position + 1] = drawOrder[position];
                    drawOrder[position] = swap;
                }

            }
    }

    /**
     * Returns the scene to empty. It wipes all 29 objects, frees the flash, particles, sprite
     * pool, overlay, text and strips, releases mode resources and clears every state flag and the
     * scroll. When a map was loaded, mode becomes -1, so the next setMode reloads even the same
     * mode.
     */
    public final void reset()
    {
        if(objectData != null)
        {
            // Passing true as wipe zeroes each object's row and thumbnail, so nothing can be
            // restored later.
            for(byte id = 0; id < 29; id++)
                removeSprite(id, true);

        }
        if(flashImage != null)
        {
            ResourceCache.release(flashImage.index);
            flashImage = null;
        }
        if(particles != null)
        {
            for(byte slot = 0; slot < particles.length; slot++)
                particles[slot] = null;

        }
        if(pool != null)
        {
            ((Tilemap)pool.data).releaseAll();
            pool = ResourceCache.release(pool.index);
        }
        if(overlay != null)
            overlay = overlay.release();
        clearText();
        releaseSprites(false);
        releaseResources(true);
        paused = false;
        objectsMoving = false;
        objectsAnimating = false;
        scrolling = false;
        textActive = false;
        particlesActive = false;
        activeSession = -1;
        dataReady = false;
        effectActive = false;
        flashActive = false;
        for(byte axis = 0; axis < 2; axis++)
        {
            if(scroll != null)
                scroll[axis] = 0;
            if(targetScroll != null)
                targetScroll[axis] = 0;
            if(flags != null)
                flags[axis] = false;
        }

        selected = 0;
        scrollTimer = 0;
        GameVars.popupShown = false;
    }

    /**
     * Frees the loaded frames, actors, strips and map. With full set, and only if a map was
     * present, mode and loadPhase go back to -1.
     */
    private void releaseResources(boolean full)
    {
        if(frames != null)
        {
            for(byte index = 0; index < frames.length; index++)
                if(frames[index] != null)
                    frames[index] = ResourceCache.release(frames[index].index);

        }
        if(actors != null)
        {
            for(byte index = 0; index < actors.length; index++)
                if(actors[index] != null)
                    actors[index] = actors[index].release();

        }
        if(strips != null)
        {
            for(byte index = 0; index < strips.length; index++)
                if(strips[index] != null)
                {
                    strips[index].dispose();
                    strips[index] = null;
                }

        }
        if(backgroundMap != null)
        {
            backgroundMap.dispose();
            backgroundMap = null;
            if(full)
            {
                mode = -1;
                loadPhase = -1;
            }
        }
    }

    /**
     * Drops all text state; paint and update stop handling text once textActive is false.
     */
    private void clearText()
    {
        // A bottom-bar button state of 10 is reset to 0 and the bar is marked for repainting.
        if(GameScreen.buttonStates[1] == 10)
        {
            GameScreen.buttonStates[1] = 0;
            GameScreen.bottomBarDirty = true;
        }
        text = null;
        lines = null;
        lineX = null;
        lineY = null;
        textActive = false;
        textPending = false;
    }

    /**
     * Always releases the effect sprites. With keepLayers, it stops there and leaves the strip
     * layers and stage state for the caller to manage. Otherwise it also disposes the strip layers
     * and overlay strip and resets the stage.
     */
    private void releaseSprites(boolean keepLayers)
    {
        if(effectSprites != null)
        {
            for(byte index = 0; index < 9; index++)
                effectSprites[index].release();

            effectSprites = null;
        }
        if(keepLayers)
            return;
        if(stripLayers != null)
        {
            for(byte index = 0; index < stripLayers.length; index++)
                if(stripLayers[index] != null)
                {
                    stripLayers[index].dispose();
                    stripLayers[index] = null;
                }

            stripLayers = null;
        }
        if(overlayStrip != null)
        {
            overlayStrip.dispose();
            overlayStrip = null;
        }
        animStep = 0;
        loading = false;
        // activeStage -1 means no stage is loaded, so the next setPhase counts any stage as a
        // change and updateAnimation does nothing until then.
        activeStage = -1;
    }

    /**
     * Bit 0x40 keeps an object loaded while it is off screen. Unlocking an object that is already
     * off screen unloads it at once, instead of waiting for update.
     */
    public final void setLocked(byte id, boolean locked)
    {
        if(locked)
        {
            objectData[id][5] |= 0x40;
            return;
        }
        objectData[id][5] &= ~0x40;
        if(isOffScreen(objectData[id][0], objectData[id][1]))
            removeSprite(id, false);
    }

    /**
     * Breaks an attached pair: both sprites take their world position from where they are drawn
     * now, and both partner links are cleared.
     */
    public final void detachSprite(byte id)
    {
        if(objectData[id][6] != 0)
        {
            placeAtHome((byte)objectData[id][6]);
            placeAtHome(id);
        }
    }

    private void placeAtHome(byte id)
    {
        for(byte axis = 0; axis < 2; axis++)
        {
            // World position is the screen position plus scroll minus the view origin. The target
            // is set to the same point, so the object does not move afterwards.
            objectData[id][axis] = (short)((objectSprites[id - 1][axis] + scroll[axis]) - (axis != 0 ? y : x));
            objectData[id][axis + 2] = objectData[id][axis];
        }

        sortByY(id);
        // Bit 2 copies the sprite's own flip bit, so later repositioning keeps the same facing.
        if((objectSprites[id - 1][10] & 1) != 0)
            objectData[id][5] |= 2;
        else
            objectData[id][5] &= ~2;
        objectData[id][6] = 0;
        objectData[id][5] &= ~0x100;
    }

    /**
     * Makes a 40-by-52 picture of the scene around an object, so paint can show that image instead
     * of a live sprite. The view is shrunk to 40 by 52 and scrolled to the object, layers up to
     * the object's own are drawn into the image, and then the view and scroll are restored. A
     * sourceId other than -1 reuses that object's image and clears it there.
     */
    public final void setPortrait(byte id, byte sourceId)
    {
        if(thumbnails[id] == null)
        {
            short savedX = x;
            short savedY = y;
            short savedWidth = width;
            short savedHeight = height;
            short savedScrollX = scroll[0];
            short savedScrollY = scroll[1];
            // The scroll limits are recomputed for the small view, so the setTarget jump below
            // clamps against them.
            setBounds((short)0, (short)0, (short)40, (short)52);
            // The -20 and -50 offsets match where paint draws the thumbnail relative to the
            // object.
            setTarget((short)(objectData[id][0] - 20), (short)(objectData[id][1] - 50), true, true, (short)0);
            if(sourceId != -1 && thumbnails[sourceId] != null)
                thumbnails[id] = thumbnails[sourceId];
            else
                thumbnails[id] = Image.createImage(40, 52);
            Graphics thumbGraphics = thumbnails[id].getGraphics();
            Graphics previous = Renderer.getGraphics();
            Renderer.setGraphics(thumbGraphics);
            for(byte layer = 1; layer <= objectData[id][4]; layer++)
                paintRows(thumbGraphics, layer, drawOrder, 0, 0);

            Renderer.setGraphics(previous);
            // Bounds are restored before the scroll, so setTarget clamps against the full view's
            // limits. Its deselect clears the camera-follow object.
            setBounds(savedX, savedY, savedWidth, savedHeight);
            setTarget(savedScrollX, savedScrollY, true, true, (short)0);
        }
        if(sourceId != -1)
            thumbnails[sourceId] = null;
        // The sprite is removed with wipe false, so its frame is saved while the thumbnail stands
        // in for it.
        removeSprite(id, false);
    }

    /**
     * A zero target means "stay where you are". Ids 1 to 20 have tile sprites; id 28 stands for
     * whatever Painter.readSelectedByte returns. Off-screen objects only get their flag set and are not
     * loaded.
     */
    public final void addSprite(byte id, short targetX, short targetY, byte layer, short frame, 
            byte facing, boolean isSprite, byte frameStep, boolean keepFrame, boolean animate, 
            boolean restoring)
    {
        boolean created = false;
        boolean moving = false;
        boolean inPlace = false;
        boolean forceFrame = false;
        if(id == 28)
            id = Painter.readSelectedByte();
        // Breaks any attached pair first, so the position read below is the object's own.
        detachSprite(id);
        if(targetX == 0)
            targetX = objectData[id][0];
        if(targetY == 0)
            targetY = objectData[id][1];
        // A sprite is created only if the kind requested is missing, and only when either the
        // current or the target point is on screen. Otherwise just the kind bit 4 is recorded, and
        // update loads it later when it comes into view.
        if(isSprite && objectSprites[id - 1] == null || !isSprite && objects[id] == null)
            if(isOffScreen(targetX, targetY) && isOffScreen(objectData[id][0], objectData[id][1]))
            {
                if(isSprite)
                    objectData[id][5] |= 4;
                else
                    objectData[id][5] &= ~4;
            } else
            {
                loadSprite(id, isSprite);
                created = true;
            }
        if(objectData[id][0] == targetX && objectData[id][1] == targetY)
        {
            inPlace = true;
            if(isSprite && objectSprites[id - 1] != null && created && (targetX != 0 || targetY != 0))
                Tilemap.moveBy(objectSprites[id - 1], null, objectData[id][0] - scroll[0] + x, objectData[id][1] - scroll[1] + y);
        } else
        {
            objectData[id][2] = targetX;
            objectData[id][3] = targetY;
            // An object at (0, 0) has never been placed, so it jumps straight to the target; so
            // does any move with animate false.
            if(objectData[id][0] == 0 && objectData[id][1] == 0 || !animate)
            {
                objectData[id][0] = targetX;
                objectData[id][1] = targetY;
                if(isSprite && objectSprites[id - 1] != null)
                    Tilemap.moveBy(objectSprites[id - 1], null, objectData[id][0] - scroll[0] + x, objectData[id][1] - scroll[1] + y);
            } else
            if(isOffScreen(targetX, targetY) && isOffScreen(objectData[id][0], objectData[id][1]))
            {
                objectData[id][0] = objectData[id][2];
                objectData[id][1] = objectData[id][3];
            } else
            {
                objectData[id][5] |= 1;
                moving = true;
            }
        }
        // Layer 0 means keep the current layer, and a new object defaults to layer 2.
        if(layer != 0)
            objectData[id][4] = layer;
        else
        if(objectData[id][4] == 0)
            objectData[id][4] = 2;
        if(!isSprite)
            if(id >= 1 && id <= 20)
            {
                // The table at 1472 is a count followed by 3-byte links of frame, partner id and
                // partner frame. An object in a linked frame carries its partner as child 0.
                GameScreen.dataTable.seek(1472);
                short linkCount = GameScreen.dataTable.readShort();
                // If the object's previous frame was a link, the old partner is released and both
                // sides' link columns are cleared before the new frame is checked.
                if(frame != 0 && objects[id] != null && objects[id].children[0] != null)
                {
                    objects[id].releaseFirstChild();
                    for(byte link = 0; link < linkCount; link++)
                    {
                        GameScreen.dataTable.seek(1474 + link * 3);
                        if(objects[id].frame != GameScreen.dataTable.readByte())
                            continue;
                        byte partner = GameScreen.dataTable.readByte();
                        objectData[partner][5] &= ~0x80;
                        objectData[id][9] = 0;
                        objectData[partner][9] = 0;
                        break;
                    }

                }
                for(byte link = 0; link < linkCount; link++)
                {
                    GameScreen.dataTable.seek(1474 + link * 3);
                    if(frame != GameScreen.dataTable.readByte() || objects[id] == null)
                        continue;
                    byte partner = GameScreen.dataTable.readByte();
                    LabelState holder = objects[id];
                    LabelState attached = objects[partner];
                    holder.releaseFirstChild();
                    holder.children[0] = attached;
                    objects[id].propagate = true;
                    LabelState owner = objects[id];
                    byte linkFrame = GameScreen.dataTable.readByte();
                    if(owner.children != null && owner.children.length > 0 && owner.children[0] != null)
                    {
                        owner.children[0].startIndex = owner.startIndex;
                        owner.children[0].step = owner.step;
                        owner.children[0].start(linkFrame, true, true);
                    }
                    // The partner is marked carried (0x80) so paint and update skip it, and column
                    // 9 on both sides records the link.
                    objectData[partner][5] |= 0x80;
                    objectData[id][9] = partner;
                    objectData[partner][9] = id;
                    break;
                }

            } else
            if(!restoring)
            {
                // Objects above id 20 remap the requested frame through their own table of byte
                // pairs (from, to) at record 3875; the first pair that matches wins.
                if(frame == 30)
                    forceFrame = true;
                Painter.recordIndexes[0] = (short)(id - 20 - 1);
                Painter.recordIndexes[1] = 0;
                Painter.skipRecords(GameScreen.dataTable, 1, 3875, 2);
                GameScreen.dataTable.seek(GameScreen.dataTable.position - 2);
                int pairCount = GameScreen.dataTable.readShort() / 2;
                for(byte pair = 0; pair < pairCount; pair++)
                {
                    if(GameScreen.dataTable.readByte() == frame)
                    {
                        frame = GameScreen.dataTable.readByte();
                        break;
                    }
                    GameScreen.dataTable.readByte();
                }

            } else
            if(frame == 0)
                forceFrame = true;
        // With no frame given, a moving tile sprite picks pose 1 or 0 by comparing its direction
        // of travel with facing. Otherwise a new or repositioned object gets its default pose, 135
        // for tile sprites and 30 for labelled ones.
        if(frame <= 0 && !forceFrame)
        {
            if(moving && frame != -1 && isSprite)
            {
                if(isSprite)
                    if(objectData[id][0] < objectData[id][2] && facing == 2 || objectData[id][0] > objectData[id][2] && facing == 1)
                        setSpriteFrame(id, (short)1, moving, frameStep != -1);
                    else
                        setSpriteFrame(id, (short)0, moving, frameStep != -1);
            } else
            if(!inPlace && !moving || created)
                if(isSprite)
                    setSpriteFrame(id, (short)135, moving, frameStep != -1);
                else
                    setSpriteFrame(id, (short)30, moving, frameStep != -1);
        } else
        {
            setSpriteFrame(id, frame, moving, !keepFrame);
        }
        // frameStep -1 means keep the current frame. For tile sprites, steps of 0 or more seek
        // that frame and, unless keepFrame, set cooldown to (89 / frameMillis) times sprite word
        // 5; for example, frameMillis 30 gives twice word 5.
        if(frameStep != -1)
            if(isSprite && objectSprites[id - 1] != null)
            {
                if(frameStep >= 0)
                {
                    Tilemap.seekFrame(objectSprites[id - 1], frameStep);
                    if(!keepFrame)
                        cooldown = (byte)((89 / GameLoopCanvas.frameMillis) * objectSprites[id - 1][5]);
                }
            } else
            if(objects[id] != null)
            {
                // For labelled sprites, -2 means the last index. The animation is restarted and
                // then stepped frameStep times.
                if(frameStep == -2)
                    frameStep = (byte)objects[id].endIndex;
                objects[id].initFrame();
                for(byte stepIndex = 0; stepIndex < frameStep; stepIndex++)
                {
                    objects[id].counter = 100;
                    objects[id].advance();
                }

            }
        // facing 2 clears the flip bit, any other non-zero facing sets it, and 0 leaves it
        // unchanged.
        if(facing != 0)
        {
            if(facing == 2)
                objectData[id][5] &= ~2;
            else
                objectData[id][5] |= 2;
            if((objectData[id][5] & 4) != 0 && objectSprites[id - 1] != null)
                Tilemap.setFlip(objectSprites[id - 1], facing != 2);
        }
        if(moving)
            objectsMoving = true;
        sortByY(id);
        GameScreen.needsRepaint = true;
        needsRedraw = true;
    }

    /**
     * Attaches two tile sprites so they draw and move as a pair; nothing happens unless both are
     * tile sprites. The partner gets bit 0x100, so paint draws the pair from id. A non-zero shift
     * starts id moving by that offset.
     */
    public final void linkSprites(byte id, byte partnerId, short frame, boolean moving, short shiftX, short shiftY)
    {
        if((objectData[id][5] & 4) == 0 || (objectData[partnerId][5] & 4) == 0)
            return;
        detachSprite(id);
        objectData[id][6] = partnerId;
        objectData[partnerId][6] = id;
        // id stays the drawing side (bit 0x100 clear) and the partner becomes the attached child
        // (bit set), matching the test in paintRows.
        objectData[id][5] &= ~0x100;
        objectData[partnerId][5] |= 0x100;
        if(shiftX != 0)
        {
            objectData[id][2] = (short)(objectData[id][0] + shiftX);
            objectData[id][5] |= 1;
            objectsMoving = true;
        }
        if(shiftY != 0)
        {
            objectData[id][3] = (short)(objectData[id][1] + shiftY);
            objectData[id][5] |= 1;
            objectsMoving = true;
        }
        setSpriteFrame(id, frame, moving, false);
        Tilemap.stepSequence(objectSprites[id - 1], objectSprites[partnerId - 1]);
    }

    /**
     * Unloads an object's sprite. Without wipe, a labelled sprite saves its frame and step in
     * columns 7 and 8, so update can rebuild it later. With wipe, the whole row and thumbnail are
     * cleared. A linked partner gets this object's position and loses its carried bit.
     */
    public final void removeSprite(byte id, boolean wipe)
    {
        if(id == 28)
            id = Painter.readSelectedByte();
        // Removing the object the camera follows ends the follow.
        if(selected == id)
            selected = 0;
        if((objectData[id][5] & 4) != 0)
        {
            if(objectSprites[id - 1] != null)
            {
                // The tile pool's cache slot and the resource slot are freed, and slots[id - 1] is
                // reset so the slot can be reused.
                objectSprites[id - 1] = null;
                ((Tilemap)pool.data).clearCacheSlot(slots[id - 1]);
                tileSlots[id - 1] = ResourceCache.release(tileSlots[id - 1].index);
                slots[id - 1] = 0;
            }
        } else
        if(objects[id] != null)
        {
            if(!wipe)
            {
                objectData[id][7] = (short)objects[id].frame;
                objectData[id][8] = (short)objects[id].index;
            }
            objects[id] = objects[id].release();
        }
        if(objectData[id][9] != 0)
        {
            byte linked = id;
            // When this object was the carried one, the holder releases it as a child, and the
            // holder is also removed by the recursive call below.
            if((objectData[id][5] & 0x80) != 0)
            {
                linked = (byte)objectData[id][9];
                objects[linked].releaseFirstChild();
            }
            objectData[objectData[id][9]][0] = objectData[id][0];
            objectData[objectData[id][9]][1] = objectData[id][1];
            objectData[objectData[id][9]][5] &= ~0x80;
            if(linked != id)
                removeSprite((byte)objectData[id][9], wipe);
        }
        if(wipe)
        {
            if(id == 28)
                id = Painter.readSelectedByte();
            if(objectData[id][9] != 0)
            {
                if((objectData[id][5] & 0x80) != 0)
                {
                    byte linked = (byte)objectData[id][9];
                    objects[linked].releaseFirstChild();
                }
                objectData[objectData[id][9]][0] = objectData[id][0];
                objectData[objectData[id][9]][1] = objectData[id][1];
                objectData[objectData[id][9]][5] &= ~0x80;
            }
            for(byte column = 0; column < 10; column++)
                objectData[id][column] = 0;

            thumbnails[id] = null;
            if(drawOrder != null)
                sortByY(id);
        }
    }

    /**
     * Creates the sprite object for an id if it has none. For tile sprites it takes the first free
     * pool cache slot and loads that object's image table (id 1 from GameScreen.imageKeys). For
     * labelled sprites it builds a LabelState from the object's record. Both kinds get layer 2 if
     * none is set.
     */
    public final void loadSprite(byte id, boolean isSprite)
    {
        if(id == 28)
            id = Painter.readSelectedByte();
        if(isSprite)
        {
            if(MapScene.tileSlots[id - 1] != null)
                return;
            // The shared tile pool is loaded on first use and freed again only in reset.
            if(pool == null)
                pool = ResourceCache.loadByKey((short)17408, 12);
            // Uses the first empty cache entry in the pool.
            for(byte slot = 0; slot < ((Tilemap)pool.data).cache.length; slot++)
            {
                if(((Tilemap)pool.data).cache[slot] != null)
                    continue;
                slots[id - 1] = slot;
                break;
            }

            if(id == 1)
            {
                MapScene.tileSlots[id - 1] = ((Tilemap)pool.data).loadTable(GameScreen.imageKeys, slots[id - 1]);
            } else
            {
                Painter.recordIndexes[0] = (short)(id - 1);
                Painter.recordIndexes[1] = 0;
                Painter.skipRecords(GameScreen.dataTable, 4, 58, 2);
                MapScene.tileSlots[id - 1] = ((Tilemap)pool.data).loadTable(Painter.readIntArray(GameScreen.dataTable, GameScreen.dataTable.position - 2), slots[id - 1]);
            }
            objectSprites[id - 1] = ((Tilemap)pool.data).newState();
            Tilemap.setSlot(objectSprites[id - 1], slots[id - 1]);
            // Bit 4 marks the object as a tile sprite; paint and update choose code paths by it.
            objectData[id][5] |= 4;
        } else
        {
            if(objects[id] != null)
                return;
            Painter.recordIndexes[0] = id;
            Painter.skipRecords(GameScreen.dataTable, 2, 0, 1);
            if(id >= 1 && id <= 20)
            {
                objects[id] = new LabelState((short)9328);
                objects[id].setImageSet(GameScreen.dataTable.readShort());
                if(id == 1)
                {
                    GameScreen.dataTable.seek((id << 1) + 2);
                    // base is the first image of the set chosen by the short at (id << 1) + 2.
                    // Seven image keys from the byte table at 7467 replace that set's keys.
                    short base = (short)(objects[id].data.imageCount * (GameScreen.dataTable.readShort() + 1));
                    GameScreen.dataTable.seek(7467);
                    for(byte cell = 0; cell < 7; cell++)
                    {
                        objects[id].data.imageKeys[base + cell] = GameScreen.imageKeys[GameScreen.dataTable.readByte()];
                        // Images already loaded (slotState 2) are released and reloaded so the new
                        // keys take effect at once.
                        if(objects[id].slotState[base + cell] == 2)
                        {
                            ResourceCache.release(objects[id].data.images[base + cell].index);
                            objects[id].data.images[base + cell] = ResourceCache.loadById(objects[id].data.imageKeys[base + cell], 1);
                        }
                    }

                }
            } else
            if(id > 0)
            {
                objects[id] = new LabelState(GameScreen.dataTable.readShort());
                if(id == 26)
                    objects[id].setImageSet((short)0);
                else
                if(id == 22)
                    objects[id].setImageSet((short)0);
                // Labelled sprites above id 20 start hidden.
                objects[id].visible = false;
            }
            objectData[id][5] &= ~4;
        }
        if(objectData[id][4] == 0)
            objectData[id][4] = 2;
    }

    /**
     * Starts an animation. For a tile sprite, it sets the sequence, marks a faster move (0x10) or
     * rush move (0x20) for certain poses, and queues rest pose 135 next unless moving. A labelled
     * sprite that is not loaded stores the frame and step -2, so a later restore plays it to its
     * end. Unless quiet, the object joins the animating set.
     */
    private void setSpriteFrame(byte id, short frame, boolean moving, boolean quiet)
    {
        if((objectData[id][5] & 4) != 0)
        {
            if(objectSprites[id - 1] != null)
            {
                Tilemap.setSequence(objectSprites[id - 1], frame);
                if(frame == 2 || frame == 32 || frame == 79)
                    objectData[id][5] |= 0x10;
                else
                if(frame == 126 || frame == 13 || frame == 101 || frame == 120 || frame == 83 || frame == 97)
                    objectData[id][5] |= 0x20;
                if(!moving)
                    frame = 135;
                Tilemap.queueSequence(objectSprites[id - 1], frame);
            }
        } else
        {
            if(objects[id] == null)
            {
                objectData[id][7] = frame;
                objectData[id][8] = -2;
                return;
            }
            objects[id].start(frame, moving, false);
            objects[id].advance();
        }
        if(!quiet)
        {
            objectData[id][5] |= 8;
            objectsAnimating = true;
        }
    }

    public final boolean isOffScreen(int worldX, int worldY)
    {
        // Has a 30-pixel margin on each side; y is treated as the foot, so a sprite stays visible
        // until 52 pixels below the view bottom. A zero x or y counts as off screen. Example:
        // scroll 0 and width 240 give x 270 on screen and x 271 off.
        return worldX + 30 < scroll[0] || worldX - 30 > scroll[0] + width || worldY < scroll[1] || worldY - 52 > scroll[1] + height || worldX == 0 || worldY == 0;
    }

    /**
     * Starts a mode 6 ray session from slotCode 9, 10 or 11, giving session 0, 1 or 2. colorCode
     * 0, 1 or 2 picks red, green or blue for sessions 0 and 1. Session 0 moves its bars in
     * opposite directions and session 1 moves both up. Session 2 uses all three colours for the
     * seven random rays.
     */
    public static void startSession(int slotCode, int colorCode, boolean unused)
    {
        int tableOffset = 0;
        // The sin and cos tables are built on first use, before paintRows draws rays with them.
        if(MathUtil.sinTable == null)
            MathUtil.initTables((short)5135);
        barFlags = GameUtil.newBitArray(2);
        barColors = new int[3];
        colorTable = new int[3];
        lastTime = new long[3];
        colorOrder = new byte[7];
        for(byte index = 0; index < 3; index++)
        {
            barColors[index] = -1;
            colorTable[index] = -1;
            lastTime[index] = 0L;
        }

        activeSession = (byte)(slotCode - 9);
        if(colorCode == 0)
            barColors[activeSession] = 0xff0000;
        else
        if(colorCode == 1)
            barColors[activeSession] = 65280;
        else
        if(colorCode == 2)
            barColors[activeSession] = 255;
        if(activeSession == 0)
        {
            tableOffset = 3763;
            GameUtil.setBit(barFlags, 0, true);
            GameUtil.setBit(barFlags, 1, false);
        } else
        if(activeSession == 1)
        {
            tableOffset = 3777;
            GameUtil.setBit(barFlags, 0, true);
            GameUtil.setBit(barFlags, 1, true);
        } else
        if(activeSession == 2)
        {
            colorTable = new int[3];
            colorTable[0] = 0xff0000;
            colorTable[1] = 65280;
            colorTable[2] = 255;
            tableOffset = 3791;
        }
        // For sessions 0 and 1, the array holds angles in [0] and [1], upper limits in [2] and
        // [3], and lower limits in [4] and [5]. For session 2, it holds seven angles, then seven
        // minimums from [7], then seven maximums from [14].
        barValues = Painter.readShortArray(GameScreen.dataTable, tableOffset);
        lastTime[activeSession] = System.currentTimeMillis();
    }

    /**
     * Ends a session; codes 12 to 14 match sessions 0 to 2 started with codes 9 to 11.
     */
    public static void endSession(int code)
    {
        int index = code - 12;
        barColors[index] = -1;
        lastTime[index] = 0L;
        activeSession = -1;
    }

    /**
     * The viewport origin on screen; world positions are drawn at world minus scroll plus this
     * origin.
     */
    public short x;
    public short y;
    public short width;
    public short height;
    /**
     * The mode's main tile map; its pixel size sets the scroll limits and it is drawn by row kind
     * 6.
     */
    private TileLayer backgroundMap;
    /**
     * Three parallax strip layers for the active stage, loaded one per call by updateAnimation.
     */
    private TileLayer stripLayers[];
    /**
     * The single 40-pixel strip used in mode 0 in place of stripLayers.
     */
    private TileLayer overlayStrip;
    /**
     * Images for row kind 0; index 5 is the band tiled while the scene is hidden and index 0 the
     * band for row kind 5.
     */
    private Slot frames[];
    private LabelState actors[];
    private TileLayer strips[];
    /**
     * Nine sprites shown only at stage 4; null at other stages.
     */
    private LabelState effectSprites[];
    /**
     * Two switches that show or hide line and arc rows; reset clears both.
     */
    public boolean flags[] = {
        false, false
    };
    /**
     * Labelled sprites by object id; null while unloaded or while the object is a tile sprite.
     */
    public static LabelState objects[];
    private static Image thumbnails[];
    /**
     * Tile sprite state arrays for ids 1 to 20, indexed by id - 1.
     */
    public static short objectSprites[][];
    private static Slot tileSlots[];
    public static byte slots[];
    /**
     * Shared tile sprite pool, loaded by loadSprite and released in reset.
     */
    public Slot pool;
    // per object: x, y, target x, target y, layer, flag bits, attached partner, saved frame, saved step, linked object
    // flag bits: 1 moving, 2 flipped, 4 tile sprite, 8 animating, 0x10/0x20 faster moves, 0x40 locked, 0x80 carried, 0x100 attached child
    public static short objectData[][];
    /**
     * Current top-left world point of the view; scroll moves toward targetScroll in update or
     * jumps to it.
     */
    public short scroll[];
    public short targetScroll[];
    /**
     * Object id the camera follows, or 0 for none.
     */
    private byte selected;
    public boolean paused;
    public boolean objectsMoving = false;
    public boolean objectsAnimating = false;
    public boolean scrolling = false;
    /**
     * While true, only the strip loading steps run, and the back-and-forth animation pauses.
     */
    public boolean waiting;
    private boolean textPending;
    /**
     * Current scene mode; -1 means none, so any setMode call will load.
     */
    public byte mode = -1;
    /**
     * Update calls left before hasPendingUpdates can report that the scene has settled.
     */
    public byte cooldown;
    /**
     * Strip loading step 0 to 3; 4 means loading is finished and the animation runs.
     */
    private byte animStep;
    /**
     * Strip animation frame, running 0 to 2 and back, moved by pingDir.
     */
    private byte pingPong;
    private byte pingDir = 1;
    /**
     * Strip stage 0 to 4, or -1 when none is loaded.
     */
    private short activeStage = -1;
    public int animTimer;
    /**
     * Enables the mode 6 ray animation in update.
     */
    public boolean dataReady = false;
    private boolean enabled;
    private boolean visible = true;
    /**
     * True while runLoadStep still has phases to run; paint shows black and paintRows draws
     * nothing until it clears.
     */
    public boolean loadingBlock;
    /**
     * True while strip layers are being reloaded; paintRows skips rows that depend on them.
     */
    private boolean loading;
    /**
     * Static, so a redraw request from any instance makes paint draw the next time it is called.
     */
    public static boolean needsRedraw;
    private short textPos[];
    private byte textMode;
    /**
     * Text layout step; values below 3 mean layout is still running and 3 means display has begun.
     */
    private byte textStep;
    private boolean textActive = false;
    public int elapsed;
    private int blinkTimer;
    private boolean blinkOn;
    private byte textSlot;
    private int jitterTimer;
    private String text;
    /**
     * Height of the text and strip area in pixels, set per mode; it also adds to the vertical
     * scroll range in modes 1 and 6.
     */
    private static short areaHeight;
    private int scrollMin[];
    private int scrollMax[];
    public static short middleX;
    private int labelTimer;
    private int poseTimer;
    private int scrollTimer;
    /**
     * Next initStage step; 7 means allocation is finished.
     */
    private byte loadStep = 0;
    /**
     * Next runLoadStep phase; -1 before any mode has been set.
     */
    private byte loadPhase = -1;
    /**
     * Object ids in drawing order, sorted by y.
     */
    private byte drawOrder[];
    /**
     * Optional sprite drawn after all layers at object 24's position, shifted right by
     * overlayOffset.
     */
    public static LabelState overlay;
    public static byte overlayOffset;
    /**
     * One burst slot: a six-int header followed by 400 particles of five ints each (x, y, x speed,
     * y speed, fall rate).
     */
    private int particles[][];
    private static boolean particlesActive;
    private int particleTimer;
    public boolean effectActive;
    /**
     * Shake offset for x and y, each kept near zero by the alternating pattern in update.
     */
    private byte shakeOffset[];
    private int effectRemaining;
    private int effectTick;
    private boolean flashActive;
    private int flashRemaining;
    private Slot flashImage;
    /**
     * dataTable offset of the current mode's row table length, set by setMode.
     */
    private short rowTable;
    /**
     * Per-band parallax offsets for the stage 4 effect sprites.
     */
    private int offsets[] = new int[3];
    private String lines[];
    private short lineX[];
    private short lineY[];
    /**
     * Movement deltas for the object moved last, reused by the camera follow.
     */
    private int deltas[] = new int[2];
    private byte lineCount;
    /**
     * Buffer for one eight-short row record in paintRows.
     */
    private short rowData[];
    /**
     * Current ray session 0 to 2, or -1 when none; static, so all instances share it.
     */
    private static byte activeSession = -1;
    private static short barValues[];
    /**
     * Two direction bits, one per bar: set means the bar's angle increases.
     */
    private static byte barFlags[];
    private static int barColors[];
    private static int colorTable[];
    private static long lastTime[];
    private static byte colorOrder[];
    /**
     * Whether the seven-ray set is shown; it toggles on the 900 ms cycle in update.
     */
    private static boolean blinkPhase = true;
}
