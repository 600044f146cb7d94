import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All-static helper that steps the numbered popup sequence kept in GameScreen flags and draws
 * small status graphics.
 */
public final class Painter {

    public static ByteStream activeScreen = null;

    public static byte[][] buttonLayout;

    public static Slot currentIcon = null;

    private static boolean flagSet;

    /**
     * -1 means no animation; processInput ignores input otherwise.
     */
    public static byte animFrame = -1;

    private static Slot[] iconCache;

    private static final char[] DIGITS = {'4'};

    /** Input handler — validates input state then dispatches flag-based transitions via showScreen. */
    public static boolean processInput(final int flags) {
        // Input is ignored unless a flag change is pending and animFrame is -1. Because && binds
        // tighter than ||, the keys 0x20000, 0x100000 and 0x80000, command codes -19 to -15 and
        // any positive command code are blocked only while neither flag 72 nor 73 is set.
        if (!GameScreen.isFlagChanged() || animFrame != -1 || ((flags & 0x20000) != 0 || (flags & 0x100000) != 0 || (flags & 0x80000) != 0 || (GameScreen.commandCode <= -15 && GameScreen.commandCode >= -19) || GameScreen.commandCode > 0) && (!GameScreen.hasFlag((byte) 72) && !GameScreen.hasFlag((byte) 73))) {
            return false;
        }
        byte state = 2;
        // Scanning starts at flag 2 because showScreen maps step 0 onto flag 2.
        while (state < GameScreen.delayTable.length) {
            if (!GameScreen.hasFlag(state)) {
                ++state;
            }
            else {
                if (Popup.instance != null && Painter.flagSet) {
                    GameUtil.setBit(Popup.instance.flagBits, 1, true);
                    GameUtil.setBit(Popup.instance.flagBits, 11, true);
                }
                if ((state == 8 && (flags & 0x4000) != 0) || (state == 11 && (flags & 0x4000) != 0) || ((state == 16 || state == 17) && (flags & 0x8000) != 0) || (state == 18 && (flags & 0x1000) != 0) || (state == 5 && (flags & 0x1000) != 0) || (state == 50 && (flags & 0x4000) != 0)) {
                    if (state == 16) {
                        // Step 16 expects a Popup instance; only the general block above checks it
                        // for null.
                        GameUtil.setBit(Popup.instance.flagBits, 12, true);
                        GameUtil.setBit(Popup.instance.flagBits, 9, true);
                    }
                    releaseResources();
                    GameScreen.setFlag(state, false);
                    if (state == 5 && (flags & 0x1000) != 0) {
                        GameScreen.instance.display.paint(Renderer.getGraphics());
                        GameScreen.setOption((byte) 10, false);
                    }
                    // Leaving by break skips the return true below, so closing a step this way
                    // reports false to the caller.
                    break;
                }
                if (state == 20 && ((flags & 0x2) != 0 || (flags & 0x40000) != 0)) {
                    Popup.instance.challenged = false;
                    Popup.instance.attacked = false;
                    GameUtil.setBit(Popup.instance.flagBits, 7, true);
                    GameScreen.setOption((byte) 15, true);
                    GameScreen.idleMillis = 0L;
                    GameScreen.needsRepaint = true;
                    GameScreen.forceRedraw2 = true;
                    GameScreen.setFlag(state, false);
                    // As with the close above, this path returns false.
                    break;
                }
                // 0x10000 advances every step except those with their own close keys above, so 5,
                // 8, 11, 16, 17, 18, 20 and 50 cannot be advanced with it.
                if ((flags & 0x10000) != 0 && state != 5 && state != 8 && state != 11 && state != 16 && state != 17 && state != 18 && state != 20 && state != 50) {
                    if (state == 73) {
                        GameScreen.cursorLimit |= 0x20;
                        GameScreen.cursorLimit |= 0x2;
                        GameScreen.cursorLimit = Byte.MAX_VALUE;
                        GameScreen.needsRepaint = true;
                    }
                    if (state == 35) {
                        GameScreen.forceRedraw2 = true;
                    }
                    // The first test always holds inside the loop. When no flag follows, this is
                    // the last step of its run: the second button becomes 6 for step 66, 0 for 67
                    // and 8 otherwise.
                    if (state < GameScreen.delayTable.length && !GameScreen.hasFlag((byte) (state + 1))) {
                        GameScreen.colorsChanged = true;
                        GameScreen.buttonStates[1] = ((state != 66) ? ((state == 67) ? (byte) 0 : (byte) 8) : (byte) 6);
                    }
                    if (state == 72) {
                        GameScreen.buttonStates[2] = 2;
                        GameScreen.buttonStates[1] = 9;
                        GameScreen.forceRedraw2 = true;
                    }
                    if (state == 33) {
                        GameScreen.buttonStates[0] = 1;
                        for (byte i = 0; i < 2; ++i) {
                            Popup.instance.hasAction[i] = false;
                            Popup.instance.isDown[i] = false;
                        }
                    }
                    // Cleared first so the next call finds the following flag, not this one.
                    GameScreen.setFlag(state, false);
                    releaseResources();
                    if (state == 71) {
                        GameScreen.instance.levelComplete = true;
                        GameScreen.forceRedraw = true;
                        GameScreen.colorsChanged = true;
                        final ListItem listItem = GameScreen.centerPanel;
                        final ListItem listItem2 = GameScreen.centerPlayer;
                        final ListItem listItem3 = GameScreen.layerTop;
                        final boolean forceRedraw = true;
                        listItem3.forceRedraw = forceRedraw;
                        listItem2.forceRedraw =forceRedraw;
                        listItem.forceRedraw = forceRedraw;
                        GameScreen.buttonStates[1] = 6;
                        if (GameController.popupView != null) {
                            GameController.popupView.dispose();
                            GameController.popupView = null;
                        }
                    }
                    // Every step but 54 stops the idle timer; 54 keeps the timer showScreen
                    // started, so its blink continues.
                    if (state != 54) {
                        GameScreen.idleMillis = 0L;
                    }
                    // showScreen sets a run of consecutive flags (step 0 sets 2 to 5). So when the
                    // next flag is already set, only its text is swapped into the existing popup,
                    // and showScreen is not called again.
                    if (GameScreen.hasFlag((byte) (state + 1))) {
                        if (state + 1 == 35) {
                            GameController.popupView.showDialog(Painter.loadString(GameScreen.delayTable[state + 1]), (byte) (-1), true);
                            GameController.listView.showDialog(GameController.listView.items[GameController.listView.selectedIndex], (byte) 1, true);
                            GameScreen.forceRedraw2 = true;
                        }
                        else {
                            GameController.popupView.showDialog(Painter.loadString(GameScreen.delayTable[state + 1]), (byte) (-1), true);
                        }
                    }
                    if (state == 30) {
                        layoutMenu(1, 0, -20, 50, 8, -6);
                        GameScreen.buttonStates[1] = 6;
                    }
                    else if (state == 32) {
                        layoutMenu(1, 0, -20, 5, 8, -6);
                    }
                    if (state == 57) {
                        GameScreen.setOption((byte) 51, true);
                    }
                    if (state == 58) {
                        GameScreen.setOption((byte) 51, false);
                    }
                    if (Popup.instance != null) {
                        GameUtil.setBit(Popup.instance.flagBits, 8, true);
                    }
                    if (state == 6 || state == 7 || state == 9 || state == 13 || state == 14 || state == 15 || state == 10 || state == 19 || state == 61 || state == 56 || state == 57 || state == 58 || state == 59 || state == 42 || state == 45 || state == 46) {
                        if (state == 14 || state == 15) {
                            GameUtil.setBit(Popup.instance.flagBits, 9, true);
                            GameUtil.setBit(Popup.instance.flagBits, 12, true);
                        }
                        showScreen(state + 1);
                    }
                    if (state == 61) {
                        Popup.skipIntro = true;
                    }
                    if (state == 2) {
                        setSlotFlag((byte) 0, true);
                    }
                    else if (state == 3) {
                        setSlotFlag((byte) 3, true);
                    }
                    if (state == 4) {
                        GameScreen.buttonStates[1] = 8;
                        GameScreen.colorsChanged = true;
                        setSlotFlag((byte) 0, true);
                    }
                    else if (state == 10) {
                        GameScreen.setOption((byte) 8, true);
                    }
                    else if (state == 19) {
                        final Popup instance = Popup.instance;
                        final Popup instance2 = Popup.instance;
                        instance.challenged = true;
                        instance2.attacked = true;
                        instance.attacked =true;
                    }
                    else if (state == 12) {
                        buttonLayout[4][0] = 1;
                        buttonLayout[4][1] = 1;
                        buttonLayout[5][0] = 1;
                        buttonLayout[5][1] = 1;
                        buttonLayout[6][0] = 0;
                        buttonLayout[6][1] = 0;
                        // Two zero actions are queued for the active side before the name input is
                        // reset.
                        Popup.instance.actionQueues[Popup.instance.activeSide].addElement(new Byte((byte) 0));
                        Popup.instance.actionQueues[Popup.instance.activeSide].addElement(new Byte((byte) 0));
                        resetNameInput();
                    }
                    if (state == 28 || state == 27) {
                        Popup.skipIntro = true;
                    }
                    if (state == 22) {
                        GameScreen.setOption((byte) 19, true);
                        showScreen(23);
                    }
                    // The popup is disposed before showScreen(24), so with popupView null
                    // showScreen builds a new standard-size popup in place of the current one.
                    if (state == 23) {
                        GameController.popupView.dispose();
                        GameController.popupView = null;
                        GameScreen.setOption((byte) 20, true);
                        showScreen(24);
                    }
                    // Steps 24 to 28 flip the option of the current step (21 for 24 up to 25 for
                    // 28), clear the other four, then open the next step. Example: at step 25 with
                    // option 22 off, 22 turns on, 21 and 23 to 25 turn off, and step 26 opens.
                    if (state >= 24 && state < 29) {
                        GameScreen.setOption((byte) 21, !GameScreen.hasOption((byte) 21) && state == 24);
                        GameScreen.setOption((byte) 22, !GameScreen.hasOption((byte) 22) && state == 25);
                        GameScreen.setOption((byte) 23, !GameScreen.hasOption((byte) 23) && state == 26);
                        GameScreen.setOption((byte) 24, !GameScreen.hasOption((byte) 24) && state == 27);
                        GameScreen.setOption((byte) 25, !GameScreen.hasOption((byte) 25) && state == 28);
                        showScreen(state + 1);
                    }
                    if (state == 29) {
                        GameScreen.setOption((byte) 26, true);
                    }
                    if ((state == 30 || state == 31) && state == 30) {
                        showScreen(32);
                    }
                    if (state == 32) {
                        GameScreen.setOption((byte) 29, true);
                        for (byte i = 0; i < 2; ++i) {
                            Popup.instance.counts[i][2] = Popup.instance.counts[i][3];
                        }
                        // Tested before the marks are zeroed below; after that both entries read
                        // 0, never -1.
                        if (Popup.instance.slotMarks[0][0] != -1 && Popup.instance.slotMarks[0][2] != -1) {
                            Popup.instance.setState(49);
                        }
                        for (byte i = 0; i < 3; ++i) {
                            Popup.instance.slotMarks[0][i] = 0;
                        }
                    }
                    if (state == 66 || state == 67 || state == 38) {
                        GameScreen.needsRepaint = true;
                        GameScreen.forceRedraw = true;
                        Popup.finished2 = true;
                        final ListItem listItem4 = GameScreen.centerPanel;
                        final ListItem listItem5 = GameScreen.layerTop;
                        final boolean forceRedraw2 = true;
                        GameScreen.centerPlayer.forceRedraw =  forceRedraw2;
                        final ListItem listItem6 = listItem5;
                        final boolean forceRedraw3 = forceRedraw2;
                        listItem6.forceRedraw = forceRedraw3;
                        listItem4.forceRedraw = forceRedraw3;
                    }
                    // buttonStates[1] is written after showScreen, which would otherwise leave 6
                    // or 8 there.
                    if (state == 35) {
                        showScreen(GameScreen.resumeScreen);
                        GameScreen.buttonStates[1] = 7;
                    }
                    if (state == 38) {
                        GameScreen.instance.dirty2 = true;
                        GameScreen.instance.handleAction((byte) (-102));
                    }
                    if (state == 39) {
                        GameScreen.cursorLimit |= 0x7F;
                        GameScreen.buttonStates[1] = 7;
                    }
                    if (state == 55) {
                        GameScreen.setOption((byte) 49, false);
                        GameScreen.setOption((byte) 50, false);
                        GameUtil.setBit(Popup.instance.flagBits, 8, true);
                        // Re-centres the popup: baseY is half the screen height plus 1 and
                        // bottomRow is frameCounter - 12 - baseY. Example: screenHeight 208 gives
                        // baseY 105.
                        Popup.instance.baseY = (GameScreen.screenHeight >> 1) + 1;
                        Popup.instance.bottomRow = Popup.frameCounter - 11 - 1 - Popup.instance.baseY;
                        showScreen(56);
                    }
                    if (state == 62) {
                        Popup.instance.update(GameScreen.keyState);
                    }
                    if (Popup.instance != null) {
                        GameUtil.setBit(Popup.instance.flagBits, 8, true);
                    }
                    GameScreen.needsRepaint = true;
                    // Set after every advance, whichever step ran.
                    Popup.finished2 = true;
                }
                if (Popup.instance != null && state != 52 && state != 53) {
                    // Blink while option 49 is on. The time since idleMillis divided by
                    // blinkInterval gives a phase. Even phases put the popup back at the centre.
                    // Example: with 500 ms, 1200 ms elapsed is phase 2 and centres it.
                    if (GameScreen.hasOption((byte) 49) && GameScreen.idleMillis > 0L && (System.currentTimeMillis() - GameScreen.idleMillis) / GameScreen.blinkInterval % 2L == 0L) {
                        if (Popup.instance.baseY != (GameScreen.screenHeight >> 1) + 1) {
                            GameUtil.setBit(Popup.instance.flagBits, 7, true);
                            GameUtil.setBit(Popup.instance.flagBits, 8, true);
                            Popup.instance.baseY = (GameScreen.screenHeight >> 1) + 1;
                            Popup.instance.bottomRow = Popup.frameCounter - 11 - 1 - Popup.instance.baseY;
                            GameScreen.setOption((byte) 50, false);
                        }
                    }
                    else if (GameScreen.hasOption((byte) 49) && !GameScreen.hasOption((byte) 50)) {
                        GameScreen.setOption((byte) 50, true);
                        final Popup instance5 = Popup.instance;
                        instance5.bottomRow += 10;
                        final Popup instance6 = Popup.instance;
                        instance6.baseY -= 10;
                        GameUtil.setBit(Popup.instance.flagBits, 7, true);
                    }
                    if (state == 19) {
                        final Popup instance7 = Popup.instance;
                        final Popup instance8 = Popup.instance;
                        instance7.challenged = true;
                        instance8.attacked = true;
                        instance7.attacked =true;
                    }
                    // Steps 14 and 15 get bits 9 and 12 only on the advance path above.
                    if (state != 14 && state != 15) {
                        GameUtil.setBit(Popup.instance.flagBits, 12, true);
                        GameUtil.setBit(Popup.instance.flagBits, 9, true);
                    }
                    GameScreen.needsRepaint = true;
                }
                if (state == 20 || state == 40) {
                    GameScreen.colorsChanged = true;
                }
                // Only the lowest set flag is handled; one step is processed per call.
                return true;
            }
        }
        return false;
    }

