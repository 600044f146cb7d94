import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static interpreter for block scripts. Each executeBlock call runs one block at cursorPosition
 * and leaves the cursor past it. All state is shared and static, so nesting works only through the
 * saves and restores done by the trigger path and by command 15.
 *
 * All-static helper that steps the numbered popup sequence kept in GameScreen flags and draws
 * small status graphics.
 *
 * Static drawing helpers for the HUD bar, frames, title and help screens. All state is held in
 * static fields, so every screen shares it.
 *
 * Paints menus, the bottom button bar, the screen frame and the slot images used as arrows and
 * markers.
 */
public final class Painter {
    /**
     * Stream read by pickSlotItem, findMatchingSlot, readSlotValue, readSlotIndexedValue and
     * rollFromTable. Each of them seeks before reading, so it must be assigned before any of them
     * runs, and its position is not kept between calls.
     */
    public static ByteStream aiReader = null;
    /**
     * Cursor held aside while a script runs elsewhere. The trigger path stores the outer cursor
     * here before jumping into a side script, and command 15 stores the nested script's cursor
     * here so that script can resume later; both uses share this one field.
     */
    public static short savedScriptPos;
    /**
     * Block total of the script at cursorPosition. It is read from the script header only when
     * blockIndex is 0, and executeBlock compares blockIndex with it to decide whether a block
     * remains.
     */
    public static short blockCount;
    public static boolean blockActive;
    /**
     * Block total of the nested script run by command 15, kept here between calls while the outer
     * blockCount is swapped back in.
     */
    public static short nestedBlockCount;
    public static short blockStart;
    /**
     * Index of the next block executeBlock will run. It is incremented after each finished block
     * and reset to 0 when a side script ends.
     */
    public static byte blockIndex;
    /**
     * Row of buttonLayout that holds entry 36, or -1 when none is chosen. ensureSlotImage sets it
     * and syncSlots clears it, so it must be looked up again after each sync.
     */
    public static byte selectedSlot = -1;
    /**
     * One cached sound slot per track, sized by initTracks; null entries are not loaded.
     */
    public static Slot[] trackSlots;
    /**
     * Button images, indexed by the second column of a buttonLayout row rather than by the row, so
     * several rows can share one image.
     */
    public static Slot[] buttonSprites;
    /**
     * Wanted entry for each layout row, or -1 for no change. syncSlots consumes each set value and
     * writes -1 back, so a target is applied only once.
     */
    public static byte[] slotTargets;
    /**
     * Rows of two bytes: the entry shown on a button and the index of its image in buttonSprites.
     * -1 marks an empty column. Rows 0 to 3 are the four action buttons drawn by drawButtons, and
     * loadSlotData fills rows 4 to 9.
     */
    public static byte[][] buttonLayout;
    public static boolean slotsVisible = true;
    /**
     * Slot image type 0, loaded on first use by drawSlotImage or getSlotImageDimension.
     * drawHelpPage reads its size directly, so it must already be loaded by then.
     */
    public static Slot arrowImage = null;
    private static Slot iconImage = null;
    /**
     * Two bits per object slot n: bit 2n is set by setSlot, and bit 2n + 1 is the flag read by
     * isSlotFlagged. A slot is pending when its first bit is set and its second is clear.
     */
    public static byte[] flagBits;
    /**
     * True while any of slots 0 to 3 is flagged. setSlotFlag keeps it current, and processInput
     * reads it to raise popup redraw bits.
     */
    private static boolean flagSet;
    /**
     * Current threshold index for each drawXpBar mode 0 to 2. It only ever grows, by at most one
     * per draw.
     */
    public static byte[] tierIndices;
    private static boolean[] buttonPressed = {false, false, false};
    private static byte[] buttonOrder = {1, 0, 2, 3};
    /**
     * Resolved operand values of the current script command, filled from index 0. Operand n is
     * written at index n - 1, so a command may carry at most ten operands.
     */
    private static short[] operands = new short[10];
    /**
     * Offset filled by Tilemap.computeOffset for commands 4 and 14 and for applyTurnAction; step 3
     * of applyTurnAction replaces the array with a fresh one.
     */
    private static short[] hitOffset = new short[2];
    /**
     * Four drawScript registers. They start as the left, top, right and bottom pixel of the box
     * being drawn, relative to its origin.
     */
    private static int[] scriptRegisters;
    /**
     * Alpha band image made by createBandImage and drawn by drawTiles; resetState releases it.
     */
    private static Slot bandImage;
    public static byte pendingSlot = -1;
    public static byte pendingTarget = -1;
    /**
     * Ticks per band step, set by startAnim from the duration. updateAnim divides elapsedTicks by
     * it.
     */
    private static int stepDivisor = 0;
    /**
     * First band index of the running animation, read by startAnim from the data table together
     * with endFrame.
     */
    private static byte startFrame;
    private static byte endFrame;
    /**
     * Sum of GameUtil.frameDelta since startAnim; updateAnim turns it into a band index.
     */
    private static int elapsedTicks = 0;
    /**
     * This is shared scratch: findMoveIndex, hasMatchingEntry and applyTurnAction each overwrite
     * it before reading.
     *
     * Per-level indexes read by skipRecords. drawScript and other callers overwrite them
     * before each lookup.
     */
    public static final short[] recordIndexes;
    /**
     * Bottom bar label characters loaded by drawBottomBar, kept while the middle button state
     * stays the same.
     */
    private static char[] textBuffer;
    /**
     * Pixel width of textBuffer, used to centre it on the bottom bar.
     */
    private static int labelWidth;
    /**
     * Resource id of the image for each of the three bottom bar slots in the current call; 0 means
     * nothing is drawn in that slot.
     */
    private static int[] buttonIds = {0, 0, 0};
    /**
     * Button states seen in the previous drawBottomBar call; a change in the middle one reloads
     * the label text.
     */
    private static int[] lastButtonStates = {0, 0, 0};
    public static short textScroll;
    private static Slot[] objectSlots;
    /**
     * Replacement characters that loadString inserts for the $K escapes ending in L, R, U, D, S
     * and M.
     */
    private static final char[] keyCharsL = new char[]{'4'};
    private static final char[] keyCharsR = new char[]{'6'};
    private static final char[] keyCharsU = new char[]{'2'};
    private static final char[] keyCharsD = new char[]{'8'};
    private static final char[] keyCharsS = new char[]{'5'};
    private static final char[] keyCharsM = new char[]{'1'};
    /**
     * State of the $K escape scan in loadString: 0 outside an escape, 1 after '$', 2 after "$K".
     */
    private static int escapeState;
    /**
     * Byte offset of the next block in the active script stream. A negative value makes
     * executeBlock do nothing and return true.
     */
    public static short cursorPosition;
    /**
     * Set while the cursor points into a trigger's side script, so later executeBlock calls keep
     * running it instead of jumping back to its start.
     */
    public static boolean sideScriptActive;
    /**
     * Four arrow images. updateArrowSprites swaps entries 0 to 2 to match the other side's counts,
     * and replaceArrowSprite swaps entry 3. When it is not the player's turn, drawButtons shows
     * entries 2, 0 and 1 on the left, right and bottom buttons.
     */
    public static Slot[] arrowSprites;
    /**
     * Per-call copy of which of the other side's three counts equal 1; drawItemSlots clears it at
     * the start of every call.
     */
    private static boolean[] pendingInputs = {false, false, false};
    /**
     * Anchor passed as the gravity of each button's marker in drawItemSlots, reset to 1, 0, 2, 3
     * on each call.
     */
    private static byte[] confirmOrder = {1, 0, 2, 3};
    /**
     * Current band index of the fade animation, or -1 when none runs. runSequenceStep,
     * processInput and drawOverlays wait while it is not -1.
     */
    public static byte animFrame = -1;
    private static boolean[] toggleStates = { false, false, false };
    /**
     * Entry of the running animation in the start and end table, or -1 when updateAnim has nothing
     * to do.
     */
    public static byte animId = -1;
    public static Slot currentIcon = null;
    private static Slot[] iconCache;
    private static final char[] DIGITS = {'4'};
    /**
     * Number of entries in trackSlots, read by initTracks.
     */
    public static short trackCount;


    /**
     * Writes slot n's flag bit (2n + 1). Setting it makes flagSet true at once. Clearing it
     * rescans slots 0 to 3, so flagSet stays true while another slot is still flagged; for
     * example, clearing slot 1 while slot 3 is flagged leaves flagSet true.
     */
    public static void setSlotFlag(byte objectSlot, boolean isSet) {
        GameUtil.setBit(flagBits, (objectSlot << 1) + 1, isSet);
        Painter.flagSet = isSet;
        if (!isSet) {
            for (byte i = 0; i < 4; ++i) {
                if (isSlotFlagged(i)) {
                    Painter.flagSet = true;
                    break;
                }
            }
        }
    }

    /**
     * Marks the slot as set up (bit 2n) and clears its flag, which leaves it pending until
     * setSlotFlag raises the flag again.
     */
    public static void setSlot(byte objectSlot) {
        GameUtil.setBit(flagBits, objectSlot << 1, true);
        setSlotFlag(objectSlot, false);
    }

    public static boolean isSlotFlagged(byte objectSlot) {
        return GameUtil.getBit(flagBits, (objectSlot << 1) + 1);
    }

    /**
     * A slot is pending only when setSlot has run for it and its flag is clear, so a slot never
     * set up is never pending.
     */
    private static boolean isSlotPending(byte objectSlot) {
        boolean setupFlag = GameUtil.getBit(flagBits, objectSlot << 1);
        boolean isFlagged = isSlotFlagged(objectSlot);
        return setupFlag && !isFlagged;
    }

    /**
     * With drawBorder, a 26 by 26 frame from drawing script 13 starts 3 pixels up and left of the
     * image, using colour group 9 when highlighted and 10 otherwise. withOverlay draws Popup's
     * buttonI image on top at the same point.
     */
    public static final void drawImageAligned(Slot image, int x, int y, boolean drawBorder, boolean highlighted, boolean withOverlay) {
        if (drawBorder) {
            Painter.drawScript(x - 3, y - 3, 26, 26, (byte) 13, highlighted ? 9 : 10);
        }
        Renderer.drawImage(image, x, y);
        if (withOverlay) {
            Renderer.drawImage(Popup.instance.buttonI, x, y);
        }
    }

    /**
     * Draw one of four cached slot images, aligned by the given gravity
     * and cropped by the top and bottom paddings.
     */
    public static void drawSlotImage(int x, int y, byte gravity, int slotImageType,
            boolean isActive, boolean isSmall, byte topPaddingPx, byte bottomPaddingPx) {

        // Each type has its own lazily loaded image: the first call for a type loads it and later
        // calls reuse it. slotImageType must be 0 to 3, because any other value leaves sprite null
        // and the size reads below need it.
        Slot sprite = null;
        switch (slotImageType) {
            case 0:
                if (arrowImage == null) {
                    arrowImage = ResourceCache.loadByKey((short) 5125, 1);
                }
                sprite = arrowImage;
                break;
            case 1:
                if (MenuScreen.bannerImage == null) {
                    MenuScreen.bannerImage = ResourceCache.loadByKey((short) 5130, 1);
                }
                sprite = MenuScreen.bannerImage;
                break;
            case 2:
                if (MenuScreen.tileImage == null) {
                    MenuScreen.tileImage = ResourceCache.loadByKey((short) 5129, 1);
                }
                sprite = MenuScreen.tileImage;
                break;
            case 3:
                if (iconImage == null) {
                    iconImage = ResourceCache.loadById(336598021, 1);
                }
                sprite = iconImage;
                break;
        }

        int imageWidth = ((Image) sprite.data).getWidth();
        int imageHeight = ((Image) sprite.data).getHeight();
        // Gravity 0 to 3 is turned into the anchor passed to drawFrameRegion (5, 0, 6 and 3) after
        // the point is shifted. For gravity 1 on a 10 by 6 image with isActive set and isSmall
        // clear, x moves left 5 and y moves up 6. Any other gravity is passed through unchanged as
        // the anchor, with no shift.
        switch (gravity) {
            case 0:
                // Gravity 0 shifts x by the image height and y by half its width, unlike gravities
                // 1 and 3, which shift x by half the width.
                if (isActive) {
                    x -= imageHeight;
                }
                if (isSmall) {
                    y -= imageWidth >> 1;
                }
                gravity = 5;
                break;
            case 1:
                if (isActive) {
                    x -= imageWidth >> 1;
                }
                if (!isSmall) {
                    y -= imageHeight;
                }
                gravity = 0;
                break;
            case 2:
                if (isSmall) {
                    y -= imageWidth >> 1;
                }
                gravity = 6;
                break;
            case 3:
                if (isActive) {
                    x -= imageWidth >> 1;
                }
                if (isSmall) {
                    y -= imageHeight;
                }
                gravity = 3;
                break;
        }

        // The source region always starts at row 0, so both paddings remove rows from the bottom
        // of the image, and bottomPaddingPx also moves the drawing down. With height 12, top 2 and
        // bottom 3, rows 0 to 6 are drawn starting at y + 3.
        Renderer.drawFrameRegion(sprite, 0, 0, imageWidth, imageHeight - topPaddingPx - bottomPaddingPx, gravity, x, y + bottomPaddingPx);
    }

    /**
     * Loads the image the same way as drawSlotImage, so the type must still be 0 to 3. Dimensions
     * 0 and 2 return the height, 1 and 3 the width, and any other dimension returns 0.
     */
    public static int getSlotImageDimension(byte dimension, int slotImageType) {
        Slot sprite = null;
        switch (slotImageType) {
            case 0:
                if (arrowImage == null) {
                    arrowImage = ResourceCache.loadByKey((short) 5125, 1);
                }
                sprite = arrowImage;
                break;
            case 1:
                if (MenuScreen.bannerImage == null) {
                    MenuScreen.bannerImage = ResourceCache.loadByKey((short) 5130, 1);
                }
                sprite = MenuScreen.bannerImage;
                break;
            case 2:
                if (MenuScreen.tileImage == null) {
                    MenuScreen.tileImage = ResourceCache.loadByKey((short) 5129, 1);
                }
                sprite = MenuScreen.tileImage;
                break;
            case 3:
                if (iconImage == null) {
                    iconImage = ResourceCache.loadById(336598021, 1);
                }
                sprite = iconImage;
                break;
        }

        switch (dimension) {
            case 0: {
                return ((Image) sprite.data).getHeight();
            }
            case 1: {
                return ((Image) sprite.data).getWidth();
            }
            case 2: {
                return ((Image) sprite.data).getHeight();
            }
            case 3: {
                return ((Image) sprite.data).getWidth();
            }
        }

        return 0;
    }

    /**
     * Rebuilds the bar image for one quadrant. The old image is released first. Then a 20 by 4
     * narrow strip of type 3, 10, 6 or 8 is drawn, a 50 by 4 image of the following type is made
     * from it, and the narrow strip is freed. Quadrant must be 0 to 3; otherwise the narrow type
     * stays -1.
     */
    public static void refreshSlotCache(int quadrant) {
        int narrowType = -1;
        if (GameScreen.instance.barImages[quadrant] != null) {
            GameScreen.instance.barImages[quadrant] = ResourceCache.release(GameScreen.instance.barImages[quadrant].index);
        }
        switch (quadrant) {
            case 0:
                narrowType = 3;
                break;
            case 1:
                narrowType = 10;
                break;
            case 2:
                narrowType = 6;
                break;
            case 3:
                narrowType = 8;
                break;
        }

        // The wide image copies the narrow one, so the narrow strip must stay loaded until
        // createSlotImage returns and is released only afterwards.
        Slot narrowImage = createSlotImage((byte) narrowType, 20, 4, null, -1, false);
        GameScreen.instance.barImages[quadrant] = createSlotImage((byte) (narrowType + 1), 50, 4, narrowImage, -1, false);
        ResourceCache.release(narrowImage.index);
    }

