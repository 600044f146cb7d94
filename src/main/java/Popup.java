import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Popup {

    public static Popup instance;

    /* Stored Values */
    public static boolean active;
    public static ByteStream reader;
    public byte mode = -1;
    public static byte state;
    /**
     * This is evaluated once at class load, so Renderer must already report its font height before
     * Popup is first used.
     */
    private static int lineHeight = Renderer.fontHeight() + 3;
    public static int[] barValues;
    public static boolean finished2;
    public static short[][] cardData;

    /* Import Values */
    public MapScene board;
    public GameVars dialog;
    
    public static int animX;
    private static boolean exitRequested;
    public static int frameCounter;
    public static ByteStream tableDataB;
    
    /* Values in game */
    private boolean counting;
    private char[] nameChars;
    public boolean attacking;
    private int counter;
    public boolean running;
    public boolean dirty2;
    public boolean active2;
    private byte lastPicked = -1;
    private byte[] minPositions;
    private byte[] dataBytes;
    private byte cursorIndex;
    private byte[] keyMap;
    public Vector[] actionQueues;
    public boolean waiting;
    public byte phase;
    public boolean bonusActive;
    private boolean attackReady;
    private Vector eventQueue;
    private int counter2;
    private short anim;
    private short playerY;
    private short itemWidth;
    private short itemHeight;
    private short gapWidth;
    private short barHeight;
    private int leftEdge;
    private int pipX;
    private int centerX;
    public int baseY;
    public int bottomRow;
    public int focusIndex;
    public int buttonX;
    public int buttonY;
    public int height;
    private int midRow;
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
    public boolean isPaused;
    private boolean dirty;
    public boolean cursorMode;
    public byte charges;
    private boolean blinkOn = true;
    private int blinkTimer = 0;
    private char[][] cachedLabels;

    public Slot mainSlot = null;
    private Slot buttonB = null;
    private Slot buttonC = null;
    private Slot buttonD = null;
    public Slot hudImage = null;
    private Slot overlaySlot = null;
    private Slot buttonF = null;
    public Slot buttonG = null;
    public Slot buttonH = null;
    public Slot buttonI = null;
    public Slot effectSlot = null;
    private Slot buttonK = null;
    private Slot buttonL = null;
    private Slot buttonM = null;
    private Slot[] cardIcons;
    private byte[] barIndex;
    public byte[] flagBits;

    public boolean confirmed = false;
    public boolean showHud = true;
    private int blinkTimer2 = 0;
    public boolean inMenu = false;
    public int chosenSlot = 4;
    public boolean alertOn = false;
    public boolean animating = false;
    private int roundTimer;
    private int scrollPos;
    private boolean inputLocked = false;
    private boolean turnEnded = false;
    private int elapsed;
    private char[] currentText;
    private short iconIndex;
    private char[] buffer;
    private int comboCount = 0;
    private int cursorY = 0;
    private boolean moveActive = false;
    public byte aiLevel = -1;
    private byte cycle;
    public boolean autoMode;
    private boolean firstTurn;
    public byte activeSide;
    public byte otherSide;
    public byte retryCount;
    private int countdown;
    private boolean canCapture;
    private byte lastMove;
    private char[][] buttonLabels;
    public short[][] playerStats;
    public short[][] enemyStats;
    private byte[][][] aiTableA;
    private byte[][][] aiTableB;
    public boolean[] hasMoved;
    public boolean[] hasAction;
    public boolean[] isDown;
    public byte currentSlot;
    private byte actionCount;
    public byte lastSlot;
    private byte[] dirs;
    private boolean isCountingOut;
    private boolean gotPoints;
    private int frameTimer;
    private boolean isRunning;
    private byte strikeType;
    private int maxTimer = 1000;
    private static boolean shownOnce = false;
    public byte attackType;
    private byte lastResult;
    public byte drawPoints;
    public byte isTutorial = 0;
    public byte kickoff;
    public byte pendingMove;
    private byte chosenOption = 0;
    private byte[] chosenCodes;
    public byte[][] counts;
    public boolean challenged;
    private boolean animate;
    private boolean endingActive;
    private boolean hasSaves;
    private byte labelGap;
    private byte[] markBuf;
    public boolean attacked;
    private char[] nameBuf;
    private char[] leftLabel;
    private char[] rightLabel;
    private int extraCount;
    private int keyRepeat;
    private int delayTicks;
    public int cameraY;
    private byte finisherState;
    public short arenaLeft;
    public short arenaRight;
    public short arenaTop;
    public byte hit;
    public boolean hasMoved2;
    private boolean hasReferee;
    private static int[] keyCodes;
    public static byte[][] actionTable;
    private int frameIndex;
    private byte[] cooldowns;
    public boolean hard;
    private byte bestRow;
    private short barX;
    private short barY;
    private short barWidth;
    private short barHeight2;
    private char[] hintText;
    private byte taunting;
    private short listY;
    public short dialogY;
    private char[] hintChars;
    private short listWidth;
    private boolean menuOpen;
    private boolean dismissed;
    public byte[] crowdSeed;
    private byte meterLevel;
    private boolean finished;
    private GameVars animator;
    private byte firstItem;
    private byte hintY;
    private byte effectId;
    private final String[] debugLabels = {"Battle Debug Mode", "", "Player", "", "Life", "Heat", "Crowd Power Points", "", "Opponent", "", "Life", "Heat", "Crowd Power Points", "", "End turn", "End round", "Win the match", "Lose the match", "", "Defence", "", "Crowd Power 1", "Crowd Power 2", "Crowd Power 3", "Crowd Power 4", "", "Control NPC", "", "Debug : The End"};
    /**
     * There is one value entry per debug label, so the two arrays index together.
     */
    private String[] debugValues = new String[debugLabels.length];
    private boolean debugVisible = true;
    private boolean altMode = false;
    private int lastIndex = -1;
    public static int[] scoreTable = null;
    private static boolean firstLoad = true;
    public boolean controlNpc = true;
    public static boolean skipIntro = false;
    public static boolean roundRestarted = false;
    public static boolean tutorialShown = false;
    public static boolean hintShown = false;
    public static boolean cheerShown = false;
    public static boolean tauntShown = false;
    private static int pendingIndex = -1;
    private byte[] moveBuffer;
    private int[] crowdLevels = {50, 50};

    public Popup(boolean allowCapture, MapScene scene) {
        /* Singleton */
        instance = this;
        board = scene;

        /* Allow the capture */
        canCapture = allowCapture;

        /* Load */
        Painter.aiData = new ByteStream("WrestlerAI.bin");

        /* Load the table */
        ByteStream table = new ByteStream("table3.bin");
        aiTableA = Painter.readByteCube(table, 642);
        aiTableB = Painter.readByteCube(table, 714);
        
        keyCodes = new int[] {
            4096,
            32768,
            8192,
            16384
        };
        
        /* Reset the slot tables */
        Painter.slotTargets = new byte[10];
        Painter.buttonLayout = new byte[10][2];

        // -1 marks an empty target and an empty layout cell in both slot tables.
        for (byte i = 0; i < Painter.slotTargets.length; ++i) {        
            Painter.slotTargets[i] = -1;
            for (byte j = 0; j < Painter.buttonLayout[i].length; j++) {
                Painter.buttonLayout[i][j] = -1;
            }
        }
    }

    /* Next step */
    public final void advance() {
        // One stage runs per call, and the counter advances only after the switch. Cases that
        // return early (1 and 3) repeat on the next call. So stage 1 waits until initStage()
        // returns false, and stage 3 waits until active is false. Past stage 22, each call only
        // pumps the board update.
        switch (this.counter) {
            case 0:
                this.board.setBounds((short)0, (short)0, GameScreen.screenWidth, (short)(GameScreen.screenHeight >> 1));
                // All 13 flag bits start set.
                this.flagBits = GameUtil.newBitArray(13);
                for (int i = 0; i < 13; ++i) {
                    GameUtil.setBit(this.flagBits, i, true);
                }

                // -1 marks a bar with no value. resetRound restores this.
                barValues = new int[4];
                for (byte i = 0; i < barValues.length; ++i) {
                    barValues[i] = -1;
                }

                frameCounter = GameScreen.screenHeight - 1;
                this.height = 70 + (Painter.getSlotImageDimension((byte)0, 0) << 1);
                // Shift binds looser than minus, so this is (dim - 3) * 2. For a dimension of 10:
                // height 90, midRow 66 + 14 - 1 = 79.
                this.midRow = 66 + (Painter.getSlotImageDimension((byte)0, 0) - 3 << 1) - 1;
                this.baseY = (GameScreen.screenHeight >> 1) + 1;
                // For a 320-pixel-high screen: frameCounter 319, baseY 161, bottomRow 319 - 12 -
                // 161 = 146.
                this.bottomRow = frameCounter - 11 - 1 - this.baseY;
                break;
            case 1:
                if (this.board.initStage()) {
                    return;
                }
                if (active) {
                    if (this.buttonK == null) {
                        this.buttonK = GameVars.loadIcon((byte)this.playerStats[0][0]);
                    }
                    if (this.buttonL == null) {
                        this.buttonL = GameVars.loadIcon((byte)this.playerStats[1][0]);
                    }
                    if (this.buttonM == null) {
                        this.buttonM = ResourceCache.loadByKey((short)10246, 1);
                    }
                    if (MusicPlayer.musicEnabled) {
                        Painter.playMusic(14);
                    }
                }

                /* Load the second table */
                tableDataB = new ByteStream("table4.bin");
                break;
            case 2:
                if (active) {
                    this.board.setMode((short)6, true);
                }
                break;
            case 3:
                if (!active) {
                    this.clearCaches();
                    this.board.setMode((short) mode, true);

                    // In hard mode the view is shrunk by 11 rows unless it already has that
                    // height, so repeated passes do not resize it.
                    if (
                        this.hard 
                        && this.board.viewHeight != GameScreen.screenHeight - 93 - 11 + 1
                    ) {
                        this.board.setBounds(
                            (short)0, 
                            (short)0, 
                            GameScreen.screenWidth, 
                            (short)((GameScreen.screenHeight >> 1) - 11 + 1)
                        );
                    }
                } else {
                    return;
                }
                break;
            // Stage 4 allocates the queues and stage 5 the per-side arrays. Stage 12 writes
            // barIndex and stage 13 reads hudImage, so the stages must stay in this order.
            case 4:
                this.actionQueues = new Vector[2];
                for (byte i = 0; i < 2; ++i) {
                    this.actionQueues[i] = new Vector();
                }
                this.eventQueue = new Vector();
                break;
            case 5:
                this.hasMoved = new boolean[2];
                this.hasAction = new boolean[2];
                this.isDown = new boolean[2];
                this.crowdSeed = new byte[17];
                this.dirs = new byte[2];
                this.cooldowns = new byte[2];
                this.counts = new byte[2][6];
                this.barIndex = new byte[2];
                this.markBuf = new byte[3];
                this.labelLines = new char[2][];
                Painter.arrowSprites = new Slot[4];
                Painter.buttonSprites = new Slot[10];
                break;
            case 6:
            case 7:
                break;
            case 8:
                break;
            case 9:
            case 10:
                break;
            case 11:
                this.itemHeight = 57;
                this.gapWidth = 8;
                this.barX = (short)(15 + this.itemHeight + 6 + 1);
                this.barHeight2 = (short)Renderer.fontHeight();
                // Shift binds looser than plus. With a 12-pixel font: ((1 + 8 + 12) >> 1) - 5 = 10
                // - 5 = 5.
                this.barY = (short)((1 + this.gapWidth + this.barHeight2 >> 1) - 3 - 2);

                this.anim = (short)(this.itemHeight + 3 + 15);
                this.playerY = 17;
                this.barHeight = (short)(this.playerY - this.gapWidth - 3);
                this.arenaLeft = (short)((GameScreen.screenWidth >> 1) - 9);
                this.arenaRight = (short)(Renderer.fontHeight() + 2 << 1);
                // For a 240-pixel-wide screen: arenaLeft 111, arenaTop ((111 - 33) >> 1) + 3 = 42.
                this.arenaTop = (short)((this.arenaLeft - 33 >> 1) + 3);
                
                /* Default */
                this.healthMax = 50;
                break;
            case 12:
                if (this.buttonB == null) {
                    this.buttonB = ResourceCache.loadByKey((short)10245, 1);
                }
                if (this.buttonC == null) {
                    this.buttonC = ResourceCache.loadById(675358725, 1);
                }
                if (this.buttonD == null) {
                    this.buttonD = ResourceCache.loadById(675424261, 1);
                }
                if (this.hudImage == null) {
                    this.hudImage = ResourceCache.loadByKey((short)10242, 1);
                }
                if (Painter.currentSprite == null) {
                    Painter.currentSprite = ResourceCache.loadByKey((short)5125, 1);
                }
                if (this.buttonF == null) {
                    this.buttonF = ResourceCache.loadByKey((short)5128, 1);
                }
                if (this.buttonG == null) {
                    this.buttonG = ResourceCache.loadByKey((short)10244, 1);
                }
                if (this.buttonI == null) {
                    this.buttonI = ResourceCache.loadByKey((short)10248, 1);
                }
                if (this.buttonH == null) {
                    this.buttonH = ResourceCache.loadById(675489796, 1);
                }
                if (GameScreen.instance.buttonSprites == null) {
                    GameScreen.instance.buttonSprites = new Slot[4];
                }

                Painter.refreshSlotCache(0);
                Painter.refreshSlotCache(1);
                this.barIndex[1] = this.barIndex[0] = 0;
                break;
            case 13:
                this.focusIndex = this.baseY + 12 + (this.midRow >> 1) + 1;
                this.buttonX = (GameScreen.screenWidth >> 1) - 1 - (((Image)this.hudImage.data).getWidth() >> 1) - 80 + 1;
                this.buttonY = this.baseY - 11 + 1;
                this.itemWidth = (short)(GameScreen.screenWidth - (this.anim + 2 + 3 + (this.board.x << 1)));

                // With bottomRow 146 the gap is 29, so listY = baseY + 32 and dialogY = listY +
                // 21.
                int gap = (this.bottomRow - 58) / 3;
                this.listY = (short)(this.baseY + gap + 3);
                this.dialogY = (short)(this.listY + 15 + 6);

                this.charges = 0;
                // Counts the set bits among the 17 board flags, the same count as crowdSeed has
                // entries.
                for (byte i = 0; i < 17; ++i) {
                    if (GameUtil.getBit(GameScreen.boardBytes, i)) {
                        ++this.charges;
                    }
                }

                this.bottomText = Painter.loadString(1034).toUpperCase().toCharArray();
                break;
            case 14:
                ByteStream table;
                actionTable = Painter.readByteTable(table = new ByteStream("table3.bin"), 0);
                byte[][] parts = Painter.readByteTable(table, 390);

                // aiLevel 5 replaces rows 0, 9 and 13 of the action table, and aiLevel 1 replaces
                // row 5, with rows read from offset 390.
                if (this.aiLevel == 5) {
                    actionTable[0] = parts[0];
                    actionTable[9] = parts[1];
                    actionTable[13] = parts[2];
                } else if (this.aiLevel == 1) {
                    actionTable[5] = parts[3];
                }

                // Mode 0 loads card positions from offset 266 without counting. Any other mode
                // uses offset 142 and enables counting, which stage 16 and resetRound check.
                if (mode == 0) {
                    cardData = Painter.readShortTable(table, 266);
                    this.counting = false;
                } else {
                    cardData = Painter.readShortTable(table, 142);
                    this.counting = true;
                }
                break;
            case 15:
                this.updateHighlights();
                reader = new ByteStream("table2.bin");

                for (byte i = 0; i <= 3; ++i) {
                    Painter.resetSlot(i, false);
                    Painter.refreshSlotCache(i);
                }
                
                // Only aiLevel 3 keeps chosen codes, and -1 marks an unchosen entry. resetRound
                // clears them the same way.
                if (this.aiLevel == 3) {
                    this.chosenCodes = new byte[3];
                    for (byte i = 0; i < 3; ++i) {
                        this.chosenCodes[i] = -1;
                    }
                }
        
                GameVars.setBaseImage(9, 9);
                this.labelGap = (byte)Renderer.fontHeight();
                break;
            case 16:
                if (this.counting) {
                    this.board.loadCharacter((byte)24, true);
                    this.board.placeCharacter((byte)24, (short)175, (short)75, (byte)2, (short)30, (byte)2, false, (byte)-1, true, true, false);
                    this.attacking = true;
                }
                break;
            case 17:
                // Stages 17 and 18 need playerStats, so loadState must run before advance gets
                // this far.
                this.board.loadCharacter((byte)this.playerStats[0][0], true);
                this.board.prepareCharacter((byte)this.playerStats[0][0], true);
                break;
            case 18:
                this.board.loadCharacter((byte)this.playerStats[1][0], true);
                this.board.prepareCharacter((byte)this.playerStats[1][0], true);
                break;
            case 19:
            case 20:
                break;
            case 21:
                this.board.resetView((short)0);
                this.cardIcons = new Slot[2];
                // The last argument is true only for side 0, which matches resetRound's otherSide
                // == 0 test.
                this.cardIcons[0] = Painter.createSlotImage((byte)2, 13, 13, null, this.playerStats[0][0], true);
                this.cardIcons[1] = Painter.createSlotImage((byte)2, 13, 13, null, this.playerStats[1][0], false);
                break;
            case 22:
                break;

            default:
                if (this.running && this.board.isBusy()) {
                    this.board.update(0);
                }
                break;
        }

        /* Increment */
        ++this.counter;
    }

    /* Place both wrestlers at their start positions */
    private void stop(boolean success, boolean instant) {
        // With instant set, placement is skipped while the board is still busy, and no state is
        // changed.
        if (instant && this.board.isBusy()) {
            return;
        }

        if (cardData != null) {
            for (byte i = 0; i < 2; ++i) {
                // cardData row 0 holds x,y pairs per side at columns 2i and 2i+1, and the camera
                // target at columns 4 and 5. Rows 3 and 6 hold opponent positions for aiLevel 1
                // and 5.
                this.board.placeCharacter((byte)this.playerStats[i][0], cardData[0][i << 1], cardData[0][(i << 1) + 1], (byte)2, (short)0, (byte)this.playerStats[i][11], true, (byte)-1, true, success, true);
                if (this.aiLevel == 1) {
                    this.board.placeCharacter((byte)this.enemyStats[i][0], cardData[3][i << 1], cardData[3][(i << 1) + 1], (byte)1, (short)135, (byte)this.playerStats[i][11], true, (byte)-1, true, false, true);
                    this.board.setPortrait((byte)this.enemyStats[i][0], (byte)-1);
                } else if (this.aiLevel == 5) {
                    this.board.placeCharacter((byte)this.enemyStats[i][0], cardData[6][i << 1], cardData[6][(i << 1) + 1], (byte)2, (short)135, (byte)this.playerStats[i][11], true, (byte)-1, true, false, true);
                }
            }
            this.board.moveTo(cardData[0][4], cardData[0][5], !success, true, (short)2);
        }

        this.kickoff = 0;
        this.clearCaches();
        this.attacking = true;
        GameUtil.setBit(this.flagBits, 7, true);

        GameScreen.buttonStates[2] = 5;
        GameScreen.buttonStates[0] = 1;
        GameScreen.colorsChanged = true;
        setState(61);
    }

    public final void loadState(short[] data) {
        active = data[0] != 0;
        this.aiLevel = (byte)data[1];
        mode = (byte)data[2];
        this.playerStats = new short[2][16];

        for (byte i = 0; i < 2; ++i) {
            // Each side's record is 8 shorts starting at data[4]. The fields are id, max value, a
            // second max, stat 8, then levelData values from offset 8+8i. Side 0 reads data[4..7],
            // side 1 reads data[12..15]. The level values land in columns 4 and up, so
            // levelData.length must stay within the 16 columns.
            this.playerStats[i][0] = data[4 + (i << 3)];
            this.playerStats[i][3] = data[5 + (i << 3)];
            this.playerStats[i][9] = data[6 + (i << 3)];
            // Column 2 is the current copy of column 3 and column 10 the current copy of column 9.
            // resetRound restores them the same way.
            this.playerStats[i][2] = this.playerStats[i][3];
            this.playerStats[i][10] = this.playerStats[i][9];
            // Column 11 holds the side number plus one (1 or 2), and stop passes it to
            // placeCharacter.
            this.playerStats[i][11] = (short)(i + 1);
            this.playerStats[i][8] = data[7 + (i << 3)];

            for (byte j = 0; j < GameScreen.instance.levelData.length; ++j) {
                this.playerStats[i][j + 4] = data[j + 8 + (i << 3)];
            }
        }

        // Set active unless difficulty is 1 or 2 and capture is allowed.
        this.board.setActive(
            GameScreen.instance.difficulty < 1 
            || GameScreen.instance.difficulty > 2 
            || !this.canCapture
        );

        switch (this.aiLevel) {
            default:
                break;
            case 3:
            case 5:
            case 1:
                int offset = 0;
                if (this.aiLevel == 3) {
                    // For aiLevel 3, row 0 is a copy of side 1's record, data[12..], and the
                    // data[3]-2 extra opponents follow at offset 1. resetRound copies row 0 back
                    // when the first opponent returns.
                    this.enemyStats = new short[data[3] - 2 + 1][9];
                    offset = 1;

                    this.enemyStats[0][0] = data[12];
                    this.enemyStats[0][3] = data[13];
                    this.enemyStats[0][8] = data[15];

                    for (int j = 0; j < GameScreen.instance.levelData.length; ++j) {
                        this.enemyStats[0][j + 4] = data[j + 16];
                    }
                    this.enemyStats[0][2] = this.enemyStats[0][3];

                } else {
                    this.enemyStats = new short[data[3] - 2][9];
                }

                // Extra opponent records are also 8 shorts apart, starting at data[20]. data[3]
                // counts all wrestlers including both sides, so a value of 2 gives no rows.
                for (byte i = 0; i < data[3] - 2; ++i) {
                    this.enemyStats[i + offset][0] = data[20 + (i << 3)];
                    this.enemyStats[i + offset][3] = data[21 + (i << 3)];
                    this.enemyStats[i + offset][8] = data[23 + (i << 3)];

                    for (int j = 0; j < GameScreen.instance.levelData.length; ++j) {
                        this.enemyStats[i + offset][j + 4] = data[j + 24 + (i << 3)];
                    }
                    this.enemyStats[i + offset][2] = this.enemyStats[i + offset][3];
                }
                break;
            // Case 4 falls through into case 2, so aiLevel 4 also builds the score labels.
            case 4:
                this.countdown = 8;
                updateCounterText();
            case 2:
                this.buttonLabels = new char[2][];   
                updateScoreText();
                break;
        }
        // Needs a nonzero column 4 on either side, plus difficulty above 2 or a finished game.
        this.hard = (this.playerStats[0][4] != 0 || this.playerStats[1][4] != 0) && (GameScreen.instance.difficulty > 2 || GameScreen.instance.ended);
    }

    /* Start game */
    public final void beginRound() {
        this.activeSide = 0;
        this.otherSide = 1;
        this.retryCount = 0;
        this.autoMode = true;
        this.firstTurn = true;
        state = 0;
        // Side 0 always acts first in a new round.
        running = true;
        GameUtil.setBit(this.flagBits, 7, true);
        if (this.hard) {
            GameUtil.setBit(this.flagBits, 8, true);
        }
    }

    /* Reset the round state */
    public final void resetRound() {
        // Counting modes put character 24 back at the same spot as stage 16.
        if (this.counting) {
            this.board.placeCharacter((byte)24, (short)175, (short)75, (byte)2, (short)30, (byte)2, false, (byte)-1, true, true, false);
            this.attacking = true;
        }
        this.board.paused = false;

        /* Reset */
        this.frameIndex = 0;
        this.roundTimer = 0;
        this.autoMode = true;
        this.activeSide = 0;
        this.otherSide = 1;
        this.animating = false;
        this.hasReferee = false;
        this.bonusActive = false;
        this.finished = false;
        this.chosenSlot = 4;
        this.gotPoints = false;
        this.alertOn = false;
        this.active2 = false;
        this.waiting = false;
        this.dirty2 = false;
        this.attacked = false;
        this.controlNpc = true;
        roundRestarted = true;
        this.phase = 0;

        /* Bring back the first opponent */
        if (this.retryCount != 0 && this.aiLevel == 3) {
            this.board.unloadCharacter((byte)this.playerStats[1][0], true);
            this.retryCount = 0;
            if (instance.enemyStats != null) {
                for (byte i = 0; i < 9; ++i) {
                    instance.playerStats[1][i] = instance.enemyStats[instance.retryCount][i];
                }
            }
            this.board.loadCharacter((byte)this.playerStats[1][0], true);
            this.board.prepareCharacter((byte)this.playerStats[1][0], true);

            // The old icon is released before it is replaced, so the cache slot is not leaked.
            if (this.cardIcons[this.otherSide] != null) {
                this.cardIcons[this.otherSide] = ResourceCache.release(this.cardIcons[this.otherSide].index);
            }
            this.cardIcons[this.otherSide] = Painter.createSlotImage((byte)2, 13, 13, null, this.playerStats[this.otherSide][0], this.otherSide == 0);
        }

        this.lastPicked = -1;
        this.isTutorial = 0;
        this.countdown = 8;
        GameScreen game = GameScreen.instance;
        this.cycle = 0;
        this.attackType = 0;
        this.lastResult = 0;
        this.meterLevel = 0;

        game.blockCount = 0;
        if (this.animator != null) {
            this.animator.dispose();
            this.animator = null;
        }

        GameUtil.setBit(GameScreen.instance.flags, 10, false);

        // The null checks cover a call made before advance has reached stages 4 and 5, where these
        // arrays are allocated.
        for (byte i = 0; i < 2; ++i) {
            if (this.actionQueues != null && this.actionQueues[i] != null) {
                this.actionQueues[i].removeAllElements();
            }

            if (this.hasMoved != null) {
                this.hasMoved[i] = false;
            }
            if (this.hasAction != null) {
                this.hasAction[i] = false;
            }
            if (this.isDown != null) {
                this.isDown[i] = false;
            }
            if (this.cooldowns != null) {
                this.cooldowns[i] = 0;
            }
            if (this.playerStats != null) {
                this.playerStats[i][1] = 0;
                this.playerStats[i][14] = 0;
                this.playerStats[i][15] = 0;
                this.playerStats[i][2] = this.playerStats[i][3];
                this.playerStats[i][10] = this.playerStats[i][9];
            }
            if (this.counts != null) {
                for (byte j = 0; j < this.counts[i].length; ++j) {
                    this.counts[i][j] = 0;
                }
            }
        }

        if (this.enemyStats != null) {
            for (byte i = 0; i < this.enemyStats.length; ++i) {
                this.enemyStats[i][1] = 0;
                this.enemyStats[i][2] = this.enemyStats[i][3];
            }
        }
        if (this.markBuf != null) {
            for (byte i = 0; i < this.markBuf.length; ++i) {
                this.markBuf[i] = 0;
            }
        }
        if (this.crowdSeed != null) {
            for (byte i = 0; i < this.crowdSeed.length; ++i) {
                this.crowdSeed[i] = 0;
            }
        }
        if (this.barIndex != null) {
            this.barIndex[1] = this.barIndex[0] = 0;
        }

        if (GameScreen.instance.buttonSprites != null) {
            if (GameScreen.instance.buttonSprites[3] != null) {
                GameScreen.instance.buttonSprites[3] = ResourceCache.release(GameScreen.instance.buttonSprites[3].index);
            }

            if (GameScreen.instance.buttonSprites[2] != null) {
                GameScreen.instance.buttonSprites[2] = ResourceCache.release(GameScreen.instance.buttonSprites[2].index);
            }
        }

        if (this.aiLevel == 3 && this.chosenCodes != null) {
            for (byte i = 0; i < this.chosenCodes.length; ++i) {
                this.chosenCodes[i] = -1;
            }
        }
        if (barValues != null) {
            for (byte i = 0; i < barValues.length; ++i) {
                barValues[i] = -1;
            }
        }

        // stop runs only when a round was running and state is not 1. running is cleared
        // afterwards, so a second call skips this block.
        if (this.running) {
            if (this.board != null) {
                this.board.resetView((short)0);
            }

            if (this.aiLevel == 4) {
                updateCounterText();
            }
            if (state != 1) {
                this.stop(false, false);
                GameUtil.setBit(this.flagBits, 7, true);
                GameUtil.setBit(this.flagBits, 11, true);
                this.running = false;
            }
        }
        this.updateHighlights();

        this.computeLevelIndex();
    }

}
