import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's top level, created by App and stepped by GameLoopCanvas: start-up loading, the title,
 * the menu screens, story scenes (GameController), matches (Popup), the in-game menu over both,
 * the help pages, and the saved progress. screenCode is the screen that runs: -3 loading and
 * title, -15 the menu screens, -8 a story scene, -104 a match, -16 the in-game menu, 4 the help
 * pages and -13 the switch from one screen to the next.
 */
public final class GameScreen {
    public static GameScreen instance;

    public MapScene display;
    public Slot[] barImages;
    // bit 9 and 12 hide parts of the match view, bit 10 is set when a match is lost
    public byte[] flags = GameUtil.newBitArray(16);
    public int difficulty;
    public boolean ended;
    // the player's four special-move levels, stats 4 to 7 of a match
    public byte[] levelData = new byte[4];
    public byte[] statFlags = new byte[4];
    // the story level and the scene in it, the row and column of the scene table at 3095
    public int level;
    public int scene;
    public int headerHeight = 46;
    public int mode2;
    public int comboStep;
    public boolean backRequested;
    public boolean levelComplete;
    public boolean matchWon;
    public int blockCount;

    public static ByteStream dataTable;
    public static Slot textSlot;
    public static int[] helpImageSlots;
    public static int[] imageKeys;
    public static int[][] levelTable;
    public static int[] thresholds;
    public static int rank;
    public static boolean hasChanged;
    public static int bonusCount;
    public static short hitCount;
    public static short[] stepTexts;
    public static int coins;
    public static int goldTotal;
    public static byte[] ownedItems = GameUtil.newBitArray(256);
    public static byte[] stepFlags = GameUtil.newBitArray(80);
    public static byte[] flagBuffer = GameUtil.newBitArray(128);
    public static String playerName;
    public static String titleText;

    public static Slot[] iconImages;
    public static Slot iconOn;
    public static Slot iconOff;
    public static GameVars[] overlays;
    public static Image backgroundImage;
    public static Slot cellOn;
    public static Slot cellOff;
    public static Slot frameSlot;
    public static Slot[] softKeyImages = new Slot[3];
    public static ListItem centerPanel = new ListItem();
    public static ListItem centerPlayer = new ListItem();
    public static ListItem layerTop = new ListItem();
    public static GameVars rootMenu;
    public static GameVars activeMenu;
    public static GameVars currentMenu;

    public static short screenWidth;
    public static short screenHeight;
    public static int frameTop;
    public static int frameSide;
    public static int panelTileCount;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int captionX;
    public static int captionWidth;
    public static int captionY;
    public static int captionHeight;
    public static int margin;
    public static int helpImageY;
    public static int helpTopic;
    public static int helpPart;
    public static int helpPage;
    public static int helpPageCount;
    public static int originX;
    public static int originY;
    public static int fontHeight;
    public static int maxTitleWidth;
    public static int maxLabelWidth;
    public static int textY;

    public static byte screenCode = -3;
    public static byte[] buttonStates = new byte[3];
    public static boolean bottomBarDirty;
    public static boolean needsRepaint;
    public static boolean redrawAll;
    public static boolean forceRedraw;
    public static boolean forceDialog;
    public static boolean menuShown;
    public static byte repaintBits;
    public static int lockFlags;
    public static long idleMillis;
    public static long blinkPeriod = 500L;
    public static boolean wasShown;
    public static boolean hintText;
    public static boolean hardMode;
    public static boolean bottomItemsFlag;
    public static int keyState;
    public static int lastKey;
    // The item the player chose (the ITEMS tab, a won item), kept with the saved game; -1 none.
    public static byte chosenItem = -1;
    public static int resumeScreen = -1;
    public static int teardownStep;

    // Offsets of GameScreen's own tables in the data table, each a short count and its entries.
    private static final int TEXTS = 8560;
    private static final int STEP_TEXTS = 8600;
    private static final int LEVEL_TABLE = 8760;
    private static final int THRESHOLDS = 8790;
    private static final int REMAPS = 8810;
    private static final int LEVELS = 9000;
    private static final int IMAGE_KEYS = 8950;
    // Rows of the texts table: the title, the player's name and the in-game menu.
    private static final byte TEXT_TITLE = 0;
    private static final byte TEXT_NAME = 1;
    private static final byte TEXT_MENU = 2;
    private static final byte TEXT_ON = 7;

