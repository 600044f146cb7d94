import javax.microedition.lcdui.Graphics;

public final class Painter
{



	public static ByteStream activeScreen = null;
    public static short cursorPosition;
    public static boolean battleActive;
    public static short cursorIndex;
    public static byte blockIndex;
    public static byte selectedSlot = -1;
    public static Slot[] arrowSprites;
    public static Slot[] buttonSprites;
    public static byte[] slotTargets;
    public static byte[][] buttonLayout;
    private static boolean[] pendingInputs = {false, false, false};
    private static byte[] confirmOrder = {1, 0, 2, 3};
    public static byte animFrame = -1;


    public static void drawTimerPanel(Graphics g, int i, int j) {
		
		
		
		if(Popup.controlsVisible || !GameScreen.isRTL() || !GameScreen.getBit((byte)19)) {
			
			
			
			long l = 0L;
			if(GameScreen.getBit((byte)18) && !GameScreen.getBit((byte)19)) {
				
				
				
				l = System.currentTimeMillis();
				
			
			}
			boolean flag = updateBlink(l, !GameScreen.getBit((byte)19), true);
			if(!GameScreen.getBit((byte)19) && (GameScreen.idleMillis == 0L || flag) || GameScreen.wasShown) {
				
				
				
				if(Popup.controlsVisible) {
					
					
					
					drawSlot(arrowSprites[3], i + Popup.instance.timerOffsetX, Popup.instance.baseY + 10 - 9 + 20, true, false, false);
				
				}
			
			} else if(GameScreen.getBit((byte)19) && Popup.controlsVisible) {
				
				
				
				drawSlot(arrowSprites[3], i + Popup.instance.timerOffsetX, Popup.instance.baseY + 10 - 9 + 20, true, false, false);
			
			}
			drawPanel(i - 3, j - 3, Popup.instance.panelWidth + 6, Popup.instance.panelHeight + 6, (byte)12, 8);
			drawPanel(i, j, Popup.instance.panelWidth, Popup.instance.panelHeight, (byte)8, 2);
			Popup.instance.panelLayer.paint(g, 0, true);
			if(Popup.instance.counts[Popup.instance.otherSide][2] == 1 || Popup.instance.counts[Popup.instance.otherSide][0] == 1 || Popup.instance.counts[Popup.instance.otherSide][1] == 1) {
				
				
				
				g.setClip(i + Popup.instance.timerOffsetX + 20 + 1, Popup.instance.baseY + 10 - 12 + 20, 10, 26);
				// The division runs only when idleMillis > 0, so idleThreshold must be nonzero
				// then. Even phases draw; for example, threshold 500 and elapsed 1200 give phase
				// 2, which is drawn.
				if((GameScreen.getBit((byte)19) || GameScreen.idleMillis == 0L || GameScreen.idleMillis > 0L && (l - GameScreen.idleMillis) / GameScreen.idleThreshold % 2L == 0L) && Popup.controlsVisible) {
					
					
					
					drawPanel(i + Popup.instance.timerOffsetX + 20, Popup.instance.baseY + 10 - 12 + 20, 10, 26, (byte)13, 10);
				
				}
			
			}
		
		}
		// This is reached on every path and undoes the narrow clip set above, so later drawing is
		// not cut off.
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		
		
		
		if(GameScreen.isRTL() && !GameScreen.getBit((byte)23) && (Popup.instance.autoMode || isButtonPressed((byte)0) || isButtonPressed((byte)2) || isButtonPressed((byte)3) || isButtonPressed((byte)1))) {
			
			
			
			Popup.controlsVisible = false;
		
		}
	
	}

