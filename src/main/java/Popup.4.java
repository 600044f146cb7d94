import java.util.Vector;

public final class Popup {

	public static boolean open;

	private char[] textBuffer;

	private boolean counting;

	public boolean attacking;

	private int counter;

	public boolean dirty2;

	public boolean active2;

	public Board board;

	private byte[] minPositions;

	private byte[] dataBytes;

	private byte cursorIndex;

	private byte[] keyMap;

	public boolean waiting;

	private Vector eventQueue;

	public static DataReader reader;

	public static boolean finished2;

	private static boolean exitRequested;

	private int barY2;

	public boolean needBars = true;

	public char[][] labelLines;

	private boolean canCast = false;

	public boolean cursorMode;

	public byte charges;

	private boolean blinkOn = true;

	// milliseconds since the cursor blink last toggled
	private int blinkTimer = 0;

	private char[][] cachedLabels;

	private ResourceHandle buttonE = null, buttonF = null;

	public ResourceHandle buttonJ = null;

	public byte[] flagBits;

	public byte aiLevel = (byte) -1;

	public boolean autoMode;

	public byte activeSide, otherSide;

	public short[][] playerStats;

	public boolean[] hasAction;

	// a value to add to stat bars every loop
	private byte[] dirs;

	private boolean isCountingOut;

	private boolean gotPoints;

	private int frameTimer;

	private boolean isRunning;

	private byte strikeType;

	private int maxTimer = 1000;

	private static boolean scoreReached = false;

	public static byte state;

	private byte lastResult;

	public byte kickoff;

	public static int[] barValues;

	public Sprite dialog;

	public byte hit;

	private boolean hasReferee;

	public byte[] crowdSeed;

	private boolean trackBonusStats;

	private byte[] cachedTable;

	// picks an index based on value table
	private int pickWeightedIndex() {
		byte roll = (byte)MathUtil.randomRange(1, 100);
		int cum = 0;
		// Walks the cumulative weights until they cover the roll, e.g. table {30, 50, 20} with
		// roll 45 gives 30, then 80, so index 1. Returns -1 when the weights sum below the roll.
		for (byte index = 0; index < cachedTable.length; ++index) {
			cum += cachedTable[index];

			if (cum >= roll) {
				return index;
			}
		}

		return -1;
	}

