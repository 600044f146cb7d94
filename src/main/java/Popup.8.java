import java.util.Vector;

public final class Popup
{
	private static final byte SLOT_COUNT = 3;
	public static byte state;
	private static final byte STATE_ATTACKING = 2;
	private static final byte STATE_THINKING = 3;
	private static final byte STATE_ATTACK2 = 5;
	private static final byte STATE_ATTACK1 = 6;
	private static final byte STATE_SPECIAL2 = 11;
	private static final byte STATE_MOVE_OUT = 12;
	private static final byte STATE_CHARGE_UP = 13;
	private static final byte STATE_FREEZE = 14;
	private static final byte STATE_FREEZE2 = 15;
	private static final byte STATE_HELP = 22;
	private static final byte STATE_EFFECT = 23;
	private static final byte STATE_ADVISOR = 24;
	private static final short STAT_SPRITE = 0;
	private static final short STAT_ATTACK_MOVE = 8;
	private static final short STAT_AI_SKILL = 9;
	private static final short STAT_AI_REACT = 10;
	private static final short STAT_ANIMATION = 11;
	private static final short STAT_RANK = 14;
	private static final short STAT_EXP = 15;
	private static final short EXP_GAIN = 20;
	private static int[] MAX_SCREEN_SHAKE = new int[]
	{
		0, 0
	};
	private static final byte NO_ATTACK = -1;
	private static final byte NO_DEFEND = -1;
	private static final byte READY_DELAY = 1;
	public boolean active2;
	public boolean waiting;
	public boolean isPaused2;
	public byte action;
	private byte taunting;
	private byte[] chosenCodes;
	public static short[][] cardData;
	public boolean[] hasMoved;
	public boolean hasMoved2;
	public short arenaRight;
	private boolean debugVisible = true;
	private char[] hintText;
	public char[][] labelLines;
	private int lastIndex = -1;
	public byte sideIndex;
	public byte activeSide;
	public byte otherSide;
	private byte bestRow;
	public static boolean bitFlag;
	public static int[] barValues;
	private static int lastHp = -1;
	private byte meterLevel;
	private boolean altMode = false;
	private boolean dirty;
	public MapScene board;
	public static ByteStream reader;
	public short[][] playerStats;
	public short[][] enemyStats;
	public Vector[] actionQueues;
	private char[] rightLabel;
	public boolean attacking;
	public byte mode = -1;
	private boolean endingActive;
	private int keyRepeat;
	private boolean finished;
	private byte lastPicked = -1;
	private int counter2;
	private int timer;
	private short scrollPos;
	private short barWidth;
	private int countdown;
	private boolean animate;
	public byte[][] counts;
	private byte[] markBuf;
	public static boolean active = false;
	public int chosenSlot = 4;
	public byte aiLevel = -1;
	public boolean hasSpecial = false;
	private boolean canCast = false;
	public boolean dirty2;
	public byte phase;
	private int delayTicks;
	private boolean canCapture;
	public boolean autoMode;
	private boolean hasSaves;
	public byte[] flagBits;
	public byte charges;
	private char[][] buttonLabels;
	public static byte[][] actionTable;