    public static void drawButtons(int x, int y, byte highlighted, byte interactive) {
        int localY = y;
        int autoOffset = 0;
        // Buttons form a diamond. For x = 100, y = 50, auto mode and bit 50 clear, they sit at top
        // (90, 72), left (65, 92), right (115, 92) and bottom (90, 111).
        localY += 9;
        localY += 12;
        x -= 10;
        if (GameScreen.getBit((byte)50)) localY += 10;
        if (!Popup.instance.autoMode) {
            autoOffset = 1;
            localY -= 9;
        }

        long currentTime = System.currentTimeMillis();

        // Start the idle timer once any button is pressed or not enabled
        if ((isButtonPressed((byte)0) || isButtonPressed((byte)1) || isButtonPressed((byte)2) || isButtonPressed((byte)3)
                || !isButtonEnabled((byte)0) || !isButtonEnabled((byte)1) || !isButtonEnabled((byte)2) || !isButtonEnabled((byte)3))
                && GameScreen.idleMillis == 0L) {
            // The idle timer starts only once, while idleMillis is 0.
            if (selectedSlot == -1 && GameScreen.idleMillis == 0L) {
                ensureSlotImage();
            }
            GameScreen.idleMillis = System.currentTimeMillis();
        }

        if (!GameScreen.getBit((byte)34) && Popup.instance.aiLevel == 1) {
            // The bit is set before the screen is shown, so each level's screen appears once.
            GameScreen.setOption((byte)34, true);
            showScreen(41);
        }
        if (!GameScreen.getBit((byte)35) && Popup.instance.aiLevel == 2) {
            GameScreen.setOption((byte)35, true);
            showScreen(42);
        }
        if (!GameScreen.getBit((byte)37) && Popup.instance.aiLevel == 3) {
            GameScreen.setOption((byte)37, true);
            showScreen(44);
        }
        if (!GameScreen.getBit((byte)38) && Popup.instance.aiLevel == 4) {
            GameScreen.setOption((byte)38, true);
            showScreen(45);
        }
        if (!GameScreen.getBit((byte)41) && Popup.instance.aiLevel == 5) {
            GameScreen.setOption((byte)41, true);
            showScreen(48);
        }

        boolean blinkState = updateBlink(currentTime, isButtonPressed((byte)0) || isButtonPressed((byte)2) || isButtonPressed((byte)1) || isButtonPressed((byte)3), true);

        if (!blinkState && selectedSlot == -1) {
            ensureSlotImage();
        }

        // Draw the four action buttons
        if ((autoOffset == 0 && (isButtonEnabled((byte)0) || (isButtonPressed((byte)0) && blinkState))) || (GameScreen.wasShown && buttonLayout[0][1] != -1 && Popup.instance.autoMode)) {
            if (Popup.controlsVisible) {
                drawSlot(buttonSprites[buttonLayout[0][1]], x, localY + 1, true, highlighted == 0, false);
            }
        } else if (autoOffset == 0 && Popup.controlsVisible && selectedSlot != -1) {
            drawSlot(buttonSprites[buttonLayout[selectedSlot][1]], x, localY + 1, true, highlighted == 0, false);
        }

        x -= 25;
        localY += 21;
        if (isButtonEnabled((byte)1) || (isButtonPressed((byte)1) && blinkState) || (GameScreen.wasShown && buttonLayout[0][1] != -1)) {
            if (Popup.controlsVisible) {
                // The left button uses layout row 2 and highlight 2, and the right uses row 1 and
                // highlight 1. In manual mode the top button is skipped and arrows replace the
                // sprites.
                drawSlot(autoOffset != 0 ? arrowSprites[2] : buttonSprites[buttonLayout[2][1]], x, localY, true, highlighted == 2, false);
            }
        } else if (Popup.controlsVisible && selectedSlot != -1) {
            drawSlot(buttonSprites[buttonLayout[selectedSlot][1]], x, localY, true, highlighted == 2, false);
        }

        int x2 = x + 50;
        
        if (isButtonEnabled((byte)2) || (isButtonPressed((byte)2) && blinkState) || (GameScreen.wasShown && buttonLayout[0][1] != -1)) {
            if (Popup.controlsVisible) {
                drawSlot(autoOffset != 0 ? arrowSprites[0] : buttonSprites[buttonLayout[1][1]], x2, localY, true, highlighted == 1, false);
            }
        } else if (Popup.controlsVisible && selectedSlot != -1) {
            drawSlot(buttonSprites[buttonLayout[selectedSlot][1]], x2, localY, true, highlighted == 1, false);
        }

        x += 25;
        localY += 19;

        if (isButtonEnabled((byte)3) || (isButtonPressed((byte)3) && blinkState) || (GameScreen.wasShown && buttonLayout[0][1] != -1)) {
            if (Popup.controlsVisible) {
                drawSlot(autoOffset != 0 ? arrowSprites[1] : buttonSprites[buttonLayout[3][1]], x, localY, true, highlighted == 3, false);
            }
        } else if (Popup.controlsVisible && selectedSlot != -1) {
            drawSlot(buttonSprites[buttonLayout[selectedSlot][1]], x, localY, true, highlighted == 3, false);
        }

        drawItemSlots(currentTime, blinkState, Popup.controlsVisible);

        // Hide the controls under certain conditions
        if (GameScreen.isRTL() && !GameScreen.getBit((byte)23) &&
            (Popup.instance.autoMode || (!isButtonPressed((byte)0) && !isButtonPressed((byte)2) && !isButtonPressed((byte)3) && !isButtonPressed((byte)1)))) {
            Popup.controlsVisible = false;
        }

        // Reset wasShown
        GameScreen.wasShown = false;
    }
    