    // The game is saved in slot 0, the record store "save0".
    private static final String STORE = "save";
    private static final int LOAD_STEPS = 9;
    private static final int SAVE_LENGTH = 92;
    private static final byte SAVE_SEED = 23;

    private static BitmapFont[] fonts = new BitmapFont[10];
    private static byte[] optionBits = GameUtil.newBitArray(64);
    private static boolean saveNeeded;
    // The soft keys of the scene or match under the in-game menu, shown again when it closes.
    private static final byte[] gameButtons = new byte[3];
    private static int stepFlagCount;
    // the step of the start-up, and then of a match's loading
    private int loadStep;
    private GameController controller;
    private boolean introBegun;
    // where the in-game menu returns to, and what runs after a teardown
    private byte gameCode;
    private byte nextCode;
    private boolean matchOver;

    public GameScreen() {
        instance = this;
    }

    public final void update() {
        keyState = GameLoopCanvas.keyAction;
        // One start-up part runs per update, so the bar is drawn between parts.
        if (screenCode == -3 && loadStep < LOAD_STEPS) {
            load();
            return;
        }
        // A long stall restarts the clock, and whatever lies on the screen is drawn again.
        if (GameLoopCanvas.timeReset) {
            GameLoopCanvas.timeReset = false;
            redrawAll = true;
        }
        // A hidden canvas, a long stall or the right soft key opens the in-game menu over a story
        // scene or a loaded match; a match still loading keeps the request for later.
        if ((GameLoopCanvas.pauseRequested || (keyState & 0x20000) != 0) && (screenCode == -8 || screenCode == -104 && loadStep > 22)) {
            GameLoopCanvas.pauseRequested = false;
            openMenu(false);
            return;
        }
        // Every other screen drops a pending request; a loading match keeps it, so the menu opens
        // once its loading passes stage 22.
        if (screenCode != -104) {
            GameLoopCanvas.pauseRequested = false;
        }
        switch (screenCode) {
            case -3:
                // The title waits for any key.
                if (keyState != 0) {
                    showMenu(0);
                }
                break;
            case -15:
                updateMenuScreens();
                break;
            case -8:
                updateStory();
                break;
            case -104:
                updateMatch();
                break;
            case -16:
                updateMenu();
                break;
            case 4:
                updateHelp();
                break;
            case -13:
                teardown();
                break;
        }
        // Done after the screen's step, so whatever the step changed is written in the same
        // update.
        if (saveNeeded) {
            save();
        }
    }