	public final void updateAnimation()
	{
		short[] sprX = new short[2];
		short[] sprY = new short[2];
		short[] sprH = new short[2];
		short[] sprLimit = new short[2];
		byte[] sprType = new byte[2];
		byte[] sprFrame = new byte[2];
		byte[] sprSide = new byte[2];
		int endPhase = 1;
		
		byte code;
		// The shared attack and thinking states are narrowed by whether neither, one or both sides
		// have moved.
		if((code = state) == STATE_ATTACKING)
		{
			if(!hasMoved[0] && !hasMoved[1])
			{
				code = STATE_ATTACK2;
			}
			else
			{
				code = STATE_SPECIAL2;
			}
		}
		else if(code == STATE_THINKING)
		{
			if(hasMoved[0] && hasMoved[1])
			{
				code = STATE_CHARGE_UP;
			}
			else
			{
				code = STATE_ATTACK1;
			}
		}
		// Returning here leaves phase unchanged, so the same step is retried on a later call; the
		// state remap above is recomputed each time.
		if(board.hasPendingUpdates())
		{
			return;
		}
		switch(code)
		{
			case STATE_ATTACKING:
			case STATE_ATTACK2:
				if(hasMoved[0] || hasMoved[1])
				{
					break;
				}
				for(byte i = 0; i < 2; i++)
				{
					sprSide[i] = i;
					sprX[i] = cardData[0][i + 4];
					sprY[i] = cardData[0][i << 1];
					sprH[i] = cardData[0][(i << 1) + 1];
					sprType[i] = 2;
					sprFrame[i] = (byte) playerStats[i][STAT_ANIMATION];
					sprLimit[i] = 135;
				}
				break;
			case STATE_ATTACK1:
				sprSide[0] = otherSide;
				sprSide[1] = activeSide;
				sprFrame[0] = (byte) (sideIndex == 0 ? 2 : 1);
				sprFrame[1] = (byte) (sideIndex != 0 ? 2 : 1);
				sprType[0] = 2;
				sprType[1] = 3;
				for(byte i = 0; i < 2; i++)
				{
					// Shift binds looser than addition, so this is ((4 + sideIndex) << 1) + i: x
					// values sit at 8–9 for side 0 and 10–11 for side 1.
					sprX[i] = cardData[4][(4 + sideIndex << 1) + i];
					// Pairs sit at ((sideIndex << 1) + i) << 1, so side 0 uses 0 and 2, side 1
					// uses 4 and 6, with the matching h one slot later.
					sprY[i] = cardData[4][(sideIndex << 1) + i << 1];
					sprH[i] = cardData[4][((sideIndex << 1) + i << 1) + 1];
					sprLimit[i] = 135;
				}
				break;
			case STATE_SPECIAL2:
				sprSide[0] = activeSide;
				sprSide[1] = otherSide;
				sprFrame[0] = (byte) (sideIndex == 0 ? 2 : 1);
				sprFrame[1] = (byte) ((sideIndex != 0 && aiLevel != 5) || (sideIndex == 0 && aiLevel == 5) ? 2 : 1);
				sprType[0] = 2;
				sprType[1] = 3;
				for(byte i = 0; i < 2; i++)
				{
					sprX[i] = cardData[4][(4 + sideIndex << 1) + i];
					sprY[i] = cardData[4][(sideIndex << 1) + i << 1];
					sprH[i] = cardData[4][((sideIndex << 1) + i << 1) + 1];
					sprLimit[i] = 135;
				}
				if(aiLevel == 5)
				{
					board.addSprite((byte) enemyStats[activeSide][STAT_SPRITE], cardData[5][sideIndex << 1 << 1], cardData[5][(sideIndex << 1 << 1) + 1], (byte) 3, (short) 0, (byte) playerStats[activeSide][STAT_ANIMATION], true, NO_ATTACK, true, true, true);
					sprX[0] = cardData[5][4 + sideIndex << 1];
					sprX[1] = cardData[5][(4 + sideIndex << 1) + 1];
					sprY[1] = cardData[5][(sideIndex << 1) + 1 << 1];
					sprH[1] = cardData[5][((sideIndex << 1) + 1 << 1) + 1];
					sprFrame[1] = (byte) playerStats[sideIndex == 0 ? 1 : 0][STAT_ANIMATION];
				}
				break;
			case STATE_THINKING:
			case STATE_CHARGE_UP:
				if(!hasMoved[0] || !hasMoved[1])
				{
					break;
				}
				sprSide[0] = activeSide;
				sprSide[1] = otherSide;
				sprFrame[0] = (byte) playerStats[(sideIndex == 0 ? 0 : 1)][STAT_ANIMATION];
				sprFrame[1] = (byte) playerStats[(sideIndex == 0 ? 1 : 0)][STAT_ANIMATION];
				for(byte i = 0; i < 2; i++)
				{
					sprX[i] = cardData[5][(4 + sideIndex << 1) + i];
					sprY[i] = cardData[5][(sideIndex << 1) + i << 1];
					sprH[i] = cardData[5][((sideIndex << 1) + i << 1) + 1];
					sprType[i] = 3;
					sprLimit[i] = 135;
				}
				break;
			case STATE_MOVE_OUT:
				sprSide[0] = activeSide;
				sprSide[1] = otherSide;
				sprFrame[0] = (byte) playerStats[otherSide][STAT_ANIMATION];
				sprFrame[1] = (byte) playerStats[activeSide][STAT_ANIMATION];
				sprLimit[0] = 135;
				// The side that moves out travels further, to 176 rather than 135.
				sprLimit[1] = 176;
				for(byte i = 0; i < 2; i++)
				{
					sprX[i] = cardData[1][(4 + activeSide << 1) + i];
					sprY[i] = cardData[1][(activeSide << 1) + sprSide[i] << 1];
					sprH[i] = cardData[1][((activeSide << 1) + sprSide[i] << 1) + 1];
					sprType[i] = 2;
				}
				break;
			case STATE_FREEZE:
			case STATE_FREEZE2:
				board.detachSprite((byte) playerStats[activeSide][STAT_SPRITE]);
				// Only slot 0 gets a limit, so phase 0 places nothing and phase 1 moves a single
				// sprite.
				sprX[0] = MapScene.objectData[playerStats[otherSide][STAT_SPRITE]][0];
				sprX[1] = (short) (MapScene.objectData[playerStats[otherSide][STAT_SPRITE]][1] - 26);
				sprSide[0] = activeSide;
				sprLimit[0] = 135;
		}
		switch(phase)
		{
			case 0:
				// A zero in every slot means nothing is scheduled for that step; the two x values
				// feed one camera move.
				if(sprX[0] > 0 || sprX[1] > 0)
				{
					board.moveTo(sprX[0], sprX[1], false, true, (short) 2);
				}
				for(byte i = 0; i < 2; i++)
				{
					if(sprY[i] > 0 || sprH[i] > 0)
					{
						if(hasMoved[sprSide[i]])
						{
							short y = sprY[i];
							short h = sprH[i];
							sprY[i] = (short) Painter.clampX((byte) playerStats[sprSide[i]][STAT_SPRITE], y, h);
							sprH[i] = (short) Painter.adjustY((byte) playerStats[sprSide[i]][STAT_SPRITE], y, h);
							// When the adjusted position differs from the table, phase stays at 0
							// so the placement is repeated on the next call.
							if(y != sprY[i] || h != sprH[i])
							{
								endPhase = 0;
							}
						}
						board.addSprite((byte) playerStats[sprSide[i]][STAT_SPRITE], sprY[i], sprH[i], sprType[i], (short) 0, sprFrame[i], true, NO_ATTACK, true, true, true);
					}
				}
				break;
			case 1:
				for(byte i = 0; i < 2; i++)
				{
					// Phase 1 sends each placed sprite to its limit with zero y and h; a zero
					// limit skips that slot.
					if(sprLimit[i] > 0)
					{
						board.addSprite((byte) playerStats[sprSide[i]][STAT_SPRITE], (short) 0, (short) 0, sprType[i], sprLimit[i], sprFrame[i], true, NO_ATTACK, true, true, true);
					}
				}
				dirty2 = true;
		}
		if(endPhase != 0)
		{
			phase++;
		}
	}

