import java.util.Vector;

public final class Popup {
	public static byte state;
	public byte kickoff;
	public byte action;
	private byte cycle;

	public static ByteStream reader;

	private int frameIndex;
	private boolean firstTurn;
	private boolean finished;
	public static boolean finished2;
	public byte activeSide;
	public byte otherSide;

	public boolean bonusActive;
	public boolean waiting;
	private boolean moveActive = false;
	private byte actionCount;

	private byte[] barIndex;
	public boolean acceptInput = true;
	public boolean hasSpecial = false;
	public byte[] flagBits;
	public static int[] barValues;

	public short[][] playerStats; // [0]=object index, [1]=status bits,
									// [2]=hp, [3]=max hp, [9]=max power,
									// [10]=power
	public short[][] enemyStats;
	public Vector[] actionQueues;
	public boolean[] hasMoved;
	public boolean[] hasAction;
	public byte drawPoints;
	public byte[][] counts;
	public static int frameCounter;
	public Slot buttonA = null;
	public byte aiLevel = -1;
	public boolean autoMode;
	private int countdown;
	public MapScene board;
	public boolean active3 = true;
	private char[] buffer;
	private char[][] cachedLabels;
	private char[] nameChars;
	public static int animX;
	public int height;
	private int animPos;
	private int comboCount = 0;
	public short arenaRight;
	private int cursorY = 0;
	private short storedValue;
	private static int[] pairValues = {0, 0};

	/**
	 * Places the popup text beside one actor and sets moveActive. The x position is clamped so the
	 * text stays inside the board, and the y position never goes above 30.
	 */
	private void computeLayout() {
		byte p0stat0 = (byte) playerStats[activeSide][0];
		byte p1stat0 = (byte) playerStats[otherSide][0];

		// In these states the two actors' roles are swapped, so x follows the active side's object
		// and y follows the other side's object.
		if (state == 24 || state == 23
				|| (state >= 37 && state <= 40)
				|| state == 55) {
			byte temp = p0stat0;
			p0stat0 = p1stat0;
			p1stat0 = temp;
		}

		// Object 1 puts the text 30 px to the left of its x; any other object puts it 10 px to the
		// right.
		comboCount = board.x + MapScene.objectData[p1stat0][0] - board.scroll[0] + (p1stat0 == 1 ? -30 : 10);
		int textWidth = GameScreen.loadEntry(8).charsWidth(buffer, 0, buffer.length);
		if (comboCount < board.x + 1) {
			comboCount = board.x + 1;
		} else if (textWidth + comboCount > board.width + board.x) {
			comboCount = board.x + board.width - textWidth - 1;
		}

		cursorY = MapScene.objectData[p0stat0][1] - 26 + board.y - board.scroll[1] - 5;
		if (cursorY < 25 + 5) {
			cursorY = 30;
		}

		moveActive = true;
	}