    /** Creates (layout 0) or repositions (layout 1) the popup view relative to the screen size. */
    private static void layoutMenu(final int layout, final int left, final int top, final int right, final int bottom, final int newRight) {
        // Sizes are percentages of the screen. x is 10% of the width plus left, y is 10% of the
        // height plus top, and the height is 40% of the height plus right. The width is the screen
        // width minus both x margins. Example: 240x320, layout 0 with (0, -20, 5, 8, -6) gives x
        // 24, y 12, width 192 and height 133, then y 20 and height 127.
        final int w = GameScreen.screenHeight * 40 / 100  + right;
        final int h = GameScreen.screenWidth * 10 / 100 + left;
        final int n = GameScreen.screenHeight * 10 / 100 + top;
        switch (layout) {
            case 0: {
                GameController.popupView = new GameVars((byte) 3, 0, h, n, GameScreen.screenWidth - (h << 1), w);
                break;
            }
            case 1: {
                // Layout 1 needs an existing popup. A negative left is halved toward zero: left -5
                // on a 240-wide screen gives x 17 and width 208.
                GameController.popupView.setBounds(h + left / 2, n, GameScreen.screenWidth - (h << 1) - (left + left % 2), w);
                break;
            }
        }
        // Applied for every layout, so popupView must be non-null after the switch.
        final GameVars popupView = GameController.popupView;
        popupView.top += bottom;
        final GameVars popupView2 = GameController.popupView;
        popupView2.height += newRight;
    }