	public final void adjustStat(byte side, int amount)
	{
		if(playerStats[side][4] == 0 || (GameScreen.instance.difficulty <= 2 && canCapture))
		{
			return;
		}
		byte temp = (byte) (side == 0 ? 1 : 0);
		// Bit 512 on the other side diverts any gain to that side; losses always stay with the
		// given side.
		if(amount > 0 && (playerStats[temp][1] & 512) != 0)
		{
			side = temp;
		}
		// Counts the 20-point boundaries crossed, from the experience before this change; e.g. 35
		// plus 10 gives (15 + 10) / 20 = 1 and newLevel 35 / 20 + 1 = 2.
		int steps = (playerStats[side][STAT_EXP] % 20 + amount) / 20;
		byte newLevel = (byte) (playerStats[side][STAT_EXP] / 20 + steps);
		// Experience is held to 0–80, so 80 / 20 caps the board phase at 4.
		if(playerStats[side][STAT_EXP] + amount >= 80)
		{
			playerStats[side][STAT_EXP] = 80;
		}
		else
		{
			playerStats[side][STAT_EXP] += amount;
		}
		if(playerStats[side][STAT_EXP] < 0)
		{
			playerStats[side][STAT_EXP] = 0;
		}
		// The board phase follows the larger experience of the two sides, e.g. 65 gives phase 3.
		byte maxSide = (byte) playerStats[1][STAT_EXP];
		if(playerStats[0][STAT_EXP] > maxSide)
		{
			maxSide = (byte) playerStats[0][STAT_EXP];
		}
		// This is evaluated before endingActive is set below, so the first level-up loads the
		// label and later ones while it stays set only mark markBuf.
		hasSaves = endingActive && amount > 0 && steps >= 1 && counts[side][newLevel - 2] == NO_DEFEND && counts[side][newLevel - 2 + 3] != 1;
		// Levels 2–4 map to counts slots 0–2, with their use count held three slots later; a slot
		// is unlocked only from NO_DEFEND and only while its count is not 1.
		if(amount > 0 && steps > 0 && newLevel >= 2 && counts[side][newLevel - 2] == NO_DEFEND && counts[side][newLevel - 2 + 3] != 1)
		{
			counts[side][newLevel - 2] = 0;
			counts[side][newLevel - 2 + 3]++;
			if(state != STATE_HELP && state != STATE_EFFECT && state != STATE_ADVISOR)
			{
				animate = autoMode && side == activeSide;
			}
			delayTicks = 0;
			endingActive = true;
			if(hasSaves)
			{
				markBuf[newLevel - 2] = 1;
			}
			if(!hasSaves)
			{
				// One short per level from 14089, so newLevel 2 reads 14089 and newLevel 3 reads
				// 14091.
				reader.seek(14087 + (newLevel - 2 + 1 << 1));
				rightLabel = (Painter.loadString(reader.readShort()).toUpperCase() + " " + Painter.loadString(938).toUpperCase()).toCharArray();
				keyRepeat = GameScreen.loadEntry(4).measureChars(rightLabel, 0, rightLabel.length);
			}
			if(hasSpecial)
			{
				GameUtil.setBit(flagBits, 9, true);
				GameUtil.setBit(flagBits, 12, true);
			}
		}
		board.setPhase((short) (maxSide / 20));
		GameUtil.setBit(flagBits, 8, true);
	}