    // Finds the range row that holds i and rolls from the table block it selects
    public static byte rollByRange(int i, int j) {
		
		
		
		byte byte0 = 0;
		// The short at 13290 is twice the number of entries per table column; the row loop below
		// steps by two for the same reason.
		Popup.reader.seek(13290);
		short k = Popup.reader.readShort();
		Popup.reader.seek(13304);
		short l = Popup.reader.readShort();
		for(int i1 = 0; i1 < l; i1 += 2) {
			
			
			
			Popup.reader.seek(i1 + 13306);
			// Each row holds two bytes, the upper bound first and then the lower; Java evaluates
			// the operands left to right, so the first readByte is the upper bound.
			if(i <= Popup.reader.readByte() && i >= Popup.reader.readByte()) {
				
				
				
				// A matched row adds j columns of (k >> 1) bytes, and each skipped row adds three
				// columns. For example, with k = 10, a match in the third row (i1 = 4) and j = 1,
				// the offset is 5*3*2 + 5 = 35. byte0 is a byte, so the compound += narrows the
				// sum to -128..127.
				byte0 += (byte)(k >> 1) * j;
				break;
			
			}
			byte0 += (byte)(k >> 1) * 3;
		
		}
		// If no row holds i, the offset runs past every row.
		return rollFromTable(byte0 + 2865);
	
	}
    


	// Picks a weighted entry at the given offset and returns a random value from its range
	public static byte rollFromTable(int i) {
		
		
		
		activeScreen.seek(i);
	
		// The weights read below act as percentages against this 1..100 roll.
		byte j = (byte)MathUtil.randomRange(1, 100);
		int k = 0;
		int l = 0;
		Popup.reader.seek(13290);
		short i1 = Popup.reader.readShort();// entries
		// There is one weight byte per entry, and weights accumulate. For example, with weights
		// 30, 50, 20 and a roll of 65, the sum reaches 80 at the second entry, so j1 = 2.
		for(int j1 = 0; j1 < i1; j1 += 2) {
			
			
			
			k += activeScreen.readByte();
			if(j <= k) {
				
				
				
				l = j1;
				break;
			
			}
		
		}
		// If no sum reaches the roll, l stays 0 and the first min/max pair is used. Each pair is
		// two bytes from 13292, read as min and then max.
		Popup.reader.seek(l + 13292);
		return (byte)MathUtil.randomRange(Popup.reader.readByte(), Popup.reader.readByte());
	
	}
    

    private static short mapCode(short c, byte b1, byte b2) {
    	// Codes not listed, including all non-negative ones, map to -1. -22 and -4 both give b2,
    	// and -21 and -3 both give b1.
    	int i = -1;
    	switch (c) {
    	case -22:
    		i = b2;
    		break;
    	case -21:
    		i = b1;
    		break;
    	case -10:
    		i = (byte) (Popup.instance.sideIndex == 0 ? 1 : 0);
    		break;
    	case -9:
    		i = Popup.instance.sideIndex;
    		break;
    	case -8:
    		i = Popup.instance.lastSlot;
    	    break;
    	case -7:
    		i = (byte) (Popup.instance.lastSlot == 0 ? 1 : 0);
    	  	break;
    	case -6:
    		i = 0;
      		break;
    	case -5:
    		i = 1;
      		break;
    	case -4:
    		i = b2;
      		break;
    	case -3:
    		i = b1;
      		break;
    	case -2:
    		i = Popup.instance.otherSide;
      		break;
    	case -1:
    		i = Popup.instance.activeSide;
      		break;
    	}

    	return (short) i;
    }
    