    /** Reset the name-input state and regenerate the input display strings for the current popup. */
    public static void resetNameInput() {
        Popup.barValues[0] = 0;
        GameUtil.setBit(Popup.instance.flagBits, 9, true);
        GameUtil.setBit(Popup.instance.flagBits, 12, true);
        Popup.instance.inputActive = true;
        Popup.instance.labelLines[0] = Painter.loadString(942).toUpperCase().toCharArray();
        GameVars.setBaseImage(0, 6);
        // barValues[2] holds the measured label width, so it must follow any change to
        // labelLines[0].
        Popup.barValues[2] = Renderer.measureText(Popup.instance.labelLines[0], 0, Popup.instance.labelLines[0].length);
    }

    /** Opens the popup dialog for the given step and sets the matching flags and button states. */
    public static void showScreen(int state) {
        int customButtons = 0;
        GameScreen.forceRedraw2 = true;
        releaseResources();
        // A standard popup is created whenever none exists, except for 36, 63, 67 and 71, which
        // get their own sizes below; step 15 always gets a new one.
        if ((GameController.popupView == null && state != 36 && state != 63 && state != 67 && state != 71) || (state == 0 && GameController.popupView == null) || state == 15) {
            layoutMenu(0, 0, -20, 5, 8, -6);
        }
        else if (GameController.popupView == null && state == 71) {
            layoutMenu(0, -10, -20, 5, 4, -6);
        }
        else if (GameController.popupView == null && (state == 36 || state == 63 || state == 67)) {
            layoutMenu(0, 0, -20, -5, 8, -6);
        }
        else if (state == GameScreen.resumeScreen) {
            layoutMenu(0, 0, 0, 0, 0, 0);
        }
        else if (state == 7) {
            layoutMenu(1, 0, -5, -5, 8, -6);
        }
        else if (state == 8 || state == 21 || state == 12 || state == 11 || state == 20 || state == 39 || state == 41 || state == 42 || state == 44 || state == 45 || state == 52 || state == 53 || state == 0 || state == 48) {
            layoutMenu(1, 0, -20, 10, 8, -6);
        }
        else if (state == 10 || state == 19 || state == 50) {
            layoutMenu(1, 0, -20, 50, 8, -6);
        }
        else if (state == 36 || state == 63 || state == 67) {
            layoutMenu(1, 0, -20, -5, 8, -6);
        }
        else if (state == 23 || state == 14) {
            GameController.popupView = new GameVars((byte) 0, 0, 0, GameScreen.screenHeight - 93, GameScreen.screenWidth, 93);
            GameController.popupView.setHorizontalPadding(3, 14);
            GameController.popupView.layoutContent(12, 23);
            GameController.popupView.bordered = true;
        }
        else if (state == 34) {
            layoutMenu(0, 0, 15, 0, 0, 0);
        }
        else if (state == 62) {
            layoutMenu(1, -5, -20, 15, 8, -6);
        }
        byte dialogStyle = -1;
        if (state == 23 || state == 14) {
            dialogStyle = 6;
        }
        int extraFlags = 0;
        if (state == 0 || state == 63) {
            extraFlags = 3;
        }
        if (state == 36) {
            extraFlags = 2;
        }
        if (state == 12 || state == 32 || state == 34 || state == 54 || state == 69 || state == 48) {
            extraFlags = 1;
        }
        // Step 0 uses the flags and text of step 2, then turns back into 0 so the slot checks
        // below still see 0. A call with 2 is treated the same way from here.
        if (state == 0) {
            state = 2;
        }
        if (state != GameScreen.resumeScreen) {
            // Flags state through state + extraFlags are set, e.g. step 36 sets 36 to 38, and
            // processInput walks such a run one flag per call. The resume screen sets no flag and
            // shows no text.
            for (int i = state; i < state + extraFlags + 1; ++i) {
                GameScreen.setFlag((byte) i, true);
            }
            GameController.popupView.showDialog(Painter.loadString(GameScreen.delayTable[state]), dialogStyle, true);
        }
        if (state == 2) {
            state = 0;
        }
        if (state == 6 || state == 56 || state == 25 || state == 24) {
            setSlotFlag((byte) 1, true);
        }
        if (state == 6 || state == 16 || state == 17 || state == 57 || state == 26 || state == 24) {
            if (state == 16 || state == 17) {
                if (state == 16) {
                    Popup.instance.hasAction[Popup.instance.otherSide] = false;
                    Popup.instance.isDown[Popup.instance.otherSide] = false;
                }
                GameUtil.setBit(Popup.instance.flagBits, 9, true);
                GameUtil.setBit(Popup.instance.flagBits, 12, true);
            }
            setSlotFlag((byte) 2, true);
        }
        if (state == 6 || state == 18 || state == 0) {
            setSlotFlag((byte) 0, true);
        }
        if (state == 6 || state == 8 || state == 11 || state == 0 || state == 50 || state == 27 || state == 24) {
            setSlotFlag((byte) 3, true);
        }
        if (state == 61 || state == 62) {
            // Slot 2 for key 0x8000, else 3 for 0x4000, else 1.
            setSlotFlag(((GameScreen.keyState & 0x8000) != 0) ? (byte) 2 : (((GameScreen.keyState & 0x4000) != 0) ? (byte) 3 : (byte) 1), true);
        }
        // Steps that set the second button to 8 themselves; all others get 6 at the end.
        if (state == 8 || state == 11 || state == 16 || state == 17 || state == 18 || state == 20 || state == 50) {
            GameScreen.buttonStates[1] = 8;
            customButtons = 1;
        }
        // These steps start the idle timer that drives the blink in processInput; step 54 also
        // turns blinking on below.
        if (state == 20 || state == 40 || state == 54 || state == 58 || state >= 25 && state <= 27) {
            GameScreen.idleMillis = System.currentTimeMillis();
        }
        if (state == 31) {
            GameScreen.setOption((byte) 27, false);
            GameScreen.setOption((byte) 28, false);
            Popup.instance.counts[1][10] = Popup.instance.counts[1][9];
            Popup.instance.setState(19);
            GameScreen.setOption((byte) 17, false);
            Popup.instance.action = 50;
        }
        if (state == 54) {
            GameScreen.setOption((byte) 49, true);
        }
        if (state == 72) {
            GameScreen.buttonStates[2] = 0;
            GameScreen.forceRedraw2 = true;
        }
        if (customButtons == 0) {
            GameScreen.buttonStates[1] = 6;
        }
        GameScreen.colorsChanged = true;
    }

