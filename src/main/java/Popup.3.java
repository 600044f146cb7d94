import java.util.Vector;

/**
 * Battle-screen controller. Most state is reached through the static instance, which is cleared by
 * clearStage; clearStage stage 7 sets the instance to null.
 */
public final class Popup
{
    public static Popup instance;

    public byte mode = -1;
    public static boolean active;
    private char[] nameChars;
    private int counter;
    public boolean dirty2;
    public boolean active2;
    public MapScene board;
    private byte[] dataBytes;
    public boolean waiting;
    private Vector eventQueue;
    public static ByteStream reader;
    public static ByteStream tableDataB;
    public boolean isPaused2;

    private boolean dirty;
    private Slot buttonK = null;
    private Slot buttonL = null;
    private Slot buttonM = null;
    private Slot[] cardIcons;
    public byte[] flagBits;
    public boolean confirmed = false;
    public  boolean acceptInput = true;
    private int rowOffset = 0;
    public boolean inMenu = false;
    public int chosenSlot = 4;
    public boolean alertOn = false;
    public byte aiLevel = -1;
    private byte cycle;
    public boolean autoMode;
    public byte activeSide;
    public byte otherSide;
    private byte lastMove;

    public short[][] playerStats;
    public short[][] enemyStats;
    public boolean[] hasMoved;
    public static byte state;
    public byte drawPoints;
    public byte isTutorial = 0;
    public byte kickoff;
    public byte action;
    private byte chosenOption = 0;
    public static int[] barValues;
    public static short[][] cardData;
    public byte[][] counts;

    private static int[] keyCodes;

    public static byte[][] actionTable;
    private int frameIndex;
    public boolean hard;
    private byte bestRow;
    private boolean altMode = false;
    /**
     * -1 means no slot item has been picked yet. Once set, it is reused on every later AI turn
     * because nothing here sets it back to -1.
     */
    private int lastIndex = -1;
    public static int[] actionRemap = null;
    public boolean active3 = true;
    public static boolean bitFlag = false;
    /**
     * Static, so a scripted choice survives across turns. -1 means nothing is pending, 0 to 2
     * select scripted actions, and 3 only sets bitFlag. It returns to -1 when the scripted option
     * is not found, or when selectOption is called with resetIndex.
     */
    private static int lastHp = -1;
    private byte[] cachedTable;
    /**
     * Used as two percentage weights for the action 5/6 pick in runTurn, not as a size. They must
     * sum to 100 so that every roll from 1 to 100 lands on an entry.
     */
    private int[] screenSize = { 50, 50 };

    /**
     * Each release result is stored back into its field, so calling this twice releases each index
     * only once per non-null field.
     */
    private void clearCaches()
    {
        if (this.buttonK != null)
        {
            this.buttonK = ResourceCache.release(this.buttonK.index);
        }
        if (this.buttonL != null)
        {
            this.buttonL = ResourceCache.release(this.buttonL.index);
        }
        if (this.buttonM != null)
        {
            this.buttonM = ResourceCache.release(this.buttonM.index);
        }
        tableDataB = null;
    }