    public static void drawItemSlots(long l, boolean flag, boolean flag1) {
		
		
		
		// Both arrays are reset on every call, before the early return, so no state carries over
		// from the previous frame.
		for(byte byte0 = 0; byte0 < pendingInputs.length; byte0++) {
			
			
			
			pendingInputs[byte0] = false;
		
		}
		confirmOrder[0] = 1;
		confirmOrder[1] = 0;
		confirmOrder[2] = 2;
		confirmOrder[3] = 3;
		if(!Popup.instance.autoMode && Popup.instance.counts[Popup.instance.otherSide][0] != 1 && Popup.instance.counts[Popup.instance.otherSide][1] != 1 && Popup.instance.counts[Popup.instance.otherSide][2] != 1) {
			
			
			
			return;
		
		}
		if(!Popup.instance.autoMode) {
			
			
			
			// Slot 1 follows counts[0], slot 2 follows counts[2], and slot 3 follows counts[1].
			pendingInputs[0] = Popup.instance.counts[Popup.instance.otherSide][0] == 1;
			pendingInputs[1] = Popup.instance.counts[Popup.instance.otherSide][1] == 1;
			pendingInputs[2] = Popup.instance.counts[Popup.instance.otherSide][2] == 1;
		
		}
		boolean flag2 = false;
		boolean flag3 = false;
		boolean flag4 = false;
		boolean flag5 = false;
		boolean flag6 = false;
		if(GameScreen.getBit((byte)56) && !GameScreen.getBit((byte)58) && GameScreen.idleMillis == 0L && Popup.instance.hintReady && !Popup.instance.acceptInput) {
			
			
			
			GameScreen.setOption((byte)58, true);
			showScreen(69);
		
		}
		if(Popup.instance.hard && !GameUtil.getBit(GameScreen.palette, 69) && !GameUtil.getBit(GameScreen.palette, 70) && GameScreen.getBit((byte)47) && !GameScreen.getBit((byte)48) && animFrame == -1) {
			
			
			
			GameScreen.setOption((byte)48, true);
			showScreen(54);
		
		}
		if(Popup.instance.autoMode) {
			
			
			
			flag3 = true;
		
		}
		if(Popup.state == 3 || Popup.state == 2 || Popup.instance.autoConfirm) {
			
			
			
			flag4 = true;
			flag5 = Popup.instance.playerStats[0][15] >= 20 && (GameScreen.instance.difficulty > 2 || GameScreen.instance.ended);
			if(Popup.instance.autoConfirm) {
				
				
				
				Popup popup = Popup.instance;
				
				
				
				Popup.instance.inMenu = true;
				popup.acceptInput = true;
			
			}
		
		}
		if(l != -1L && !flag) {
			
			
			
			flag6 = true;
		
		}
		// Manual mode has no slot 0.
		for(int i = Popup.instance.autoMode ? 0 : 1; i < 4; i++) {
			
			
			
			boolean flag7 = false;
			if(Popup.instance.autoMode && Popup.state == 4) {
				
				
				
				flag2 = true;
			
			}
			// flag2 is never cleared inside the loop, so once set it holds for later slots. The
			// stat thresholds rise by 20 per slot: 20, 40, 60, 80.
			if(flag2 && Popup.instance.playerStats[0][15] >= 20 * (i + 1) || flag4 && i != 1 && i != 2 || i == 1 && flag5 || i == 2 && Popup.instance.secondaryEnabled && flag4 || !flag4 && !flag2) {
				
				
				
				flag7 = true;
			
			}
			// When not blinking, a slot is hidden while its paired button is pressed. Slot 1 pairs
			// with button 2 and slot 2 with button 1.
			if(buttonLayout[i][0] != 36 && (i != 0 || !isButtonPressed((byte)0) || !flag6) && (i != 1 || !isButtonPressed((byte)2) || !flag6) && (i != 2 || !isButtonPressed((byte)1) || !flag6) && (i != 3 || !isButtonPressed((byte)3) || !flag6)) {
				
				
				
				if(Popup.instance.autoMode) {
					
					
					
					Popup.reader.seek(977 + Popup.actionTable[Popup.instance.actionRow][i << 1]);
				
				}
				// Short-circuiting means readByte runs only in auto mode, after the seek at 420.
				if(Popup.instance.inMenu && Popup.instance.chosenSlot == i || Popup.instance.autoMode && flag7 && !Popup.instance.inMenu && flag3 && Popup.reader.readByte() <= Popup.instance.playerStats[0][10] || !Popup.instance.autoMode && (i == 1 && pendingInputs[0] || i == 2 && pendingInputs[2] || i == 3 && pendingInputs[1])) {
					
					
					
					GameScreen.bitReader.seek(i + 7476);
					byte byte1 = GameScreen.bitReader.readByte();
					GameScreen.bitReader.seek(7486 + (i << 1));
					short word0 = GameScreen.bitReader.readShort();
					if(flag1) {
						
						
						
						drawSlotImage(byte1 + (flag4 ? Popup.animX : 2 + (Popup.instance.height >> 1)), Popup.instance.focusIndex + word0 - (Popup.instance.autoMode ? 0 : 9), confirmOrder[i], Popup.instance.acceptInput ? 0 : 3, true, true, (byte)0, (byte)0);
					
					}
				
				} else if(flag3 && !Popup.instance.inMenu) {
					
					
					
					GameScreen.bitReader.seek(i + 7480);
					byte byte2 = GameScreen.bitReader.readByte();
					GameScreen.bitReader.seek(7494 + (i << 1));
					short word1 = GameScreen.bitReader.readShort();
					if(flag1) {
						
						
						
						Renderer.drawImage(!flag4 && !flag2 ? Popup.instance.buttonG : Popup.instance.buttonH, byte2 + (flag4 ? Popup.animX : 2 + (Popup.instance.height >> 1)), Popup.instance.focusIndex + word1);
					
					}
				
				}
			
			}
		
		}
		Popup popup = Popup.instance;
		
		
		
		// inMenu and confirmed last for one call; autoConfirm sets inMenu only until here.
		Popup.instance.inMenu = false;
		popup.confirmed = false;
	
	}
    