	private void updateScoreText()
	{
		for(short i = 0; i < 2; i++)
		{
			short value = playerStats[i][STAT_RANK];
			// Pads to two digits, e.g. 7 becomes "07".
			buttonLabels[i] = (new StringBuffer().append(value < 10 ? "0" : "").append(String.valueOf(value)).toString().toCharArray());
		}
	}

	private void updateCounterText()
	{
		hintText = (new StringBuffer().append(countdown < 10 ? "0" : "").append(String.valueOf(countdown)).toString().toCharArray());
		taunting = (byte) Renderer.measureText(hintText, 0, hintText.length);
		// Two pixels wider than the text.
		barWidth = (short) (taunting + 2);
	}

	private void refreshTraits(boolean reset)
	{
		Painter.bufferValues[0] = (short) (action * 3 + 2);
		Painter.bufferValues[1] = 0;
		Painter.skipRecords(reader, 2, 233, 2);
		// Steps back to re-read the last short before where skipRecords leaves the reader.
		reader.seek(reader.position - 2);
		boolean flagA = reader.readShort() != 0;
		Painter.bufferValues[0] = (short) (action * 3 + 1);
		Painter.bufferValues[1] = 0;
		Painter.skipRecords(reader, 2, 233, 2);
		reader.seek(reader.position - 2);
		boolean flagB = reader.readShort() != 0;
		// Slots holding NO_DEFEND are only changed by the debugVisible check; a reset clears only
		// entries that are 1.
		if(!reset && counts[otherSide][0] >= 0)
		{
			if(flagB)
			{
				counts[otherSide][0] = 1;
			}
			else
			{
				counts[otherSide][0] = 0;
			}
		}
		else if(reset && counts[otherSide][0] == 1)
		{
			counts[otherSide][0] = 0;
		}
		if(!reset && counts[otherSide][1] >= 0)
		{
			if(!flagA || action == 8 || action == 31 || action == 44 || action == 45 || action == 9)
			{
				counts[otherSide][1] = 0;
			}
			else
			{
				counts[otherSide][1] = 1;
			}
		}
		else if(reset && counts[otherSide][1] == 1)
		{
			counts[otherSide][1] = 0;
		}
		if(!reset && counts[otherSide][2] >= 0)
		{
			if(!flagA || action == 48 || action == 49 || action == 26)
			{
				counts[otherSide][2] = 0;
			}
			else
			{
				counts[otherSide][2] = 1;
			}
		}
		else if(reset && counts[otherSide][2] == 1)
		{
			counts[otherSide][2] = 0;
		}
		// Bits 1, 2 and 4 of the other side's stat 1 block slots 0, 1 and 2 whatever the action
		// set.
		if ((playerStats[otherSide][1] & 1) != 0 && counts[otherSide][0] > 0)
		{
			counts[otherSide][0] = 0;
		}
		if ((playerStats[otherSide][1] & 2) != 0 && counts[otherSide][1] > 0)
		{
			counts[otherSide][1] = 0;
		}
		if ((playerStats[otherSide][1] & 4) != 0 && counts[otherSide][2] > 0)
		{
			counts[otherSide][2] = 0;
		}
		// This runs last, so it overrides every choice made above.
		if(!debugVisible)
		{
			counts[otherSide][0] = NO_DEFEND;
			counts[otherSide][2] = NO_DEFEND;
			counts[otherSide][1] = NO_DEFEND;
		}
	}

