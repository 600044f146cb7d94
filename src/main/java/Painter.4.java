public final class Painter {
  
	public static byte animFrame = -1;
	
	public static boolean battleActive;
	
	private static byte lastAction;
	
	private static short[] hitOffset = new short[2];
	
	private static int[] clipRect = new int[4];

	
	/**
	 * This is shared scratch: findMoveIndex, hasMatchingEntry and applyTurnAction each overwrite
	 * it before reading.
	 */
	public static final short[] bufferValues = new short[4];
	public static byte[][] buttonLayout;
	public static Slot[] arrowSprites;
  
	public static boolean applyTurnAction(byte moveId, byte isPlayer, byte leftIsFaster, byte rightIsFaster) {
		boolean eventApplication = true;
		boolean remotePerspective = false;
		boolean isEnemy = false;
		
		byte enemy = Popup.instance.activeSide;
		
		byte spriteLeftEnemy = leftIsFaster;
		byte spritePlayer = rightIsFaster;
		
		int xDir = 1;
	  
		// Perspective is remote only in states 23 and 24, and only when the action is not 9.
		remotePerspective = ((Popup.state == 23) || (Popup.state == 24)) && (Popup.instance.action != 9);
		
		byte enemyXDir = (byte) Popup.instance.playerStats[Popup.instance.activeSide][11];
		byte playerXDir = (byte) Popup.instance.playerStats[Popup.instance.otherSide][11];
	  
		//turn to players side
		if (isPlayer == 1) {
			isPlayer = 0; 
			leftIsFaster = spriteLeftEnemy = Popup.instance.activeSide;
			rightIsFaster = spritePlayer = Popup.instance.otherSide;
		} else if ((isPlayer == 2) && !remotePerspective || (moveId < 0)) {
			isPlayer = 0;
			playerXDir = (byte) Popup.instance.playerStats[Popup.instance.activeSide][11];
			enemyXDir = (byte) Popup.instance.playerStats[Popup.instance.otherSide][11];
			enemy = Popup.instance.otherSide;
		}
		
		// These moves are drawn from the enemy side unless the perspective is remote; the next
		// group is the mirror case.
		if ((moveId == -2) || (moveId == 12) || (moveId == 13) || (moveId == 65)) {
			//condition for action from enemy perspective
			isEnemy = !remotePerspective;
		} else if ((moveId == -1) || (moveId == 5) || (moveId == 6) || (moveId == 64)) {
			//condition for action from players perspective
			isEnemy = remotePerspective;
		}
		
		//swap the sprites shown on each side
		if (isEnemy) {
			spriteLeftEnemy = rightIsFaster;
			spritePlayer = leftIsFaster;
				
			xDir = -1;
		}  
		
		// For -1, the left and right indices are swapped as well as the sprites, so every later
		// case that uses leftIsFaster or rightIsFaster sees the swapped pair.
		if (moveId == -1) {
			byte swap = rightIsFaster;
			
			rightIsFaster = leftIsFaster;
			
			leftIsFaster = swap;
			
			xDir = -1;
		}
		
		// 172 is used only for negative moveIds; otherwise the duration is read from the table.
		short hitDuration = 172;
		  
		if (moveId >= 0) {
			// The lookup key is moveId * 3 + isPlayer, so moveId 5 with isPlayer 0 gives 15. Both
			// values are set before skipRecords is called.
			bufferValues[0] = (short) (moveId * 3 + isPlayer);
			bufferValues[1] = (short) Popup.instance.hit;
			  
			skipRecords(Popup.reader, 2, 233, 2);
			  
			hitDuration = Popup.reader.readShort();
		}
		  
		// Each call runs one kickoff step and then increments it. After step 5 the default case
		// makes the method return false.
		switch (Popup.instance.kickoff) {
			case 0: {
				int idxStatic = 1;
				int effectWidth = 0;
			
				if (((moveId == 12) && !remotePerspective) || ((moveId == 5) && remotePerspective)) {
					effectWidth = 45;
				} else if (((moveId == 13) && !remotePerspective) || ((moveId == 6) && remotePerspective)) {  
					effectWidth = 110; 
				} else if ((moveId == 6) || ((moveId == 13) && remotePerspective)) {
					effectWidth = 75;
				} else if ((moveId == 5) || ((moveId == 12) && remotePerspective)) {
					if (Popup.instance.hit == 1) {
						effectWidth = 80;
					}
				}
			
				if (effectWidth != 0) {
					if ((spritePlayer == 1) && !remotePerspective || (spriteLeftEnemy == 1) && remotePerspective) {
						// A side index of 1 mirrors the horizontal offset of the effect.
						idxStatic = -1;
					}
				
					// cardData[2] holds an x,y pair per side at side << 1 and (side << 1) + 1, so
					// side 1 uses entries 2 and 3.
					GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[spritePlayer][0], (short) (Popup.cardData[2][((!remotePerspective ? spritePlayer : spriteLeftEnemy)) << 1] + idxStatic * effectWidth), 
						(short) (Popup.cardData[2][(((!remotePerspective ? spritePlayer : spriteLeftEnemy)) << 1) + 1] - 1), (byte) 2, (short) 0, 
						playerXDir, true, (byte) -1, true, true, false);
				}
				break;
			}
			case 1:
			GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[spriteLeftEnemy][0], (short) 0, (short) 0, (byte) 2, (short) 15, enemyXDir, true, (byte) 3, false, true, false);
			  
			if (isEnemy) {
				GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[spritePlayer][0], (short) 0, (short) 0, (byte) 0, (short) 135, playerXDir, true, (byte) -1, true, true, false);
			}
			  
			break;
			case 2:
			Tilemap.computeOffset(MapScene.objectSprites[Popup.instance.playerStats[leftIsFaster][0] - 1], MapScene.objectSprites[Popup.instance.playerStats[rightIsFaster][0] - 1], hitDuration, hitOffset);
			
			// Here the x offset is divided by 20, while case 3 uses it in full.
			GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[spriteLeftEnemy][0], (short) (MapScene.objectData[Popup.instance.playerStats[spriteLeftEnemy][0]][0] - (xDir * hitOffset[0]) / 20),
				(short) (MapScene.objectData[Popup.instance.playerStats[spriteLeftEnemy][0]][1] - (xDir * hitOffset[1])), (byte) 2, (short) 2, enemyXDir, true, (byte) -1, true, true, false);
			break;
			case 3:
			GameScreen.instance.display.flags[enemy] = false;
			
			// Case 3 starts from a new zeroed array rather than from the values that case 2 left.
			hitOffset = new short[2];
			
			Tilemap.computeOffset(MapScene.objectSprites[Popup.instance.playerStats[leftIsFaster][0] - 1], MapScene.objectSprites[Popup.instance.playerStats[rightIsFaster][0] - 1], hitDuration, hitOffset);
			
			GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[spriteLeftEnemy][0], (short) (MapScene.objectData[Popup.instance.playerStats[spriteLeftEnemy][0]][0] - (xDir * hitOffset[0])), 
				(short) (MapScene.objectData[Popup.instance.playerStats[spriteLeftEnemy][0]][1] - (xDir * hitOffset[1])), (byte) 2, (short) 2, enemyXDir, true, (byte) -1, true, true, false);
			break;
			case 4: {
				int delta = 0;
				
				if (((moveId == 5) && !remotePerspective) || ((moveId == 12) && remotePerspective)) {
					if (Popup.instance.hit == 0) {
						delta = 75;
					}
				} else if (moveId == 64) {
					delta = 50;
				}
				
				// When bit 0x2 of the object's field 5 is clear the offset points left (-1); when
				// it is set it points right.
				int idxStatic = ((MapScene.objectData[Popup.instance.playerStats[leftIsFaster][0]][5]) & 0x2) == 0 ? -1 : 1;
				
				if (Popup.state != 22) {
					GameScreen.instance.display.linkSprites((byte) Popup.instance.playerStats[leftIsFaster][0], (byte) Popup.instance.playerStats[rightIsFaster][0], hitDuration, false, (short) (delta * idxStatic), (short) 0);
				} else {
					GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[leftIsFaster][0], (short) (MapScene.objectData[Popup.instance.playerStats[leftIsFaster][0]][0] + (idxStatic * delta)), 
						MapScene.objectData[Popup.instance.playerStats[leftIsFaster][0]][1], (byte) 0, hitDuration, (byte) 0, true, (byte) -1, true, true, false);
					GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[rightIsFaster][0], (short) (MapScene.objectData[Popup.instance.playerStats[rightIsFaster][0]][0] + (idxStatic * 10)), 
						(short) (MapScene.objectData[Popup.instance.playerStats[rightIsFaster][0]][1] + 10), (byte) 0, (short) 0, (byte) 0, true, (byte) -1, true, true, false);
				}
				break;
			}
		case 5:
		  	if (((((moveId == 5) && (Popup.instance.hit == 0) && !remotePerspective) || ((moveId == 12) && (Popup.instance.hit == 0) && remotePerspective)) || (moveId == 64)) && (Popup.state != 22)) {
				int idxStatic = ((MapScene.objectData[Popup.instance.playerStats[leftIsFaster][0]][5]) & 0x2) == 0 ? -1 : 1;	
				int idxEffect = 35;
			
				if (moveId == 64) {
					hitDuration = 2;
					idxEffect = 36;
				}
				
				GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[leftIsFaster][0], (short) (MapScene.objectData[Popup.instance.playerStats[leftIsFaster][0]][0] + (idxStatic * 25)), 
					MapScene.objectData[Popup.instance.playerStats[leftIsFaster][0]][1], (byte) 0, hitDuration, (byte) 0, true, (byte) 1, true, true, false);
				GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[rightIsFaster][0], (short) 0, (short) 0, (byte) 0, (short) idxEffect, (byte) 0, true, (byte) -1, true, true, false);
		  	}
		  
			// moveId 0 is excluded, as are negative ids.
			if ((Popup.state != 22) && (moveId > 0)) {
				Popup.instance.hasAction[rightIsFaster] = true;
				Popup.instance.isDown[rightIsFaster] = false;
			} 
		  
			if ((moveId == 6) || (Popup.instance.action == 13) || ((Popup.instance.hit == 1) && !remotePerspective)) {
				Popup.instance.hasAction[leftIsFaster] = true;
				Popup.instance.isDown[leftIsFaster] = false;
			}
			break;
		default:
			eventApplication = false;
			break;
		}
		
		Popup.instance.kickoff++;
		
		return eventApplication;
	}
  
	public static boolean runSequenceStep(byte recvIndex, byte atkIndex, byte curAction) {
		// atkSprite is taken from the fighter at recvIndex and recvSprite from the one at
		// atkIndex; the rest of the method uses them under these names.
		short[] atkSprite = MapScene.objectSprites[Popup.instance.playerStats[recvIndex][0] - 1];
		short[] recvSprite = MapScene.objectSprites[Popup.instance.playerStats[atkIndex][0] - 1];
		
		// Any value other than -1 holds the sequence at its current phase and returns true without
		// advancing kickoff.
		if (animFrame != -1) {
			return true;
		}
	
		// kickoff cycles through four phases per frame, and kickoff / 4 is the frame index passed
		// to seekFrame below, so kickoff 5 is phase 1 of frame 1.
		switch (Popup.instance.kickoff % 4) {
			case 0:
			  startDelay((byte) 3, 1000);
			  break;
			case 1:
			//move the view to the battle and start the sequence
			if (Popup.instance.kickoff == 1) {
				GameScreen.instance.display.paused = true;
				    
				GameScreen.instance.display.moveTo(Popup.cardData[0][4], Popup.cardData[0][5], true, true, (short) 2);
				  
				// Each action record is 14 bytes. Offset +2 holds the sequence, x and y shorts,
				// read in that order, so the three reads below must not be reordered.
				Popup.reader.seek(12716 + curAction * 14 + 2);
				
				MapScene.objectData[Popup.instance.playerStats[recvIndex][0]][6] = Popup.instance.playerStats[atkIndex][0]; 
				MapScene.objectData[Popup.instance.playerStats[atkIndex][0]][6] = Popup.instance.playerStats[recvIndex][0];
				
				Tilemap.setFlip(atkSprite, false);
				Tilemap.setSequence(atkSprite, Popup.reader.readShort());
				Tilemap.setRepeat(atkSprite, 135);
				  
				Tilemap.moveBy(atkSprite, null, Popup.reader.readShort() - GameScreen.instance.display.scroll[0] + Popup.instance.board.x, Popup.reader.readShort() - GameScreen.instance.display.scroll[1] + Popup.instance.board.y);
				  
				GameScreen.instance.display.waiting = true;
				  
				GameScreen.instance.display.setPhase((short) 4);
			}
			
			Tilemap.seekFrame(atkSprite, Popup.instance.kickoff / 4);
		  
			Tilemap.stepSequence(atkSprite, recvSprite);
			
			startDelay((byte) 2, 300);
			  
			GameScreen.instance.display.animTimer = 200;
				  
			GameScreen.instance.display.updateAnimation();
			break;
			case 2:
			  // The phase finishes once the sprite position is within two of the start offset of
			  // the next sequence entry.
			  if (atkSprite[8] + 2 >= ((Tilemap) (GameScreen.instance.display.pool.data)).offsets[atkSprite[3] + 1]) {
				  // Offset +8 holds four shorts, read in this order: receiver hasAction, receiver
				  // isDown, attacker hasAction, attacker isDown.
				  Popup.reader.seek(12716 + (curAction * 14) + 8);
					   
				  Popup.instance.hasAction[recvIndex] = Popup.reader.readShort() != 0;
				  Popup.instance.isDown[recvIndex] = Popup.reader.readShort() != 0;
					
				  Popup.instance.hasAction[atkIndex] = Popup.reader.readShort() != 0;
				  Popup.instance.isDown[atkIndex] = Popup.reader.readShort() != 0;
				  
				  GameScreen.instance.display.waiting = false;
				  
				  if (!Popup.instance.hasAction[atkIndex]) {
					  GameScreen.instance.display.paused = false;
					  
					  GameScreen.instance.display.addSprite((byte) Popup.instance.playerStats[atkIndex][0], (short) 0, (short) 0, (byte) 0, (short) 100, (byte) 0, true, (byte) -1, true, false, false);
					  
					  Popup.instance.hasAction[atkIndex] = true;
					  
					  Popup.instance.attacking = true;
					  
					  GameScreen.instance.display.paused = false;
					  
					  // Returning false ends the sequence, so kickoff is not incremented here.
					  return false;
				  }
				  break;
			  }
			  
			  // The division is integer and runs first. With frameMillis 30 and atkSprite[5] 1,
			  // this is 2 * 7 = 14. The byte cast wraps values above 127.
			  GameScreen.instance.display.cooldown = (byte) (89 / GameLoopCanvas.frameMillis * (atkSprite[5] * 6 + 1));
		  
			  GameScreen.needsRepaint = true;
			  
			  MapScene.needsRedraw = true;
			  break;
			case 3:
			  if (atkSprite[8] + 2 >= ((Tilemap) (GameScreen.instance.display.pool.data)).offsets[atkSprite[3] + 1]) {
				  Popup.instance.attacking = true;
				  
				  GameScreen.instance.display.paused = false;
				  
				  return false;
			  } 
			  break;
			default:
			  break;
		}
	  
		Popup.instance.kickoff++;
		
		return true;
	}
	
	//reloads the arrow sprites to match the other side's counts
	public static void updateArrowSprites() {
		// Each j uses a pair of consecutive ids: upgraded first, base second. A count of 0 selects
		// the base id, 1 the upgraded id, and -1 the shared key 10277.
		if (!Popup.instance.autoMode) {		
			for (int j = 0; j < 3; j++) {
				int indexUpgraded = 0;
				int index = 0;
				
				switch (j) {
					case 0:
					  indexUpgraded = 10288;
					  index = 10289;
					  
					  break;
					case 1:
					  indexUpgraded = 10290;
					  index = 10291;
					  break;
					case 2:
					  indexUpgraded = 10292;
					  index = 10293;
					  break;
				}
		  
				if (Popup.instance.counts[Popup.instance.otherSide][j] == 0) {
					// The sprite is reloaded only when that id is not already cached and the slot
					// is occupied.
					if (ResourceCache.findSlot(index) == -1) {
						if (arrowSprites[j] != null) {
							ResourceCache.release(arrowSprites[j].index);
						
							arrowSprites[j] = ResourceCache.loadById(index, 1);
						}
					}
				} else if (Popup.instance.counts[Popup.instance.otherSide][j] == -1) {
					ResourceCache.release(arrowSprites[j].index);
					
					arrowSprites[j] = ResourceCache.loadByKey((short) 10277, 1);
				} else if (Popup.instance.counts[Popup.instance.otherSide][j] == 1) {
					if (ResourceCache.findSlot(indexUpgraded) == -1) {
						if (arrowSprites[j] != null) {
							ResourceCache.release(arrowSprites[j].index);
						
							arrowSprites[j] = ResourceCache.loadById(indexUpgraded, 1);
						}
					}
				}
			}
		}
	}
	
	//releases the fourth arrow sprite and loads the given one, -1 only releases
	public static void replaceArrowSprite(int index) {
		// With -1 and an empty slot, nothing happens.
		if ((index == -1) && (arrowSprites[3] != null)) {
			arrowSprites[3] = ResourceCache.release(arrowSprites[3].index);
			
			return;
		}
	
		if (arrowSprites[3] != null) {
			arrowSprites[3] = ResourceCache.release(arrowSprites[3].index);
		}
		
		if ((index != -1) && ((arrowSprites[3] == null) || (ResourceCache.findSlot(index) != arrowSprites[3].index))) {
			arrowSprites[3] = ResourceCache.loadById(index, 1);
		}
	}
  	
	//sets used sprites buffer
	public static void loadSpriteFrame(int swapWith, int resIndex, byte sprite) {
		((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[sprite - 1]][swapWith] = ResourceCache.loadById(resIndex, 1);
	}
	
  //releases the sprites in slots 7 to 10 of both fighters
  public static void releaseActionSprites() {
	  for (byte i = 0; i < 2; i++) {
		  // This covers slots 7 through 10 inclusive. The value returned by release is stored back
		  // into the slot.
		  for (byte h = 7; h < 11; h++) {
			  if (((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[Popup.instance.playerStats[i][0] - 1]][h] != null) {
				  ((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[Popup.instance.playerStats[i][0] - 1]][h] = ResourceCache.release(((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[Popup.instance.playerStats[i][0] - 1]][h].index);
			  }
			  
			  if ((Popup.instance.enemyStats != null) && (Popup.instance.enemyStats.length < i)) {
				  if ((((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[Popup.instance.enemyStats[i][0] - 1]] != null) 
						  && (((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[Popup.instance.enemyStats[i][0] - 1]][h] != null)) {
					  ((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[Popup.instance.enemyStats[i][0] - 1]][h] = ResourceCache.release(((Tilemap) GameScreen.instance.display.pool.data).cache[MapScene.slots[Popup.instance.enemyStats[i][0] - 1]][h].index);
				  }
			  }
		  }
	  }
	}
	
	//returns checkX, or a corrected x value for the object
	public static int clampX(byte enemy, short checkX, short Ax) {
		int result = checkX;
		
		// With mode 0 the band is 40..255 with a row limit of 187; otherwise it is 57..275 with a
		// limit of 162, after the adjustments below.
		int minX = 72;
		
		int maxX = 260;
		
		int ry = 120;
		
		if (Popup.instance.mode == 0) {
			minX = 55;
			maxX = 240;
			
			ry = 145;
		}
		
		minX -= 15;
		maxX += 15;
		
		ry += 42;
		
		// Objects at or below the row limit, or already on row Ax, keep checkX.
		if ((ry <= MapScene.objectData[enemy][1]) 
				|| (Ax == MapScene.objectData[enemy][1])) {
			//x stays unchanged
		} else if ((MapScene.objectData[enemy][0] < minX) 
				&& (checkX > minX)) {
			result = minX;
		} else if ((MapScene.objectData[enemy][0] > maxX) 
				&& (checkX < maxX)) {
			result = maxX;
		} else if (MapScene.objectData[enemy][1] != Ax) {	
			result = MapScene.objectData[enemy][0];
		}
		
		return result;
	}
	
	//returns Ay, or a corrected y value for the object
	public static int adjustY(byte enemy, short checkX, short Ay) {
		int result = Ay;
		
		int minX = 72;
		
		int maxX = 260;
		
		int ry = 120;
		
		if (Popup.instance.mode == 0) {
			minX = 55;
			maxX = 240;
			
			ry = 145;
		}
		
		minX -= 15;
		maxX += 15;
		
		ry += 42;
		
		// An object inside the x band that targets an x outside it is pushed down to at least the
		// row limit.
		if ((MapScene.objectData[enemy][0] > minX) 
			&& (MapScene.objectData[enemy][0] < maxX)
			&& (checkX < minX || checkX > maxX)) {
			if (Ay < ry) { 
				result = ry;
			}
		}
		
		return result;
	}
	
	public static int findMoveIndex(byte index, int compareWith) {
		byte curLevel = -1;
		byte enc = 0;
		byte weight = 0;
		
		// The queue stores pairs (level + 62, enc). The i == 0 term makes the loop run once on an
		// empty queue, using compareWith with enc 0.
		for (int i = 0; (i < Popup.instance.actionQueues[index].size()) || (i == 0); i += 2) {
			if (Popup.instance.actionQueues[index].size() > 0) {
				curLevel = (byte) (((Byte) (Popup.instance.actionQueues[index].elementAt(i))).byteValue() - 62);

				enc = ((Byte) (Popup.instance.actionQueues[index].elementAt(i + 1))).byteValue();
			}
			
			if ((curLevel == compareWith) || (Popup.instance.actionQueues[index].size() == 0)) {
				bufferValues[0] = (short) compareWith;
				bufferValues[1] = enc;
				skipRecords(GameScreen.bitReader, 1, 7502, 2);
				
				weight = GameScreen.bitReader.readByte();
	
				for (byte i2 = 0; i2 < Popup.actionTable[Popup.state - 2].length >> 1; i2++) {
					if (Popup.actionTable[Popup.state - 2][i2 << 1] == weight) {
						// i2 is a pair index into actionTable, not an element index. -1 means no
						// pair matched.
						return i2;
					}
				}
			}
		}
		
		return -1;
	}
	
	public static boolean hasMatchingEntry(byte consumer) {
		byte curLevel;
		byte enc;
		
		for (int i = 0; i < Popup.instance.actionQueues[consumer].size(); i += 2) {
			curLevel = (byte) (((Byte) (Popup.instance.actionQueues[consumer].elementAt(i))).byteValue() - 62);
			enc = ((Byte) (Popup.instance.actionQueues[consumer].elementAt(i + 1))).byteValue();
			
			bufferValues[0] = curLevel;
			
			bufferValues[1] = 0;
			
			skipRecords(GameScreen.bitReader, 1, 7502, 2);
			
			// This steps back two bytes so the short just passed is reread as a whole 16-bit
			// value.
			GameScreen.bitReader.seek(GameScreen.bitReader.position - 2);
			
			if (GameScreen.bitReader.readShort() == enc + 1) {
				return true;
			}
		}
		
		return false;
	}
	
	//get encoded value
	public static short readPackedShort(int rayIndex) {
		
		// Entries are two bytes wide and start after a leading short, so rayIndex 0 reads at 12508
		// and -1 reads at 12506.
		Popup.reader.seek(12506 + ((rayIndex + 1) << 1));
		
		return Popup.reader.readShort();
	}
	
	public static void updateStatCounters(byte modConsumer, byte mod) {
		switch (modConsumer) {
			case 3: {
				byte maxStyle = (byte) (Popup.instance.playerStats[Popup.instance.activeSide][9] * 3);
			
				// Once the counter sits at its cap, further gains go to the overflow counter 2.
				// The clamp runs after the add, so 5 + 3 with a cap of 6 ends at 6 and the extra
				// is dropped.
				if (Popup.instance.crowdSeed[1] == maxStyle) {
					Popup.instance.crowdSeed[2] += mod;
				} else {
					Popup.instance.crowdSeed[1] += mod;
				}			

				if (Popup.instance.crowdSeed[1] > maxStyle) {
					Popup.instance.crowdSeed[1] = maxStyle;
				} 
			
				//rounded share of eight
				Popup.instance.crowdSeed[3] = (byte) (((Popup.instance.crowdSeed[1] << 3) / maxStyle) + ((Popup.instance.crowdSeed[1] << 3) % maxStyle > maxStyle >> 1 ? 1 : 0));

				if (Popup.instance.crowdSeed[3] == 8) {
					// Only a full share of eight takes overflow; each maxStyle / 3 points adds
					// one, so with a cap of 6 every 2 points add 1.
					Popup.instance.crowdSeed[3] += Popup.instance.crowdSeed[2] / (maxStyle / 3);
					return;
				}
			break;
			}
			case 4:
			case 5:
				Popup.instance.crowdSeed[modConsumer] = (byte) (Popup.instance.crowdSeed[modConsumer] + mod);
			break;
			case 6:
			case 7:
				Popup.instance.crowdSeed[modConsumer] = (byte) (Popup.instance.crowdSeed[modConsumer] + mod);
			break;
			case 8:
				Popup.instance.crowdSeed[modConsumer] = mod;
			
				Popup.instance.crowdSeed[9] = (byte) (Popup.instance.crowdSeed[6] + Popup.instance.crowdSeed[4] + Popup.instance.crowdSeed[8]);
			
				// Bonus counters 7 and 5 count only when the three base counters sum to exactly 3.
				if (Popup.instance.crowdSeed[9] == 3) {
					Popup.instance.crowdSeed[9] += Popup.instance.crowdSeed[7] + Popup.instance.crowdSeed[5];
				}
			break;
			case 10:
				Popup.instance.crowdSeed[10] = (byte) (Popup.instance.crowdSeed[10] + mod);
			break;
			case 11:
				Popup.instance.crowdSeed[modConsumer] = mod;
			break;
			case 12:
				Popup.instance.crowdSeed[modConsumer] = mod;
			
				Popup.instance.crowdSeed[13] = (byte) (Popup.instance.crowdSeed[11] + Popup.instance.crowdSeed[12]);
			
				// Counter 10 is added only when counters 11 and 12 sum to exactly 5.
				if (Popup.instance.crowdSeed[13] == 5) {
					Popup.instance.crowdSeed[13] += Popup.instance.crowdSeed[10];
				}
			break;
			case 14:
			case 15: {
				byte maxStyle = 0;
			
				//highest level with a non-zero entry
				for (int i = GameScreen.instance.levelData.length - 1; i >= 0; i--) {
					if (Popup.instance.playerStats[Popup.instance.activeSide][i + 4] != 0) {
						// The cap is (level + 3) * 4, so level 1 gives 16.
						maxStyle = (byte) ((i + 3) << 2);
					
						break;
					}
				}
			
				if (Popup.instance.crowdSeed[14] == maxStyle) {
					Popup.instance.crowdSeed[15] += mod;
				} else {
					Popup.instance.crowdSeed[14] += mod;
				}	
				
				if (Popup.instance.crowdSeed[14] > maxStyle) {
					Popup.instance.crowdSeed[14] = maxStyle;
				}
			
				// With counter 14 at 8 and a cap of 16, this gives 8 / 4 = 2. There is no zero
				// guard here, so at least one level entry must be nonzero.
				Popup.instance.crowdSeed[16] = (byte) ((Popup.instance.crowdSeed[14] / (maxStyle >> 2)) 
					+ (Popup.instance.crowdSeed[15] == 0 ? 0 : (Popup.instance.crowdSeed[15] / (maxStyle >> 1))));
			break;
			}
			case 17: {
				//set defaults for reset
				for (byte i = 0; i < Popup.instance.crowdSeed.length; i++) {
					// Unset entries of -1 become 0 before the sums below are rebuilt.
					if (Popup.instance.crowdSeed[i] == -1) {
						Popup.instance.crowdSeed[i] = 0;
					}
				}
			
				Popup.instance.crowdSeed[13] = (byte) (Popup.instance.crowdSeed[12] + Popup.instance.crowdSeed[11]);
			
				if (Popup.instance.crowdSeed[13] == 5) {
					Popup.instance.crowdSeed[13] += Popup.instance.crowdSeed[10];
				}
			
				Popup.instance.crowdSeed[9] = (byte) (Popup.instance.crowdSeed[6] + Popup.instance.crowdSeed[8] + Popup.instance.crowdSeed[4]);
			
				if (Popup.instance.crowdSeed[9] == 3) {
					Popup.instance.crowdSeed[9] += Popup.instance.crowdSeed[7] + Popup.instance.crowdSeed[5];
				}
			
				byte maxLevel = 0;
			
				for (byte i = (byte) (GameScreen.instance.levelData.length - 1); i >= 0; i--) {
					if (Popup.instance.playerStats[Popup.instance.activeSide][i + 4] != 0) {
						maxLevel = (byte) ((i + 3) << 2);
					
						break;
					}
				}
			
				// A zero cap skips the division and leaves counter 16 unchanged.
				if (maxLevel != 0) {
					Popup.instance.crowdSeed[16] = (byte) (Popup.instance.crowdSeed[14] / (maxLevel >> 2));
				
					if (Popup.instance.crowdSeed[16] == 4) {
						Popup.instance.crowdSeed[16] += Popup.instance.crowdSeed[15] / (maxLevel >> 1);
					}
				}
			
				byte maxStyle = (byte) (Popup.instance.playerStats[Popup.instance.activeSide][9] << 2);
			
				Popup.instance.crowdSeed[3] = (byte) (((Popup.instance.crowdSeed[1] << 3) / maxStyle) + ((Popup.instance.crowdSeed[1] << 3) % maxStyle > maxStyle >> 1 ? 1 : 0));

				if (Popup.instance.crowdSeed[3] == 8) {
					Popup.instance.crowdSeed[3] += Popup.instance.crowdSeed[2] / (maxStyle / 3);
				} 
			break;
			}
			default:
			break;
		}
	}
	
	
}
