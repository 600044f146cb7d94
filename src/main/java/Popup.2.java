import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Popup {
    public static Popup instance;
    public byte mode = -1;
    public static boolean active;
    private char[] nameChars;
    public boolean actionDone;
    private int counter;
    public boolean running;
    public boolean dirty2;
    public boolean active2;
    public MapScene board;
    private byte[] minPositions;
    private byte[] dataBytes;
    private byte cursorIndex;
    private byte[] keyMap;
    public boolean waiting;
    private Vector eventQueue;
    public static ByteStream reader;
    public static ByteStream tableDataB;
    public static boolean finished2;
    private static boolean exitRequested;
    private short itemWidth;
    private short itemHeight;
    private short barHeight;
    private short panelHeight;
    private int leftEdge;
    private int pipX;
    private int centerX;
    public int baseY;
    public int bottomRow;
    public int focusIndex;
    public int buttonX;
    public int buttonY;
    public int height;
    private int cursorRow;
    private int cursorCol;
    private int leftBarX;
    private int rightBarX;
    private int barY2;
    private int arrowY;
    public boolean needBars = true;
    private char[] bottomText;
    public char[][] labelLines;
    public boolean hasSpecial = false;
    private boolean canCast = false;
    private static int[] barShake = {0, 0};
    private short healthMax;
    public boolean isPaused2;
    public boolean cursorMode;
    public byte charges;
    private boolean blinkOn = true;
    private char[][] cachedLabels;
    private Slot buttonB = null;
    private Slot buttonC = null;
    private Slot buttonD = null;
    private Slot buttonE = null;
    private Slot buttonF = null;
    public Slot buttonJ = null;
    private Slot buttonK = null;
    private Slot buttonL = null;
    private Slot buttonM = null;
    private Slot[] cardIcons;
    private byte[] barIndex;
    /**
     * Dirty bits read by paint: 1 buttons, 2 dialog, 3 score panel, 4 card row, 5 health bars, 7
     * bottom panel, 8 slot bar, 9 slot icons, 11 center buttons, 12 label bars. Each bit is
     * cleared once its part has been drawn.
     */
    public byte[] flagBits;
    public boolean confirmed = false;
    public int chosenSlot = 4;
    public boolean animating = false;
    public static int animX;
    private int animPos;
    /**
     * This is computed once at class load from the font height at that moment.
     */
    private static int lineHeight = Renderer.getFontHeight() + 3;
    private int bottomY;
    private boolean isPaused = false;
    private boolean cancelled = false;
    private int elapsed;
    private char[] currentText;
    private short iconIndex;
    private char[] buffer;
    private int comboCount = 0;
    private int cursorY = 0;
    private boolean moveActive = false;
    public byte aiLevel = -1;
    public boolean autoMode;
    public byte activeSide;
    public byte otherSide;
    private char[][] buttonLabels;
    public short[][] playerStats;
    private byte[][][] aiTableA;
    private boolean gotPoints;
    private boolean isRunning;
    private int maxTimer = 1000;
    public static byte state;
    public byte attackType;
    public byte ended = 0;
    public byte action;
    public static int[] barValues;
    public static short[][] cardData;
    public GameVars dialog;
    public boolean challenged;
    private boolean animate;
    private boolean endingActive;
    private byte labelGap;
    public boolean attacked;
    private char[] nameBuf;
    private char[] leftLabel;
    private char[] rightLabel;
    private int keyHold;
    private int keyRepeat;
    public boolean hasMoved2;
    public boolean hard;
    private short barX;
    private short barY;
    private short barWidth;
    private short barHeight2;
    private char[] hintText;
    private short listY;
    public short dialogY;
    private char[] hintChars;
    private short listWidth;
    private boolean inputLocked;
    private GameVars animator;
    private byte firstItem;
    private byte hintY;
    /**
     * Holds one value per debug label. State 60 prints each label together with its value.
     */
    private String[] debugValues = new String[debugLabels.length];
    public static boolean redrawDone = false;
    public static boolean pendingFlash = false;
    private int[] screenSize = {50, 50};

    // Draws every part of the screen whose dirty bit in flagBits is set, depending on the current state.
    public final void paint(Graphics graphics) {
        // Any exception thrown while painting ends this frame silently. Parts already drawn stay
        // on screen, and dirty bits not yet cleared stay set, so those parts are tried again on
        // the next paint.
        try {
            if (!running) {
                return;
            }
            // A forced redraw sets bits 0 to 12, which covers every dirty bit tested below. They
            // are set on the static instance's array, and the checks below read this object's
            // flagBits.
            if (GameScreen.forceRedraw2 && instance.flagBits != null) {
                for (byte bit = 0; bit < 13; bit++) {
                    BitUtil.setBit(instance.flagBits, bit, true);
                }
            }
            boolean drawBoard = true;
            boolean showButtons = false;
            boolean showDialog = false;
            int showScorePanel = 0;
            boolean showCardRow = (BitUtil.getBit(flagBits, 4) || GameScreen.forceRedraw2 || MapScene.needsRedraw)
                    && Painter.animFrame == -1;
            boolean showHealthBars = (BitUtil.getBit(flagBits, 5) || GameScreen.forceRedraw2 || MapScene.needsRedraw)
                    && Painter.animFrame == -1;
            boolean showHint = aiLevel == 4 && showCardRow && Painter.animFrame == -1;
            boolean redrawPanel = false;
            int showSlotBar = hard && BitUtil.getBit(flagBits, 8) ? 1 : 0;
            int showScoreBars = 0;
            boolean showCenterButtons = false;
            int showSlotIcons = hasSpecial && BitUtil.getBit(flagBits, 9) && Painter.animFrame == -1 ? 1 : 0;
            int showLabelBars = hasSpecial && BitUtil.getBit(flagBits, 12) && Painter.animFrame == -1 ? 1 : 0;
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            switch (state) {
                case 0:
                case 1:
                    showCardRow = false;
                    showHealthBars = false;
                    showHint = false;
                    if (active) {
                        showSlotBar = 0;
                    }
                    // This case consumes bit 7 and draws the panel itself. It also clears
                    // redrawPanel and finished2 so the shared panel step further down does not
                    // draw it a second time.
                    if (BitUtil.getBit(flagBits, 7)) {
                        BitUtil.setBit(flagBits, 7, false);
                        redrawPanel = false;
                        finished2 = false;
                        exitRequested = false;
                        Painter.drawPanel(0, this.baseY, bottomRow - 1, GameScreen.footerHeight, true, true);
                        if (active) {
                            showSlotBar = 0;
                            Painter.drawScript(65 + GameScreen.originX, 145 + (GameScreen.originY << 1), 44, 54,
                                    (byte) 13, 11);
                            Renderer.drawImage(buttonK, 65 + GameScreen.originX + 3,
                                    145 + (GameScreen.originY << 1) + 3);
                            Painter.drawScript(130 + GameScreen.originX, 145 + (GameScreen.originY << 1), 44, 54,
                                    (byte) 13, 11);
                            Renderer.drawImage(buttonL, 130 + GameScreen.originX + 3,
                                    145 + (GameScreen.originY << 1) + 3);
                            Renderer.drawImage(buttonM, 111 + GameScreen.originX, 165 + (GameScreen.originY << 1));
                            GameVars.setBaseImage(0, 6);
                            // The name is loaded once and then cached. Its table slot is aiLevel +
                            // 2 shorts from 2456, so aiLevel 2 reads 2464. A later change of
                            // aiLevel does not reload it.
                            if (this.nameChars == null) {
                                tableDataB.seek(2456 + 2 * (aiLevel + 2));
                                this.nameChars = Painter.loadString(tableDataB.readShort()).toCharArray();
                            }
                            int nameWidth = Renderer.measureText(this.nameChars, 0, this.nameChars.length);
                            int nameY = 145 + (GameScreen.originY << 1) + 48 + 3 + 2;
                            // "a - b >> 1" is (a - b) / 2, because shift binds looser than minus.
                            // A 40 px name on a 176 px screen is drawn at x 68, inside a frame at
                            // x 62 that is 50 px wide.
                            Painter.drawScript((GameScreen.screenWidth - nameWidth >> 1) - 6, nameY + 3,
                                    nameWidth + 12 - 2, 18, (byte) 12, 8);
                            Painter.drawScript((GameScreen.screenWidth - nameWidth >> 1) - 3, nameY + 6,
                                    nameWidth + 6 - 2, 12, (byte) 8, 2);
                            Renderer.drawText(this.nameChars, 0, this.nameChars.length,
                                    GameScreen.screenWidth - nameWidth >> 1, nameY + 6);
                        }
                    }
                    break;
                case 2:
                case 3:
                case 18:
                    redrawPanel = BitUtil.getBit(flagBits, 7);
                    // In autoMode, states 2 and 3 show only the centre buttons. State 18 shows the
                    // regular buttons instead.
                    if (autoMode && state != 18) {
                        showCenterButtons = BitUtil.getBit(flagBits, 11) || BitUtil.getBit(flagBits, 7);
                        break;
                    }
                    if (autoMode && state == 18) {
                        showButtons = redrawPanel || BitUtil.getBit(flagBits, 1);
                    }
                    break;
                case 4:
                    if (autoMode) {
                        redrawPanel = BitUtil.getBit(flagBits, 7);
                        // exitRequested is given the same value as showButtons, so the buttons
                        // branch further down runs.
                        showButtons = exitRequested = !attacked && (redrawPanel || BitUtil.getBit(flagBits, 1));
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    redrawPanel = BitUtil.getBit(flagBits, 7);
                    showButtons = exitRequested = !attacked && (redrawPanel || BitUtil.getBit(flagBits, 1));
                    break;
                case 20:
                    // For attack types 2 and 3 during the animation, and without a forced redraw,
                    // buttons and panel are redrawn every frame. The board is redrawn only when
                    // MapScene needs it.
                    if (attackType != 2 && attackType != 3 || GameScreen.forceRedraw2 || !animating) {
                        // inputLocked suppresses both the panel and the buttons.
                        redrawPanel = inputLocked ? false : BitUtil.getBit(flagBits, 7);
                        showButtons = !attacked && !inputLocked ? redrawPanel || BitUtil.getBit(flagBits, 1) : false;
                        if (inputLocked) {
                            exitRequested = false;
                        }
                        // After a move or an attack this state hides the buttons, card row, health
                        // bars and hint.
                        if (!hasMoved2 && !attacked) {
                            break;
                        }
                        showCenterButtons = false;
                        showButtons = false;
                        exitRequested = false;
                        showHealthBars = false;
                        showCardRow = false;
                        showHint = false;
                        break;
                    }
                    drawBoard = MapScene.needsRedraw;
                    showButtons = true;
                    redrawPanel = true;
                    break;
                case 21:
                    showSlotBar = !BitUtil.getBit(flagBits, 8) && !GameScreen.forceRedraw2 ? 0 : 1;
                    if (!autoMode) {
                        showButtons = BitUtil.getBit(flagBits, 1) || BitUtil.getBit(flagBits, 7);
                        redrawPanel = BitUtil.getBit(flagBits, 7);
                    }
                    break;
                case 22:
                case 23:
                case 24:
                    redrawPanel = BitUtil.getBit(flagBits, 7);
                    showButtons = BitUtil.getBit(flagBits, 1) || redrawPanel;
                    showSlotBar = !BitUtil.getBit(flagBits, 8) && !GameScreen.forceRedraw2 ? 0 : 1;
                    break;
                case 25:
                    finished2 = false;
                    exitRequested = false;
                    redrawPanel = BitUtil.getBit(flagBits, 7);
                    if (!gotPoints) {
                        showScoreBars = 1;
                        showScorePanel = !BitUtil.getBit(flagBits, 3) && !redrawPanel ? 0 : 1;
                        // Option 43 makes this a one-shot: event 52 fires at most once, the first
                        // time option 42 or 46 is set.
                        if (!GameScreen.hasOption((byte) 43)
                                && (GameScreen.hasOption((byte) 42) || GameScreen.hasOption((byte) 46))) {
                            GameScreen.setOption((byte) 43, true);
                            Painter.triggerEvent(52);
                        }
                    }
                    break;
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                    showButtons = false;
                    exitRequested = false;
                    showDialog = true;
                    break;
                case 49:
                    // Flags 20 and 21 gate the panel redraw, and flag 21 additionally requests the
                    // buttons branch.
                    if (GameScreen.hasFlag((byte) 20) || GameScreen.hasFlag((byte) 21)) {
                        if (GameScreen.hasFlag((byte) 21)) {
                            exitRequested = true;
                        }
                        redrawPanel = BitUtil.getBit(flagBits, 7);
                    }
                    if (state != 49) {
                        showSlotBar = 0;
                        break;
                    }
                    showSlotBar = !BitUtil.getBit(flagBits, 8) && !GameScreen.forceRedraw2 ? 0 : 1;
                    break;
                case 51:
                    {
                        // State 51 turns off the board, panel, card row, health bars, hint and
                        // slot layers. The overlays after the switch also skip state 51, so the
                        // screen is what this case draws itself.
                        finished2 = false;
                        confirmed = false;
                        drawBoard = false;
                        redrawPanel = false;
                        showSlotBar = 0;
                        showSlotIcons = 0;
                        showLabelBars = 0;
                        showHint = false;
                        showCardRow = false;
                        showHealthBars = false;
                        byte side = (byte) (cursorMode ? 1 : 0);
                        GameScreen.instance.setLayout(3);
                        GameVars.resetFont();
                        int rowY = 48 + Renderer.getFontHeight() + 6 - 1;
                        Painter.drawScript(0, rowY - 1, GameScreen.screenWidth, GameScreen.screenHeight - 11 - 2,
                                (byte) 3, 2);
                        // The loop always draws the selected tab last. With cursorMode false it
                        // draws tab 0 then tab 1 (selected), and with cursorMode true it draws tab
                        // 1 then tab 0 (selected). Because the tabs overlap, the selected one ends
                        // up on top.
                        for (byte tab = (byte) (cursorMode ? 1 : 0); cursorMode ? tab >= 0 : tab < 2;
                                tab = (byte) (cursorMode ? tab - 1 : tab + 1)) {
                            boolean selected = (!cursorMode || tab != 1) && (cursorMode || tab != 0);
                            char[] label = cachedLabels[tab == 0 ? 0 : 1];
                            int tabWidth;
                            // Each tab is at least half the screen plus 3 px wide, so the two tabs
                            // overlap by at least 6 px. On a 176 px screen both are at least 91
                            // px, tab 1 starts at 0 and tab 0 at 85.
                            if ((tabWidth = 10 + Renderer.measureText(label, 0, label.length) - 1)
                                    < (GameScreen.screenWidth >> 1) + 3) {
                                tabWidth = (GameScreen.screenWidth >> 1) + 3;
                            }
                            int tabX = tab == 0 ? GameScreen.screenWidth - tabWidth : 0;
                            if (selected) {
                                GameVars.setBaseImage(0, 6);
                            } else {
                                GameVars.navigateToMenu();
                            }
                            MenuScreen.drawPanel(tabX, tabWidth, 48, 16, null, false, false, true, !cursorMode,
                                    cursorMode, selected, !cursorMode, cursorMode, false);
                            Renderer.drawText(label, 0, label.length, tabX + 5, 51);
                        }
                        Painter.drawPanel(0, rowY + 2, GameScreen.screenHeight - rowY - 11 - 6 + 1,
                                GameScreen.footerHeight, true, true);
                        rowY += 15;
                        Painter.drawScript(4, rowY - 3, GameScreen.screenWidth - 14 + 1 + 6, 194, (byte) 12, 8);
                        Painter.drawScript(7, rowY, GameScreen.screenWidth - 14 + 1, 188, (byte) 8, 2);
                        rowY += 194;
                        if (blinkOn) {
                            // The scroll arrows are drawn only while blinkOn is set, so they
                            // flash. The down arrow's test depends on the tab. The up arrow shows
                            // whenever the active list is scrolled past its first entry.
                            boolean moreBelow = keyMap[side] != keyMap[side + 2];
                            if (cursorMode) {
                                moreBelow = minPositions[1] + 5 < (playerStats[0][0] == 1 ? charges : (byte) 1);
                            }
                            if (moreBelow) {
                                Painter.drawSlotImage(GameScreen.screenWidth - 14 + 1 - 10, rowY + 3, (byte) 3, 0,
                                        true, true, (byte) 0, (byte) 0);
                            }
                            if (minPositions[side] != 0) {
                                Painter.drawSlotImage(GameScreen.screenWidth - 14 + 1 - 10, rowY - 188 - 6 - 10,
                                        (byte) 1, 0, true, true, (byte) 0, (byte) 0);
                            }
                        }
                        int cellX = 11;
                        int cellY = 87;
                        if (!cursorMode) {
                            byte row = minPositions[0];
                            // At most rows 0 to 14 are listed, and only those below
                            // levelTable[flags2][3].
                            while (row < dataBytes[0] && row <= 14) {
                                if (row < GameScreen.levelTable[GameScreen.flags2][3]) {
                                    Painter.bufferValues[0] = (short) (row + 62);
                                    Painter.skipRecords(reader, 1, 975, 1);
                                    if (reader.readByte() <= playerStats[activeSide][9]) {
                                        Painter.drawScript(8, cellY - 3, 161, 23, (byte) 13, 10);
                                        Painter.drawScript(10, cellY - 1, 158, 19, (byte) 6, 1);
                                        char[] title;
                                        Renderer.drawText(title = Painter.getLabelText(row).toUpperCase().toCharArray(),
                                                0, title.length, 14, cellY + 3);
                                        cellY += 24;
                                        Painter.bufferValues[0] = (short) row;
                                        Painter.bufferValues[1] = 0;
                                        Painter.skipRecords(GameScreen.bitReader, 1, 7502, 2);
                                        // Stepping back 2 bytes re-reads the two bytes skipRecords
                                        // has just passed, this time as the icon count.
                                        GameScreen.bitReader.seek(GameScreen.bitReader.position - 2);
                                        short iconCount = GameScreen.bitReader.readShort();
                                        for (byte icon = 0; icon < iconCount; icon++) {
                                            // Icons are 27 px apart and wrap to a new line 28 px
                                            // lower once the next one would reach screenWidth - 5.
                                            // On a 176 px screen that gives six icons per line, at
                                            // x 11 to 146.
                                            if (cellX + 20 >= GameScreen.screenWidth - 11 + 6) {
                                                cellY += 28;
                                                cellX = 11;
                                            }
                                            Painter.bufferValues[0] = (short) row;
                                            Painter.bufferValues[1] = (short) icon;
                                            Painter.skipRecords(GameScreen.bitReader, 1, 7502, 2);
                                            reader.seek(13394 + GameScreen.bitReader.readByte());
                                            Painter.drawScript(cellX - 3, cellY - 3, 26, 26, (byte) 13, 10);
                                            // eventQueue holds each Byte key directly followed by
                                            // its Slot, so elementAt(index + 1) is the image for
                                            // the key. Every key read here must be present:
                                            // otherwise indexOf gives -1, elementAt(0) returns a
                                            // key rather than a Slot, the cast throws and the
                                            // catch drops the rest of the frame.
                                            int queueIndex = eventQueue.indexOf(new Byte(reader.readByte()));
                                            Renderer.drawImage((Slot) eventQueue.elementAt(queueIndex + 1), cellX, cellY);
                                            cellX += 27;
                                        }
                                    }
                                    // A row below the level limit but above
                                    // playerStats[activeSide][9] still advances 27 px, so it
                                    // leaves a blank gap.
                                    cellY += 27;
                                }
                                row++;
                                cellX = 11;
                            }
                        } else if (charges > 0 || playerStats[0][0] != 1) {
                            byte shown = 0;
                            byte index = 0;
                            byte found = 0;
                            boolean match = false;
                            // At scroll 0 the loop stops one past the first matching index.
                            // Otherwise it skips minPositions[1] + 1 matches. In both cases entry
                            // = index - 1 is the first entry to show. Entries run 0 to 16 and
                            // match either a bit of boardBytes or playerStats[0][8], depending on
                            // playerStats[0][0].
                            if (0 == minPositions[1]) {
                                for (; !match && index < 17; match = playerStats[0][0] == 1
                                        ? BitUtil.getBit(GameScreen.boardBytes, index)
                                        : index == playerStats[0][8], index++) {}
                            } else {
                                while (found < minPositions[1] + 1) {
                                    if (playerStats[0][0] == 1 ? BitUtil.getBit(GameScreen.boardBytes, index)
                                            : index == playerStats[0][8]) {
                                        found++;
                                    }
                                    index++;
                                }
                            }
                            byte entry;
                            if ((entry = (byte) (index - 1)) != -1) {
                                // A page is limited both by the entries left after scrolling and
                                // by charges, which is 1 when playerStats[0][0] is not 1.
                                // cursorIndex is absolute, so the selected row is cursorIndex -
                                // minPositions[1].
                                while (shown < dataBytes[1] - minPositions[1]
                                        && shown < (playerStats[0][0] == 1 ? charges : (byte) 1)) {
                                    Painter.drawScript(8, cellY - 3, 153, 23, (byte) 13, 10);
                                    Painter.drawScript(10, cellY - 1, 130, 19, (byte) 6,
                                            shown == cursorIndex - minPositions[1] ? 0 : 1);
                                    Painter.drawScript(140, cellY - 1, 20, 19, (byte) 6, 1);
                                    char[] title;
                                    Renderer.drawText(title = Painter.getHelpText(entry).toUpperCase().toCharArray(), 0,
                                            title.length, 14, cellY + 3);
                                    if (entry == playerStats[0][8]) {
                                        Renderer.drawImage(buttonB, 146, cellY + 6 - 1);
                                    } else {
                                        Renderer.drawImage(buttonC, 146, cellY + 6 - 1);
                                    }
                                    if (shown == cursorIndex - minPositions[1]) {
                                        Painter.drawSlotImage(153, cellY, (byte) 2, 2, false, false, (byte) 0, (byte) 0);
                                    }
                                    cellY += 25;
                                    shown++;
                                    boolean nextFound = false;
                                    // The search for the next matching entry is bounded by the 17
                                    // entries.
                                    while (!nextFound && found < dataBytes[1]
                                            && shown < (playerStats[0][0] == 1 ? charges : (byte) 1)
                                            && entry + 1 < 17) {
                                        entry++;
                                        if (nextFound = playerStats[0][0] == 1
                                                ? BitUtil.getBit(GameScreen.boardBytes, entry)
                                                : entry == playerStats[0][8]) {
                                            found++;
                                        }
                                    }
                                }
                            }
                        }
                        MenuScreen.drawLogo(GameScreen.screenWidth >> 1, GameScreen.screenHeight - 11 - 2 - 6 - 25);
                        Painter.paint(graphics);
                        break;
                    }
                case 53:
                    confirmed = false;
                    exitRequested = false;
                    redrawPanel = BitUtil.getBit(flagBits, 7);
                    break;
                case 56:
                case 57:
                case 58:
                case 59:
                    redrawPanel = BitUtil.getBit(flagBits, 7);
                    showDialog = BitUtil.getBit(flagBits, 2);
                    break;
                case 60:
                    Painter.drawScript(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, (byte) 3, 2);
                    // The debug list prints one label and value per 10 px line starting at
                    // firstItem. Line hintY is red and the others are white. The return skips the
                    // board and every overlay.
                    for (byte line = firstItem; line < debugLabels.length; line++) {
                        if (line == hintY) {
                            graphics.setColor(16711680);
                        } else {
                            graphics.setColor(16777215);
                        }
                        graphics.drawString(new StringBuffer().append(debugLabels[line]).append(debugValues[line])
                                .toString(), 0, (line - firstItem) * 10, 0);
                    }
                    return;
                case 63:
                    // The animator is marked dirty when the panel redraws, so it paints again on
                    // top of it at the end of the frame.
                    if ((redrawPanel = BitUtil.getBit(flagBits, 7)) && animator != null) {
                        animator.dirty = true;
                    }
                    break;
                default:
                    break;
            }
            if (drawBoard) {
                board.paint(graphics);
            }
            if ((isPaused || cancelled) && !GameScreen.isFlagChanged() && state != 51) {
                // The banner is clipped to iconIndex px of width and to at most one text line of
                // height, but never past bottomY - 1.
                graphics.setClip(GameScreen.screenWidth - iconIndex >> 1, elapsed, iconIndex - 1,
                        elapsed + Renderer.getFontHeight() + 3 > bottomY - 1 ? bottomY - 1 - elapsed
                                : Renderer.getFontHeight() + 3);
                Renderer.drawOutlinedText(GameScreen.loadEntry(7), currentText, currentText.length,
                        (GameScreen.screenWidth - iconIndex >> 1) + 1, elapsed);
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // When cancelled and no card row is shown, painting ends after the banner.
                if (cancelled && !showCardRow) {
                    return;
                }
            }
            if (moveActive && !GameScreen.isFlagChanged() && state != 51) {
                Renderer.drawOutlinedText(GameScreen.loadEntry(8), buffer, buffer.length, comboCount, cursorY);
            }
            if ((challenged || endingActive) && !GameScreen.isFlagChanged() && state != 51) {
                if (challenged) {
                    // With animate set the labels are left-aligned at board.x + 2. Otherwise they
                    // are right-aligned, using keyRepeat as the text width. The second label sits
                    // labelGap px higher.
                    Renderer.drawOutlinedText(GameScreen.loadEntry(4), leftLabel, leftLabel.length,
                            animate ? board.x + 2 : GameScreen.screenWidth - keyRepeat - 2 - board.x,
                            bottomY - lineHeight);
                }
                if (endingActive) {
                    Renderer.drawOutlinedText(GameScreen.loadEntry(9), rightLabel, rightLabel.length,
                            animate ? 2 + board.x : GameScreen.screenWidth - keyRepeat - 2 - board.x,
                            bottomY - lineHeight - labelGap);
                }
            }
            if (showCardRow) {
                BitUtil.setBit(flagBits, 4, false);
                pendingFlash = true;
                for (int side = 0; side < 2; side++) {
                    int cardX = board.x + 1 + side * itemWidth;
                    int cardY = board.y + 1;
                    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    Painter.drawScript(cardX + (side == 0 ? 16 : 6), cardY, 55, panelHeight + 4, (byte) 13, 10);
                    graphics.setClip(cardX + (side == 0 ? 17 : 0), cardY + barHeight, itemHeight + 4, barHeight + 3);
                    Painter.drawScript(cardX + (side == 0 ? 16 : 0), cardY + barHeight - 1, itemHeight + 4,
                            barHeight + 4, (byte) 13, 10);
                    graphics.setClip(cardX + (side == 0 ? 0 : itemHeight + 2), cardY, 15 + 1 * (side == 0 ? 3 : 4), 19);
                    Painter.drawScript(cardX + (side == 0 ? 0 : itemHeight + 1), cardY, 19, 19, (byte) 13, 10);
                    Renderer.drawImage(cardIcons[side], cardX + 3 + (side == 0 ? 0 : itemHeight + 1), cardY + 3);
                    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                }
                short cardCount = playerStats[activeSide][9];
                leftEdge = playerStats[activeSide][10];
                pipX = board.x + 1 + (autoMode ? 19 : itemWidth + itemHeight - 6 + 1);
                this.centerX = board.y + barHeight + 2;
                byte pip = 0;
                while (pip < cardCount) {
                    // leftEdge counts down from playerStats[activeSide][10], one per pip. A pip
                    // uses buttonD while leftEdge is above cardCount, buttonB while it is
                    // 1..cardCount, and buttonC once it reaches 0 or below. For example, with 4
                    // cards and a start of 2 the pips are B, B, C, C.
                    Renderer.drawFrameRegion(leftEdge > 0 ? leftEdge > cardCount ? buttonD : buttonB : buttonC, 0, 0,
                            6, 6, 0, pipX, this.centerX + 1);
                    pip++;
                    leftEdge--;
                    // Pips step 7 px to the right in autoMode and 7 px to the left otherwise.
                    // leftEdge, pipX and centerX are fields and keep their last values after this
                    // loop.
                    pipX += 7 * (autoMode ? 1 : -1);
                }
            }
            if (showHealthBars) {
                BitUtil.setBit(flagBits, 5, false);
                int barLeft = board.x + 15 + 4 + 1;
                int barTop = board.y + 4;
                for (int side = 0; side < 2; side++) {
                    // Health is turned into a percentage, then into 0..49 px, rounding up. For 30
                    // of 80 that is 37 %, and (37*49 + 99) / 100 = 19 px filled with 30 px empty.
                    // Any hp above zero gives at least 1 px. playerStats[side][3] must be
                    // non-zero, or the division throws and the catch ends the frame.
                    int filled = ((byte) (playerStats[side][2] * 100 / playerStats[side][3]) * 49 + 99) / 100;
                    int empty = 49 - filled;
                    // Side 0 has its filled part at the left end of the 49 px bar. Side 1 places
                    // it at the right end, with the empty part to its left, so the two bars mirror
                    // each other.
                    Renderer.drawFrameRegion(GameScreen.instance.buttonSprites[barIndex[side]], 0, 0, filled, 4,
                            side == 0 ? 0 : 2, side == 0 ? barLeft : barLeft + itemWidth + 5 - filled + 49 - 15,
                            barTop);
                    // The empty segment is cut from the right end of the 49 px sprite, starting at
                    // offset 49 - empty.
                    Renderer.drawFrameRegion(GameScreen.instance.buttonSprites[1], 49 - empty, 0, empty, 4,
                            side == 0 ? 0 : 2, side == 0 ? barLeft + filled : barLeft + itemWidth + 5 - 15, barTop);
                }
            }
            if (redrawPanel || finished2) {
                // During a layout change the panel is skipped unless finished2, flag 52 or 53, or
                // option 49 applies. The logo is still drawn and bit 7 still cleared.
                if (!GameScreen.isFlagChanged() || finished2 || GameScreen.hasFlag((byte) 52)
                        || GameScreen.hasFlag((byte) 53) || GameScreen.hasOption((byte) 49)) {
                    Painter.drawPanel(0, this.baseY, bottomRow - 1, GameScreen.footerHeight, true, true);
                    redrawDone = true;
                    finished2 = false;
                }
                MenuScreen.drawLogo(GameScreen.screenWidth >> 1, GameScreen.screenHeight - 11 - 2 - 12 - 25);
                BitUtil.setBit(flagBits, 7, false);
            }
            if (showDialog) {
                Painter.drawScript((GameScreen.screenWidth - listWidth >> 1) - 1, listY, listWidth, 15, (byte) 8, 2);
                Painter.drawScript((GameScreen.screenWidth - listWidth >> 1) - 3 - 1, listY - 3, listWidth + 6, 21,
                        (byte) 12, 8);
                Renderer.drawOutlinedText(GameScreen.loadEntry(5), hintChars, hintChars.length,
                        (GameScreen.screenWidth - listWidth >> 1) + 2, listY);
                Painter.drawScript(GameScreen.screenWidth - 160 >> 1, dialogY, 160, 31, (byte) 8, 2);
                Painter.drawScript((GameScreen.screenWidth - 160 >> 1) - 3, dialogY - 3, 166, 37, (byte) 12, 8);
                GameVars.resetFont();
                dialog.paintRows(graphics, 0, false);
                BitUtil.setBit(flagBits, 2, false);
            }
            // "!opt49 || opt49 && !opt50" reduces to "not both options 49 and 50". The bar is
            // drawn when it is requested and either difficulty above 2 or ended holds without both
            // options, or bit 12 of GameScreen.instance.flags is clear.
            if (showSlotBar != 0 && (GameScreen.instance.difficulty > 2 || GameScreen.instance.ended)
                    && (!GameScreen.hasOption((byte) 49)
                            || GameScreen.hasOption((byte) 49) && !GameScreen.hasOption((byte) 50))
                    || !BitUtil.getBit(GameScreen.instance.flags, 12) && showSlotBar != 0) {
                // Option 47 is set once playerStats[0][4] becomes non-zero.
                if (!GameScreen.hasOption((byte) 47) && playerStats[0][4] != 0) {
                    GameScreen.setOption((byte) 47, true);
                }
                BitUtil.setBit(flagBits, 8, false);
                Painter.drawSlotBar(buttonX, buttonY - 1, true, true);
            }
            if (showCenterButtons) {
                Painter.drawButtons(GameScreen.screenWidth >> 1, this.baseY, (byte) 4, (byte) 0);
                BitUtil.setBit(flagBits, 11, false);
            }
            if (!showButtons && !exitRequested) {
                if (showScorePanel != 0 && buttonE != null && buttonF != null) {
                    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    // The score panel covers the card row and health bars, so their bits are
                    // cleared together with bit 3.
                    BitUtil.setBit(flagBits, 3, false);
                    BitUtil.setBit(flagBits, 5, false);
                    BitUtil.setBit(flagBits, 4, false);
                    int panelX = GameScreen.screenWidth - 49 >> 1;
                    int panelY = this.baseY + 13;
                    panelY += 15;
                    Painter.drawScript(panelX, panelY - 1, 49, 19, (byte) 8, 2);
                    Painter.drawScript(panelX, panelY - 1, 49, 19, (byte) 7, 2);
                    Painter.drawScript(panelX - 3, panelY - 1 - 3, 55, 25, (byte) 12, 8);
                    Renderer.drawFrameRegion(buttonF, 0, 0, ((Image) buttonF.data).getWidth(),
                            ((Image) buttonF.data).getHeight(), 0, panelX + 2,
                            panelY + (19 - ((Image) buttonF.data).getHeight() >> 1) - 1);
                    panelY += 44;
                    // The bottom text appears only while both sides' playerStats[...][13] is below
                    // 2 and isRunning is false.
                    if (playerStats[activeSide][13] < 2 && playerStats[otherSide][13] < 2 && !isRunning) {
                        GameVars.setBaseImage(0, 6);
                        Painter.drawScript(panelX - 3 - 1, panelY - 3, 56, 18, (byte) 14, 12);
                        Renderer.drawText(bottomText, 0, bottomText.length,
                                GameScreen.screenWidth - Renderer.measureText(bottomText, 0, bottomText.length) >> 1,
                                panelY);
                    }
                    int columnX = 18;
                    int columnY = this.baseY + 16 + 58;
                    columnY += 15;
                    for (int side = 0; side < 2; side++) {
                        Painter.drawScript(columnX - 1, columnY - 58 - 3, 11, 62, (byte) 13, 10);
                        Renderer.drawImage(buttonE, columnX - 5,
                                columnY - ((Image) buttonE.data).getHeight() + 4 - 58 - 3);
                        if (side == 0) {
                            // These fields record where the score panel was drawn. The score bars
                            // below read them, so they hold positions from the most recent panel
                            // draw.
                            cursorRow = columnX + 2;
                            arrowY = columnY - 5 - 2;
                        } else {
                            cursorCol = columnX + 2;
                        }
                        // The score box sits 19 px to the right of the left column and 24 px to
                        // the left of the right column, so both boxes lie on the inner side of
                        // their column.
                        int boxX = columnX + (side == 0 ? 19 : -24);
                        columnY -= 44;
                        Painter.drawScript(boxX, columnY, 14, 23, (byte) 8, 2);
                        Painter.drawScript(boxX, columnY, 14, 23, (byte) 7, 2);
                        Painter.drawScript(boxX - 3, columnY - 3, 20, 29, (byte) 12, 8);
                        if (side == 0) {
                            leftBarX = boxX + 4;
                            barY2 = columnY + 4;
                        } else {
                            rightBarX = boxX + 4;
                        }
                        if (aiLevel == 2 || aiLevel == 4) {
                            boxX -= 2;
                            int labelY = columnY - (Renderer.getFontHeight() + 6 + 1);
                            Painter.drawScript(boxX, labelY, 19, 11, (byte) 8, 2);
                            Painter.drawScript(boxX - 3, labelY - 3, 25, 17, (byte) 12, 8);
                            Renderer.drawOutlinedText(GameScreen.loadEntry(0), buttonLabels[side],
                                    buttonLabels[side].length, boxX + 3 + 1, labelY);
                        }
                        columnX = GameScreen.screenWidth - 18 - 9 + 1;
                        columnY = this.baseY + 16 + 58;
                        columnY += 15;
                    }
                }
            } else {
                exitRequested = false;
                int restX = 2 + (height >> 1);
                int restY = baseY;
                if (!autoMode) {
                    // When any of slot flags 0 to 3 is set, the buttons are drawn before the arrow
                    // overlay so the arrow lands on top. Otherwise they are drawn after it, on top
                    // of the arrow.
                    if (Painter.isSlotFlagged((byte) 0) || Painter.isSlotFlagged((byte) 2)
                            || Painter.isSlotFlagged((byte) 3) || Painter.isSlotFlagged((byte) 1)) {
                        Painter.drawButtons(restX, restY, (byte) 4, (byte) 0);
                    }
                    if (Painter.arrowSprites[3] != null) {
                        Painter.paint(graphics, (GameScreen.screenWidth >> 1) + 3, baseY + 10 + 40);
                    }
                    if (!Painter.isSlotFlagged((byte) 0) && !Painter.isSlotFlagged((byte) 2)
                            && !Painter.isSlotFlagged((byte) 3) && !Painter.isSlotFlagged((byte) 1)) {
                        Painter.drawButtons(restX, restY, (byte) 4, (byte) 0);
                    }
                    BitUtil.setBit(flagBits, 1, false);
                } else if (animating) {
                    animX -= 6;
                    animPos = 0;
                    // The buttons slide 6 px left per frame and stop exactly at restX. From animX
                    // 50 to restX 20 that takes five frames: 44, 38, 32, 26, 20.
                    if (animX < restX) {
                        animX = restX;
                    }
                    int clipX = animX - (height >> 1);
                    graphics.setClip(clipX < 0 ? 0 : clipX, baseY, height, bottomRow);
                    Painter.drawButtons(animX, restY, (byte) chosenSlot, (byte) 0);
                    // Bit 7 stays set during the slide so the panel behind is redrawn each frame.
                    // It is cleared on the frame the buttons reach rest.
                    BitUtil.setBit(flagBits, 7, true);
                    if (animX == restX) {
                        animating = false;
                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        BitUtil.setBit(flagBits, 7, false);
                    }
                } else {
                    BitUtil.setBit(flagBits, 1, false);
                    if (!BitUtil.getBit(flagBits, 7) && !GameScreen.isFlagChanged()
                            && !Painter.isSlotFlagged((byte) 0) && !Painter.isSlotFlagged((byte) 2)
                            && !Painter.isSlotFlagged((byte) 1) && !Painter.isSlotFlagged((byte) 3)) {
                        Painter.drawPanel(0, baseY, bottomRow - 1, GameScreen.footerHeight, true, true);
                    }
                    // Option 1 is set the first time this is reached, unless option 10 is already
                    // set.
                    if (!GameScreen.hasOption((byte) 1) && !GameScreen.hasOption((byte) 10)) {
                        GameScreen.setOption((byte) 1, true);
                    }
                    Painter.drawButtons(animX, restY, (byte) chosenSlot, (byte) 0);
                    BitUtil.setBit(flagBits, 7, false);
                }
                MenuScreen.drawLogo(GameScreen.screenWidth >> 1, GameScreen.screenHeight - 11 - 2 - 12 - 25);
            }
            if (showSlotIcons != 0) {
                BitUtil.setBit(flagBits, 9, false);
                int rowY = this.baseY + 3 + 12;
                int side = 0;
                int iconX = 143 + healthMax;
                while (side < 2) {
                    if (barValues[side] != -1) {
                        Painter.drawScript(140, rowY - 3, 76, 13, (byte) 13, 10);
                        // Each side advances 13 + 26 = 39 px, the same step the label bars use, so
                        // labels line up with their icon rows.
                        rowY += 13;
                        int slot = 0;
                        while (slot < 3) {
                            int layoutIndex;
                            if (side == 0) {
                                layoutIndex = 6;
                            } else {
                                layoutIndex = 9;
                            }
                            // Side 0 reads layout entries 6, 5, 4 and side 1 reads 9, 8, 7, from
                            // right to left in 25 px steps. The row stops at the first entry whose
                            // image index is -1.
                            if (Painter.buttonLayout[layoutIndex - slot][1] == -1) {
                                break;
                            }
                            Slot icon = Painter.buttonSprites[Painter.buttonLayout[layoutIndex - slot][1]];
                            reader.seek(13394 + action);
                            // Only the last entry of each row (4 or 7) can be highlighted, and
                            // only while isPaused2 is set. Whether its first byte matches the byte
                            // at 13394 + action decides which highlight flag is passed.
                            boolean highlighted = isPaused2 && (layoutIndex - slot == 4 || layoutIndex - slot == 7);
                            boolean matches = Painter.buttonLayout[layoutIndex - slot][0] == reader.readByte();
                            Painter.drawImageAligned(icon, iconX, rowY, true, highlighted && matches,
                                    highlighted && !matches);
                            slot++;
                            iconX -= 25;
                        }
                        rowY += 26;
                    }
                    side++;
                    iconX = 143 + healthMax;
                }
            }
            if (showLabelBars != 0) {
                BitUtil.setBit(flagBits, 12, false);
                int rowY = this.baseY + 3 + 12;
                for (int side = 0; side < 2; side++) {
                    if (barValues[side] != -1) {
                        graphics.setClip(143, rowY, 70, 7);
                        graphics.setColor(canCast ? 16711680 : 4131840);
                        graphics.fillRect(143, rowY, 70, 7);
                        int textX;
                        // Labels wider than the bar scroll from right to left and wrap around.
                        if (barValues[side + 2] >= 70) {
                            if (!GameScreen.needsRedraw) {
                                // The scroll does not advance on frames where
                                // GameScreen.needsRedraw is set. barShake is static, so the offset
                                // is shared by all Popup instances.
                                barShake[side] -= 2;
                            }
                            // Once the text has moved its own width plus 73 px, it has fully left
                            // the 70 px bar and starts again from the right. A 100 px label starts
                            // at x 216 and resets after 87 steps of 2 px.
                            if (Math.abs(barShake[side]) >= barValues[side + 2] + 70 + 3) {
                                barShake[side] = 0;
                            }
                            textX = 143 + (70 + barShake[side] + 3);
                        } else {
                            // A label shorter than the bar is centred: a 40 px label is drawn at
                            // 143 + 15 = 158.
                            textX = 143 + (70 - barValues[side + 2] >> 1);
                            barShake[side] = 0;
                        }
                        GameVars.setBaseImage(0, 6);
                        Renderer.drawText(labelLines[side], 0, labelLines[side].length, textX, rowY - 2);
                        rowY += 39;
                    }
                }
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
            if (showScoreBars != 0 && buttonJ != null) {
                for (int side = 0; side < 2; side++) {
                    // Only side 0 is redrawn while not running and only side 1 while running.
                    // needBars redraws both sides plus their life pips, and it is cleared after
                    // one pass.
                    if ((side == 0 ? !isRunning : isRunning) || needBars) {
                        if (needBars) {
                            int pipLeft = side == 0 ? leftBarX : rightBarX;
                            int pipTop = barY2;
                            short lives = playerStats[side == 0 ? 0 : 1][13];
                            // There are always two pips, 9 px apart. Each one stays filled while
                            // lives is still positive, so 1 life gives one filled pip and one
                            // empty pip.
                            for (int pip = 0; pip < 2; pip++) {
                                if (lives > 0) {
                                    Renderer.drawFrameRegion(buttonB, 0, 0, 6, 6, 0, pipLeft, pipTop);
                                } else {
                                    Renderer.drawFrameRegion(buttonC, 0, 0, 6, 6, 0, pipLeft, pipTop);
                                }
                                pipTop += 9;
                                lives--;
                            }
                        }
                        int meterX = side == 0 ? cursorRow : cursorCol;
                        int meterY = arrowY - 54 + 6;
                        // split is the height of the top part of the meter, and the stat in
                        // playerStats[side][12] is the height of the lower part. With itemHeight
                        // 50 and a stat of 20, split is 27: 27 px come from the sprite's right
                        // column and 20 px from its left. For side 0 the stat counts as 0 while
                        // maxTimer is below 1000.
                        short split = (short) (itemHeight - 3
                                - (side == 0 && maxTimer < 1000 ? (short) 0 : playerStats[side == 0 ? 0 : 1][12]));
                        Renderer.drawFrameRegion(buttonJ, 5, 0, 5, split, 0, meterX, meterY - 1);
                        Renderer.drawFrameRegion(buttonJ, 0, split, 5, itemHeight - 3 - split, 0, meterX,
                                meterY + split - 1);
                    }
                }
                needBars = false;
            }
            if (attacked && state != 51) {
                // The banner is keyHold + 11 px wide, 21 px tall and vertically centred in the
                // bottomRow strip.
                Painter.drawScript((GameScreen.screenWidth - keyHold >> 1) - 6, this.baseY + (bottomRow - 21 >> 1) - 1,
                        keyHold + 12 - 1, 21, (byte) 5, 2);
                Painter.drawScript((GameScreen.screenWidth - keyHold >> 1) - 6, this.baseY + (bottomRow - 21 >> 1) - 1,
                        keyHold + 12 - 1, 21, (byte) 12, 8);
                Renderer.drawOutlinedText(GameScreen.loadEntry(5), nameBuf, nameBuf.length,
                        (GameScreen.screenWidth - keyHold >> 1) + 1, this.baseY + (bottomRow - 21 >> 1) + 2);
            }
            if (!autoMode && state == 21 && !GameScreen.hasFlag((byte) 23)) {
                Painter.drawTimerBar();
            }
            // Item slots are drawn only when confirmed, outside the listed states, and while the
            // board is not dirty.
            if (confirmed && !attacked && state != 49 && state != 23 && state != 22 && state != 24 && state != 19
                    && state != 51 && state != 53 && !board.dirtyB && !board.dirtyA) {
                Painter.drawItemSlots(-1L, false, true);
            }
            if (showHint) {
                Painter.drawScript(barX - 3 + 1, barY - 3 + 1, 1 + itemWidth - barX + 3, barHeight2 + 3 + 1,
                        (byte) 13, 10);
                Painter.drawScript(barX, barY, 1 + itemWidth - (barX + 1), barHeight2, (byte) 8, 2);
                GameVars.resetFont();
                Renderer.drawText(hintText, 0, hintText.length, (GameScreen.screenWidth - barWidth >> 1) + 2, barY);
            }
            if (GameScreen.bottomItemsFlag) {
                Painter.paint(graphics);
            }
            // The animator is painted last so it stays above every other layer.
            if (state == 63 && animator != null) {
                animator.paint(graphics);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