	private void computeLevelIndex()
	{
		if(playerStats[1][4] == 0)
		{
			return;
		}
		// The guard guarantees stats[1][4] is nonzero, so the scan from 7 down to 4 always sets
		// bestRow to 0–3.
		for(byte level = READY_DELAY + 6; level >= READY_DELAY + 3; level--)
		{
			if(playerStats[1][(int) level] != 0)
			{
				bestRow = (byte) (level - (READY_DELAY + 3));
				break;
			}
		}
	}

	private void updateHighlights()
	{
		if ((playerStats[activeSide][4] != 0 || playerStats[0][4] != 0) && (GameScreen.instance.difficulty > 2 || GameScreen.instance.ended))
		{
			actionTable[0][2] = 51;
			actionTable[0][4] = 37;
			actionTable[1][2] = 51;
			actionTable[1][4] = 37;
		}
		else
		{
			actionTable[0][2] = 0;
			actionTable[0][4] = 0;
			actionTable[1][2] = 0;
			actionTable[1][4] = 0;
		}
	}

	private boolean updateSpecialState()
	{
		if((GameScreen.instance.difficulty == 11 || GameScreen.instance.difficulty == 22 || GameScreen.instance.difficulty == 15) && isLow(playerStats[1]) && canCapture)
		{
			active2 = true;
			waiting = true;
		}
		// Both branches write the same six cells, so the table always matches the other side's
		// current health.
		if(isLow(playerStats[otherSide]))
		{
			actionTable[6][1] = 25;
			actionTable[12][5] = 25;
			actionTable[12][6] = 32;
			actionTable[12][7] = 25;
			actionTable[14][1] = 25;
			actionTable[15][1] = 25;
			return true;
		}
		actionTable[6][1] = 17;
		actionTable[12][5] = 16;
		actionTable[12][6] = 36;
		actionTable[12][7] = 5;
		actionTable[14][1] = 16;
		actionTable[15][1] = 17;
		return false;
	}