    /**
     * Create a slot image of the given size off screen.
     * The type selects what is drawn; templateImage, tileIndex and mirrored
     * are only used by some types.
     */
    public static Slot createSlotImage(byte slotImageType, int width, int height, Slot templateImage, int tileIndex, boolean mirrored) {
        // Saves the current Renderer graphics and points Renderer at the new image, so every
        // drawScript call below paints into the buffer instead of the screen. The saved graphics
        // are restored before the image is stored.
        Graphics graphics = Renderer.getGraphics();
        Image buffer = Image.createImage(width, height);
        Graphics imageGraphics = buffer.getGraphics();
        Renderer.setGraphics(imageGraphics);

        switch (slotImageType) {
            case 0: {
                // Type 0: two 5 by 5 tiles side by side, in colour groups 21 and 18.
                Painter.drawScript(0, 0, 5, 5, (byte) 32, 21);
                Painter.drawScript(5, 0, 5, 5, (byte) 32, 18);
                break;
            }
            case 1: {
                // Type 1: the template is stacked 11 times at 5-pixel steps, 55 rows in all; rows
                // past height fall outside the buffer. templateImage must not be null for this
                // type.
                Image templateData = (Image) templateImage.data;
                for (byte yi = 0; yi < 11; ++yi) {
                    imageGraphics.drawImage(templateData, 0, yi * 5, 0);
                }
                break;
            }
            case 2: {
                // Type 2: a flat fill, then a region from row 51 of entry 2 of the tile cache row
                // for object slot tileIndex - 1, drawn one pixel in from the left and mirrored
                // when asked. tileIndex must be at least 1.
                imageGraphics.setColor(11184844);
                imageGraphics.fillRect(0, 0, width, height);
                imageGraphics.drawRegion((Image) ((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[tileIndex - 1]][2].data, 0, 51, width - 2, height, mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, 1, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 3:
            case 6:
            case 8:
            case 10: {
                // Types 3, 6, 8 and 10 draw four 5 by 4 tiles across 20 pixels. Types 6, 8 and 10
                // repeat one tile (24, 22 and 18); type 3 uses tiles 19, 19, 20 and then 21.
                int topTileIndex = slotImageType == 8 ? 22 : (slotImageType == 6 ? 24 : (slotImageType == 10 ? 18 : 21));
                byte[] tilesVariant = new byte[]{19, 19, 20, (byte) topTileIndex};
                for (byte i = 0; i < 4; ++i) {
                    Painter.drawScript(i * 5, 0, 5, 4, (byte) 33, slotImageType == 3 ? tilesVariant[i] : topTileIndex);
                }
                break;
            }
            case 4:
            case 7:
            case 9:
            case 11: {
                Image templateData = (Image) templateImage.data;
                // Types 4, 7, 9 and 11 copy the 20-pixel template at the left, then repeat its
                // last 5-pixel column (source x 15) six times at x 20, 25 and so on up to 45,
                // which fills a 50-pixel image.
                imageGraphics.drawImage(templateData, 0, 0, 0);
                for (byte i = 0; i < 6; ++i) {
                    imageGraphics.drawRegion(templateData, 15, 0, 5, 4, Sprite.TRANS_NONE, i * 5 + 20, 0, 0);
                }
                break;
            }
        }

        Renderer.setGraphics(graphics);
        // The new image is stored in ResourceCache. The caller owns the returned slot and releases
        // it by its index, as refreshSlotCache does.
        return ResourceCache.storeObject(buffer);
    }

    /**
     * Label string by index from the table at 7433; a negative index reads entry 0.
     */
    public static String getLabelText(byte index) {
        return readStringAt(GameScreen.dataTable, (short) 7433, index);
    }

    /**
     * isActive is the caller's blink request; the blink is on only while idleMillis is set and the
     * phase is even. The result can be false only when isActive is true.
     */
    private static boolean updateBlinkState(long currentTime, boolean isActive, boolean isBlinking) {
        boolean requiresRedraw = true;
        boolean changedState = false;
        // Even blink phases set blinkPhaseOn. With a 500 ms period and 1200 ms elapsed, the
        // phase is 2, which counts as on.
        if (isActive && GameScreen.idleMillis > 0L && (currentTime - GameScreen.idleMillis) / GameScreen.blinkPeriod % 2L == 0L) {
            if (!Popup.blinkPhaseOn) {
                Popup.blinkPhaseOn = true;
                changedState = true;
            }
        } else if (isActive) {
            // Active with no idle time, or in an odd phase: the blink is off and no redraw is
            // asked for. A change from on to off still marks the icon dirty.
            if (Popup.blinkPhaseOn) {
                Popup.blinkPhaseOn = false;
                changedState = true;
            }
            requiresRedraw = false;
        } else if (Popup.panelDrawn || !GameScreen.isStepShown() || GameScreen.wasShown) {
            // Not active: the icon is marked dirty only when the panel was drawn, no step is shown
            // or wasShown is set, and panelDrawn is cleared. requiresRedraw stays true on this
            // path.
            Popup.blinkIconDirty = true;
            Popup.panelDrawn = false;
        }
        if (changedState) {
            Popup.blinkIconDirty = true;
            if (isBlinking) {
                // A phase change redraws the horizontal panel strip with its backing when
                // isBlinking is set, and records that so drawOverlays repaints the popup.
                Painter.drawPanel(0, Popup.instance.baseY, Popup.instance.bottomRow - 1, GameScreen.panelTileCount, true, true);
                Popup.blinkPanelDrawn = true;
            }
        }
        // This returns true unless the blink is in its off phase, or whenever the screen code is
        // -16.
        return requiresRedraw || GameScreen.screenCode == -16;
    }


    /**
     * Read the weighted table at the given offset and pick an entry for the
     * given slot at random; -1 if nothing is picked.
     */
    public static int pickSlotItem(int buttonOffset, int slotIndex) {
        // Data at buttonOffset is a trigger percentage, a group count, then groups of target slot,
        // entry count and that many (id, weight) byte pairs. Groups must be in ascending slot
        // order, because a group for a higher slot ends the search.
        Painter.aiReader.seek(buttonOffset);
        byte itemId = -1;
        byte triggerPercentage = Painter.aiReader.readByte();
        if (Popup.forceItemPick) {
            triggerPercentage = 100;
        }
        // Roll a percentage against the trigger byte. Popup.forceItemPick forces the trigger to 100, so
        // the groups are always read.
        if (triggerPercentage >= (byte) MathUtil.randomRange(1, 100)) {
            byte itemGroupCount = Painter.aiReader.readByte();
            // One roll serves all groups. Weights add up within a group and restart from 0 in the
            // next group.
            byte randomPercentage = (byte) MathUtil.randomRange(1, 100);
            for (byte itemGroupIndex = 0; itemGroupIndex < itemGroupCount; ++itemGroupIndex) {
                byte targetSlot = Painter.aiReader.readByte();
                if (targetSlot > slotIndex) {
                    return itemId;
                }
                byte itemCount = Painter.aiReader.readByte();
                int percentageChance = 0;
                byte j = 0;
                while (j < itemCount) {
                    byte potentialId = Painter.aiReader.readByte();
                    percentageChance += Painter.aiReader.readByte();
                    // Groups for other slots are read through entry by entry without picking. In
                    // the matching group, with pairs (7, 40) and (9, 60) and a roll of 55, the sum
                    // 40 is below 55 and 100 is not, so 9 is picked.
                    if (percentageChance < randomPercentage || targetSlot != slotIndex) {
                        ++j;
                        continue;
                    }
                    // After a pick the outer loop goes on to later groups, so a later group for
                    // the same slot can replace itemId.
                    itemId = potentialId;
                    // skip the remaining two-byte entries of this group
                    Painter.aiReader.seek(Painter.aiReader.position + ((itemCount - j - 1) << 1));
                    break;
                }
            }
        }

        // -1 when the trigger roll fails, when no group matches slotIndex, or when the weights in
        // the matching group never reach the roll.
        return itemId;
    }

    /**
     * Walk the entries up to the given slot and entry, returning the last value read.
     * @param offset - start offset in the data stream
     * @param slotIndex - last slot to walk through
     * @param buttonId - last entry to read within that slot
     * @param chooseLastMatch - invert the flagged value of the final entry instead of reading the next byte
     */
    public static int findMatchingSlot(int offset, int slotIndex, int buttonId, boolean chooseLastMatch) {
        byte refValue = 0;
        int referenceByte = 0;
        // The walk starts at offset and reads the entries of every slot up to slotIndex, so the
        // stream must follow slot order.
        Painter.aiReader.seek(offset);

        for (int slot = 0; slot <= slotIndex; ++slot) {
            int j = 0;
            // Each slot's class byte comes from the table at 13464 in Popup.reader. At match type
            // 5, classes 2 and 15 have four entries. Otherwise the count is half the length of
            // actionTable row class - 2, so the class must then be at least 2.
            Popup.reader.seek(13464 + slot);
            byte classByte = Popup.reader.readByte();

            int itemsCount = 0;
            if (Popup.instance.matchType == 5 && classByte == 2) {
                itemsCount = 4;
            } else if (Popup.instance.matchType == 5 && classByte == 15) {
                itemsCount = 4;
            } else {
                itemsCount = Popup.actionTable[classByte - 2].length >> 1;
            }

            // All entries of earlier slots are read, but in the last slot only entries 0 to
            // buttonId.
            while (slot < slotIndex && j < itemsCount || slot == slotIndex && j <= buttonId) {
                // Outside match type 5, entries whose action code in actionTable is 7 have no byte
                // in the stream and are skipped, keeping refValue. A byte read with bit 7 set,
                // which is a negative byte, is a flag that the value follows in the next byte.
                if ((Popup.instance.matchType == 5 || Popup.actionTable[classByte - 2][j << 1] != 7) && ((refValue = Painter.aiReader.readByte()) & 128) != 0) {
                    // For the final entry with chooseLastMatch set, the flag byte itself is
                    // inverted instead of reading the next byte; a flag of 0x85 becomes 0x7A,
                    // which is 122.
                    if (chooseLastMatch && slot == slotIndex && j == buttonId) {
                        refValue = (byte) (refValue ^ 255);
                    } else {
                        refValue = Painter.aiReader.readByte();
                    }
                }
                j++;
            }
            // referenceByte is reassigned after each slot, so only the value from the last slot
            // walked is returned.
            referenceByte = refValue;
        }

        return referenceByte;
    }

    /**
     * Read the first byte of a four-byte record.
     * @param offset start of the records
     * @param slotIndex record index
     */
    public static int readSlotValue(int offset, int slotIndex) {
        // Records are four bytes wide, so offset 100 and slot 3 read the byte at 112.
        Painter.aiReader.seek(offset + (slotIndex << 2));
        return Painter.aiReader.readByte();
    }

    /**
     * Read a byte following the first byte of a four-byte record.
     * @param offset start of the records
     * @param slotIndex record index
     * @param byteIndex index of the byte after the record's first byte
     */
    public static int readSlotIndexedValue(int offset, int slotIndex, int byteIndex) {
        // With offset 100, slot 3 and byteIndex 2, the byte at 115 is read, the third byte after
        // the record's first byte.
        Painter.aiReader.seek(offset + (slotIndex << 2) + 1 + byteIndex);
        return Painter.aiReader.readByte();
    }

    /**
     * Find the slot holding entry 36, or put it into the first free slot and load its image.
     */
    public static void ensureSlotImage() {
        // Cleared first, so it stays -1 when entry 36 is neither found nor placed.
        Painter.selectedSlot = -1;
        byte freeRow = -1;
        byte freeSpriteIndex = -1;
        byte row = 0;
        // One pass records the first empty layout row and the first empty image index, and stops
        // at the first row that already holds entry 36. buttonSprites is indexed by row here, so
        // it must be at least as long as buttonLayout.
        while (row < Painter.buttonLayout.length) {
            if (freeRow == -1 && Painter.buttonLayout[row][0] == -1) {
                freeRow = row;
            }
            if (freeSpriteIndex == -1 && Painter.buttonSprites[row] == null) {
                freeSpriteIndex = row;
            }
            if (Painter.buttonLayout[row][0] == 36) {
                Painter.selectedSlot = row;
                break;
            }
            ++row;
        }

        // A new row is used only when both an empty row and an empty image index exist; otherwise
        // nothing is placed.
        if (Painter.selectedSlot == -1 && freeSpriteIndex != -1 && freeRow != -1) {
            Painter.selectedSlot = freeRow;
            Painter.buttonLayout[Painter.selectedSlot][0] = 36;
            Painter.buttonLayout[Painter.selectedSlot][1] = freeSpriteIndex;
            Painter.recordIndexes[0] = 36;
            // recordIndexes[0] keys the lookup that leaves Popup.reader on the image key.
            Painter.skipRecords(Popup.reader, 2, 1054, 1);
            // With record size 2 and one level, entry 36 sits at 1054 + 2 + 36 * 2 = 1128, and the
            // short there is the image key.
            Painter.buttonSprites[Painter.buttonLayout[Painter.selectedSlot][1]] = ResourceCache.loadByKey(Popup.reader.readShort(), 1);
        }
    }

    /**
     * Fill the special slots from the active action queue, then sync the slot images.
     */
    public static void loadSlotData() {
        // Runs only while a special is available on the player's turn. At most two bars are
        // handled, and the loop stops at the first bar whose value is -1.
        if (Popup.instance.hasSpecial && Popup.instance.playerTurn) {
            for (int k = 0; k < 2 && Popup.barValues[k] != -1; ++k) {
                // The queue holds a bar's marker (its value + 62) followed by the number of its
                // first action. That number is one lower while comboPending is set.
                byte queueIndex = (byte) Popup.instance.actionQueues[Popup.instance.activeSide].indexOf(new Byte((byte) (Popup.barValues[k] + 62)));
                byte firstAction = (byte) (((Byte) Popup.instance.actionQueues[Popup.instance.activeSide].elementAt(queueIndex + 1)).byteValue() - (Popup.instance.comboPending ? 1 : 0));
                byte numberOfSpecialUnits = 0;
                // Three entries per bar, starting at the bar's first action: bar 0 fills
                // slotTargets rows 4 to 6 and bar 1 fills rows 7 to 9.
                for (int m = firstAction; m < firstAction + 3; ++m) {
                    byte targetIndex = (byte) (4 + k * 3 + numberOfSpecialUnits);
                    Painter.recordIndexes[0] = (short) Popup.barValues[k];
                    Painter.recordIndexes[1] = 0;
                    // Looks up group barValues[k], entry 0, of the table at 7502. Stepping back
                    // two bytes lands on that group's entry count, so m is checked against the
                    // number of actions the bar has.
                    Painter.skipRecords(GameScreen.dataTable, 1, 7502, 2);
                    GameScreen.dataTable.seek(GameScreen.dataTable.position - 2);
                    if (m < GameScreen.dataTable.readShort()) {
                        Painter.recordIndexes[1] = (short) m;
                        // The second lookup lands on entry m. Its byte indexes the table at 13394,
                        // and the byte found there is the entry shown on the button.
                        Painter.skipRecords(GameScreen.dataTable, 1, 7502, 2);
                        Popup.reader.seek(13394 + GameScreen.dataTable.readByte());
                        byte actionIndex = Popup.reader.readByte();
                        Painter.slotTargets[targetIndex] = actionIndex;
                    } else {
                        // Past the bar's last action, the row gets entry 36.
                        Painter.slotTargets[targetIndex] = 36;
                    }
                    numberOfSpecialUnits++;
                }
            }
        }
        // syncSlots applies the new targets, loading or releasing images as needed.
        syncSlots();
    }


    /**
     * Match the slot targets against the loaded layout, loading or releasing slot images as needed.
     */
    public static void syncSlots() {
        for (int i = 0; i < Painter.slotTargets.length; ++i) {
            if (Painter.slotTargets[i] != -1) {
                for (int j = 0; j < Painter.buttonLayout.length; ++j) {
                    // A target already shown in some layout row shares that row's image:
                    // reassignSlot runs without loading, then this row copies both columns.
                    // reassignSlot must run first because it compares the old layout with the
                    // target.
                    if (Painter.slotTargets[i] == Painter.buttonLayout[j][0]) {
                        reassignSlot(i, false);
                        Painter.buttonLayout[i][0] = Painter.buttonLayout[j][0];
                        Painter.buttonLayout[i][1] = Painter.buttonLayout[j][1];
                        break;
                    }
                    // The scan reached the last row without a match, so the image for the target
                    // is loaded.
                    if (j == Painter.buttonLayout.length - 1) {
                        reassignSlot(i, true);
                        break;
                    }
                }
                // Each target is applied once and then cleared.
                Painter.slotTargets[i] = -1;
                continue;
            }
            // A row with no target but with an image is cleared when its bar is gone: rows 4 to 6
            // when bar 0 is -1, and rows 7 and up when bar 1 is -1.
            if (Painter.slotTargets[i] == -1 && Popup.barValues[1] == -1 && i >= 7 && Painter.buttonLayout[i][1] != -1
                    || Painter.slotTargets[i] == -1 && Popup.barValues[0] == -1 && i >= 4 && i < 7 && Painter.buttonLayout[i][1] != -1) {
                boolean foundShared = false;
                // Rows 4 to 6 look for the same entry in rows 0 to 3, and rows 7 and up look in
                // rows 0 to 6. A match means another row still uses the image, so only this row is
                // emptied.
                byte limit = (byte) (i < 7 ? 4 : 7);

                for (int k = 0; k < limit; ++k) {
                    if (Painter.buttonLayout[k][0] != Painter.buttonLayout[i][0]) continue;
                    Painter.buttonLayout[i][0] = -1;
                    Painter.buttonLayout[i][1] = -1;
                    foundShared = true;
                    break;
                }

                if (!foundShared) {
                    // No other row holds the entry, so its image is released before the row is
                    // emptied.
                    if (Painter.buttonSprites[Painter.buttonLayout[i][1]] != null) {
                        ResourceCache.release(Painter.buttonSprites[Painter.buttonLayout[i][1]].index);
                        Painter.buttonSprites[Painter.buttonLayout[i][1]] = null;
                    }
                    Painter.buttonLayout[i][0] = -1;
                    Painter.buttonLayout[i][1] = -1;
                }
                Painter.slotTargets[i] = -1;
            }
        }
        // Forces ensureSlotImage to search for entry 36 again, since rows may have moved.
        Painter.selectedSlot = -1;
    }

    /**
     * Release the slot's old image when it is no longer shared and,
     * if asked, load the image for its new target.
     */
    private static void reassignSlot(int newSlotIndex, boolean loadImage) {
        // firstFreeIndex becomes the first index with no button image, or stays -1 when every
        // image is loaded.
        byte firstFreeIndex = -1;
        boolean shouldClearSlot = false;

        int i = 0;
        while (i < Painter.slotTargets.length) {
            for (int j = 0; j < Painter.slotTargets.length; ++j) {
                if (Painter.buttonSprites[j] == null && firstFreeIndex == -1) {
                    firstFreeIndex = (byte) j;
                    break;
                }
            }

            // shouldClearSlot is set when some row has a pending target, uses image index
            // newSlotIndex, does not yet show its target, and holds a different entry from this
            // row.
            if (Painter.slotTargets[i] == -1 || Painter.buttonLayout[i][1] != newSlotIndex || Painter.buttonLayout[i][0] != Painter.slotTargets[i] || Painter.buttonLayout[i][0] == Painter.buttonLayout[newSlotIndex][0]) {
                ++i;
                continue;
            }
            shouldClearSlot = true;
            break;
        }

        // Counts the rows sharing this row's image index, this row included; the image is released
        // only when the count is 1 or less. Rows 0 and 5 both on image 2 give a count of 2, so the
        // image stays.
        int buttonCount = 0;
        int j = 0;
        while (j < Painter.slotTargets.length) {
            if (Painter.buttonLayout[j][1] == Painter.buttonLayout[newSlotIndex][1]) {
                ++buttonCount;
            }
            ++j;
        }

        if (shouldClearSlot) {
            // The image is freed only when this row is about to show a different entry.
            if (Painter.buttonLayout[newSlotIndex][1] != -1 && Painter.slotTargets[newSlotIndex] != Painter.buttonLayout[newSlotIndex][0] && buttonCount <= 1) {
                ResourceCache.release(Painter.buttonSprites[Painter.buttonLayout[newSlotIndex][1]].index);
                Painter.buttonSprites[Painter.buttonLayout[newSlotIndex][1]] = null;
            }
            // The new image goes into the first free index.
            if (loadImage) {
                Painter.buttonLayout[newSlotIndex][0] = Painter.slotTargets[newSlotIndex];
                Painter.buttonLayout[newSlotIndex][1] = firstFreeIndex;
                Painter.recordIndexes[0] = Painter.slotTargets[newSlotIndex];
                Painter.skipRecords(Popup.reader, 2, 1054, 1);
                Painter.buttonSprites[firstFreeIndex] = ResourceCache.loadByKey(Popup.reader.readShort(), 1);
                return;
            }
        } else {
            // On this path the row is also emptied when its image is released; otherwise it keeps
            // its old columns until they are overwritten below.
            if (Painter.buttonLayout[newSlotIndex][1] != -1 && Painter.buttonSprites[Painter.buttonLayout[newSlotIndex][1]] != null && Painter.slotTargets[newSlotIndex] != Painter.buttonLayout[newSlotIndex][0] && buttonCount <= 1) {
                ResourceCache.release(Painter.buttonSprites[Painter.buttonLayout[newSlotIndex][1]].index);
                Painter.buttonSprites[Painter.buttonLayout[newSlotIndex][1]] = null;
                Painter.buttonLayout[newSlotIndex][0] = -1;
                Painter.buttonLayout[newSlotIndex][1] = -1;
            }

            if (loadImage) {
                byte filledIndex = (byte) newSlotIndex;
                // The row's own index holds the image unless a lower free index exists or the
                // row's own index is already taken; then firstFreeIndex is used.
                if (firstFreeIndex != -1 && firstFreeIndex < filledIndex && Painter.buttonSprites[firstFreeIndex] == null || Painter.buttonSprites[filledIndex] != null) {
                    filledIndex = firstFreeIndex;
                }
                Painter.buttonLayout[newSlotIndex][0] = Painter.slotTargets[newSlotIndex];
                Painter.buttonLayout[newSlotIndex][1] = filledIndex;
                Painter.recordIndexes[0] = Painter.slotTargets[newSlotIndex];
                // Same lookup as ensureSlotImage: the short at 1054 + 2 + target * 2 is the image
                // key.
                Painter.skipRecords(Popup.reader, 2, 1054, 1);
                Painter.buttonSprites[filledIndex] = ResourceCache.loadByKey(Popup.reader.readShort(), 1);
            }
        }
    }

    /**
     * Draw slot bar as HUD.
     */
    public static void drawSlotBar(int x, int y, boolean isActive, boolean bothBars) {
        Graphics graphics = Renderer.getGraphics();

        // Distance from buttonX to the screen centre. The left bar's ticks run over it, and the
        // right bar starts past the centre image.
        int half = (GameScreen.screenWidth >> 1) - Popup.instance.buttonX;
        // Without bothBars, the clip ends at the middle of the centre image, which hides the whole
        // right bar; drawOverlays relies on this to show the player's bar alone.
        if (!bothBars) {
            graphics.setClip(x - 2, y, half + (((Image) Popup.instance.hudImage.data).getWidth() >> 1) + 2, 11);
        }

        // Background row 11 pixels high across the screen, then the bar trough under both bars.
        Painter.drawScript(0, y, GameScreen.screenWidth, 11, (byte) 3, 2);
        Painter.drawScript(x - 2, y + 2, (half << 1) + (((Image) Popup.instance.hudImage.data).getWidth() >> 1) - 1, 7, (byte) 21, 2);

        int startX = x;
        byte i = 0;

        // draw bars
        while (i < 2) {
            // The left bar (i 0) draws ticks 3 down to 0 from the left, so it fills toward the
            // centre; the right bar (i 1) draws ticks 0 up to 3 from the centre outwards. Each
            // tick stands for 20 points of playerStats[i][15], so 80 points fill a bar.
            byte tickNr = (byte) (i == 1 ? 0 : 3);

            while (i == 1 ? tickNr < 4 : tickNr >= 0) {

                if (Popup.instance.playerStats[i][15] >= 20 * (tickNr + 1)) {
                    Painter.drawScript(x, y + 3, 19, 5, (byte) 23, 21);
                } else if (Popup.instance.playerStats[i][15] < 20 * (tickNr + 1) && Popup.instance.playerStats[i][15] > tickNr * 20) {
                    byte partialWidth = (byte) (Popup.instance.playerStats[i][15] - tickNr * 20);
                    if (i == 0) {
                        partialWidth = (byte) (20 - partialWidth - 1);
                    }

                    Painter.drawScript(x, y + 3, 19, 5, (byte) 23, 23);

                    // Only with bothBars is the partial tick clipped, because setting a clip would replace
                    // the outer one. Without it the empty frame covers the whole tick.
                    if (bothBars) {
                        graphics.setClip(x + (i == 0 ? 0 : partialWidth), y + 3, i == 0 ? partialWidth : 20, 5);
                    }

                    Painter.drawScript(x, y + 3, 19, 5, (byte) 23, 18);

                    if (bothBars) {
                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    }
                } else if (Popup.instance.playerStats[i][15] < 20 * (tickNr + 1)) {
                    // A value of exactly tickNr * 20 ends up here, so 40 points draw tick 2 empty.
                    Painter.drawScript(x, y + 3, 19, 5, (byte) 23, 18);
                }

                // Separators sit between ticks, bright after a full tick and dim otherwise; none
                // follows the last tick drawn.
                if (tickNr != 3) {
                    Painter.drawScript(x - 1 + (i == 0 ? 0 : 20), y + 2, 1, 7, (byte) 22, Popup.instance.playerStats[i][15] >= 20 * (tickNr + 1) ? 16 : 17);
                }
                tickNr = (byte) (tickNr + (i == 1 ? 1 : -1));
                x += 20;
            }
            // The right bar starts one pixel past the centre image's right half.
            x = startX + half + (((Image) Popup.instance.hudImage.data).getWidth() >> 1) + 1;
            ++i;
        }

        // The centre image is drawn last, over the inner ends of both bars, and then the full clip
        // is restored.
        Renderer.drawImage(Popup.instance.hudImage, startX + half - (((Image) Popup.instance.hudImage.data).getWidth() >> 1), y + 1);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static void drawTimerPanel(Graphics g, int x, int y) {
		
		
		
		// Draws when a round was restarted, outside right-to-left mode, or while option 19 is off.
		if(Popup.roundRestarted || !GameScreen.isRTL() || !GameScreen.hasOption((byte)19)) {
			
			
			
			// currentTime holds the clock only while option 18 is on and option 19 is off;
			// otherwise it stays 0, and the blink test below uses that 0.
			long currentTime = 0L;
			if(GameScreen.hasOption((byte)18) && !GameScreen.hasOption((byte)19)) {
				
				
				
				currentTime = System.currentTimeMillis();
				
			
			}
			// The blink is requested while option 19 is off; isBlinking true lets a phase change
			// redraw the panel strip.
			boolean blinkState = updateBlinkState(currentTime, !GameScreen.hasOption((byte)19), true);
			if(!GameScreen.hasOption((byte)19) && (GameScreen.idleMillis == 0L || blinkState) || GameScreen.wasShown) {
				
				
				
				// On a restarted round, arrowSprites[3] is drawn boxed beside the arena when the
				// blink allows it or wasShown forces it.
				if(Popup.roundRestarted) {
					
					
					
					drawImageAligned(arrowSprites[3], x + Popup.instance.arenaArrowX, Popup.instance.baseY + 10 - 9 + 20, true, false, false);
				
				}
			
			} else if(GameScreen.hasOption((byte)19) && Popup.roundRestarted) {
				
				
				
				drawImageAligned(arrowSprites[3], x + Popup.instance.arenaArrowX, Popup.instance.baseY + 10 - 9 + 20, true, false, false);
			
			}
			// Arena frame: a style 12 border 3 pixels outside, the style 8 fill inside, then the
			// dialog rows over it.
			drawScript(x - 3, y - 3, Popup.instance.arenaWidth + 6, Popup.instance.arenaHeight + 6, (byte)12, 8);
			drawScript(x, y, Popup.instance.arenaWidth, Popup.instance.arenaHeight, (byte)8, 2);
			Popup.instance.dialog.paintRows(g, 0, true);
			// When any of the other side's three counts is 1, a 10 by 26 box to the right of the
			// arrow is clipped and drawn.
			if(Popup.instance.counts[Popup.instance.otherSide][2] == 1 || Popup.instance.counts[Popup.instance.otherSide][0] == 1 || Popup.instance.counts[Popup.instance.otherSide][1] == 1) {
				
				
				
				g.setClip(x + Popup.instance.arenaArrowX + 20 + 1, Popup.instance.baseY + 10 - 12 + 20, 10, 26);
				// The division runs only when idleMillis > 0, so blinkPeriod must be nonzero
				// then. Even phases draw; for example, threshold 500 and elapsed 1200 give phase
				// 2, which is drawn.
				if((GameScreen.hasOption((byte)19) || GameScreen.idleMillis == 0L || GameScreen.idleMillis > 0L && (currentTime - GameScreen.idleMillis) / GameScreen.blinkPeriod % 2L == 0L) && Popup.roundRestarted) {
					
					
					
					drawScript(x + Popup.instance.arenaArrowX + 20, Popup.instance.baseY + 10 - 12 + 20, 10, 26, (byte)13, 10);
				
				}
			
			}
		
		}
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		
		
		
		// In right-to-left mode without option 23, roundRestarted is cleared once it is the
		// player's turn or a slot is flagged, so the restart images above show only until then.
		if(GameScreen.isRTL() && !GameScreen.hasOption((byte)23) && (Popup.instance.playerTurn || isSlotFlagged((byte)0) || isSlotFlagged((byte)2) || isSlotFlagged((byte)3) || isSlotFlagged((byte)1))) {
			
			
			
			Popup.roundRestarted = false;
		
		}
	
	}

    public static void drawButtons(int x, int y, byte highlighted, byte interactive) {
        // localY ends 21 pixels below y, 10 more with option 50, and 9 less when it is not the
        // player's turn (manualMode 1); in that case arrows replace the action images.
        int localY = y;
        int manualMode = 0;
        localY += 9;
        localY += 12;
        x -= 10;
        if (GameScreen.hasOption((byte)50)) localY += 10;
        if (!Popup.instance.playerTurn) {
            manualMode = 1;
            localY -= 9;
        }

        long currentTime = System.currentTimeMillis();

        // Start the idle timer once any button is pressed or not enabled
        if ((isSlotFlagged((byte)0) || isSlotFlagged((byte)1) || isSlotFlagged((byte)2) || isSlotFlagged((byte)3)
                || !isSlotPending((byte)0) || !isSlotPending((byte)1) || !isSlotPending((byte)2) || !isSlotPending((byte)3))
                && GameScreen.idleMillis == 0L) {
            // The first time the timer starts, entry 36 is also placed, so the fallback image
            // below can be shown.
            if (selectedSlot == -1 && GameScreen.idleMillis == 0L) {
                ensureSlotImage();
            }
            GameScreen.idleMillis = System.currentTimeMillis();
        }

        // Each match type shows its intro popup once, marked by its own option. Types 1 to 5 use
        // options 34, 35, 37, 38 and 41 and open steps 41, 42, 44, 45 and 48.
        if (!GameScreen.hasOption((byte)34) && Popup.instance.matchType == 1) {
            GameScreen.setOption((byte)34, true);
            showScreen(41);
        }
        if (!GameScreen.hasOption((byte)35) && Popup.instance.matchType == 2) {
            GameScreen.setOption((byte)35, true);
            showScreen(42);
        }
        if (!GameScreen.hasOption((byte)37) && Popup.instance.matchType == 3) {
            GameScreen.setOption((byte)37, true);
            showScreen(44);
        }
        if (!GameScreen.hasOption((byte)38) && Popup.instance.matchType == 4) {
            GameScreen.setOption((byte)38, true);
            showScreen(45);
        }
        if (!GameScreen.hasOption((byte)41) && Popup.instance.matchType == 5) {
            GameScreen.setOption((byte)41, true);
            showScreen(48);
        }

        // The blink runs while any slot is flagged. In the off phase flagged buttons are hidden,
        // and the entry 36 image can fill in for them.
        boolean blinkState = updateBlinkState(currentTime, isSlotFlagged((byte)0) || isSlotFlagged((byte)2) || isSlotFlagged((byte)1) || isSlotFlagged((byte)3), true);

        if (!blinkState && selectedSlot == -1) {
            ensureSlotImage();
        }

        // Draw the four action buttons
        if ((manualMode == 0 && (isSlotPending((byte)0) || (isSlotFlagged((byte)0) && blinkState))) || (GameScreen.wasShown && buttonLayout[0][1] != -1 && Popup.instance.playerTurn)) {
            // Top button: layout row 0, highlight 0. It shows when pending or in the blink's on
            // phase, or while wasShown with a filled row 0 on the player's turn; otherwise
            // selectedSlot's image stands in. It is skipped in manual mode.
            if (Popup.roundRestarted) {
                drawImageAligned(buttonSprites[buttonLayout[0][1]], x, localY + 1, true, highlighted == 0, false);
            }
        } else if (manualMode == 0 && Popup.roundRestarted && selectedSlot != -1) {
            drawImageAligned(buttonSprites[buttonLayout[selectedSlot][1]], x, localY + 1, true, highlighted == 0, false);
        }

        // Left button: 25 pixels left of the top one and 21 lower, layout row 2, slot flag 1,
        // highlight 2; in manual mode it shows arrowSprites[2].
        x -= 25;
        localY += 21;
        if (isSlotPending((byte)1) || (isSlotFlagged((byte)1) && blinkState) || (GameScreen.wasShown && buttonLayout[0][1] != -1)) {
            if (Popup.roundRestarted) {
                drawImageAligned(manualMode != 0 ? arrowSprites[2] : buttonSprites[buttonLayout[2][1]], x, localY, true, highlighted == 2, false);
            }
        } else if (Popup.roundRestarted && selectedSlot != -1) {
            drawImageAligned(buttonSprites[buttonLayout[selectedSlot][1]], x, localY, true, highlighted == 2, false);
        }

        // Right button: 50 pixels right of the left one, layout row 1, slot flag 2, highlight 1,
        // and arrowSprites[0] in manual mode.
        int rightX = x + 50;
        
        if (isSlotPending((byte)2) || (isSlotFlagged((byte)2) && blinkState) || (GameScreen.wasShown && buttonLayout[0][1] != -1)) {
            if (Popup.roundRestarted) {
                drawImageAligned(manualMode != 0 ? arrowSprites[0] : buttonSprites[buttonLayout[1][1]], rightX, localY, true, highlighted == 1, false);
            }
        } else if (Popup.roundRestarted && selectedSlot != -1) {
            drawImageAligned(buttonSprites[buttonLayout[selectedSlot][1]], rightX, localY, true, highlighted == 1, false);
        }

        // Bottom button: under the top one, 40 pixels below it, layout row 3, slot flag 3,
        // highlight 3, and arrowSprites[1] in manual mode.
        x += 25;
        localY += 19;

        if (isSlotPending((byte)3) || (isSlotFlagged((byte)3) && blinkState) || (GameScreen.wasShown && buttonLayout[0][1] != -1)) {
            if (Popup.roundRestarted) {
                drawImageAligned(manualMode != 0 ? arrowSprites[1] : buttonSprites[buttonLayout[3][1]], x, localY, true, highlighted == 3, false);
            }
        } else if (Popup.roundRestarted && selectedSlot != -1) {
            drawImageAligned(buttonSprites[buttonLayout[selectedSlot][1]], x, localY, true, highlighted == 3, false);
        }

        // Markers over the buttons use the same blink state.
        drawItemSlots(currentTime, blinkState, Popup.roundRestarted);

        // Hide the controls under certain conditions
        if (GameScreen.isRTL() && !GameScreen.hasOption((byte)23) &&
            (Popup.instance.playerTurn || (!isSlotFlagged((byte)0) && !isSlotFlagged((byte)2) && !isSlotFlagged((byte)3) && !isSlotFlagged((byte)1)))) {
            // Unlike drawTimerPanel, the flag test here checks that no slot is flagged, so the
            // restart images end on the player's turn or when nothing is flagged.
            Popup.roundRestarted = false;
        }

        // Reset wasShown
        GameScreen.wasShown = false;
    }
    
    // Finds the range row that holds value and rolls from the table block it selects
    public static byte rollByRange(int value, int column) {
		
		
		
		byte offset = 0;
		// pairBytes at 13290 is the byte size of each block's min and max pairs, and rowBytes at
		// 13304 is the byte size of the range rows that follow at 13306.
		Popup.reader.seek(13290);
		short pairBytes = Popup.reader.readShort();
		Popup.reader.seek(13304);
		short rowBytes = Popup.reader.readShort();
		for(int rowOffset = 0; rowOffset < rowBytes; rowOffset += 2) {
			
			
			
			Popup.reader.seek(rowOffset + 13306);
			// Each row is two bytes, upper bound first, and the lower bound is read only when the
			// upper test passes. value matches when lower ≤ value ≤ upper.
			if(value <= Popup.reader.readByte() && value >= Popup.reader.readByte()) {
				
				
				
				// A matched row adds column * (pairBytes >> 1) bytes, and each skipped row adds three
				// columns. For example, with pairBytes = 10, a match in the third row (rowOffset = 4) and column = 1,
				// the offset is 5*3*2 + 5 = 35. offset is a byte, so the compound += narrows the
				// sum to -128..127.
				offset += (byte)(pairBytes >> 1) * column;
				break;
			
			}
			offset += (byte)(pairBytes >> 1) * 3;
		
		}
		// If no row holds value, the offset runs past every row.
		return rollFromTable(offset + 2865);
	
	}
    


	// Picks a weighted entry at the given offset and returns a random value from its range
	public static byte rollFromTable(int offset) {
		
		
		
		// The weights come from aiReader at offset, one byte per pair, while the pairs themselves
		// are read from Popup.reader, so aiReader must be set.
		aiReader.seek(offset);
	
		byte roll = (byte)MathUtil.randomRange(1, 100);
		int weightSum = 0;
		int pairOffset = 0;
		Popup.reader.seek(13290);
		short pairBytes = Popup.reader.readShort();// entries
		// There is one weight byte per entry, and weights accumulate. For example, with weights
		// 30, 50, 20 and a roll of 65, the sum reaches 80 at the second entry, so j = 2.
		for(int j = 0; j < pairBytes; j += 2) {
			
			
			
			weightSum += aiReader.readByte();
			if(roll <= weightSum) {
				
				
				
				pairOffset = j;
				break;
			
			}
		
		}
		// If no sum reaches the roll, pairOffset stays 0 and the first min/max pair is used. Each pair is
		// two bytes from 13292, read as min and then max.
		Popup.reader.seek(pairOffset + 13292);
		return (byte)MathUtil.randomRange(Popup.reader.readByte(), Popup.reader.readByte());
	
	}
    

    private static short mapCode(short code, byte playerInstanceId, byte slotId) {
    	// Codes not listed, including all non-negative ones, map to -1. -22 and -4 both give slotId,
    	// and -21 and -3 both give playerInstanceId.
    	int result = -1;
    	// -7 and -10 give the other of 0 and 1, so they expect lastSlot and sideIndex to be 0 or
    	// 1; for example, sideIndex 1 gives 0.
    	switch (code) {
    	case -22:
    		result = slotId;
    		break;
    	case -21:
    		result = playerInstanceId;
    		break;
    	case -10:
    		result = Popup.instance.sideIndex == 0 ? 1 : 0;
    		break;
    	case -9:
    		result = Popup.instance.sideIndex;
    		break;
    	case -8:
    		result = Popup.instance.lastSlot;
    	    break;
    	case -7:
    		result = Popup.instance.lastSlot == 0 ? 1 : 0;
    	  	break;
    	case -6:
    		result = 0;
      		break;
    	case -5:
    		result = 1;
      		break;
    	case -4:
    		result = slotId;
      		break;
    	case -3:
    		result = playerInstanceId;
      		break;
    	case -2:
    		result = Popup.instance.otherSide;
      		break;
    	case -1:
    		result = Popup.instance.activeSide;
      		break;
    	}

    	return (short) result;
    }
    

    public static void drawItemSlots(long currentTime, boolean blinkState, boolean roundRestarted) {
		
		
		
		// pendingInputs and confirmOrder are rebuilt on every call, so nothing carries over
		// between paints.
		for(byte i = 0; i < pendingInputs.length; i++) {
			
			
			
			pendingInputs[i] = false;
		
		}
		confirmOrder[0] = 1;
		confirmOrder[1] = 0;
		confirmOrder[2] = 2;
		confirmOrder[3] = 3;
		// Off the player's turn, markers appear only when the other side has a count equal to 1.
		if(!Popup.instance.playerTurn && Popup.instance.counts[Popup.instance.otherSide][0] != 1 && Popup.instance.counts[Popup.instance.otherSide][1] != 1 && Popup.instance.counts[Popup.instance.otherSide][2] != 1) {
			
			
			
			return;
		
		}
		if(!Popup.instance.playerTurn) {
			
			
			
			// Records which of the other side's counts equal 1; they are drawn below on buttons 1,
			// 3 and 2, in that order.
			pendingInputs[0] = Popup.instance.counts[Popup.instance.otherSide][0] == 1;
			pendingInputs[1] = Popup.instance.counts[Popup.instance.otherSide][1] == 1;
			pendingInputs[2] = Popup.instance.counts[Popup.instance.otherSide][2] == 1;
		
		}
		boolean flag2 = false;
		boolean autoMode = false;
		boolean flag4 = false;
		boolean flag5 = false;
		boolean blinkOff = false;
		// With option 56 set, step 69 is shown once, marked by option 58. This happens while
		// waiting on a turn that does not accept input, before the idle timer starts.
		if(GameScreen.hasOption((byte)56) && !GameScreen.hasOption((byte)58) && GameScreen.idleMillis == 0L && Popup.instance.waiting && !Popup.instance.acceptInput) {
			
			
			
			GameScreen.setOption((byte)58, true);
			showScreen(69);
		
		}
		// On the hard level, step 54 is shown once (option 48) when option 47 is set, step flags
		// 69 and 70 are clear and no band animation runs.
		if(Popup.instance.hard && !GameUtil.getBit(GameScreen.stepFlags, 69) && !GameUtil.getBit(GameScreen.stepFlags, 70) && GameScreen.hasOption((byte)47) && !GameScreen.hasOption((byte)48) && animFrame == -1) {
			
			
			
			GameScreen.setOption((byte)48, true);
			showScreen(54);
		
		}
		if(Popup.instance.playerTurn) {
			
			
			
			autoMode = true;
		
		}
		// flag4 is set in states 2 and 3 or while animating. flag5 also needs 20 meter points and
		// either difficulty above 2 or an ended game. Animating forces the menu and input flags
		// on.
		if(Popup.state == 3 || Popup.state == 2 || Popup.instance.animating) {
			
			
			
			flag4 = true;
			flag5 = Popup.instance.playerStats[0][15] >= 20 && (GameScreen.instance.difficulty > 2 || GameScreen.instance.ended);
			if(Popup.instance.animating) {
				
				
				
				Popup.instance.inMenu = true;
				Popup.instance.acceptInput = true;
			
			}
		
		}
		// blinkOff marks the blink's off phase; flagged buttons get no marker then.
		if(currentTime != -1L && !blinkState) {
			
			
			
			blinkOff = true;
		
		}
		// On the player's turn all four buttons are checked; otherwise button 0 is skipped.
		for(int i = Popup.instance.playerTurn ? 0 : 1; i < 4; i++) {
			
			
			
			boolean allowed = false;
			if(Popup.instance.playerTurn && Popup.state == 4) {
				
				
				
				flag2 = true;
			
			}
			// In state 4 on the player's turn, button i needs 20 * (i + 1) meter points, so 45
			// points allow buttons 0 and 1. With flag4, buttons 0 and 3 pass, button 1 needs flag5
			// and button 2 needs option2Available. With neither flag, every button passes.
			if(flag2 && Popup.instance.playerStats[0][15] >= 20 * (i + 1) || flag4 && i != 1 && i != 2 || i == 1 && flag5 || i == 2 && Popup.instance.option2Available && flag4 || !flag4 && !flag2) {
				
				
				
				allowed = true;
			
			}
			// Rows holding entry 36 get no marker, nor does a button whose slot is flagged during
			// the off phase. Buttons 1 and 2 map to slots 2 and 1.
			if(buttonLayout[i][0] != 36 && (i != 0 || !isSlotFlagged((byte)0) || !blinkOff) && (i != 1 || !isSlotFlagged((byte)2) || !blinkOff) && (i != 2 || !isSlotFlagged((byte)1) || !blinkOff) && (i != 3 || !isSlotFlagged((byte)3) || !blinkOff)) {
				
				
				
				if(Popup.instance.playerTurn) {
					
					
					
					// Seeks to the requirement byte of this button's action. It is read only by
					// the middle test below, where it is compared with playerStats[0][10].
					Popup.reader.seek(977 + Popup.actionTable[Popup.instance.menuPage][i << 1]);
				
				}
				// A marker is drawn for the menu's chosen button, for an allowed button whose
				// requirement is met outside the menu, or, off turn, for a pending input.
				if(Popup.instance.inMenu && Popup.instance.chosenSlot == i || Popup.instance.playerTurn && allowed && !Popup.instance.inMenu && autoMode && Popup.reader.readByte() <= Popup.instance.playerStats[0][10] || !Popup.instance.playerTurn && (i == 1 && pendingInputs[0] || i == 2 && pendingInputs[2] || i == 3 && pendingInputs[1])) {
					
					
					
					// Marker x comes from the byte at 7476 + i and y from the short at 7486 + 2i.
					// The marker is the arrow (type 0) while input is accepted and the icon (type
					// 3) otherwise.
					GameScreen.dataTable.seek(i + 7476);
					byte xOffset = GameScreen.dataTable.readByte();
					GameScreen.dataTable.seek(7486 + (i << 1));
					short yOffset = GameScreen.dataTable.readShort();
					if(roundRestarted) {
						
						
						
						// With flag4, markers line up with Popup.animX; otherwise with the centre
						// of the button area. Off turn they sit 9 pixels higher, matching the
						// buttons.
						drawSlotImage(xOffset + (flag4 ? Popup.animX : 2 + (Popup.instance.buttonsWidth >> 1)), Popup.instance.buttonsCenterY + yOffset - (Popup.instance.playerTurn ? 0 : 9), confirmOrder[i], Popup.instance.acceptInput ? 0 : 3, true, true, (byte)0, (byte)0);
					
					}
				
				} else if(autoMode && !Popup.instance.inMenu) {
					
					
					
					// Otherwise, on the player's turn outside the menu, a button gets buttonG or
					// buttonH at offsets read from 7480 + i and 7494 + 2i.
					GameScreen.dataTable.seek(i + 7480);
					byte xOffset = GameScreen.dataTable.readByte();
					GameScreen.dataTable.seek(7494 + (i << 1));
					short yOffset = GameScreen.dataTable.readShort();
					if(roundRestarted) {
						
						
						
						Renderer.drawImage(!flag4 && !flag2 ? Popup.instance.buttonG : Popup.instance.buttonH, xOffset + (flag4 ? Popup.animX : 2 + (Popup.instance.buttonsWidth >> 1)), Popup.instance.buttonsCenterY + yOffset);
					
					}
				
				}
			
			}
		
		}
		// The menu and confirm flags last for one paint.
		Popup.instance.inMenu = false;
		Popup.instance.confirmed = false;
	
	}
    

    public static void drawTimerBar() {
        long currentTime = 0L;

        if (GameScreen.hasOption((byte)18) && !GameScreen.hasOption((byte)19)) {
            currentTime = System.currentTimeMillis();
            long idleMillis = GameScreen.idleMillis;
            long blinkPeriod = GameScreen.blinkPeriod;

            // Blink logic: hide bar during off cycles
            if (idleMillis == 0L || (idleMillis > 0L && ((currentTime - idleMillis) / blinkPeriod) % 2L == 1L)) {
                return; // not time to draw
            }
        }

        int barHeight;
        // For example, counterTimer = 1500 gives 10, leaving 10 for the progress part. The two regions
        // together are always 20 px tall.
        barHeight = (20 * Popup.instance.counterTimer) / 3000;

        if (barHeight > 20) {
            barHeight = 20;
        }

        int progressHeight =  20 - barHeight;
        
        // The lower part (20 - barHeight rows) comes from source columns 0 to 3 and the upper part
        // (barHeight rows) from columns 4 to 7, both drawn at the same x. With counterTimer at
        // 3000 or more, only the second source shows.
        Renderer.drawFrameRegion(Popup.instance.timerBarImage, 0, barHeight, 4, progressHeight, 0, (GameScreen.screenWidth >> 1) + Popup.instance.arenaArrowX + 20 + 6, Popup.instance.baseY + 10 - 9 + 20 + barHeight);
        Renderer.drawFrameRegion(Popup.instance.timerBarImage, 4, 0, 4, barHeight, 0, (GameScreen.screenWidth >> 1) + Popup.instance.arenaArrowX + 20 + 6, Popup.instance.baseY + 10 - 9 + 20);
    }

	/**
	 * Returns true while blocks remain, or when a command ends the call early. Returns false once
	 * blockIndex reaches blockCount, or when command 16 or 24 declines. With skipTriggers false the
	 * trigger table is checked before the script runs.
	 */
	public static boolean executeBlock(byte enemyInstanceId, byte playerInstanceId, byte slotId, boolean skipTriggers)
	{
		boolean blocksRemain = true;
		// commandEnd is where the cursor goes after this call. When no block remains it stays at
		// the cursor, so a finished script does not move.
		short commandEnd = Painter.cursorPosition;
		
		// Scripts are read from Popup.reader, or from Popup.tableDataB in state 1.
		ByteStream file = Popup.reader;
		if(Popup.state == 1) file = Popup.tableDataB;

		if(!skipTriggers)
		{
			byte[] triggerRecord = new byte[4];
		    short triggerCount;
		    
			// Trigger table: a count short at 7707, followed by the four-byte records.
			GameScreen.dataTable.seek(7707);
			triggerCount = GameScreen.dataTable.readShort();

			for (byte trigger = 0; trigger < triggerCount; trigger++)
			{
				// Each record is four bytes: action, hit (-1 matches any hit), trigger kind and
				// required state. Record 3 starts at 7709 + 12 = 7721.
				GameScreen.dataTable.seek(7709 + (trigger<<2));
				for(byte i = 0; i < 4; i++) triggerRecord[i] = GameScreen.dataTable.readByte();
				
				// A record must match the current action, hit and Popup.state. Only the first
				// record that matches and whose kind holds is used.
				if((triggerRecord[0] == Popup.instance.action)
						&& (triggerRecord[1] == Popup.instance.hit || triggerRecord[1] == -1))
				{
					if(Popup.state == triggerRecord[3])
				    {
						// Kinds 6 and 7 are recomputed: 6 when playerInstanceId has moved and
						// slotId has not, 7 otherwise. Either fires only when exactly one of the
						// two has moved; for example, if only slotId moved, the kind is 7.
						if(triggerRecord[2] == 6 || triggerRecord[2] == 7)
						{
						    if(Popup.instance.hasMoved[playerInstanceId] && !Popup.instance.hasMoved[slotId])
						    	triggerRecord[2] = 6;
						    else triggerRecord[2] = 7;
						}
						
						// Kind 18 fires while slotId is down, 17 while it is not, and 25 while
						// Popup is not waiting.
						if(((triggerRecord[2] == 6 || triggerRecord[2] == 7) && Popup.instance.hasMoved[playerInstanceId] != Popup.instance.hasMoved[slotId])
							|| (triggerRecord[2] == 18 && Popup.instance.isDown[slotId])
							|| (triggerRecord[2] == 17 && !Popup.instance.isDown[slotId])
							|| (triggerRecord[2] == 25 && !Popup.instance.waiting))
						{
					        // Only the first call for a trigger jumps to the side script. While
					        // sideScriptActive is set, later calls keep running from the cursor
					        // already inside it.
					        if(Painter.blockIndex == 0 && !sideScriptActive)
					        {
					            sideScriptActive = true;
					            savedScriptPos = Painter.cursorPosition;
								// The kind picks the side script's offset; kind 6 reads the short
								// at 12506 + 14 = 12520.
								Painter.cursorPosition = readPackedShort(triggerRecord[2]);
								
								// Every kind except 25 also ends waiting and resets the phase.
								if(triggerRecord[2] != 25)
								{
									Popup.instance.waiting = false;
									Popup.instance.phase = 0;
								}
					        }
					        
					        // The recursive call uses skipTriggers true so the table is not scanned
					        // again. If the block ran and the trigger condition still holds, the
					        // side script stays active for the next call. Otherwise the outer
					        // cursor is restored. The caller gets true either way.
					        if(executeBlock(enemyInstanceId, playerInstanceId, slotId, true)&& ((triggerRecord[2] == 6 || triggerRecord[2] == 7) && Popup.instance.hasMoved[playerInstanceId] != Popup.instance.hasMoved[slotId]
								|| (triggerRecord[2] == 18 && Popup.instance.isDown[slotId])
								|| (triggerRecord[2] == 17 && !Popup.instance.isDown[slotId])))
					        		return true;
					        
					        // Kind 25 is not in the test above, so its side script runs one block
					        // per call and the outer cursor comes back each time; with blockIndex
					        // 0, the next match starts it again from the top.
					        Painter.blockIndex = 0;
				            Painter.cursorPosition = savedScriptPos;
				            sideScriptActive = false;
				            return true;
						}
				    }
				}
			}
		}
		// A negative cursor disables scripts: nothing is read and true is returned.
		if(Painter.cursorPosition >= 0)
		{
			file.seek(Painter.cursorPosition);
			
			// The block count short is read only for the first block; later blocks start where the
			// previous one ended.
			if(Painter.blockIndex == 0) 
			    blockCount = file.readShort();
			
			if (blockCount > Painter.blockIndex)
			{
				// A block is a command count followed by commands. Each command is an operand-word
				// count, a skipped word, the command number and its operands.
				short commandCount = file.readShort();
				
				for (byte commandIndex = 0; commandIndex < commandCount; commandIndex++)
				{
				    /**
				     * Count of words in this command, the command word included
                     */
					short operationCount = file.readShort();
					
					file.readShort();
					
					/**
                     * This will determine the command to be executed.
                     */
					short command = file.readShort();
					
					// Each operand is a word count, then that many words starting with a type word
					// (word 0). start marks the type word, and the seek after the switch moves to
					// start + 2 * wordCount whatever the type read.
					for(byte operand = 1; operand < operationCount; operand++)
					{
						short value = -1;
						// 0 for the x coordinate, 1 for the y coordinate
						int axis = 0;
						short wordCount = file.readShort();
						int start = file.position;
						
						switch (file.readShort())
						{
						// Type 1 is a y coordinate and falls into type 0, the x case, with axis
						// set to 1.
						case 1:
							axis = 1;
						case 0:
							{
								int argIndex = 2;
								// A nonnegative word 1 is the value itself, and modifiers begin at
								// word 2. A negative word 1 makes modifiers begin at word 3: -1
								// means word 2 names a position source, and any other negative
								// value means word 2 is the value.
								if (file.readShort() < 0)
								{
									argIndex = 3;
									file.seek(start + 2);
									if (file.readShort() == -1)
									{
										// Position sources: -7 is the player's pair in row 3; -6
										// is the slot's pair in row 3, with x moved 40 right for
										// slot 0 and 40 left otherwise; -5 is row 4 at stride 4;
										// -4 is row 2; -3 is row 0; -2 and -1 are pairs in row 1
										// keyed by lastSlot. Other codes leave value at -1.
										switch (file.readShort())
										{
										case -7:
											// positionTable rows hold x,y pairs per index, hence (id <<
											// 1) + axis; id 2 on y reads index 5.
											value = Popup.positionTable[3][(playerInstanceId << 1) + axis];
											break;
										case -6:
											value = Popup.positionTable[3][(slotId << 1) + axis];
											if (axis == 0)
											{
												if (slotId == 0)
												{
													value += 40;
													break;
												}
												value -= 40;
											}
											break;
										case -5:
											value = Popup.positionTable[4][(playerInstanceId << 1 << 1) + axis];
											break;
										case -4:
											value = Popup.positionTable[2][(playerInstanceId << 1) + axis];
											break;
										case -3:
											value = Popup.positionTable[0][(playerInstanceId << 1) + axis];
											break;
										case -2:
											{
												byte other = Popup.instance.lastSlot == playerInstanceId ? slotId : playerInstanceId;
												// With lastSlot 1 and other 0, this reads row 1 at
												// ((2 + 0) << 1) + axis, index 4 or 5.
												value = Popup.positionTable[1][((Popup.instance.lastSlot << 1) + other << 1) + axis];
												break;
											}
										case -1:
											// lastSlot 1 reads ((2 + 1) << 1) + axis, index 6 or
											// 7; lastSlot 0 reads index 0 or 1.
											value = Popup.positionTable[1][((Popup.instance.lastSlot << 1) + Popup.instance.lastSlot << 1) + axis];
											break;
										default:
											break;
										}
									}
									else
									{
										file.seek(start + 4);
										value = file.readShort();
									}
								}
								else
								{
									file.seek(start + 2);
									value = file.readShort();
								}
								
								// Optional modifier words after the base value
								if (wordCount > argIndex)
								{
									file.seek(start + (argIndex << 1));
									// A nonnegative modifier N is added to value. When a code two
									// words later maps to 0 through mapCode, N is first multiplied
									// by the word after N; 5 and 3 with such a code add 15. With
									// no words after it, N is not added at all.
									if (file.readShort() >= 0)
									{
										if (wordCount > argIndex + 1)
										{
											file.seek(start + (argIndex + 2 << 1));
											if (mapCode(file.readShort(), playerInstanceId, slotId) == 0)
											{
												file.seek(start + (argIndex << 1));
												value += file.readShort() * file.readShort();
											}
											else
											{
												file.seek(start + (argIndex << 1));
												value += file.readShort();
											}
										}
									}
									else
									{
										// A negative modifier is a slot code. If a code two words
										// on maps to 0, value is first multiplied by the word
										// after the modifier. Then the coordinate on this axis of
										// that slot's sprite is added, from enemyStats for codes
										// below -20 and from playerStats otherwise. Both -21 and
										// -3 map to playerInstanceId but pick different tables.
										if (wordCount > argIndex + 1)
										{
											file.seek(start + (argIndex + 2 << 1));
											if (mapCode(file.readShort(), playerInstanceId, slotId) == 0)
											{
												file.seek(start + (argIndex + 1 << 1));
												value *= file.readShort();
											}
										}
										file.seek(start + (argIndex << 1));
										if (file.readShort() < -20)
										{
											file.seek(start + (argIndex << 1));
											value += MapScene.objectData[Popup.instance.enemyStats[mapCode(file.readShort(), playerInstanceId, slotId)][0]][axis];
										}
										else
										{
											file.seek(start + (argIndex << 1));
											value += MapScene.objectData[Popup.instance.playerStats[mapCode(file.readShort(), playerInstanceId, slotId)][0]][axis];
										}
									}
								}
								break;
							}
						case 2:
							// Type 2: a literal word.
							value = file.readShort();
							break;
						case 3:
							// Type 3: a negative word is a slot code and is replaced by that
							// slot's playerStats column 11.
							if ((value = file.readShort()) < 0)
							{
								value = Popup.instance.playerStats[mapCode(value, playerInstanceId, slotId)][11];
							}
							break;
						case 4:
							// Type 4: a negative word is mapped through mapCode; nonnegative words
							// are literal.
							if ((value = file.readShort()) < 0)
							{
								value = mapCode(value, playerInstanceId, slotId);
							}
							break;
						case 5:
							if ((value = file.readShort()) < 0)
							{
								short slotWord;
								byte slot = (byte) ((slotWord = file.readShort()) != -1 ? slotWord : enemyInstanceId);
								short hitWord = file.readShort();
								// The lookup key pairs action * 3 + slot with hit; action 4
								// and slot 2 give 14.
								recordIndexes[0] = (short) (Popup.instance.action * 3 + slot);
								recordIndexes[1] = hitWord != -1 ? hitWord : Popup.instance.hit;
								skipRecords(Popup.reader, 2, 233, 2);
								value = Popup.reader.readShort();
							}
							break;
						case 6:
							value = file.readShort();
							break;
						case 7:
							// Type 7: -4 gives 13 when both sides have moved, 5 when neither has,
							// and stays -4 otherwise; -3, -2 and -1 read choiceState, nextState
							// and state.
							switch (value = file.readShort())
							{
							case -4:
								if (Popup.instance.hasMoved[0] && Popup.instance.hasMoved[1])
								{
									value = 13;
									break;
								}
								if (!Popup.instance.hasMoved[0] && !Popup.instance.hasMoved[1])
								{
									value = 5;
								}
								break;
							case -3:
								value = Popup.instance.choiceState;
								break;
							case -2:
								value = Popup.instance.nextState;
								break;
							case -1:
								value = Popup.state;
								break;
							default:
								break;
							}
							break;
						case 8:
							{
								short slotWord;
								// Type 8: a negative word is a slot code giving that slot's sprite
								// id from column 0; a nonnegative word is the id itself.
								if ((slotWord = file.readShort()) < 0)
								{
									short slot = mapCode(slotWord, playerInstanceId, slotId);
									// && binds tighter than ||, so enemyStats is used in state 11
									// at matchType 5, or for any word below -20.
									if (Popup.instance.matchType == 5 && Popup.state == 11 || slotWord < -20)
									{
										value = Popup.instance.enemyStats[slot][0];
										break;
									}
									value = Popup.instance.playerStats[slot][0];
									break;
								}
								value = slotWord;
								break;
							}
						case 9:
							// Type 9: -1 stands for the current action.
							if ((value = file.readShort()) == -1)
							{
								value = Popup.instance.action;
							}
							break;
						default:
							// Unknown types keep value -1.
							break;
						}
						file.seek(start + (wordCount << 1));
						// operand starts at 1, so the first operand goes to index 0.
						operands[operand - 1] = value;
					}
					
					// commandEnd marks the end of this command. Commands such as 15 move the stream, and
					// the seek after the switch returns to this point.
					commandEnd = (short) file.position;
					
					switch (command)
					{
                        case 0:
                            // Command 0 sets one objectData field: object operands[0], column
                            // operands[1].
                            MapScene.objectData[operands[0]][operands[1]] = operands[2];
                            break;
						case 1:
							// Command 1 adds a sprite step. Ids up to 20 pass true as the seventh
							// argument, and commands with at most 8 operands pass true as the
							// tenth.
							GameScreen.instance.display.addSprite((byte) operands[0],
								operands[1], operands[2], (byte) (operands[3]),
								operands[4], (byte) operands[5], operands[0] <= 20,
								(byte) operands[6],
                                operands[7] != 0, operationCount <= 9,
                                false);
							break;
						case 2:
							// Command 2 moves sprite operands[0] to (operands[1], operands[2]) in
							// world space by passing the distance from the current scroll.
							Tilemap.moveBy(
								MapScene.objectSprites[operands[0] - 1],
								null,
									operands[1] - GameScreen.instance.display.scroll[0],
									operands[2] - GameScreen.instance.display.scroll[1]);
							break;
						case 3:
							// Command 3 goes through setState, while command 8 writes Popup.state
							// directly.
							Popup.instance.setState(operands[0]);
							break;
						case 4:
						{
							// movedSprite is the sprite moved toward the target and flippedSprite the one whose flip
							// is set; both start as the attacker.
							byte
							    movedSprite = (byte) Popup.instance.playerStats[operands[2]][0],      //Attacker
							    flippedSprite = (byte) Popup.instance.playerStats[operands[2]][0],      //Attacker
								targetSprite = (byte) Popup.instance.playerStats[operands[3]][0]       //Enemy
							;
							
							// Operands: [0] action kind, [1] sequence, [2] mover index, [3] target
							// index. Action 7 takes the target from enemyStats. Otherwise, match
							// type 5 with the other side moved, or state 54, takes the mover from
							// enemyStats.
							if(operands[0] == 7) targetSprite = (byte) Popup.instance.enemyStats[operands[3]][0];
							else if((Popup.instance.matchType == 5 &&
							    Popup.instance.hasMoved[Popup.instance.otherSide]) ||
								Popup.state == 54)
								movedSprite = flippedSprite = (byte) Popup.instance.enemyStats[operands[2]][0];
							
							int invert = 1;
							// When hasAction is set for operands[2] and it is otherSide, flippedSprite plays
							// sequence 67 and the defender becomes the moved sprite. invert then
							// reverses the offset.
							if(Popup.instance.hasAction[operands[2]] && operands[2] == Popup.instance.otherSide
								&& operands[0] != 29 && Popup.state != 54)
							{
								GameScreen.instance.display.addSprite(flippedSprite, (short) 0,
								    (short) 0, (byte) 0, (short) 67, (byte) 0, true,
                                    (byte) -1, true, true, false);
								movedSprite = (byte) Popup.instance.playerStats[operands[3]][0];
								invert = -1;
							}

							// In state 54 the mover stays attached.
							if (Popup.state != 54)
							{
							    GameScreen.instance.display.detachSprite(movedSprite);
							}
							
							// Actions 8 to 11 and 44 to 47 set no flip and add no approach step.
							if(operands[0] != 8 && operands[0] != 9
								&& operands[0] != 10 && operands[0] != 11
								&& operands[0] != 44 && operands[0] != 46
								&& operands[0] != 45 && operands[0] != 47)
							{
								// Sequences 108 and 30 change the flip only in state 20.
								if ((operands[1] != 108 && operands[1] != 30)
									|| Popup.state == 20)
								{
									switch (operands[1])
									{
									case 26:
										if ((!Popup.instance.hasMoved[operands[2]]
											&& Popup.instance.playerStats[operands[2]][11] == 2)
											|| (Popup.instance.hasMoved[operands[2]]
												&& Popup.instance.playerStats[Popup.instance.sideIndex][11] != 2)
											|| (Popup.instance.hasMoved[operands[3]]
												&& Popup.instance.playerStats[Popup.instance.sideIndex][11] != 2))
										{
											Tilemap.setFlip( MapScene.objectSprites[flippedSprite - 1],
													false);
											break;
										}
										Tilemap.setFlip( MapScene.objectSprites[flippedSprite - 1],
												true);
										break;
									case 37:
									case 38:
									case 42:
									case 52:
									case 55:
									case 105:
										// These sequences flip the mover when both it and the
										// target have bit 0 of column 10 clear, and unflip it when
										// both have that bit set; mixed states are left as they
										// are.
										if ((MapScene.objectSprites[targetSprite
											- 1][10] & 1) == 0
											&& (MapScene.objectSprites[flippedSprite
												- 1][10] & 1) == 0)
										{
										    Tilemap.setFlip( MapScene.objectSprites[flippedSprite
															- 1],
													true);
										    break;
										}
										if ((MapScene.objectSprites[targetSprite
												- 1][10] & 1) != 0
											&& (MapScene.objectSprites[flippedSprite
												- 1][10] & 1) != 0)
										{
										    Tilemap.setFlip(
													MapScene.objectSprites[flippedSprite
														- 1], false);
										}
										break;

									case 46:
									case 58:
									case 62:
									case 133:
										// These sequences flip the mover when only the target has
										// bit 0 set, and unflip it when only the mover has it set.
										if ((MapScene.objectSprites[targetSprite
											- 1][10] & 1) != 0
											&& (MapScene.objectSprites[flippedSprite
												- 1][10] & 1) == 0)
										{
											Tilemap.setFlip(
													MapScene.objectSprites[flippedSprite
														- 1], true);
											break;
										}
										if ((MapScene.objectSprites[targetSprite
											- 1][10] & 1) == 0
											&& (MapScene.objectSprites[flippedSprite
												- 1][10] & 1) != 0)
										{
											Tilemap.setFlip(
													MapScene.objectSprites[flippedSprite
														- 1], false);
										}
										break;

									default:
										if ((!Popup.instance.hasMoved[operands[2]]
											&& Popup.instance.playerStats[operands[2]][11] == 2
											&& Popup.instance.choiceState != 12
											&& operands[0] != 7)
											|| (Popup.instance.hasMoved[operands[2]]
												&& Popup.instance.playerStats[Popup.instance.sideIndex][11] == 2
												&& (operands[0] != 26 || Popup.state == 20 || Popup.state == 22))
											|| (Popup.instance.playerStats[Popup.instance.lastSlot][11] == 1
												&& Popup.instance.choiceState == 12)
											|| (Popup.instance.playerStats[operands[2]][11] == 1
												&& operands[0] == 7)
											|| (Popup.instance.hasMoved[operands[2]]
												&& Popup.instance.playerStats[Popup.instance.sideIndex][11] == 1
												&& operands[0] == 26 && Popup.state != 20 && Popup.state != 22))
										{
					                        Tilemap.setFlip(
													MapScene.objectSprites[flippedSprite - 1],
													false);
					                        break;
					                    }
									    Tilemap.setFlip( MapScene.objectSprites[flippedSprite
														- 1],
												true);
						            break;
									}
								}
								Tilemap.computeOffset(
									MapScene.objectSprites[flippedSprite - 1],
									MapScene.objectSprites[targetSprite - 1],
									operands[1], hitOffset);
								// Within 4 pixels on both axes the sprites are close enough, and
								// no approach is added.
								if (MathUtil.abs(hitOffset[0]) <= 4 && MathUtil.abs(hitOffset[1]) <= 4)
									break;
								
								// facing is 1 when the scaled x offset is below -4 and 2 when it
								// is above 4. With hitOffset[0] = -10 and invert 1, the facing is
								// 1 and the mover's x target is its current x + 10.
								byte facing = 0;
								 if ((hitOffset[0]
									* invert) < -4)
									facing = 1;
								else if ((hitOffset[0]
										* invert) > 4)
										facing = 2;
								GameScreen.instance.display
										.addSprite(movedSprite,
										(short) (MapScene.objectData[movedSprite][0]
											- hitOffset[0]
												* invert),
										(short) (MapScene.objectData[movedSprite][1]
											- hitOffset[1]
												* invert),
										(byte) 0, (short) 0, facing, true,
										(byte) -1,
										true, true, false);
							}
							break;
						}
						case 6:
						{
							// Same operand layout as command 4. Action 7 takes the target from
							// enemyStats; state 54 with sequence 6, or match type 5 with the other
							// side moved, takes the attacker from enemyStats.
							byte attackerSprite = (byte) Popup.instance.playerStats[operands[2]][0];
							byte targetSprite = (byte) Popup.instance.playerStats[operands[3]][0];
							
							if(operands[0] == 7)
								targetSprite = (byte) Popup.instance.enemyStats[operands[3]][0];
							else if((Popup.state == 54 && operands[1] == 6) ||
									(Popup.instance.matchType == 5 &&
							        Popup.instance.hasMoved[Popup.instance.otherSide]))
								attackerSprite = (byte) Popup.instance.enemyStats[operands[2]][0];

							// Action 47 on a hit plays the sequence on both players and ends the
							// command.
							if(operands[0] == 47 && Popup.instance.hit == 1)
							{
								GameScreen.instance.display.addSprite(
									(byte) Popup.instance.playerStats[playerInstanceId][0], (short) 0, (short) 0, (byte) 0,
									operands[1],
									(byte) 0, true, (byte) -1, true, true, false);
								GameScreen.instance.display.addSprite(
									(byte) Popup.instance.playerStats[slotId][0], (short) 0, (short) 0, (byte) 0,
									operands[1],
									(byte) 0, true, (byte) -1, true, true, false);
								break;
							}
							
							// Sequences 127, 14, 102, 98 and 84 keep the current flip, and 108 and
							// 30 change it only in state 20.
							if(operands[1] != 127
							 && operands[1] != 14 && operands[1] != 102 && operands[1] != 98 && operands[1] != 84 &&
								   ((operands[1] != 108 && operands[1] != 30) || Popup.state == 20))
							{
							switch (operands[1])
							{
							case 26:
								if ((!Popup.instance.hasMoved[operands[2]]
									&& Popup.instance.playerStats[operands[2]][11] == 2)
									|| (Popup.instance.hasMoved[operands[2]]
										&& Popup.instance.playerStats[Popup.instance.sideIndex][11] != 2)
									|| (Popup.instance.hasMoved[operands[3]]
										&& Popup.instance.playerStats[Popup.instance.sideIndex][11] != 2))
								{
									Tilemap.setFlip( MapScene.objectSprites[attackerSprite - 1],
											false);
									break;
								}
								Tilemap.setFlip( MapScene.objectSprites[attackerSprite - 1],
										true);
								break;
							// these animations require two sprites
							case 37:	          
							case 38:
							case 40:
							case 42:
							case 43:
							case 44:
							case 52:
							case 55:
							case 105:
								if ((MapScene.objectSprites[targetSprite
									- 1][10] & 1) == 0
									&& (MapScene.objectSprites[attackerSprite
										- 1][10] & 1) == 0)
								{
									Tilemap.setFlip(
											MapScene.objectSprites[attackerSprite
												- 1], true);
									break;
								}
								if ((MapScene.objectSprites[targetSprite
										- 1][10] & 1) != 0
									&& (MapScene.objectSprites[attackerSprite
										- 1][10] & 1) != 0)
								{
									Tilemap.setFlip(
											MapScene.objectSprites[attackerSprite
												- 1], false);
								}
								break;
							
							case 46:
							case 48:
							case 49:
								// With bonusActive, sequences 46, 48 and 49 flip both sprites to
								// the opposite of their bit 0 and stop; without it they fall
								// through to the 58 group.
								if(Popup.instance.bonusActive) {
									Tilemap.setFlip(
										MapScene.objectSprites[attackerSprite - 1],
										(MapScene.objectSprites[attackerSprite - 1][10] & 1) == 0);
									Tilemap.setFlip(
										MapScene.objectSprites[targetSprite - 1],
										(MapScene.objectSprites[targetSprite - 1][10] & 1) == 0);
									
									break;
								}
							case 58:
							case 62:
							case 133:
								// The flip becomes true only when the target's bit 0 is set and
								// the attacker's is clear, and false when the target's is clear
								// and the attacker's is set.
								if ((MapScene.objectSprites[targetSprite
									- 1][10] & 1) == 0
									|| (MapScene.objectSprites[attackerSprite
										- 1][10] & 1) != 0)
								{
									if ((MapScene.objectSprites[targetSprite
											- 1][10] & 1) == 0
										&& (MapScene.objectSprites[attackerSprite
											- 1][10] & 1) != 0)
									{
										Tilemap.setFlip(
												MapScene.objectSprites[attackerSprite
													- 1], false);
									}
									break;
								}
								Tilemap.setFlip(
										MapScene.objectSprites[attackerSprite
												- 1], true);
								break;
							
							case 47:
							       // Sequence 47 sets bonusActive, which changes how 46, 48 and 49
							       // act later.
							       Popup.instance.bonusActive = true;
							       break;
							       
							default:
								if ((!Popup.instance.hasMoved[operands[2]]
									&& Popup.instance.playerStats[operands[2]][11] == 2
									&& Popup.instance.choiceState != 12
									&& operands[0] != 7)
									|| (Popup.instance.hasMoved[operands[2]]
										&& Popup.instance.playerStats[Popup.instance.sideIndex][11] == 2
										&& (operands[0] != 26 || Popup.state == 20 || Popup.state == 22))
									|| (Popup.instance.playerStats[Popup.instance.lastSlot][11] == 1
										&& Popup.instance.choiceState == 12)
									|| (Popup.instance.playerStats[operands[2]][11] == 1
										&& operands[0] == 7)
									|| (Popup.instance.hasMoved[operands[2]]
										&& Popup.instance.playerStats[Popup.instance.sideIndex][11] == 1
										&& operands[0] == 26 && Popup.state != 20 && Popup.state != 22))
								{
									Tilemap.setFlip( MapScene.objectSprites[attackerSprite - 1],
											false);
									break;
								}
								Tilemap.setFlip( MapScene.objectSprites[attackerSprite - 1],
										true);
								break;
							}
							}
							
							short delta[] = new short[2];

							// With more than four operands, each axis whose operand 4 + 2 * axis
							// is negative gets delta = operand 5 + 2 * axis minus the attacker's
							// current coordinate, read through playerStats[operands[2]]. Operand 4
							// of -1 with operand 5 of 120 and x 100 gives delta[0] = 20.
							if (operationCount > 5)
								for (byte axis = 0; axis < 2; axis++)
								{
									if (operands[4 + (axis << 1)] < 0)
									{
										delta[axis] = (short) ((operands[4 + (axis << 1) + 1]
												- MapScene.objectData[Popup.instance.playerStats[operands[2]][0]][axis]));
									}
								}

							// In state 54 the attacker plays the sequence alone at the delta.
							// Otherwise it is linked to the target, moving by the delta only when
							// one axis is nonzero.
							if (Popup.state == 54)
							{
								GameScreen.instance.display.addSprite(
									attackerSprite, delta[0],
									delta[1],
									(byte) 0, operands[1], (byte) 0, true,
									(byte) -1, true, true, false);
								break;
							}
							GameScreen.instance.display.linkSprites(attackerSprite,
								targetSprite, operands[1], (delta[0] != 0 || delta[1] != 0),
										delta[0], delta[1]);
							break;
						}
						case 7:
							// Command 7: sub-command [0] picks the flag or field, [1] the index
							// and [2] the value, where nonzero means true.
							switch(operands[0])
							{
							case 0:
								Popup.instance.hasAction[operands[1]] = (operands[2] != 0);
								break;
							case 1:
								Popup.instance.isDown[operands[1]] = (operands[2] != 0);
								break;
							case 2:
								Popup.instance.hasMoved[operands[1]] = (operands[2] != 0);
								break;
							case 3:
								GameScreen.instance.display.setLocked((byte) operands[1], (operands[2] != 0));
								break;
							case 4:
								Popup.instance.sideIndex = (byte) operands[1];
								break;
							case 5:
								GameScreen.instance.display.flags[operands[1]] = (operands[2] != 0);
								break;
							case 6:
								Popup.instance.lastSlot = (byte) operands[1];
								break;
							default:
								break;
							}
							break;
						case 8:
							Popup.state = (byte) operands[0];
							break;
						case 9:
							// Command 9 moves the camera target; operands 2 and 3 are booleans.
							GameScreen.instance.display.setTarget(
								operands[0], operands[1], operands[2] != 0, operands[3] != 0, (short) 2);
							break;
						case 10:
							GameScreen.instance.display.detachSprite((byte) operands[0]);
							break;
						case 11:
							GameScreen.instance.display.setSelected((byte) operands[0], (operands[1] != 0));
							break;
							
						case 12:
						{
							// Command 12 places sprite operands[0] beside player operands[1]. By
							// default it faces 1 at x 198 (248 when the player moved) with
							// lastSlot 1. When the player moved with sideIndex 0, or did not move
							// and stands left of x 173, it faces 2 at x 138 (88 when moved) with
							// lastSlot 0.
							byte facing = 1;
							byte partnerFacing = 2;
							int direction = 1;
							int x = 198;
							if(Popup.instance.hasMoved[operands[1]]) x = 248;

							Popup.instance.lastSlot = 1;
							int dif = 0;
							if(Popup.instance.hasMoved[operands[1]] && Popup.instance.sideIndex == 0
								|| !Popup.instance.hasMoved[operands[1]] && MapScene.objectData[Popup.instance.playerStats[operands[1]][0]][0] - 78 < 95)
							{
								facing = 2;
								direction = -1;
								if (Popup.instance.hasMoved[operands[1]])
								{
									x = 88;
								}
								else x = 138;
								Popup.instance.lastSlot = 0;
								dif = 1;
								partnerFacing = 1;
							}
							GameScreen.instance.display.setTarget((short) x, (short) 55, false, true, (short) 2);
							
							// A different player that has moved uses sideIndex to pick the pair,
							// and is also drawn 60 pixels across unless it has an action;
							// otherwise lastSlot picks the pair.
							if (operands[1] != operands[0]
								&& Popup.instance.hasMoved[operands[1]])
							{
								// Positions come from the row 1 pair for (sideIndex, dif). The
								// second sprite is placed 60 across, signed by direction, and 30
								// further in y.
								GameScreen.instance.display.addSprite(
									(byte) operands[0], 
									Popup.positionTable[1][((Popup.instance.sideIndex << 1) + dif) << 1],
									(short) (Popup.positionTable[1][(((Popup.instance.sideIndex << 1) + dif) << 1) + 1] - 3),
									(byte) 0, (short) 0, facing, true, (byte) -1, true, true, false);
								if (!Popup.instance.hasAction[operands[1]])
								{
									GameScreen.instance.display.addSprite(
										(byte) Popup.instance.playerStats[operands[1]][0],
										(short) (Popup.positionTable[1][((Popup.instance.sideIndex << 1) + dif) << 1] + direction * 60),
										(short) (Popup.positionTable[1][(((Popup.instance.sideIndex << 1) + dif) << 1) + 1] + 30),
										(byte) 0, (short) 0, partnerFacing, true, (byte) -1, true, true, false);
								}
								break;
							}
							GameScreen.instance.display.addSprite(
								(byte) operands[0], Popup.positionTable[1][((Popup.instance.lastSlot << 1) + dif) << 1],
								(short) (Popup.positionTable[1][(((Popup.instance.lastSlot << 1) + dif) << 1) + 1] - 3),
								(byte) 0, (short) 0, facing, true,
							    (byte) -1, true, true, false);
							break;
						}
						case 13:
						{
							// Command 13 lifts sprite operands[0] 12 pixels toward lastSlot's side
							// and 32 pixels up, in both its sprite data and objectData, then plays
							// 132. With lastSlot 0 it moves left.
							int direction = 1;
							int dif = 0;
							byte facing = 1;
							if(Popup.instance.lastSlot == 0) {
								direction = -1;
								facing = 2;
								dif = 1;
							}
							MapScene.objectSprites[operands[0] - 1][0] += direction * 12;
							MapScene.objectData[operands[0]][0] += direction * 12;
							MapScene.objectData[operands[0]][2] += direction * 12;
							MapScene.objectSprites[operands[0] - 1][1] -= 32;
							MapScene.objectData[operands[0]][1] -= 32;
							MapScene.objectData[operands[0]][3] -= 32;
							GameScreen.instance.display.addSprite((byte) operands[0],
								(short) 0, (short) 0, (byte) 0, (short) 132, (byte) 0, true,
									(byte) -1, true, true, false);

							// When operands[2] is 73 and the ids differ, sprite operands[1] is
							// placed 55 pixels back from the row 1 pair and 5 pixels lower.
							if (operands[0] != operands[3] && operands[2] == 73)
							{
								GameScreen.instance.display.addSprite((byte) operands[1],
									(short) (Popup.positionTable[1][(Popup.instance.lastSlot << 1) + dif << 1] - direction
								    * 55),
									(short) (Popup.positionTable[1][((Popup.instance.lastSlot << 1) + dif << 1) + 1] + 5),
									(byte) 0,
									(short) 1, facing, true, (byte) -1, true, true, false);
							}
							break;
						}
							
						case 14:
						{
							// Command 14 subtracts the offset from sprite operands[0] to sprite
							// operands[7] for sequence operands[6] from operands[0]'s position;
							// operands 1 to 5 feed addSprite.
							Tilemap.computeOffset(
									MapScene.objectSprites[operands[0] - 1],
									MapScene.objectSprites[operands[7] - 1],
									operands[6], hitOffset);
							
							int y = -hitOffset[1];
							int x = -hitOffset[0];
							
							GameScreen.instance.display.addSprite(
									(byte)operands[0], (short)(MapScene.objectData[operands[0]][0] + x),
									(short)(MapScene.objectData[operands[0]][1] + y),
									(byte) operands[1], operands[2], (byte) operands[3], true, (byte) operands[4],
									operands[5] != 0, true, false);
							break;
						}
						case 15:
						{
							// Runs a nested script, keeping the current cursor state aside
							short savedPosition = Painter.cursorPosition;
							short savedCount = Painter.blockCount;
							byte savedIndex = Painter.blockIndex;
							// A nonzero kickoff means a nested script was left part way. It
							// resumes from savedScriptPos at block kickoff, with its block count
							// kept in nestedBlockCount.
							if(Popup.instance.kickoff == 0)
								Painter.cursorPosition = operands[0];
							else
								Painter.cursorPosition = savedScriptPos;
							Painter.blockCount = nestedBlockCount;
							Painter.blockIndex = Popup.instance.kickoff;
							// The nested run checks the trigger table too. Its blockIndex goes
							// into kickoff, so a true result resumes at that block on the next
							// call.
							boolean result = executeBlock((byte) operands[1], (byte) operands[2], (byte) operands[3], false);
							Popup.instance.kickoff = Painter.blockIndex;
							nestedBlockCount = Painter.blockCount;
							savedScriptPos = Painter.cursorPosition;
							Painter.cursorPosition = savedPosition;
							Painter.blockCount = savedCount;
							Painter.blockIndex = savedIndex;
							// Returning true here also skips the kickoff reset at the end of this
							// call, which keeps the nested resume point. A false result clears
							// kickoff, so the next command 15 starts at operands[0].
							if(result)
								return true;
							Popup.instance.kickoff = 0;
							break;
						}
						case 16:
						{
							// Command 16 declines when operands[1] has moved, ending the script
							// with false.
							if(Popup.instance.hasMoved[operands[1]])
								return false;
							byte facing;
							int x;
							int y;
							// Side 0 goes to x 93 (110 in other modes) facing 2, and side 1 to x
							// 202 (222) facing 1. y is 140 in mode 0 and 120 otherwise, and
							// sideIndex is overwritten.
							if(Popup.instance.hasMoved[slotId] &&
								Popup.instance.sideIndex == 0 ||
							    (!Popup.instance.hasMoved[slotId] &&
							      playerInstanceId == 0)
							   )
							{
								if(Popup.instance.mode == 0) x = 93;
								else
									x = 110;
								facing = 2;
								Popup.instance.sideIndex = 0;
							} else 
							{
								if(Popup.instance.mode == 0) x = 202;
								else
									x = 222;
								facing = 1;
								Popup.instance.sideIndex = 1;
							}
							if(Popup.instance.mode == 0) y = 140;
							else
								y = 120;
							
							// The camera keeps its x and moves one eighth of the screen height
							// down.
							GameScreen.instance.display.setTarget(GameScreen.instance.display.scroll[0],
									(short)(GameScreen.instance.display.scroll[1] + GameScreen.screenHeight / 8),
									false, true, (short) 0);
							GameScreen.instance.display.addSprite(
									(byte) Popup.instance.playerStats[playerInstanceId][0], (short) x, (short) y,
									(byte) 2, (short) 0, facing, true, (byte) -1, 
									true, true, false);
							break;
						}
						case 17:
							Tilemap.setFlip( MapScene.objectSprites[operands[0] - 1],
									operands[1] == 1);
							break;
						case 18:
							if(Popup.instance.hasAction[operands[0]])
							{
								GameScreen.instance.display.addSprite(
									(byte) Popup.instance.playerStats[operands[0]][0], (short) 0,
									(short) 0, (byte) 0, (short) 67,
									(byte) 0, true,
									(byte) -1, true, true, false);
								Popup.instance.hasAction[operands[0]] = false;
							}
							break;
						case 19:
							// applyTurnAction returns true for kickoff steps 0 to 5, and returning
							// here skips the block advance, so the whole block, earlier commands
							// included, runs again on the next call with the next step. From step
							// 6 on it returns false and the block finishes.
							if(applyTurnAction((byte) operands[0], enemyInstanceId,
						            (byte) operands[1], (byte) operands[2]))
								return true;
							break;
						case 20:
							// Command 20 copies stats 0 to 8 of enemy opponentIndex into player 1,
							// zeroes stat 1, sets stat 2 from stat 3 and passes minus the meter to
							// adjustStat, then locks the enemy's sprite.
							for(byte stat = 0; stat < 9; stat++)
								Popup.instance.playerStats[1][stat] = Popup.instance.enemyStats[Popup.instance.opponentIndex][stat];
							Popup.instance.playerStats[1][1] = 0;
							Popup.instance.playerStats[1][2] = Popup.instance.playerStats[1][3];
							Popup.instance.adjustStat((byte) 1, -Popup.instance.playerStats[1][15]);
							GameScreen.instance.display.setLocked((byte) Popup.instance.enemyStats[Popup.instance.opponentIndex][0], true);
							break;
						case 21:
							// Command 21 starts effect 8 with operands 1, 2, 3 and 0, in that
							// order.
							GameScreen.instance.display.startEffect(8,
								operands[1],
								operands[2],
								operands[3],
								operands[0],
								0);
							break;
						case 22:
							// Command 22: ids under 12 start a session with operands[0], and
							// larger ids end one; dataReady follows.
							if(operands[1] < 12)
							{
							    GameScreen.instance.display.dataReady = true;
								MapScene.startSession(operands[1], operands[0], true);
								break;
							}
							GameScreen.instance.display.dataReady = false;
							MapScene.endSession(operands[1]);
							break;
						case 23:
							if(MusicPlayer.musicEnabled)
							{
							    // Track ids follow a leading count short, so track 0 reads the
							    // short at 7665.
							    GameScreen.dataTable.seek(7663 + 2 * (operands[0] + 1));
							    MusicPlayer.play(GameScreen.dataTable.readShort(), false);
							}
							break;
						case 24:
						{
							// Command 24 declines when operands[1] has not moved.
							if(!Popup.instance.hasMoved[operands[1]])
								return false;
							
							GameScreen.instance.display.detachSprite((byte) operands[0]);
							int targetX;
							int y;
							if(Popup.instance.mode == 0)
							{
								if(Popup.instance.sideIndex == 0)
									targetX = 93;
								else
									targetX = 202;
								y = 145;
							}
							else
							{
								if(Popup.instance.sideIndex == 0)
									targetX = 110;
								else
									targetX = 222;
								y = 120;
							}
							
							short targetY = (short) (y + 42);
							// Next step of the walk towards the target position
							short endPointX = (short) clampX((byte) operands[0], (short) targetX, targetY);
							short endPointY = (short) adjustY((byte) operands[0], (short) targetX, targetY);
							
							byte facing;
							if(MapScene.objectData[operands[0]][0] > endPointX)
								facing = 2;
							else
								facing = 1;

							GameScreen.instance.display.addSprite((byte) operands[0],
								endPointX, endPointY, (byte) 3,
								operands[2], facing, true, (byte) -1, true, true, false);
							
							if(operands[3] != 0)
							    GameScreen.instance.display.setTarget(
							    		Popup.positionTable[5][(4 + Popup.instance.sideIndex) << 1], (short) 135,
							    		false, true, (short) 2);
							
							if(endPointX == targetX && endPointY == targetY)
								break;
							// Returning here skips the advance at the end, so this block runs
							// again on the next call. The sprite takes one step per call until it
							// reaches (targetX, y + 42), for example (93, 187) in mode 0 on side 0.
							return true;
						}
						case 25:
							// Command 25 sets column 4 of the object to 2 before any move.
							MapScene.objectData[operands[0]][4] = 2;
							
							// At matchType 5 outside state 1, an on-screen position moves the opposite
							// enemy to its row 6 pair and scrolls to row 0's third pair.
							if(Popup.instance.matchType == 5 && Popup.state != 1
								&& !GameScreen.instance.display.isOffScreen(MapScene.objectData[operands[0]][0],
							        MapScene.objectData[operands[0]][1]))
							{
								// oppositeSide is the active side when operands[1] is the other
								// side, and the other side otherwise. Its enemy faces according to
								// the opposite player's column 11.
								byte oppositeSide = operands[1] == Popup.instance.otherSide ? Popup.instance.activeSide : Popup.instance.otherSide;
								
								GameScreen.instance.display.addSprite((byte) Popup.instance.enemyStats[oppositeSide][0],
									Popup.positionTable[6][oppositeSide << 1],
									Popup.positionTable[6][(oppositeSide << 1) + 1],
									(byte) 3, (short) 0,
						            (byte) (oppositeSide == 0 ? Popup.instance.playerStats[1][11] : Popup.instance.playerStats[0][11]),
						            true, (byte) -1, true, true, false);
								GameScreen.instance.display.setTarget(Popup.positionTable[0][4],
										Popup.positionTable[0][5],
									false, true, (short) 2);
							}
							break;
						case 26:
							if(!Popup.instance.waiting) {

								// Command 26 runs updateAnimation as if in state operands[0], only
								// while not waiting, then restores the state.
								byte savedState = Popup.state;
								Popup.state = (byte) operands[0];
								Popup.instance.updateAnimation();
								Popup.state = savedState;
							}
							break;
						default:
							break;
					}
					// Returns to the end of this command, whatever the command read.
					file.seek(commandEnd);
				}

				// These flag rules run after the last block only. Later rules override earlier
				// ones; action 62 sets isDown[slotId] true after the first rule cleared it.
				if(blockCount == Painter.blockIndex + 1)
				{
					if((Popup.instance.nextState == 14 || Popup.instance.nextState == 15) && Popup.state == 20
						|| (Popup.instance.action == 2 && Popup.instance.hit == 1)
						|| Popup.instance.action == 11 || Popup.instance.action == 26 || (Popup.instance.action == 24 && Popup.state == 20)
						|| Popup.instance.action == 18 || Popup.instance.action == 62 || Popup.instance.action == 65
								|| Popup.instance.action == 69 || Popup.instance.action == 71 || Popup.instance.action == 75)
					{
						Popup.instance.hasAction[slotId] = true;
						Popup.instance.isDown[slotId] = false;
					}

					if((Popup.instance.action == 2 && Popup.instance.hit == 1)
						|| (Popup.instance.action == 11 && Popup.instance.hit == 1)
							|| (Popup.instance.action == 24 && Popup.state == 20)
						|| ((Popup.instance.action == 30 && Popup.instance.hit == 1) && enemyInstanceId != 2) || Popup.instance.action == 65 || Popup.instance.action == 75)
					{
						Popup.instance.hasAction[playerInstanceId] = true;
						Popup.instance.isDown[playerInstanceId] = false;
					}
					if(Popup.instance.action == 36 || Popup.instance.action == 21)
					{
						Popup.instance.hasAction[slotId] = false;
					}
					if((Popup.instance.action == 11 && Popup.instance.hit == 1) || Popup.instance.action == 62)
					{
						Popup.instance.hasAction[slotId] = true;
						Popup.instance.isDown[slotId] = true;
					}
					if((Popup.instance.action == 31
							|| Popup.instance.action == 44) && Popup.state == 24)
					{
						Popup.instance.hasAction[slotId] = true;
						Popup.instance.hasAction[playerInstanceId] = false;
					}
				}
			}
			else
				blocksRemain = false;
			
			// The block is finished; the next call starts at the following block, since commandEnd is
			// past its last command.
			Painter.blockIndex++;
			Painter.cursorPosition = commandEnd;
			// kickoff is reset so that multi-step commands in the next block start at step 0.
			Popup.instance.kickoff = 0;
		}
		return blocksRemain;
	}

	/**
	 * Runs one step of a turn animation per call, chosen by Popup.instance.kickoff, and advances
	 * kickoff. Steps 0 to 5 return true; later values do nothing and return false, which lets
	 * executeBlock's command 19 finish.
	 */
	public static boolean applyTurnAction(byte moveId, byte isPlayer, byte leftIndex, byte rightIndex) {
		boolean stepRan = true;
		boolean remotePerspective = false;
		boolean isEnemy = false;
		
		byte enemy = Popup.instance.activeSide;
		
		byte spriteLeftEnemy = leftIndex;
		byte spritePlayer = rightIndex;
		
		int xDir = 1;
	  
		// States 23 and 24 view the exchange from the other side, unless the action is 9.
		remotePerspective = ((Popup.state == 23) || (Popup.state == 24)) && (Popup.instance.action != 9);
		
		// enemyXDir and playerXDir start as column 11 of the active and other side; the second
		// branch below swaps them.
		byte enemyXDir = (byte) Popup.instance.playerStats[Popup.instance.activeSide][11];
		byte playerXDir = (byte) Popup.instance.playerStats[Popup.instance.otherSide][11];
	  
		//turn to players side
		if (isPlayer == 1) {
			isPlayer = 0; 
			leftIndex = spriteLeftEnemy = Popup.instance.activeSide;
			rightIndex = spritePlayer = Popup.instance.otherSide;
		} else if ((isPlayer == 2) && !remotePerspective || (moveId < 0)) {
			// isPlayer 2 outside the remote view, or any negative move, keeps the indices but
			// swaps the facings and makes the other side the enemy. isPlayer becomes 0 in both
			// branches, and that is the value used in the lookup key.
			isPlayer = 0;
			playerXDir = (byte) Popup.instance.playerStats[Popup.instance.activeSide][11];
			enemyXDir = (byte) Popup.instance.playerStats[Popup.instance.otherSide][11];
			enemy = Popup.instance.otherSide;
		}
		
		if ((moveId == -2) || (moveId == 12) || (moveId == 13) || (moveId == 65)) {
			//condition for action from enemy perspective
			isEnemy = !remotePerspective;
		} else if ((moveId == -1) || (moveId == 5) || (moveId == 6) || (moveId == 64)) {
			//condition for action from players perspective
			isEnemy = remotePerspective;
		}
		
		//swap the sprites shown on each side
		if (isEnemy) {
			spriteLeftEnemy = rightIndex;
			spritePlayer = leftIndex;
				
			xDir = -1;
		}  
		
		// For -1, the left and right indices are swapped as well as the sprites, so every later
		// case that uses leftIndex or rightIndex sees the swapped pair.
		if (moveId == -1) {
			byte swap = rightIndex;
			
			rightIndex = leftIndex;
			
			leftIndex = swap;
			
			xDir = -1;
		}
		
		// Negative moves keep 172. Other moves read the duration from the table at 233 with key
		// moveId * 3 + isPlayer and the hit, so move 5 with isPlayer 0 uses key 15.
		short hitDuration = 172;
		  
		if (moveId >= 0) {
			recordIndexes[0] = (short) (moveId * 3 + isPlayer);
			recordIndexes[1] = Popup.instance.hit;
			  
			skipRecords(Popup.reader, 2, 233, 2);
			  
			hitDuration = Popup.reader.readShort();
		}
		  
		switch (Popup.instance.kickoff) {
			case 0: {
				int direction = 1;
				int effectWidth = 0;
			
				// Step 0 picks an approach width per move. Not remote: 12 gives 45, 13 gives 110,
				// 6 gives 75, and 5 gives 80 only on a hit. Remote: 5 gives 45, 6 gives 110, 13
				// gives 75, and 12 gives 80 on a hit. Other moves skip the step.
				if (((moveId == 12) && !remotePerspective) || ((moveId == 5) && remotePerspective)) {
					effectWidth = 45;
				} else if (((moveId == 13) && !remotePerspective) || ((moveId == 6) && remotePerspective)) {  
					effectWidth = 110; 
				} else if ((moveId == 6) || ((moveId == 13) && remotePerspective)) {
					effectWidth = 75;
				} else if ((moveId == 5) || ((moveId == 12) && remotePerspective)) {
					if (Popup.instance.hit == 1) {
						effectWidth = 80;
					}
				}
			
				if (effectWidth != 0) {
					// Side 1 approaches from the right, so the width is subtracted.
					if ((spritePlayer == 1) && !remotePerspective || (spriteLeftEnemy == 1) && remotePerspective) {
						direction = -1;
					}
				
					// positionTable[2] holds an x,y pair per side at side << 1 and (side << 1) + 1, so
					// side 1 uses entries 2 and 3.
					GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[spritePlayer][0], (short) (Popup.positionTable[2][((!remotePerspective ? spritePlayer : spriteLeftEnemy)) << 1] + direction * effectWidth), 
						(short) (Popup.positionTable[2][(((!remotePerspective ? spritePlayer : spriteLeftEnemy)) << 1) + 1] - 1), (byte) 2, (short) 0, 
						playerXDir, true, (byte) -1, true, true, false);
				}
				break;
			}
			case 1:
			// Step 1: the enemy-side sprite plays sequence 15; with isEnemy, the player sprite
			// also plays 135.
			GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[spriteLeftEnemy][0], (short) 0, (short) 0, (byte) 2, (short) 15, enemyXDir, true, (byte) 3, false, true, false);
			  
			if (isEnemy) {
				GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[spritePlayer][0], (short) 0, (short) 0, (byte) 0, (short) 135, playerXDir, true, (byte) -1, true, true, false);
			}
			  
			break;
			case 2:
			// Step 2 moves the enemy-side sprite one twentieth of the x offset toward the other
			// sprite, and the full y offset.
			Tilemap.computeOffset(MapScene.objectSprites[Popup.instance.playerStats[leftIndex][0] - 1], MapScene.objectSprites[Popup.instance.playerStats[rightIndex][0] - 1], hitDuration, hitOffset);
			
			GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[spriteLeftEnemy][0], (short) (MapScene.objectData[Popup.instance.playerStats[spriteLeftEnemy][0]][0] - (xDir * hitOffset[0]) / 20),
				(short) (MapScene.objectData[Popup.instance.playerStats[spriteLeftEnemy][0]][1] - (xDir * hitOffset[1])), (byte) 2, (short) 2, enemyXDir, true, (byte) -1, true, true, false);
			break;
			case 3:
			// Step 3 clears the enemy's display flag and applies the full offset.
			GameScreen.instance.display.flags[enemy] = false;
			
			hitOffset = new short[2];
			
			Tilemap.computeOffset(MapScene.objectSprites[Popup.instance.playerStats[leftIndex][0] - 1], MapScene.objectSprites[Popup.instance.playerStats[rightIndex][0] - 1], hitDuration, hitOffset);
			
			GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[spriteLeftEnemy][0], (short) (MapScene.objectData[Popup.instance.playerStats[spriteLeftEnemy][0]][0] - (xDir * hitOffset[0])), 
				(short) (MapScene.objectData[Popup.instance.playerStats[spriteLeftEnemy][0]][1] - (xDir * hitOffset[1])), (byte) 2, (short) 2, enemyXDir, true, (byte) -1, true, true, false);
			break;
			case 4: {
				// Step 4 links the two sprites with a push of 75 for move 5 without a hit (12 when
				// remote) or 50 for move 64, signed by bit 1 of the left sprite's column 5, where
				// a clear bit gives -1. In state 22 both sprites are placed directly, the right
				// one 10 pixels across and 10 lower.
				int delta = 0;
				
				if (((moveId == 5) && !remotePerspective) || ((moveId == 12) && remotePerspective)) {
					if (Popup.instance.hit == 0) {
						delta = 75;
					}
				} else if (moveId == 64) {
					delta = 50;
				}
				
				int direction = ((MapScene.objectData[Popup.instance.playerStats[leftIndex][0]][5]) & 0x2) == 0 ? -1 : 1;
				
				if (Popup.state != 22) {
					GameScreen.instance.display.linkSprites((byte) Popup.instance.playerStats[leftIndex][0], (byte) Popup.instance.playerStats[rightIndex][0], hitDuration, false, (short) (delta * direction), (short) 0);
				} else {
					GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[leftIndex][0], (short) (MapScene.objectData[Popup.instance.playerStats[leftIndex][0]][0] + (direction * delta)), 
						MapScene.objectData[Popup.instance.playerStats[leftIndex][0]][1], (byte) 0, hitDuration, (byte) 0, true, (byte) -1, true, true, false);
					GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[rightIndex][0], (short) (MapScene.objectData[Popup.instance.playerStats[rightIndex][0]][0] + (direction * 10)), 
						(short) (MapScene.objectData[Popup.instance.playerStats[rightIndex][0]][1] + 10), (byte) 0, (short) 0, (byte) 0, true, (byte) -1, true, true, false);
				}
				break;
			}
		case 5:
		  	// Step 5: for the same moves outside state 22, the left sprite steps 25 pixels and the
		  	// right one plays effect 35, or effect 36 with duration 2 for move 64. Then the action
		  	// and down flags are set.
		  	if (((((moveId == 5) && (Popup.instance.hit == 0) && !remotePerspective) || ((moveId == 12) && (Popup.instance.hit == 0) && remotePerspective)) || (moveId == 64)) && (Popup.state != 22)) {
				int direction = ((MapScene.objectData[Popup.instance.playerStats[leftIndex][0]][5]) & 0x2) == 0 ? -1 : 1;	
				int idxEffect = 35;
			
				if (moveId == 64) {
					hitDuration = 2;
					idxEffect = 36;
				}
				
				GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[leftIndex][0], (short) (MapScene.objectData[Popup.instance.playerStats[leftIndex][0]][0] + (direction * 25)), 
					MapScene.objectData[Popup.instance.playerStats[leftIndex][0]][1], (byte) 0, hitDuration, (byte) 0, true, (byte) 1, true, true, false);
				GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[rightIndex][0], (short) 0, (short) 0, (byte) 0, (short) idxEffect, (byte) 0, true, (byte) -1, true, true, false);
		  	}
		  
			if ((Popup.state != 22) && (moveId > 0)) {
				Popup.instance.hasAction[rightIndex] = true;
				Popup.instance.isDown[rightIndex] = false;
			} 
		  
			if ((moveId == 6) || (Popup.instance.action == 13) || ((Popup.instance.hit == 1) && !remotePerspective)) {
				Popup.instance.hasAction[leftIndex] = true;
				Popup.instance.isDown[leftIndex] = false;
			}
			break;
		default:
			stepRan = false;
			break;
		}
		
		// kickoff advances even past step 5.
		Popup.instance.kickoff++;
		
		return stepRan;
	}
  
	/**
	 * Runs one step per call of a four-step cycle keyed by kickoff % 4. It returns true while the
	 * sequence runs and false when it ends, and nothing advances while a band animation is still
	 * running.
	 */
	public static boolean runSequenceStep(byte recvIndex, byte atkIndex, byte curAction) {
		// The first array is the sprite of recvIndex and the second is the sprite of atkIndex.
		short[] atkSprite = MapScene.objectSprites[Popup.instance.playerStats[recvIndex][0] - 1];
		short[] recvSprite = MapScene.objectSprites[Popup.instance.playerStats[atkIndex][0] - 1];
		
		if (animFrame != -1) {
			return true;
		}
	
		switch (Popup.instance.kickoff % 4) {
			case 0:
			  // Step 0 starts band animation 3 with duration 1000, which holds back the next step
			  // until it ends.
			  startAnim((byte) 3, 1000);
			  break;
			case 1:
			//move the view to the battle and start the sequence
			if (Popup.instance.kickoff == 1) {
				GameScreen.instance.display.paused = true;
				    
				GameScreen.instance.display.setTarget(Popup.positionTable[0][4], Popup.positionTable[0][5], true, true, (short) 2);
				  
				// Each action has a 14-byte record at 12716. The short at +2 is the sequence, and
				// the next two shorts are its x and y relative to the board.
				Popup.reader.seek(12716 + curAction * 14 + 2);
				
				// Column 6 of each object is set to the other object's id.
				MapScene.objectData[Popup.instance.playerStats[recvIndex][0]][6] = Popup.instance.playerStats[atkIndex][0]; 
				MapScene.objectData[Popup.instance.playerStats[atkIndex][0]][6] = Popup.instance.playerStats[recvIndex][0];
				
				Tilemap.setFlip(atkSprite, false);
				Tilemap.setSequence(atkSprite, Popup.reader.readShort());
				Tilemap.queueSequence(atkSprite, 135);
				  
				Tilemap.moveBy(atkSprite, null, Popup.reader.readShort() - GameScreen.instance.display.scroll[0] + Popup.instance.board.x, Popup.reader.readShort() - GameScreen.instance.display.scroll[1] + Popup.instance.board.y);
				  
				GameScreen.instance.display.waiting = true;
				  
				GameScreen.instance.display.setPhase((short) 4);
			}
			
			// Seeks to frame kickoff / 4, so each pass through the cycle advances one frame:
			// kickoff 1 gives frame 0 and kickoff 5 gives frame 1.
			Tilemap.seekFrame(atkSprite, Popup.instance.kickoff / 4);
		  
			Tilemap.stepSequence(atkSprite, recvSprite);
			
			startAnim((byte) 2, 300);
			  
			GameScreen.instance.display.animTimer = 200;
				  
			GameScreen.instance.display.updateAnimation();
			break;
			case 2:
			  // Once the sprite's frame reaches the end of its sequence, four shorts at +8 give
			  // the action and down flags of both sides.
			  if (atkSprite[8] + 2 >= ((Tilemap) (GameScreen.instance.display.pool.data)).offsets[atkSprite[3] + 1]) {
				  Popup.reader.seek(12716 + (curAction * 14) + 8);
					   
				  Popup.instance.hasAction[recvIndex] = Popup.reader.readShort() != 0;
				  Popup.instance.isDown[recvIndex] = Popup.reader.readShort() != 0;
					
				  Popup.instance.hasAction[atkIndex] = Popup.reader.readShort() != 0;
				  Popup.instance.isDown[atkIndex] = Popup.reader.readShort() != 0;
				  
				  GameScreen.instance.display.waiting = false;
				  
				  // An attacker without an action plays 100, is marked active, and ends the
				  // sequence.
				  if (!Popup.instance.hasAction[atkIndex]) {
					  GameScreen.instance.display.paused = false;
					  
					  GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[atkIndex][0], (short) 0, (short) 0, (byte) 0, (short) 100, (byte) 0, true, (byte) -1, true, false, false);
					  
					  Popup.instance.hasAction[atkIndex] = true;
					  
					  Popup.instance.periodicSpriteOn = true;
					  
					  GameScreen.instance.display.paused = false;
					  
					  return false;
				  }
				  break;
			  }
			  
			  // The integer division comes first: with frameMillis 30 and column 5 at 1, the
			  // cooldown is 89 / 30 * 7 = 14.
			  GameScreen.instance.display.cooldown = (byte) (89 / GameLoopCanvas.frameMillis * (atkSprite[5] * 6 + 1));
		  
			  GameScreen.needsRepaint = true;
			  
			  MapScene.needsRedraw = true;
			  break;
			case 3:
			  // Step 3 ends the sequence once the frame reaches its end; otherwise the cycle
			  // repeats from step 0.
			  if (atkSprite[8] + 2 >= ((Tilemap) (GameScreen.instance.display.pool.data)).offsets[atkSprite[3] + 1]) {
				  Popup.instance.periodicSpriteOn = true;
				  
				  GameScreen.instance.display.paused = false;
				  
				  return false;
			  } 
			  break;
			default:
			  break;
		}
	  
		Popup.instance.kickoff++;
		
		return true;
	}
	
	//reloads the arrow sprites to match the other side's counts
	public static void updateArrowSprites() {
		if (!Popup.instance.playerTurn) {		
			for (int j = 0; j < 3; j++) {
				int upgradedId = 0;
				int baseId = 0;
				
				switch (j) {
					case 0:
					  upgradedId = 10288;
					  baseId = 10289;
					  
					  break;
					case 1:
					  upgradedId = 10290;
					  baseId = 10291;
					  break;
					case 2:
					  upgradedId = 10292;
					  baseId = 10293;
					  break;
				}
		  
				// Count 0 wants the base image and count 1 the upgraded one; each is loaded only
				// when it is not already cached and a sprite is there to release. Count -1 always
				// releases the sprite and loads the image for key 10277.
				if (Popup.instance.counts[Popup.instance.otherSide][j] == 0) {
					if (ResourceCache.findSlot(baseId) == -1) {
						if (arrowSprites[j] != null) {
							ResourceCache.release(arrowSprites[j].index);
						
							arrowSprites[j] = ResourceCache.loadById(baseId, 1);
						}
					}
				} else if (Popup.instance.counts[Popup.instance.otherSide][j] == -1) {
					ResourceCache.release(arrowSprites[j].index);
					
					arrowSprites[j] = ResourceCache.loadByKey((short) 10277, 1);
				} else if (Popup.instance.counts[Popup.instance.otherSide][j] == 1) {
					if (ResourceCache.findSlot(upgradedId) == -1) {
						if (arrowSprites[j] != null) {
							ResourceCache.release(arrowSprites[j].index);
						
							arrowSprites[j] = ResourceCache.loadById(upgradedId, 1);
						}
					}
				}
			}
		}
	}
	
	//releases the fourth arrow sprite and loads the given one, -1 only releases
	public static void replaceArrowSprite(int index) {
		if ((index == -1) && (arrowSprites[3] != null)) {
			arrowSprites[3] = ResourceCache.release(arrowSprites[3].index);
			
			return;
		}
	
		if (arrowSprites[3] != null) {
			arrowSprites[3] = ResourceCache.release(arrowSprites[3].index);
		}
		
		// After the release, a new image loads for any index other than -1.
		if ((index != -1) && ((arrowSprites[3] == null) || (ResourceCache.findSlot(index) != arrowSprites[3].index))) {
			arrowSprites[3] = ResourceCache.loadById(index, 1);
		}
	}
  	
	//sets used sprites buffer
	public static void loadSpriteFrame(int frameIndex, int resIndex, byte sprite) {
		((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[sprite - 1]][frameIndex] = ResourceCache.loadById(resIndex, 1);
	}
	
  //releases the sprites in slots 7 to 10 of both fighters
  public static void releaseActionSprites() {
	  for (byte i = 0; i < 2; i++) {
		  for (byte frameIndex = 7; frameIndex < 11; frameIndex++) {
			  if (((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[Popup.instance.playerStats[i][0] - 1]][frameIndex] != null) {
				  ((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[Popup.instance.playerStats[i][0] - 1]][frameIndex] = ResourceCache.release(((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[Popup.instance.playerStats[i][0] - 1]][frameIndex].index);
			  }
			  
			  // Enemy frames are freed only when enemyStats has entry i and its cache row exists.
			  if ((Popup.instance.enemyStats != null) && (i < Popup.instance.enemyStats.length)) {
				  if ((((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[Popup.instance.enemyStats[i][0] - 1]] != null) 
						  && (((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[Popup.instance.enemyStats[i][0] - 1]][frameIndex] != null)) {
					  ((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[Popup.instance.enemyStats[i][0] - 1]][frameIndex] = ResourceCache.release(((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[Popup.instance.enemyStats[i][0] - 1]][frameIndex].index);
				  }
			  }
		  }
	  }
	}
	
	//returns targetX, or a corrected x value for the object
	public static int clampX(byte objectId, short targetX, short targetY) {
		int result = targetX;
		
		int minX = 72;
		
		int maxX = 260;
		
		int rowLimit = 120;
		
		// Mode 0 limits x to 40..255 with row 187; other modes use 57..275 with row 162. In mode
		// 0, an object at (30, 150) heading for (93, 187) gets 40, so it walks to the edge first.
		if (Popup.instance.mode == 0) {
			minX = 55;
			maxX = 240;
			
			rowLimit = 145;
		}
		
		minX -= 15;
		maxX += 15;
		
		rowLimit += 42;
		
		// Objects at or below the row limit, or already on row targetY, keep targetX.
		if ((rowLimit <= MapScene.objectData[objectId][1]) 
				|| (targetY == MapScene.objectData[objectId][1])) {
			//x stays unchanged
		} else if ((MapScene.objectData[objectId][0] < minX) 
				&& (targetX > minX)) {
			result = minX;
		} else if ((MapScene.objectData[objectId][0] > maxX) 
				&& (targetX < maxX)) {
			result = maxX;
		} else if (MapScene.objectData[objectId][1] != targetY) {	
			result = MapScene.objectData[objectId][0];
		}
		
		return result;
	}
	
	//returns targetY, or a corrected y value for the object
	public static int adjustY(byte objectId, short targetX, short targetY) {
		int result = targetY;
		
		int minX = 72;
		
		int maxX = 260;
		
		int rowLimit = 120;
		
		if (Popup.instance.mode == 0) {
			minX = 55;
			maxX = 240;
			
			rowLimit = 145;
		}
		
		minX -= 15;
		maxX += 15;
		
		rowLimit += 42;
		
		// An object inside the band that heads outside it is sent no higher than the row limit: in
		// mode 0 a target y of 150 becomes 187.
		if ((MapScene.objectData[objectId][0] > minX) 
			&& (MapScene.objectData[objectId][0] < maxX)
			&& (targetX < minX || targetX > maxX)) {
			if (targetY < rowLimit) { 
				result = rowLimit;
			}
		}
		
		return result;
	}
	
	public static int findMoveIndex(byte side, int compareWith) {
		byte curLevel = -1;
		byte enc = 0;
		byte actionCode = 0;
		
		// The loop runs once even on an empty queue, using level -1 and code 0, so the lookup keys
		// on compareWith alone.
		for (int i = 0; (i < Popup.instance.actionQueues[side].size()) || (i == 0); i += 2) {
			if (Popup.instance.actionQueues[side].size() > 0) {
				// Queue entries come in pairs: level + 62, then the encoded entry.
				curLevel = (byte) (((Byte) (Popup.instance.actionQueues[side].elementAt(i))).byteValue() - 62);

				enc = ((Byte) (Popup.instance.actionQueues[side].elementAt(i + 1))).byteValue();
			}
			
			if ((curLevel == compareWith) || (Popup.instance.actionQueues[side].size() == 0)) {
				recordIndexes[0] = (short) compareWith;
				recordIndexes[1] = enc;
				skipRecords(GameScreen.dataTable, 1, 7502, 2);
				
				// The byte at entry enc is the action code, searched among the pairs of
				// actionTable row state - 2. A level that matches but finds no pair lets the scan
				// go on.
				actionCode = GameScreen.dataTable.readByte();
	
				for (byte pairIndex = 0; pairIndex < Popup.actionTable[Popup.state - 2].length >> 1; pairIndex++) {
					if (Popup.actionTable[Popup.state - 2][pairIndex << 1] == actionCode) {
						// pairIndex is a pair index into actionTable, not an element index. -1 means no
						// pair matched.
						return pairIndex;
					}
				}
			}
		}
		
		return -1;
	}
	
	public static boolean hasMatchingEntry(byte side) {
		byte curLevel;
		byte enc;
		
		for (int i = 0; i < Popup.instance.actionQueues[side].size(); i += 2) {
			curLevel = (byte) (((Byte) (Popup.instance.actionQueues[side].elementAt(i))).byteValue() - 62);
			enc = ((Byte) (Popup.instance.actionQueues[side].elementAt(i + 1))).byteValue();
			
			recordIndexes[0] = curLevel;
			
			recordIndexes[1] = 0;
			
			skipRecords(GameScreen.dataTable, 1, 7502, 2);
			
			// Stepping back two bytes reads the group's entry count, so there is a match when the
			// queued entry is the group's last: a count of 3 and entry 2.
			GameScreen.dataTable.seek(GameScreen.dataTable.position - 2);
			
			if (GameScreen.dataTable.readShort() == enc + 1) {
				return true;
			}
		}
		
		return false;
	}
	
	//get encoded value
	public static short readPackedShort(int entryIndex) {
		
		// Entries are two bytes wide and start after a leading short, so entryIndex 0 reads at 12508
		// and -1 reads at 12506.
		Popup.reader.seek(12506 + ((entryIndex + 1) << 1));
		
		return Popup.reader.readShort();
	}
	
	public static void updateStatCounters(byte counter, byte amount) {
		switch (counter) {
			case 3: {
				// Counter 3 adds amounts to entry 1 until it holds maxStyle (stat 9 times 3), then
				// adds them to entry 2. Stat 9 must be nonzero, since maxStyle is a divisor.
				byte maxStyle = (byte) (Popup.instance.playerStats[Popup.instance.activeSide][9] * 3);
			
				if (Popup.instance.statCounters[1] == maxStyle) {
					Popup.instance.statCounters[2] += amount;
				} else {
					Popup.instance.statCounters[1] += amount;
				}			

				// An amount that overshoots is cut to maxStyle, and the rest is not carried into
				// entry 2.
				if (Popup.instance.statCounters[1] > maxStyle) {
					Popup.instance.statCounters[1] = maxStyle;
				} 
			
				//rounded share of eight
				Popup.instance.statCounters[3] = (byte) (((Popup.instance.statCounters[1] << 3) / maxStyle) + ((Popup.instance.statCounters[1] << 3) % maxStyle > maxStyle >> 1 ? 1 : 0));

				// The share above rounds halves down: with maxStyle 9, entry 1 of 1 gives 8 / 9 =
				// 0 remainder 8, above 4, so 1; entry 1 of 5 gives 4 remainder 4, not above 4, so
				// 4. A full share of 8 adds entry 2 over a third of maxStyle, so entry 2 of 6
				// gives 10.
				if (Popup.instance.statCounters[3] == 8) {
					Popup.instance.statCounters[3] += Popup.instance.statCounters[2] / (maxStyle / 3);
					return;
				}
			break;
			}
			case 4:
			case 5:
				Popup.instance.statCounters[counter] = (byte) (Popup.instance.statCounters[counter] + amount);
			break;
			case 6:
			case 7:
				Popup.instance.statCounters[counter] = (byte) (Popup.instance.statCounters[counter] + amount);
			break;
			case 8:
				Popup.instance.statCounters[counter] = amount;
			
				// Counter 8 sums entries 6, 4 and 8 into entry 9; a sum of exactly 3 adds entries
				// 7 and 5.
				Popup.instance.statCounters[9] = (byte) (Popup.instance.statCounters[6] + Popup.instance.statCounters[4] + Popup.instance.statCounters[8]);
			
				if (Popup.instance.statCounters[9] == 3) {
					Popup.instance.statCounters[9] += Popup.instance.statCounters[7] + Popup.instance.statCounters[5];
				}
			break;
			case 10:
				Popup.instance.statCounters[10] = (byte) (Popup.instance.statCounters[10] + amount);
			break;
			case 11:
				Popup.instance.statCounters[counter] = amount;
			break;
			case 12:
				Popup.instance.statCounters[counter] = amount;
			
				// Counter 12 sums entries 11 and 12 into entry 13; a sum of exactly 5 adds entry
				// 10.
				Popup.instance.statCounters[13] = (byte) (Popup.instance.statCounters[11] + Popup.instance.statCounters[12]);
			
				if (Popup.instance.statCounters[13] == 5) {
					Popup.instance.statCounters[13] += Popup.instance.statCounters[10];
				}
			break;
			case 14:
			case 15: {
				// Counters 14 and 15 act the same and always work on entries 14 and 15.
				byte maxStyle = 0;
			
				//highest level with a non-zero entry
				for (int i = GameScreen.instance.levelData.length - 1; i >= 0; i--) {
					if (Popup.instance.playerStats[Popup.instance.activeSide][i + 4] != 0) {
						// Level i gives maxStyle (i + 3) * 4, so level 1 gives 16. At least one
						// level must be nonzero, because maxStyle divides below.
						maxStyle = (byte) ((i + 3) << 2);
					
						break;
					}
				}
			
				if (Popup.instance.statCounters[14] == maxStyle) {
					Popup.instance.statCounters[15] += amount;
				} else {
					Popup.instance.statCounters[14] += amount;
				}	
				
				if (Popup.instance.statCounters[14] > maxStyle) {
					Popup.instance.statCounters[14] = maxStyle;
				}
			
				// With maxStyle 16, entry 14 of 12 and entry 15 of 8 give 12 / 4 + 8 / 8 = 4.
				Popup.instance.statCounters[16] = (byte) ((Popup.instance.statCounters[14] / (maxStyle >> 2)) 
					+ (Popup.instance.statCounters[15] == 0 ? 0 : (Popup.instance.statCounters[15] / (maxStyle >> 1))));
			break;
			}
			case 17: {
				//set defaults for reset
				for (byte i = 0; i < Popup.instance.statCounters.length; i++) {
					if (Popup.instance.statCounters[i] == -1) {
						Popup.instance.statCounters[i] = 0;
					}
				}
			
				// Counter 17 recomputes every sum from its parts, so it must follow any direct
				// change. The level share adds entry 15 only when it reaches 4, and is skipped
				// when no level is set.
				Popup.instance.statCounters[13] = (byte) (Popup.instance.statCounters[12] + Popup.instance.statCounters[11]);
			
				if (Popup.instance.statCounters[13] == 5) {
					Popup.instance.statCounters[13] += Popup.instance.statCounters[10];
				}
			
				Popup.instance.statCounters[9] = (byte) (Popup.instance.statCounters[6] + Popup.instance.statCounters[8] + Popup.instance.statCounters[4]);
			
				if (Popup.instance.statCounters[9] == 3) {
					Popup.instance.statCounters[9] += Popup.instance.statCounters[7] + Popup.instance.statCounters[5];
				}
			
				byte maxLevel = 0;
			
				for (byte i = (byte) (GameScreen.instance.levelData.length - 1); i >= 0; i--) {
					if (Popup.instance.playerStats[Popup.instance.activeSide][i + 4] != 0) {
						maxLevel = (byte) ((i + 3) << 2);
					
						break;
					}
				}
			
				if (maxLevel != 0) {
					Popup.instance.statCounters[16] = (byte) (Popup.instance.statCounters[14] / (maxLevel >> 2));
				
					if (Popup.instance.statCounters[16] == 4) {
						Popup.instance.statCounters[16] += Popup.instance.statCounters[15] / (maxLevel >> 1);
					}
				}
			
				byte maxStyle = (byte) (Popup.instance.playerStats[Popup.instance.activeSide][9] * 3);
			
				Popup.instance.statCounters[3] = (byte) (((Popup.instance.statCounters[1] << 3) / maxStyle) + ((Popup.instance.statCounters[1] << 3) % maxStyle > maxStyle >> 1 ? 1 : 0));

				if (Popup.instance.statCounters[3] == 8) {
					Popup.instance.statCounters[3] += Popup.instance.statCounters[2] / (maxStyle / 3);
				} 
			break;
			}
			default:
			break;
		}
	}
	
	
        public static void showDialog(String dialogText, int dialogType) {
                int yp = 0;
                int xp = 0;
                short contentWidth = 0;
                short contentHeight = 0;
                int padding = 0;
                int margin = 0;
                int xOffset = 0;
                int yOffset = 0;
                // Type 0 uses the arena size just right of centre; type 1 uses a 160 by 31 box
                // centred at dialogY with 5-pixel offsets. Other types keep 0 for everything.
                switch (dialogType) {
                    case 0:
                        contentWidth = Popup.instance.arenaWidth;
                        contentHeight = Popup.instance.arenaHeight;
                        xp = (GameScreen.screenWidth >> 1) + 3 + 1;
                        yp = Popup.instance.baseY + 10 + 40;
                        break;

                    case 1:
                        contentWidth = 160;
                        contentHeight = 31;
                        xp = (GameScreen.screenWidth - contentWidth) >> 1;
                        yp = Popup.instance.dialogY;
                        xOffset = 5;
                        yOffset = 5;
                        break;

                    default:
                        break;

                }
                // The dialog is created once and then reused, with its frame and offset reset on
                // every call.
                if (Popup.instance.dialog == null) {
                    Popup.instance.dialog = new GameVars((byte) 0, 0, xp, yp, contentWidth, contentHeight);
                    Popup.instance.dialog.alignment = 2;
                }
                Popup.instance.dialog.setOffset(xOffset, yOffset);
                Popup.instance.dialog.setFrame(xp, yp, contentWidth, contentHeight);
                Popup.instance.dialog.dirty = false;
                switch (dialogType) {
                    case 0:
                        // Half the difference between arenaHeight and the dialog's content height,
                        // so 60 and 40 give 10.
                        padding = (Popup.instance.arenaHeight - Popup.instance.dialog.contentHeight) / 2;
                        margin = 0;
                        break;

                    case 1:
                        padding = 9;
                        margin = 9;
                        break;

                }
                Popup.instance.dialog.layoutContent(padding, margin);
                Popup.instance.dialog.showDialog(dialogText, (byte) -1, true);
        }

        // Runs a small drawing script from the data stream: each command sets a color,
        // moves a coordinate register or fills a rectangle.
        public static final void drawScript(int x, int y, int w, int h, byte cmdType, int cmdData) {
                Graphics g = Renderer.getGraphics();
                // recordIndexes is overwritten here and by every colour lookup, so callers that
                // set it for their own lookup must do so after any drawScript call.
                scriptRegisters[0] = 0;
                scriptRegisters[1] = 0;
                scriptRegisters[2] = w - 1;
                scriptRegisters[3] = h - 1;
                recordIndexes[0] = cmdType;
                recordIndexes[1] = 0;
                skipRecords(GameScreen.dataTable, 1, 4081, 2);
                // Stepping back two bytes reaches group cmdType's length short. The loop below
                // runs until the bytes read since that short, the short included, reach that
                // length.
                GameScreen.dataTable.seek(GameScreen.dataTable.position - 2);
                int startPos = GameScreen.dataTable.position;
                short size = GameScreen.dataTable.readShort();
                while (GameScreen.dataTable.position - startPos < size) {
                    // Opcode 0 sets a colour, 1 adds a signed byte to a register, 2 fills between
                    // two register points inclusive, and 3 fills a fixed size at a register point.
                    // Any other opcode reads only its own byte.
                    switch(GameScreen.dataTable.readByte()) {
                        case 0:
                            byte colorIndex = GameScreen.dataTable.readByte();
                            int scriptPosition = GameScreen.dataTable.position;
                            // skipRecords overwrites recordIndexes, so the color lookup sets both
                            // indices here: group cmdData, entry colorIndex, with 4-byte records
                            // holding the RGB int. The script position is saved and restored
                            // around the lookup.
                            recordIndexes[0] = (short) cmdData;
                            recordIndexes[1] = colorIndex;
                            skipRecords(GameScreen.dataTable, 4, 6655, 2);
                            g.setColor(GameScreen.dataTable.readInt());
                            GameScreen.dataTable.seek(scriptPosition);
                            break;
                        case 1:
                            byte registerIndex = GameScreen.dataTable.readByte();
                            byte delta = GameScreen.dataTable.readByte();
                            scriptRegisters[registerIndex] += delta;
                            break;
                        case 2:
                            byte xp1 = GameScreen.dataTable.readByte();
                            byte yp1 = GameScreen.dataTable.readByte();
                            byte xp2 = GameScreen.dataTable.readByte();
                            byte yp2 = GameScreen.dataTable.readByte();
                            // With registers 0, 0, 25, 25 from a 26 by 26 call, opcode 2 with
                            // operands 0, 1, 2, 3 fills all 26 by 26 pixels.
                            g.fillRect(x + scriptRegisters[xp1], y + scriptRegisters[yp1], scriptRegisters[xp2] - scriptRegisters[xp1] + 1, scriptRegisters[yp2] - scriptRegisters[yp1] + 1);
                            break;
                        case 3:
                            byte xParam = GameScreen.dataTable.readByte();
                            byte yParam = GameScreen.dataTable.readByte();
                            byte wParam = GameScreen.dataTable.readByte();
                            byte hParam = GameScreen.dataTable.readByte();
                            g.fillRect(x + scriptRegisters[xParam], y + scriptRegisters[yParam], wParam, hParam);
                            break;
                    }
                }
        }

        public static void createBandImage() {
                if (bandImage != null) {
                    return;
                }
                // Top half: black bands of rising alpha; bottom half: the same bands in white.
                int[] pixels = new int[4096];
                // i steps 4 rows at a time, and j covers 128 pixels, which is 4 rows of 32, so
                // each pass fills one band. Alpha is 8 + 4i, from 8 for the first band to 248 for
                // the sixteenth; the white half starts 64 rows down.
                for (int i = 0; i < 64; i += 4) {
                    for (int j = 0; j < 128; j++) {
                        pixels[j + (i << 5)] = 8 + (i << 2) << 24;
                        pixels[j + 2048 + (i << 5)] = 8 + (i << 2) << 24 | 0xffffff;
                    }
                }
                // Stored as a 32 by 128 image with alpha. It is built only once, until resetState
                // frees it.
                bandImage = ResourceCache.storeObject(Image.createRGBImage(pixels, 32, 128, true));
        }

        public static void resetState() {
                // Clears the animation and frees the band image; the next startAnim builds it
                // again.
                animId = -1;
                animFrame = -1;
                elapsedTicks = 0;
                stepDivisor = 0;
                if (bandImage != null) {
                    bandImage = ResourceCache.release(bandImage.index);
                }
        }

        public static final void drawTiles(int yMin, int yMax) {
                int width = ((Image) bandImage.data).getWidth();
                // Fills rows yMin to yMax in 4-pixel strips, each 32-pixel band tile repeated
                // across the screen.
                for (int i = yMin; i < yMax; i += 4) {
                    for (int j = 0; j < GameScreen.screenWidth; j += width) {
                        // Each band is 4 rows high, so animFrame selects the band: 0 to 15 are
                        // black and 16 to 31 white. animFrame must be at least 0 and bandImage
                        // must exist, which startAnim ensures.
                        Renderer.drawFrameRegion(bandImage, 0, animFrame << 2, width, 4, 0, j, i);
                    }
                }
        }

        public static final void startAnim(byte actionId, int duration) {
                animId = actionId;
                // Each entry has two bytes at 3867 + 2 * id: start band, then end band.
                GameScreen.dataTable.seek(3867 + (animId << 1));
                startFrame = GameScreen.dataTable.readByte();
                endFrame = GameScreen.dataTable.readByte();
                animFrame = startFrame;
                // With duration 1000 this is 67, so the band moves one step per 67 ticks; duration
                // 300 gives 21.
                stepDivisor = duration / 15 + 1;
                elapsedTicks = 0;
                createBandImage();
        }

        public static final void updateAnim() {
                if (animId == -1) {
                    return;
                }
                elapsedTicks += GameUtil.frameDelta;
                // The end band is shown for one call. The next call clears the animation, sets
                // GameLoopCanvas.maxCatchUpSteps to 10, and frees the band image.
                if (animFrame == endFrame) {
                    animFrame = -1;
                    animId = -1;
                    elapsedTicks = 0;
                    GameLoopCanvas.maxCatchUpSteps = 10;
                    resetState();
                } else {
                    if (startFrame > endFrame) {
                        // Bands may run down or up. With start 0, divisor 67 and 200 ticks, the
                        // band is 2, and it is clamped at the end band.
                        animFrame = (byte) (startFrame - elapsedTicks / stepDivisor);
                        if (animFrame < endFrame) {
                            animFrame = endFrame;
                        }
                    } else {
                        animFrame = (byte) (startFrame + elapsedTicks / stepDivisor);
                        if (animFrame > endFrame) {
                            animFrame = endFrame;
                        }
                    }
                }
                GameScreen.needsRepaint = true;
        }

        /**
         * Positions is at one record inside a length-prefixed nested table at offset, using
         * recordIndexes[0..levels-1] as the index for each level, so callers must fill those slots
         * first. Each level's 2-byte count header is skipped before descending. With levels 2,
         * recordSize 4 and indices {1, 2}, it passes group 0 (2 + 4 * its count bytes), skips
         * group 1's header and lands 8 bytes into group 1.
         */
        public static void skipRecords(ByteStream is, int recordSize, int offset, int levels) {
                int ptr = offset;
                for (byte i = 0; i < levels; i++) {
                    is.seek(ptr + 2);
                    ptr = skipNested(is, recordIndexes[i], levels - i, recordSize);
                }
                is.seek(ptr);
        }

        /**
         * Returns the offset after count groups. Above level 1, each group is a count short plus
         * its nested groups, and an empty group is just its short; at level 1, the groups are
         * fixed-size records.
         */
        private static int skipNested(ByteStream is, int count, int level, int recordSize) {
                int start = is.position;
                if (level > 1) {
                    for (short i = 0; i < count; i++) {
                        int nestedCount = is.readShort();
                        start += 2;
                        if (nestedCount > 0) {
                            start = skipNested(is, nestedCount, level - 1, recordSize);
                            is.seek(start);
                        }
                    }
                } else {
                    start += count * recordSize;
                }
                return start;
        }

        /**
         * The read helpers share one form: offset -1 reads at the current position, and any other
         * offset is sought first. A length short of 0 returns null rather than an empty array, and
         * nested tables read each row from where the previous row ended.
         */
        public static short[][] readShortTable(ByteStream is, int offset) {
                short[][] table = null;
                if (offset != -1) {
                    is.seek(offset);
                }
                short len = 0;
                if ((len = is.readShort()) != 0) {
                    table = new short[len][];
                    for (short i = 0; i < len; i++) {
                        table[i] = readShortArray(is, -1);
                    }
                }
                return table;
        }

        /**
         * A count short, then that many byte tables.
         */
        public static byte[][][] readByteCube(ByteStream is, int offset) {
                byte[][][] array = null;
                if (offset != -1) {
                    is.seek(offset);
                }
                short len = 0;
                if ((len = is.readShort()) != 0) {
                    array = new byte[len][][];
                    for (short i = 0; i < len; i++) {
                        array[i] = readByteTable(is, -1);
                    }
                }
                return array;
        }

        public static byte[][] readByteTable(ByteStream is, int offset) {
                byte[][] table = null;
                if (offset != -1) {
                    is.seek(offset);
                }
                short len = 0;
                if ((len = is.readShort()) != 0) {
                    table = new byte[len][];
                    for (short i = 0; i < len; i++) {
                        table[i] = readByteArray(is, -1);
                    }
                }
                return table;
        }

        public static byte[] readByteArray(ByteStream is, int offset) {
                byte[] array = null;
                if (offset != -1) {
                    is.seek(offset);
                }
                short len = 0;
                if ((len = is.readShort()) != 0) {
                    array = new byte[len];
                    for (short i = 0; i < len; i++) {
                        array[i] = is.readByte();
                    }
                }
                return array;
        }

        public static short[] readShortArray(ByteStream is, int offset) {
                short[] array = null;
                if (offset != -1) {
                    is.seek(offset);
                }
                short len = 0;
                if ((len = is.readShort()) != 0) {
                    array = new short[len];
                    for (short i = 0; i < len; i++) {
                        array[i] = is.readShort();
                    }
                }
                return array;
        }

        /**
         * Same layout as the other arrays, with four-byte values.
         */
        public static int[] readIntArray(ByteStream is, int offset) {
                int[] array = null;
                if (offset != -1) {
                    is.seek(offset);
                }
                short len = 0;
                if ((len = is.readShort()) != 0) {
                    array = new int[len];
                    for (short i = 0; i < len; i++) {
                        array[i] = is.readInt();
                    }
                }
                return array;
        }

        public static byte readSelectedByte() {
                int savedPosition = GameScreen.dataTable.position;
                // Byte i of the table at 3435 is chosen by the first set flag bit 17 + i; with
                // none set, the result is 20. The stream position is restored for the caller.
                byte value = 20;
                GameScreen.dataTable.seek(3435);
                short count = GameScreen.dataTable.readShort();
                for (byte i = 0; i < count; i++) {
                    if (GameUtil.getBit(GameScreen.flagBuffer, i + 17)) {
                        GameScreen.dataTable.seek(3435 + i + 2);
                        value = GameScreen.dataTable.readByte();
                        break;
                    }
                }
                GameScreen.dataTable.seek(savedPosition);
                return value;
        }

        public static String getLabelText(byte slot, boolean leaf) {
                int savedPosition = GameScreen.dataTable.position;
                String text = null;
                // Slot 1 gives the player's name, or string 2173 when iconVariant is above 0 and
                // leaf is false. Other slots read a string offset from 3445 + 2 * (slot + 1), so
                // slot 0 reads 3447.
                if (slot == 1) {
                    if (GameVars.iconVariant > 0 && !leaf) {
                        text = loadString(2173);
                    } else {
                        text = GameScreen.playerName;
                    }
                } else {
                    GameScreen.dataTable.seek(3445 + (slot + 1 << 1));
                    text = loadString(GameScreen.dataTable.readShort());
                }
                GameScreen.dataTable.seek(savedPosition);
                return text;
        }

        public static byte getSlotValue(byte slot) {
                int savedPosition = GameScreen.dataTable.position;
                // Three-byte records at 4013: a flag index, the value used when the flag is set,
                // and the value used when it is clear.
                GameScreen.dataTable.seek(4013 + slot * 3);
                int flagIndex = GameScreen.dataTable.readByte();
                // When the flag is not set, the first of the two values is skipped.
                if (!GameUtil.getBit(GameScreen.flagBuffer, flagIndex)) {
                    GameScreen.dataTable.readByte();
                }
                byte result = GameScreen.dataTable.readByte();
                GameScreen.dataTable.seek(savedPosition);
                return result;
        }

        public static String getHintText(byte index) {
                return readStringAt(GameScreen.dataTable, (short) 7605, index);
        }

        public static String getHelpText(byte index) {
                return readStringAt(GameScreen.dataTable, (short) 7801, index);
        }

        private static String readStringAt(ByteStream is, short tableOffset, byte index) {
                if (index < 0) {
                    index = 0;
                }
                // Entries follow a leading count short: index 3 at 7605 reads the offset at 7613.
                is.seek(tableOffset + (index << 1) + 2);
                return loadString(is.readShort());
        }

        // Decodes a string and replaces each "$K" + direction letter with its key digit.
        public static String loadString(int offset) {
                // Reads from GameScreen.textSlot's stream, starting one byte past offset.
                ((ByteStream) GameScreen.textSlot.data).seek(offset + 1);
                StringBuffer sb = GameUtil.decodeText((ByteStream) GameScreen.textSlot.data, null);
                char[] dest = null;
                char c;
                int resetEscape = 0;
                escapeState = 0;
                // "press $KU" becomes "press 2": at 'U' the three escape characters are deleted
                // from i - 2, the digit goes in at i - 2, and the scan goes on after it. A '$'
                // followed by anything other than 'K', or "$K" followed by another letter, is left
                // as it is.
                for (int i = 0; i < sb.length(); i++) {
                    if ((c = sb.charAt(i)) == '$') {
                        escapeState = 1;
                    } else if (c == 'K' && escapeState == 1) {
                        escapeState = 2;
                    } else if (c == 'U' && escapeState == 2) {
                        dest = keyCharsU;
                        resetEscape = 2;
                    } else if (c == 'D' && escapeState == 2) {
                        dest = keyCharsD;
                        resetEscape = 2;
                    } else if (c == 'L' && escapeState == 2) {
                        dest = keyCharsL;
                        resetEscape = 2;
                    } else if (c == 'R' && escapeState == 2) {
                        dest = keyCharsR;
                        resetEscape = 2;
                    } else if (c == 'S' && escapeState == 2) {
                        dest = keyCharsS;
                        resetEscape = 2;
                    } else if (c == 'M' && escapeState == 2) {
                        dest = keyCharsM;
                        resetEscape = 2;
                    } else {
                        escapeState = 0;
                    }
                    if (dest != null) {
                        // i -= resetEscape runs before the end index is computed, so the end index
                        // is the original i + 1.
                        sb.delete(i -= resetEscape, i + resetEscape + 1);
                        sb.insert(i, dest);
                        dest = null;
                        escapeState = 0;
                    }
                }
                return sb.toString();
        }

        public static String replaceSubstring(String s, String oldString, String newString) {
                // Every search starts again at index 0, so oldString must be non-empty and must
                // not occur in newString, or the loop never ends. "a-b-c" with "-" and "+" gives
                // "a+b+c".
                int i = s.indexOf(oldString);
                while (i != -1) {
                    s = s.substring(0, i) + newString + s.substring(i + oldString.length(), s.length());
                    i = s.indexOf(oldString);
                }
                return s;
        }

        public static void drawOverlays() {
                if (GameScreen.isStepShown()) {
                    // Runs when no animation is active and either the screen code is at most 0
                    // and outside -19 to -15, or flag 72 or 73 is set. A code of -16 passes
                    // regardless of animation.
                    if ((animFrame == -1 && ((GameScreen.screenCode > -15 || GameScreen.screenCode < -19) && GameScreen.screenCode <= 0 || GameScreen.hasFlag((byte) 72) || GameScreen.hasFlag((byte) 73)) && animFrame == -1 || GameScreen.screenCode == -16)) {
                        // Only the first set step flag other than 16, 17 and 18 is handled, and
                        // the method returns after it.
                        for (byte i = 0; i < GameScreen.stepTexts.length; i++) {
                            if (GameScreen.hasFlag(i) && i != 16 && i != 17 && i != 18) {
                                    Graphics g = Renderer.getGraphics();
                                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                                    // The popup for the flag is opened if none exists.
                                    if (GameController.popupView == null) {
                                                showScreen(i);
                                    }
                                    // Flag 7 is not repainted for cardRowDrawn alone.
                                    if (GameScreen.redrawAll || (Popup.cardRowDrawn && i != 7) || Popup.blinkPanelDrawn || GameScreen.forceDialog) {
                                                GameController.popupView.dirty = true;
                                                GameController.popupView.paint(g);
                                    }
                                    if (i == 10 && GameScreen.redrawAll) {
                                                Graphics g2 = Renderer.getGraphics();
                                                // Eight icons load once and stay loaded; the top row
                                                // uses icons 0 to 3 and the bottom row icons 4 to 7.
                                                if (GameScreen.iconImages == null) {
                                                    GameScreen.iconImages = new Slot[8];
                                                        GameScreen.iconImages[0] = ResourceCache.loadByKey((short) 14346, 1);
                                                    GameScreen.iconImages[1] = ResourceCache.loadByKey((short) 14347, 1);
                                                    GameScreen.iconImages[2] = ResourceCache.loadByKey((short) 14348, 1);
                                                    GameScreen.iconImages[3] = ResourceCache.loadByKey((short) 14349, 1);
                                                    GameScreen.iconImages[4] = ResourceCache.loadByKey((short) 14350, 1);
                                                    GameScreen.iconImages[5] = ResourceCache.loadByKey((short) 14351, 1);
                                                    GameScreen.iconImages[6] = ResourceCache.loadByKey((short) 14352, 1);
                                                    GameScreen.iconImages[7] = ResourceCache.loadByKey((short) 14353, 1);
                                                }
                                                // The text view is built once per step and freed by
                                                // releaseResources when the step changes.
                                                if (GameScreen.overlays == null) {
                                                    GameScreen.overlays = new GameVars[1];
                                                    int k = 0;
                                                    int xStart = GameController.popupView.left + 20;
                                                    // Places the text below both icon rows: 32 px below
                                                    // contentTop, plus the top icon height, 3 px, the
                                                    // bottom icon height and 9 px.
                                                    int yStart = GameController.popupView.contentTop + 32 + ((Image) GameScreen.iconImages[k].data).getHeight() + 3 + ((Image) GameScreen.iconImages[k + (GameScreen.iconImages.length >> 1)].data).getHeight() + 9;
                                                    int right = GameController.popupView.right - 10;
                                                    GameScreen.overlays[k] = createButton(xStart, yStart, right);
                                                    GameScreen.overlays[k++].showDialog(loadString(2716), (byte) -1, true);
                                                }
                                                // Top icons are 6 pixels apart starting at left + 9;
                                                // bottom icons are 8 pixels apart starting at left +
                                                // 10, 6 pixels under the top row.
                                                for (int j = 0; j < GameScreen.iconImages.length >> 1; j++) {
                                                        Renderer.drawFrameRegion(GameScreen.iconImages[j], 0, 0, ((Image) GameScreen.iconImages[j].data).getWidth(), ((Image) GameScreen.iconImages[j].data).getHeight(), 0, 9 + (GameController.popupView.left + (j * (6 + ((Image) GameScreen.iconImages[j].data).getWidth()))), (GameController.popupView.contentTop + 16) + 32);
                                                        Renderer.drawFrameRegion(GameScreen.iconImages[j + 4], 0, 0, ((Image) GameScreen.iconImages[j + 4].data).getWidth(), ((Image) GameScreen.iconImages[j + 4].data).getHeight(), 0, 10 + (GameController.popupView.left + (j * (8 + ((Image) GameScreen.iconImages[j + 4].data).getWidth()))), ((GameController.popupView.contentTop + 16) + 32 + ((Image) GameScreen.iconImages[j].data).getHeight()) + 6);
                                                }
                                                GameScreen.overlays[0].paintRows(g2, 0, false);
                                                Renderer.drawFrameRegion(Popup.instance.buttonG, 0, 0, ((Image) Popup.instance.buttonG.data).getWidth(), ((Image) Popup.instance.buttonG.data).getHeight(), 0, 6 + (GameController.popupView.left), ((GameController.popupView.contentTop + 16) + 32 + ((Image) GameScreen.iconImages[0].data).getHeight() + ((Image) GameScreen.iconImages[0 + (GameScreen.iconImages.length >> 1)].data).getHeight()) + 20);
                                    }
                                    if (i == 7) {
                                        // Flag 7 blinks. On even phases a bar-coloured box covers
                                        // 57 by 8 pixels at (19, 10); on odd phases Popup bits 4
                                        // and 5 are set instead.
                                        if (((System.currentTimeMillis() - GameScreen.idleMillis) / GameScreen.blinkPeriod) % 2L == 0L) {
                                            drawScript(19, 10, 57, 8, (byte) 3, 2);
                                        } else {
                                            GameUtil.setBit(Popup.instance.flagBits, 4, true);
                                            GameUtil.setBit(Popup.instance.flagBits, 5, true);
                                        }
                                    }
                                    if (i == 62 && (GameScreen.redrawAll || Popup.cardRowDrawn || Popup.blinkPanelDrawn || GameScreen.forceDialog)) {
                                        // Three label views 14 pixels apart, built once for this
                                        // step.
                                        if (GameScreen.overlays == null) {
                                                    GameScreen.overlays = new GameVars[3];
                                                    int k = 0;
                                                    int xStart = GameController.popupView.left + 7;
                                                    int yStart = GameController.popupView.contentTop + 26 + 13;
                                                    int right = GameController.popupView.right - 20;
                                                    GameScreen.overlays[k] = createButton(xStart, yStart, right);
                                                    GameScreen.overlays[k++].showDialog(loadString(4690), (byte) -1, true);
                                                    yStart += 14;
                                                    GameScreen.overlays[k] = createButton(xStart, yStart, right);
                                                    GameScreen.overlays[k++].showDialog(loadString(4694), (byte) -1, true);
                                                    yStart += 14;
                                                    GameScreen.overlays[k] = createButton(xStart, yStart, right);
                                                    GameScreen.overlays[k].showDialog(loadString(4698), (byte) -1, true);
                                        }
                                        Graphics g2 = Renderer.getGraphics();
                                        GameScreen.overlays[0].paintRows(g2, 0, false);
                                        GameScreen.overlays[1].paintRows(g2, 0, false);
                                        GameScreen.overlays[2].paintRows(g2, 0, false);
                                        // playerStats[0][15] is set to 40, 60 and 80 for the three
                                        // bars, then given back the value kept here.
                                        short savedMeter = Popup.instance.playerStats[0][15];
                                        Popup.instance.playerStats[0][15] = 40;
                                        int x = GameController.popupView.left + 21 + Renderer.measureText(GameScreen.overlays[2].textChars, 0, 7);
                                        int y = GameController.popupView.contentTop + 54;
                                        y--;
                                        // bothBars false hides the right bar, so each row shows
                                        // only the left bar, with two, three and four full ticks.
                                        drawSlotBar(x, y, true, false);
                                        Popup.instance.playerStats[0][15] = (short) (Popup.instance.playerStats[0][15] + 20);
                                        y += 14;
                                        drawSlotBar(x, y, true, false);
                                        Popup.instance.playerStats[0][15] = (short) (Popup.instance.playerStats[0][15] + 20);
                                        y += 14;
                                        drawSlotBar(x, y, true, false);
                                        Popup.instance.playerStats[0][15] = savedMeter;
                                    }
                                    if (i == 58) {
                                        // Both icons are built once at energy level 3, one lit and
                                        // one unlit.
                                        if (GameScreen.iconOn == null) {
                                                    GameScreen.iconOn = buildIcon((byte) 1, (byte) 3, true);
                                                    GameScreen.iconOff = buildIcon((byte) 1, (byte) 3, false);
                                        }
                                        // Subtraction binds before the shift, so the icon is
                                        // centred at (screenWidth - width) / 2.
                                        int xp = GameScreen.screenWidth - ((Image) GameScreen.iconOn.data).getWidth() >> 1;
                                        int yp = GameController.popupView.contentTop + 26 + 26 + 13;
                                        boolean show = updateBlinkState(System.currentTimeMillis(), true, false);
                                        if (GameScreen.hasOption((byte) 51)) {
                                            if (show && Popup.blinkIconDirty) {
                                                        drawButton(GameScreen.iconOn, xp, yp);
                                            } else if (Popup.blinkIconDirty) {
                                                        drawButton(GameScreen.iconOff, xp, yp);
                                            }
                                        }
                                        // blinkIconDirty is cleared while a step is shown,
                                        // and the button is drawn only while it is set.
                                        if (GameScreen.isStepShown()) {
                                                    Popup.blinkIconDirty = false;
                                        }
                                    }
                                    // iconOn must already exist from the flag-58 branch. Setting
                                    // option 52 stops this redraw on later calls unless
                                    // redrawAll is set.
                                    if (i == 59 && (GameScreen.redrawAll || !GameScreen.hasOption((byte) 52))) {
                                        int xp = GameScreen.screenWidth - ((Image) GameScreen.iconOn.data).getWidth() >> 1;
                                        int yp = GameController.popupView.contentTop + 26 + 26 + 13;
                                        drawScript(xp - 3, yp - 3, 26, 26, (byte) 13, 10);
                                        Renderer.drawImage(GameScreen.iconOn, xp, yp);
                                        Renderer.drawImage(Popup.instance.buttonH, xp + ((Image) GameScreen.iconOn.data).getWidth() - 3, yp + (((Image) GameScreen.iconOn.data).getHeight() - ((Image) Popup.instance.buttonG.data).getHeight() >> 1));
                                        GameScreen.setOption((byte) 52, true);
                                    }
                                    // The one-shot redraw reasons are cleared only after a flag
                                    // was drawn.
                                    Popup.cardRowDrawn = false;
                                    Popup.blinkPanelDrawn = false;
                                    GameScreen.forceDialog = false;
                                    return;
                            }
                        }
                    }
                }
        }

        private static void drawButton(Slot button, int xp, int yp) {
                drawScript(xp - 3, yp - 3, 26, 26, (byte) 13, 10);
                Renderer.drawImage(button, xp, yp);
        }

        private static GameVars createButton(int xStart, int yStart, int right) {
                return new GameVars((byte) 0, 0, xStart, yStart, right, 70);
        }

        public static void setSlots() {
                setSlot((byte) 1);
                setSlot((byte) 2);
                setSlot((byte) 0);
                setSlot((byte) 3);
        }

    /** Input handler — validates input state then dispatches flag-based transitions via showScreen. */
    public static boolean processInput(final int flags) {
        // Input is ignored unless a popup step is shown and animFrame is -1. Because && binds
        // tighter than ||, the keys 0x20000, 0x100000 and 0x80000, screen codes -19 to -15 and
        // any positive screen code are blocked only while neither flag 72 nor 73 is set.
        if (!GameScreen.isStepShown() || animFrame != -1 || ((flags & 0x20000) != 0 || (flags & 0x100000) != 0 || (flags & 0x80000) != 0 || (GameScreen.screenCode <= -15 && GameScreen.screenCode >= -19) || GameScreen.screenCode > 0) && (!GameScreen.hasFlag((byte) 72) && !GameScreen.hasFlag((byte) 73))) {
            return false;
        }
        byte step = 2;
        // Steps are scanned from 2. The first set flag decides, and true is returned for it even
        // when the key matches no branch, so the input is used up.
        while (step < GameScreen.stepTexts.length) {
            if (!GameScreen.hasFlag(step)) {
                ++step;
            }
            else {
                // While any slot is flagged, Popup bits 1 and 11 are raised first.
                if (Popup.instance != null && Painter.flagSet) {
                    GameUtil.setBit(Popup.instance.flagBits, 1, true);
                    GameUtil.setBit(Popup.instance.flagBits, 11, true);
                }
                // Dismiss keys: 0x4000 closes steps 8, 11 and 50, 0x8000 closes 16 and 17, and
                // 0x1000 closes 5 and 18. The step's overlays are freed and its flag cleared
                // without opening a next step; closing step 5 also repaints the display and clears
                // option 10.
                if ((step == 8 && (flags & 0x4000) != 0) || (step == 11 && (flags & 0x4000) != 0) || ((step == 16 || step == 17) && (flags & 0x8000) != 0) || (step == 18 && (flags & 0x1000) != 0) || (step == 5 && (flags & 0x1000) != 0) || (step == 50 && (flags & 0x4000) != 0)) {
                    if (step == 16) {
                        GameUtil.setBit(Popup.instance.flagBits, 12, true);
                        GameUtil.setBit(Popup.instance.flagBits, 9, true);
                    }
                    releaseResources();
                    GameScreen.setFlag(step, false);
                    if (step == 5 && (flags & 0x1000) != 0) {
                        GameScreen.instance.display.paint(Renderer.getGraphics());
                        GameScreen.setOption((byte) 10, false);
                    }
                    break;
                }
                // Step 20 closes on 0x2 or 0x40000, clearing the counter and attack labels and the
                // idle timer.
                if (step == 20 && ((flags & 0x2) != 0 || (flags & 0x40000) != 0)) {
                    Popup.instance.counterLabelShown = false;
                    Popup.instance.attacked = false;
                    GameUtil.setBit(Popup.instance.flagBits, 7, true);
                    GameScreen.setOption((byte) 15, true);
                    GameScreen.idleMillis = 0L;
                    GameScreen.needsRepaint = true;
                    GameScreen.redrawAll = true;
                    GameScreen.setFlag(step, false);
                    break;
                }
                // 0x10000 advances every other step.
                if ((flags & 0x10000) != 0 && step != 5 && step != 8 && step != 11 && step != 16 && step != 17 && step != 18 && step != 20 && step != 50) {
                    if (step == 73) {
                        GameScreen.repaintBits |= 0x20;
                        GameScreen.repaintBits |= 0x2;
                        GameScreen.repaintBits = Byte.MAX_VALUE;
                        GameScreen.needsRepaint = true;
                    }
                    if (step == 35) {
                        GameScreen.redrawAll = true;
                    }
                    // With no flag after this one the run is at its end, so the middle button goes
                    // to 6 for step 66, 0 for step 67 and 8 otherwise.
                    if (step < GameScreen.stepTexts.length && !GameScreen.hasFlag((byte) (step + 1))) {
                        GameScreen.bottomBarDirty = true;
                        GameScreen.buttonStates[1] = ((step != 66) ? ((step == 67) ? (byte) 0 : (byte) 8) : (byte) 6);
                    }
                    if (step == 72) {
                        GameScreen.buttonStates[2] = 2;
                        GameScreen.buttonStates[1] = 9;
                        GameScreen.redrawAll = true;
                    }
                    if (step == 33) {
                        GameScreen.buttonStates[0] = 1;
                        for (byte i = 0; i < 2; ++i) {
                            Popup.instance.hasAction[i] = false;
                            Popup.instance.isDown[i] = false;
                        }
                    }
                    GameScreen.setFlag(step, false);
                    releaseResources();
                    if (step == 71) {
                        GameScreen.instance.levelComplete = true;
                        GameScreen.forceRedraw = true;
                        GameScreen.bottomBarDirty = true;
                        GameScreen.layerTop.forceRedraw = true;
                        GameScreen.centerPlayer.forceRedraw = true;
                        GameScreen.centerPanel.forceRedraw = true;
                        GameScreen.buttonStates[1] = 6;
                        if (GameController.popupView != null) {
                            GameController.popupView.dispose();
                            GameController.popupView = null;
                        }
                    }
                    // The idle timer restarts for every step except 54.
                    if (step != 54) {
                        GameScreen.idleMillis = 0L;
                    }
                    // A run set up by showScreen keeps its popup, and the next flag's text is
                    // shown in it. Step 35 also refreshes the list view's selected item.
                    if (GameScreen.hasFlag((byte) (step + 1))) {
                        if (step + 1 == 35) {
                            GameController.popupView.showDialog(Painter.loadString(GameScreen.stepTexts[step + 1]), (byte) (-1), true);
                            GameController.listView.showDialog(GameController.listView.items[GameController.listView.selected], (byte) 1, true);
                            GameScreen.redrawAll = true;
                        }
                        else {
                            GameController.popupView.showDialog(Painter.loadString(GameScreen.stepTexts[step + 1]), (byte) (-1), true);
                        }
                    }
                    if (step == 30) {
                        layoutMenu(1, 0, -20, 50, 8, -6);
                        GameScreen.buttonStates[1] = 6;
                    }
                    else if (step == 32) {
                        layoutMenu(1, 0, -20, 5, 8, -6);
                    }
                    if (step == 57) {
                        GameScreen.setOption((byte) 51, true);
                    }
                    if (step == 58) {
                        GameScreen.setOption((byte) 51, false);
                    }
                    if (Popup.instance != null) {
                        GameUtil.setBit(Popup.instance.flagBits, 8, true);
                    }
                    // These steps chain: closing one opens showScreen(step + 1). Steps 14 and 15
                    // also raise Popup bits 9 and 12.
                    if (step == 6 || step == 7 || step == 9 || step == 13 || step == 14 || step == 15 || step == 10 || step == 19 || step == 61 || step == 56 || step == 57 || step == 58 || step == 59 || step == 42 || step == 45 || step == 46) {
                        if (step == 14 || step == 15) {
                            GameUtil.setBit(Popup.instance.flagBits, 9, true);
                            GameUtil.setBit(Popup.instance.flagBits, 12, true);
                        }
                        showScreen(step + 1);
                    }
                    if (step == 61) {
                        Popup.blinkIconDirty = true;
                    }
                    if (step == 2) {
                        setSlotFlag((byte) 0, true);
                    }
                    else if (step == 3) {
                        setSlotFlag((byte) 3, true);
                    }
                    if (step == 4) {
                        GameScreen.buttonStates[1] = 8;
                        GameScreen.bottomBarDirty = true;
                        setSlotFlag((byte) 0, true);
                    }
                    else if (step == 10) {
                        GameScreen.setOption((byte) 8, true);
                    }
                    else if (step == 19) {
                        Popup.instance.counterLabelShown = true;
                        Popup.instance.attacked = true;
                    }
                    else if (step == 12) {
                        // Step 12 fills rows 4 to 6 with fixed entries and queues a pair of zeros
                        // on the active side before the name input resets.
                        buttonLayout[4][0] = 1;
                        buttonLayout[4][1] = 1;
                        buttonLayout[5][0] = 1;
                        buttonLayout[5][1] = 1;
                        buttonLayout[6][0] = 0;
                        buttonLayout[6][1] = 0;
                        Popup.instance.actionQueues[Popup.instance.activeSide].addElement(new Byte((byte) 0));
                        Popup.instance.actionQueues[Popup.instance.activeSide].addElement(new Byte((byte) 0));
                        resetNameInput();
                    }
                    if (step == 28 || step == 27) {
                        Popup.blinkIconDirty = true;
                    }
                    // Step 22 opens 23, and step 23 opens 24 after disposing its own popup, so
                    // showScreen builds a new one.
                    if (step == 22) {
                        GameScreen.setOption((byte) 19, true);
                        showScreen(23);
                    }
                    if (step == 23) {
                        GameController.popupView.dispose();
                        GameController.popupView = null;
                        GameScreen.setOption((byte) 20, true);
                        showScreen(24);
                    }
                    if (step >= 24 && step < 29) {
                        // At most one of options 21 to 25 ends up set: the one for this step, and
                        // only if it was clear. Closing step 25 with option 22 clear sets 22 and
                        // clears the others.
                        GameScreen.setOption((byte) 21, !GameScreen.hasOption((byte) 21) && step == 24);
                        GameScreen.setOption((byte) 22, !GameScreen.hasOption((byte) 22) && step == 25);
                        GameScreen.setOption((byte) 23, !GameScreen.hasOption((byte) 23) && step == 26);
                        GameScreen.setOption((byte) 24, !GameScreen.hasOption((byte) 24) && step == 27);
                        GameScreen.setOption((byte) 25, !GameScreen.hasOption((byte) 25) && step == 28);
                        showScreen(step + 1);
                    }
                    if (step == 29) {
                        GameScreen.setOption((byte) 26, true);
                    }
                    // Only step 30 opens 32 here.
                    if ((step == 30 || step == 31) && step == 30) {
                        showScreen(32);
                    }
                    // Step 32 refills stat 2 from stat 3 for both players, sets state 49 unless
                    // count 0 or count 2 of side 0 is -1, then zeroes side 0's counts.
                    if (step == 32) {
                        GameScreen.setOption((byte) 29, true);
                        for (byte i = 0; i < 2; ++i) {
                            Popup.instance.playerStats[i][2] = Popup.instance.playerStats[i][3];
                        }
                        if (Popup.instance.counts[0][0] != -1 && Popup.instance.counts[0][2] != -1) {
                            Popup.instance.setState(49);
                        }
                        for (byte i = 0; i < 3; ++i) {
                            Popup.instance.counts[0][i] = 0;
                        }
                    }
                    if (step == 66 || step == 67 || step == 38) {
                        GameScreen.needsRepaint = true;
                        GameScreen.forceRedraw = true;
                        Popup.forcePanel = true;
                        GameScreen.centerPlayer.forceRedraw = true;
                        GameScreen.layerTop.forceRedraw = true;
                        GameScreen.centerPanel.forceRedraw = true;
                    }
                    if (step == 35) {
                        showScreen(GameScreen.resumeScreen);
                        GameScreen.buttonStates[1] = 7;
                    }
                    if (step == 38) {
                        GameScreen.instance.matchWon = true;
                        GameScreen.instance.handleAction((byte) (-102));
                    }
                    if (step == 39) {
                        GameScreen.repaintBits |= 0x7F;
                        GameScreen.buttonStates[1] = 7;
                    }
                    if (step == 55) {
                        GameScreen.setOption((byte) 49, false);
                        GameScreen.setOption((byte) 50, false);
                        GameUtil.setBit(Popup.instance.flagBits, 8, true);
                        // Re-centres the popup: baseY is half the screen height plus 1 and
                        // bottomRow is screenBottom - 12 - baseY. Example: screenHeight 208 gives
                        // baseY 105.
                        Popup.instance.baseY = (GameScreen.screenHeight >> 1) + 1;
                        Popup.instance.bottomRow = Popup.screenBottom - 11 - 1 - Popup.instance.baseY;
                        showScreen(56);
                    }
                    if (step == 62) {
                        Popup.instance.update(GameScreen.keyState);
                    }
                    if (Popup.instance != null) {
                        GameUtil.setBit(Popup.instance.flagBits, 8, true);
                    }
                    GameScreen.needsRepaint = true;
                    Popup.forcePanel = true;
                }
                if (Popup.instance != null && step != 52 && step != 53) {
                    // Blink while option 49 is on. The time since idleMillis divided by
                    // blinkPeriod gives a phase. Even phases put the popup back at the centre.
                    // Example: with 500 ms, 1200 ms elapsed is phase 2 and centres it.
                    if (GameScreen.hasOption((byte) 49) && GameScreen.idleMillis > 0L && (System.currentTimeMillis() - GameScreen.idleMillis) / GameScreen.blinkPeriod % 2L == 0L) {
                        if (Popup.instance.baseY != (GameScreen.screenHeight >> 1) + 1) {
                            GameUtil.setBit(Popup.instance.flagBits, 7, true);
                            GameUtil.setBit(Popup.instance.flagBits, 8, true);
                            Popup.instance.baseY = (GameScreen.screenHeight >> 1) + 1;
                            Popup.instance.bottomRow = Popup.screenBottom - 11 - 1 - Popup.instance.baseY;
                            GameScreen.setOption((byte) 50, false);
                        }
                    }
                    else if (GameScreen.hasOption((byte) 49) && !GameScreen.hasOption((byte) 50)) {
                        // With option 49 on and option 50 off, the popup moves up 10 rows once;
                        // option 50 marks it as moved until the centring branch clears it.
                        GameScreen.setOption((byte) 50, true);
                        Popup.instance.bottomRow += 10;
                        Popup.instance.baseY -= 10;
                        GameUtil.setBit(Popup.instance.flagBits, 7, true);
                    }
                    if (step == 19) {
                        Popup.instance.counterLabelShown = true;
                        Popup.instance.attacked = true;
                    }
                    // Steps 14 and 15 leave Popup bits 9 and 12 alone here.
                    if (step != 14 && step != 15) {
                        GameUtil.setBit(Popup.instance.flagBits, 12, true);
                        GameUtil.setBit(Popup.instance.flagBits, 9, true);
                    }
                    GameScreen.needsRepaint = true;
                }
                if (step == 20 || step == 40) {
                    GameScreen.bottomBarDirty = true;
                }
                return true;
            }
        }
        return false;
    }

    /** Creates (layout 0) or repositions (layout 1) the popup view relative to the screen size. */
    private static void layoutMenu(final int layout, final int left, final int top, final int extraHeight, final int topShift, final int heightShift) {
        // Sizes are percentages of the screen. x is 10% of the width plus left, y is 10% of the
        // height plus top, and the height is 40% of the height plus extraHeight. The width is the screen
        // width minus both x margins. Example: 240x320, layout 0 with (0, -20, 5, 8, -6) gives x
        // 24, y 12, width 192 and height 133, then y 20 and height 127.
        final int height = GameScreen.screenHeight * 40 / 100  + extraHeight;
        final int x = GameScreen.screenWidth * 10 / 100 + left;
        final int y = GameScreen.screenHeight * 10 / 100 + top;
        switch (layout) {
            case 0: {
                GameController.popupView = new GameVars((byte) 3, 0, x, y, GameScreen.screenWidth - (x << 1), height);
                break;
            }
            case 1: {
                // Layout 1 moves x by half of left and narrows by left plus its remainder: left -5
                // on a 240-pixel screen gives x 17 and width 208.
                GameController.popupView.setBounds(x + left / 2, y, GameScreen.screenWidth - (x << 1) - (left + left % 2), height);
                break;
            }
        }
        GameController.popupView.top += topShift;
        GameController.popupView.height += heightShift;
    }

    /** Reset the name-input step and regenerate the input display strings for the current popup. */
    public static void resetNameInput() {
        Popup.barValues[0] = 0;
        GameUtil.setBit(Popup.instance.flagBits, 9, true);
        GameUtil.setBit(Popup.instance.flagBits, 12, true);
        Popup.instance.hasSpecial = true;
        Popup.instance.labelLines[0] = Painter.loadString(942).toUpperCase().toCharArray();
        GameVars.setFonts(0, 6);
        // barValues[2] holds the pixel width of the upper-case label in the fonts just set.
        Popup.barValues[2] = Renderer.measureText(Popup.instance.labelLines[0], 0, Popup.instance.labelLines[0].length);
    }

    /** Disposes the overlay views drawOverlays built for the last step, so the next step builds its own. */
    private static void releaseResources() {
        if (GameScreen.overlays != null) {
            for (int i = 0; i < GameScreen.overlays.length; ++i) {
                GameScreen.overlays[i].dispose();
            }
            GameScreen.overlays = null;
        }
    }

    /** Opens the popup dialog for the given step and sets the matching flags and button states. */
    public static void showScreen(int step) {
        int customButtons = 0;
        // Overlays of the previous step are freed and a full redraw is requested before the new
        // popup is laid out.
        GameScreen.redrawAll = true;
        releaseResources();
        // Without a popup, most steps build a standard one; step 71 is built 10 pixels wider on
        // each side, and steps 36, 63 and 67 are 10 pixels shorter. Step 15 is always rebuilt. An
        // existing popup is resized for the step, and steps 23 and 14 get a 93-pixel bordered
        // panel along the bottom.
        if ((GameController.popupView == null && step != 36 && step != 63 && step != 67 && step != 71) || (step == 0 && GameController.popupView == null) || step == 15) {
            layoutMenu(0, 0, -20, 5, 8, -6);
        }
        else if (GameController.popupView == null && step == 71) {
            layoutMenu(0, -10, -20, 5, 4, -6);
        }
        else if (GameController.popupView == null && (step == 36 || step == 63 || step == 67)) {
            layoutMenu(0, 0, -20, -5, 8, -6);
        }
        else if (step == GameScreen.resumeScreen) {
            layoutMenu(0, 0, 0, 0, 0, 0);
        }
        else if (step == 7) {
            layoutMenu(1, 0, -5, -5, 8, -6);
        }
        else if (step == 8 || step == 21 || step == 12 || step == 11 || step == 20 || step == 39 || step == 41 || step == 42 || step == 44 || step == 45 || step == 52 || step == 53 || step == 0 || step == 48) {
            layoutMenu(1, 0, -20, 10, 8, -6);
        }
        else if (step == 10 || step == 19 || step == 50) {
            layoutMenu(1, 0, -20, 50, 8, -6);
        }
        else if (step == 36 || step == 63 || step == 67) {
            layoutMenu(1, 0, -20, -5, 8, -6);
        }
        else if (step == 23 || step == 14) {
            GameController.popupView = new GameVars((byte) 0, 0, 0, GameScreen.screenHeight - 93, GameScreen.screenWidth, 93);
            GameController.popupView.setHorizontalPadding(3, 14);
            GameController.popupView.layoutContent(12, 23);
            GameController.popupView.bordered = true;
        }
        else if (step == 34) {
            layoutMenu(0, 0, 15, 0, 0, 0);
        }
        else if (step == 62) {
            layoutMenu(1, -5, -20, 15, 8, -6);
        }
        byte dialogStyle = -1;
        if (step == 23 || step == 14) {
            dialogStyle = 6;
        }
        int extraFlags = 0;
        if (step == 0 || step == 63) {
            extraFlags = 3;
        }
        if (step == 36) {
            extraFlags = 2;
        }
        if (step == 12 || step == 32 || step == 34 || step == 54 || step == 69 || step == 48) {
            extraFlags = 1;
        }
        // Step 0 uses step 2's flags and text, then is treated as 0 again for the slot flags
        // below.
        if (step == 0) {
            step = 2;
        }
        if (step != GameScreen.resumeScreen) {
            // Flags step through step + extraFlags are set, e.g. step 36 sets 36 to 38, and
            // processInput walks such a run one flag per call. The resume screen sets no flag and
            // shows no text.
            for (int i = step; i < step + extraFlags + 1; ++i) {
                GameScreen.setFlag((byte) i, true);
            }
            GameController.popupView.showDialog(Painter.loadString(GameScreen.stepTexts[step]), dialogStyle, true);
        }
        if (step == 2) {
            step = 0;
        }
        // Slot flags raised for the step: slot 1 for steps 6, 56, 25 and 24; slot 2 for 6, 16, 17,
        // 57, 26 and 24; slot 0 for 6, 18 and 0; slot 3 for 6, 8, 11, 0, 50, 27 and 24.
        if (step == 6 || step == 56 || step == 25 || step == 24) {
            setSlotFlag((byte) 1, true);
        }
        if (step == 6 || step == 16 || step == 17 || step == 57 || step == 26 || step == 24) {
            if (step == 16 || step == 17) {
                if (step == 16) {
                    Popup.instance.hasAction[Popup.instance.otherSide] = false;
                    Popup.instance.isDown[Popup.instance.otherSide] = false;
                }
                GameUtil.setBit(Popup.instance.flagBits, 9, true);
                GameUtil.setBit(Popup.instance.flagBits, 12, true);
            }
            setSlotFlag((byte) 2, true);
        }
        if (step == 6 || step == 18 || step == 0) {
            setSlotFlag((byte) 0, true);
        }
        if (step == 6 || step == 8 || step == 11 || step == 0 || step == 50 || step == 27 || step == 24) {
            setSlotFlag((byte) 3, true);
        }
        if (step == 61 || step == 62) {
            // Steps 61 and 62 flag the slot of the key held: 0x8000 gives slot 2, 0x4000 gives
            // slot 3, and otherwise slot 1.
            setSlotFlag(((GameScreen.keyState & 0x8000) != 0) ? (byte) 2 : (((GameScreen.keyState & 0x4000) != 0) ? (byte) 3 : (byte) 1), true);
        }
        if (step == 8 || step == 11 || step == 16 || step == 17 || step == 18 || step == 20 || step == 50) {
            GameScreen.buttonStates[1] = 8;
            customButtons = 1;
        }
        // These steps restart the idle timer, which starts their blink.
        if (step == 20 || step == 40 || step == 54 || step == 58 || step >= 25 && step <= 27) {
            GameScreen.idleMillis = System.currentTimeMillis();
        }
        if (step == 31) {
            GameScreen.setOption((byte) 27, false);
            GameScreen.setOption((byte) 28, false);
            // Step 31 refills player 1's stat 10 from stat 9, moves to state 19 and sets the
            // action to 50.
            Popup.instance.playerStats[1][10] = Popup.instance.playerStats[1][9];
            Popup.instance.setState(19);
            GameScreen.setOption((byte) 17, false);
            Popup.instance.action = 50;
        }
        if (step == 54) {
            GameScreen.setOption((byte) 49, true);
        }
        if (step == 72) {
            GameScreen.buttonStates[2] = 0;
            GameScreen.redrawAll = true;
        }
        // Steps that did not pick a middle button state get 6.
        if (customButtons == 0) {
            GameScreen.buttonStates[1] = 6;
        }
        GameScreen.bottomBarDirty = true;
    }

    /** Builds a 20x20 icon: the base image plus four bar segments, filled up to the given level. */
    public static Slot buildIcon(final byte iconIndex, final byte energyLevel, final boolean bonusActive) {
        final Graphics graphics = Renderer.getGraphics();
        final Image image = Image.createImage(20, 20);
        final Graphics iconGraphics = image.getGraphics();
        Renderer.setGraphics(iconGraphics);
        // Reads a 16-bit resource id from a table of 2-byte entries; iconIndex 3 reads at 7879.
        GameScreen.dataTable.seek(7873 + (iconIndex << 1));
        final Slot baseImage = ResourceCache.loadById(GameScreen.dataTable.readShort(), 1);
        iconGraphics.drawImage((Image)baseImage.data, 0, 0, 0);
        int segment = 0;
        byte segmentX = 0;
        while (segment < 4) {
            drawScript(segmentX, 18, 4, 2, (byte) 17, (segment <= energyLevel) ? (bonusActive ? 14 : 15) : 15);
            // Segments are 4 pixels wide at x 0, 5, 11 and 16. Up to energyLevel they use colour
            // group 14 when bonusActive is set, and every other segment uses 15; level 3 lights
            // all four.
            segmentX += (byte) (4 + ((segment == 1) ? 2 : 1));
            ++segment;
        }
        ResourceCache.release(baseImage.index);
        Renderer.setGraphics(graphics);
        return ResourceCache.storeObject(image);
    }

    /** Draw a status bar with its value text */
    public static void drawStatusBar(final int x, final int y, final int mode, final boolean bonus) {
        GameVars.setFonts(0, 0);
        if (mode == 0) {
            // Mode 0 draws the top 4 rows of barImages[0].
            Renderer.drawFrameRegion(GameScreen.instance.barImages[0], 0, 0, ((Image)GameScreen.instance.barImages[0].data).getWidth(), 4, 0, x, y);
        }
        else {
            // The row is rank less 1 when hasChanged is set (with bonus, while bonusCount is
            // under 200), so rank must then be at least 1. Column 2 is the number of filled
            // cells.
            int remaining = !bonus ? GameScreen.levelTable[GameScreen.rank - (GameScreen.hasChanged ? 1 : 0)][2] : GameScreen.levelTable[GameScreen.rank - ((GameScreen.bonusCount < 200) ? 1 : 0)][2];
            int cellX = x;
            // Eight 6x6 cells 7 pixels apart. The first "remaining" use cellOn and the rest
            // cellOff, so 3 fills cells 0 to 2 and 8 or more fills all.
            for (int cell = 0; cell < 8; ++cell, cellX += 7, --remaining) {
                Renderer.drawFrameRegion((remaining > 0) ? GameScreen.cellOn : GameScreen.cellOff, 0, 0, 6, 6, 0, cellX, y);
            }
        }
        // Mode 0 shows column 1 of the rank row, plus hitCount with bonus; other modes show column
        // 2 over the last row's column 2.
        final String text = (mode == 0) ? String.valueOf(GameScreen.levelTable[GameScreen.rank - (GameScreen.hasChanged ? 1 : 0)][1] + (bonus ? GameScreen.hitCount : (short) 0)) : (GameScreen.levelTable[GameScreen.rank - ((GameScreen.hasChanged && GameScreen.instance.mode2 < 2) ? 1 : 0)][2] + "/" + GameScreen.levelTable[GameScreen.levelTable.length - 1][2]);
        final int textWidth = Renderer.measureText(text.toCharArray(), 0, text.toCharArray().length);
        // The text is centred in 27 pixels over a bar-coloured box, 17 pixels above y in mode 0
        // and 15 in other modes.
        final int textX = x + (27 - textWidth >> 1) - 1;
        final int textY = y - 16 + ((mode == 0) ? -1 : 1);
        drawScript(textX - 1, textY, textWidth + 1, Renderer.getFontHeight() - 1, (byte)3, 2);
        Renderer.drawOutlinedText(GameScreen.getFont(0), text.toCharArray(), text.toCharArray().length, textX, textY);
    }

    /**
     * Draws a 20-pixel progress bar at (x, y) plus a "value / target" label. The mode picks the
     * value: 0 is coins, 1 is goldTotal, and any other value is their sum with levelTable as
     * targets. Only 0..2 are valid, since tierIndices has three entries.
     */
    public static void drawXpBar(final int x, final int y, final int mode) {
        final Graphics graphics = Renderer.getGraphics();
        int value;
        if (mode == 0) {
            value = GameScreen.coins;
        }
        else if (mode == 1) {
            value = GameScreen.goldTotal;
        }
        else {
            value = GameScreen.coins + GameScreen.goldTotal;
        }
        // Modes 0 and 1 share the thresholds array; mode 2 uses the first column of levelTable.
        final int target = ((mode == 2) ? GameScreen.levelTable[Painter.tierIndices[mode]][0] : GameScreen.thresholds[Painter.tierIndices[mode]]);
        // The tier moves up by at most one per draw, so a value that passes several thresholds
        // catches up over several frames.
        if (value >= target) {
            if (mode == 2 && Painter.tierIndices[mode] < GameScreen.levelTable.length - 1) {
                ++Painter.tierIndices[mode];
            }
            if (mode != 2 && Painter.tierIndices[mode] < GameScreen.thresholds.length - 1) {
                ++Painter.tierIndices[mode];
            }
        }
        int filled;
        if ((mode == 0 && GameScreen.coins >= GameScreen.thresholds[GameScreen.thresholds.length - 1]) || (mode == 1 && GameScreen.goldTotal >= GameScreen.thresholds[GameScreen.thresholds.length - 1]) || (mode == 2 && GameScreen.coins + GameScreen.goldTotal >= GameScreen.levelTable[GameScreen.levelTable.length - 1][0])) {
            filled = 20;
        }
        else {
            int progress;
            int tierSpan;
            if (Painter.tierIndices[mode] != 0) {
                // The fill is the share of the current tier times 20: thresholds 100 and 300, tier
                // 1 and value 200 give 20 * 100 / 200 = 10.
                progress = 20 * (value - ((mode == 2) ? GameScreen.levelTable[Painter.tierIndices[mode] - 1][0] : GameScreen.thresholds[Painter.tierIndices[mode] - 1]));
                tierSpan = ((mode == 2) ? GameScreen.levelTable[Painter.tierIndices[mode]][0] : GameScreen.thresholds[Painter.tierIndices[mode]]) - ((mode == 2) ? GameScreen.levelTable[Painter.tierIndices[mode] - 1][0] : GameScreen.thresholds[Painter.tierIndices[mode] - 1]);
            }
            else {
                progress = value * 20;
                tierSpan = ((mode == 2) ? GameScreen.levelTable[Painter.tierIndices[mode]][0] : GameScreen.thresholds[Painter.tierIndices[mode]]);
            }
            filled = progress / tierSpan;
        }
        graphics.setColor(5369383);
        // The two parts are filled and 20 - filled wide, so together they always cover 20
        // pixels on one row.
        graphics.fillRect(x + 2, y + 20 + 3, filled, 1);
        graphics.setColor(5723991);
        graphics.fillRect(x + 2 + filled, y + 20 + 3, 20 - filled, 1);
        drawScript((GameScreen.screenWidth + 20 >> 1) + 6, y + 7, (GameScreen.screenWidth - 20 >> 1) - 6, Renderer.getFontHeight() + 1, (byte)3, 2);
        final String valueText = String.valueOf(value);
        // The value text ends at three quarters of the width, and the target text starts there.
        Renderer.drawOutlinedText(GameScreen.getFont(0), valueText.toCharArray(), valueText.length(), GameScreen.screenWidth - (GameScreen.screenWidth >> 2) - Renderer.measureText(valueText.toCharArray(), 0, valueText.length()), y + 6);
        final String targetText = (((mode == 0 && GameScreen.coins >= GameScreen.thresholds[GameScreen.thresholds.length - 1]) || (mode == 1 && GameScreen.goldTotal >= GameScreen.thresholds[GameScreen.thresholds.length - 1]) || (mode == 2 && GameScreen.coins + GameScreen.goldTotal >= GameScreen.levelTable[GameScreen.levelTable.length - 1][0])) ? (" /  MAX") : new StringBuffer().append(" / ").append(((mode == 2) ? GameScreen.levelTable[Painter.tierIndices[mode]][0] : GameScreen.thresholds[Painter.tierIndices[mode]])).append(" XP").toString());
        Renderer.drawOutlinedText(GameScreen.getFont(0), targetText.toCharArray(), targetText.length(), GameScreen.screenWidth - (GameScreen.screenWidth >> 2), y + 6);
    }
    
    public static void drawTopBadge() {
        final int x = GameScreen.screenWidth - 20 >> 1;
        // The clip is set to the badge plus 3 pixels around it. The chip icon shows while step
        // flag 0 is set, and the dollar icon otherwise.
        Renderer.getGraphics().setClip(x - 3, 3, ((Image)GameVars.chipIcon.data).getWidth() + 6, ((Image)GameVars.chipIcon.data).getHeight() + 6);
        drawScript(x - 3, 3, 26, 26, (byte)13, 10);
        Renderer.drawImage(GameScreen.hasFlag((byte)0) ? GameVars.chipIcon : GameVars.dollarIcon, x, 6);
    }
    
    /**
     * Draws a strip of count tiles with alternating styles 3 and 4 by parity. If horizontal is true the tiles
     * run left to right, each 12 wide and thickness tall. Otherwise they run top to bottom, each thickness wide
     * and 12 tall.
     */
    public static void drawPanel(int x, int y, final int thickness, final int count, final boolean withBacking, final boolean horizontal) {
        // The backing strip is drawn only in horizontal mode with withBacking set. Its width of 12 * (count -
        // 1) - 1 ignores the last tile.
        if (horizontal && withBacking) {
            drawScript(x, y - 1, 12 * (count - 1) - 1, thickness + 2, (byte)3, 2);
        }
        // Tiles step 11 pixels, so each 12-pixel tile overlaps the next by one pixel. Each tile
        // gets style 4 and then style 2 (horizontal) or 1 (vertical), with colour group 3 for even
        // tiles and 4 for odd ones.
        for (int tile = 0; tile < count; ++tile) {
            drawScript(x, y, horizontal ? 12 : thickness, horizontal ? thickness : 12, (byte)4, (tile % 2 == 0) ? 3 : 4);
            drawScript(x, y, horizontal ? 12 : thickness, horizontal ? thickness : 12, horizontal ? (byte)2 : (byte)1, (tile % 2 == 0) ? 3 : 4);
            x += (horizontal ? 11 : 0);
            y += (horizontal ? 0 : 11);
        }
    }
    
    public static final void drawGameFrame() {
        final Graphics graphics = Renderer.getGraphics();
        // Flips bit 0x40 on every frame. drawTitleScreen flips the same bit, and drawHelpPage
        // flips 0x20.
        GameScreen.repaintBits ^= 0x40;
        if (GameScreen.menuShown) {
            boolean stepShown = false;
            // On screen -16 with both menus, the scene under the dialog is repainted unless
            // lockFlags blocks it. That is either the popup, with its bits 0 to 12 forced (9 and
            // 12 off while step 14 shows), or else the controller view.
            if (GameScreen.screenCode == -16 && GameScreen.rootMenu != null && GameScreen.activeMenu != null) {
                if (Popup.instance != null && Popup.instance.board != null && Popup.instance.flagBits != null && (GameScreen.lockFlags & 0x2) == 0x0) {
                    for (int i = 0; i < 13; ++i) {
                        GameUtil.setBit(Popup.instance.flagBits, i, true);
                    }
                    if (GameScreen.hasFlag((byte)14)) {
                        GameUtil.setBit(Popup.instance.flagBits, 12, false);
                        GameUtil.setBit(Popup.instance.flagBits, 9, false);
                    }
                    GameScreen.redrawAll = true;
                    Popup.instance.paint(graphics);
                    stepShown = GameScreen.isStepShown();
                }
                else if (GameController.instance != null && !GameController.instance.actionDone && GameController.instance.currentEvent != null && (GameScreen.lockFlags & 0x4) == 0x0) {
                    GameScreen.redrawAll = true;
                    GameController.instance.render(graphics);
                    if (GameScreen.hasFlag((byte)0) || GameScreen.hasFlag((byte)1)) {
                        drawTopBadge();
                    }
                    else {
                        stepShown = GameScreen.isStepShown();
                    }
                }
                // Overlays are drawn only when isStepShown reported true in the branch that ran.
                if (stepShown) {
                    drawOverlays();
                }
            }
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // The background is drawn in 2-pixel columns down to 13 pixels above the bottom.
            for (int x = 0; x < GameScreen.screenWidth; x += 2) {
                Renderer.drawImageRegion(GameScreen.backgroundImage, 0, 0, 2, GameScreen.screenHeight - 11 - 2, 0, x, 0);
            }
            drawScript(GameScreen.dialogX, GameScreen.dialogY, GameScreen.dialogWidth, GameScreen.dialogHeight, (byte)18, 2);
            graphics.setClip(GameScreen.dialogX - 1, GameScreen.dialogY - 1, GameScreen.dialogWidth + 2, GameScreen.dialogHeight);
            // The vertical tile column inside the dialog has (dialogHeight - 26) / 11 + 3 tiles,
            // so a height of 136 gives 13.
            drawPanel(GameScreen.dialogX + 1, GameScreen.dialogY + 1, GameScreen.dialogWidth - 2, (GameScreen.dialogHeight - 24 - 2) / 11 + 3, false, false);
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // The right button state is 0 when game flag 10 is set and 2 otherwise; the left one
            // is cleared and the bar is redrawn at once.
            if (GameUtil.getBit(GameScreen.instance.flags, 10)) {
                GameScreen.buttonStates[2] = 0;
            }
            else {
                GameScreen.buttonStates[2] = 2;
            }
            GameScreen.buttonStates[0] = 0;
            GameScreen.bottomBarDirty = true;
            drawBottomBar(graphics);
        }
        else {
            // Here panelTileCount is used as the tile count of a horizontal strip below the header.
            drawPanel(0, GameScreen.instance.headerHeight + 2, GameScreen.screenHeight - GameScreen.instance.headerHeight - 11 - 4, GameScreen.panelTileCount, false, true);
            GameScreen.instance.drawHeader(3);
        }
    }
    
    public static final void drawTitleScreen() {
        GameScreen.repaintBits ^= 0x40;
        GameScreen.instance.drawHeader(3);
        GameVars.setFonts(0, 6);
        MenuScreen.drawPanel(0, GameScreen.screenWidth, 48, 16, null, true, false, true, false, false, true, false, false, false);
        // The title is centred across the screen in an 18-pixel band at y 48.
        Renderer.drawText(GameScreen.titleText.toCharArray(), 0, GameScreen.titleText.toCharArray().length, GameScreen.screenWidth - GameScreen.getFont(0).measureChars(GameScreen.titleText.toCharArray(), 0, GameScreen.titleText.toCharArray().length) >> 1, 48 + (18 - GameScreen.getFont(0).lineHeight >> 1));
        drawPanel(0, 66, GameScreen.screenHeight - 66 - 11 - 2, GameScreen.panelTileCount, false, true);
    }
    
    public static final void drawHelpPage() {
        GameScreen.repaintBits ^= 0x20;
        final Graphics graphics = Renderer.getGraphics();
        GameScreen.currentMenu.paint(graphics);
        drawScript(GameScreen.captionX, GameScreen.captionY, GameScreen.captionWidth, GameScreen.captionHeight, (byte)12, 8);
        drawScript(GameScreen.captionX + 3, GameScreen.captionY + 3, GameScreen.captionWidth - 6, GameScreen.captionHeight - 6, (byte)8, 2);
        // Page counter "helpPage/helpPageCount", centred in the caption box. Pages count from 1.
        final String pageText = new StringBuffer().append(GameScreen.helpPage).append("/").append(GameScreen.helpPageCount).toString();
        final int textWidth = GameScreen.getFont(0).measureChars(pageText.toCharArray(), 0, pageText.length());
        Renderer.drawText(pageText.toCharArray(), 0, pageText.length(), GameScreen.captionX + (GameScreen.captionWidth - textWidth >> 1), GameScreen.captionY + (GameScreen.captionHeight - GameScreen.getFont(0).lineHeight >> 1));
        final int width = ((Image)arrowImage.data).getWidth();
        final int height = ((Image)arrowImage.data).getHeight();
        // The left arrow shows from page 2 on, and the right arrow before the last page.
        if (GameScreen.helpPage > 1) {
            drawSlotImage(GameScreen.captionX - GameScreen.margin - height, GameScreen.captionY + (GameScreen.captionHeight >> 1) - (width >> 1), (byte)2, 0, false, false, (byte)0, (byte)0);
        }
        if (GameScreen.helpPage < GameScreen.helpPageCount) {
            drawSlotImage(GameScreen.captionX + GameScreen.captionWidth + GameScreen.margin, GameScreen.captionY + (GameScreen.captionHeight >> 1) - (width >> 1), (byte)0, 0, false, false, (byte)0, (byte)0);
        }
        int x = GameScreen.screenWidth >> 1;
        int y = GameScreen.helpImageY;
        Painter.recordIndexes[0] = (short)GameScreen.helpTopic;
        Painter.recordIndexes[1] = (short)GameScreen.helpPart;
        Painter.recordIndexes[2] = (short)GameScreen.helpPage;
        // recordIndexes is filled before the reader is advanced and read, so this order must be
        // kept.
        skipRecords(GameScreen.dataTable, 2, 7933, 3);
        // The record id read once here picks the illustration drawn below
        final short recordId = GameScreen.dataTable.readShort();
        switch (recordId) {
            case 7682:
            case 7607:
            case 7452:
            case 7340:
            case 7276:
            case 7169:
            case 7026:
            case 6927: {
                // Eight ids share one layout; the nested switch maps them in pairs to helpImageSlots
                // 0..3.
                x -= 10;
                y -= 10;
                int itemIndex = 0;
                switch (recordId) {
                    case 6927:
                    case 7340: {
                        itemIndex = 0;
                        break;
                    }
                    case 7026:
                    case 7452: {
                        itemIndex = 1;
                        break;
                    }
                    case 7169:
                    case 7607: {
                        itemIndex = 2;
                        break;
                    }
                    case 7276:
                    case 7682: {
                        itemIndex = 3;
                        break;
                    }
                }
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[itemIndex]), x, y, true, false, false);
                break;
            }
            case 7753: {
                x -= 10;
                // A diamond of four like drawButtons: top, then left and right 21 pixels lower and
                // 50 apart, then bottom.
                y -= 30;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[0]), x, y, true, false, false);
                x -= 25;
                y += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[1]), x, y, true, false, false);
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[0]), x + 50, y, true, false, false);
                x += 25;
                y += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[0]), x, y, true, false, false);
                break;
            }
            case 6287:
            case 6231: {
                final int quarterWidth = GameScreen.screenWidth / 4;
                final int topImageHeight = ((Image)ResourceCache.getEntry((short)GameScreen.helpImageSlots[1]).data).getHeight();
                // Two columns mirrored about the screen centre with x' = screenWidth - x - width.
                // On a 240-pixel screen: quarterWidth = 60, so the left column is at 43 and the right at 240
                // - 43 - 11 = 186.
                for (int i = 0; i < 2; ++i) {
                    int stripX = quarterWidth - 6 - 11;
                    final int stripY = y - (58 + topImageHeight >> 1) + topImageHeight - 4;
                    if (i == 1) {
                        stripX = GameScreen.screenWidth - stripX - 11;
                    }
                    drawScript(stripX, stripY, 11, 61, (byte)13, 10);
                    final int stripHeight = ((Image)ResourceCache.getEntry((short)GameScreen.helpImageSlots[0]).data).getHeight();
                    // The strip image is split at splitRow rows: splitRow rows come from source column 5, then
                    // the remaining stripHeight - splitRow rows from column 0. Only the split point differs
                    // between the two sides.
                    final short splitRow = (short)(stripHeight - ((i == 0) ? 45 : 20) + 1);
                    Renderer.drawFrameRegion(ResourceCache.getEntry((short)GameScreen.helpImageSlots[0]), 5, 1, 5, splitRow, 0, stripX + 3, stripY + 5);
                    Renderer.drawFrameRegion(ResourceCache.getEntry((short)GameScreen.helpImageSlots[0]), 0, 0, 5, stripHeight - splitRow, 0, stripX + 3, stripY + splitRow + 4);
                    Renderer.drawImage(ResourceCache.getEntry((short)GameScreen.helpImageSlots[1]), stripX - 4, stripY - topImageHeight + 4);
                    int boxX = quarterWidth + 6;
                    final int boxY = stripY + 29 - 11;
                    if (i == 1) {
                        boxX = GameScreen.screenWidth - boxX - 14;
                    }
                    drawScript(boxX, boxY, 14, 23, (byte)8, 2);
                    drawScript(boxX, boxY, 14, 23, (byte)7, 2);
                    drawScript(boxX - 3, boxY - 3, 20, 29, (byte)12, 8);
                    int cellX = boxX + 4;
                    int cellY = boxY + 4;
                    Renderer.drawFrameRegion((i == 0) ? ResourceCache.getEntry((short)GameScreen.helpImageSlots[2]) : ResourceCache.getEntry((short)GameScreen.helpImageSlots[3]), 0, 0, 6, 6, 0, cellX, cellY);
                    cellY += 9;
                    // Id 6287 draws the side's own icon twice; the other id always draws
                    // helpImageSlots[3] second.
                    if (recordId == 6287) {
                        Renderer.drawFrameRegion((i == 0) ? ResourceCache.getEntry((short)GameScreen.helpImageSlots[2]) : ResourceCache.getEntry((short)GameScreen.helpImageSlots[3]), 0, 0, 6, 6, 0, cellX, cellY);
                    }
                    else {
                        Renderer.drawFrameRegion(ResourceCache.getEntry((short)GameScreen.helpImageSlots[3]), 0, 0, 6, 6, 0, cellX, cellY);
                    }
                }
                break;
            }
            case 6871:
            case 6839: {
                x -= 10;
                y -= 30;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[0]), x, y, true, false, false);
                x -= 25;
                y += 21;
                // The left button is highlighted for 6871 and the right one for 6839.
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[1]), x, y, true, recordId == 6871, false);
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[2]), x + 50, y, true, recordId == 6839, false);
                x += 25;
                y += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[3]), x, y, true, false, false);
                break;
            }
            case 6069:
            case 6043:
            case 6007: {
                x -= 10;
                // Three icons, one low and two above it 52 pixels apart. Each id shows its own
                // icon in one position and helpImageSlots[3] in the others.
                drawImageAligned((recordId == 6043) ? ResourceCache.getEntry((short)GameScreen.helpImageSlots[1]) : ResourceCache.getEntry((short)GameScreen.helpImageSlots[3]), x, y, true, false, false);
                x -= 26;
                y -= 20;
                drawImageAligned((recordId == 6069) ? ResourceCache.getEntry((short)GameScreen.helpImageSlots[2]) : ResourceCache.getEntry((short)GameScreen.helpImageSlots[3]), x, y, true, false, false);
                x += 52;
                drawImageAligned((recordId == 6007) ? ResourceCache.getEntry((short)GameScreen.helpImageSlots[0]) : ResourceCache.getEntry((short)GameScreen.helpImageSlots[3]), x, y, true, false, false);
                break;
            }
            case 6155: {
                final int boxWidth = GameScreen.screenWidth - 12;
                x -= boxWidth >> 1;
                y -= 30;
                drawScript(x, y, boxWidth, 61, (byte)8, 2);
                drawScript(x, y, boxWidth, 61, (byte)7, 2);
                drawScript(x - 3, y - 3, boxWidth + 6, 67, (byte)12, 8);
                y += 3;
                final String[] labels = { loadString(4690).toUpperCase(), loadString(4694).toUpperCase(), loadString(4698).toUpperCase() };
                for (int k = 0; k < 3; ++k) {
                    Renderer.drawText(labels[k].toCharArray(), 0, labels[k].toCharArray().length, x + 3, y);
                    final int iconWidth = ((Image)ResourceCache.getEntry((short)GameScreen.helpImageSlots[4]).data).getWidth();
                    final int iconX = x + (boxWidth - (GameScreen.screenWidth >> 1) - iconWidth);
                    Renderer.drawImage(ResourceCache.getEntry((short)GameScreen.helpImageSlots[4]), iconX, y + 1);
                    int meterX = iconX + iconWidth;
                    drawScript(meterX, y, GameScreen.screenWidth - iconWidth >> 1, 11, (byte)3, 2);
                    // The clip limits the wider strip, which starts left of meterX, to the 82 pixels
                    // after meterX. The full screen is restored right after.
                    graphics.setClip(meterX, y, 82, 11);
                    drawScript(meterX - 80 - iconWidth - 2, y + 2, iconWidth + 160 + 4, 7, (byte)21, 2);
                    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    ++meterX;
                    for (int segment = 0; segment < 4; ++segment) {
                        // Row k lights k + 2 segments, so the rows show two, three and four.
                        if (segment <= k + 1) {
                            drawScript(meterX, y + 3, 19, 5, (byte)23, 21);
                        }
                        else {
                            drawScript(meterX, y + 3, 19, 5, (byte)23, 18);
                        }
                        if (segment != 0) {
                            drawScript(meterX - 1, y + 2, 1, 7, (byte)22, (segment <= k + 1) ? 16 : 17);
                        }
                        meterX += 20;
                    }
                    y += 22;
                }
                break;
            }
            case 5913:
            case 5887: {
                final int bandWidth = 76;
                final int bandHeight = 13;
                x -= 35;
                y -= bandHeight + 3;
                drawScript(x - 3, y - 3, bandWidth, bandHeight, (byte)13, 10);
                graphics.setColor(4131840);
                graphics.fillRect(x, y, bandWidth - 6, 7);
                GameVars.setFonts(0, 6);
                final String label = loadString(942).toUpperCase();
                // The label is centred in the band's inner width of bandWidth - 6 = 70 pixels.
                Renderer.drawText(label.toCharArray(), 0, loadString(942).toCharArray().length, x + 3 + (bandWidth - 6 - Renderer.measureText(label.toCharArray(), 0, label.toCharArray().length) >> 1), y - 2);
                y += bandHeight;
                for (int item = 0; item < 3; ++item) {
                    // 5913 shows three different icons, while 5887 shows the same icon three
                    // times.
                    if (recordId == 5913) {
                        drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[item]), x, y, true, false, false);
                    }
                    else {
                        drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[2]), x, y, true, false, false);
                    }
                    x += 25;
                }
                break;
            }
            case 5834: {
                x -= 10;
                y -= 30;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[11]), x, y, true, false, false);
                final int overlayWidth = ((Image)ResourceCache.getEntry((short)GameScreen.helpImageSlots[10]).data).getWidth();
                final int overlayHeight = ((Image)ResourceCache.getEntry((short)GameScreen.helpImageSlots[10]).data).getHeight();
                Renderer.drawImage(ResourceCache.getEntry((short)GameScreen.helpImageSlots[10]), x + 10 - (overlayWidth >> 1), y - (overlayHeight >> 1));
                x -= 25;
                y += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[12]), x, y, true, false, false);
                // The left and right buttons get an arrow beside them (gravity 2 and 0), and the
                // bottom one gets an arrow below it (gravity 3).
                drawSlotImage(x - height, y + 10, (byte)2, 0, true, true, (byte)0, (byte)0);
                final int rightX = x + 50;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[13]), rightX, y, true, false, false);
                drawSlotImage(rightX + 20 + height, y + 10, (byte)0, 0, true, true, (byte)0, (byte)0);
                x += 25;
                y += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[14]), x, y, true, false, false);
                drawSlotImage(x + 10, y + 20 + height, (byte)3, 0, true, true, (byte)0, (byte)0);
                break;
            }
            case 5678: {
                x -= 10;
                y -= 30;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[0]), x, y, true, false, false);
                x -= 25;
                y += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[1]), x, y, true, false, false);
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[1]), x + 50, y, true, false, false);
                x += 25;
                y += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[1]), x, y, true, false, false);
                break;
            }
            case 5651: {
                x -= 10;
                y -= 30;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[1]), x, y, true, false, false);
                x -= 25;
                y += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[1]), x, y, true, false, false);
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[1]), x + 50, y, true, false, false);
                x += 25;
                y += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[15]), x, y, true, false, false);
                break;
            }
            case 5803: {
                final int topWidth = ((Image)ResourceCache.getEntry((short)GameScreen.helpImageSlots[2]).data).getWidth();
                final int topHeight = ((Image)ResourceCache.getEntry((short)GameScreen.helpImageSlots[2]).data).getHeight();
                final int bottomWidth = ((Image)ResourceCache.getEntry((short)GameScreen.helpImageSlots[6]).data).getWidth();
                final int bottomHeight = ((Image)ResourceCache.getEntry((short)GameScreen.helpImageSlots[6]).data).getHeight();
                // Four columns of topWidth with 6-pixel gaps at both ends and between: 4 * topWidth +
                // 5 * 6.
                final int boxWidth = (topWidth << 2) + 30;
                // The height is 6 padding + topHeight + 3 gap + bottomHeight + 6 padding, which is the
                // extra 15.
                final int boxHeight = topHeight + bottomHeight + 12 + 3;
                int itemX = x - (boxWidth >> 1);
                int itemY = y - (boxHeight >> 1);
                drawScript(itemX, itemY, boxWidth, boxHeight, (byte)8, 2);
                drawScript(itemX, itemY, boxWidth, boxHeight, (byte)7, 2);
                drawScript(itemX - 3, itemY - 3, boxWidth + 6, boxHeight + 6, (byte)12, 8);
                itemX += 6;
                itemY += 6;
                for (int column = 0; column < 4; ++column) {
                    drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[column + 2]), itemX, itemY, false, false, false);
                    // Each second-row item is centred under its first-row item by (topWidth -
                    // bottomWidth) / 2.
                    drawImageAligned(ResourceCache.getEntry((short)GameScreen.helpImageSlots[column + 6]), itemX + (topWidth - bottomWidth >> 1), itemY + topHeight + 3, false, false, false);
                    itemX += topWidth + 6;
                }
                break;
            }
            case 5437:
            case 5409: {
                x -= 10;
                y -= 10;
                drawImageAligned((recordId == 5409) ? ResourceCache.getEntry((short)GameScreen.helpImageSlots[0]) : ResourceCache.getEntry((short)GameScreen.helpImageSlots[1]), x, y, true, false, false);
                break;
            }
        }
    }
    
    static {
        // flagBits is made by GameUtil.newBitArray(8), and slots 0 to 3 use bit indices 0 to 7.
        Painter.flagBits = GameUtil.newBitArray(8);
        Painter.tierIndices = new byte[3];
        Painter.scriptRegisters = new int[4];
        // drawHelpPage writes only the first three entries.
        recordIndexes = new short[4];
    }

    public static void paintMenu(GameVars menu, boolean redraw) {
        // Paints only while repaint bit 16 is set.
        if ((GameScreen.repaintBits & 16) == 0) {
            return;
        }

        Graphics graphics = Renderer.getGraphics();
        GameVars.setUnselectedFonts();
        // In dialog mode rows start at dialogY + 6 (3 + 4 - 1). Otherwise they start at the menu's
        // own rowsTop.
        int y = GameScreen.menuShown ? GameScreen.dialogY + 3 + 4 - 1 : menu.rowsTop;
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // XOR toggles bit 32, so it does not only clear it. When a repaint comes from redrawAll
        // while bit 32 is clear, this sets the bit and the next call paints again.
        if ((GameScreen.repaintBits & 32) != 0 || GameScreen.redrawAll) {
            GameScreen.repaintBits ^= 32;
            // The sub-menu box is painted first when there is one and the selected row's own
            // sub-menu has no selection.
            if (menu.subMenu != null && menu.subMenus != null
                    && (menu.subMenus[menu.selected] == null || menu.subMenus[menu.selected] != null && menu.subMenus[menu.selected].selected == -1)
                    || menu.subMenu != null && menu.subMenus == null) {
                if (GameScreen.menuShown) {
                    y += 10 + Renderer.getFontHeight() + 2;
                    drawScript(GameScreen.dialogX + (GameScreen.dialogWidth - GameScreen.maxTitleWidth >> 1) - 3, GameScreen.dialogY + 10 - 3, GameScreen.maxTitleWidth + 6, GameScreen.fontHeight, (byte) 5, 2);
                    menu.subMenu.contentY = GameScreen.dialogY + 10;
                } else {
                    graphics.setClip(menu.subMenu.left - 7, menu.subMenu.contentTop - 7, menu.subMenu.right + 14, menu.subMenu.contentHeight + 14);
                    GameScreen.drawBox(menu.subMenu.left - 3, menu.subMenu.contentTop - 3, menu.subMenu.right + 6, menu.subMenu.contentHeight + 6);
                }

                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                GameVars.resetFont();
                menu.subMenu.paintRows(graphics, 0, false);
            }

            for (int row = menu.topRow; row < menu.rows.length && row < menu.topRow + menu.visibleRows; ++row) {
                // style only picks the row box colour: group 12 for the selected row (-91) and 13
                // otherwise; disabled rows (-92) differ only in font.
                int style;
                if (menu.selected == row) {
                    GameVars.setDefaultFonts();
                    style = -91;
                } else if (menu.disabled[row]) {
                    menu.setDisabledFonts();
                    style = -92;
                } else {
                    GameVars.setUnselectedFonts();
                    style = -90;
                }

                if (menu.rows[row].length > 0) {
                    boolean halfWidth = row == menu.rows.length - 1 && GameScreen.screenCode == -15 && menu.subMenus != null;
                    int length = menu.rows[row].length;
                    int width;
                    // Row width is capped at margin. Alignment 2 centres the row in margin and
                    // alignment 1 right-aligns it, to half the margin on the last row of screen
                    // -15 with sub-menus.
                    if ((width = menu.rowWidths[row]) > menu.margin) {
                        width = menu.margin;
                    }

                    int x = menu.scrollOffset;
                    if (menu.alignment == 2) {
                        x += (menu.margin - width) / 2;
                    } else if (!halfWidth && menu.alignment == 1) {
                        x += menu.margin - width;
                    } else if (halfWidth && menu.alignment == 1) {
                        x += menu.margin / 2 - width;
                    }

                    // A row whose sub-menu has a selection shows that value beside its label
                    boolean hasValue = false;
                    if (menu.subMenus != null && menu.subMenus.length > 0 && menu.subMenus[row] != null && menu.subMenus[row].selected != -1) {
                        hasValue = true;
                    }

                    if (GameScreen.menuShown) {
                        x = GameScreen.screenWidth - width >> 1;
                    } else {
                        int boxX = menu.scrollOffset - 8;
                        int boxWidth = (menu.margin + 1 >> (halfWidth ? 1 : 0)) + (menu.margin + 1) % (halfWidth ? 2 : 1) + (menu.scrollOffset + 22 - 1);
                        drawScript(boxX, y - 3, boxWidth, GameScreen.fontHeight, (byte) 14, style == -91 ? 12 : 13);
                        if (hasValue) {
                            drawScript((GameScreen.screenWidth - 120 + 1 >> (halfWidth ? 1 : 0)) + (GameScreen.screenWidth - 120 + 1) % (halfWidth ? 2 : 1), y - 3, 31, GameScreen.fontHeight, (byte) 14, 12);
                        }

                        if (style == -91 && !hasValue) {
                            // A selected row without a value gets an arrow at its right edge.
                            drawSlotImage(boxX + boxWidth - 5, y + (Renderer.getFontHeight() >> 1), (byte) 2, 0, true, true, (byte) 0, (byte) 0);
                        }
                    }

                    if (GameScreen.menuShown) {
                        x = GameScreen.screenWidth - width >> 1;
                        graphics.setClip(GameScreen.dialogX, GameScreen.dialogY, GameScreen.dialogWidth, GameScreen.dialogHeight);
                        drawScript(GameScreen.dialogX + (GameScreen.dialogWidth - GameScreen.maxLabelWidth >> 1), y, GameScreen.maxLabelWidth, GameScreen.fontHeight, (byte) 14, style == -91 ? 12 : 13);
                        y += 3;
                    }

                    Renderer.drawText(menu.rows[row], 0, length, x - 1, y);
                    if (hasValue) {
                        // The value text is right-aligned 31 pixels past the label's end, with
                        // arrows 15 pixels above and below its centre.
                        int valueX = x + width + 31 - menu.subMenus[row].rowWidths[menu.subMenus[row].selected];
                        int valueLength = menu.subMenus[row].rows[menu.subMenus[row].selected].length;
                        Renderer.drawText(menu.subMenus[row].rows[menu.subMenus[row].selected], 0, valueLength, valueX, y);
                        if (menu.subMenus[row].subMenu != null) {
                            graphics.setClip(menu.subMenus[row].subMenu.left - 7, menu.subMenus[row].subMenu.contentTop - 7, menu.subMenus[row].subMenu.right + 14,
                                    menu.subMenus[row].subMenu.contentHeight + 14);
                            GameScreen.drawBox(menu.subMenus[row].subMenu.left - 3, menu.subMenus[row].subMenu.contentTop - 3, menu.subMenus[row].subMenu.right + 6,
                                    menu.subMenus[row].subMenu.contentHeight + 6);
                            graphics.setClip(0, 0, GameLoopCanvas.screenWidth, GameLoopCanvas.screenHeight);
                            GameVars.resetFont();
                            menu.subMenus[row].subMenu.paintRows(graphics, 0, false);
                        }

                        int arrowX = menu.scrollOffset - 8;
                        int arrowWidth = (menu.margin + 1 >> (halfWidth ? 1 : 0)) + (menu.margin + 1) % (halfWidth ? 2 : 1)
                                + (menu.scrollOffset + 22 - 1) + 15 + 4;
                        drawSlotImage(arrowX + arrowWidth - 5, y + (Renderer.getFontHeight() >> 1) - 15 - 1, (byte) 1, 0, true, true, (byte) 0, (byte) 0);
                        drawSlotImage(arrowX + arrowWidth - 5, y + (Renderer.getFontHeight() >> 1) + 15 + 2, (byte) 3, 0, true, true, (byte) 0, (byte) 0);
                    }

                    if (GameScreen.menuShown) {
                        y += GameScreen.fontHeight;
                    } else {
                        // Outside dialogs the row pitch is the main font's line height plus the
                        // menu's lineGap.
                        y += Renderer.mainFont.lineHeight + menu.lineGap;
                    }
                }
            }
        }
    }

    public static void drawBottomBar(Graphics g) {
        // Nothing is drawn until buttonStates exists.
        if (GameScreen.buttonStates == null) {
            return;
        }
        Renderer.saveClip();
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Screen -3 keeps what is under the bar.
        if (GameScreen.screenCode != -3) {
            int barH = 13;
            int barY = GameScreen.screenHeight - 11 - 2;
            drawScript(0, barY, GameScreen.screenWidth, barH, (byte) 0, 2);
        }
        for (byte slot = 0; slot < buttonIds.length; ++slot) {
            buttonIds[slot] = 0;
        }

        switch (GameScreen.buttonStates[0]) {
            case 1:
                // The left button image shows in state 1 only outside Popup states 0 and 1, with
                // no finisher used, and only when no step shows with option 29, step 20 shows, or
                // the state is 51.
                if ((!GameScreen.isStepShown() && GameScreen.hasOption((byte) 29) || GameScreen.hasFlag((byte) 20) || Popup.instance != null && Popup.state == 51) && Popup.instance != null
                        && Popup.state != 0 && Popup.state != 1 && !Popup.instance.finisherUsed) {
                    buttonIds[0] = 5122;  // 0x1402
                }
                break;
            default:
                break;
        }

        switch (GameScreen.buttonStates[1]) {
            case 6:
                // lastButtonStates holds last call's states. The text is reloaded only when the middle
                // state changes, and textBuffer is shared by cases 6, 7, 9 and 10.
                if (lastButtonStates[1] != GameScreen.buttonStates[1]) {
                    textBuffer = loadString(1446).toCharArray();
                }

                labelWidth = Renderer.measureText(textBuffer, 0, textBuffer.length);
                Renderer.drawOutlinedText(GameScreen.getFont(0), textBuffer, textBuffer.length, GameScreen.screenWidth - labelWidth >> 1, GameScreen.textY);
                break;
            case 7:
                if (lastButtonStates[1] != GameScreen.buttonStates[1]) {
                    textBuffer = loadString(1438).toCharArray();
                    labelWidth = Renderer.measureText(textBuffer, 0, textBuffer.length);
                }

                Renderer.drawOutlinedText(GameScreen.getFont(0), textBuffer, textBuffer.length, GameScreen.screenWidth - labelWidth >> 1, GameScreen.textY);
                break;
            case 8:
                Renderer.drawFrameRegion(GameScreen.frameSlot, 0, 0, ((Image) GameScreen.frameSlot.data).getWidth(), ((Image) GameScreen.frameSlot.data).getHeight(), 0,
                        GameScreen.screenWidth - ((Image) GameScreen.frameSlot.data).getWidth() >> 1,
                        GameScreen.screenHeight - ((Image) GameScreen.frameSlot.data).getHeight() - 2);
                break;
            case 9:
                if (lastButtonStates[1] != GameScreen.buttonStates[1]) {
                    textBuffer = loadString(1454).toCharArray();
                    labelWidth = Renderer.measureText(textBuffer, 0, textBuffer.length);
                }

                Renderer.drawOutlinedText(GameScreen.getFont(0), textBuffer, textBuffer.length, GameScreen.screenWidth - labelWidth >> 1, GameScreen.textY);
                break;
            case 10:
                if (lastButtonStates[1] != GameScreen.buttonStates[1]) {
                    textBuffer = loadString(1462).toCharArray();
                    labelWidth = Renderer.measureText(textBuffer, 0, textBuffer.length);
                }

                Renderer.drawOutlinedText(GameScreen.getFont(0), textBuffer, textBuffer.length, GameScreen.screenWidth - labelWidth >> 1, GameScreen.textY);
                break;
            default:
                break;
        }

        switch (GameScreen.buttonStates[2]) {
            case 2:
                // Right button images for states 2 to 5.
                buttonIds[2] = 5121;  // 0x1401
                break;
            case 3:
                buttonIds[2] = 5124;  // 0x1404
                break;
            case 4:
                buttonIds[2] = 5120;  // 0x1400
                break;
            case 5:
                buttonIds[2] = 5123;  // 0x1403
                break;
            default:
                break;
        }

        for (byte slot = 0; slot < buttonIds.length; ++slot) {
            // An image reloads when its id is not already cached, so a change of id brings in the
            // new image.
            if (buttonIds[slot] != 0 && GameScreen.softKeyImages[slot] != null && ResourceCache.findSlot(buttonIds[slot]) == -1) {
                GameScreen.softKeyImages[slot] = ResourceCache.release(GameScreen.softKeyImages[slot].index);
                GameScreen.softKeyImages[slot] = ResourceCache.loadById(buttonIds[slot], 1);
            } else if (buttonIds[slot] != 0 && GameScreen.softKeyImages[slot] == null) {
                GameScreen.softKeyImages[slot] = ResourceCache.loadById(buttonIds[slot], 1);
            }

            // While idle, the left button blinks by being covered on alternate periods
            if (GameScreen.idleMillis != 0L && (GameScreen.hasFlag((byte) 40) || GameScreen.hasFlag((byte) 20)) && (slot != 0 || !GameScreen.hasFlag((byte) 20) && !GameScreen.hasFlag((byte) 40)
                    || GameScreen.idleMillis <= 0L || (System.currentTimeMillis() - GameScreen.idleMillis) / GameScreen.blinkPeriod % 2L != 0L) && slot != 1 && slot != 2) {
                if (slot == 0) {
                    drawScript(0, GameScreen.screenHeight - 11, ((Image) GameScreen.softKeyImages[slot].data).getWidth(), ((Image) GameScreen.softKeyImages[slot].data).getHeight(),
                            (byte) 3, 2);
                }
            } else if (buttonIds[slot] != 0 && GameScreen.softKeyImages[slot] != null) {
                Renderer.drawImage(GameScreen.softKeyImages[slot], slot == 0 ? 0 : GameScreen.screenWidth - 17, GameScreen.screenHeight - 11);
            }
        }

        for (byte slot = 0; slot < lastButtonStates.length; ++slot) {
            lastButtonStates[slot] = GameScreen.buttonStates[slot];
        }

        GameScreen.bottomBarDirty = false;
        Renderer.restoreClip();
    }

    // Reads the number of music tracks from the data table
    public static void initTracks() {
        GameScreen.dataTable.seek(7649);
        // The first short at 7649 is the track count. The ids follow it.
        trackSlots = new Slot[trackCount = GameScreen.dataTable.readShort()];
    }

    // Loads the tracks whose bit is set in the mask and releases the others
    public static void updateTracks(int mask) {
        for (int slot = 0; slot < trackCount; slot++) {
            if ((mask & 1 << slot) != 0) {
                if (trackSlots[slot] == null) {
                    GameScreen.dataTable.seek(7649 + (slot << 1) + 2);
                    trackSlots[slot] = ResourceCache.loadById(GameScreen.dataTable.readShort(), 10);
                }
            } else if (trackSlots[slot] != null) {
                trackSlots[slot] = ResourceCache.release(trackSlots[slot].index);
            }
        }
    }

    public static void releaseTracks() {
        MusicPlayer.stop();
        for (int slot = 0; slot < trackCount; slot++) {
            if (trackSlots[slot] != null) {
                trackSlots[slot] = ResourceCache.release(trackSlots[slot].index);
            }
        }
    }

    public static void selectTracksForScreen() {
        switch (GameScreen.screenCode) {
            case -15:
                updateTracks(1);
                return;
            case -13:
                updateTracks(48);
                return;
            case -8:
                updateTracks(16);
                break;
            default:
                break;
        }
    }

    public static void drawFrame(int top, int bottom, int footer, int side, byte mode) {
        Graphics graphics;
        (graphics = Renderer.getGraphics()).setColor(0);
        if (GameScreen.isStepShown() && GameScreen.hasOption((byte) 49) && !GameScreen.redrawAll) {
            if (GameScreen.hasOption((byte) 50)) {
                graphics.fillRect(side + 1, bottom - 11 - 1, GameScreen.screenWidth - (side + 1 << 1), 10);
                return;
            }
        } else {
            graphics.fillRect(0, 0, GameScreen.screenWidth, top);
            MenuScreen.drawFrame(0, -1, GameScreen.screenWidth, top + 1);
            drawPanel(0, 0, top - 1, GameScreen.panelTileCount, true, true);
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            MenuScreen.drawBorder(-1, top + 2, side - 3, bottom - top - 3 - 2);
            drawScript(0, top + 2, side - 1, bottom - top - 3 - 2, (byte) 11, 7);
            graphics.setClip(0, top + 1, GameScreen.screenWidth, bottom - 2 - top);
            MenuScreen.drawFrame(0, top, side - 1, bottom - 2 - top);
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            MenuScreen.drawBorder(GameScreen.screenWidth - side + 1, top + 2, side - 3, bottom - top - 3 - 2);
            drawScript(GameScreen.screenWidth - side + 1, top + 2, side - 1, bottom - top - 3 - 2, (byte) 11, 7);
            graphics.setClip(0, top + 1, GameScreen.screenWidth, bottom - 2 - top);
            MenuScreen.drawFrame(GameScreen.screenWidth - side, top, side, bottom - 2 - top);
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            int width;
            if (GameScreen.screenCode != -13 && (width = ((Image) GameScreen.frameSlot.data).getWidth()) < side) {
                int height = ((Image) GameScreen.frameSlot.data).getHeight();
                Renderer.drawFrameRegion(GameScreen.frameSlot, 0, 0, width, height, 0, side - width >> 1, top + (bottom - 2 - top - height >> 1));
                Renderer.drawFrameRegion(GameScreen.frameSlot, 0, 0, width, height, 0, GameScreen.screenWidth - side + (side - width >> 1), top + (bottom - 2 - top - height >> 1));
            }
            graphics.setColor(0);
            graphics.fillRect(0, bottom - 2, GameScreen.screenWidth, footer + 2);
            graphics.setClip(0, bottom - 2, GameScreen.screenWidth, footer + 2);
            MenuScreen.drawFrame(0, bottom - 2, GameScreen.screenWidth, footer + 2);
            drawPanel(0, bottom, footer - 1, GameScreen.panelTileCount, true, true);
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
    }
}