	private void updateTurn(int keys) {
		if (board.hasPendingUpdates()) {
			return;
		}

		// neither side has two points yet: the bars run on a timer
		if (playerStats[otherSide][13] < 2 && playerStats[activeSide][13] < 2 && kickoff >= 2) {
			frameTimer += Core.frameDelta;
			maxTimer += Core.frameDelta;

			// One-shot: shows the first count and skips this frame's bar update.
			if (hasReferee) {
				if (counting) {
					Board.overlay = new Overlay((short) 10308);
					Board.overlay.start(0, false, true);
					board.queueAnimation((byte)24, (short)0, (short)0, (byte)0, (short)8, (byte)0, false, (byte)-1, true, false, true);
				} else {
					board.setText("1", (byte)2);
					board.elapsed = 1000;
				}

				hasReferee = false;
				return;
			}

			// maxTimer is zeroed when a point is scored, so input and bar movement pause for 1000
			// ms after each point.
			if (maxTimer < 1000) {
				return;
			}

			if (!isRunning && (keys & 0x10000) != 0) {
				needBars = true;
				isRunning = true;
				Core.setBit(flagBits, 3, true);
				Core.setBit(flagBits, 7, true);

				// determines result of next attack roll
				if (!Game.hasOption((byte)44) && Game.hasOption((byte)43)) {
					Game.setOption((byte)44, true);
					// The strike target sits 10 below where side 0's bar stopped, e.g. 30 gives
					// 20, and never goes below 0.
					strikeType = (byte)(playerStats[0][12] - 10);

					if (strikeType < 0) {
						strikeType = 0;
					}
				} else if (1 == activeSide) {
					// The first argument is a percentage, e.g. 40 of 80 gives 50.
					strikeType = GameData.pickWeightedIndex(100 * playerStats[1][2] / playerStats[1][3], playerStats[1][13] + playerStats[0][13]);
				} else {
					strikeType = GameData.rollWeightedIndex(2919);
				}

				if (!autoMode && playerStats[0][12] == 54 && aiLevel == 1) {
					setState(54);
					return;
				}
			}

			// Bars move in steps only after more than 90 ms have gathered, not every frame.
			if (frameTimer > 90) {
				if (isRunning) {
					Game.needsRepaint = true;

					// if round ended
					if (strikeType == playerStats[1][12]) {
						if (autoMode && strikeType == 54 && aiLevel == 1) {
							setState(54);
							return;
						}

						isRunning = false;
						needBars = true;
						Core.setBit(flagBits, 3, true);
						Core.setBit(flagBits, 7, true);

						// the side closer to 54 scores the point
						if (MathUtil.abs(playerStats[activeSide][12] - 54) <= MathUtil.abs(playerStats[otherSide][12] - 54)) {
							++playerStats[activeSide][13];
						} else {
							++playerStats[otherSide][13];
						}

						playerStats[0][12] = 0;
						playerStats[1][12] = 0;

						needBars = true;
						maxTimer = 0;

						if (!Game.hasOption((byte)45) && Game.hasOption((byte)44)) {
							Game.setOption((byte)45, true);
							GameData.showScreen(53);
						}

						if (isCountingOut) {
							switch (playerStats[otherSide][13] + playerStats[activeSide][13]) {
							case 1:
								if (counting) {
									Board.overlay = new Overlay((short) 10308);
									Board.overlay.start(0, false, true);
									board.queueAnimation((byte)24, (short)0, (short)0, (byte)0, (short)8, (byte)0, false, (byte)-1, true, false, true);
								} else {
									board.setText("1", (byte)2);
									board.elapsed = 1000;
								}
								break;

							case 2:
								if (counting) {
									Board.overlay.start(1, false, true);
									board.queueAnimation((byte)24, (short)0, (short)0, (byte)0, (short)8, (byte)0, false, (byte)-1, true, false, true);
								} else {
									board.setText("2", (byte)2);
									board.elapsed = 1000;
								}
								break;
							}
						}

						Game.needsRepaint = true;
						Board.needsRedraw = true;
					}

					// if round not ended
					else {
						playerStats[1][12] += dirs[1];

						// Clamping to strikeType on an upward move makes the equality test above
						// match on the next tick; without it the bar could step past the target
						// and wrap at 54.
						if (strikeType <= playerStats[1][12] && dirs[1] > 0) {
							playerStats[1][12] = (short)strikeType;
						} else if (playerStats[1][12] > 54) {
							playerStats[1][12] = 0;
						}
					}
				} else {
					// Side 0's bar climbs by dirs[0] and is capped at 54, then drops to 0 on the
					// following tick, e.g. 50 + 6 gives 54, then 0.
					if (playerStats[0][12] + dirs[0] < 54) {
						playerStats[0][12] += dirs[0];
					} else if (playerStats[0][12] == 54) {
						playerStats[0][12] = 0;
					} else if (playerStats[0][12] + dirs[0] >= 54) {
						playerStats[0][12] = 54;
					}

					Game.needsRepaint = true;
				}

				frameTimer = 0;
			}
			return;
		}

		// The flag keeps the increment of stat 14 to once per set.
		if (playerStats[activeSide][13] >= 2 && scoreReached == false) {
			++playerStats[activeSide][14];
			scoreReached = true;

			if ((aiLevel == 2 || aiLevel == 4) && (playerStats[otherSide][13] >= 2 || playerStats[activeSide][13] >= 2)) {
				updateScoreText();
				Core.setBit(flagBits, 3, true);
			}

			needBars = true;
		}

		reader.seek(14112);

		// if next scene entry reached
		if (reader.readShort() > kickoff) {
			GameData.bufferValues[0] = (short) kickoff;
			GameData.bufferValues[1] = (short) 0;
			GameData.skipRecords(reader, 2, 14112, 2);

			short winStatus = reader.readShort();
			short teamStatus = reader.readShort();
			short it = reader.readShort();

			// A status of -1 matches anything. Actions 0 and 5 touch the overlay, so they only run
			// when counting is set; the others run either way.
			if ((winStatus == -1 || winStatus == 0 && isCountingOut || winStatus == 1 && (!isCountingOut && hasAction[otherSide]) || winStatus == 2 && !hasAction[otherSide] || winStatus == 3 && hasAction[otherSide] || winStatus == 4 && !isCountingOut || winStatus == 5 && gotPoints && isCountingOut) && (teamStatus == -1 || teamStatus == 0 && playerStats[otherSide][13] > playerStats[activeSide][13] || teamStatus == 1 && playerStats[otherSide][13] < playerStats[activeSide][13]) && (counting || (it != 0 && it != 5))) {
				switch (it) {
				case 0:
					// Java evaluates arguments left to right, so the four reads consume the
					// record's next shorts in this order; reordering the arguments changes which
					// field lands where.
					board.queueAnimation((byte)24, reader.readShort(), reader.readShort(), (byte)0, reader.readShort(), (byte)reader.readShort(), false, (byte)-1, true, true, false);
					break;

				case 1:
					short nextScene = 60;

					if (isCountingOut) {
						if (hit == 1) {
							nextScene = 64;
						}
					}
					else {
						if (hasAction[otherSide]) {
							GameData.bufferValues[0] = 138;
						} else {
							GameData.bufferValues[0] = 141;
						}

						GameData.bufferValues[1] = (short) hit;
						// This second lookup moves the reader away from the scene table; the
						// default scene is 60, or 64 when counting out with hit 1.
						GameData.skipRecords(reader, 2, 233, 2);
						nextScene = reader.readShort();
					}

					board.linkSprites((byte)playerStats[activeSide][0], (byte)playerStats[otherSide][0], nextScene, false, (short)0, (short)0);
					break;

				case 2: // count 1
				case 3: // count 2
				case 4: // count 3
					if (counting) {
						if (Board.overlay == null) {
							Board.overlay = new Overlay((short) 10308);
						}

						// Actions 2 to 4 map to overlay frames 0 to 2 and to the texts "1" to "3";
						// the sound plays only on the last count.
						Board.overlay.start(0 + (it - 2), false, true);
						board.queueAnimation((byte)24, (short)0, (short)0, (byte)0, (short)8, (byte)0, false, (byte)-1, true, false, true);
					}

					// version that just changes text
					else {
						board.setText(String.valueOf((0 + (it - 2)) + 1), (byte)2);
						board.elapsed = 1000;
					}

					if (it == 4 && Sound.musicEnabled) {
						Sound.play((short)6148, false);
					}
					break;

				case 5:
					if (Board.overlay != null) {
						Board.overlay = Board.overlay.release();
					}
					break;

				case 6:
					board.detachSprite((byte)playerStats[activeSide][0]);

					if (!hasAction[otherSide]) {
						board.queueAnimation((byte)playerStats[activeSide][0], (short)0, (short)0, (byte)0, (short)135, (byte)0, true, (byte)-1, true, false, true);
						board.queueAnimation((byte)playerStats[otherSide][0], (short)0, (short)0, (byte)0, (short)100, (byte)0, true, (byte)-1, true, false, true);
					} else if (isCountingOut) {
						board.queueAnimation((byte)playerStats[activeSide][0], (short)0, (short)0, (byte)0, (short)67, (byte)0, true, (byte)-1, true, false, true);
					}

					break;
				}

				if (aiLevel == 2 || aiLevel == 4) {
					updateScoreText();
				}

				Game.needsRepaint = true;
				Board.needsRedraw = true;
			}
		}

		// no scene entries left: the match is over
		else {
			maxTimer = 1000;

			if (buttonE != null) {
				buttonE = Resources.release(buttonE.index);
			}

			if (buttonF != null) {
				buttonF = Resources.release(buttonF.index);
			}

			if (buttonJ != null) {
				buttonJ = Resources.release(buttonJ.index);
			}

			if (playerStats[otherSide][13] > playerStats[activeSide][13]) {
				adjustStat(otherSide, 15);

				if (!autoMode) {
					if (trackBonusStats) {
						GameData.updateStatCounters((byte)10, (byte)1);
					}

					if (crowdSeed[4] == 0) {
						GameData.updateStatCounters((byte)4, (byte)1);
					} else {
						GameData.updateStatCounters((byte)5, (byte)1);
					}
				}

				attacking = true;
				Core.setBit(flagBits, 7, true);
				setState(19);
			} else {
				Game.colorsChanged = true;

				if (activeSide == 0 && autoMode) {
					if (playerStats[activeSide][13] == 2 && playerStats[otherSide][13] == 0) {
						GameData.updateStatCounters((byte)8, (byte)1);
					}

					if (trackBonusStats) {
						GameData.updateStatCounters((byte)12, (byte)3);
					}
				}

				// States 47 and 48 end the match, unless aiLevel is 4, or aiLevel is 2 with stat
				// 14 at most 1; then play continues at state 19.
				if (aiLevel != 4 && (aiLevel != 2 || playerStats[activeSide][14] > 1)) {
					if (activeSide == 0) {
						setState(47);
					} else {
						setState(48);
					}
				} else {
					gotPoints = false;

					if (aiLevel == 2) {
						// aiLevel 2 restores the other side fully; otherwise it gains a third of
						// its maximum, e.g. 90 gives 30, clamped below.
						playerStats[otherSide][2] = playerStats[otherSide][3];
					} else {
						playerStats[otherSide][2] += (short)(playerStats[otherSide][3] / 3);
					}

					for (byte index = 0; index < 2; ++index) {
						if (playerStats[index][2] > playerStats[index][3]) {
							playerStats[index][2] = playerStats[index][3];
						}
					}

					Core.setBit(flagBits, 7, true);
					setState(19);
				}

				if (Sound.musicEnabled) {
					Sound.play((short)6149, false);
				}
			}
		}

		// Only calls that reach the scene table advance kickoff; the timed-bar returns above leave
		// it unchanged.
		++kickoff;
	}