    /** Builds a 20x20 icon: the base image plus four bar segments, filled up to the given level. */
    public static Slot buildIcon(final byte bitCode, final byte energyLevel, final boolean bonusActive) {
        // The renderer draws into the icon image and is restored to the caller's Graphics before
        // returning.
        final Graphics graphics = Renderer.getGraphics();
        final Image image = Image.createImage(20, 20);
        final Graphics graphics2 = image.getGraphics();
        Renderer.setGraphics(graphics2);
        // Reads a 16-bit resource id from a table of 2-byte entries; bitCode 3 reads at 7879.
        GameScreen.bitReader.seek(7873 + (bitCode << 1));
        final Slot loadById = ResourceCache.loadById(GameScreen.bitReader.readShort(), 1);
        graphics2.drawImage((Image)loadById.data, 0, 0, 0);
        int segment = 0;
        byte offset = 0;
        while (segment < 4) {
            // Segments sit at x 0, 5, 11 and 16, with a wider gap after the second. Those up to
            // energyLevel use 14 when bonusActive and the rest 15. So -1 lights none and 3 or more
            // lights all four.
            drawScript(offset, 18, 4, 2, (byte) 17, (segment <= energyLevel) ? (bonusActive ? 14 : 15) : 15);
            offset += (byte) (4 + ((segment == 1) ? 2 : 1));
            ++segment;
        }
        // The base image is released after drawing; only the composed image is stored.
        ResourceCache.release(loadById.index);
        Renderer.setGraphics(graphics);
        return ResourceCache.storeObject(image);
    }