	/**
	 * Ends the current turn and opens the next. Everything before the side swap at autoMode still
	 * refers to the side that just acted.
	 */
	private void advanceTurn(byte eventType) {
		active3 = true;
		frameIndex = 0;
		animPos = 0;

		// Reset arrow sprites
		if (!autoMode) {
			Hud.updateSpecialSprite(-1);
			for (byte i = 0; i < Hud.arrowSprites.length; i++) {
				if (Hud.arrowSprites[i] != null) {
					Hud.arrowSprites[i] = SpriteCache.release(Hud.arrowSprites[i].index);
				}
			}
		} else {
			for (byte i = 0; i < barValues.length; i++) {
				barValues[i] = -1;
			}
		}

		// Reset buttons
		for (byte i = 0; i < Hud.buttonLayout.length; i++) {
			Hud.buttonLayout[i][0] = -1;
			Hud.buttonLayout[i][1] = -1;
			if (Hud.buttonSprites[i] != null) {
				Hud.buttonSprites[i] = SpriteCache.release(Hud.buttonSprites[i].index);
			}
		}
		Hud.syncSlots();

		// Setting options 27 and 28 makes this block run only once. If the other side has no
		// counts left, the method returns before the sides are swapped.
		if (GameScreen.hasOption((byte) 26)
				&& (!GameScreen.hasOption((byte) 27) || !GameScreen.hasOption((byte) 28))) {
			GameScreen.setOption((byte) 27, true);
			GameScreen.setOption((byte) 28, true);
			finished2 = true;
			if (counts[otherSide][0] == 0 && counts[otherSide][1] == 0 && counts[otherSide][2] == 0) {
				Hud.showScreen(31);
				return;
			}
			Hud.showScreen(30);
		}

		// Advance turn
		autoMode = !autoMode;
		byte temp = activeSide;
		activeSide = otherSide;
		otherSide = temp;

		updateHighlights();
		updateSpecialState();
		finished = false;
		if (!GameScreen.hasOption((byte) 17) && !GameScreen.hasOption((byte) 16)) {
			Hud.showScreen(19);
			GameScreen.setOption((byte) 16, true);
			Hud.ensureSlotImage();
			refreshTraits(false);
			Hud.refreshEquipSprites();
		}

		acceptInput = true;
		actionCount = 0;

		// Count down status durations
		int statusChanged = 0;
		for (byte i = 0; i < 2; i++) {
			actionQueues[i].removeAllElements();

			// Player side
			if ((playerStats[i][1] & 0x20) != 0) {
				// Bits 0x1e0 hold the remaining duration as a run of bits starting at 0x20.
				// Shifting right by one and masking drops the top bit of the run: 0x1e0 -> 0xe0 ->
				// 0x60 -> 0x20 -> 0. Bits outside 0x1e0 are kept.
				int mask = playerStats[i][1] & 0x1e0;
				playerStats[i][1] &= (mask >> 1) | (~0x1e0);
				// The status ends only when 0x20 itself clears.
				if ((playerStats[i][1] & 0x20) == 0) {
					statusChanged = 1;
					if ((playerStats[activeSide][1] & 0x800) != 0) {
						barIndex[i] = 3;
					} else {
						barIndex[i] = 0;
					}
				}
			}
			if (i == activeSide && (playerStats[i][1] & 0x800) != 0) {
				playerStats[i][1] &= ~0x800;
				statusChanged = 1;
				if ((playerStats[i][1] & 0x20) != 0) {
					barIndex[i] = 2;
				} else {
					barIndex[i] = 0;
				}
			}

			// Enemy side
			if (aiLevel == 1) {
				if ((enemyStats[i][1] & 0x20) != 0) {
					int mask = enemyStats[i][1] & 0x1e0;
					enemyStats[i][1] &= (mask >> 1) | (~0x1e0);
					if ((enemyStats[i][1] & 0x20) == 0) {
						statusChanged = 1;
						if ((enemyStats[activeSide][1] & 0x800) != 0) {
							barIndex[i] = 3;
						} else {
							barIndex[i] = 0;
						}
					}
				}
				if (i == activeSide && (enemyStats[i][1] & 0x800) != 0) {
					enemyStats[i][1] &= ~0x800;
					statusChanged = 1;
					if ((enemyStats[i][1] & 0x20) != 0) {
						barIndex[i] = 2;
					} else {
						barIndex[i] = 0;
					}
				}
			}
		}

		// Release button sprites 2 and 3 once their statuses have expired
		if (statusChanged != 0) {
			if (((playerStats[activeSide][1] & 0x20) == 0) && ((playerStats[otherSide][1] & 0x20) == 0)) {
				if (GameScreen.instance.buttonSprites[2] != null) {
					if (!(aiLevel == 1 && aiLevel == 1 && ((enemyStats[activeSide][1] & 0x20) != 0 || (enemyStats[otherSide][1] & 0x20) != 0))) {
						GameScreen.instance.buttonSprites[2] = SpriteCache.release(GameScreen.instance.buttonSprites[2].index);
					}
				}
			}
			if (((playerStats[activeSide][1] & 0x800) == 0) && ((playerStats[otherSide][1] & 0x800) == 0)) {
				if (GameScreen.instance.buttonSprites[3] != null) {
					if (!(aiLevel == 1 && aiLevel == 1 && ((enemyStats[activeSide][1] & 0x800) != 0 || (enemyStats[otherSide][1] & 0x800) != 0))) {
						GameScreen.instance.buttonSprites[3] = SpriteCache.release(GameScreen.instance.buttonSprites[3].index);
					}
				}
			}
		}

		// Power refills from max power every turn. Flag 8 halves it with integer division, so a
		// max of 15 gives 7.
		playerStats[activeSide][10] = playerStats[activeSide][9];

		// Process power-related status flags
		if ((playerStats[activeSide][1] & 8) != 0) {
			// Flag 0x10 extends flag 8 by one turn: the first turn clears 0x10 and the next turn
			// clears 8. Flags 0x400 and 0x200 work the same way.
			if ((playerStats[activeSide][1] & 0x10) != 0) {
				playerStats[activeSide][1] &= ~0x10;
			} else {
				playerStats[activeSide][1] &= ~8;
			}
			playerStats[activeSide][10] /= 2;
		}
		if ((playerStats[activeSide][1] & 0x200) != 0) {
			if ((playerStats[activeSide][1] & 0x400) != 0) {
				playerStats[activeSide][1] &= ~0x400;
			} else {
				playerStats[activeSide][1] &= ~0x200;
			}
		}

		// Clear status flags 0x4, 0x2, 0x1
		playerStats[activeSide][1] &= ~4;
		playerStats[activeSide][1] &= ~2;
		playerStats[activeSide][1] &= ~1;

		if (GameScreen.hasOption((byte) 17)
				&& !GameScreen.hasOption((byte) 29)) {
			setState(19);
		}

		if (!autoMode) {
			if (buttonA == null) {
				buttonA = SpriteCache.loadByKey((short) 10247, 1);
			}
			if (!autoMode) {
				// The last arrow sprite is never loaded here.
				for (byte i = 0; i < Hud.arrowSprites.length - 1; i++) {
					if (Hud.arrowSprites[i] == null) {
						switch (i) {
						case 0:
							Hud.bufferValues[0] = 42;
							break;
						case 1:
							Hud.bufferValues[0] = 46;
							break;
						case 2:
							Hud.bufferValues[0] = 44;
							break;
						}
						// bufferValues[0] is set before the records are skipped, and reader must
						// be positioned before readShort returns the sprite key.
						Hud.skipRecords(reader, 2, 1054, 1);
						Hud.arrowSprites[i] = SpriteCache.loadByKey(reader.readShort(), 1);
					}
				}
			}
		} else if (buttonA != null) {
			buttonA = SpriteCache.release(buttonA.index);
		}

		// Update flag bits
		GameUtil.setBit(flagBits, 7, true);
		GameUtil.setBit(flagBits, 1, true);
		hasSpecial = false;
		GameUtil.setBit(flagBits, 9, false);
		GameUtil.setBit(flagBits, 12, false);

		if (eventType == 24) {
			bonusActive = true;
			animX = (height >> 1) + 2;
		}

		// Enemy regen
		if (aiLevel == 1) {
			// Regeneration is max/20 with integer division, capped at max. A max of 95 gives +4,
			// and a max below 20 gives nothing.
			enemyStats[activeSide][2] += enemyStats[activeSide][3] / 20;
			if (enemyStats[activeSide][2] > enemyStats[activeSide][3]) {
				enemyStats[activeSide][2] = enemyStats[activeSide][3];
			}
		}

		// Decide how the new turn opens
		if ((hasMoved[activeSide] && (aiLevel == 5))
				|| ((drawPoints == 9 || drawPoints == 7) && !bonusActive)) {
			kickoff = 0;
			firstTurn = true;
		} else if (drawPoints == 8 && !bonusActive) {
			this.board.linkSprites((byte) playerStats[activeSide][0], (byte) playerStats[otherSide][0], (short) 174, false, (short)0, (short)0);
		} else if (eventType != 24) {
			bonusActive = false;
			firstTurn = true;
			if (hasAction[activeSide]) {
				this.board.spawnEffect((byte) playerStats[activeSide][0], (short)0, (short)0, (byte)0, (short) 67, (byte)0, true,
						(byte)-1, true, false, true);
				hasAction[activeSide] = false;
			}
		} else {
			switch (action) {
			case 31:
			case 44:
				setState(16);
				break;
			case 8:
			case 45:
				setState(17);
				break;
			default:
				if (hasAction[otherSide]) {
					switch (action) {
					case 16:
					case 11:
					case 14:
					case 24:
					case 30:
					case 34:
						if (hasMoved[otherSide]) {
							setState(15);
						} else {
							setState(14);
						}
						break;
					default:
						setState(61);
						break;
					}
				} else {
					setState(61);
				}
				break;
			}
		}

		// Called again because the setState calls above may have changed the state.
		updateSpecialState();
		if (autoMode) {
			cycle++;
			// countdown is decremented on every auto turn, whatever aiLevel is, because it is the
			// first operand.
			if (--countdown <= 0 && aiLevel == 4) {
				if (playerStats[1][14] >= playerStats[0][14]) {
					setState(48);
				} else {
					setState(47);
				}
			}
			updateCounterText();
		}
		Hud.cursorPosition = 2808;
		Hud.blockIndex = 0;
		action = -1;
	}

}
