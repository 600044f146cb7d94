import java.util.Vector;

/**
 * Drives the battle turn flow one frame at a time through update(); the current step is the static
 * state, shared by all instances.
 */
public final class Popup {
    public static Popup instance;
    public byte mode = -1;
    public static boolean active;
    private char[] labelChars;
    private boolean counting;
    public boolean attacking;
    public boolean running;
    public boolean dirty2;
    public boolean active2;
    private byte lastPicked = -1;
    public MapScene board;
    private byte[] rowData;
    private byte[] columnData;
    public Vector[] actionQueues;
    public boolean waiting;
    public byte phase;
    public boolean turnActive;
    private boolean attackReady;
    private Vector pendingItems;
    public static DataReader reader;
    private int counter2;
    private short lastValue;
    private int leftEdge;
    public int baseY;
    public int bottomRow;
    public int originX;
    public int originY;
    public int height;
    public char[][] labelLines;
    public boolean hasSpecial = false;
    private char[][] hintLines;
    private SlotImage currentIcon = null;
    private SlotImage[] unitIcons;
    private byte[] barIndex;
    public byte[] flagBits;
    public boolean confirmed = false;
    public boolean acceptInput = true;
    private int blinkTimer2 = 0;
    public boolean inMenu = false;
    public boolean alertOn = false;
    public boolean animating = false;
    public static int animX;
    private int animPos;
    /**
     * Computed once at class load from the renderer's font, plus 3 pixels of spacing.
     */
    private static int lineHeight = Renderer.getFontHeight() + 3;
    private int bottomY;
    private boolean isPaused = false;
    private boolean cancelled = false;
    private int elapsed;
    private char[] buffer;
    private int cursorY = 0;
    private boolean moveActive = false;
    public byte aiLevel = -1;
    public boolean autoMode;
    public byte attacker;
    public byte defender;
    public byte retryCount;
    private boolean canCapture;
    public short[][] playerStats;
    public short[][] enemyStats;
    private byte[][][] aiTableA;
    private byte[][][] aiTableB;
    public boolean[] frozen;
    public boolean[] hasAction;
    private byte[] stepFlags;
    private boolean pending;
    public static byte state;
    public byte attackType;
    private byte lastResult;
    public byte drawPoints;
    public byte isTutorial = 0;
    public byte kickoff;
    public byte action;
    public static int[] barValues;
    public static short[][] cardData;
    public byte[][] counts;
    public boolean challenged;
    private boolean endingActive;
    private boolean hasSaves;
    private byte[] markBuf;
    public boolean hasMoved;
    private char[] rightLabel;
    private int keyRepeat;
    private int delayTicks;
    public int turnTimer;
    private byte autoChoice;
    public short bonusValue;
    public byte hit;
    public boolean hasMoved2;
    private static int[] keyMasks;
    public boolean hard;
    private char[] footerChars;
    public byte[] statCounters;
    private byte meterLevel;
    private boolean meterOn;
    private GameVars animator;
    private byte firstItem;
    private byte hintY;
    private byte returnState;
    /**
     * One cached description per debug menu entry, indexed by hintY.
     */
    private String[] cachedTexts = new String[debugLabels.length];
    private boolean debugVisible = true;
    private boolean altMode = false;
    private int[] screenSize = {50, 50};

