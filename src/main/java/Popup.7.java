import java.util.Vector;

public final class Popup {
    public static Popup instance;
    public byte mode = -1;
    public static boolean active;
    private char[] nameChars;
    private boolean counting;
    public boolean attacked;
    private int tickCount;
    public boolean shown;
    public boolean path1Up;
    public Board board;
    private byte[] minPositions;
    private byte[] dataBytes;
    private byte cursorIndex;
    private byte[] pageInfo;
    public Vector[] actionQueues;
    public boolean selecting;
    public byte phase;
    public boolean bonusActive;
    private Vector menuEntries;
    public static DataReader reader;
    public static DataReader tableDataB;
    private short lastValue;
    private int savedPoints;
    public int baseY;
    public int bottomRow;
    public boolean needBars = true;
    public char[][] textLines;
    public boolean hasSpecial = false;
    private boolean canCast = false;
    public boolean acceptInput;
    private boolean queueEmpty;
    public boolean cursorMode;
    public byte charges;
    private char[][] labels;
    private Sprite buttonE = null;
    private Sprite buttonF = null;
    public Sprite buttonG = null;
    public Sprite buttonH = null;
    public Sprite buttonJ = null;
    private Sprite buttonI = null;
    private Sprite[] cardIcons;
    private byte[] barIndex;
    public byte[] flagBits;
    public boolean confirmed = false;
    public boolean ready = true;
    public boolean inMenu = false;
    public int chosenSlot = 4;
    public boolean alertOn = false;
    public boolean animating = false;
    public static int animX;
    private int animPos;
    private int elapsed;
    private boolean textShown = false;
    private boolean textDone = false;
    private int bottomY;
    private char[] currentText;
    private short iconIndex;
    private char[] buffer;
    public byte aiLevel = -1;
    private byte cycle;
    public boolean autoMode;
    private boolean firstTurn;
    public byte activeSide;
    public byte otherSide;
    private byte lastMove;
    public short[][] playerStats;
    public short[][] enemyStats;
    private byte[][][] slotTables;
    public boolean[] hasMoved;
    public boolean[] hasAction;
    private byte actionCount;
    public byte lastSlot;
    private byte[] dirs;
    private boolean isCountingOut;
    private boolean gotPoints;
    private boolean isRunning;
    private static boolean resetFlag = false;
    public static byte state;
    public byte attackType;
    public byte drawPoints;
    public byte menuPage = 0;
    public byte kickoff;
    public byte action;
    private byte chosenOption = 0;
    private byte[] chosenCodes;
    public static int[] barValues;
    public static short[][] cardData;
    public GameVars panel;
    public byte[][] counts;
    public boolean challenged;
    private boolean animate;
    public boolean hasMoved2;
    private char[] nameBuf;
    private char[] challengeText;
    private int keyHold;
    private int challengeWidth;
    private byte finisherState;
    public short selectedCard;
    public byte hit;
    public boolean specialMode;
    private boolean hasReferee;
    public static byte[][] actionTable;
    private byte[] cooldowns;
    public boolean hard;
    private char[] hintChars;
    private short listWidth;
    private boolean menuOpen;
    private boolean dismissed;
    public byte[] crowdSeed;
    private boolean finished;
    private GameVars bottomItems;
    private byte firstItem;
    private byte hintY;
    private String[] labelTexts = new String[settingNames.length];
    private int selectedIndex = -1;
    private static boolean firstPick = true;
    public boolean canContinue = true;
    public static boolean chosen = false;
    private static int lastChoice = -1;
    private int[] barPercent = {50, 50};

