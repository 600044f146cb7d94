import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Painter {
    public static DataReader activeScreen = null;
    public static short savedScriptPos;
    public static short blockCount;
    public static boolean blockActive;
    public static short cursorIndex;
    public static short blockStart;
    public static byte blockIndex;
    public static byte selectedSlot = -1;
    public static Slot[] slotImages;
    public static Slot[] buttonSprites;
    public static byte[] slotTargets;
    /**
     * Row [0] is the target id, with -1 meaning the row is free. Row [1] is the index into
     * buttonSprites, with -1 meaning none. Rows line up with slotTargets.
     */
    public static byte[][] buttonLayout;
    public static boolean slotsVisible = true;
    public static Slot currentSprite = null;
    private static Slot iconImage = null;
    /**
     * Two bits per slot for slots 0 to 3. Bit 2n is the setup bit and bit 2n+1 is the flagged bit.
     */
    public static byte[] flagBits = GameUtil.createBitArray(8);
    private static boolean flagSet;
    public static byte[] pageIndices = new byte[3];
    private static boolean[] buttonPressed = {false, false, false};
    private static byte[] buttonOrder = {1, 0, 2, 3};
    private static short[] operands = new short[10];
    private static short[] hitOffset = new short[2];
    private static int[] clipRect = new int[4];
    private static Slot cornerImage;
    public static byte pendingSlot = -1;
    public static byte pendingTarget = -1;
    private static int stepDivisor = 0;
    private static byte lastAction;
    private static byte endFrame;
    private static int elapsedTicks = 0;
    public static final short[] bufferValues = new short[4];
    private static char[] textBuffer;
    private static int charCount;
    private static int[] offsetsA = {0, 0, 0};
    private static int[] offsetsB = {0, 0, 0};
    public static short textScroll;
    private static Slot[] objectSlots;
    private static final char[] codeCharsB = new char[]{'4'};
    private static final char[] codeCharsC = new char[]{'6'};
    private static final char[] codeCharsD = new char[]{'2'};
    private static final char[] codeCharsE = new char[]{'8'};
    private static final char[] codeCharsF = new char[]{'5'};
    private static final char[] codeCharsG = new char[]{'1'};
    private static int escapeState;


    public static void setSlotFlag(byte objectSlot, boolean isSet) {
        GameUtil.setBit(flagBits, (objectSlot << 1) + 1, isSet);
        Painter.flagSet = isSet;
        if (!isSet) {
            // Clearing one flag must not clear flagSet while another slot is still flagged, so all
            // four slots are rescanned.
            for (byte i = 0; i < 4; ++i) {
                if (isSlotFlagged(i)) {
                    Painter.flagSet = true;
                    break;
                }
            }
        }
    }

    public static void setSlot(byte objectSlot) {
        // Sets the setup bit and clears the flag, which leaves the slot pending.
        GameUtil.setBit(flagBits, objectSlot << 1, true);
        setSlotFlag(objectSlot, false);
    }

    public static boolean isSlotFlagged(byte objectSlot) {
        return GameUtil.getBit(flagBits, (objectSlot << 1) + 1);
    }

    private static boolean isSlotPending(byte objectSlot) {
        boolean setupFlag = GameUtil.getBit(flagBits, objectSlot << 1);
        boolean isFlagged = isSlotFlagged(objectSlot);
        return setupFlag && !isFlagged;
    }

    public static final void drawImageAligned(Slot image, int x, int y, boolean drawBorder, boolean baseImage, boolean buttonImage) {
        if (drawBorder) {
            // The border goes down first so the image covers its middle. It starts 3 px above and
            // left of the image.
            Painter.drawScript(x - 3, y - 3, 26, 26, (byte) 13, baseImage ? 9 : 10);
        }
        Renderer.drawImage(image, x, y);
        if (buttonImage) {
            Renderer.drawImage(Popup.instance.buttonI, x, y);
        }
    }

    /**
     * Draw one of four cached slot images, aligned by the given gravity
     * and cropped by the top and bottom paddings.
     */
    public static void drawSlotImage(int x, int y, byte gravity, int slotImageType,
            boolean isActive, boolean isSmall, byte topPaddingPx, byte bottomPaddingPx) {

        Slot sprite = null;
        switch (slotImageType) {
            case 0:
                if (currentSprite == null) {
                    currentSprite = ResourceCache.loadByKey((short) 5125, 1);
                }
                sprite = currentSprite;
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

        // slotImageType must be 0 to 3. Any other value leaves sprite null.
        int imageWidth = ((Image) sprite.data).getWidth();
        int imageHeight = ((Image) sprite.data).getHeight();
        // Gravity 0 to 3 is shifted here and remapped to the anchor code that drawFrameRegion
        // takes. Other values pass through unshifted.
        switch (gravity) {
            case 0:
                if (isActive) {
                    x -= imageHeight;
                }
                if (isSmall) {
                    y -= imageWidth >> 1;
                }
                gravity = (byte) 5;
                break;
            case 1:
                if (isActive) {
                    x -= imageWidth >> 1;
                }
                if (!isSmall) {
                    y -= imageHeight;
                }
                gravity = (byte) 0;
                break;
            case 2:
                if (isSmall) {
                    y -= imageWidth >> 1;
                }
                gravity = (byte) 6;
                break;
            case 3:
                if (isActive) {
                    x -= imageWidth >> 1;
                }
                if (isSmall) {
                    y -= imageHeight;
                }
                gravity = (byte) 3;
                break;
        }

        // The source region keeps the top rows and drops top + bottom padding rows from the
        // bottom. The result is drawn bottomPaddingPx lower. For a 30 px image with paddings 2 and
        // 3, rows 0 to 24 are drawn starting 3 px down.
        Renderer.drawFrameRegion(sprite, 0, 0, imageWidth, imageHeight - topPaddingPx - bottomPaddingPx, gravity, x, y + bottomPaddingPx);
    }

    public static int getSlotImageDimension(byte dimension, int slotImageType) {
        Slot sprite = null;
        // This uses the same lazy caches as drawSlotImage, so both switches must load the same
        // keys.
        switch (slotImageType) {
            case 0:
                if (currentSprite == null) {
                    currentSprite = ResourceCache.loadByKey((short) 5125, 1);
                }
                sprite = currentSprite;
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

        // Dimensions 0 and 2 give the height, 1 and 3 give the width, and anything else gives 0.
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

    public static void refreshSlotCache(int quadrant) {
        int sourceFrame = -1;
        if (GameScreen.instance.buttonSprites[quadrant] != null) {
            GameScreen.instance.buttonSprites[quadrant] = ResourceCache.release(GameScreen.instance.buttonSprites[quadrant].index);
        }
        // Each quadrant maps to a narrow tile type. That type + 1 is the matching widening type in
        // createSlotImage. A quadrant outside 0 to 3 gives type -1, which draws nothing.
        switch (quadrant) {
            case 0:
                sourceFrame = 3;
                break;
            case 1:
                sourceFrame = 10;
                break;
            case 2:
                sourceFrame = 6;
                break;
            case 3:
                sourceFrame = 8;
                break;
        }

        Slot srcSprite = createSlotImage((byte) sourceFrame, 20, 4, null, -1, false);
        // The 20x4 strip is widened to 50x4 by repeating its last 5 px column six times: 20 + 6 *
        // 5 = 50.
        GameScreen.instance.buttonSprites[quadrant] = createSlotImage((byte) (sourceFrame + 1), 50, 4, srcSprite, -1, false);
        // Only the widened image is kept, so the narrow source is released once copied.
        ResourceCache.release(srcSprite.index);
    }

    /**
     * Create a slot image of the given size off screen.
     * The type selects what is drawn; templateImage, tileIndex and isActive
     * are only used by some types.
     */
    public static Slot createSlotImage(byte slotImageType, int width, int height, Slot templateImage, int tileIndex, boolean isActive) {
        Graphics graphics = Renderer.getGraphics();
        Image buffer = Image.createImage(width, height);
        Graphics imageGraphics = buffer.getGraphics();
        // drawScript draws through Renderer's current graphics. Redirecting it here lands those
        // calls in the buffer. The previous graphics is restored before returning.
        Renderer.setGraphics(imageGraphics);

        switch (slotImageType) {
            case 0: {
                Painter.drawScript(0, 0, 5, 5, (byte) 32, 21);
                Painter.drawScript(5, 0, 5, 5, (byte) 32, 18);
                break;
            }
            case 1: {
                Image templateData = (Image) templateImage.data;
                // The template is stacked 11 times at 5 px steps, covering 55 px of height.
                for (byte yi = 0; yi < 11; ++yi) {
                    imageGraphics.drawImage(templateData, 0, yi * 5, 0);
                }
                break;
            }
            case 2: {
                imageGraphics.setColor(11184844);
                imageGraphics.fillRect(0, 0, width, height);
                // tileIndex is 1-based. The region is 2 px narrower than the image and drawn 1 px
                // in from the left.
                imageGraphics.drawRegion((Image) ((Tilemap) GameScreen.instance.display.activeTrack.data).cache[MapScene.slots[tileIndex - 1]][2].data, 0, 51, width - 2, height, isActive ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, 1, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 3:
            case 6:
            case 8:
            case 10: {
                int topTileIndex = slotImageType == 8 ? 22 : (slotImageType == 6 ? 24 : (slotImageType == 10 ? 18 : 21));
                byte[] tilesVariant = new byte[]{19, 19, 20, (byte) topTileIndex};
                for (byte i = 0; i < 4; ++i) {
                    // Only type 3 uses the mixed tile list; the other types repeat their own top
                    // tile four times.
                    Painter.drawScript(i * 5, 0, 5, 4, (byte) 33, slotImageType == 3 ? tilesVariant[i] : topTileIndex);
                }
                break;
            }
            case 4:
            case 7:
            case 9:
            case 11: {
                Image scaledImg = (Image) templateImage.data;
                imageGraphics.drawImage(scaledImg, 0, 0, 0);
                for (byte i = 0; i < 6; ++i) {
                    // Columns 15 to 19 of the template fill x = 20 to 45.
                    imageGraphics.drawRegion(scaledImg, 15, 0, 5, 4, Sprite.TRANS_NONE, i * 5 + 20, 0, 0);
                }
                break;
            }
        }

        Renderer.setGraphics(graphics);
        return ResourceCache.storeObject(buffer);
    }

    public static String getLabelText(byte index) {
        return readStringAt(GameScreen.bitReader, (short) 7433, index);
    }

    private static boolean updateBlinkState(long currentTime, boolean isActive, boolean isBlinking) {
        boolean requiresRedraw = true;
        boolean changedState = false;
        // Even blink phases set the muted state. With a 500 ms period and 1200 ms elapsed, the
        // phase is 2, which counts as on.
        if (isActive && GameScreen.idleMillis > 0L && (currentTime - GameScreen.idleMillis) / GameScreen.blinkPeriod % 2L == 0L) {
            if (!Popup.musicMuted) {
                Popup.musicMuted = true;
                changedState = true;
            }
        } else if (isActive) {
            if (Popup.musicMuted) {
                Popup.musicMuted = false;
                changedState = true;
            }
            requiresRedraw = false;
        } else if (Popup.redrawDone || !GameScreen.isFlagChanged() || GameScreen.wasShown) {
            Popup.skipIntro = true;
            Popup.redrawDone = false;
        }
        if (changedState) {
            Popup.skipIntro = true;
            if (isBlinking) {
                Painter.drawPanel(0, Popup.instance.baseY, Popup.instance.bottomRow - 1, GameScreen.footerHeight, true, true);
                Popup.controlNpc = true;
            }
        }
        // This returns true unless the blink is in its off phase, or whenever the command code is
        // -16.
        return !requiresRedraw && GameScreen.commandCode != -16 ? false : true;
    }


    /**
     * Read the weighted table at the given offset and pick an entry for the
     * given slot at random; -1 if nothing is picked.
     */
    public static int pickSlotItem(int buttonOffset, int slotIndex) {
        // The table starts with a trigger byte and a group count. Each group then holds a slot
        // byte, an item count and that many (id, weight) byte pairs. Groups must be sorted by
        // slot, because reading stops at the first group for a higher slot.
        Painter.activeScreen.seek(buttonOffset);
        byte itemId = -1;
        byte triggerPercentage = Painter.activeScreen.readByte();
        if (Popup.bitFlag) {
            triggerPercentage = (byte) 100;
        }
        // Roll a percentage against the trigger byte. Popup.bitFlag forces the trigger to 100, so
        // the groups are always read.
        if (triggerPercentage >= (byte) MathUtil.randomRange(1, 100)) {
            byte itemGroupCount = Painter.activeScreen.readByte();
            // One roll serves every group. Weights add up within a group, and the first id whose
            // running total reaches the roll wins. With weights 30 and 50 and a roll of 45, the
            // second id is picked. If a group's weights total less than the roll, nothing is
            // picked from it.
            byte randomPercentage = (byte) MathUtil.randomRange(1, 100);
            for (byte itemGroupIndex = 0; itemGroupIndex < itemGroupCount; ++itemGroupIndex) {
                byte targetSlot = Painter.activeScreen.readByte();
                if (targetSlot > slotIndex) {
                    return itemId;
                }
                byte itemCount = Painter.activeScreen.readByte();
                int percentageChance = 0;
                byte j = 0;
                while (j < itemCount) {
                    byte potentialId = Painter.activeScreen.readByte();
                    percentageChance += Painter.activeScreen.readByte();
                    // Pairs in groups for other slots are still read one by one, so the stream
                    // lands on the next group.
                    if (percentageChance < randomPercentage || targetSlot != slotIndex) {
                        ++j;
                        continue;
                    }
                    itemId = potentialId;
                    // skip the remaining two-byte entries of this group
                    Painter.activeScreen.seek(Painter.activeScreen.position + ((itemCount - j - 1) << 1));
                    break;
                }
            }
        }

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
        Painter.activeScreen.seek(offset);

        for (int slotSize = 0; slotSize <= slotIndex; ++slotSize) {
            int j = 0;
            Popup.reader.seek(13464 + slotSize);
            byte classByte = Popup.reader.readByte();

            int itemsCount = 0;
            if (Popup.instance.aiLevel == (byte) 5 && classByte == 2) {
                itemsCount = 4;
            } else if (Popup.instance.aiLevel == (byte) 5 && classByte == 15) {
                itemsCount = 4;
            } else {
                // Entries per slot come from the action table, which holds pairs, so an 8-byte row
                // gives 4 entries. The class byte must be at least 2. At AI level 5, classes 2 and
                // 15 are fixed at 4 entries without consulting the table.
                itemsCount = Popup.actionTable[classByte - 2].length >> 1;
            }

            while (slotSize < slotIndex && j < itemsCount || slotSize == slotIndex && j <= buttonId) {
                // Each entry is one byte. If its high bit is set, a second byte follows and
                // becomes the value. Entries whose action code is 7 take no byte, except at AI
                // level 5, where the action table is not consulted.
                if ((Popup.instance.aiLevel == (byte) 5 || Popup.actionTable[classByte - 2][j << 1] != (byte) 7) && ((refValue = Painter.activeScreen.readByte()) & 128) != 0) {
                    if (chooseLastMatch && slotSize == slotIndex && j == buttonId) {
                        // On the requested entry the flagged byte is inverted instead of reading
                        // its follow byte, e.g. 0x85 becomes 0x7A. The follow byte is left unread.
                        refValue = (byte) (refValue ^ 255);
                    } else {
                        refValue = Painter.activeScreen.readByte();
                    }
                }
                j++;
            }
            // A slot that reads no byte keeps the previous value. The byte is sign-extended when
            // returned.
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
        // Records are four bytes wide, so slot 3 starts at offset + 12.
        Painter.activeScreen.seek(offset + (slotIndex << 2));
        return Painter.activeScreen.readByte();
    }

    /**
     * Read a byte following the first byte of a four-byte record.
     * @param offset start of the records
     * @param slotIndex record index
     * @param byteIndex index of the byte after the record's first byte
     */
    public static int readSlotIndexedValue(int offset, int slotIndex, int byteIndex) {
        // byteIndex 0 to 2 stays inside the record. Slot 2 with byteIndex 1 reads offset + 10.
        Painter.activeScreen.seek(offset + (slotIndex << 2) + 1 + byteIndex);
        return Painter.activeScreen.readByte();
    }

    /**
     * Find the slot holding entry 36, or put it into the first free slot and load its image.
     */
    public static void ensureSlotImage() {
        Painter.selectedSlot = -1;
        byte emptyArrayLocationIndex = -1;
        byte currentArrayIndex = -1;
        byte q = 0;
        // The free layout row and the free sprite index are only taken from rows before an
        // existing entry 36. A match stops the scan and loads nothing.
        while (q < Painter.buttonLayout.length) {
            if (emptyArrayLocationIndex == -1 && Painter.buttonLayout[q][0] == -1) {
                emptyArrayLocationIndex = q;
            }
            if (currentArrayIndex == -1 && Painter.buttonSprites[q] == null) {
                currentArrayIndex = q;
            }
            if (Painter.buttonLayout[q][0] == (byte) 36) {
                Painter.selectedSlot = q;
                break;
            }
            ++q;
        }

        // With no free row or no free sprite index, selectedSlot stays -1.
        if (Painter.selectedSlot == -1 && currentArrayIndex != -1 && emptyArrayLocationIndex != -1) {
            Painter.selectedSlot = emptyArrayLocationIndex;
            Painter.buttonLayout[Painter.selectedSlot][0] = (byte) 36;
            Painter.buttonLayout[Painter.selectedSlot][1] = currentArrayIndex;
            Painter.bufferValues[0] = (short) 36;
            // bufferValues[0] keys the lookup that leaves Popup.reader on the image key.
            Painter.skipNested(Popup.reader, 2, 1054, 1);
            Painter.buttonSprites[Painter.buttonLayout[Painter.selectedSlot][1]] = ResourceCache.loadByKey(Popup.reader.readShort(), 1);
        }
    }

    /**
     * Fill the special slots from the active action queue, then sync the slot images.
     */
    public static void loadSlotData() {
        if (Popup.instance.hasSpecial && Popup.instance.autoMode) {
            // The loop stops at the first empty bar. Bar 0 fills targets 4 to 6 and bar 1 fills
            // targets 7 to 9.
            for (int k = 0; k < 2 && Popup.barValues[k] != -1; ++k) {
                // The queue holds a bar's marker (its value + 62) followed by the number of its
                // first action. That number is one lower while isPaused2 is set.
                byte queueIndex = (byte) Popup.instance.actionQueues[Popup.instance.activeSide].indexOf(new Byte((byte) (Popup.barValues[k] + 62)));
                byte firstAction = (byte) (((Byte) Popup.instance.actionQueues[Popup.instance.activeSide].elementAt(queueIndex + 1)).byteValue() - (Popup.instance.isPaused2 ? 1 : 0));
                byte numberOfSpecialUnits = 0;
                for (int m = firstAction; m < firstAction + 3; ++m) {
                    byte n = (byte) (4 + k * 3 + numberOfSpecialUnits);
                    Painter.bufferValues[0] = (short) Popup.barValues[k];
                    Painter.bufferValues[1] = (short) 0;
                    Painter.skipNested(GameScreen.bitReader, 1, 7502, 2);
                    // Step back over the short just passed to read the bar's action count.
                    GameScreen.bitReader.seek(GameScreen.bitReader.position - 2);
                    if (m < GameScreen.bitReader.readShort()) {
                        Painter.bufferValues[1] = (short) m;
                        Painter.skipNested(GameScreen.bitReader, 1, 7502, 2);
                        Popup.reader.seek(13394 + GameScreen.bitReader.readByte());
                        byte actionIndex = Popup.reader.readByte();
                        Painter.slotTargets[n] = actionIndex;
                    } else {
                        // Positions past the bar's action count get entry 36.
                        Painter.slotTargets[n] = (byte) 36;
                    }
                    numberOfSpecialUnits++;
                }
            }
        }
        syncSlots();
    }


    /**
     * Match the slot targets against the loaded layout, loading or releasing slot images as needed.
     */
    public static void syncSlots() {
        for (int i = 0; i < Painter.slotTargets.length; ++i) {
            if (Painter.slotTargets[i] != -1) {
                for (int j = 0; j < Painter.buttonLayout.length; ++j) {
                    // A target already in another row shares that row's sprite index. A match on
                    // the last row is checked before falling through to a fresh load.
                    if (Painter.slotTargets[i] == Painter.buttonLayout[j][0]) {
                        reassignSlot(i, false);
                        Painter.buttonLayout[i][0] = Painter.buttonLayout[j][0];
                        Painter.buttonLayout[i][1] = Painter.buttonLayout[j][1];
                        break;
                    }
                    if (j == Painter.buttonLayout.length - 1) {
                        reassignSlot(i, true);
                        break;
                    }
                }
                // Handled targets are cleared so the next sync does nothing for them.
                Painter.slotTargets[i] = -1;
                continue;
            }
            // Rows 0 to 3 are never cleared here. Rows 4 to 6 are cleared when bar 0 is empty, and
            // rows 7 onward when bar 1 is empty.
            if (Painter.slotTargets[i] == -1 && Popup.barValues[1] == -1 && i >= 7 && Painter.buttonLayout[i][1] != -1
                    || Painter.slotTargets[i] == -1 && Popup.barValues[0] == -1 && i >= 4 && i < 7 && Painter.buttonLayout[i][1] != -1) {
                boolean foundShared = false;
                byte limit = (byte) (i < 7 ? 4 : 7);

                for (int k = 0; k < limit; ++k) {
                    // An earlier row with the same id may still show this image, so only the row
                    // is cleared and the sprite is kept.
                    if (Painter.buttonLayout[k][0] != Painter.buttonLayout[i][0]) continue;
                    Painter.buttonLayout[i][0] = -1;
                    Painter.buttonLayout[i][1] = -1;
                    foundShared = true;
                    break;
                }

                if (!foundShared) {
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
        // Forces ensureSlotImage to rescan the changed layout.
        Painter.selectedSlot = -1;
    }

    /**
     * Release the slot's old image when it is no longer shared and,
     * if asked, load the image for its new target.
     */
    private static void reassignSlot(int newSlotIndex, boolean shouldAddBetter) {
        byte firstFreeIndex = -1;
        boolean shouldClearSlot = false;

        int i = 0;
        while (i < Painter.slotTargets.length) {
            for (int j = 0; j < Painter.slotTargets.length; ++j) {
                // Only the first free sprite index is recorded. It is found before any release
                // below, so a sprite freed in this call is not picked here.
                if (Painter.buttonSprites[j] == null && firstFreeIndex == -1) {
                    firstFreeIndex = (byte) j;
                    break;
                }
            }

            if (Painter.slotTargets[i] == -1 || Painter.buttonLayout[i][1] != newSlotIndex || Painter.buttonLayout[i][0] != Painter.slotTargets[i] || Painter.buttonLayout[i][0] == Painter.buttonLayout[newSlotIndex][0]) {
                ++i;
                continue;
            }
            shouldClearSlot = true;
            break;
        }

        int buttonCount = 0;
        int j = 0;
        while (j < Painter.slotTargets.length) {
            // This counts the rows using this row's sprite index, including the row itself.
            if (Painter.buttonLayout[j][1] == Painter.buttonLayout[newSlotIndex][1]) {
                ++buttonCount;
            }
            ++j;
        }

        if (shouldClearSlot) {
            if (buttonCount < 1) {
                ResourceCache.release(Painter.buttonSprites[Painter.buttonLayout[newSlotIndex][1]].index);
                Painter.buttonSprites[Painter.buttonLayout[newSlotIndex][1]] = null;
            }
            if (shouldAddBetter) {
                Painter.buttonLayout[newSlotIndex][0] = Painter.slotTargets[newSlotIndex];
                Painter.buttonLayout[newSlotIndex][1] = firstFreeIndex;
                Painter.bufferValues[0] = (short) Painter.slotTargets[newSlotIndex];
                Painter.skipNested(Popup.reader, 2, 1054, 1);
                Painter.buttonSprites[firstFreeIndex] = ResourceCache.loadByKey(Popup.reader.readShort(), 1);
                return;
            }
        } else {
            // Release only when no other row uses the sprite and the row's id no longer matches
            // its target.
            if (Painter.buttonLayout[newSlotIndex][1] != -1 && Painter.buttonSprites[Painter.buttonLayout[newSlotIndex][1]] != null && Painter.slotTargets[newSlotIndex] != Painter.buttonLayout[newSlotIndex][0] && buttonCount <= 1) {
                ResourceCache.release(Painter.buttonSprites[Painter.buttonLayout[newSlotIndex][1]].index);
                Painter.buttonSprites[Painter.buttonLayout[newSlotIndex][1]] = null;
                Painter.buttonLayout[newSlotIndex][0] = -1;
                Painter.buttonLayout[newSlotIndex][1] = -1;
            }

            if (shouldAddBetter) {
                byte filledIndex = (byte) newSlotIndex;
                // Reuse the row's own index as the sprite index, unless a lower free index exists
                // or that index is taken.
                if (firstFreeIndex != -1 && firstFreeIndex < filledIndex && Painter.buttonSprites[firstFreeIndex] == null || Painter.buttonSprites[filledIndex] != null) {
                    filledIndex = firstFreeIndex;
                }
                Painter.buttonLayout[newSlotIndex][0] = Painter.slotTargets[newSlotIndex];
                Painter.buttonLayout[newSlotIndex][1] = filledIndex;
                Painter.bufferValues[0] = (short) Painter.slotTargets[newSlotIndex];
                Painter.skipNested(Popup.reader, 2, 1054, 1);
                Painter.buttonSprites[filledIndex] = ResourceCache.loadByKey(Popup.reader.readShort(), 1);
            }
        }
    }

    /**
     * Draw slot bar as HUD.
     */
    public static void drawSlotBar(int x, int y, boolean isActive, boolean isEnemy) {
        Graphics graphics = Renderer.getGraphics();

        // half is the distance from the bar start to the screen centre, where the HUD image is
        // centred.
        int half = (GameScreen.screenWidth >> 1) - Popup.instance.buttonX;
        if (!isEnemy) {
            // This clip covers the left bar and half the HUD image.
            graphics.setClip(x - 2, y, half + (((Image) Popup.instance.hudImage.data).getWidth() >> 1) + 2, 11);
        }

        Painter.drawScript(0, y, GameScreen.screenWidth, 11, (byte) 3, 2);
        Painter.drawScript(x - 2, y + 2, (half << 1) + (((Image) Popup.instance.hudImage.data).getWidth() >> 1) - 1, 7, (byte) 21, 2);

        int startX = x;
        byte i = 0;

        // draw bars
        while (i < 2) {
            // The left bar walks ticks 3 down to 0 and the right bar 0 up to 3, so both fill
            // outward from the centre. Each tick is 20 px and stands for 20 points of stat 15, 80
            // in all.
            byte tickNr = (byte) (i == 1 ? 0 : 3);

            while (i == 1 ? tickNr < 4 : tickNr >= 0) {

                if (Popup.instance.playerStats[i][15] >= 20 * (tickNr + 1)) {
                    Painter.drawScript(x, y + 3, 19, 5, (byte) 23, 21);
                } else if (Popup.instance.playerStats[i][15] < 20 * (tickNr + 1) && Popup.instance.playerStats[i][15] > tickNr * 20) {
                    // For a value of 50, tick 2 is partial by 10. The left bar mirrors this to 20
                    // - 10 - 1 = 9.
                    byte limitation = (byte) (Popup.instance.playerStats[i][15] - tickNr * 20);
                    if (i == 0) {
                        limitation = (byte) (20 - limitation - 1);
                    }

                    Painter.drawScript(x, y + 3, 19, 5, (byte) 23, 23);

                    // Only enemy bars clip the partial tick, because setting a clip would replace
                    // the outer one. Without it the empty frame covers the whole tick.
                    if (isEnemy) {
                        graphics.setClip(x + (i == 0 ? (byte) 0 : limitation), y + 3, i == 0 ? (int) limitation : 20, 5);
                    }

                    Painter.drawScript(x, y + 3, 19, 5, (byte) 23, 18);

                    if (isEnemy) {
                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    }
                } else if (Popup.instance.playerStats[i][15] < 20 * (tickNr + 1)) {
                    Painter.drawScript(x, y + 3, 19, 5, (byte) 23, 18);
                }

                // Dividers sit between ticks, so the outermost tick (3) gets none. A divider is
                // lit when its tick is full.
                if (tickNr != (byte) 3) {
                    Painter.drawScript(x - 1 + (i == 0 ? 0 : 20), y + 2, 1, 7, (byte) 22, Popup.instance.playerStats[i][15] >= 20 * (tickNr + 1) ? 16 : 17);
                }
                int n = i == 1 ? 1 : -1;
                tickNr = (byte) (tickNr + n);
                x += 20;
            }
            // The right bar starts just past the HUD image's right half.
            x = startX + half + (((Image) Popup.instance.hudImage.data).getWidth() >> 1) + 1;
            ++i;
        }

        Renderer.drawImage(Popup.instance.hudImage, startX + half - (((Image) Popup.instance.hudImage.data).getWidth() >> 1), y + 1);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }


}