    /**
     * Runs once per frame; nothing happens until running is set, and input holds the key bits
     * pressed.
     */
    public final void update(int input) {
        if (!running) {
            return;
        }

        if (Painter.dialogId == -1 && state != 51) {
            // cursorY rises one pixel per frame until it is within 15 pixels of the board top.
            if (moveActive) {
                cursorY--;
                if (cursorY <= 15 + board.y) {
                    moveActive = false;
                }
                MapScene.needsRedraw = true;
                GameScreen.needsRepaint = true;
            }

            if (alertOn) {
                GameScreen.needsRepaint = true;
                GameUtil.setBit(flagBits, 1, true);

                if (hasSpecial) {
                    GameUtil.setBit(flagBits, 9, true);
                    GameUtil.setBit(flagBits, 12, true);
                }
            }

            if (counting && attacking) {
                counter2 += GameUtil.frameDelta;

                // counter2 resets to 0 rather than subtracting 5000, so any overshoot is dropped.
                if (counter2 >= 5000) {
                    // The value passed is 5, or 6 or 30 when object 24's kind is 5 or 6.
                    int counterDamage = 5;
                    if (MapScene.objects[24].kind == 5) {
                        counterDamage = 6;
                    } else if (MapScene.objects[24].kind == 6) {
                        counterDamage = 30;
                    }

                    board.addSprite((byte) 24, (short) 0, (short) 0, (byte) 0, (short) counterDamage, (byte) 0, false, (byte) 0, false, false, true);
                    counter2 = 0;
                }
            }

            // blinking prompt while the game plays itself
            if (autoMode && state != 1 && !board.scrolling && !board.shaking && !inMenu && state != 20 && state != 25 && state != 63 && state != 47) {
                // Toggles acceptInput every 500 ms of frame time to blink the prompt, but only in
                // the states and conditions listed.
                blinkTimer2 += GameUtil.frameDelta;

                if (blinkTimer2 >= 500) {
                    confirmed = true;
                    GameScreen.needsRepaint = true;
                    acceptInput = !acceptInput;
                    blinkTimer2 = 0;
                }
            }

            // elapsed slides up one pixel per frame until it sits lineHeight above bottomY, or
            // snaps there if it is farther, then slides back down; with lineHeight 15 and bottomY
            // 200 it runs 200 to 185 and back.
            if (isPaused || cancelled) {
                if (isPaused) {
                    if (bottomY - elapsed < lineHeight) {
                        elapsed--;
                    } else if (bottomY - elapsed > lineHeight) {
                        elapsed = bottomY - lineHeight;
                    } else if (!board.isBusy()) {
                        isPaused = false;
                        cancelled = true;
                    }
                } else if (cancelled) {
                    elapsed++;

                    if (elapsed >= bottomY) {
                        elapsed = bottomY;
                        cancelled = false;
                    } else if (!board.isBusy()) {
                        MapScene.needsRedraw = true;
                        GameScreen.needsRepaint = true;
                    }
                }
            }

            // Frame time only accumulates while GameScreen.isFlagChanged() is false, so the 1500
            // ms wait pauses meanwhile.
            if ((challenged || endingActive) && !GameScreen.isFlagChanged()) {
                delayTicks += GameUtil.frameDelta;

                if (delayTicks > 1500) {
                    delayTicks = 0;
                    challenged = false;
                    endingActive = false;

                    if (hasSaves) {
                        byte copy = -1;

                        // Each pass consumes the first set mark of the three, so up to three
                        // labels appear in turn, 1500 ms apart, until hasSaves is cleared.
                        for (byte s = 0; s < 3; s++) {
                            if (markBuf[s] != 0) {
                                copy = s;
                                markBuf[s] = 0;
                                break;
                            }
                        }

                        if (copy != -1) {
                            // Two bytes per slot after the base: slot 0 reads 14089 and slot 2
                            // reads 14093.
                            reader.seek(14087 + (copy + 1 << 1));
                            rightLabel = (Painter.loadString(reader.readShort()).toUpperCase() + " " + Painter.loadString(938).toUpperCase()).toCharArray();
                            // keyRepeat holds the measured width of rightLabel in font 4.
                            keyRepeat = GameScreen.loadEntry(4).measureChars(rightLabel, 0, rightLabel.length);
                            endingActive = true;
                        } else {
                            hasSaves = false;
                        }
                    } else {
                        inMenu = false;
                        confirmed = true;
                    }

                    GameScreen.hintText = true;
                    if (state != 2) {
                        GameUtil.setBit(flagBits, 7, true);

                        if (state != 20 && state != 22 && state != 23 && state != 24) {
                            GameUtil.setBit(flagBits, 1, true);
                        }

                        if (hasSpecial) {
                            GameUtil.setBit(flagBits, 9, true);
                            GameUtil.setBit(flagBits, 12, true);
                        }
                    }
                }
            }

            // Bits 2 or 0x40000 open the key-input state 51 when one of the option sets allows it;
            // returning here skips the board update for this frame.
            if (GameScreen.instance.comboStep != 2 && ((input & 2) != 0 || (input & 0x40000) != 0) && state != 51 && state != 0 && state != 1
                    && state != 48 && !hasMoved2 && (GameScreen.hasOption((byte) 15) || GameScreen.hasOption((byte) 16) && GameScreen.hasFlag((byte) 20) || GameScreen.hasOption((byte) 29))) {
                // lastResult remembers the state that state 51 interrupted.
                lastResult = state;
                setState(51);
                return;
            }
        }

        if (state != 51) {
            if (hasSpecial && labelLines != null) {
                for (int b = 0; b < labelLines.length; b++) {
                    // Label line b is paired with barValues[b + 2]; any value above 70 forces a
                    // redraw of part 12.
                    if (barValues[b + 2] > 70 && state != 51) {
                        GameScreen.needsRepaint = true;
                        GameUtil.setBit(flagBits, 12, true);
                        break;
                    }
                }
            }

            if (animating) {
                GameScreen.needsRepaint = true;
                animPos++;

                // The map redraws during the animation only while the cursor is still moving.
                MapScene.needsRedraw = moveActive;
                // The animation lasts 50 frames, and each earlier frame returns before the state
                // machine runs.
                if (animPos < 50) {
                    return;
                }

                animating = false;
                // animX is centred on height; a height of 40 gives 22.
                animX = 2 + (height >> 1);
            }
        }

        if (GameScreen.instance.backRequested) {
            // returnState is restored when the debug menu is left through its default entry.
            returnState = state;
            setState(60);
        }

        if (state != 51) {
            board.update(input);
        }

        switch (state) {
            case 0:
                setState(1);
                return;

            case 1:
                if (!active) {
                    finishRound(false, true);
                    return;
                }

                // Bit 0x10000 ends the opening sequence early, with the same cleanup as its normal
                // end.
                if ((input & 0x10000) != 0) {
                    active = false;
                    board.reset();
                    Painter.clearPaint();
                    GameUtil.setBit(flagBits, 7, true);
                    GameScreen.instance.handleAction((byte) -12);
                    return;
                }

                if (!board.isBusy() && !Painter.findMatchingSlot((byte) 0, this.attacker, this.defender, false)) {
                    active = false;
                    board.reset();
                    GameUtil.setBit(flagBits, 7, true);
                    GameScreen.instance.handleAction((byte) -12);
                    return;
                }
                break;

            case 2:
                if (!GameScreen.hasOption((byte) 0) && instance.waiting && !GameScreen.instance.display.pendingInput) {
                    GameScreen.setOption((byte) 0, true);
                    Painter.showScreen(0);
                    GameScreen.idleMillis = System.currentTimeMillis();
                    Painter.ensureSlotImage();
                }
                // falls through

            case 3:
            case 4:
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
            case 18:
                if (Painter.dialogId == -1) {
                    runTurn(input);
                    return;
                }
                break;

            case 19:
                if (!board.isBusy()) {
                    // With aiLevel 5 a frozen defender keeps running its slot sequence each frame,
                    // except for action 14.
                    if (frozen[this.defender] && aiLevel == 5 && action != 14) {
                        Painter.findMatchingSlot((byte) 0, this.attacker, this.defender, false);
                        return;
                    }
                    setState(61);
                    return;
                }
                break;

            case 20:
            case 22:
            case 23:
            case 24: {
                Popup self = this;
                if (!board.isBusy()) {
                    int num = 0;
                    int skillSide = 0;
                    byte attackerSide = self.attacker;
                    byte defenderSide = self.defender;

                    boolean isTurnActionReady;
                    // While hasMoved2 is set, attacker entry 8 is passed to runSequenceStep as its
                    // third argument and the side swap below is skipped.
                    if (self.hasMoved2) {
                        isTurnActionReady = Painter.runSequenceStep(self.attacker, self.defender, (byte) self.playerStats[self.attacker][8]);
                    } else {
                        // counter and second attacks swap the two sides
                        if (state == 22) {
                            num = 1;
                            attackerSide = self.defender;
                            defenderSide = self.attacker;
                            skillSide = 0;
                        } else if (state == 23) {
                            num = 2;
                            attackerSide = self.defender;
                            defenderSide = self.attacker;
                            skillSide = 1;
                        } else if (state == 24) {
                            num = 2;
                            attackerSide = self.defender;
                            defenderSide = self.attacker;
                            skillSide = 2;
                        }

                        // The cursor is loaded only at the start of a block, when blockIndex is 0
                        // and no battle is running.
                        if (Painter.blockIndex == 0 && !Painter.battleActive) {
                            // Each action owns 6 bytes and num picks one short after the first 2;
                            // action 3 with num 2 seeks 1154 + 18 + 2 + 4 = 1178.
                            reader.seek(1154 + self.action * 6 + 2 + (num << 1));
                            Painter.cursorPosition = Painter.readPackedShort(reader.readShort());

                            // Only actions 31, 8, 44 and 45 arm attackReady, and only in state 20
                            // with attacker entry 10 at or below zero and drawPoints other than
                            // 25.
                            if ((self.action == 31 || self.action == 8 || self.action == 44 || self.action == 45)
                                    && self.playerStats[self.attacker][10] <= 0 && state == 20 && self.drawPoints != 25) {
                                self.attackReady = true;
                            }
                        }

                        isTurnActionReady = Painter.findMatchingSlot((byte) num, attackerSide, defenderSide, false);
                    }

                    if (!isTurnActionReady) {
                        // attackReady fires one linked effect after the slot sequence ends:
                        // actions other than 8 and 45 use value 133, while 8 and 45 use 136 only
                        // when hit is not 1; with hit 1 nothing is linked and the next pass takes
                        // the else branch.
                        if (self.attackReady) {
                            self.attackReady = false;

                            if (self.action != 8 && self.action != 45) {
                                Painter.bufferValues[0] = 133;
                                Painter.bufferValues[1] = (short) instance.hit;
                                Painter.skipRecords(reader, 2, 233, 2);
                                self.board.linkSprites((byte) self.playerStats[self.attacker][0], (byte) self.playerStats[self.defender][0], reader.readShort(), false, (short) 0, (short) 0);
                                return;
                            }

                            if (self.hit != 1) {
                                Painter.bufferValues[0] = 136;
                                Painter.bufferValues[1] = (short) instance.hit;
                                Painter.skipRecords(reader, 2, 233, 2);
                                self.board.linkSprites((byte) self.playerStats[self.attacker][0], (byte) self.playerStats[self.defender][0], reader.readShort(), false, (short) 0, (short) 0);
                                return;
                            }
                        } else {
                            // The hasAction extra sprite is played once per attacker, except in
                            // state 24 or with drawPoints 25; drawPoints 8, 16 and 17 only clear
                            // the flag.
                            if (self.hasAction[self.attacker] && state != 24 && self.drawPoints != 25) {
                                if (self.drawPoints != 8 && self.drawPoints != 16 && self.drawPoints != 17) {
                                    self.hasAction[self.attacker] = false;
                                    self.board.addSprite((byte) self.playerStats[self.attacker][0], (short) 0, (short) 0, (byte) 0, (short) 67, (byte) 0, true, (byte) -1, true, true, true);
                                    return;
                                }
                                self.hasAction[self.attacker] = false;
                                return;
                            }

                            MapScene.requestRedraw();
                            // No damage is applied in state 22, or in state 20 when drawPoints is
                            // 7.
                            if (state != 22) {
                                if (self.drawPoints != 7 || state != 20) {
                                    boolean isCriticalHit = false;
                                    // Three bytes per action, with skillSide choosing one; action
                                    // 3 with skillSide 1 seeks 2 + 9 + 1 = 12.
                                    reader.seek(2 + 3 * self.action + skillSide);
                                    // The meter counter is bumped before damage so isMedium sees
                                    // the defender's stats before this hit: by 2 for a medium
                                    // defender, by 1 otherwise.
                                    if (self.autoMode && self.meterOn && self.meterLevel == 1 && self.statCounters[11] == 0) {
                                        Painter.updateStatCounters((byte) 11, (byte) (isMedium(self.playerStats[self.defender]) ? 2 : 1));
                                    }

                                    int attackValue;
                                    // A table value of 0 sets isCriticalHit, which only suppresses
                                    // the damage popup below.
                                    if ((attackValue = reader.readByte()) == 0) {
                                        isCriticalHit = true;
                                    }

                                    // Flag 0x800 cancels the value and wins over 0x20, which
                                    // halves it rounding up, so 7 becomes 4 and 1 stays 1.
                                    if ((self.playerStats[defenderSide][1] & 0x800) != 0) {
                                        attackValue = 0;
                                    } else if ((self.playerStats[defenderSide][1] & 0x20) != 0) {
                                        attackValue = (attackValue + 1) / 2;
                                    }

                                    // With flag 0x800 the popup still appears and reads "-0"; it
                                    // is shown only with option 29, no cursor move and attackType
                                    // other than 2 or 3.
                                    if ((attackValue != 0 || (self.playerStats[defenderSide][1] & 0x800) != 0) && !self.moveActive && self.attackType != 2
                                            && self.attackType != 3 && !isCriticalHit && GameScreen.hasOption((byte) 29)) {
                                        self.buffer = new StringBuffer().append("-")
                                                .append(String.valueOf((self.playerStats[defenderSide][1] & 0x800) != 0 ? 0 : attackValue))
                                                .toString().toCharArray();
                                        self.computeLayout();
                                    }

                                    // Entry 2 of the defending side is clamped so it never goes
                                    // below zero.
                                    self.playerStats[defenderSide][2] -= attackValue;
                                    if (self.playerStats[defenderSide][2] < 0) {
                                        self.playerStats[defenderSide][2] = 0;
                                    }

                                    if (self.updateSpecialState()) {
                                        self.isTutorial = -1;
                                    }
                                }
                            } else if (self.playerStats[self.attacker][10] <= 0) {
                                self.setState(49);
                            }

                            // drawPoints 11 freezes the defender and 13 the attacker, both marking
                            // entry 4 of the unit's object data with 3.
                            if (state == 20) {
                                if (self.drawPoints == 11) {
                                    self.frozen[self.defender] = true;
                                    MapScene.objectData[self.playerStats[self.defender][0]][4] = 3;
                                } else if (self.drawPoints == 13) {
                                    self.frozen[self.attacker] = true;
                                    MapScene.objectData[self.playerStats[self.attacker][0]][4] = 3;
                                }
                            }

                            Painter.clearUnitSprites();
                            self.waiting = false;
                            self.phase = 0;

                            // The else branch runs only when option 42 or 46 is set, attacker
                            // entry 10 is 0, drawPoints is 14, state is 20 and the defender isLow;
                            // every other combination takes the normal routing below.
                            if (!GameScreen.hasOption((byte) 42) && !GameScreen.hasOption((byte) 46) || self.playerStats[self.attacker][10] != 0 || self.drawPoints != 14
                                    || state != 20 || !isLow(self.playerStats[self.defender])) {
                                // Inside this branch the second group already holds, so the route
                                // depends on the first group: attacker entry 10 is 0 and
                                // drawPoints is not 25, 55 or 26, or the state is 24.
                                if ((self.playerStats[self.attacker][10] == 0 && self.drawPoints != 25 && self.drawPoints != 55 && self.drawPoints != 26
                                        || state == 24) && (GameScreen.hasOption((byte) 42) || GameScreen.hasOption((byte) 46)
                                        || self.playerStats[self.attacker][10] != 0 || self.drawPoints != 14 || state != 20
                                        || !isLow(self.playerStats[self.defender]))) {
                                    // One-time step: option 5 marks it used, and attacker entry 10
                                    // is refilled from entry 9 before going to state 5.
                                    if (GameScreen.hasOption((byte) 6) && !GameScreen.hasOption((byte) 5)) {
                                        GameScreen.setOption((byte) 5, true);
                                        self.playerStats[self.attacker][10] = self.playerStats[self.attacker][9];
                                        self.turnActive = false;
                                        self.setState(5);
                                    } else if (self.aiLevel == 1 && self.action == 3) {
                                        self.setState(7);
                                    } else if (state == 20 && self.aiLevel == 1 && self.action == 7) {
                                        self.setState(52);
                                    } else {
                                        self.setState(49);
                                    }
                                } else if (state == 20) {
                                    self.turnActive = false;

                                    // drawPoints doubles as the next state id here; drawPoints 14
                                    // or 15 against a defender with flag 0x800 goes to state 19
                                    // instead.
                                    if (self.drawPoints != 14 && self.drawPoints != 15 || (self.playerStats[self.defender][1] & 0x800) == 0) {
                                        self.setState(self.drawPoints);
                                    } else {
                                        self.setState(19);
                                    }
                                } else {
                                    self.turnActive = false;
                                    self.setState(61);
                                }
                            } else {
                                // On levels 11, 22 and 15 a low defender 1 with canCapture ends
                                // the turn here through active2/dirty2, returning before hasMoved
                                // and hasMoved2 are cleared.
                                if (self.defender == 1 && (GameScreen.instance.levelIndex == 11 || GameScreen.instance.levelIndex == 22 || GameScreen.instance.levelIndex == 15)
                                        && isLow(self.playerStats[1]) && self.canCapture) {
                                    self.active2 = true;
                                    self.dirty2 = true;
                                    return;
                                }

                                // Chains a follow-up action 32 in state 20 with drawPoints 25,
                                // which on the next pass also suppresses the attackReady,
                                // hasAction and state-20 routing branches.
                                self.action = 32;
                                self.kickoff = 0;
                                self.hit = 0;
                                Painter.blockIndex = 0;
                                self.drawPoints = 25;
                                self.turnActive = false;
                                self.setState(20);
                            }

                            if (self.hasMoved2) {
                                GameScreen.colorsChanged = true;
                                GameUtil.setBit(self.flagBits, 7, true);
                            }

                            // Both move flags are cleared on every completed action except the
                            // capture exit above.
                            self.hasMoved = false;
                            self.hasMoved2 = false;
                        }
                    }
                }
                return;
            }

            case 21: {
                byte choice = -1;
                if (!autoMode) {
                    turnTimer += GameUtil.frameDelta;
                    GameScreen.needsRepaint = true;
                    // Without input for more than 3000 ms of frame time, choice 3 is taken
                    // automatically.
                    if (turnTimer > 3000) {
                        choice = 3;
                    } else {
                        reader.seek(13954);
                        short count = reader.readShort();
                        for (byte b = 0; b < count; b++) {
                            int mask = keyMasks[reader.readByte()];
                            if ((input & mask) != 0) {
                                // The first matching key, while option 48 is set and 53 is not,
                                // shows the tip screen once and leaves choice at -1 for this
                                // frame.
                                if (!GameScreen.hasOption((byte) 53) && GameScreen.hasOption((byte) 48)) {
                                    GameScreen.setOption((byte) 53, true);
                                    GameScreen.lastKey = mask;
                                    Painter.showScreen(61);
                                    break;
                                }
                                // When several keys are held, the highest matching index wins.
                                choice = b;
                            }
                        }
                    }
                } else {
                    choice = autoChoice;
                }

                if (choice == 3) {
                    if (!autoMode) {
                        turnTimer = 0;
                    }
                    endSelection(true);
                    Painter.clearHighlights();
                    setState(20);
                    return;
                }

                // A choice is taken only when the defender's count for it is exactly 1.
                if (choice != -1 && counts[this.defender][choice] == 1) {
                    if (!autoMode) {
                        turnTimer = 0;
                    }
                    // Choices 0, 1 and 2 map to states 22, 23 and 24, the states that swap the
                    // attacking and defending sides.
                    setState(choice + 22);
                    return;
                }
                break;
            }

            case 25:
                updateTurn(input);
                return;

            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 61:
                return;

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
                if (!board.isBusy() && !Painter.findMatchingSlot((byte) 0, this.attacker, this.defender, false)) {
                    Painter.clearUnitSprites();
                    Painter.showDialog("", 0);
                    setState(61);
                    return;
                }
                break;

            case 47:
            case 48:
                if (!board.isBusy() && !Painter.findMatchingSlot((byte) 0, this.attacker, this.defender, false)) {
                    retryCount++;

                    // With aiLevel 3, state 47 moves on to state 53 while retryCount is below the
                    // number of enemy stat rows.
                    if (aiLevel == 3 && retryCount < enemyStats.length && state == 47) {
                        GameUtil.setBit(flagBits, 7, true);
                        pending = false;
                        setState(53);
                        return;
                    }

                    // Otherwise active2 records whether the round ended through state 47, and
                    // state 63 reads it.
                    active2 = state == 47;
                    setState(63);
                    return;
                }
                break;

            case 49:
            case 50:
                // applyTurnAction is called only for drawPoints 9 or 7, and a true result holds
                // the state for another frame.
                if (!board.isBusy() && !GameScreen.hasOption((byte) 15) && (drawPoints != 9 || !Painter.applyTurnAction((byte) -1, (byte) 0, this.attacker, this.defender))
                        && (drawPoints != 7 || !Painter.applyTurnAction((byte) -2, (byte) 0, this.attacker, this.defender))
                        && (!frozen[this.attacker] || aiLevel != 5 || !Painter.findMatchingSlot((byte) 0, this.attacker, this.defender, false))) {
                    // A frozen attacker resumes in state 3; otherwise play continues in state 2.
                    setState(frozen[this.attacker] ? 3 : 2);
                    return;
                }
                break;

            case 51:
                handleKeyInput(input);
                return;

            case 52:
                if (!board.isBusy()) {
                    // One step runs per idle frame, in order 0 to 4, and step 4 leaves the state;
                    // kickoff advances on every pass.
                    switch (kickoff) {
                        case 0:
                            // Only the first nine entries, 0 to 8, are swapped between playerStats
                            // and enemyStats; entries 9 and up stay with their side.
                            for (byte j = 0; j < 9; j++) {
                                short stat = playerStats[this.attacker][j];
                                playerStats[this.attacker][j] = enemyStats[this.attacker][j];
                                enemyStats[this.attacker][j] = stat;
                            }

                            computeLevelIndex();
                            board.swapSprite((byte) playerStats[this.attacker][0], true);
                            break;

                        case 1:
                            board.addSprite((byte) enemyStats[this.attacker][0], cardData[3][this.attacker << 1], cardData[3][(this.attacker << 1) + 1],
                                    (byte) 1, (short) 135, (byte) playerStats[this.attacker][11], true, (byte) -1, true, false, true);
                            break;

                        case 2:
                            board.replaceSprite((byte) enemyStats[this.attacker][0], (byte) playerStats[this.attacker][0]);
                            break;

                        case 3:
                            // The old icon is released before a new one is created, so each side
                            // holds one cached icon.
                            if (unitIcons[this.attacker] != null) {
                                unitIcons[this.attacker] = ResourceCache.release(unitIcons[this.attacker].index);
                            }

                            unitIcons[this.attacker] = Painter.createSlotImage((byte) 2, 13, 13, null, playerStats[this.attacker][0], this.attacker == 0);

                            // The bar style follows the unit flags: 3 for 0x800, which wins, 2 for
                            // 0x20 and 0 otherwise.
                            if ((playerStats[this.attacker][1] & 0x800) != 0) {
                                barIndex[this.attacker] = 3;
                                break;
                            }
                            if ((playerStats[this.attacker][1] & 0x20) != 0) {
                                barIndex[this.attacker] = 2;
                                break;
                            }
                            barIndex[this.attacker] = 0;
                            break;

                        case 4:
                            setState(61);
                            break;

                        default:
                            break;
                    }

                    kickoff++;
                    return;
                }
                break;

            case 53:
                if (!board.isBusy() && !Painter.findMatchingSlot((byte) 0, this.attacker, this.defender, false)) {
                    finishRound(true, true);

                    if (unitIcons[this.defender] != null) {
                        unitIcons[this.defender] = ResourceCache.release(unitIcons[this.defender].index);
                    }

                    unitIcons[this.defender] = Painter.createSlotImage((byte) 2, 13, 13, null, playerStats[this.defender][0], this.defender == 0);
                    return;
                }
                break;

            case 54:
                if (!board.isBusy() && !Painter.findMatchingSlot((byte) 0, this.attacker, this.defender, false)) {
                    board.replaceSprite((byte) enemyStats[this.defender][0], (byte) -1);
                    // Setting attacking enables the periodic 5000 ms sprite at the top of update,
                    // together with counting.
                    attacking = true;
                    computeLevelIndex();
                    setState(61);
                    return;
                }
                break;

            case 55:
                if (!board.isBusy()) {
                    setState(61);
                    return;
                }
                break;

            case 56:
            case 57:
            case 58:
            case 59:
                // The jump waits for as long as flag bit 2 stays set.
                if (GameUtil.getBit(flagBits, 2)) {
                    GameScreen.hintText = true;
                    GameScreen.needsRepaint = true;
                    return;
                }
                // States 56 to 59 read entries 4 to 7 of the attacker's stats, and a value v leads
                // to state 26 + v; state 57 with entry 5 equal to 3 goes to 29.
                setState((byte) (27 + playerStats[this.attacker][4 + state - 56] - 1));
                return;

            case 60: {
                // debug menu: left/right change the selected entry, up/down move, select applies
                int id = 0;

                if ((input & 0x2000) != 0) {
                    GameScreen.needsRepaint = true;

                    switch (hintY) {
                        case 10:
                            id = 1;
                        // Cases 10, 11 and 12 set id to 1 and fall through on purpose, so 4 to 6
                        // edit row 0 and 10 to 12 edit row 1.
                        case 4:
                            playerStats[id][2]--;
                            break;

                        case 11:
                            id = 1;
                        case 5:
                            playerStats[id][10]--;
                            break;

                        case 12:
                            id = 1;
                        case 6:
                            adjustStat((byte) id, -5);
                            break;

                        case 19:
                            debugVisible = !debugVisible;

                            for (int i = 0; i < counts.length; i++) {
                                for (int j = 0; j < 3; j++) {
                                    counts[i][j] = debugVisible ? (byte) 0 : (byte) -1;
                                }
                            }
                            break;

                        case 21:
                        case 22:
                        case 23:
                        case 24: {
                            int temp = -1;
                            byte weaponCount = 0;
                            int redirectType = playerStats[0][4] == 1 ? 1 : 0;

                            switch (hintY) {
                                case 21:
                                    temp = 4;
                                    // Left cycles entry 4 as 0, 11, 1, 0; right cycles it the
                                    // other way, 0, 1, 11, 0; any other value is kept.
                                    switch (weaponCount = (byte) playerStats[0][4]) {
                                        case 0:
                                            weaponCount = 11;
                                            break;
                                        case 1:
                                            weaponCount = 0;
                                            break;
                                        case 11:
                                            weaponCount = 1;
                                            break;
                                        default:
                                            break;
                                    }

                                    // Entries 5 to 7 depend on entry 4, so they and statFlags 1 to
                                    // 3 are reset and their descriptions rebuilt.
                                    GameScreen.instance.statFlags[1] = 0;
                                    playerStats[0][5] = 0;
                                    GameScreen.instance.statFlags[2] = 0;
                                    playerStats[0][6] = 0;
                                    GameScreen.instance.statFlags[3] = 0;
                                    playerStats[0][7] = 0;
                                    cachedTexts[22] = describeSetting((byte) 22);
                                    cachedTexts[23] = describeSetting((byte) 23);
                                    cachedTexts[24] = describeSetting((byte) 24);
                                    break;

                                case 22:
                                    if (playerStats[0][4] != 0) {
                                        temp = 5;
                                        // Left steps entry 5 through 0, [0][1][0], [0][0][0] and
                                        // back to 0, and right steps in reverse; this happens only
                                        // when entry 4 is nonzero.
                                        if ((weaponCount = (byte) playerStats[0][5]) == 0) {
                                            weaponCount = (redirectType != 0 ? aiTableA : aiTableB)[0][1][0];
                                        } else if (weaponCount == (redirectType != 0 ? aiTableA : aiTableB)[0][0][0]) {
                                            weaponCount = 0;
                                        } else {
                                            weaponCount = (redirectType != 0 ? aiTableA : aiTableB)[0][0][0];
                                        }
                                    }

                                    GameScreen.instance.statFlags[2] = 0;
                                    playerStats[0][6] = 0;
                                    GameScreen.instance.statFlags[3] = 0;
                                    playerStats[0][7] = 0;
                                    cachedTexts[23] = describeSetting((byte) 23);
                                    cachedTexts[24] = describeSetting((byte) 24);
                                    break;

                                case 23: {
                                    short arrayValue2 = playerStats[0][5];
                                    byte branch = (redirectType != 0 ? aiTableA : aiTableB)[0][arrayValue2
                                            == (redirectType != 0 ? aiTableA : aiTableB)[0][0][0] ? 0 : 1][1];

                                    if (arrayValue2 != 0) {
                                        temp = 6;
                                        byte current;
                                        if ((current = (byte) playerStats[0][6]) == 0) {
                                            weaponCount = (redirectType != 0 ? aiTableA : aiTableB)[branch][1][0];
                                        } else if (current == (redirectType != 0 ? aiTableA : aiTableB)[branch][0][0]) {
                                            weaponCount = 0;
                                        } else {
                                            weaponCount = (redirectType != 0 ? aiTableA : aiTableB)[branch][0][0];
                                        }
                                    }

                                    GameScreen.instance.statFlags[3] = 0;
                                    playerStats[0][7] = 0;
                                    cachedTexts[24] = describeSetting((byte) 24);
                                    break;
                                }

                                case 24: {
                                    byte branch = (redirectType != 0 ? aiTableA : aiTableB)[0][playerStats[this.attacker][5]
                                            == (redirectType != 0 ? aiTableA : aiTableB)[0][0][0] ? 0 : 1][1];
                                    short arrayValue1 = playerStats[0][6];
                                    byte leaf = (redirectType != 0 ? aiTableA : aiTableB)[branch][arrayValue1
                                            == (redirectType != 0 ? aiTableA : aiTableB)[branch][0][0] ? 0 : 1][1];

                                    if (arrayValue1 != 0) {
                                        temp = 7;
                                        byte current;
                                        if ((current = (byte) playerStats[0][7]) == 0) {
                                            weaponCount = (redirectType != 0 ? aiTableA : aiTableB)[leaf][1][0];
                                            // These breaks leave only the inner switch, so the
                                            // write below still runs.
                                            break;
                                        }
                                        if (current == (redirectType != 0 ? aiTableA : aiTableB)[leaf][0][0]) {
                                            weaponCount = 0;
                                            break;
                                        }
                                        weaponCount = (redirectType != 0 ? aiTableA : aiTableB)[leaf][0][0];
                                    }
                                    break;
                                }

                                default:
                                    break;
                            }

                            // temp 4 to 7 writes statFlags 0 to 3 together with the same stat
                            // entry; it stays -1 when the option was not applicable.
                            if (temp != -1) {
                                GameScreen.instance.statFlags[temp - 4] = weaponCount;
                                playerStats[0][temp] = (short) weaponCount;
                            }
                            break;
                        }

                        case 26:
                            altMode = !altMode;
                            break;

                        default:
                            break;
                    }

                    cachedTexts[hintY] = describeSetting(hintY);
                    return;
                }

                if ((input & 0x8000) != 0) {
                    GameScreen.needsRepaint = true;

                    switch (hintY) {
                        case 10:
                            id = 1;
                        case 4:
                            playerStats[id][2]++;
                            break;

                        case 11:
                            id = 1;
                        case 5:
                            playerStats[id][10]++;
                            break;

                        case 12:
                            id = 1;
                        case 6:
                            adjustStat((byte) id, 5);
                            break;

                        case 19:
                            debugVisible = !debugVisible;

                            for (int i = 0; i < counts.length; i++) {
                                for (int j = 0; j < 3; j++) {
                                    counts[i][j] = debugVisible ? (byte) 0 : (byte) -1;
                                }
                            }
                            break;

                        case 21:
                        case 22:
                        case 23:
                        case 24: {
                            int temp = -1;
                            byte weaponCount = 0;
                            int redirectType = playerStats[0][4] == 1 ? 1 : 0;

                            switch (hintY) {
                                case 21:
                                    temp = 4;
                                    switch (weaponCount = (byte) playerStats[0][4]) {
                                        case 0:
                                            weaponCount = 1;
                                            break;
                                        case 1:
                                            weaponCount = 11;
                                            break;
                                        case 11:
                                            weaponCount = 0;
                                            break;
                                        default:
                                            break;
                                    }

                                    GameScreen.instance.statFlags[1] = 0;
                                    playerStats[0][5] = 0;
                                    GameScreen.instance.statFlags[2] = 0;
                                    playerStats[0][6] = 0;
                                    GameScreen.instance.statFlags[3] = 0;
                                    playerStats[0][7] = 0;
                                    cachedTexts[22] = describeSetting((byte) 22);
                                    cachedTexts[23] = describeSetting((byte) 23);
                                    cachedTexts[24] = describeSetting((byte) 24);
                                    break;

                                case 22:
                                    if (playerStats[0][4] != 0) {
                                        temp = 5;
                                        if ((weaponCount = (byte) playerStats[0][5]) == 0) {
                                            weaponCount = (redirectType != 0 ? aiTableA : aiTableB)[0][0][0];
                                        } else if (weaponCount == (redirectType != 0 ? aiTableA : aiTableB)[0][0][0]) {
                                            weaponCount = (redirectType != 0 ? aiTableA : aiTableB)[0][1][0];
                                        } else {
                                            weaponCount = 0;
                                        }
                                    }

                                    GameScreen.instance.statFlags[2] = 0;
                                    playerStats[0][6] = 0;
                                    GameScreen.instance.statFlags[3] = 0;
                                    playerStats[0][7] = 0;
                                    cachedTexts[23] = describeSetting((byte) 23);
                                    cachedTexts[24] = describeSetting((byte) 24);
                                    break;

                                case 23: {
                                    short arrayValue2 = playerStats[0][5];
                                    byte branch = (redirectType != 0 ? aiTableA : aiTableB)[0][arrayValue2
                                            == (redirectType != 0 ? aiTableA : aiTableB)[0][0][0] ? 0 : 1][1];

                                    if (arrayValue2 != 0) {
                                        temp = 6;
                                        byte current;
                                        if ((current = (byte) playerStats[0][6]) == 0) {
                                            weaponCount = (redirectType != 0 ? aiTableA : aiTableB)[branch][0][0];
                                        } else if (current == (redirectType != 0 ? aiTableA : aiTableB)[branch][0][0]) {
                                            weaponCount = (redirectType != 0 ? aiTableA : aiTableB)[branch][1][0];
                                        } else {
                                            weaponCount = 0;
                                        }
                                    }

                                    GameScreen.instance.statFlags[3] = 0;
                                    playerStats[0][7] = 0;
                                    cachedTexts[24] = describeSetting((byte) 24);
                                    break;
                                }

                                case 24: {
                                    byte branch = (redirectType != 0 ? aiTableA : aiTableB)[0][playerStats[0][5]
                                            == (redirectType != 0 ? aiTableA : aiTableB)[0][0][0] ? 0 : 1][1];
                                    short arrayValue1 = playerStats[0][6];
                                    byte leaf = (redirectType != 0 ? aiTableA : aiTableB)[branch][arrayValue1
                                            == (redirectType != 0 ? aiTableA : aiTableB)[branch][0][0] ? 0 : 1][1];

                                    if (arrayValue1 != 0) {
                                        temp = 7;
                                        byte current;
                                        if ((current = (byte) playerStats[0][7]) == 0) {
                                            weaponCount = (redirectType != 0 ? aiTableA : aiTableB)[leaf][0][0];
                                            break;
                                        }
                                        if (current == (redirectType != 0 ? aiTableA : aiTableB)[leaf][0][0]) {
                                            weaponCount = (redirectType != 0 ? aiTableA : aiTableB)[leaf][1][0];
                                            break;
                                        }
                                        weaponCount = 0;
                                    }
                                    break;
                                }

                                default:
                                    break;
                            }

                            if (temp != -1) {
                                GameScreen.instance.statFlags[temp - 4] = weaponCount;
                                playerStats[0][temp] = (short) weaponCount;
                            }
                            break;
                        }

                        case 26:
                            altMode = !altMode;
                            break;

                        default:
                            break;
                    }

                    cachedTexts[hintY] = describeSetting(hintY);
                    return;
                }

                if ((input & 0x1000) != 0) {
                    GameScreen.needsRepaint = true;
                    hintY--;

                    // Wrapping up to the last entry sets the first visible row to 11.
                    if (hintY < 0) {
                        hintY = (byte) (debugLabels.length - 1);
                        firstItem = 11;
                    }

                    if (hintY < firstItem) {
                        firstItem--;
                        return;
                    }
                    break;
                }

                if ((input & 0x4000) != 0) {
                    GameScreen.needsRepaint = true;
                    hintY++;

                    if (hintY >= debugLabels.length) {
                        hintY = 0;
                        firstItem = 0;
                    }

                    // About one row per 10 pixels is visible, less one; a 320-pixel screen shows
                    // 31 rows before scrolling.
                    if (hintY >= firstItem + GameScreen.screenHeight / 10 - 1) {
                        firstItem++;
                        return;
                    }
                    break;
                }

                if ((input & 0x10000) != 0) {
                    // Marks flag slots 0 to 12 so every part redraws after leaving the menu.
                    for (int slot = 0; slot < 13; slot++) {
                        GameUtil.setBit(flagBits, slot, true);
                    }

                    // If entry 10 was edited away from leftEdge, the queued actions and bar values
                    // are dropped; -1 marks a bar as unset.
                    if (leftEdge != playerStats[0][10]) {
                        for (byte q = 0; q < actionQueues.length; q++) {
                            actionQueues[q].removeAllElements();
                        }

                        for (byte q = 0; q < barValues.length; q++) {
                            barValues[q] = -1;
                        }
                    }

                    hard = (playerStats[0][4] != 0 || playerStats[1][4] != 0) && (GameScreen.instance.levelIndex > 2 || GameScreen.instance.ended);
                    if (!hard) {
                        elapsed = bottomY = baseY;
                    } else {
                        // The hard layout lifts the bottom 10 pixels and shrinks the board to half
                        // the screen minus 10, so a 320-pixel screen gives a 150-pixel viewport.
                        elapsed = bottomY = baseY - 11 + 1;
                    }

                    if (hard) {
                        board.setViewport((short) 0, (short) 0, GameScreen.screenWidth, (short) ((GameScreen.screenHeight >> 1) - 11 + 1));
                    }

                    switch (hintY) {
                        case 14:
                            setState(49);
                            return;

                        case 15:
                            this.attacker = 1;
                            this.defender = 0;
                            autoMode = false;
                            setState(49);
                            return;

                        case 16:
                            setState(47);
                            return;

                        case 17:
                            setState(48);
                            return;

                        default:
                            // Assigned directly, bypassing setState, to return to the state saved
                            // when the menu opened.
                            state = returnState;
                            return;
                    }
                }
                break;
            }

            case 63:
                // While the dialog still consumes keys this state waits.
                if (this.animator != null && !this.animator.handleKey(input)) {
                    break;
                }

                updateLevelIndex();

                // A picked item's help text is shown once; lastPicked is reset so the next pass
                // continues.
                if (lastPicked != -1 && (aiLevel != 3 || active2)) {
                    GameVars.resetScreen();
                    // The dialog is created lazily on first use and reused afterwards.
                    if (this.animator == null) {
                        this.animator = new GameVars((byte) 0, 0, 0, baseY, GameScreen.screenWidth, bottomRow - 1);
                        this.animator.setPadding(3, 9);
                        this.animator.setMargin(12, 9);
                        this.animator.dirty = this.animator.bordered = true;
                    }

                    this.animator.alignment = 2;
                    this.animator.showDialog(new StringBuffer().append(Painter.loadString(1564)).append("\n").append(Painter.getHelpText(lastPicked)).append("\n\n")
                            .append(Painter.loadString(1574)).toString(), (byte) -1, true);
                    lastPicked = -1;
                    GameScreen.colorsChanged = true;
                    GameScreen.needsRepaint = true;
                    return;
                }

                if (active2) {
                    dirty2 = true;

                    if (GameScreen.hasOption((byte) 58) && !GameScreen.hasOption((byte) 59)) {
                        GameScreen.setOption((byte) 59, true);
                        Painter.showScreen(70);
                    }

                    // Options 56 and 60 are both set so this screen shows only once.
                    if (GameScreen.hasOption((byte) 56) && !GameScreen.hasOption((byte) 57) && !GameScreen.hasOption((byte) 60)) {
                        GameScreen.setOption((byte) 56, true);
                        GameScreen.setOption((byte) 60, true);
                        Painter.showScreen(68);
                    }

                    Painter.updateStatCounters((byte) 17, (byte) 0);
                    return;
                }

                GameScreen.instance.handleAction((byte) -16);
                break;

            default:
                break;
        }
    }
}