    /**
     * With all set, the loop runs once, for the single stage derived from savedState. Otherwise it
     * runs stages 0 to 7 in order, and 6 falls to default.
     */
    public static void clearStage(boolean all)
    {
        if (Popup.instance != null)
        {
            for (byte step = 0; step <= (all ? 0 : 7); ++step)
            {
                int stage;
                if (all)
                {
                    // For example, savedState 6 gives (6 >> 1) - 1 = 2, and savedState 1 gives -1,
                    // which matches no case.
                    stage = (GameScreen.savedState >> 1) - 1;
                }
                else
                {
                    stage = step;
                }
                switch (stage)
                {
                    case 0:
                        if (Popup.instance.board != null)
                        {
                            Popup.instance.board.reset();
                            Popup.instance.board = null;
                        }
                        // Each queue is emptied before its reference is dropped, in case another
                        // holder still refers to the Vector.
                        if (Popup.instance.actionQueues != null)
                        {
                            for (byte queue = 0; queue < 2; ++queue)
                            {
                                Popup.instance.actionQueues[queue].removeAllElements();
                                Popup.instance.actionQueues[queue] = null;
                            }
                            Popup.instance.actionQueues = null;
                        }
                        break;
                    case 1:
                        Popup.instance.clearCaches();
                        Painter.cursorPosition = 0;
                        Painter.savedScriptPos = 0;
                        Painter.battleActive = false;
                        Painter.blockCount = 0;
                        Painter.cursorIndex = 0;
                        Painter.blockIndex = 0;
                        Painter.selectedSlot = -1;
                        Painter.symbolIndex = true;
                        if (Popup.instance.bottomItems != null)
                        {
                            Popup.instance.bottomItems.dispose();
                            Popup.instance.bottomItems = null;
                        }
                        break;
                    case 2:
                        // This case has to come before cases 3 and 4, because it indexes
                        // buttonLayout, buttonSprites and arrowSprites, which those cases set to
                        // null.
                        for (byte slot = 0; slot < Painter.buttonLayout.length; ++slot)
                        {
                            Painter.buttonLayout[slot][0] = -1;
                            Painter.buttonLayout[slot][1] = -1;
                            if (Painter.buttonSprites != null && Painter.buttonSprites[slot] != null)
                            {
                                Painter.buttonSprites[slot] = ResourceCache.release(Painter.buttonSprites[slot].index);
                            }
                            // arrowSprites can be shorter than buttonLayout, so the slot is
                            // bounds-checked here.
                            if (Painter.arrowSprites != null && slot < Painter.arrowSprites.length && Painter.arrowSprites[slot] != null)
                            {
                                Painter.arrowSprites[slot] = ResourceCache.release(Painter.arrowSprites[slot].index);
                            }
                        }
                        break;
                    case 3:
                        Painter.buttonSprites = null;
                        Painter.arrowSprites = null;
                        break;
                    case 4:
                        Painter.slotTargets = null;
                        Painter.buttonLayout = null;
                        break;
                    case 5:
                        if (Popup.instance.cardIcons != null)
                        {
                            for (byte index = 0; index < Popup.instance.cardIcons.length; ++index)
                            {
                                if (Popup.instance.cardIcons[index] != null)
                                {
                                    Popup.instance.cardIcons[index] = ResourceCache.release(Popup.instance.cardIcons[index].index);
                                }
                            }
                            Popup.instance.cardIcons = null;
                        }
                        if (Popup.instance.buttonB != null)
                        {
                            Popup.instance.buttonB = ResourceCache.release(Popup.instance.buttonB.index);
                        }
                        if (Popup.instance.buttonC != null)
                        {
                            Popup.instance.buttonC = ResourceCache.release(Popup.instance.buttonC.index);
                        }
                        if (Popup.instance.buttonD != null)
                        {
                            Popup.instance.buttonD = ResourceCache.release(Popup.instance.buttonD.index);
                        }
                        if (GameScreen.instance.buttonSprites != null)
                        {
                            for (byte index = 0; index < GameScreen.instance.buttonSprites.length; ++index)
                            {
                                if (GameScreen.instance.buttonSprites[index] != null)
                                {
                                    GameScreen.instance.buttonSprites[index] = ResourceCache.release(GameScreen.instance.buttonSprites[index].index);
                                }
                            }
                            GameScreen.instance.buttonSprites = null;
                        }
                        if (Popup.instance.hudImage != null)
                        {
                            Popup.instance.hudImage = ResourceCache.release(Popup.instance.hudImage.index);
                        }
                        if (Painter.currentSprite != null)
                        {
                            Painter.currentSprite = ResourceCache.release(Painter.currentSprite.index);
                        }
                        if (Popup.instance.buttonG != null)
                        {
                            Popup.instance.buttonG = ResourceCache.release(Popup.instance.buttonG.index);
                        }
                        if (Popup.instance.buttonH != null)
                        {
                            Popup.instance.buttonH = ResourceCache.release(Popup.instance.buttonH.index);
                        }
                        if (Popup.instance.buttonI != null)
                        {
                            Popup.instance.buttonI = ResourceCache.release(Popup.instance.buttonI.index);
                        }
                        GameUtil.setBit(GameScreen.instance.flags, 9, false);
                        break;
                    case 7:
                        Popup.barValues = null;
                        Popup.instance.flagBits = null;
                        Popup.instance.playerStats = null;
                        Popup.instance.enemyStats = null;
                        Popup.instance.hasMoved = null;
                        Popup.instance.hasAction = null;
                        Popup.instance.isDown = null;
                        Popup.instance.counts = null;
                        Popup.instance.auxData = null;
                        Popup.actionTable = null;
                        Popup.cardData = null;
                        Painter.activeScreen = null;
                        Popup.instance.crowdSeed = null;
                        Popup.instance.dialog = null;
                        Popup.instance.barIndex = null;
                        Popup.instance.board = null;
                        Popup.reader = null;
                        Popup.instance.markBuf = null;
                        Popup.instance.chosenCodes = null;
                        // This runs last in the sequence, so no later iteration dereferences the
                        // null instance.
                        Popup.instance = null;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * If option 29 is off, every move counts as available. Otherwise a move needs enough of stat
     * 10 to pay its cost, plus any state-specific requirement.
     */
    private boolean isMoveAvailable(byte move) {
        if (!GameScreen.hasOption((byte) 29)) {
            return true;
        }
        // Each option takes two bytes in the state's row: the action, then its drawPoints. Option
        // n therefore starts at index 2n.
        if (move << 1 >= Popup.actionTable[Popup.state - 2].length) {
            return false;
        }
        // The cost byte read next depends on the action placed in bufferValues[0].
        Painter.bufferValues[0] = Popup.actionTable[Popup.state - 2][move << 1];
        Painter.skipRecords(Popup.reader, 1, 975, 1);
        final byte cost = Popup.reader.readByte();
        // In states 2 and 3, move 2 needs active3 and hard, and move 1 needs stat 15 at or above
        // 20. In state 4, move n needs stat 15 at or above 20 * (n + 1) and a non-zero stat n + 4.
        // For example, move 2 needs 60 and stat 6.
        if (this.playerStats[this.activeSide][10] >= cost && (Popup.state != 2 && Popup.state != 3 && Popup.state != 4 || ((Popup.state == 2 || Popup.state == 3) && (move != 2 || (move == 2 && this.active3 && this.hard)) && (move != 1 || (move == 1 && this.playerStats[this.activeSide][15] >= 20))) || (Popup.state == 4 && this.playerStats[this.activeSide][15] >= 20 * (move + 1) && this.playerStats[this.activeSide][move + 4] != 0)) ) {
            return true;
        }
        return false;
    }
    
    /**
     * Does nothing while the board has pending updates. Player input is handled when autoMode or
     * altMode is set; otherwise the AI picks the move. A successful pick in either path ends in
     * state 20.
     */
    private void runTurn(final int keyMask) {
        if (this.isPaused2 && this.autoMode) {
            GameUtil.setBit(this.flagBits, 1, true);
            this.isPaused2 = false;
            this.chosenSlot = 4;
            this.chooseMove(this.activeSide, this.action, !this.dirty);
            this.computeTopRanks();
        }
        // Even the paused auto-move above does no further work until pending board updates finish.
        if (!this.board.hasPendingUpdates()) {
            if (!this.waiting) {
                this.updateAnimation();
                return;
            }
            if (this.autoMode) {
                // In each pair, the second option is set before its screen is shown, so every
                // screen appears at most once.
                if (GameScreen.hasOption((byte)3) && !GameScreen.hasOption((byte)4)) {
                    GameScreen.setOption((byte)4, true);
                    Painter.showScreen(9);
                }
                else if (GameScreen.hasOption((byte)5) && !GameScreen.hasOption((byte)7)) {
                    GameScreen.setOption((byte)7, true);
                    Painter.showScreen(12);
                }
                else if (GameScreen.hasOption((byte)11) && !GameScreen.hasOption((byte)12)) {
                    GameScreen.setOption((byte)12, true);
                    Painter.showScreen(17);
                }
                else if (GameScreen.hasOption((byte)13) && !GameScreen.hasOption((byte)14)) {
                    GameScreen.setOption((byte)14, true);
                    Painter.showScreen(18);
                }
            }
            if (!GameScreen.hasOption((byte)42) && !GameScreen.hasOption((byte)46) && Painter.buttonLayout[3][0] == 19) {
                GameScreen.setOption((byte)42, true);
                Painter.showScreen(50);
                Painter.ensureSlotImage();
            }
            // Setting idleMillis to a non-zero time, together with option 2, keeps this from
            // firing again.
            if (!GameScreen.hasOption((byte)2) && GameScreen.hasOption((byte)1) && GameScreen.idleMillis == 0L && Popup.instance.waiting) {
                Painter.ensureSlotImage();
                Popup.instance.acceptInput = true;
                GameScreen.setOption((byte)2, true);
                Painter.showScreen(6);
                GameScreen.idleMillis = System.currentTimeMillis();
            }
            if (this.autoMode || this.altMode) {
                // While option 1 is set without option 2, the loop does not run, so no key is
                // accepted.
                for (byte keyIndex = 0; keyIndex < Popup.actionTable[Popup.state - 2].length / 2 && (GameScreen.hasOption((byte)2) || !GameScreen.hasOption((byte)1)); ++keyIndex) {
                    if ((keyMask & Popup.keyCodes[keyIndex]) != 0x0 && this.isMoveAvailable(keyIndex)) {
                        this.action = Popup.actionTable[Popup.state - 2][keyIndex << 1];
                        this.drawPoints = Popup.actionTable[Popup.state - 2][(keyIndex << 1) + 1];
                        Painter.bufferValues[0] = (short)this.action;
                        Painter.skipRecords(Popup.reader, 1, 975, 1);
                        final byte cost2 = Popup.reader.readByte();
                        if (this.playerStats[this.activeSide][10] >= cost2) {
                            this.inMenu = true;
                            this.confirmed = false;
                            this.rowOffset = 0;
                            this.chosenSlot = keyIndex;
                            this.acceptInput = true;
                            // Example: action 58 gives (58 - 57 + 1) * 5 = 10.
                            if (Popup.state == 18) {
                                this.adjustStat(this.activeSide, (this.action - 57 + 1) * 5);
                            }
                            if (this.alertOn) {
                                this.alertOn = false;
                                for (byte slotIndex = 0; slotIndex < 3; ++slotIndex) {
                                    Painter.setSlotFlag(slotIndex, false);
                                    Painter.setSlot(slotIndex);
                                }
                            }
                            if (!this.autoMode && Popup.state != 4 && Popup.state != 2) {
                                GameUtil.setBit(this.flagBits, 7, true);
                                GameUtil.setBit(this.flagBits, 1, true);
                            }
                        }
                        // This point is reached once an available key is found, whether or not the
                        // cost check above passed.
                        this.kickoff = -1;
                        this.setState(20);
                        return;
                    }
                }
                return;
            }
            // Counts AI frames without a pick. After more than 22 of them, the fallback below
            // forces the last available option.
            ++this.frameIndex;
            final short unitId = this.playerStats[this.activeSide][0];
            Popup.reader.seek(12584 + 2 * (unitId + 1));
            short profileId = Popup.reader.readShort();
            // For unit 1 after the game has ended, the profile depends only on whether coins
            // exceed goldTotal.
            if (unitId == 1 && GameScreen.instance.ended) {
                if (GameScreen.coins > GameScreen.goldTotal) {
                    profileId = 1349;
                }
                else {
                    profileId = 2294;
                }
            }
            Painter.bufferValues[0] = unitId;
            Painter.bufferValues[1] = 0;
            Painter.skipRecords(Popup.reader, 1, 12628, 2);
            Popup.reader.seek(Popup.reader.position - 2);
            final short levelCount = Popup.reader.readShort();
            short levelIndex = 0;
            // levelIndex stays 0 when the current difficulty is not in the list.
            for (byte count = 0; count < levelCount; ++count) {
                if (Popup.reader.readByte() == GameScreen.instance.difficulty) {
                    levelIndex = (short)count;
                    break;
                }
            }
            int forcedChoice = 0;
            // The cycle - lastMove > 0 test stops the healthy-versus-healthy branch from firing
            // again in the cycle that last forced action 7.
            if (this.aiLevel == 1 && ((isHealthy(this.playerStats[this.activeSide]) && isHealthy(this.enemyStats[this.activeSide]) && this.enemyStats[this.activeSide][2] > this.playerStats[this.activeSide][2] && this.cycle - this.lastMove > 0) || (isLow(this.playerStats[this.activeSide]) && isLow(this.enemyStats[this.activeSide]) && this.enemyStats[this.activeSide][2] > this.playerStats[this.activeSide][2]) || (isMedium(this.playerStats[this.activeSide]) && isHealthy(this.enemyStats[this.activeSide])) || (isLow(this.playerStats[this.activeSide]) && isHealthy(this.enemyStats[this.activeSide])) || (isLow(this.playerStats[this.activeSide]) && isMedium(this.enemyStats[this.activeSide])))) {
                if (this.playerStats[this.activeSide][10] > 2 && Popup.state == 5) {
                    // The scan does not break, so the last option carrying action 3 wins.
                    for (byte option = 0; option < Popup.actionTable[Popup.state - 2].length / 2; ++option) {
                        if (Popup.actionTable[Popup.state - 2][option << 1] == 3) {
                            this.chosenOption = option;
                            forcedChoice = 1;
                        }
                    }
                }
                else if (Popup.state == 7) {
                    for (byte option = 0; option < Popup.actionTable[Popup.state - 2].length / 2; ++option) {
                        if (Popup.actionTable[Popup.state - 2][option << 1] == 7) {
                            this.chosenOption = option;
                            forcedChoice = 1;
                            this.lastMove = this.cycle;
                        }
                    }
                }
            }
            boolean scripted = false;
            if (forcedChoice == 0 && isLow(this.playerStats[this.otherSide])) {
                if (this.cachedTable == null) {
                    this.cachedTable = Painter.readByteArray(GameScreen.bitReader, 8519);
                }
                boolean found = false;
                if (Popup.lastHp == -1 && (this.playerStats[this.activeSide][10] == this.playerStats[this.activeSide][9] || this.action == 7)) {
                    if (this.playerStats[this.activeSide][10] < 4) {
                        // With stat 10 below 4, the pick is retried up to 50 times to get a result
                        // other than 0. After 50 failures, the last pick stands.
                        for (byte attempt = 0; attempt < 50 && (Popup.lastHp == 0 || Popup.lastHp == -1); ++attempt) {
                            Popup.lastHp = this.pickWeightedIndex();
                        }
                    }
                    else {
                        Popup.lastHp = this.pickWeightedIndex();
                    }
                }
                if (Popup.lastHp == 0) {
                    if (this.playerStats[this.activeSide][10] > 2 && Popup.state == 2) {
                        found = this.selectOption(50, false);
                    }
                    else if (Popup.state == 5) {
                        found = this.selectOption(4, false);
                    }
                    else if (Popup.state == 8) {
                        found = this.selectOption(8, true);
                    }
                }
                else if (Popup.lastHp == 1) {
                    if (this.playerStats[this.activeSide][10] > 2 && Popup.state == 2) {
                        found = this.selectOption(50, false);
                    }
                    else if (Popup.state == 5) {
                        found = this.selectOption(3, false);
                    }
                    else if (Popup.state == 9) {
                        // weighted pick between actions 5 and 6
                        final byte roll = (byte)MathUtil.randomRange(1, 100);
                        // Example: a roll of 73 passes the first weight (50) but not the
                        // cumulative 100, so i = 1 and action 6 is chosen.
                        int sum = 0;
                        for (int i = 0; i < this.screenSize.length; ++i) {
                            sum += this.screenSize[i];
                            if (sum >= roll) {
                                found = this.selectOption((i == 0) ? 5 : 6, true);
                                break;
                            }
                        }
                    }
                }
                else if (Popup.lastHp == 2) {
                    if (this.playerStats[this.activeSide][10] > 2 && Popup.state == 2) {
                        found = this.selectOption(50, false);
                    }
                    else if (Popup.state == 5) {
                        found = this.selectOption(4, false);
                    }
                    else if (Popup.state == 8) {
                        found = this.selectOption(11, true);
                    }
                }
                else if (Popup.lastHp == 3) {
                    Popup.bitFlag = true;
                }
                else {
                    Popup.bitFlag = false;
                }
                // A scripted choice that does not exist in this state is dropped rather than
                // retried on the next turn.
                if (!found) {
                    Popup.lastHp = -1;
                }
                scripted = found;
            }
            Painter.bufferValues[0] = unitId;
            Painter.bufferValues[1] = levelIndex;
            Painter.skipRecords(Popup.reader, 2, 13794, 2);
            int targetId = Popup.reader.readShort();
            if (GameScreen.instance.ended && Popup.actionRemap[unitId] != -1) {
                targetId = Popup.actionRemap[unitId];
            }
            // bitFlag lets the slot-item pick run even when a scripted option was found.
            if (this.lastIndex == -1 && forcedChoice == 0 && Popup.state == 5 && (!scripted || Popup.bitFlag)) {
                this.lastIndex = Painter.pickSlotItem(targetId, this.playerStats[this.activeSide][10]);
            }
            if (this.lastIndex != -1 && forcedChoice == 0 && (!scripted || Popup.bitFlag)) {
                this.chosenOption = (byte)Painter.findMoveIndex(this.activeSide, this.lastIndex);
            }
            // State 4 always uses the best row from computeLevelIndex, ignoring every earlier
            // choice.
            if (Popup.state == 4) {
                computeLevelIndex();
                this.chosenOption = this.bestRow;
            } else if ((this.lastIndex == -1 || this.chosenOption == -1) && forcedChoice == 0 && !scripted) {
                boolean fullHealth = this.playerStats[this.activeSide][2] == this.playerStats[this.activeSide][3];
                Popup.reader.seek(13508);
                final short ruleCount = Popup.reader.readShort();
                byte ruleResult = -1;
                // each rule is a list of conditions; a failed condition skips the rest of the rule
                for (byte rule = 0; rule < ruleCount; ++rule) {
                    // Each rule is located again before its conditions are read, so a rule
                    // abandoned partway does not leave the reader misaligned for the next one.
                    Painter.bufferValues[0] = (short)rule;
                    Painter.bufferValues[1] = 0;
                    Painter.skipRecords(Popup.reader, 1, 13508, 2);
                    Popup.reader.seek(Popup.reader.position - 2);
                    final short condCount = Popup.reader.readShort();
                    for (byte cond = 0; cond < condCount; ++cond) {
                        switch (Popup.reader.readByte()) {
                            case 0:
                                if (Popup.state != Popup.reader.readByte()) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 1:
                                // Case 1 reads no operand byte. The other cases read the operands
                                // they use before testing them.
                                if (this.cycle != 0) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 2:
                                if (this.action != Popup.reader.readByte()) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 3:
                                if (this.action == Popup.reader.readByte()) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 4: {
                                boolean matched = false;
                                final byte listLength = Popup.reader.readByte();
                                for (int i = 0; i < listLength; ++i) {
                                    if (Popup.reader.readByte() == this.action) {
                                        matched = true;
                                    }
                                }
                                if (!matched) {
                                    cond = (byte)condCount;
                                }
                                break;
                            }
                            case 5: {
                                boolean matched = false;
                                final byte listLength = Popup.reader.readByte();
                                for (int i = 0; i < listLength; ++i) {
                                    if (Popup.reader.readByte() == this.action) {
                                        matched = true;
                                    }
                                }
                                if (matched) {
                                    cond = (byte)condCount;
                                }
                                break;
                            }
                            case 6:
                                computeLevelIndex();
                                if (this.playerStats[this.activeSide][15] < 20 * (this.bestRow + 1)) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 7:
                                if (this.hasMoved[this.otherSide] != (Popup.reader.readByte() == 1)) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 8:
                                if (!isLow(this.playerStats[this.otherSide])) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 9:
                                if (this.playerStats[this.otherSide][2] != 0) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 10:
                                if (this.playerStats[this.activeSide][10] < Popup.reader.readByte()) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 11:
                                // Case 11 never fails the rule. It can only set fullHealth to
                                // true.
                                if (this.playerStats[this.activeSide][10] >= Popup.reader.readByte()) {
                                    fullHealth = true;
                                }
                                break;
                            case 12:
                                ruleResult = Popup.reader.readByte();
                                // The first rule whose conditions all pass and reach case 12 ends
                                // the scan. Its result is then used as a weight key.
                                rule = (byte)ruleCount;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Result 27 with stat 10 at 2 or less is always treated as full health.
                if (ruleResult == 27 && this.playerStats[this.activeSide][10] <= 2) {
                    fullHealth = true;
                }
                if (ruleResult != -1) {
                    byte roll = (byte)MathUtil.randomRange(1, 100);
                    int sum = 0;
                    // Weights from findMatchingSlot are added until they reach the roll. If they
                    // never reach it, chosenOption keeps its earlier value.
                    for (byte option = 0; option < Popup.actionTable[Popup.state - 2].length >> 1; ++option) {
                        sum += Painter.findMatchingSlot(profileId, ruleResult, option, fullHealth);
                        if (sum >= roll) {
                            this.chosenOption = option;
                            if ((Popup.state != 2 && Popup.state != 3
                                    || (GameScreen.instance.difficulty > 2 || GameScreen.instance.ended || this.chosenOption != 1 && this.chosenOption != 2)
                                    && (this.active3 || this.chosenOption != 2)
                                    && (this.playerStats[1][15] >= 20 * (this.bestRow + 1) || Popup.actionTable[Popup.state - 2][option << 1] != 51))
                                    && (Popup.state != 15 || this.chosenOption != 2 || this.playerStats[this.activeSide][10] > 2)
                                    && (this.aiLevel != 5 || Popup.state != 2 || this.chosenOption != 3)
                                    && (this.aiLevel != 5 || Popup.state != 15 || this.chosenOption != 0 && this.chosenOption != 2)) {
                                break;
                            }
                            // rejected: roll again from the first option
                            sum = 0;
                            // -1 becomes 0 after the loop increment, so the search restarts from
                            // the first option with a new roll.
                            option = -1;
                            roll = (byte)MathUtil.randomRange(1, 100);
                        }
                    }
                }
            }
            // Until option 17 is set, these branches override every earlier choice. Option 17 is
            // set only by the action 3 branch.
            if (!GameScreen.hasOption((byte)17) && this.playerStats[this.activeSide][10] == this.playerStats[this.activeSide][9] && this.action != 50) {
                this.chosenOption = 0;
            } else if (!GameScreen.hasOption((byte)17) && this.action == 50) {
                this.chosenOption = 2;
            } else if (!GameScreen.hasOption((byte)17) && this.action == 3) {
                this.chosenOption = 1;
                GameScreen.setOption((byte)17, true);
            } else if (GameScreen.hasOption((byte)26) && (!GameScreen.hasOption((byte)27) || !GameScreen.hasOption((byte)28))) {
                GameScreen.setOption((byte)27, true);
                GameScreen.setOption((byte)28, true);
                // When the other side has all three counts at zero, screen 31 is shown and the
                // turn ends without a move.
                if (this.counts[this.otherSide][0] == 0 && this.counts[this.otherSide][1] == 0 && this.counts[this.otherSide][2] == 0) {
                    Painter.showScreen(31);
                    return;
                }
                Painter.showScreen(30);
            }
            if (this.chosenOption < 0 || !this.isMoveAvailable(this.chosenOption)) {
                if (this.frameIndex > 22) {
                    // No break, so the last available option is the one used.
                    for (byte option = 0; option < Popup.actionTable[Popup.state - 2].length / 2; ++option) {
                        if (this.isMoveAvailable(option)) {
                            this.chosenOption = option;
                        }
                    }
                }
            }
            if (this.chosenOption >= 0 && this.isMoveAvailable(this.chosenOption)) {
                // When the row has 4 or fewer bytes, options 2 and up use a stride of 1 instead of
                // 2. For example, option 2 reads its action at index 2 and its drawPoints at index
                // 3.
                this.drawPoints = Popup.actionTable[Popup.state - 2][this.chosenOption * ((Popup.actionTable[Popup.state - 2].length <= 4 && this.chosenOption >= 2) ? 1 : 2) + 1];
                this.action = Popup.actionTable[Popup.state - 2][this.chosenOption * ((Popup.actionTable[Popup.state - 2].length <= 4 && this.chosenOption >= 2) ? 1 : 2)];
                if (Popup.state == 18 && (this.drawPoints == 2 || this.drawPoints == 3)) {
                    // Option 0 adds 10, option 1 adds 5, and any other option adds 15.
                    this.adjustStat(this.activeSide, ((this.chosenOption == 0) ? 2 : ((this.chosenOption == 1) ? 1 : 3)) * 5);
                }
                if (!GameScreen.hasOption((byte)46) && !GameScreen.hasOption((byte)42) && this.action == 32) {
                    GameScreen.setOption((byte)46, true);
                    Painter.showScreen(51);
                }
                this.kickoff = -1;
                this.frameIndex = 0;
                this.setState(20);
            }
            return;
        }
    }

    /**
     * Integer percentage of values[2] over values[3]. For example, 31 of 100 counts as healthy and
     * 30 does not. A values[3] of zero throws ArithmeticException.
     */
    private static boolean isHealthy(final short[]  values) {
        if (values [2] * 100 / values[3] > 30) {
            return true;
        }
        return false;
    }
    
    /**
     * This band is above 20 and up to 30 percent. Together with isHealthy and isLow, every value
     * falls into exactly one band.
     */
    private static boolean isMedium(final short[]  values) {
        if (values[2] * 100 / values[3] <= 30 && values[2] * 100 / values[3] > 20) {
            return true;
        }
        return false;
    }
    
    /**
     * Exactly 20 percent counts as low.
     */
    private static boolean isLow(final short[]  values) {
        if (values[2] * 100 / values[3] <= 20) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns whether the action appears in the current state's row. If it appears more than once,
     * the last match is chosen. resetIndex clears the pending scripted choice so it is not
     * repeated.
     */
    private boolean selectOption(final int targetAction, final boolean resetIndex) {
        boolean found = false;
        for (byte option = 0; option < Popup.actionTable[Popup.state - 2].length / 2; ++option) {
            if (Popup.actionTable[Popup.state - 2][option << 1] == targetAction) {
                this.chosenOption = option;
                found = true;
                if (resetIndex) {
                    Popup.lastHp = -1;
                }
            }
        }
        return found;
    }
}