	private void computeTopRanks()
	{
		MAX_SCREEN_SHAKE[1] = MAX_SCREEN_SHAKE[0] = 0;
		byte best = NO_ATTACK;
		byte second = NO_ATTACK;
		// The queue holds pairs of move key and progress count; keys are read from the last pair
		// backward and offset by 62 to a move index.
		for(byte idx = (byte) (actionQueues[activeSide].size() - 2); idx >= 0; idx -= 2)
		{
			byte value;
			if((value = (byte) (((Byte) actionQueues[activeSide].elementAt(idx)).byteValue() - 62)) > best || best == 0)
			{
				best = second;
				second = value;
			}
		}
		// The larger of the two kept values goes first; barValues[2] onward then hold the label
		// widths.
		if(best > second)
		{
			barValues[0] = best;
			barValues[1] = second;
		}
		else
		{
			barValues[0] = second;
			barValues[1] = best;
		}
		// NO_ATTACK in the first bar means no move is queued.
		if(barValues[0] == NO_ATTACK)
		{
			hasSpecial = false;
			GameUtil.setBit(flagBits, 7, true);
			GameUtil.setBit(flagBits, 1, true);
		}
		else 
		{
			hasSpecial = true;
			GameUtil.setBit(flagBits, 9, true);
			GameUtil.setBit(flagBits, 12, true);
			canCast = !isHealthy(playerStats[otherSide]) && playerStats[activeSide][STAT_ATTACK_MOVE] != -1;
			for(byte idx = 0; idx < labelLines.length; idx++)
			{
				if(barValues[idx] != NO_ATTACK)
				{
						if(canCast)
						{
							labelLines[idx] = Painter.getHelpText((byte) playerStats[activeSide][STAT_ATTACK_MOVE]).toUpperCase().toCharArray();
						}
						else
						{
							labelLines[idx] = Painter.getLabelText((byte) barValues[idx]).toUpperCase().toCharArray();
						}
						GameVars.setBaseImage(0, 6);
						barValues[idx + 2] = Renderer.measureText(labelLines[idx], 0, labelLines[idx].length);
				}
			}
		}
		if(!isPaused2 || dirty)
		{
			Painter.loadSlotData();
		}
	}

	private byte chooseMove(byte side, byte target, boolean allowAdd)
	{
		byte chosen = NO_ATTACK;
		// The move table at 7502 starts with its move count.
		GameScreen.bitReader.seek(7502);
		short count = GameScreen.bitReader.readShort();
		for(byte i = 0; i < count; i++)
		{
			if(i == 12 && aiLevel == 5)
			{
				continue;
			}
			Painter.bufferValues[0] = i;
			Painter.bufferValues[1] = 0;
			Painter.skipRecords(GameScreen.bitReader, 1, 7502, 2);
			GameScreen.bitReader.seek(GameScreen.bitReader.position - 2);
			short expected = GameScreen.bitReader.readShort();
			Painter.bufferValues[0] = (short) (i + 62);
			Painter.skipRecords(reader, 1, 975, 1);
			byte level = reader.readByte();
			// && binds tighter than ||: the level-table limit applies only to side 0, and the
			// skill limit is waived at skill 8.
			if(i >= GameScreen.levelTable[GameScreen.flags2][READY_DELAY + 2] && side != 1 || level > playerStats[side][STAT_AI_SKILL]  && playerStats[side][STAT_AI_SKILL] != 8)
			{
				continue;
			}
			byte value = 0;
			Byte key = new Byte((byte) (i + 62));
			byte index;
			if((index = (byte) actionQueues[side].indexOf(key)) != -1)
			{
				value = (Byte) actionQueues[side].elementAt(index + READY_DELAY);
			}
			Painter.bufferValues[0] = i;
			Painter.bufferValues[1] = value;
			Painter.skipRecords(GameScreen.bitReader, 1, 7502, 2);
			if(target == GameScreen.bitReader.readByte())
			{
				byte next;
				// A move fires when its step count reaches the expected value; that clears every
				// queue entry and bar and ends the scan.
				if((next = (byte) (value + 1)) == expected)
				{
					chosen = (byte) (i + 62);
					lastHp = -1;
					active = false;
					chosenSlot = 4;
					lastIndex = -1;
					actionQueues[side].removeAllElements();
					for(byte j = 0; j < barValues.length; j++)
					{
						barValues[j] = -1;
					}
					break;
				}
				if(index != -1 && allowAdd)
				{
					actionQueues[side].setElementAt(new Byte(next), index + READY_DELAY);
				}
				else if(allowAdd)
				{
					Painter.bufferValues[0] = (short) (i + 62);
					Painter.skipRecords(reader, 1, 975, 1);
					// A new move is queued only if its cost is within the reaction stat plus
					// READY_DELAY.
					if(reader.readByte() <= playerStats[side][STAT_AI_REACT] + READY_DELAY)
					{
						actionQueues[side].addElement(new Byte((byte) (i + 62)));
						actionQueues[side].addElement(new Byte(next));
						continue;
					}
					continue;
				}
				continue;
			}
			if(index != NO_ATTACK && allowAdd)
			{
				Painter.bufferValues[0] = (short) (i + 62);
				Painter.skipRecords(reader, 1, 975, 1);
				byte cost = reader.readByte();
				Painter.bufferValues[0] = i;
				Painter.bufferValues[1] = 0;
				Painter.skipRecords(GameScreen.bitReader, 1, 7502, 2);
				if(target == GameScreen.bitReader.readByte() && cost <= (playerStats[side][STAT_AI_REACT]) + 1)
				{
					actionQueues[side].setElementAt(new Byte(value), index + 1);
					continue;
				}
				if (allowAdd)
				{
					// Removing twice at the same index drops both the key and its count.
					actionQueues[side].removeElementAt(index);
					actionQueues[side].removeElementAt(index);
					continue;
				}
			}
		}
		if(chosen >= 0)
		{
			if(!isHealthy(playerStats[otherSide]) && playerStats[activeSide][STAT_ATTACK_MOVE] != -1)
			{
				hasMoved2 = true;
				GameScreen.colorsChanged = true;
				attacking = false;
				finished = true;
				if(autoMode)
				{
					meterLevel++;
				}
			}
			// The per-move gain sits at 14097 + the move index and is worth five experience per
			// point.
			reader.seek(chosen + 14095 - 62 + 2);
			adjustStat(side, reader.readByte() * 5);
			if(hasMoved2)
			{
				adjustStat(side, EXP_GAIN);
			}
		}
		return chosen;
	}

