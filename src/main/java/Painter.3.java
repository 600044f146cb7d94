/**
 * Static interpreter for block scripts. Each executeBlock call runs one block at cursorPosition
 * and leaves the cursor past it. All state is shared and static, so nesting works only through the
 * saves and restores done by the trigger path and by command 15.
 */
public final class Painter
{
	public static ByteStream activeScreen = null;
	public static short cursorPosition;
	public static short savedScriptPos;
	public static boolean battleActive;
	public static short blockCount;
	public static short cursorIndex;
	
	public static byte blockIndex;
	public static byte selectedSlot = -1;
	public static Slot[] buttonSprites;
	public static byte[][] buttonLayout;
	
	public static Slot currentSprite = null;
	private static boolean[] buttonPressed = { false, false, false };
	private static short[] operands = new short[10];
	private static short[] hitOffset = new short[2];
	private static int elapsedTicks = 0;

	public static final short[] 
			bufferValues = new short[4];
	private static Slot[] objectSlots;
	
	private static final char[] 
			codeCharsB = { '4' },
			codeCharsC = { '6' },
			codeCharsG = { '1' };

	/**
	 * Returns true while blocks remain, or when a command ends the call early. Returns false once
	 * blockIndex reaches blockCount, or when command 16 or 24 declines. With depth false the
	 * trigger table is checked before the script runs.
	 */
	public static boolean executeBlock(byte enemyInstanceId, byte playerInstanceId, byte slotId, boolean depth)
	{
		boolean bx = true;
		short sp3 = Painter.cursorPosition;
		
		ByteStream file = Popup.reader;
		if(Popup.state == 1) file = Popup.tableDataB;

		if(!depth)
		{
			byte[] animGroup = new byte[4];
		    short blocks;
		    
			GameScreen.bitReader.seek(7707);
			blocks = GameScreen.bitReader.readShort();

			for (byte i4 = 0; i4 < blocks; i4++)
			{
				// Each record is four bytes: total, hit (-1 matches any hit), trigger kind and
				// required state. Record 3 starts at 7709 + 12 = 7721.
				GameScreen.bitReader.seek(7709 + (i4<<2));
				for(byte i5 = 0; i5 < 4; i5++) animGroup[i5] = GameScreen.bitReader.readByte();
				
				if((animGroup[0] == Popup.instance.goldTotal)
						&& (animGroup[1] == Popup.instance.hit || animGroup[1] == -1))
				{
					if(Popup.state == animGroup[3])
				    {
						// Kinds 6 and 7 are rewritten from the movement flags: 6 when the player
						// has moved and the slot has not, 7 otherwise. Either kind then fires only
						// when the two flags differ.
						if(animGroup[2] == 6 || animGroup[2] == 7)
						{
						    if(Popup.instance.hasMoved[playerInstanceId] && !Popup.instance.hasMoved[slotId])
						    	animGroup[2] = 6;
						    else animGroup[2] = 7;
						}
						
						if(((animGroup[2] == 6 || animGroup[2] == 7) && Popup.instance.hasMoved[playerInstanceId] != Popup.instance.hasMoved[slotId])
							|| (animGroup[2] == 18 && Popup.instance.isDown[slotId])
							|| (animGroup[2] == 17 && !Popup.instance.isDown[slotId])
							|| (animGroup[2] == 25 && !Popup.instance.waiting))
						{
					        // Only the first call for a trigger jumps to the side script. While
					        // battleActive is set, later calls keep running from the cursor
					        // already inside it.
					        if(Painter.blockIndex == 0 && !battleActive)
					        {
					            battleActive = true;
					            savedScriptPos = Painter.cursorPosition;
								Painter.cursorPosition = readPackedShort(animGroup[2]);
								
								// Kind 25 fires only while waiting is false, and it leaves phase
								// as it is.
								if(animGroup[2] != 25)
								{
									Popup.instance.waiting = false;
									Popup.instance.phase = 0;
								}
					        }
					        
					        // The recursive call uses depth true so the table is not scanned
					        // again. If the block ran and the trigger condition still holds, the
					        // side script stays active for the next call. Otherwise the outer
					        // cursor is restored. The caller gets true either way.
					        if(executeBlock(enemyInstanceId, playerInstanceId, slotId, true)&& ((animGroup[2] == 6 || animGroup[2] == 7) && Popup.instance.hasMoved[playerInstanceId] != Popup.instance.hasMoved[slotId]
								|| (animGroup[2] == 18 && Popup.instance.isDown[slotId])
								|| (animGroup[2] == 17 && !Popup.instance.isDown[slotId])))
					        		return true;
					        
					        Painter.blockIndex = 0;
				            Painter.cursorPosition = savedScriptPos;
				            battleActive = false;
				            return true;
						}
				    }
				}
			}
		}
		// A negative cursor runs nothing, changes no counters and returns true.
		if(Painter.cursorPosition >= 0)
		{
			file.seek((int) Painter.cursorPosition);
			
			// The block count sits at the script start and is read only for block 0. Later blocks
			// begin at the cursor left after the previous block, so the header is not read again.
			if(Painter.blockIndex == 0) 
			    blockCount = file.readShort();
			
			// Once blockIndex reaches blockCount the call returns false, but it still advances
			// blockIndex and leaves the cursor where it was.
			if (blockCount > Painter.blockIndex)
			{
				short blocks = file.readShort();
				
				for (byte i3 = 0; i3 < blocks; i3++)
				{
				    /**
				     * Count of words in this command, the command word included
                     */
					short operationCount = file.readShort();
					
					// The second word of each command is read past and not used.
					file.readShort();
					
					/**
                     * This will determine the command to be executed.
                     */
					short command = file.readShort();
					
					for(byte i5 = 1; i5 < operationCount; i5++)
					{
						short value = -1;
						// 0 for the x coordinate, 1 for the y coordinate
						int axis = 0;
						// wordCount counts words from the kind word on, and start points at that
						// kind word. The next operand therefore begins at start + 2 * wordCount,
						// for example 8 bytes on for wordCount 4.
						short wordCount = file.readShort();
						int start = file.position;
						
						switch (file.readShort())
						{
						// Kind 1 is the y form of kind 0; it sets axis and falls through.
						case 1:
							axis = 1;
						case 0:
							{
								int argIndex = 2;
								// A nonnegative word 1 is a literal base, with modifiers from word
								// 2. If word 1 is -1, word 2 selects a stored card position. Any
								// other negative word 1 takes the literal from word 2, and
								// modifiers start at word 3.
								if (file.readShort() < 0)
								{
									argIndex = 3;
									file.seek(start + 2);
									if (file.readShort() == -1)
									{
										switch (file.readShort())
										{
										case -7:
											// cardData rows hold x,y pairs per index, hence (id <<
											// 1) + axis; id 2 on y reads index 5.
											value = Popup.cardData[3][(playerInstanceId << 1) + axis];
											break;
										case -6:
											value = Popup.cardData[3][(slotId << 1) + axis];
											if (axis == 0)
											{
												if (slotId == 0)
												{
													// Slot 0 sits 40 right of its stored x and every
													// other slot 40 left; y is unchanged.
													value += 40;
													break;
												}
												value -= 40;
											}
											break;
										case -5:
											// Row 4 uses four entries per player, so player 1 on y
											// reads index 5.
											value = Popup.cardData[4][(playerInstanceId << 1 << 1) + axis];
											break;
										case -4:
											value = Popup.cardData[2][(playerInstanceId << 1) + axis];
											break;
										case -3:
											value = Popup.cardData[0][(playerInstanceId << 1) + axis];
											break;
										case -2:
											{
												// Row 1 is a 2x2 grid of x,y pairs by lastSlot and
												// the other party. The shift binds looser than +, so
												// lastSlot 1, other 0 on y reads ((2 + 0) << 1) + 1
												// = 5.
												byte other = Popup.instance.lastSlot == playerInstanceId ? slotId : playerInstanceId;
												value = Popup.cardData[1][((Popup.instance.lastSlot << 1) + other << 1) + axis];
												break;
											}
										case -1:
											value = Popup.cardData[1][((Popup.instance.lastSlot << 1) + Popup.instance.lastSlot << 1) + axis];
											break;
										default:
											break;
										}
									}
									else
									{
										file.seek(start + 4);
										value = file.readShort();
									}
								}
								else
								{
									file.seek(start + 2);
									value = file.readShort();
								}
								
								// Optional modifier words after the base value
								if (wordCount > argIndex)
								{
									file.seek(start + (argIndex << 1));
									// A nonnegative modifier is an addend. It is multiplied by the
									// following word when the selector two words on resolves to 0,
									// and it is used only when wordCount exceeds argIndex + 1.
									if (file.readShort() >= 0)
									{
										if (wordCount > argIndex + 1)
										{
											file.seek(start + (argIndex + 2 << 1));
											if (resolveSlot(file.readShort(), playerInstanceId, slotId) == 0)
											{
												file.seek(start + (argIndex << 1));
												value += file.readShort() * file.readShort();
											}
											else
											{
												file.seek(start + (argIndex << 1));
												value += file.readShort();
											}
										}
									}
									else
									{
										// A negative modifier names a slot. The base may first be
										// scaled by the following word, then that slot's object
										// coordinate on this axis is added. The coordinate comes
										// from enemyStats below -20 and from playerStats
										// otherwise.
										if (wordCount > argIndex + 1)
										{
											file.seek(start + (argIndex + 2 << 1));
											if (resolveSlot(file.readShort(), playerInstanceId, slotId) == 0)
											{
												file.seek(start + (argIndex + 1 << 1));
												value *= file.readShort();
											}
										}
										file.seek(start + (argIndex << 1));
										if (file.readShort() < -20)
										{
											file.seek(start + (argIndex << 1));
											value += MapScene.objectData[Popup.instance.enemyStats[resolveSlot(file.readShort(), playerInstanceId, slotId)][0]][axis];
										}
										else
										{
											file.seek(start + (argIndex << 1));
											value += MapScene.objectData[Popup.instance.playerStats[resolveSlot(file.readShort(), playerInstanceId, slotId)][0]][axis];
										}
									}
								}
								break;
							}
						case 2:
							value = file.readShort();
							break;
						case 3:
							if ((value = file.readShort()) < 0)
							{
								value = Popup.instance.playerStats[resolveSlot(value, playerInstanceId, slotId)][11];
							}
							break;
						case 4:
							if ((value = file.readShort()) < 0)
							{
								value = resolveSlot(value, playerInstanceId, slotId);
							}
							break;
						case 5:
							if ((value = file.readShort()) < 0)
							{
								short slotWord;
								// A -1 in the slot or hit word falls back to enemyInstanceId or
								// the current hit.
								byte slot = (byte) ((slotWord = file.readShort()) != -1 ? slotWord : (short) enemyInstanceId);
								short hitWord = file.readShort();
								// The lookup key pairs goldTotal * 3 + slot with hit; goldTotal 4
								// and slot 2 give 14.
								bufferValues[0] = (short) (Popup.instance.goldTotal * 3 + slot);
								bufferValues[1] = hitWord != -1 ? hitWord : (short) Popup.instance.hit;
								// This reads Popup.reader even when the script comes from
								// tableDataB. When both are the same stream, the seek after the
								// switch restores the script position.
								skipRecords(Popup.reader, 2, 233, 2);
								value = Popup.reader.readShort();
							}
							break;
						case 6:
							value = file.readShort();
							break;
						case 7:
							switch (value = file.readShort())
							{
							case -4:
								// Code -4 yields 13 when both sides moved and 5 when neither did;
								// it stays -4 when only one has.
								if (Popup.instance.hasMoved[0] && Popup.instance.hasMoved[1])
								{
									value = 13;
									break;
								}
								if (!Popup.instance.hasMoved[0] && !Popup.instance.hasMoved[1])
								{
									value = 5;
								}
								break;
							case -3:
								value = (short) Popup.instance.attackType;
								break;
							case -2:
								value = (short) Popup.instance.drawPoints;
								break;
							case -1:
								value = (short) Popup.state;
								break;
							default:
								break;
							}
							break;
						case 8:
							{
								short slotWord;
								if ((slotWord = file.readShort()) < 0)
								{
									short slot = resolveSlot(slotWord, playerInstanceId, slotId);
									// && binds tighter than ||, so enemyStats is used in state 11
									// at aiLevel 5, or for any word below -20.
									if (Popup.instance.aiLevel == 5 && Popup.state == 11 || slotWord < -20)
									{
										value = Popup.instance.enemyStats[slot][0];
										break;
									}
									value = Popup.instance.playerStats[slot][0];
									break;
								}
								value = slotWord;
								break;
							}
						case 9:
							if ((value = file.readShort()) == -1)
							{
								value = (short) Popup.instance.goldTotal;
							}
							break;
						default:
							break;
						}
						// This always realigns past the operand, so a kind that reads fewer or
						// more words never shifts later operands.
						file.seek(start + (wordCount << 1));
						// operands is not cleared between commands, so entries past this command's
						// count keep earlier values. Only ten fit, so operationCount must stay at
						// 11 or below.
						operands[i5 - 1] = value;
					}
					
					// sp3 marks the end of this command. Commands such as 15 move the stream, and
					// the seek after the switch returns to this point.
					sp3 = (short) file.position;
					
					switch (command)
					{
                        case 0:
                            MapScene.objectData[operands[0]][operands[1]] = operands[2];
                            break;
						case 1:
							GameScreen.instance.display.moveSprite((byte) operands[0],
								operands[1], operands[2], (byte) (operands[3]),
								operands[4], (byte) operands[5], operands[0] <= 20,
								(byte) operands[6],
                                operands[7] != 0, operationCount <= 9,
                                false);
							break;
						case 2:
							// Object sprites are stored 1-based, hence the - 1; the target is
							// offset by the display scroll.
							Tilemap.moveBy(
								MapScene.objectSprites[operands[0] - 1],
								null,
									operands[1] - GameScreen.instance.display.scroll[0],
									operands[2] - GameScreen.instance.display.scroll[1]);
							break;
						case 3:
							Popup.instance.setState(operands[0]);
							break;
						case 4:
						{
							// op7 is the sprite moved toward the target and op8 the one whose flip
							// is set; both start as the attacker.
							byte
							    op7 = (byte) Popup.instance.playerStats[operands[2]][0],      //Attacker
							    op8 = (byte) Popup.instance.playerStats[operands[2]][0],      //Attacker
								op3 = (byte) Popup.instance.playerStats[operands[3]][0]       //Enemy
							;
							
							if(operands[0] == 7) op3 = (byte) Popup.instance.enemyStats[operands[3]][0];
							else if((Popup.instance.aiLevel == 5 &&
							    Popup.instance.hasMoved[Popup.instance.otherSide]) ||
								Popup.state == 54)
								op7 = op8 = (byte) Popup.instance.enemyStats[operands[2]][0];
							
							int invert = 1;
							// When hasAction is set for operands[2] and it is otherSide, op8 plays
							// sequence 67 and the defender becomes the moved sprite. invert then
							// reverses the offset.
							if(Popup.instance.hasAction[operands[2]] && operands[2] == Popup.instance.otherSide
								&& operands[0] != 29 && Popup.state != 54)
							{
								GameScreen.instance.display.moveSprite(op8, (short) 0,
								    (short) 0, (byte) 0, (short) 67, (byte) 0, true,
                                    (byte) -1, true, true, false);
								op7 = (byte) Popup.instance.playerStats[operands[3]][0];
								invert = -1;
							}

							if (Popup.state != 54)
							{
							    GameScreen.instance.display.revealSprite(op7);
							}
							
							// These attack codes skip both the flip and the approach move.
							if(operands[0] != 8 && operands[0] != 9
								&& operands[0] != 10 && operands[0] != 11
								&& operands[0] != 44 && operands[0] != 46
								&& operands[0] != 45 && operands[0] != 47)
							{
								// Codes 108 and 30 change facing only in state 20; the approach
								// move still follows.
								if ((operands[1] != 108 && operands[1] != 30)
									|| Popup.state == 20)
								{
									switch (operands[1])
									{
									case 26:
										if ((!Popup.instance.hasMoved[operands[2]]
											&& Popup.instance.playerStats[operands[2]][11] == 2)
											|| (Popup.instance.hasMoved[operands[2]]
												&& Popup.instance.playerStats[Popup.instance.sideIndex][11] != 2)
											|| (Popup.instance.hasMoved[operands[3]]
												&& Popup.instance.playerStats[Popup.instance.sideIndex][11] != 2))
										{
											Tilemap.setFlip( MapScene.objectSprites[op8 - 1],
													false);
											break;
										}
										Tilemap.setFlip( MapScene.objectSprites[op8 - 1],
												true);
										break;
									case 37:
									case 38:
									case 42:
									case 52:
									case 55:
									case 105:
										// Bit 0 of word 10 decides the flip. The attacker is
										// flipped when neither sprite has the bit and unflipped
										// when both do; a mixed pair is left alone.
										if ((MapScene.objectSprites[op3
											- 1][10] & 1) == 0
											&& (MapScene.objectSprites[op8
												- 1][10] & 1) == 0)
										{
										    Tilemap.setFlip( MapScene.objectSprites[op8
															- 1],
													true);
										    break;
										}
										if ((MapScene.objectSprites[op3
												- 1][10] & 1) != 0
											&& (MapScene.objectSprites[op8
												- 1][10] & 1) != 0)
										{
										    Tilemap.setFlip(
													MapScene.objectSprites[op8
														- 1], false);
										}
										break;

									case 46:
									case 58:
									case 62:
									case 133:
										// The attacker is flipped only when the target has bit 0
										// and the attacker does not, and unflipped in the reverse
										// case.
										if ((MapScene.objectSprites[op3
											- 1][10] & 1) != 0
											&& (MapScene.objectSprites[op8
												- 1][10] & 1) == 0)
										{
											Tilemap.setFlip(
													MapScene.objectSprites[op8
														- 1], true);
											break;
										}
										if ((MapScene.objectSprites[op3
											- 1][10] & 1) == 0
											&& (MapScene.objectSprites[op8
												- 1][10] & 1) != 0)
										{
											Tilemap.setFlip(
													MapScene.objectSprites[op8
														- 1], false);
										}
										break;

									default:
										if ((!Popup.instance.hasMoved[operands[2]]
											&& Popup.instance.playerStats[operands[2]][11] == 2
											&& Popup.instance.attackType != 12
											&& operands[0] != 7)
											|| (Popup.instance.hasMoved[operands[2]]
												&& Popup.instance.playerStats[Popup.instance.sideIndex][11] == 2
												&& (operands[0] != 26 || Popup.state == 20 || Popup.state == 22))
											|| (Popup.instance.playerStats[Popup.instance.lastSlot][11] == 1
												&& Popup.instance.attackType == 12)
											|| (Popup.instance.playerStats[operands[2]][11] == 1
												&& operands[0] == 7)
											|| (Popup.instance.hasMoved[operands[2]]
												&& Popup.instance.playerStats[Popup.instance.sideIndex][11] == 1
												&& operands[0] == 26 && Popup.state != 20 && Popup.state != 22))
										{
					                        Tilemap.setFlip(
													MapScene.objectSprites[op8 - 1],
													false);
					                        break;
					                    }
									    Tilemap.setFlip( MapScene.objectSprites[op8
														- 1],
												true);
						            break;
									}
								}
								Tilemap.computeOffset(
									MapScene.objectSprites[op8 - 1],
									MapScene.objectSprites[op3 - 1],
									operands[1], hitOffset);
								// Offsets within 4 on both axes need no move.
								if (MathUtil.abs(hitOffset[0]) <= 4 && MathUtil.abs(hitOffset[1]) <= 4)
									break;
								
								// Facing follows the horizontal sign after invert, and is 0 when
								// only the vertical offset exceeds 4.
								byte facing = 0;
								 if ((hitOffset[0]
									* invert) < -4)
									facing = 1;
								else if ((hitOffset[0]
										* invert) > 4)
										facing = 2;
								GameScreen.instance.display
										.moveSprite(op7,
										(short) (MapScene.objectData[op7][0]
											- hitOffset[0]
												* invert),
										(short) (MapScene.objectData[op7][1]
											- hitOffset[1]
												* invert),
										(byte) 0, (short) 0, facing, true,
										(byte) -1,
										true, true, false);
							}
							break;
						}
						case 6:
						{
							byte op7 = (byte) Popup.instance.playerStats[operands[2]][0];
							byte op8 = (byte) Popup.instance.playerStats[operands[3]][0];
							
							if(operands[0] == 7)
								op8 = (byte) Popup.instance.enemyStats[operands[3]][0];
							else if((Popup.state == 54 && operands[1] == 6) ||
									(Popup.instance.aiLevel == 5 &&
							        Popup.instance.hasMoved[Popup.instance.otherSide]))
								op7 = (byte) Popup.instance.enemyStats[operands[2]][0];

							// Code 47 on hit 1 plays operands[1] on both the player's and the
							// slot's objects, skipping the flip and the attack.
							if(operands[0] == 47 && Popup.instance.hit == 1)
							{
								GameScreen.instance.display.moveSprite(
									(byte) Popup.instance.playerStats[playerInstanceId][0], (short) 0, (short) 0, (byte) 0,
									operands[1],
									(byte) 0, true, (byte) -1, true, true, false);
								GameScreen.instance.display.moveSprite(
									(byte) Popup.instance.playerStats[slotId][0], (short) 0, (short) 0, (byte) 0,
									operands[1],
									(byte) 0, true, (byte) -1, true, true, false);
								break;
							}
							
							if(operands[1] != 127
							 && operands[1] != 14 && operands[1] != 102 && operands[1] != 98 && operands[1] != 84 &&
								   ((operands[1] != 108 && operands[1] != 30) || Popup.state == 20))
							{
							switch (operands[1])
							{
							case 26:
								if ((!Popup.instance.hasMoved[operands[2]]
									&& Popup.instance.playerStats[operands[2]][11] == 2)
									|| (Popup.instance.hasMoved[operands[2]]
										&& Popup.instance.playerStats[Popup.instance.sideIndex][11] != 2)
									|| (Popup.instance.hasMoved[operands[3]]
										&& Popup.instance.playerStats[Popup.instance.sideIndex][11] != 2))
								{
									Tilemap.setFlip( MapScene.objectSprites[op7 - 1],
											false);
									break;
								}
								Tilemap.setFlip( MapScene.objectSprites[op7 - 1],
										true);
								break;
							// these animations require two sprites
							case 37:	          
							case 38:
							case 40:
							case 42:
							case 43:
							case 44:
							case 52:
							case 55:
							case 105:
								if ((MapScene.objectSprites[op8
									- 1][10] & 1) == 0
									&& (MapScene.objectSprites[op7
										- 1][10] & 1) == 0)
								{
									Tilemap.setFlip(
											MapScene.objectSprites[op7
												- 1], true);
									break;
								}
								if ((MapScene.objectSprites[op8
										- 1][10] & 1) != 0
									&& (MapScene.objectSprites[op7
										- 1][10] & 1) != 0)
								{
									Tilemap.setFlip(
											MapScene.objectSprites[op7
												- 1], false);
								}
								break;
							
							case 46:
							case 48:
							case 49:
								// With bonusActive, codes 46, 48 and 49 set each sprite's flip
								// from its bit 0 being clear. Without it they fall through to the
								// 58 rules.
								if(Popup.instance.bonusActive) {
									Tilemap.setFlip(
										MapScene.objectSprites[op7 - 1],
										(MapScene.objectSprites[op7 - 1][10] & 1) == 0);
									Tilemap.setFlip(
										MapScene.objectSprites[op8 - 1],
										(MapScene.objectSprites[op8 - 1][10] & 1) == 0);
									
									break;
								}
							case 58:
							case 62:
							case 133:
								if ((MapScene.objectSprites[op8
									- 1][10] & 1) == 0
									|| (MapScene.objectSprites[op7
										- 1][10] & 1) != 0)
								{
									if ((MapScene.objectSprites[op8
											- 1][10] & 1) == 0
										&& (MapScene.objectSprites[op7
											- 1][10] & 1) != 0)
									{
										Tilemap.setFlip(
												MapScene.objectSprites[op7
													- 1], false);
									}
									break;
								}
								Tilemap.setFlip(
										MapScene.objectSprites[op7
												- 1], true);
								break;
							
							case 47:
							       // This flag changes how later codes 46, 48 and 49 flip.
							       Popup.instance.bonusActive = true;
							       break;
							       
							default:
								if ((!Popup.instance.hasMoved[operands[2]]
									&& Popup.instance.playerStats[operands[2]][11] == 2
									&& Popup.instance.attackType != 12
									&& operands[0] != 7)
									|| (Popup.instance.hasMoved[operands[2]]
										&& Popup.instance.playerStats[Popup.instance.sideIndex][11] == 2
										&& (operands[0] != 26 || Popup.state == 20 || Popup.state == 22))
									|| (Popup.instance.playerStats[Popup.instance.lastSlot][11] == 1
										&& Popup.instance.attackType == 12)
									|| (Popup.instance.playerStats[operands[2]][11] == 1
										&& operands[0] == 7)
									|| (Popup.instance.hasMoved[operands[2]]
										&& Popup.instance.playerStats[Popup.instance.sideIndex][11] == 1
										&& operands[0] == 26 && Popup.state != 20 && Popup.state != 22))
								{
									Tilemap.setFlip( MapScene.objectSprites[op7 - 1],
											false);
									break;
								}
								Tilemap.setFlip( MapScene.objectSprites[op7 - 1],
										true);
								break;
							}
							}
							
							short deltaX[] = new short[2];

							if (operationCount > 5)
								for (byte i6 = 0; i6 < 2; i6++)
								{
									// For each axis, a negative first word in pair (4,5) or (6,7)
									// makes the second word an absolute coordinate, turned into a
									// delta from the attacker. For example, -1 and 120 with
									// attacker x 100 give 20.
									if (operands[4 + (i6 << 1)] < 0)
									{
										deltaX[i6] = (short) ((operands[4 + (i6 << 1) + 1]
												- MapScene.objectData[Popup.instance.playerStats[operands[2]][0]][i6]));
									}
								}

							// State 54 only moves the attacker by the delta, without the attack
							// animation.
							if (Popup.state == 54)
							{
								GameScreen.instance.display.moveSprite(
									op7, deltaX[0],
									deltaX[1],
									(byte) 0, operands[1], (byte) 0, true,
									(byte) -1, true, true, false);
								break;
							}
							GameScreen.instance.display.playAttack(op7,
								op8, operands[1], (deltaX[0] != 0 || deltaX[1] != 0),
										deltaX[0], deltaX[1]);
							break;
						}
						case 7:
							switch(operands[0])
							{
							case 0:
								Popup.instance.hasAction[operands[1]] = (operands[2] != 0);
								break;
							case 1:
								Popup.instance.isDown[operands[1]] = (operands[2] != 0);
								break;
							case 2:
								Popup.instance.hasMoved[operands[1]] = (operands[2] != 0);
								break;
							case 3:
								GameScreen.instance.display.setSpriteVisible((byte) operands[1], (operands[2] != 0));
								break;
							case 4:
								Popup.instance.sideIndex = (byte) operands[1];
								break;
							case 5:
								GameScreen.instance.display.flags[operands[1]] = (operands[2] != 0);
								break;
							case 6:
								Popup.instance.lastSlot = (byte) operands[1];
								break;
							default:
								break;
							}
							break;
						case 8:
							Popup.state = (byte) operands[0];
							break;
						case 9:
							GameScreen.instance.display.scrollTo(
								operands[0], operands[1], operands[2] != 0, operands[3] != 0, (short) 2);
							break;
						case 10:
							GameScreen.instance.display.revealSprite((byte) operands[0]);
							break;
						case 11:
							GameScreen.instance.display.setSpriteFlag((byte) operands[0], (operands[1] != 0));
							break;
							
						case 12:
						{
							byte o = 1;
							byte o2 = 2;
							int i7 = 1;
							int x = 198;
							if(Popup.instance.hasMoved[operands[1]]) x = 248;

							Popup.instance.lastSlot = 1;
							int dif = 0;
							// The left layout applies when the side has moved and sideIndex is 0,
							// or has not moved and its object x is below 173.
							if(Popup.instance.hasMoved[operands[1]] && Popup.instance.sideIndex == 0
								|| !Popup.instance.hasMoved[operands[1]] && MapScene.objectData[Popup.instance.playerStats[operands[1]][0]][0] - 78 < 95)
							{
								o = 2;
								i7 = -1;
								if (Popup.instance.hasMoved[operands[1]])
								{
									x = 88;
								}
								else x = 138;
								Popup.instance.lastSlot = 0;
								dif = 1;
								o2 = 1;
							}
							GameScreen.instance.display.scrollTo((short) x, (short) 55, false, true, (short) 2);
							
							if (operands[1] != operands[0]
								&& Popup.instance.hasMoved[operands[1]])
							{
								// Positions come from the row 1 pair for (sideIndex, dif). The
								// second sprite is placed 60 across in i7's direction and 30
								// further in y.
								GameScreen.instance.display.moveSprite(
									(byte) operands[0], 
									Popup.cardData[1][((Popup.instance.sideIndex << 1) + dif) << 1],
									(short) (Popup.cardData[1][(((Popup.instance.sideIndex << 1) + dif) << 1) + 1] - 3),
									(byte) 0, (short) 0, o, true, (byte) -1, true, true, false);
								if (!Popup.instance.hasAction[operands[1]])
								{
									GameScreen.instance.display.moveSprite(
										(byte) Popup.instance.playerStats[operands[1]][0],
										(short) (Popup.cardData[1][((Popup.instance.sideIndex << 1) + dif) << 1] + i7 * 60),
										(short) (Popup.cardData[1][(((Popup.instance.sideIndex << 1) + dif) << 1) + 1] + 30),
										(byte) 0, (short) 0, o2, true, (byte) -1, true, true, false);
								}
								break;
							}
							GameScreen.instance.display.moveSprite(
								(byte) operands[0], Popup.cardData[1][((Popup.instance.lastSlot << 1) + dif) << 1],
								(short) (Popup.cardData[1][(((Popup.instance.lastSlot << 1) + dif) << 1) + 1] - 3),
								(byte) 0, (short) 0, o, true,
							    (byte) -1, true, true, false);
							break;
						}
						case 13:
						{
							int o31 = 1;
							int dif2 = 0;
							byte o3 = 1;
							if(Popup.instance.lastSlot == 0) {
								o31 = -1;
								o3 = 2;
								dif2 = 1;
							}
							// The sprite table and objectData shift together so they stay in step:
							// 12 in x, signed by lastSlot, and -32 in y.
							MapScene.objectSprites[operands[0] - 1][0] += o31 * 12;
							MapScene.objectData[operands[0]][0] += o31 * 12;
							MapScene.objectData[operands[0]][2] += o31 * 12;
							MapScene.objectSprites[operands[0] - 1][1] -= 32;
							MapScene.objectData[operands[0]][1] -= 32;
							MapScene.objectData[operands[0]][3] -= 32;
							GameScreen.instance.display.moveSprite((byte) operands[0],
								(short) 0, (short) 0, (byte) 0, (short) 132, (byte) 0, true,
									(byte) -1, true, true, false);

							if (operands[0] != operands[3] && operands[2] == 73)
							{
								GameScreen.instance.display.moveSprite((byte) operands[1],
									(short) (Popup.cardData[1][(Popup.instance.lastSlot << 1) + dif2 << 1] - o31
								    * 55),
									(short) (Popup.cardData[1][((Popup.instance.lastSlot << 1) + dif2 << 1) + 1] + 5),
									(byte) 0,
									(short) 1, o3, true, (byte) -1, true, true, false);
							}
							break;
						}
							
						case 14:
						{
							Tilemap.computeOffset(
									MapScene.objectSprites[operands[0] - 1],
									MapScene.objectSprites[operands[7] - 1],
									operands[6], hitOffset);
							
							int y = -hitOffset[1];
							int x = -hitOffset[0];
							
							GameScreen.instance.display.moveSprite(
									(byte)operands[0], (short)(MapScene.objectData[operands[0]][0] + x),
									(short)(MapScene.objectData[operands[0]][1] + y),
									(byte) operands[1], operands[2], (byte) operands[3], true, (byte) operands[4],
									operands[5] != 0, true, false);
							break;
						}
						case 15:
						{
							// Runs a nested script, keeping the current cursor state aside
							short savedPosition = Painter.cursorPosition;
							short savedCount = Painter.blockCount;
							byte savedIndex = Painter.blockIndex;
							// A nonzero kickoff means a nested script was left part way. It
							// resumes from savedScriptPos at block kickoff, with its block count
							// kept in cursorIndex.
							if(Popup.instance.kickoff == 0)
								Painter.cursorPosition = operands[0];
							else
								Painter.cursorPosition = savedScriptPos;
							Painter.blockCount = cursorIndex;
							Painter.blockIndex = Popup.instance.kickoff;
							boolean result = executeBlock((byte) operands[1], (byte) operands[2], (byte) operands[3], false);
							// The nested state is copied out before the outer state is restored,
							// so a later resumption can pick it up.
							Popup.instance.kickoff = Painter.blockIndex;
							cursorIndex = Painter.blockCount;
							savedScriptPos = Painter.cursorPosition;
							Painter.cursorPosition = savedPosition;
							Painter.blockCount = savedCount;
							Painter.blockIndex = savedIndex;
							if(result)
								return true;
							// The nested script is exhausted, so the next command 15 starts its
							// target from block zero.
							Popup.instance.kickoff = 0;
							break;
						}
						case 16:
						{
							// A moved side ends the call here with false, without advancing the
							// block.
							if(Popup.instance.hasMoved[operands[1]])
								return false;
							byte invert5;
							int w;
							int h;
							if(Popup.instance.hasMoved[slotId] &&
								Popup.instance.sideIndex == 0 ||
							    (!Popup.instance.hasMoved[slotId] &&
							      playerInstanceId == 0)
							   )
							{
								if(Popup.instance.mode == 0) w = 93;
								else
									w = 110;
								invert5 = 2;
								Popup.instance.sideIndex = 0;
							} else 
							{
								if(Popup.instance.mode == 0) w = 202;
								else
									w = 222;
								invert5 = 1;
								Popup.instance.sideIndex = 1;
							}
							if(Popup.instance.mode == 0) h = 140;
							else
								h = 120;
							
							// Scrolls by an eighth of the screen height, 40 for a height of 320.
							GameScreen.instance.display.scrollTo(GameScreen.instance.display.scroll[0],
									(short)(GameScreen.instance.display.scroll[1] + GameScreen.screenHeight / 8),
									false, true, (short) 0);
							GameScreen.instance.display.moveSprite(
									(byte) Popup.instance.playerStats[playerInstanceId][0], (short) w, (short) h,
									(byte) 2, (short) 0, invert5, true, (byte) -1, 
									true, true, false);
							break;
						}
						case 17:
							Tilemap.setFlip( MapScene.objectSprites[operands[0] - 1],
									operands[1] == 1);
							break;
						case 18:
							if(Popup.instance.hasAction[operands[0]])
							{
								GameScreen.instance.display.moveSprite(
									(byte) Popup.instance.playerStats[operands[0]][0], (short) 0,
									(short) 0, (byte) 0, (short) 67,
									(byte) 0, true,
									(byte) -1, true, true, false);
								Popup.instance.hasAction[operands[0]] = false;
							}
							break;
						case 19:
							// A true result ends the call without advancing, so this block repeats
							// on the next call.
							if(applyTurnAction((byte) operands[0], enemyInstanceId,
						            (byte) operands[1], (byte) operands[2]))
								return true;
							break;
						case 20:
							// Only the first 9 stats are copied; entries 9 onward of
							// playerStats[1] are kept.
							for(byte b = 0; b < 9; b++)
								Popup.instance.playerStats[1][b] = Popup.instance.enemyStats[Popup.instance.retryCount][b];
							Popup.instance.playerStats[1][1] = 0;
							Popup.instance.playerStats[1][2] = Popup.instance.playerStats[1][3];
							Popup.instance.adjustStat((byte) 1, -Popup.instance.playerStats[1][15]);
							GameScreen.instance.display.setSpriteVisible((byte) Popup.instance.enemyStats[Popup.instance.retryCount][0], true);
							break;
						case 21:
							GameScreen.instance.display.startEffect(8,
								operands[1],
								operands[2],
								operands[3],
								operands[0],
								0);
							break;
						case 22:
							// Codes below 12 start a session with data marked ready; other codes
							// end it.
							if(operands[1] < 12)
							{
							    GameScreen.instance.display.dataReady = true;
								MapScene.startSession(operands[1], operands[0], true);
								break;
							}
							GameScreen.instance.display.dataReady = false;
							MapScene.endSession(operands[1]);
							break;
						case 23:
							if(MusicPlayer.musicEnabled)
							{
							    // Music ids follow 7663 at one word each, offset by one; operand 0
							    // reads 7665.
							    GameScreen.bitReader.seek(7663 + 2 * (operands[0] + 1));
							    MusicPlayer.play(GameScreen.bitReader.readShort(), false);
							}
							break;
						case 24:
						{
							if(!Popup.instance.hasMoved[operands[1]])
								return false;
							
							GameScreen.instance.display.revealSprite((byte) operands[0]);
							int w;
							int h;
							if(Popup.instance.mode == 0)
							{
								if(Popup.instance.sideIndex == 0)
									w = 93;
								else
									w = 202;
								h = 145;
							}
							else
							{
								if(Popup.instance.sideIndex == 0)
									w = 110;
								else
									w = 222;
								h = 120;
							}
							
							short targetY = (short) (h + 42);
							// Next step of the walk towards the target position
							short endPointX = (short) stepTowardX((byte) operands[0], (short) w, targetY);
							short endPointY = (short) stepTowardY((byte) operands[0], (short) w, targetY);
							
							byte postLeft;
							if(MapScene.objectData[operands[0]][0] > endPointX)
								postLeft = 2;
							else
								postLeft = 1;

							GameScreen.instance.display.moveSprite((byte) operands[0],
								endPointX, endPointY, (byte) 3,
								operands[2], postLeft, true, (byte) -1, true, true, false);
							
							if(operands[3] != 0)
							    GameScreen.instance.display.scrollTo(
							    		Popup.cardData[5][(4 + Popup.instance.sideIndex) << 1], (short) 135,
							    		false, true, (short) 2);
							
							if(endPointX == w && endPointY == targetY)
								break;
							// Returning here skips the advance at the end, so this block runs
							// again on the next call. The sprite takes one step per call until it
							// reaches (w, h + 42), for example (93, 187) in mode 0 on side 0.
							return true;
						}
						case 25:
							MapScene.objectData[operands[0]][4] = 2;
							
							// At aiLevel 5 outside state 1, a blocked position moves the opposite
							// enemy to its row 6 pair and scrolls to row 0's third pair.
							if(Popup.instance.aiLevel == 5 && Popup.state != 1
								&& !GameScreen.instance.display.isUnblocked(MapScene.objectData[operands[0]][0],
							        MapScene.objectData[operands[0]][1]))
							{
								byte slotN = operands[1] == Popup.instance.otherSide ? Popup.instance.activeSide : Popup.instance.otherSide;
								
								GameScreen.instance.display.moveSprite((byte) Popup.instance.enemyStats[slotN][0],
									Popup.cardData[6][slotN << 1],
									Popup.cardData[6][(slotN << 1) + 1],
									(byte) 3, (short) 0,
						            (byte) (slotN == 0 ? Popup.instance.playerStats[1][11] : Popup.instance.playerStats[0][11]),
						            true, (byte) -1, true, true, false);
								GameScreen.instance.display.scrollTo(Popup.cardData[0][4],
										Popup.cardData[0][5],
									false, true, (short) 2);
							}
							break;
						case 26:
							if(!Popup.instance.waiting) {

								// The state is swapped only for this update and then restored, so
								// callers see it unchanged.
								byte tempVal = Popup.state;
								Popup.state = (byte) operands[0];
								Popup.instance.updateAnimation();
								Popup.state = tempVal;
							}
							break;
						default:
							break;
					}
					file.seek((int) sp3);
				}

				// These flag rules run after the last block only. Later rules override earlier
				// ones; goldTotal 62 sets isDown[slotId] true after the first rule cleared it.
				if(blockCount == Painter.blockIndex + 1)
				{
					if((Popup.instance.drawPoints == 14 || Popup.instance.drawPoints == 15) && Popup.state == 20
						|| (Popup.instance.goldTotal == 2 && Popup.instance.hit == 1)
						|| Popup.instance.goldTotal == 11 || Popup.instance.goldTotal == 26 || (Popup.instance.goldTotal == 24 && Popup.state == 20)
						|| Popup.instance.goldTotal == 18 || Popup.instance.goldTotal == 62 || Popup.instance.goldTotal == 65
								|| Popup.instance.goldTotal == 69 || Popup.instance.goldTotal == 71 || Popup.instance.goldTotal == 75)
					{
						Popup.instance.hasAction[slotId] = true;
						Popup.instance.isDown[slotId] = false;
					}

					if((Popup.instance.goldTotal == 2 && Popup.instance.hit == 1)
						|| (Popup.instance.goldTotal == 11 && Popup.instance.hit == 1)
							|| (Popup.instance.goldTotal == 24 && Popup.state == 20)
						|| ((Popup.instance.goldTotal == 30 && Popup.instance.hit == 1) && enemyInstanceId != 2) || Popup.instance.goldTotal == 65 || Popup.instance.goldTotal == 75)
					{
						Popup.instance.hasAction[playerInstanceId] = true;
						Popup.instance.isDown[playerInstanceId] = false;
					}
					if(Popup.instance.goldTotal == 36 || Popup.instance.goldTotal == 21)
					{
						Popup.instance.hasAction[slotId] = false;
					}
					if((Popup.instance.goldTotal == 11 && Popup.instance.hit == 1) || Popup.instance.goldTotal == 62)
					{
						Popup.instance.hasAction[slotId] = true;
						Popup.instance.isDown[slotId] = true;
					}
					if((Popup.instance.goldTotal == 31
							|| Popup.instance.goldTotal == 44) && Popup.state == 24)
					{
						Popup.instance.hasAction[slotId] = true;
						Popup.instance.hasAction[playerInstanceId] = false;
					}
				}
			}
			else
				bx = false;
			
			// The block is finished; the next call starts at the following block, since sp3 is
			// past its last command.
			Painter.blockIndex++;
			Painter.cursorPosition = sp3;
			// Clearing kickoff here means a nested resumption survives only when a block returns
			// early.
			Popup.instance.kickoff = 0;
		}
		return bx;
	}
}