    /** Draw a status bar with its value text */
    public static void drawStatusBar(final int x, final int y, final int mode, final boolean bonus) {
        GameVars.setBaseImage(0, 0);
        if (mode == 0) {
            Renderer.drawFrameRegion(GameScreen.instance.buttonSprites[0], 0, 0, ((Image)GameScreen.instance.buttonSprites[0].data).getWidth(), 4, 0, x, y);
        }
        else {
            // The row is flags2 less 1 when hasChanged is set (with bonus, while bonusCount is
            // under 200), so flags2 must then be at least 1. Column 2 is the number of filled
            // cells.
            int remaining = !bonus ? GameScreen.levelTable[GameScreen.flags2 - (GameScreen.hasChanged ? 1 : 0)][2] : GameScreen.levelTable[GameScreen.flags2 - ((GameScreen.bonusCount < 200) ? 1 : 0)][2];
            int cellX = x;
            // Eight 6x6 cells 7 pixels apart. The first "remaining" use headerSprite and the rest
            // footerSprite, so 3 fills cells 0 to 2 and 8 or more fills all.
            for (int cell = 0; cell < 8; ++cell, cellX += 7, --remaining) {
                Renderer.drawFrameRegion((remaining > 0) ? GameScreen.headerSprite : GameScreen.footerSprite, 0, 0, 6, 6, 0, cellX, y);
            }
        }
        // Mode 0 shows column 1, plus hitCount with bonus. Other modes show current/maximum of
        // column 2, e.g. "3/8", with the maximum from the last row. The text drops the 1 only
        // while mode2 is below 2, so it can differ from the cells.
        final String s = (mode == 0) ? String.valueOf(GameScreen.levelTable[GameScreen.flags2 - (GameScreen.hasChanged ? 1 : 0)][1] + (bonus ? GameScreen.hitCount : (short) 0)) : (GameScreen.levelTable[GameScreen.flags2 - ((GameScreen.hasChanged && GameScreen.instance.mode2 < 2) ? 1 : 0)][2] + "/" + GameScreen.levelTable[GameScreen.levelTable.length - 1][2]);
        final int textWidth = Renderer.measureText(s.toCharArray(), 0, s.toCharArray().length);
        // Centres text in a 27-pixel span; the shift applies to (27 - textWidth), so width 15
        // gives x + 5.
        final int textX = x + (27 - textWidth >> 1) - 1;
        final int textY = y - 16 + ((mode == 0) ? -1 : 1);
        // The backing box is drawn first so the outlined text lands on top.
        drawScript(textX - 1, textY, textWidth + 1, Renderer.getFontHeight() - 1, (byte)3, 2);
        Renderer.drawOutlinedText(GameScreen.getFont(0), s.toCharArray(), s.toCharArray().length, textX, textY);
    }

}