	private void tryAcquireItem()
	{
		if(GameScreen.instance.ended && playerStats[0][STAT_SPRITE] != 1)
		{
			return;
		}
		// One short per sprite from 13338; -1 means the sprite grants no item.
		reader.seek(13336 + (playerStats[otherSide][STAT_SPRITE] + 1 << 1));
		short itemId;
		// The bit in boardBytes makes each item grantable only once.
		if((itemId = reader.readShort()) != -1 && !GameUtil.isCodeSet(GameScreen.boardBytes, itemId))
		{
			GameUtil.setBit(GameScreen.boardBytes, itemId, true);
			charges++;
			lastPicked = (byte) itemId;
			if(aiLevel == 3)
			{
				for(byte i = 0; i < SLOT_COUNT; i++)
				{
					// A -1 marks a free slot; with all three slots full the item is still granted
					// but not recorded here.
					if(chosenCodes[(int) i] == -1)
					{
						chosenCodes[(int) i] = (byte) itemId;
						break;
					}
				}
			}
			if(playerStats[activeSide][STAT_ATTACK_MOVE] == -1)
			{
				playerStats[activeSide][STAT_ATTACK_MOVE] = (short) (GameScreen.lastCommand = (byte) itemId);
			}
		}
	}

	private String describeSetting(byte code)
	{
		int index = 0;
		String result = "";
		switch(code)
		{
			// The second player's entries pick row 1 and share the first player's text.
			case 10:
				index = 1;
			case 4:
				result = " :  " + Integer.toString(playerStats[index][2]);
				break;
			case 11:
				index = 1;
			case 5:
				result = " :  " + Integer.toString(playerStats[index][STAT_AI_REACT]);
				break;
			case 12:
				index = 1;
			case 6:
				result = " :  " + Integer.toString(playerStats[index][STAT_EXP]);
				break;
			case 19:
				result = " :  " + (debugVisible ? "On" : "Off");
				break;
			case 21:
			case 22:
			case 23:
			case 24:
				// Codes 21–24 show the hints for stats[0][4] to stats[0][7].
				int slot = code - 21 + 4;
				result = " : " + Painter.getHintText((byte) playerStats[0][slot]);
				break;
			case 26:
				result = " :  " + (altMode ? "Yes" : "No");
		}
		return result;
	}
}