    public static void drawTimerBar() {
        long currentTime = 0L;

        // The blink phase here is the reverse of the panel's: the bar is skipped on odd phases and
        // while idleMillis is 0.
        if (GameScreen.getBit((byte)18) && !GameScreen.getBit((byte)19)) {
            currentTime = System.currentTimeMillis();
            long idleMillis = GameScreen.idleMillis;
            long blinkPeriod = GameScreen.idleThreshold;

            // Blink logic: hide bar during off cycles
            if (idleMillis == 0L || (idleMillis > 0L && ((currentTime - idleMillis) / blinkPeriod) % 2L == 1L)) {
                return; // not time to draw
            }
        }

        int barHeight;
        int cameraY = Popup.instance.cameraY;
        // For example, cameraY = 1500 gives 10, leaving 10 for the progress part. The two regions
        // together are always 20 px tall.
        barHeight = (20 * cameraY) / 3000;

        if (barHeight > 20) {
            barHeight = 20;
        }

        int progressHeight =  20 - barHeight;
        
        Renderer.drawFrameRegion(Popup.instance.buttonA, 0, barHeight, 4, progressHeight, 0, (GameScreen.screenWidth >> 1) + Popup.instance.timerOffsetX + 20 + 6, Popup.instance.baseY + 10 - 9 + 20 + barHeight);
        Renderer.drawFrameRegion(Popup.instance.buttonA, 4, 0, 4, barHeight, 0, (GameScreen.screenWidth >> 1) + Popup.instance.timerOffsetX + 20 + 6, Popup.instance.baseY + 10 - 9 + 20);
    }

}
