import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {

        public static boolean battleActive;

        public static short cursorIndex;

        public static byte blockIndex;

        public static byte selectedSlot = -1;

        public static Slot currentSprite = null;

        private static boolean flagSet;

        private static boolean[] toggleStates = { false, false, false };

        public static void showDialog(String dialogText, int dialogType) {
                int yp = 0;
                int xp = 0;
                short contentWidth = 0;
                short contentHeight = 0;
                int padding = 0;
                int margin = 0;
                int xOffset = 0;
                int yOffset = 0;
                // Type 0 takes its size from the popup arena and starts 4 px right of screen
                // center. Type 1 is a fixed 160 by 31 box centered horizontally, for example x 40
                // on a 240-wide screen. Other types leave position, size and spacing at 0.
                switch (dialogType) {
                    case 0:
                        contentWidth = Popup.instance.arenaLeft;
                        contentHeight = Popup.instance.arenaRight;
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
                // The dialog is created once and reused; its frame is reset on every call.
                if (Popup.instance.dialog == null) {
                    Popup.instance.dialog = new GameVars((byte) 0, 0, xp, yp, contentWidth, contentHeight);
                    Popup.instance.dialog.alignment = 2;
                }
                GameVars.setOffset(xOffset, yOffset);
                Popup.instance.dialog.setFrame(xp, yp, contentWidth, contentHeight);
                Popup.instance.dialog.dirty = false;
                switch (dialogType) {
                    case 0:
                        // Half the difference between arenaRight and the dialog's content height,
                        // so 60 and 40 give 10.
                        padding = (Popup.instance.arenaRight - Popup.instance.dialog.contentHeight) / 2;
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
        /**
         * Four coordinate registers shared by all drawScript calls and reset at the start of each.
         */
        private static int[] clipRect = new int[4];

        private static Slot cornerImage;

        /**
         * Holds -1 while no animation runs; updateAnim checks it first.
         */
        public static byte activeItem = -1;

        public static byte animFrame = -1;

        private static int stepDivisor = 0;

        private static byte lastAction;

        private static byte endFrame;

        private static int elapsedTicks = 0;

        // Runs a small drawing script from the data stream: each command sets a color,
        // moves a coordinate register or fills a rectangle.
        public static final void drawScript(int x, int y, int w, int h, byte cmdType, int cmdData) {
                Graphics g = Renderer.getGraphics();
                // Registers start as the inclusive left, top, right and bottom edges of a w by h
                // box, relative to x and y. Every register index in the script must be 0 to 3.
                clipRect[0] = 0;
                clipRect[1] = 0;
                clipRect[2] = w - 1;
                clipRect[3] = h - 1;
                bufferValues[0] = cmdType;
                bufferValues[1] = 0;
                // With index 0 in group cmdType and 1-byte records, this lands on the first byte
                // of that group. Stepping back 2 bytes makes the next read return the group's
                // length.
                skipRecords(GameScreen.bitReader, 1, 4081, 2);
                GameScreen.bitReader.seek(GameScreen.bitReader.position - 2);
                int startPos = GameScreen.bitReader.position;
                short size = GameScreen.bitReader.readShort();
                // Length is counted from the start of the length field, so its own 2 bytes are
                // part of size. Any opcode outside 0 to 3 consumes only its own byte.
                while (GameScreen.bitReader.position - startPos < size) {
                    int cmd = GameScreen.bitReader.readByte();
                    switch(cmd) {
                        case 0:
                            byte colorIndex = GameScreen.bitReader.readByte();
                            int realPos = GameScreen.bitReader.position;
                            // skipRecords overwrites bufferValues, so the color lookup sets both
                            // indices here: group cmdData, entry colorIndex, with 4-byte records
                            // holding the RGB int. The script position is saved and restored
                            // around the lookup.
                            bufferValues[0] = (short) cmdData;
                            bufferValues[1] = colorIndex;
                            skipRecords(GameScreen.bitReader, 4, 6655, 2);
                            g.setColor(GameScreen.bitReader.readInt());
                            GameScreen.bitReader.seek(realPos);
                            break;
                        case 1:
                            byte tempIndex = GameScreen.bitReader.readByte();
                            byte change = GameScreen.bitReader.readByte();
                            clipRect[tempIndex] += change;
                            break;
                        case 2:
                            byte xp1 = GameScreen.bitReader.readByte();
                            byte yp1 = GameScreen.bitReader.readByte();
                            byte xp2 = GameScreen.bitReader.readByte();
                            byte yp2 = GameScreen.bitReader.readByte();
                            // Corners are inclusive, so registers holding 0, 0, 9 and 4 fill a 10
                            // by 5 rectangle.
                            g.fillRect(x + clipRect[xp1], y + clipRect[yp1], clipRect[xp2] - clipRect[xp1] + 1, clipRect[yp2] - clipRect[yp1] + 1);
                            break;
                        case 3:
                            byte xParam = GameScreen.bitReader.readByte();
                            byte yParam = GameScreen.bitReader.readByte();
                            byte wParam = GameScreen.bitReader.readByte();
                            byte hParam = GameScreen.bitReader.readByte();
                            // The origin comes from registers, but the size is literal.
                            g.fillRect(x + clipRect[xParam], y + clipRect[yParam], wParam, hParam);
                            break;
                    }
                }
        }

        /**
         * Built once; later calls do nothing until resetState releases it.
         */
        public static void createIconImage() {
                if (cornerImage != null) {
                    return;
                }
                // Top half: black bands of rising alpha; bottom half: the same bands in white.
                int[] slotVals = new int[4096];
                for (int i = 0; i < 64; i += 4) {
                    for (int j = 0; j < 128; j++) {
                        // Shift binds looser than addition, so alpha is 8 + 4 * i: 8 for the first
                        // band and 248 for the last, in steps of 16. Each i covers 128 pixels,
                        // which is four rows of the 32-pixel-wide image.
                        slotVals[j + (i << 5)] = 8 + (i << 2) << 24;
                        slotVals[j + 2048 + (i << 5)] = 8 + (i << 2) << 24 | 0xffffff;
                    }
                }
                cornerImage = ResourceCache.storeObject(Image.createRGBImage(slotVals, 32, 128, true));
        }

        public static void resetState() {
                // Also releases the band image so the next startAnim rebuilds it.
                activeItem = -1;
                animFrame = -1;
                elapsedTicks = 0;
                stepDivisor = 0;
                if (cornerImage != null) {
                    cornerImage = ResourceCache.release(cornerImage.index);
                }
        }

        public static final void drawTiles(int yMin, int yMax) {
                int width = ((Image) cornerImage.data).getWidth();
                for (int i = yMin; i < yMax; i += 4) {
                    for (int j = 0; j < GameScreen.screenWidth; j += width) {
                        // Each band is 4 rows high, so animFrame selects the band: 0 to 15 are
                        // black and 16 to 31 white. animFrame must be at least 0 and cornerImage
                        // must exist, which startAnim ensures.
                        Renderer.drawFrameRegion(cornerImage, 0, animFrame << 2, width, 4, 0, j, i);
                    }
                }
        }

        public static final void startAnim(byte actionId, int duration) {
                activeItem = actionId;
                // Two bytes per action: the start frame, then the end frame.
                int ptr = 3867 + (activeItem << 1);
                GameScreen.bitReader.seek(ptr);
                lastAction = GameScreen.bitReader.readByte();
                endFrame = GameScreen.bitReader.readByte();
                animFrame = lastAction;
                // Always at least 1, so updateAnim never divides by zero. A duration of 300 gives
                // 21 ticks per frame.
                stepDivisor = duration / 15 + 1;
                elapsedTicks = 0;
                createIconImage();
        }

        public static final void updateAnim() {
                if (activeItem == -1) {
                    return;
                }
                elapsedTicks += GameUtil.frameDelta;
                // The end frame is shown for one update before everything is cleared, including
                // the band image.
                if (animFrame == endFrame) {
                    animFrame = -1;
                    activeItem = -1;
                    elapsedTicks = 0;
                    GameLoopCanvas.maxCatchUpSteps = 10;
                    resetState();
                } else {
                    // Frames count down when the start is above the end, and up otherwise, and are
                    // clamped at the end. Start 0, end 15, divisor 21 and 100 elapsed ticks give
                    // frame 4.
                    if (lastAction > endFrame) {
                        animFrame = (byte) (lastAction - elapsedTicks / stepDivisor);
                        if (animFrame < endFrame) {
                            animFrame = endFrame;
                        }
                    } else {
                        animFrame = (byte) (lastAction + elapsedTicks / stepDivisor);
                        if (animFrame > endFrame) {
                            animFrame = endFrame;
                        }
                    }
                }
                GameScreen.needsRepaint = true;
        }

        /**
         * Per-level indexes read by skipRecords. drawScript and other callers overwrite them
         * before each lookup.
         */
        public static final short[] bufferValues = new short[4];

        /**
         * Positions is at one record inside a length-prefixed nested table at offset, using
         * bufferValues[0..levels-1] as the index for each level, so callers must fill those slots
         * first. Each level's 2-byte count header is skipped before descending. With levels 2,
         * recordSize 4 and indices {1, 2}, it passes group 0 (2 + 4 * its count bytes), skips
         * group 1's header and lands 8 bytes into group 1.
         */
        public static void skipRecords(ByteStream is, int recordSize, int offset, int levels) {
                int ptr = offset;
                for (byte i = 0; i < levels; i++) {
                    is.seek(ptr + 2);
                    ptr = skipNested(is, bufferValues[i], levels - i, recordSize);
                }
                is.seek(ptr);
        }

        /**
         * Returns the stream offset just past the first count entries at this level. Above level 1
         * each entry is a 2-byte count followed by that many nested entries, so entries are walked
         * one by one. At level 1 entries are fixed-size records and are skipped by multiplication.
         */
        private static int skipNested(ByteStream is, int count, int level, int recordSize) {
                int start = is.position;
                if (level > 1) {
                    for (short i = 0; i < count; i++) {
                        int nestedCount = is.readShort();
                        start += 2;
                        if (nestedCount > 0) {
                            // The nested call starts from the current position, so its returned
                            // end offset is sought explicitly. A zero count leaves the stream just
                            // past the count it read.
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
         * Offset -1 reads from the current position, which is how the nested readers chain. A
         * stored length of 0 gives null rather than an empty array.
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
         * Three levels of length-prefixed arrays stored back to back. Empty levels come back as
         * null.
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

        /**
         * The table at 3435 is a 2-byte count, then one byte per entry. Returns the byte for the
         * first entry whose flag bit i + 17 is set, or 20 when none is. The stream position is
         * restored.
         */
        public static byte readSelectedByte() {
                int ret = GameScreen.bitReader.position;
                byte value = 20;
                GameScreen.bitReader.seek(3435);
                short count = GameScreen.bitReader.readShort();
                for (byte i = 0; i < count; i++) {
                    if (GameUtil.getBit(GameScreen.flagBuffer, i + 17)) {
                        GameScreen.bitReader.seek(3435 + i + 2);
                        value = GameScreen.bitReader.readByte();
                        break;
                    }
                }
                GameScreen.bitReader.seek(ret);
                return value;
        }

        public static String getLabelText(byte slot, boolean leaf) {
                int ret = GameScreen.bitReader.position;
                int ptr = -1;
                String text = null;
                if (slot == 1) {
                    if (GameVars.iconVariant > 0 && !leaf) {
                        text = loadString(2173);
                    } else {
                        text = GameScreen.statusText;
                    }
                } else {
                    // Shift binds after the addition, so slot 0 reads the pointer at 3447, just
                    // past the table's 2-byte header.
                    GameScreen.bitReader.seek(3445 + (slot + 1 << 1));
                    ptr = GameScreen.bitReader.readShort();
                    text = loadString(ptr);
                }
                GameScreen.bitReader.seek(ret);
                return text;
        }

        public static byte getSlotValue(byte slot) {
                int ret = GameScreen.bitReader.position;
                // Records are 3 bytes: the flag bit index, the value used when the flag is set,
                // and the value used when it is clear.
                GameScreen.bitReader.seek(4013 + slot * 3);
                int flag = GameScreen.bitReader.readByte();
                // When the flag is not set, the first of the two values is skipped.
                if (!GameUtil.getBit(GameScreen.flagBuffer, flag)) {
                    GameScreen.bitReader.readByte();
                }
                byte result = GameScreen.bitReader.readByte();
                GameScreen.bitReader.seek(ret);
                return result;
        }

        public static String getHintText(byte index) {
                return readStringAt(GameScreen.bitReader, (short) 7605, index);
        }

        public static String getHelpText(byte index) {
                return readStringAt(GameScreen.bitReader, (short) 7801, index);
        }

        private static String readStringAt(ByteStream is, short tableOffset, byte index) {
                // Negative indexes read entry 0. Unlike getLabelText, the stream position is not
                // restored.
                if (index < 0) {
                    index = 0;
                }
                // Skips the table's 2-byte header, so index 3 reads the pointer at tableOffset +
                // 8.
                int ptr = tableOffset + (index << 1) + 2;
                is.seek(ptr);
                int offset = is.readShort();
                return loadString(offset);
        }

        private static char[] textBuffer;

        private static final char[] codeCharsB = { '4' };

        private static final char[] codeCharsC = { '6' };

        private static final char[] codeCharsD = { '2' };

        private static final char[] codeCharsE = { '8' };

        private static final char[] codeCharsF = { '5' };

        private static final char[] codeCharsG = { '1' };

        private static int escapeState;

        // Decodes a string and replaces each "$K" + direction letter with its key digit.
        public static String loadString(int offset) {
                // Reads from GameScreen.currentSprite's stream, starting one byte past offset.
                String str = null;
                ((ByteStream) GameScreen.currentSprite.data).seek(offset + 1);
                StringBuffer sb = GameUtil.decodeText((ByteStream) GameScreen.currentSprite.data, null);
                char[] dest = null;
                char c;
                int resetEscape = 0;
                // escapeState is a shared field and is reset on every call. A "$K" not followed by
                // U, D, L, R, S or M is left unchanged.
                escapeState = 0;
                for (int i = 0; i < sb.length(); i++) {
                    if ((c = sb.charAt(i)) == '$') {
                        escapeState = 1;
                    } else if (c == 'K' && escapeState == 1) {
                        escapeState = 2;
                    } else if (c == 'U' && escapeState == 2) {
                        dest = codeCharsD;
                        resetEscape = 2;
                    } else if (c == 'D' && escapeState == 2) {
                        dest = codeCharsE;
                        resetEscape = 2;
                    } else if (c == 'L' && escapeState == 2) {
                        dest = codeCharsB;
                        resetEscape = 2;
                    } else if (c == 'R' && escapeState == 2) {
                        dest = codeCharsC;
                        resetEscape = 2;
                    } else if (c == 'S' && escapeState == 2) {
                        dest = codeCharsF;
                        resetEscape = 2;
                    } else if (c == 'M' && escapeState == 2) {
                        dest = codeCharsG;
                        resetEscape = 2;
                    } else {
                        escapeState = 0;
                    }
                    if (dest != null) {
                        // The compound assignment runs first, so i moves back to the '$' and the
                        // delete end is computed from the new i. Three characters ("$K" and the
                        // letter) are removed and one digit is inserted, so "Press $KS" becomes
                        // "Press 5". The loop then resumes after the digit.
                        sb.delete(i -= resetEscape, i + resetEscape + 1);
                        sb.insert(i, dest);
                        dest = null;
                        escapeState = 0;
                    }
                }
                str = sb.toString();
                return str;
        }

        public static String replaceSubstring(String s, String oldString, String newString) {
                int i = 0;
                i = s.indexOf(oldString);
                // Each search restarts at the front of the new string, so oldString must be
                // non-empty and must not occur in newString, or the loop never ends.
                while (i != -1) {
                    String s1 = s.substring(0, i);
                    String s2 = s1 + newString;
                    String s3 = s2 + s.substring(i + oldString.length(), s.length());
                    s = s3;
                    i = s.indexOf(oldString);
                }
                return s;
        }

        public static void drawOverlays() {
                if (GameScreen.isFlagChanged()) {
                    // Runs when no animation is active and either the command code is at most 0
                    // and outside -19 to -15, or flag 72 or 73 is set. A code of -16 passes
                    // regardless of animation.
                    if ((animFrame == -1 && ((GameScreen.commandCode > -15 || GameScreen.commandCode < -19) && GameScreen.commandCode <= 0 || GameScreen.hasFlag((byte) 72) || GameScreen.hasFlag((byte) 73)) && animFrame == -1 || GameScreen.commandCode == -16)) {
                        for (byte i = 0; i < GameScreen.delayTable.length; i++) {
                            // Only the first set flag other than 16, 17 and 18 is handled; the
                            // return at the end of this block stops the scan.
                            if (GameScreen.hasFlag(i) && i != 16 && i != 17 && i != 18) {
                                    Graphics g = Renderer.getGraphics();
                                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                                    if (GameController.popupView == null) {
                                                showScreen((int) i);
                                    }
                                    // Flag 7 is not repainted for a pending flash alone.
                                    if (GameScreen.forceRedraw2 || (Popup.pendingFlash && i != 7) || Popup.controlNpc || GameScreen.forceDialog) {
                                                GameController.popupView.bottomLimit = true;
                                                GameController.popupView.paint(g);
                                    }
                                    if (i == 10 && GameScreen.forceRedraw2) {
                                                Graphics g2 = Renderer.getGraphics();
                                                // Built once and kept in GameScreen. The first four
                                                // images form the top row and the last four the row
                                                // below it.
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
                                                if (GameScreen.overlays == null) {
                                                    GameScreen.overlays = new GameVars[1];
                                                    int k = 0;
                                                    int xStart = GameController.popupView.type + 20;
                                                    // Places the text below both icon rows: 32 px below
                                                    // typeMain, plus the top icon height, 3 px, the
                                                    // bottom icon height and 9 px.
                                                    int yStart = GameController.popupView.typeMain + 32 + ((Image) GameScreen.iconImages[k].data).getHeight() + 3 + ((Image) GameScreen.iconImages[k + (GameScreen.iconImages.length >> 1)].data).getHeight() + 9;
                                                    int right = GameController.popupView.typeGame - 10;
                                                    GameScreen.overlays[k] = createButton(xStart, yStart, right);
                                                    GameScreen.overlays[k++].showDialog(loadString(2716), (byte) -1, true);
                                                }
                                                for (int j = 0; j < GameScreen.iconImages.length >> 1; j++) {
                                                        Renderer.drawFrameRegion(GameScreen.iconImages[j], 0, 0, ((Image) GameScreen.iconImages[j].data).getWidth(), ((Image) GameScreen.iconImages[j].data).getHeight(), 0, 9 + (GameController.popupView.type + (j * (6 + ((Image) GameScreen.iconImages[j].data).getWidth()))), (GameController.popupView.typeMain + 16) + 32);
                                                        Renderer.drawFrameRegion(GameScreen.iconImages[j + 4], 0, 0, ((Image) GameScreen.iconImages[j + 4].data).getWidth(), ((Image) GameScreen.iconImages[j + 4].data).getHeight(), 0, 10 + (GameController.popupView.type + (j * (8 + ((Image) GameScreen.iconImages[j + 4].data).getWidth()))), ((GameController.popupView.typeMain + 16) + 32 + ((Image) GameScreen.iconImages[j].data).getHeight()) + 6);
                                                }
                                                GameScreen.overlays[0].paintRows(g2, 0, false);
                                                Renderer.drawFrameRegion(Popup.instance.buttonG, 0, 0, ((Image) Popup.instance.buttonG.data).getWidth(), ((Image) Popup.instance.buttonG.data).getHeight(), 0, 6 + (GameController.popupView.type), ((GameController.popupView.typeMain + 16) + 32 + ((Image) GameScreen.iconImages[0].data).getHeight() + ((Image) GameScreen.iconImages[0 + (GameScreen.iconImages.length >> 1)].data).getHeight()) + 20);
                                    }
                                    if (i == 7) {
                                        // Alternates every blinkPeriod ms counted from idleMillis.
                                        // Even intervals draw the script, odd ones set bits 4 and
                                        // 5.
                                        if (((System.currentTimeMillis() - GameScreen.idleMillis) / GameScreen.blinkPeriod) % 2L == 0L) {
                                            drawScript(19, 10, 57, 8, (byte) 3, 2);
                                        } else {
                                            GameUtil.setBit(Popup.instance.flagBits, 4, true);
                                            GameUtil.setBit(Popup.instance.flagBits, 5, true);
                                        }
                                    }
                                    if (i == 62 && (GameScreen.forceRedraw2 || Popup.pendingFlash || Popup.controlNpc || GameScreen.forceDialog)) {
                                        // Built only when no overlays exist yet. The three rows
                                        // are 14 px apart.
                                        if (GameScreen.overlays == null) {
                                                    GameScreen.overlays = new GameVars[3];
                                                    int k = 0;
                                                    int xStart = GameController.popupView.type + 7;
                                                    int yStart = GameController.popupView.typeMain + 26 + 13;
                                                    int right = GameController.popupView.typeGame - 20;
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
                                        // bars, then given the value read here from the otherSide
                                        // row.
                                        short destColor = Popup.instance.playerStats[Popup.instance.otherSide][15];
                                        Popup.instance.playerStats[0][15] = 40;
                                        // Bars start 21 px in, plus the width of the first 7
                                        // characters of the third row's text.
                                        int x = GameController.popupView.type + 21 + Renderer.measureText(GameScreen.overlays[2].textChars, 0, 7);
                                        int y = GameController.popupView.typeMain + 54;
                                        y--;
                                        drawSlotBar(x, y, true, false);
                                        Popup.instance.playerStats[0][15] = (short) (Popup.instance.playerStats[0][15] + 20);
                                        y += 14;
                                        drawSlotBar(x, y, true, false);
                                        Popup.instance.playerStats[0][15] = (short) (Popup.instance.playerStats[0][15] + 20);
                                        y += 14;
                                        drawSlotBar(x, y, true, false);
                                        Popup.instance.playerStats[0][15] = destColor;
                                    }
                                    if (i == 58) {
                                        if (GameScreen.iconOn == null) {
                                                    GameScreen.iconOn = buildIcon((byte) 1, (byte) 3, true);
                                                    GameScreen.iconOff = buildIcon((byte) 1, (byte) 3, false);
                                        }
                                        // Shift binds after subtraction, so this centers the icon:
                                        // screen 240 and icon 20 give 110.
                                        int xp = GameScreen.screenWidth - ((Image) GameScreen.iconOn.data).getWidth() >> 1;
                                        int yp = GameController.popupView.typeMain + 26 + 26 + 13;
                                        boolean show = updateBlinkState(System.currentTimeMillis(), true, false);
                                        if (GameScreen.hasOption((byte) 51)) {
                                            if (show && Popup.skipIntro) {
                                                        drawButton(GameScreen.iconOn, xp, yp);
                                            } else if (Popup.skipIntro) {
                                                        drawButton(GameScreen.iconOff, xp, yp);
                                            }
                                        }
                                        // skipIntro is cleared once the flag state changes again,
                                        // and the button is drawn only while it is set.
                                        if (GameScreen.isFlagChanged()) {
                                                    Popup.skipIntro = false;
                                        }
                                    }
                                    // iconOn must already exist from the flag-58 branch. Setting
                                    // option 52 stops this redraw on later calls unless
                                    // forceRedraw2 is set.
                                    if (i == 59 && (GameScreen.forceRedraw2 || !GameScreen.hasOption((byte) 52))) {
                                        int xp = GameScreen.screenWidth - ((Image) GameScreen.iconOn.data).getWidth() >> 1;
                                        int yp = GameController.popupView.typeMain + 26 + 26 + 13;
                                        drawScript(xp - 3, yp - 3, 26, 26, (byte) 13, 10);
                                        Renderer.drawImage(GameScreen.iconOn, xp, yp);
                                        Renderer.drawImage(Popup.instance.buttonH, xp + ((Image) GameScreen.iconOn.data).getWidth() - 3, yp + (((Image) GameScreen.iconOn.data).getHeight() - ((Image) Popup.instance.buttonG.data).getHeight() >> 1));
                                        GameScreen.setOption((byte) 52, true);
                                    }
                                    // Pending repaint requests are consumed whichever flag was
                                    // drawn.
                                    Popup.pendingFlash = false;
                                    Popup.controlNpc = false;
                                    GameScreen.forceDialog = false;
                                    return;
                            }
                        }
                    }
                }
        }

        private static void drawButton(Slot button, int xp, int yp) {
                // Script 13 fills a 26 by 26 backdrop starting 3 px above and left of the image.
                drawScript(xp - 3, yp - 3, 26, 26, (byte) 13, 10);
                Renderer.drawImage(button, xp, yp);
        }

        private static GameVars createButton(int xStart, int yStart, int right) {
                // Every button row has a fixed height of 70.
                return new GameVars((byte) 0, 0, xStart, yStart, right, 70);
        }

        public static void initSlots() {
                setSlot((byte) 1);
                setSlot((byte) 2);
                setSlot((byte) 0);
                setSlot((byte) 3);
        }
}