	/**
	 * checks for any game events received by the screen
	 *
	 * @param keys Bitfield of keys pressed
	 */
	private void handleKeyInput(int keys) {
		boolean needUpdate = false;
		boolean oppositeSide = false;
		byte keyDelta = 1;
		byte offsetDelta = 0;

		// 0 or 1, choosing which half of the paired position arrays this input updates.
		byte useSpecial = (byte)(cursorMode ? 1 : 0);

		blinkTimer += Core.frameDelta;

		if (blinkTimer >= 500) {
			blinkOn = !blinkOn;
			blinkTimer = 0;
			Game.needsRepaint = true;
		}

		if (cursorMode && (keys & 0x10000) != 0) {
			// Selects the (cursorIndex + 1)-th eligible index of 18. When playerStats[0][0] is 1,
			// eligible means its bit is set in boardBytes; otherwise only the stored index is
			// eligible.
			byte disarmDepth = (byte)(cursorIndex + 1);

			for (byte index = 0; index < 18; ++index) {
				if (playerStats[0][0] == 1 ? Core.getBit(Game.boardBytes, index) : index == playerStats[0][8]) {
					if (--disarmDepth == 0) {
						playerStats[0][8] = Game.lastCommand = index;
					}

					// updates text (if used)
					if (canCast) {
						labelLines[0] = labelLines[1] = GameData.getHelpText((byte)playerStats[activeSide][8]).toUpperCase().toCharArray();
						Sprite.setBaseImage(0, 6);
						barValues[2] = barValues[3] = TextRenderer.measureText(labelLines[0], 0, labelLines[0].length);
					}
				}
			}

			Game.needsRepaint = true;
		}
		else if ((!cursorMode && (keys & 0x8000) != 0) || (cursorMode && (keys & 0x2000) != 0)) {
			cursorMode = !cursorMode;
			// Button state 7 only in cursor mode with more than one choice, otherwise 8.
			Game.buttonStates[1] = ((cursorMode && (playerStats[0][0] == 1 ? charges : (byte)1) > 1) ? (byte)7 : (byte)8);
			Game.needsRepaint = true;
		}
		else if ((keys & 0x20000) != 0 || (keys & 2) != 0 || (keys & 0x40000) != 0 || (keys & 0x100000) != 0 || (keys & 0x80000) != 0) {
			if (Game.hasOption((byte)15) && lastResult != 63) {
				GameData.showScreen(21);
				Game.setOption((byte)15, false);
			}

			// allows popup to be destroyed
			keyMap = null;
			minPositions = null;
			dataBytes = null;
			cachedLabels = null;

			for (int index = 0; index < 13; ++index) {
				Core.setBit(flagBits, index, true);
			}

			Game.forceRedraw2 = true;

			// if releasing this sprite
			int index = 1;

			// the queue holds id/sprite pairs; frees sprites whose id is not in the button layout
			for (int count = eventQueue.size(), index23 = 0; index23 < count; ++index23) {
				if (index23 % 2 == 0) {
					index = 1;

					for (int index3 = 0; index3 < GameData.buttonLayout.length; ++index3) {
						if (GameData.buttonLayout[index3][0] == ((Byte)eventQueue.elementAt(0)).byteValue()) {
							index = 0;
							break;
						}
					}
				} else if (index23 % 2 == 1) {
					if (index != 0) {
						Resources.release(((ResourceHandle) eventQueue.elementAt(0)).index);
						eventQueue.setElementAt(null, 0);
					}
				}

				eventQueue.removeElementAt(0);
			}

			Game.instance.updateTitle(4);
			eventQueue = null;

			// The caller reads the stored result through the static state.
			state = this.lastResult;
			finished2 = true;
			exitRequested = true;
			needBars = true;

			Game.buttonStates[0] = 1;

			if (lastResult == 63) {
				Game.buttonStates[1] = 6;
			}

			Game.buttonStates[2] = 5;
			Game.colorsChanged = true;
		}
		// move cursor left
		else if ((keys & 0x1000) != 0) {
			if (cursorMode && cursorIndex > 0) {
				--cursorIndex;
			}

			if (!cursorMode) {
				if (minPositions[useSpecial] > 1) {
					needUpdate = true;
				}
			} else {
				if (cursorIndex < keyMap[useSpecial]) {
					needUpdate = true;
				}
				else {
					oppositeSide = true;
				}
			}

			keyDelta = -1;
		}
		// move cursor right
		else if ((keys & 0x4000) != 0) {
			if (cursorMode && cursorIndex + 1 < (playerStats[0][0] == 1 ? charges : (byte)1)) {
				++cursorIndex;
			}

			if (!cursorMode) {
				if (keyMap[useSpecial] < keyMap[useSpecial + 2]) {
					needUpdate = true;
				}
			} else {
				if (cursorIndex == dataBytes[1]) {
					needUpdate = true;
				}
				else {
					oppositeSide = true;
				}
			}

			offsetDelta = -1;
		}

		// In cursor mode with a single choice there is nothing to scroll.
		if (cursorMode && (charges <= 1 || playerStats[0][0] != 1)) {
			return;
		}

		if (oppositeSide) {
			if (!cursorMode) {
				if (keyMap[useSpecial + 1] + offsetDelta == dataBytes[useSpecial] || keyMap[useSpecial + 1] + offsetDelta == minPositions[useSpecial]) {
					minPositions[useSpecial] += keyDelta;
					dataBytes[useSpecial] += keyDelta;
				}
			}

			Game.needsRepaint = true;
		}

		if (needUpdate) {
			if (cursorMode) {
				minPositions[useSpecial] += keyDelta;
				dataBytes[useSpecial] += keyDelta;
			} else {
				// Outside cursor mode positions move two per step, e.g. -1 << 1 gives -2.
				minPositions[useSpecial] += keyDelta << 1;
				dataBytes[useSpecial] += keyDelta << 1;
			}

			keyMap[useSpecial] += keyDelta;
			Game.needsRepaint = true;
		}
	}
}