    public final void paint(Graphics g) {
        Renderer.setGraphics(g);
        switch (screenCode) {
            case -3:
                if (loadStep < LOAD_STEPS) {
                    // A bar grows across the screen while the game loads.
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xFFFFFF);
                    g.drawRect(20, screenHeight >> 1, screenWidth - 41, 6);
                    // loadStep stays below 9 here, so the bar never fills; on a 176 wide screen
                    // step 3 fills 136 * 3 / 9 = 45 pixels. drawRect covers width + 1 pixels, so
                    // the outline spans the same 136 as a full bar.
                    g.fillRect(20, screenHeight >> 1, (screenWidth - 40) * loadStep / LOAD_STEPS, 6);
                } else if (redrawAll) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    Painter.drawTitleScreen();
                    bottomBarDirty = true;
                }
                break;
            case -15:
                MenuScreen.paint();
                break;
            case -8:
                controller.render(g);
                if (isStepShown()) {
                    Painter.drawOverlays();
                }
                break;
            case -104:
                Popup.instance.paint(g);
                if (isStepShown()) {
                    // The moves list draws itself whole on every frame, so the step over it is
                    // drawn again each time.
                    forceDialog = Popup.state == 51;
                    Painter.drawOverlays();
                }
                break;
            case -16:
                // Setting redrawAll here also has the bottom bar drawn below.
                if (redrawAll || (repaintBits & 32) != 0) {
                    redrawAll = true;
                    Painter.drawGameFrame();
                    Painter.paintMenu(activeMenu, true);
                }
                break;
            case 4:
                if (redrawAll) {
                    Painter.drawGameFrame();
                    Painter.drawHelpPage();
                    bottomBarDirty = true;
                }
                break;
            case -13:
                if (redrawAll) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                break;
        }
        if (bottomBarDirty || redrawAll) {
            Painter.drawBottomBar(g);
        }
        // Cleared after every paint, so one request redraws one frame.
        redrawAll = false;
    }

    /**
     * Start-up, one part per step: the cache, the data table, the texts, the fonts, the images, the
     * tables, the saved game, the scene, the slots of music, then the title.
     */
    private void load() {
        switch (loadStep) {
            case 0:
                ResourceCache.reset();
                Tilemap.initBuffers();
                screenWidth = (short) GameLoopCanvas.screenWidth;
                screenHeight = (short) GameLoopCanvas.screenHeight;
                break;
            case 1:
                dataTable = (ByteStream) ResourceCache.loadByKey((short) 1035, 8).data;
                textSlot = ResourceCache.loadByKey((short) 1034, 8);
                break;
            case 2:
                // Fonts are records of type 3, which a type 3 request cannot open, so they are
                // asked for as type 126.
                for (int i = 0; i < fonts.length; ++i) {
                    fonts[i] = (BitmapFont) ResourceCache.loadByKey((short) (1024 + i), 126).data;
                }
                // Popup reads the font height when its class loads, so the font is set first.
                GameVars.setDefaultFonts();
                Renderer.mainColor = 0xFFFFFF;
                break;
            case 3:
                helpImageSlots = (int[]) ResourceCache.loadArray(new int[] {1040, 1041, 1042, 1043, 1044, 1045, 1046, 1047, 1048, 1049, 1050, 1051, 1052, 1053, 1054, 1055}).data;
                // The loaded queue is emptied, as Sprite and Tilemap take their own images from it.
                for (int i = 0; i < helpImageSlots.length; ++i) {
                    // One poll for each of the 16 help images.
                    ResourceCache.pollLoaded();
                }
                backgroundImage = (Image) ResourceCache.loadByKey((short) 1036, 1).data;
                cellOn = ResourceCache.loadByKey((short) 1037, 1);
                cellOff = ResourceCache.loadByKey((short) 1038, 1);
                frameSlot = ResourceCache.loadByKey((short) 1039, 1);
                break;
            case 4:
                stepTexts = readShorts(STEP_TEXTS);
                // A step number is also its index into stepTexts, so there are as many steps as
                // texts and entries 0 and 1 are never shown.
                stepFlagCount = stepTexts.length;
                thresholds = toInts(readShorts(THRESHOLDS));
                Popup.actionRemap = toInts(readShorts(REMAPS));
                dataTable.seek(LEVEL_TABLE);
                // Every row holds four shorts.
                levelTable = new int[dataTable.readShort()][4];
                for (int i = 0; i < levelTable.length; ++i) {
                    for (int j = 0; j < 4; ++j) {
                        levelTable[i][j] = dataTable.readShort();
                    }
                }
                dataTable.seek(IMAGE_KEYS);
                imageKeys = new int[dataTable.readShort()];
                for (int i = 0; i < imageKeys.length; ++i) {
                    // These entries are ints, unlike the short entries of the other tables.
                    imageKeys[i] = dataTable.readInt();
                }
                break;
            case 5:
                titleText = text(TEXT_TITLE);
                playerName = text(TEXT_NAME);
                load(STORE + 0);
                break;
            case 6:
                // The layout: a 48 pixel header, the bottom bar of 13 and the margins of scenes.
                panelTileCount = screenWidth / 11 + 2;
                textY = screenHeight - 12;
                fontHeight = getFont(0).lineHeight + 6;
                frameTop = 48;
                frameSide = 10;
                margin = 6;
                // The match's lower panel is laid out for 208 lines; it moves down by half of
                // the lines a taller screen adds (originY is doubled where it is used).
                originY = screenHeight - 208 >> 2;
                display = new MapScene();
                break;
            case 7:
                // All of the map's stages run in this one step.
                while (display.initStage()) {
                }
                break;
            case 8:
                Painter.initTracks();
                redrawAll = true;
                break;
        }
        ++loadStep;
    }

    private static short[] readShorts(int offset) {
        dataTable.seek(offset);
        short[] values = new short[dataTable.readShort()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = dataTable.readShort();
        }
        return values;
    }

    private static int[] toInts(short[] values) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; ++i) {
            result[i] = values[i];
        }
        return result;
    }

    private static String text(byte row) {
        // The 2 skips the table's count and each row is one short, so row 2 is read at 8566.
        dataTable.seek(TEXTS + 2 + (row << 1));
        return Painter.loadString(dataTable.readShort());
    }

    // Opens a menu screen: 0 the main menu, 1 the match setup, 2 the options.
    private void showMenu(int screen) {
        screenCode = -15;
        MenuScreen.setScreen(screen);
        buttonStates[0] = 0;
        buttonStates[1] = 7;
        // The third soft key shows 0 on the main menu and 4 on the setup and options screens.
        buttonStates[2] = (byte) (screen == 0 ? 0 : 4);
        redrawAll = true;
        bottomBarDirty = true;
        Painter.selectTracksForScreen();
        playTrack(0);
    }

    private void updateMenuScreens() {
        // Back leaves the setup or options screen with its values applied, as a completed key does
        // below.
        if (MenuScreen.currentScreen != 0 && (keyState & 0x20000) != 0) {
            leaveMenuScreen();
            return;
        }
        if (!MenuScreen.handleKey(keyState)) {
            return;
        }
        if (MenuScreen.currentScreen != 0) {
            leaveMenuScreen();
            return;
        }
        int button = 0;
        // The loop relies on one button of the main menu being selected and stops at the first one
        // found.
        while (!MenuScreen.screens[0].items[0].child.children[button].selected) {
            ++button;
        }
        switch (button) {
            case 0:
                MenuScreen.release();
                startTeardown((byte) -8);
                break;
            case 1:
            case 2:
                showMenu(button);
                break;
            default:
                // Written here, as quit would come before the save at the end of update.
                save();
                GameUtil.quit();
                break;
        }
    }

    // The setup and options screens keep their values in MenuItem.values; leaving one applies them.
    private void leaveMenuScreen() {
        difficulty = MenuItem.values[5] + 1;
        setMusic(MenuItem.values[3] != 0);
        saveNeeded = true;
        showMenu(0);
    }

    private static void setMusic(boolean on) {
        if (on) {
            MusicPlayer.resume();
        } else {
            MusicPlayer.release();
        }
    }

    // Plays the music of a slot of the list at 7649, over and over. With the music off the track
    // is kept, and it starts when the music is switched on.
    private static void playTrack(int slot) {
        if (slot < Painter.trackCount) {
            // Slot 0 is at 7651, past the list's count; a slot beyond trackCount plays nothing.
            dataTable.seek(7649 + (slot << 1) + 2);
            MusicPlayer.play(dataTable.readShort(), true);
        }
    }

    private void updateStory() {
        if (controller.actionDone) {
            // The scene's last command says whether a match follows.
            startTeardown(controller.currentEvent.startsMatch ? (byte) -104 : (byte) -15);
            return;
        }
        controller.updateFrame(gameKeys());
        controller.updateHints();
    }

    /**
     * The keys for the scene or match. While a popup step shows, the popup takes them, but a key
     * that closes a step of its own goes on. When a key has closed the step shown, the next step
     * still set shows its own text, as processInput does within a run of steps, and when none is
     * left the whole screen is drawn again.
     */
    private static int gameKeys() {
        if (!isStepShown()) {
            return keyState;
        }
        int shown = lowestStep();
        // A key the popup takes becomes 0 for the scene or match; shown and step are compared to
        // see whether the key closed the step.
        int keys = Painter.processInput(keyState) ? 0 : keyState;
        int step = lowestStep();
        if (step != shown && step < stepFlagCount) {
            GameController.popupView.showDialog(Painter.loadString(stepTexts[step]), (byte) -1, true);
        } else if (step != shown) {
            redrawAll = true;
            MapScene.needsRedraw = true;
        }
        return keys;
    }

    private static int lowestStep() {
        // The search starts at 2, as flags 0 and 1 choose the badge. stepFlagCount as a result
        // means no step is set.
        int step = 2;
        while (step < stepFlagCount && !hasFlag((byte) step)) {
            ++step;
        }
        return step;
    }

    private void startStory() {
        scene = 0;
        controller = new GameController((short) 2048, display);
        for (int i = 0; i < 11; ++i) {
            controller.step();
        }
        controller.enterNode((byte) 0);
        screenCode = -8;
        gameCode = -8;
        buttonStates[2] = 2;
        redrawAll = true;
        Painter.selectTracksForScreen();
        playTrack(4);
    }

    // A match of the current level: its setting row at 9000 is the data that loadState takes.
    private void startMatch() {
        dataTable.seek(LEVELS);
        int levels = dataTable.readShort();
        int offset = LEVELS + 2;
        // Each row is a short count and that many shorts, so skipping one moves 2 + 2 * count
        // bytes; with counts 20 and 16, row 2 starts at 9002 + 42 + 34 = 9078. A level past the
        // last row wraps round by level % levels.
        for (int i = 0; i < level % levels; ++i) {
            dataTable.seek(offset);
            offset += 2 + (dataTable.readShort() << 1);
        }
        short[] data = readShorts(offset);
        // The rival the story chose (the one its id 28 names) and the level's opponent trade places.
        short rival = Painter.readSelectedByte(), opponent = data[12];
        // Entry 4 of every 8 is swapped, entry 12 among them. A value equal to neither id stays,
        // and when rival equals opponent nothing changes.
        for (int i = 4; i < data.length; i += 8) {
            data[i] = data[i] == opponent ? rival : data[i] == rival ? opponent : data[i];
        }
        // The player keeps the item chosen before.
        data[7] = chosenItem;
        // The setup screen's first toggle turns the intro off.
        if (MenuItem.values[7] != 0) {
            data[0] = 0;
        }
        new Popup(true, display);
        Popup.instance.loadState(data);
        introBegun = false;
        loadStep = 0;
        matchOver = false;
        screenCode = -104;
        gameCode = -104;
        buttonStates[2] = 2;
    }

    private void updateMatch() {
        Popup popup = Popup.instance;
        if (loadStep <= 22) {
            // Stage 3 of the loading waits while the intro plays; the intro is a round of its
            // own, begun once and stepped like one until it ends.
            if (loadStep == 3 && Popup.introPlaying) {
                if (!introBegun) {
                    popup.beginRound();
                    introBegun = true;
                }
                popup.update(keyState);
                return;
            }
            popup.advance();
            // Stages 0 to 22 each take one advance; after the last, the round is reset and begun,
            // and the match runs from the next update.
            if (++loadStep > 22) {
                popup.resetRound();
                popup.beginRound();
                redrawAll = true;
            }
            return;
        }
        // A won match signals through its endMatchRequested every step once its result is shown, and
        // ends when no popup step is left to read.
        if ((popup.endMatchRequested || matchWon) && !isStepShown()) {
            endMatch();
            return;
        }
        // With cheats on in the .jad, the star key opens the match debug menu.
        backRequested = (keyState & 0x400) != 0 && GameUtil.isCheatEnabled();
        popup.update(gameKeys());
    }

    // A won match: the next level follows, and after the last one the game has ended.
    private void endMatch() {
        // Cleared first, so the next update does not end the match again.
        matchWon = false;
        levelComplete = true;
        dataTable.seek(LEVELS);
        // Reaching the level count wraps level to 0 and marks the game as ended.
        if (++level >= dataTable.readShort()) {
            level = 0;
            ended = true;
        }
        saveNeeded = true;
        startTeardown((byte) -15);
    }

    /**
     * Opens the in-game menu over the scene or match: resume (retry once a match is lost), help,
     * music and quit. matchOver is set when a match ends without a win.
     */
    private void openMenu(boolean over) {
        matchOver = over;
        // While the menu is already open, the scene or match under it and its soft keys are kept;
        // copying again would store the menu's own code and keys as the place to return to.
        if (screenCode != -16) {
            gameCode = screenCode;
            System.arraycopy(buttonStates, 0, gameButtons, 0, gameButtons.length);
        }
        screenCode = -16;
        menuShown = true;
        char[][] rows = new char[4][];
        for (int i = 0; i < rows.length; ++i) {
            // The texts are Resume, Retry, Help, Music and Quit: row 0 is Retry after a lost match.
            rows[i] = text((byte) (TEXT_MENU + (i == 0 && !over ? 0 : i + 1))).toCharArray();
        }
        if (rootMenu != null) {
            rootMenu.dispose();
        }
        rootMenu = activeMenu = new GameVars(0, rows, 100, 200);
        rootMenu.subMenus = new GameVars[4];
        rootMenu.subMenus[2] = new GameVars(0, new char[][] {text(TEXT_ON).toCharArray(), text((byte) (TEXT_ON + 1)).toCharArray()}, 30, 200);
        rootMenu.subMenus[2].selected = MusicPlayer.musicEnabled ? 0 : 1;
        maxLabelWidth = 0;
        for (int i = 0; i < rows.length; ++i) {
            if (rootMenu.rowWidths[i] + 50 > maxLabelWidth) {
                maxLabelWidth = rootMenu.rowWidths[i] + 50;
            }
        }
        // paintMenu puts the rows fontHeight + 3 apart from 6 px below the top, and the Music row's
        // marks 14 px right of its box (margin + 28), so the dialog leaves room beside the boxes.
        dialogWidth = maxLabelWidth + 50;
        // With a fontHeight of 16, four rows give 4 * 19 + 9 = 85 pixels.
        dialogHeight = rows.length * (fontHeight + 3) + 9;
        dialogX = screenWidth - dialogWidth >> 1;
        // Centred in the lines above the 13 pixel bottom bar.
        dialogY = (screenHeight - 13 - dialogHeight) >> 1;
        // With a 176 wide screen and a widest label of 80, dialogWidth is 130 and dialogX 23, so
        // the margin is 23 + 25 + 80 - 14 = 114.
        rootMenu.margin = dialogX + (dialogWidth - maxLabelWidth >> 1) + maxLabelWidth - 14;
        // Bit 32 is the one paint checks for the in-game menu; bit 16 is set with it.
        repaintBits |= 48;
        buttonStates[0] = 0;
        buttonStates[1] = 7;
        redrawAll = true;
    }

    private void updateMenu() {
        GameVars menu = activeMenu;
        if ((keyState & 0x1000) != 0) {
            menu.moveUp();
        } else if ((keyState & 0x4000) != 0) {
            menu.moveDown();
        } else if ((keyState & 0x20000) != 0) {
            closeMenu();
            return;
        } else if (menu.selected == 2 && (keyState & 0x1A000) != 0) {
            // Left, Right and Fire switch the music on the music row.
            setMusic(!MusicPlayer.musicEnabled);
            menu.subMenus[2].selected = MusicPlayer.musicEnabled ? 0 : 1;
            MenuItem.values[3] = MusicPlayer.musicEnabled ? 1 : 0;
            saveNeeded = true;
        } else if ((keyState & 0x10000) != 0) {
            // Index 2 is taken by the music branch above, so the default here is Quit.
            switch (menu.selected) {
                case 0:
                    // Retry after a lost match starts the round over before the match shows again.
                    if (matchOver) {
                        Popup.instance.resetRound();
                        Popup.instance.beginRound();
                    }
                    closeMenu();
                    break;
                case 1:
                    openHelp();
                    break;
                default:
                    // What the match set up (the keys' icons, the chosen item) is kept.
                    saveNeeded = true;
                    closeMenu();
                    startTeardown((byte) -15);
                    break;
            }
            return;
        } else {
            return;
        }
        // Only the moves and the music switch reach this repaint; the other branches return first.
        repaintBits |= 48;
    }

    private void closeMenu() {
        menuShown = false;
        rootMenu.dispose();
        rootMenu = activeMenu = null;
        screenCode = gameCode;
        System.arraycopy(gameButtons, 0, buttonStates, 0, gameButtons.length);
        redrawAll = true;
        MapScene.needsRedraw = true;
        // The blink of the lit keys starts again, so the cross is drawn again with its icons.
        idleMillis = 0L;
    }

    /**
     * The help pages: topic helpTopic, part helpPart and page helpPage of helpPageCount, looked up
     * in the page table at 7933, shown in currentMenu; Left and Right turn the pages.
     */
    private void openHelp() {
        menuShown = false;
        screenCode = 4;
        helpTopic = 0;
        helpPart = 0;
        helpPage = 1;
        Painter.recordIndexes[0] = (short) helpTopic;
        Painter.recordIndexes[1] = (short) helpPart;
        Painter.skipRecords(dataTable, 2, 7933, 2);
        // Pages count from 1, so entry 0 of a part is never shown.
        helpPageCount = dataTable.readShort() - 1;
        if (Painter.arrowImage == null) {
            Painter.arrowImage = ResourceCache.loadByKey((short) 5125, 1);
        }
        captionWidth = 60;
        captionHeight = 20;
        captionX = screenWidth - captionWidth >> 1;
        // The caption sits 6 pixels above the 13 pixel bottom bar.
        captionY = screenHeight - 13 - captionHeight - 6;
        helpImageY = 150;
        showHelpPage();
    }

    private void showHelpPage() {
        if (currentMenu == null) {
            // Made once and kept while the pages turn; leaving the help disposes of it.
            currentMenu = new GameVars((byte) 0, 0, 6, 50, screenWidth - 12, 80);
            currentMenu.bordered = true;
        }
        Painter.recordIndexes[0] = (short) helpTopic;
        Painter.recordIndexes[1] = (short) helpPart;
        Painter.recordIndexes[2] = (short) helpPage;
        Painter.skipRecords(dataTable, 2, 7933, 3);
        currentMenu.showDialog(Painter.loadString(dataTable.readShort()), (byte) -1, true);
        buttonStates[1] = 9;
        buttonStates[2] = 4;
        redrawAll = true;
    }

    private void updateHelp() {
        if ((keyState & 0x2000) != 0 && helpPage > 1) {
            --helpPage;
            showHelpPage();
        } else if ((keyState & 0x8000) != 0 && helpPage < helpPageCount) {
            ++helpPage;
            showHelpPage();
        } else if ((keyState & 0x20000) != 0 || (keyState & 0x10000) != 0) {
            currentMenu.dispose();
            currentMenu = null;
            screenCode = -16;
            menuShown = true;
            repaintBits |= 48;
            buttonStates[1] = 7;
            buttonStates[2] = 0;
            redrawAll = true;
        }
    }

    /**
     * Leaves the screen that runs, one part per step: teardownStep counts 2, 4 ... 16, and each step
     * releases part (teardownStep >> 1) - 1 of the scene or match. Then nextCode starts.
     */
    private void startTeardown(byte next) {
        nextCode = next;
        teardownStep = 0;
        screenCode = -13;
        MusicPlayer.stop();
        redrawAll = true;
    }

    private void teardown() {
        teardownStep += 2;
        // Steps 2 to 16 are eight release steps; the ninth update goes on to the next screen.
        if (teardownStep <= 16) {
            if (controller != null) {
                GameController.releaseAll(true);
            }
            if (Popup.instance != null) {
                Popup.clearStage(true);
            }
            return;
        }
        controller = null;
        // Every flag below stepFlagCount is cleared, the badge bits 0 and 1 included, so no popup
        // step carries over into the next screen.
        for (byte i = 0; i < stepFlagCount; ++i) {
            setFlag(i, false);
        }
        buttonStates[1] = 0;
        switch (nextCode) {
            case -8:
                startStory();
                break;
            case -104:
                startMatch();
                break;
            default:
                showMenu(0);
                break;
        }
    }

    /**
     * Commands from the scene and the match: -12 the match intro has ended, -16 the match is over
     * without a win, -102 the last step of the match tutorial leaves the match as won.
     */
    public final void handleAction(byte action) {
        switch (action) {
            case -12:
                redrawAll = true;
                break;
            case -16:
                openMenu(true);
                break;
            case -102:
                endMatch();
                break;
        }
    }

    /**
     * Draws the header band above y 48: the background strip and the logo. Modes other than 3 only
     * ask for the whole screen to be drawn again.
     */
    public final void drawHeader(int mode) {
        if (mode != 3) {
            redrawAll = true;
            return;
        }
        Graphics g = Renderer.getGraphics();
        // An earlier clip could leave part of the header undrawn.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        // The black band covers all 48 lines above the frame, though the panel is 46 high.
        g.fillRect(0, 0, screenWidth, 48);
        Painter.drawPanel(0, 0, headerHeight, panelTileCount, false, true);
        MenuScreen.drawLogo(screenWidth >> 1, 10);
    }

    // Whether the saved game in slot has been played to its end.
    public final boolean isSlotEnded(byte slot) {
        // Byte 28 is where save writes ended; a field added or resized ahead of it moves it, and
        // this offset must move with it.
        ByteStream stream = ByteStream.loadFromRecordStore(STORE + slot, SAVE_LENGTH, SAVE_SEED);
        if (stream == null) {
            return false;
        }
        stream.seek(28);
        return stream.readBoolean();
    }

    /**
     * The saved game: option bits, popup-step flags, the screen settings, level, rank, ended,
     * coins, gold, items, story switches and special-move levels, then the checksum byte.
     */
    private void load(String name) {
        ByteStream stream = ByteStream.loadFromRecordStore(name, SAVE_LENGTH, SAVE_SEED);
        if (stream == null) {
            // No save yet, or a damaged one: the music starts on and everything else fresh.
            MenuItem.values[3] = 1;
            MusicPlayer.musicEnabled = true;
            return;
        }
        // The reads must follow save field by field in the same order and sizes, and the length
        // and seed must match save's, or every later field is read from the wrong place.
        stream.readBytes(optionBits, optionBits.length);
        stream.readBytes(stepFlags, stepFlags.length);
        for (int i = 0; i < MenuItem.values.length; ++i) {
            MenuItem.values[i] = stream.readByte();
        }
        level = stream.readByte();
        rank = stream.readByte();
        ended = stream.readBoolean();
        coins = stream.readInt();
        goldTotal = stream.readInt();
        stream.readBytes(ownedItems, ownedItems.length);
        stream.readBytes(flagBuffer, flagBuffer.length);
        stream.readBytes(levelData, levelData.length);
        stream.readBytes(Painter.flagBits, Painter.flagBits.length);
        chosenItem = stream.readByte();
        difficulty = MenuItem.values[5] + 1;
        MusicPlayer.musicEnabled = MenuItem.values[3] != 0;
    }

    private void save() {
        // Cleared first, so a save is not repeated on the next update.
        saveNeeded = false;
        ByteStream stream = new ByteStream(SAVE_LENGTH);
        stream.writeBytes(optionBits, optionBits.length);
        stream.writeBytes(stepFlags, stepFlags.length);
        for (int i = 0; i < MenuItem.values.length; ++i) {
            stream.writeByte(MenuItem.values[i]);
        }
        stream.writeByte(level);
        stream.writeByte(rank);
        stream.writeByte(ended ? 1 : 0);
        stream.writeInt(coins);
        stream.writeInt(goldTotal);
        stream.writeBytes(ownedItems, ownedItems.length);
        stream.writeBytes(flagBuffer, flagBuffer.length);
        stream.writeBytes(levelData, levelData.length);
        stream.writeBytes(Painter.flagBits, Painter.flagBits.length);
        stream.writeByte(chosenItem);
        stream.writeChecksum(SAVE_SEED);
        // Always slot 0, whatever slot isSlotEnded is asked about.
        stream.saveToRecordStore(STORE + 0);
    }

    // Option bits mark the one-time screens already shown; they are kept with the saved game.
    public static boolean hasOption(byte bit) {
        return GameUtil.getBit(optionBits, bit);
    }

    public static void setOption(byte bit, boolean value) {
        // The bit and saveNeeded change only when the value differs, so setting a bit again costs
        // no write.
        if (hasOption(bit) != value) {
            GameUtil.setBit(optionBits, bit, value);
            saveNeeded = true;
        }
    }

    // The popup-step flags: 0 and 1 choose the badge, 2 and up are the numbered popup steps.
    public static boolean hasFlag(byte bit) {
        return GameUtil.getBit(stepFlags, bit);
    }

    public static void setFlag(byte bit, boolean value) {
        GameUtil.setBit(stepFlags, bit, value);
    }

    // True while a popup step is shown.
    public static boolean isStepShown() {
        return lowestStep() < stepFlagCount;
    }

    public static BitmapFont getFont(int index) {
        return fonts[index];
    }

    // The framed box behind a sub-menu.
    public static void drawBox(int x, int y, int width, int height) {
        Painter.drawScript(x, y, width, height, (byte) 8, 2);
        // The frame is drawn 3 pixels out on each side of the box.
        Painter.drawScript(x - 3, y - 3, width + 6, height + 6, (byte) 12, 8);
    }

    public static boolean isRTL() {
        return false;
    }
}