    /**
     * Enters a new state and runs its entry logic; prev holds the old value so a failed entry can
     * restore it. Cases ending in break done skip the shared tail after the switch, while 7 to 10,
     * 16 and 17 use a plain break and fall into it. Several cases call setState again, and state
     * is static, so code after such a nested call, including the slot rebuild at the end, sees the
     * nested call's state rather than this one.
     */
    public final void setState(int newState) {
        byte prev = state;
        state = (byte) newState;
        Game.needsRepaint = true;
        done: {
            switch (state) {
            case 0:
            case 1:
                if (!hard) {
                    // Hard mode starts 10 higher, at baseY - 10.
                    bottomY = elapsed = baseY;
                } else {
                    bottomY = elapsed = baseY - 11 + 1;
                }

                attackType = state;
                GameUtil.setBit(flagBits, 7, true);

                if (active) {
                    Game.buttonStates[1] = 10;
                    Game.buttonStates[2] = 5;
                    Game.buttonStates[0] = 0;
                    Game.colorsChanged = true;

                    if (nameChars == null) {
                        // Loaded once and cached in nameChars; with aiLevel at its initial -1 this
                        // reads the short at 2458.
                        tableDataB.seek(2456 + 2 * (aiLevel + 2));
                        nameChars = Screen.loadString(tableDataB.readShort())
                                                                .toCharArray();
                    }

                    Screen.cursorPosition = 0;
                    if (aiLevel == 1) {
                        Screen.cursorPosition = 830;
                    }
                }
                break done;
            case 2:
                if (Game.hasOption((byte) 9)) {
                    GameUtil.setBit(flagBits, 7, true);
                    Game.setOption((byte) 9, false);
                }
                Screen.visible = true;
                animX = Game.screenWidth >> 1;

                attackType = state;
                actionCount = 0;
                Game.buttonStates[1] = Game.hasFlag((byte) 30) ? (byte) 6 : (byte) 8;
                Game.buttonStates[2] = 5;

                if (!autoMode) {
                    computeLevelIndex();
                }
                break done;
            case 3:
                attackType = state;
                actionCount = 0;
                animX = Game.screenWidth >> 1;

                if (!autoMode) {
                    computeLevelIndex();
                }
                break done;
            case 4:
                if (playerStats[activeSide][4] != 0 && playerStats[activeSide][15] >= 20) {
                    attackType = state;
                    break done;
                }

                // Entry to 4 needs stat 4 nonzero and stat 15 of at least 20, the same test case
                // 56 makes; otherwise the previous attackType is re-entered.
                setState(attackType);
                break done;
            case 5:
                dismissed = false;
                attackType = state;
                actionCount = 0;
                GameUtil.setBit(flagBits, 7, true);
                GameUtil.setBit(flagBits, 1, true);

                if (hasSpecial) {
                    GameUtil.setBit(flagBits, 9, true);
                    GameUtil.setBit(flagBits, 12, true);
                }

                if (hasMoved2) {
                    confirmed       = true;
                    hasMoved2        = false;
                    inMenu           = false;
                }
                break done;
            case 6:
                attackType = state;
                actionCount = 0;
                hasMoved[activeSide] = true;
                break done;
            case 7:
            case 8:
            case 9:
            case 10:
                break;
            case 11:
                attackType = state;
                actionCount = 0;
                hasMoved[otherSide] = true;
                Board.objectData[playerStats[otherSide][0]][4] = 3;
                if (hasAction[otherSide]) {
                    setState(19);
                }
                break done;
            case 12:
                attackType = state;
                actionCount = 0;
                lastSlot = activeSide;
                break done;
            case 13:
                attackType = state;
                actionCount = 0;
                hasMoved[activeSide] = true;
                hasMoved[otherSide] = true;
                GameUtil.setBit(flagBits, 7, true);
                GameUtil.setBit(flagBits, 1, true);
                break done;
            case 14:
            case 15:
                if (hasMoved2) {
                    confirmed       = true;
                    hasMoved2        = false;
                    inMenu           = false;
                    GameUtil.setBit(flagBits, 1, true);
                    GameUtil.setBit(flagBits, 7, true);
                }

                // Set before the check, so when this entry is redirected to 19, case 19 still sees
                // the pending flag, adds the sprite and clears it.
                hasAction[otherSide] = true;
                // Bit 0x800 of stat 1, or three consecutive entries (actionCount counts them and
                // other states reset it), send the flow to 19 instead.
                if ((playerStats[otherSide][1] & 0x800) == 0 && actionCount < 3) {
                    attackType = state;
                    if (autoMode && !hasMoved[otherSide] && isLow(playerStats[otherSide])) {
                        Game.idleMillis = 0L;
                        alertOn = true;
                        Screen.setSlotFlag(
                                    drawPoints == 14 ? (byte) 3 : (byte) 0, true);
                    }

                    actionCount++;
                    break done;
                }

                setState(19);
                // Returns rather than breaking, because the nested setState(19) has already run
                // the slot rebuild.
                return;
            case 16:
            case 17:
                if (autoMode) {
                    if (crowdSeed[6] == 0) {
                        Screen.updateStatCounters((byte) 6, (byte) 1);
                    } else if (isLow(playerStats[otherSide])) {
                        Screen.updateStatCounters((byte) 7, (byte) 1);
                    }
                }
                break;
            case 18:
                // Saves the outgoing attackType into row 16 before it is overwritten below; row 16
                // is the row the shared tail and the rebuild use for state 18, since rows are
                // indexed by state - 2.
                actionTable[16][1] = attackType;
                actionTable[16][3] = attackType;
                actionTable[16][5] = attackType;
                canContinue        = false;
                attackType             = state;
                GameUtil.setBit(flagBits, 1, true);
                break done;
            case 19:
                kickoff = 0;
                actionCount = 0;
                GameUtil.setBit(flagBits, 5, true);
                GameUtil.setBit(flagBits, 4, true);
                if (hasAction[otherSide]) {
                    board.addSprite((byte) playerStats[otherSide][0], (short) 0, (short) 0, (byte) 0, (short) 67, (byte) 0, true, (byte) -1, true, true, true);
                    hasAction[otherSide] = false;
                }

                if (hasMoved[otherSide] && aiLevel == 5 && action != 14) {
                    Screen.blockIndex = 0;
                    Screen.cursorPosition = Screen.readPackedShort(21);
                }
                break done;
            case 20:
                // With kickoff at -1 the chosen action is paid for and committed; with 0 a move is
                // chosen.
                if (kickoff == -1) {
                    if (finished && drawPoints != 25) {
                        finished = false;
                    }

                    Screen.bufferValues[0] = (short) action;
                    Screen.skipRecords(reader, 1, 975, 1);
                    // The action is paid for only when stat 10 covers this byte and, for
                    // drawPoints 4 and 18, the extra stat conditions also hold.
                    byte cost = reader.readByte();

                    if (playerStats[activeSide][10] >= cost
                                && (drawPoints != 4 || playerStats[activeSide][15] >= 20 && playerStats[activeSide][4] != 0)
                                && (drawPoints != 18 || playerStats[activeSide][4] != 0)) {
                        playerStats[activeSide][10] -= cost;
                        if (autoMode && (attackType == 2 || attackType == 3)
                                    && drawPoints != 26) {
                            animating = true;
                            animPos = 0;
                        }

                        if (action != 44 && action != 46 && action != 45
                                    && action != 47) {
                            Screen.bufferValues[0] = (short) (action * 3);
                            Screen.bufferValues[1] = 0;
                            Screen.skipRecords(reader, 2, 233, 2);
                            // Steps back two bytes so the short just before where skipRecords
                            // stopped is read; hit is then drawn from 0 to that value minus one.
                            reader.seek(reader.position - 2);
                            hit = (byte) MathUtil.randomRange(0, reader.readShort() - 1);

                            if (attackType != 2 && attackType != 3 && attackType != 4 && !autoMode) {
                                GameUtil.setBit(flagBits, 1, true);
                                reader.seek(13394 + action);
                                Screen.bufferValues[0] = (short) reader.readByte();
                                Screen.skipRecords(reader, 2, 1054, 1);
                                Screen.updateSpecialSprite(reader.readShort());

                                reader.seek(12956);
                                // The short at 12956 bounds the actions that have dialog text;
                                // actions at or above it show none.
                                if (action < reader.readShort()) {
                                    Screen.bufferValues[0] = (short) action;
                                    Screen.bufferValues[1] = (short) hit;
                                    Screen.skipRecords(reader, 2, 12956, 2);
                                    Screen.showDialog(Screen.loadString(reader.readShort()).toUpperCase(), 0);
                                }
                            }
                        }

                        if (autoMode && attackType != 2 && attackType != 3 && attackType != 4) {
                            textShown = true;
                            GameVars.setBaseImage(7, 7);
                            currentText = null;
                            reader.seek(12956);
                            if (action < reader.readShort()) {
                                Screen.bufferValues[0] = (short) action;
                                Screen.bufferValues[1] = (short) hit;
                                Screen.skipRecords(reader, 2, 12956, 2);
                                currentText = Screen.loadString(reader.readShort()).toCharArray();
                            }

                            if (action == 8 || action == 31 || action == 44 || action == 45) {
                                if (crowdSeed[6] == 0) {
                                    Screen.updateStatCounters((byte) 6, (byte) 1);
                                } else if (isLow(playerStats[otherSide])) {
                                    Screen.updateStatCounters((byte) 7, (byte) 1);
                                }
                            }

                            iconIndex = ((short) TextUtil.measureText(currentText, 0, currentText.length));
                        }

                        firstTurn = false;
                        Screen.blockIndex = 0;
                        // kickoff is zeroed before entering 21, so if 21 falls back to 20 the
                        // move-choice branch runs, not the payment branch.
                        kickoff = 0;
                        setState(21);
                        break done;
                    }

                    // Restores the previous state directly, so its entry logic is not rerun and
                    // nothing is spent; the slot rebuild below still runs.
                    state = prev;
                    break done;
                }

                if (kickoff == 0) {
                    if (!autoMode) {
                        GameUtil.setBit(flagBits, 7, true);
                        GameUtil.setBit(flagBits, 1, true);
                    }

                    // Both halves of the mode test reduce to attackType != 18.
                    if (action < 62 && playerStats[0][4] != 0
                                && (autoMode && attackType != 18 || !autoMode && attackType != 18)) {
                        Screen.bufferValues[0] = (short) action;
                        Screen.skipRecords(reader, 1, 975, 1);
                        // The per-action byte accumulates; reaching 3 triggers one adjustStat by 5
                        // and keeps the remainder, so 2 plus 2 gives 4, one adjustment and 1 left
                        // over.
                        cooldowns[activeSide] += reader.readByte();
                        if (cooldowns[activeSide] >= 3) {
                            adjustStat(activeSide, 5);
                            cooldowns[activeSide] %= 3;
                        }
                    }

                    if (autoMode) {
                        // queueEmpty is refreshed only in autoMode; outside it chooseMove always
                        // gets true.
                        queueEmpty = actionQueues[activeSide].isEmpty();
                    }

                    byte move = chooseMove(activeSide, action, autoMode ? queueEmpty : true);
                    if (autoMode) {
                        acceptInput = true;
                        computeTopRanks();
                        GameUtil.setBit(flagBits, 1, true);
                    }

                    if (move != -1) {
                        hit     = 0;
                        action       = move;
                        acceptInput  = false;
                        textDone                 = false;
                        textShown = false;
                        GameUtil.setBit(flagBits, 7, true);
                        GameUtil.setBit(flagBits, 1, false);
                        hasMoved2        = true;
                        canCast = !isHealthy(playerStats[otherSide]) && playerStats[activeSide][8] != -1;

                        if (canCast) {
                            nameBuf = Screen.getHelpText((byte) playerStats[activeSide][8]).toUpperCase().toCharArray();
                        } else {
                            // Labels are indexed from move 62, so move 68 uses label 6.
                            nameBuf = Screen.getLabelText((byte) (move - 62)).toUpperCase().toCharArray();
                        }

                        keyHold = Game.loadEntry(5).measureChars(nameBuf, 0, nameBuf.length);
                        // crowdSeed[0] remembers the last counted action, so counter 3 grows only
                        // when the action changes.
                        if (action != crowdSeed[0]) {
                            crowdSeed[0] = action;
                            Screen.bufferValues[0] = (short) action;
                            Screen.skipRecords(reader, 1, 975, 1);
                            byte actionCost = reader.readByte();
                            if (autoMode) {
                                Screen.updateStatCounters((byte) 3, actionCost);
                            }
                        }

                        // drawPoints 14 later selects the alternate column in the shared tail and
                        // slot flag 3 in cases 14 and 15.
                        if (!specialMode && (move == 68
                                                   || move == 63
                                                   || move == 72 || move == 70)) {
                            drawPoints = 61;
                        } else if (!specialMode && move == 74) {
                            drawPoints = 15;
                        } else {
                            drawPoints = 14;
                        }
                    } else if (action == 26) {
                        Screen.setUnitSprite(7, 10240, (byte) playerStats[activeSide][0]);
                    } else if (action == 18) {
                        Screen.setUnitSprite(7, 10240, (byte) enemyStats[activeSide][0]);
                    }
                }
                break done;
            case 21:
                {
                    if (!autoMode) {
                        chosenSlot = 4;
                    }

                    refreshTraits(false);

                    if (autoMode && Game.hasOption((byte) 17)) {
                        byte finisher = -1;
                        // firstPick is static: once a finisher is chosen it stays false until an
                        // entry without autoMode or option 17 resets it, so the roll happens once
                        // per such run.
                        if (firstPick) {
                            short unit = playerStats[otherSide][0];
                            int column = 0;
                            if (aiLevel == 1) {
                                column = 1;
                            } else if (aiLevel == 3) {
                                column = 2;
                            }

                            // Each unit owns three shorts, one per column: 0 by default, 1 for
                            // aiLevel 1, 2 for aiLevel 3. Unit 2 at aiLevel 3 reads from 13961 +
                            // 12 + 4 = 13977.
                            reader.seek(13961 + unit * 6 + (column << 1));
                            short tableOffset = reader.readShort();
                            if (unit == 1 && Game.instance.ended) {
                                if (Game.coins > Game.goldTotal) {
                                    tableOffset = 2697;
                                } else {
                                    tableOffset = 2853;
                                }
                            }

                            int bonus = 0;
                            if (Screen.hasMatchingEntry(activeSide)) {
                                bonus = 2;
                            } else if (state == 8 && chosenOption == 11
                                           || state == 9
                                                  && (chosenOption == 13
                                                               || chosenOption == 12)
                                           || state == 11 && chosenOption == 16
                                           || state == 14 && chosenOption == 29
                                           || state == 15 && chosenOption == 33) {
                                bonus = 1;
                            }

                            byte best = 0;
                            int roll = MathUtil.randomRange(1, 100);

                            // Keeps the slot with the largest table value among those with a
                            // positive count whose chance for this bonus reaches the roll. The
                            // comparison is strict, so ties keep the earlier slot, and values of 0
                            // or less never win.
                            for (byte slot = 0; slot < counts[otherSide].length >> 1; slot++) {
                                byte value = (byte) Screen.readSlotValue(tableOffset, slot);
                                if (best < value && counts[otherSide][slot] > 0 && Screen.readSlotIndexedValue(tableOffset, slot, bonus) >= roll) {
                                    finisher = slot;
                                    best = value;
                                }
                            }
                        }

                        // 3 is used when no slot passed; option 8 forces it below and is cleared
                        // after one use.
                        finisherState = 3;
                        if (finisher != -1) {
                            finisherState = finisher;
                            firstPick  = false;
                        }
                    } else {
                        firstPick = true;
                    }

                    if (Game.hasOption((byte) 8)) {
                        finisherState = 3;
                        Game.setOption((byte) 8, false);
                    }

                    // Counts of 0 or less are spent, and cases 22 to 24 mark a used one -1. With
                    // all three spent the flow returns to move choice.
                    if (counts[otherSide][0] <= 0
                                && counts[otherSide][1] <= 0
                                && counts[otherSide][2] <= 0) {
                        if (!autoMode) {
                            GameUtil.setBit(flagBits, 7, true);
                            GameUtil.setBit(flagBits, 1, true);
                            refreshTraits(false);
                            Screen.refreshEquipSprites();
                        }

                        setState(20);
                        break done;
                    }

                    Screen.refreshEquipSprites();
                    if (!autoMode && !Game.hasOption((byte) 18)) {
                        Screen.showScreen(22);
                        // Option 18 makes screen 22 appear only once.
                        Game.setOption((byte) 18, true);
                        Game.idleMillis = System.currentTimeMillis();
                    }
                    break done;
                }
            case 22:
            case 23:
            case 24:
                {
                    challenged          = true;
                    animate = !autoMode;
                    // state - 22 runs from 0 to 2 and indexes both the text and the counts column:
                    // state 23 reads the short at 14091 and spends counts[otherSide][1].
                    reader.seek(14087 + 2 * (state - 22 + 1));
                    challengeText = Screen.loadString(reader.readShort()).toCharArray();
                    challengeWidth = Game.loadEntry(4).measureChars(challengeText, 0, challengeText.length);
                    counts[otherSide][state - 22] = -1;
                    adjustStat(otherSide, 5);
                    selectedIndex = -1;
                    lastChoice = -1;
                    chosen = false;
                    chosenSlot = 4;

                    byte side = otherSide;
                    // Only state 22 costs the active side a point and targets the active side's
                    // sprite.
                    if (state == 22) {
                        playerStats[activeSide][10]--;
                        side = activeSide;
                    }

                    if (action == 26) {
                        Screen.setUnitSprite(7, 10240, (byte) playerStats[side][0]);
                    }

                    GameUtil.setBit(flagBits, 7, true);
                    GameUtil.setBit(flagBits, 1, true);

                    hasSpecial = false;
                    textDone          = false;
                    textShown          = false;

                    // State 24 keeps the bar values and action queues.
                    if (autoMode && state != 24) {
                        for (byte i = 0; i < barValues.length; i++) {
                            barValues[i] = -1;
                        }

                        Screen.syncSlots();

                        for (byte i = 0; i < 2; i++) {
                            actionQueues[i].removeAllElements();
                        }
                    }

                    refreshTraits(true);
                    Screen.refreshEquipSprites();
                    break done;
                }
            case 25:
                {
                    // Copied before anything in this case can change finished.
                    hasReferee = finished;
                    if (aiLevel == 4 || aiLevel == 2) {
                        needBars = true;
                        computeScoreText();
                    }

                    resetFlag = false;
                    GameUtil.setBit(flagBits, 7, true);
                    GameUtil.setBit(flagBits, 3, true);
                    GameUtil.setBit(flagBits, 9, false);
                    GameUtil.setBit(flagBits, 12, false);
                    hasSpecial = false;

                    for (byte i = 0; i < barValues.length; i++) {
                        barValues[i] = -1;
                    }

                    needBars = true;
                    alertOn = false;
                    board.setPhase((short) 4);
                    reader.seek(13498);

                    short entries = reader.readShort();

                    // The table holds pairs of threshold and direction bytes; the first threshold
                    // at or below the active side's stat 2 as a percent of stat 3 wins, e.g. 30 of
                    // 120 is 25. A failed pair's direction byte is still read to stay aligned.
                    // With no match dirs[activeSide] keeps its previous value.
                    for (byte i = 0; i < entries / 2; i++) {
                        if (playerStats[activeSide][2] * 100
                                            / playerStats[activeSide][3] >= reader
                                                                                             .readByte()) {
                            dirs[activeSide] = reader
                                                       .readByte();
                            break;
                        }

                        reader.readByte();
                    }

                    // The other side mirrors it around 14, so 4 becomes 10.
                    dirs[otherSide] = (byte) (14 - dirs[activeSide]);
                    isCountingOut = action == 32;
                    isRunning = false;

                    for (byte i = 0; i < 2; i++) {
                        playerStats[i][12] = 0;
                        playerStats[i][13] = 0;
                    }

                    if (buttonE == null) {
                        buttonE = ResourceCache.loadByKey((short) 10243, 1);
                    }

                    if (buttonF == null) {
                        buttonF = ResourceCache.loadByKey((short) 5128, 1);
                    }

                    kickoff = 0;
                    if (buttonJ == null) {
                        // baseSlot only feeds buttonJ and is released once buttonJ is built.
                        Sprite baseSlot = Screen.createSlotImage((byte) 0, 10, 5, null, -1, false);
                        buttonJ = Screen.createSlotImage(
                                    (byte) 1, 10, 54, baseSlot, -1, false);
                        ResourceCache.release(baseSlot.index);
                    }

                    // With the other side's stat 2 at zero, stat 13 starts at 2 and becomes 3 when
                    // hasReferee is also set.
                    if (playerStats[otherSide][2] == 0) {
                        gotPoints                = true;
                        playerStats[activeSide][13] = 2;
                    }

                    if (counting) {
                        short unitX = Board.objectData[playerStats[activeSide][0]][0];
                        short moveBaseX = Board.objectData[playerStats[activeSide][0]][0];
                        short unitY = (short) (Board.objectData[playerStats[activeSide][0]][1] - 5);
                        short spriteX;
                        short moveX;
                        int direction;
                        // The sprite goes 60 to the side of the unit facing back across
                        // Board.sideStride and the view moves 30 toward it: a unit at x 200 right
                        // of the stride puts the sprite at 140 and the move target at 170.
                        if (unitX > Board.sideStride) {
                            spriteX = (short) (unitX - 60);
                            moveX = (short) (moveBaseX - 30);
                            direction = 1;
                            Board.overlayOffset = 15;
                        } else {
                            spriteX = (short) (unitX + 60);
                            moveX = (short) (moveBaseX + 30);
                            direction = 2;
                            Board.overlayOffset = -30;
                        }

                        board.moveTo(moveX, (short) (unitY - 17), false, true, (short) 2);
                        board.addSprite((byte) 24, spriteX, unitY, (byte) 0, (short) 16, (byte) direction, false, (byte) -1, true, true, false);
                        attacked = false;
                    }

                    if (hasReferee) {
                        playerStats[activeSide][13]++;
                    }
                    break done;
                }
            case 26:
                inMenu = false;
                setState(61);
                break done;
            case 27:
            case 28:
            case 29:
            case 30:
                Screen.setUnitSprite(8, 10300, (byte) playerStats[activeSide][0]);
                // Maps states 27 to 30 onto actions 40 to 43, e.g. 29 gives 42.
                action = (byte) (40 + state - 27);
                drawPoints = 61;
                Screen.blockIndex = 0;
                setState(20);
                Screen.showDialog("", 0);
                break done;
            // Cases 31 to 33 fall through to build a cumulative mask: 33 sets bits 4, 2 and 1, 32
            // sets 2 and 1, 31 only 1. state is then normalised to 31.
            case 33:
                playerStats[otherSide][1] |= 4;
            case 32:
                playerStats[otherSide][1] |= 2;
            case 31:
                playerStats[otherSide][1] |= 1;
                Screen.setUnitSprite(7, 608839680, (byte) playerStats[activeSide][0]);
                action = 26;
                Screen.cursorPosition = 2734;
                Screen.blockIndex = 0;
                state = 31;
                break done;
            // Same cumulative pattern: 35 sets 16 and 8, 34 only 8; state is normalised to 34.
            case 35:
                playerStats[otherSide][1] |= 16;
            case 34:
                playerStats[otherSide][1] |= 8;
                Screen.setUnitSprite(10, 10299, (byte) playerStats[otherSide][0]);
                action = 26;
                Screen.cursorPosition = 12192;
                Screen.blockIndex = 0;
                state = 34;
                break done;
            case 36:
                Screen.setUnitSprite(9, 10301, (byte) playerStats[activeSide][0]);
                Screen.cursorPosition = 12258;
                // Doubling through a short cast wraps for values above 16383.
                playerStats[activeSide][10] = ((short) (playerStats[activeSide][10] << 1));
                Screen.blockIndex = 0;
                break done;
            case 37:
            case 38:
            case 39:
            case 40:
                {
                    // States 37 to 40 heal 20, 25, 30 and 35 percent of stat 3, clamped to the
                    // missing amount: at 180 of 200 in state 39, 60 is cut to 20 and "+20" is
                    // shown.
                    byte percent = (byte) (20 + (state - 37) * 5);
                    short amount = (short) (playerStats[activeSide][3] * percent / 100);

                    if (playerStats[activeSide][2] + amount > playerStats[activeSide][3]) {
                        amount = (short) (playerStats[activeSide][3] - playerStats[activeSide][2]);
                    }

                    playerStats[activeSide][2] += amount;
                    buffer = ("+" + amount).toCharArray();
                    computeLayout();
                    Screen.cursorPosition = 12316;
                    Screen.blockIndex = 0;
                    break done;
                }
            // States 41 to 43 always set bits 32 and 64; 42 adds 128, and 43 adds 128 and 256.
            case 43:
                playerStats[activeSide][1] |= 256;
            case 42:
                playerStats[activeSide][1] |= 128;
            case 41:
                playerStats[activeSide][1] |= 64;
                playerStats[activeSide][1] |= 32;

                Screen.cursorPosition = 12374;
                Screen.blockIndex = 0;
                Screen.refreshSlotCache(2);
                barIndex[activeSide] = 2;
                break done;
            case 45:
                playerStats[activeSide][1] |= 1024;
            case 44:
                playerStats[activeSide][1] |= 512;
                adjustStat(activeSide, playerStats[otherSide][15]);
                adjustStat(otherSide, -playerStats[otherSide][15]);
                Screen.cursorPosition = 12432;
                Screen.blockIndex = 0;
                break done;
            case 46:
                Screen.setUnitSprite(9, 675293245, (byte) playerStats[activeSide][0]);
                playerStats[activeSide][1] |= 2048;
                Screen.cursorPosition = 12258;
                Screen.blockIndex = 0;
                Screen.refreshSlotCache(3);
                barIndex[activeSide] = 3;
                break done;
            case 47:
            case 48:
                Screen.blockIndex = 0;
                if (counting) {
                    Screen.cursorPosition = 14306;

                    attacked         = false;
                } else {
                    board.setSelected((byte) playerStats[activeSide][0], false);
                    hit = 0;
                    action           = 57;
                    Screen.cursorPosition = 9760;
                }

                if (state == 47) {
                    if (!Game.hasOption((byte) 59) && Game.hasOption((byte) 58)) {
                        Game.setOption((byte) 59, true);
                    }

                    if (!Game.hasOption((byte) 56)) {
                        Game.setOption((byte) 56, true);
                    }
                } else if (aiLevel == 3) {
                    // Entries of -1 are unused. When the other side holds a used code, the inner
                    // loop runs from 16 down and overwrites on every match, so it ends on the
                    // lowest set board bit other than that code. The used bit is then cleared and
                    // a charge consumed.
                    for (byte i = 0; i < 3; i++) {
                        if (chosenCodes[i] != -1) {
                            if (playerStats[otherSide][8] == chosenCodes[i]) {
                                for (byte code = 16; code >= 0; code--) {
                                    if (GameUtil.getBit(Game.boardBytes, code) && chosenCodes[i] != code) {
                                        short[] stats = playerStats[otherSide];
                                        Game.lastCommand              = code;
                                        stats[8] = (short) code;
                                    }
                                }
                            }

                            GameUtil.setBit(Game.boardBytes,
                                                           chosenCodes[i], false);
                            charges--;
                        }
                    }
                }

                inMenu = false;
                confirmed = false;
                Game.colorsChanged = true;
                break done;
            case 49:
                advanceTurn(prev);
                break done;
            case 51:
                {
                    menuEntries = new Vector();
                    Game.instance.updateTitle(1);
                    pageInfo = new byte[4];
                    pageInfo[0] = 1;
                    pageInfo[1] = 0;
                    pageInfo[2] = -1;
                    labels = new char[2][];

                    for (byte i = 0; i < labels.length; i++) {
                        labels[i] = Screen.loadString(i == 0 ? 2439 : 2433).toUpperCase().toCharArray();
                    }

                    for (int i = 0; i < Screen.slots.length; i++) {
                        if (Screen.slots[i][0] != -1
                                    && Screen.slots[i][0] != 36) {
                            // Entries alternate an icon id and its image; ids 36 and -1 are left
                            // out.
                            menuEntries.addElement(new Byte(Screen.slots[i][0]));
                            menuEntries.addElement(Screen.slotImages[Screen.slots[i][1]]);
                        }
                    }

                    Game.bitReader.seek(7502);

                    short numItems = Game.bitReader.readShort();

                    for (byte level = 0; level < numItems; level++) {
                        if (level <= Game.levelTable[Game.flags2][3]) {
                            Screen.bufferValues[0] = (short) level;
                            Screen.bufferValues[1] = 0;
                            Screen.skipRecords(Game.bitReader, 1, 7502, 2);
                            // Same two-byte step back as in case 20.
                            Game.bitReader.seek(Game.bitReader.position - 2);
                            short moveCount = Game.bitReader.readShort();

                            for (int j = 0; j < moveCount; j++) {
                                Screen.bufferValues[0] = (short) level;
                                Screen.bufferValues[1] = (short) j;
                                Screen.skipRecords(Game.bitReader, 1, 7502, 2);
                                byte move =
                                            Game.bitReader.readByte();
                                reader.seek(move + 13394);

                                byte icon = reader.readByte();
                                // Byte.equals compares values, so each icon is added once even
                                // though a new Byte is built for the lookup.
                                if (menuEntries.indexOf(new Byte(icon)) == -1) {
                                    menuEntries.addElement(new Byte(icon));
                                    reader.seek(move + 13394);
                                    Screen.bufferValues[0] = (short) reader.readByte();
                                    Screen.skipRecords(reader, 2, 1054, 1);
                                    menuEntries.addElement(ResourceCache.loadByKey(reader
                                                                                                           .readShort(), 1));
                                }
                            }
                        }
                    }

                    // Levels are paged in threes: level 7 gives 3 pages, and level 0 gives 1
                    // because -1 / 3 truncates to 0.
                    pageInfo[2] = ((byte) ((Game.levelTable[Game.flags2][3] - 1) / 3 + 1));
                    minPositions = new byte[2];
                    dataBytes = new byte[2];
                    minPositions[1] = 0;
                    minPositions[0] = 0;
                    dataBytes[0] = 3;
                    dataBytes[1] = 7;
                    cursorIndex = 0;
                    cursorMode = false;

                    Game.buttonStates[2] = 2;
                    Game.colorsChanged = true;
                    break done;
                }
            case 52:
                kickoff = 0;
                break done;
            case 53:
                Screen.blockIndex = 0;
                Screen.cursorPosition = 14780;
                board.setLocked((byte) playerStats[1][0], false);
                // Heals a fifth of stat 3, clamped, refills stat 10 from stat 9 and hands the turn
                // to side 0 in autoMode.
                playerStats[0][2] += playerStats[0][3] / 5;
                if (playerStats[0][2] > playerStats[0][3]) {
                    playerStats[0][2] = playerStats[0][3];
                }

                playerStats[0][10] = playerStats[0][9];
                activeSide = 0;
                otherSide = 1;
                cycle = 0;
                firstTurn = true;
                autoMode = true;
                lastMove = 0;
                break done;
            case 54:
                Screen.blockIndex = 0;
                Screen.cursorPosition = 15760;
                board.addSprite((byte) enemyStats[otherSide][0], cardData[3][otherSide << 1], cardData[3][(otherSide << 1) + 1], (byte) 1, (short) 135, (byte) playerStats[otherSide][11], true, (byte) -1, true, false, true);
                if (Board.overlay != null) {
                    Board.overlay = Board.overlay.next();
                }
                break done;
            case 55:
                {
                    // Same heal as state 37 at 20 percent, in int arithmetic.
                    int amount = playerStats[activeSide][3] * 20 / 100;
                    if (playerStats[activeSide][2] + amount > playerStats[activeSide][3]) {
                        amount = playerStats[activeSide][3] - playerStats[activeSide][2];
                    }

                    playerStats[activeSide][2] += amount;
                    buffer = ("+" + amount).toCharArray();
                    computeLayout();
                    break done;
                }
            case 56:
            case 57:
            case 58:
            case 59:
                hit = 0;

                // With k = state - 56, stat 4 + k must be nonzero and stat 15 at least (k + 1) *
                // 20, which is also the amount spent. Counter 14 grows by 4 (k + 1): for state 58,
                // 60 >> 2 = 15 minus 3 gives 12.
                if (playerStats[activeSide][4 + state - 56] != 0
                            && playerStats[activeSide][15] >= (state - 56 + 1) * 20) {
                    adjustStat(activeSide, -(state - 56 + 1) * 20);
                    if (autoMode) {
                        Screen.updateStatCounters((byte) 14, (byte) (((state - 56 + 1) * 20 >> 2) - (state - 56 + 1)));
                    }

                    Game.bitReader.seek(8129 + (playerStats[activeSide][4 + state - 56] << 1));
                    Screen.showDialog(Screen.loadString(Game.bitReader.readShort()), 1);
                    GameVars.setBaseImage(5, 5);
                    hintChars = Screen.getHintText((byte) playerStats[activeSide][4 + state - 56]).toCharArray();
                    listWidth = ((short) (TextUtil.measureText(hintChars, 0, hintChars.length) + 3));
                    GameUtil.setBit(flagBits, 2, true);
                    GameUtil.setBit(flagBits, 7, true);
                    dismissed = true;
                    menuOpen = !autoMode;
                    break done;
                }

                // When the requirement fails, the previous attackType is re-entered.
                setState(attackType);
                break done;
            case 60:
                savedPoints = playerStats[0][10];
                firstItem = 0;
                hintY = 0;

                // labelTexts is sized from settingNames, one description per setting.
                for (byte i = 0; i < labelTexts.length; i++) {
                    labelTexts[i] = describeSetting(i);
                }
                break done;
            case 61:
                selecting = false;
                phase = 0;
                // Order matters: a pending other-side action comes first, then an empty stat 10
                // ends the turn via 49, then the moved flags. On the first turn, state 3 covers
                // both sides having moved or only the active side.
                if (hasAction[otherSide]) {
                    setState(19);
                    break done;
                }

                if (playerStats[activeSide][10] == 0) {
                    setState(49);
                    break done;
                }

                if (hasMoved[otherSide] && hasMoved[activeSide]) {
                    if (firstTurn) {
                        GameUtil.setBit(flagBits,
                                                       11, true);
                        setState(3);
                        break done;
                    }

                    setState(13);
                    break done;
                }

                if (hasMoved[otherSide]) {
                    if (firstTurn) {
                        GameUtil.setBit(flagBits,
                                                       11, true);
                        setState(2);
                        break done;
                    }

                    setState(11);
                    break done;
                }

                if (hasMoved[activeSide]) {
                    if (firstTurn) {
                        GameUtil.setBit(flagBits,
                                                       11, true);
                        setState(3);
                        break done;
                    }

                    setState(6);
                    break done;
                }

                if (firstTurn) {
                    if (autoMode) {
                        GameUtil.setBit(flagBits,
                                                       11, true);
                        // Quarter of stat 3 by shift: with 90, a stat 2 of 22 or less qualifies.
                        // Option 57 is set at most once and only after 56.
                        if (playerStats[1][2] <= (playerStats[1][3] >> 2)
                                    && Game.hasOption((byte) 56)
                                    && !Game.hasOption((byte) 57)) {
                            Game.setOption((byte) 57, true);
                        }
                    }

                    setState(2);
                    break done;
                }

                // Option 17 without option 29 keeps sending later turns to 2.
                if (Game.hasOption((byte) 17)
                                   && !Game.hasOption((byte) 29)) {
                    setState(2);
                    break done;
                }

                if (bonusActive
                            && playerStats[1][2] <= (playerStats[1][3] >> 2)
                            && Game.hasOption((byte) 56)
                            && !Game.hasOption((byte) 57)) {
                    Game.setOption((byte) 57, true);
                }

                if (menuOpen) {
                    GameUtil.setBit(flagBits,
                                                   7, true);
                    GameUtil.setBit(flagBits, 1,
                                                   true);
                    menuOpen = false;
                }

                setState(5);
                break done;
            case 63:
                if (board.mode != 0) {
                    GameVars.resetScreen();
                    // Built once and reused by later entries.
                    if (bottomItems == null) {
                        bottomItems = new GameVars((byte) 0, 0, 0, baseY,
                                                        Game.screenWidth, bottomRow - 1);
                        bottomItems.setHorizontalPadding(3, 9);
                        bottomItems.layoutContent(12, 9);
                        bottomItems.dirty = true;
                        bottomItems.bordered = true;
                    }

                    int tipDialog = 13324;
                    if (path1Up) {
                        tipDialog = 13312;
                    }

                    int offset = 2;
                    if (aiLevel != 1) {
                        // aiLevel 1 always gets the first tip; other levels pick one of the later
                        // shorts, so offsets stay even.
                        offset = 2 + 2 * MathUtil.randomRange(1, 4);
                    }

                    reader.seek(tipDialog + offset);
                    String text = Screen.loadString(reader
                                                       .readShort());

                    int index;
                    // Each pass replaces the first occurrence and searches again from the start,
                    // so the inserted name must not contain the token.
                    while ((index = text.indexOf("$JD")) != -1) {
                        text = text.substring(0, index)
                                       + Screen.getUnitName((byte) playerStats[0][0],
                                                        true)
                                       + text.substring(index + 3, text.length());
                    }

                    while ((index = text.indexOf("$TP")) != -1) {
                        text = text.substring(0, index)
                                       + Screen.getUnitName((byte) enemyStats[0][0],
                                                        true)
                                       + text.substring(index + 3, text.length());
                    }

                    bottomItems.showDialog(text, (byte) 0, true);
                }

                Game.buttonStates[1] = (byte) 6;
                Game.colorsChanged = true;
                Game.instance.blockCount = 0;
                inMenu = false;
                confirmed = false;
                GameUtil.setBit(flagBits, 7, true);
                if (!path1Up) {
                    GameUtil.setBit(Game.instance.flags,
                                                   10, true);
                }
                break done;
            default:
                break done;
            }

            // states 7 to 10, 16 and 17 continue here
            boolean special = drawPoints == 14;
            // The row is state - 2, so state 9 reads row 7; drawPoints 14 picks the pair at column
            // 6 instead of column 0. The byte read next is the same per-action byte that case 20
            // compares with stat 10 before deducting it.
            Screen.bufferValues[0] = (short) actionTable[state - 2][(special ? 3 : 0) << 1];
            Screen.skipRecords(reader, 1, 975, 1);
            if (autoMode && playerStats[activeSide][10] >= reader.readByte() && isLow(playerStats[otherSide])
                        && (state == 16 || state == 17 || state == 8) && !hasSpecial) {
                Game.idleMillis = 0L;
                alertOn = true;
                Screen.setSlotFlag(special ? (byte) 3 : (byte) 0, true);
            }

            // attackType records the last state that set it; cases 4 and 56 to 59 fall back to it,
            // and the slot rebuild derives menuPage from it.
            attackType = state;
            actionCount = 0;
        }

        // rebuild the four move slots when the shown page changes
        if (autoMode && (attackType - 2 >= 0 && attackType - 2 <= 17 && menuPage != attackType - 2
                    || state == 2 && Screen.visible
                    || Screen.slots[0][1] == -1 && state != 1 && state != 60)) {
            // The rebuild runs when attackType's page differs from the shown one, once after state
            // 2 is entered with Screen.visible set (cleared here so it does not repeat), or while
            // slot 0 is empty outside states 1 and 60.
            if (state == 2) {
                Screen.visible = false;
            }

            // menuPage is attackType - 2, so attackType 2 maps to page 0 and 19 to page 17.
            menuPage = (byte) (attackType - 2);
            chosenSlot = 4;
            if (state == 14 || state == 16 || state == 17 || state == 7 || state == 8 || state == 9 || state == 10
                        || state == 14 || state == 15) {
                refreshMoves();
            }

            for (byte slot = 0; slot < 4; slot++) {
                // Each actionTable row holds pairs, so a row of length 8 gives four moves; slots
                // past the row's move count get icon 36, the same id case 51 leaves out of the
                // menu.
                if (slot < actionTable[menuPage].length >> 1) {
                    if (state != 4) {
                        byte move = actionTable[menuPage][slot << 1];
                        reader.seek(move + 13394);
                        Screen.slotIcons[slot] = reader.readByte();
                        continue;
                    }

                    // In state 4 slot contents come from stats 4 to 7 instead of the table: the id
                    // is 32 + slot for a stat of 10 or less, else 28 + slot, so stat 12 in slot 1
                    // gives 29. A zero stat leaves the slot at 36. The old image is released
                    // before a new one is loaded.
                    Screen.setSlotFlag(slot, false);
                    Screen.refreshSlotCache(slot);
                    Screen.slotIcons[slot] = -1;
                    if (Screen.slotImages[slot] != null) {
                        Screen.slotImages[slot] = ResourceCache.release(Screen.slotImages[slot].index);
                    }

                    if (playerStats[activeSide][slot + 4] != 0) {
                        Screen.slots[slot][0] = (byte) ((playerStats[activeSide][slot + 4] <= 10 ? 32 : 28) + slot);
                        Screen.slots[slot][1] = slot;
                        Screen.slotImages[slot] = Screen.loadSlotIcon((byte) playerStats[activeSide][slot + 4], slot, true);
                        continue;
                    }
                }

                Screen.slotIcons[slot] = 36;
            }

            Screen.syncSlots();
        }
    }
}
