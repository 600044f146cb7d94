/*
 * Builds and runs three static menu screens. screens[0] uses typeMain and holds one item whose
 * child is a row of four buttons, while screens[1] and screens[2] use typeGame and chain label
 * rows to option selectors, value items, two arrow items and a name-entry item. All state is
 * static: the first call to setScreen, handleKey or paint builds the screens, and release drops
 * them so the next such call builds them again. setScreen picks the current screen, handleKey
 * either passes keys to the selected item or moves the selection between rows, and paint draws the
 * background through drawScreen only while needsRedraw is set, then updates every item. drawPanel,
 * drawFrame, drawBorder and drawLogo are the drawing helpers shared by both layouts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
	public String title;
	private GameVars titleLayout = null;
	MenuItem[] items;
	private String subtitle = null;
	private GameVars subtitleLayout = null;
	/**
	 * Either typeMain or typeGame after buildScreens; drawScreen chooses the background layout by
	 * it and draws nothing for any other value.
	 */
	private byte type;
	/**
	 * Number of navigable label rows at the front of items; handleKey walks only these, so the
	 * arrow and name items in slots 5 to 7 are never reached by the up or down keys.
	 */
	public int itemCount;
	/**
	 * Row the up key wraps to from row 0; the down key wraps to row 0 from any selected row at or
	 * past it. Both settings screens use 4.
	 */
	private int defaultIndex;
	private static byte typeMain = 1;
	private static byte typeGame = 2;
	public static byte typeOther = 3;
	/**
	 * Index into screens used by handleKey and paint; only setScreen assigns it.
	 */
	public static byte currentScreen;
	public static MenuScreen[] screens;
	/**
	 * Length of each screen's items array, by screen index: eight slots for each settings screen
	 * and one for the main screen.
	 */
	private static int[] slotCounts = new int[]{8,1,8};
	public static Slot tileImage = null;
	public static Slot bannerImage = null;
	public static Slot logo = null;
	public static MenuItem backItem = null;
	/**
	 * drawScreen clears this after painting the background, so the static parts are painted once
	 * per setScreen call or full redraw.
	 */
	public static boolean needsRedraw = true;
	/**
	 * Holds the name-entry item of each settings screen at that screen's index; buildScreens fills
	 * only slots 1 and 2.
	 */
	public static MenuItem[] footerItems = null;
	/**
	 * Option counts per label row, indexed like itemLabels; the middle row is empty, which gives
	 * the main screen zero navigable rows. A count of 3 yields the options 1/3, 2/3 and 3/3.
	 */
	private static int[][] itemCounts = new int[][]{{3,1,3,3,0},{},{4,1,1,4,0}};
	private static String[][] itemLabels;
	/**
	 * Computed once at class load from the screen width at that moment.
	 */
	private static int halfWidth = GameScreen.screenWidth >> 1;
	/**
	 * Width of the central area between the two 30-pixel side columns, less 3 more pixels; a
	 * 240-pixel canvas gives 177.
	 */
	private static int panelWidth = GameLoopCanvas.screenWidth - 60 - 3;
	public static int pendingAction;
	public static int bottomLimit;
	public static int cursorX;
	public static int cursorY;
	public static int lastTouchX;
	public static int lastTouchY;
	public static int scrollStep;
	public static int selectedCount;

	/**
	 * Loads the label strings only on the first call, so both the constructor and buildScreens can
	 * call it. The last label of each row is the same string as the main screen's fourth button.
	 */
	private static void initLabels()
	{
		if (itemLabels == null)
			itemLabels = new String[][]{{Painter.loadString(8050),Painter.loadString(8056),Painter.loadString(8062),Painter.loadString(8068),Painter.loadString(8040)},{},{Painter.loadString(8074),Painter.loadString(8078),Painter.loadString(8082),Painter.loadString(8086),Painter.loadString(8040)}};
	}

	/**
	 * Stores the row, target and index in MenuItem's shared scroll state and derives the pixel
	 * offset from them.
	 */
	public static void setScrollState(int row, int target, int index, int position)
	{
		MenuItem.scrollRow = (byte) row;
		MenuItem.scrollTarget = target;
		MenuItem.scrollIndex = index;
		// position is in 16.16 fixed point
		MenuItem.scrollOffset = (position - MenuItem.scrollBase[MenuItem.scrollIndex]) / 65536 - (MenuItem.scrollRow << 2);
	}

	/**
	 * Keeps the given items array itself; itemCount and defaultIndex stay 0 until buildScreens
	 * sets them.
	 */
	MenuScreen(byte type, String title, String subtitle, MenuItem[] items)
	{
		initLabels();
		this.type = type;
		this.title = title;
		this.subtitle = subtitle;
		this.items = items;
	}

	/**
	 * Creates all three screens and wires their items. Label rows sit at y = 162 + 16 * row, so
	 * row 3 is at 210.
	 */
	private static void buildScreens()
	{
		// Slots 0 to 4 are label rows, slot 5 the right arrow, slot 6 the left arrow and slot 7
		// the name entry.
		MenuItem[] gameItems = new MenuItem[slotCounts[0]];
		int lastIndex = 0;
		MenuItem[] leftArrows = new MenuItem[1];
		gameItems[6] = MenuItem.create("",new int[]{12310,12309,12308},true,(short) 30,(short) 70);
		// The right arrow sits 30 pixels from the right edge with 52 pixels allowed for its width;
		// on a 240-pixel screen x is 158.
		short rightX = (short) (GameScreen.screenWidth - 30 - 52);
		gameItems[5] = MenuItem.create("",new int[]{12310,12309,12308},rightX,(short) 70);
		leftArrows[0] = gameItems[6];
		initLabels();

		for (int row = 0; row < itemLabels[0].length; ++row)
		{
			// Each label is 75 wide and ends at the screen centre; the selector starts at the
			// centre.
			gameItems[row] = MenuItem.create(itemLabels[0][row],(byte) 0,(short) ((GameScreen.screenWidth >> 1) - 75),(short) (162 + (row << 4)),(short) 75,(short) 15);
			String[] options = new String[itemCounts[0][row]];

			for (int option = 0; option < itemCounts[0][row]; ++option)
				options[option] = new StringBuffer().append(option + 1).append("/").append(itemCounts[0][row]).toString();

			// Rows 1 and 4 get no selector, so it stays null for them, and every later use of it
			// is guarded by a row test.
			MenuItem selector = null;
			if (row == 0)
			{
				selector = MenuItem.create(itemLabels[0][row],options,leftArrows,(short) (GameScreen.screenWidth >> 1),(short) (162 + (row << 4)));
				selector.link((byte) -1, gameItems[5]);
			}
			else if (row != 1 && row != 4)
			{
				selector = MenuItem.create(itemLabels[0][row],options,null,(short) (GameScreen.screenWidth >> 1),(short) (162 + (row << 4)));
			}

			if (row != 1 && row != 4)
				selector.layout();

			// Only rows 0 and 3 chain label to selector. Row 0's selector also steps back to the
			// left arrow.
			if (row != 2 && row != 1 && row != 4)
			{
				gameItems[row].setNext(selector);
				if (row == 0) selector.setBack(gameItems[6]);
			}

			// Value column x is the centre plus half of the space left after the 30-pixel margin:
			// 120 + 45 = 165 on a 240-pixel screen.
			MenuItem valueItem = MenuItem.create(itemLabels[0][row],MenuItem.valueStyle,(short) ((GameScreen.screenWidth >> 1) + ((GameScreen.screenWidth >> 1) - 30 >> 1)));
			// Row 3 links its selector to the right arrow, rows 2 and 1 chain the label to a value
			// item linked to the arrows, and row 4 gets no follower.
			if (row != 3 && row != 2 && row != 1 && row != 0 && row != 4)
				selector.setNext(valueItem);
			else if (row == 3)
			{
				selector.link((byte) 5, gameItems[5]);
			}
			else if (row == 2)
			{
				gameItems[row].setNext(valueItem);
				valueItem.link((byte) 0, gameItems[5]);
				valueItem.setBack(gameItems[6]);
			}
			else if (row == 1)
			{
				gameItems[row].setNext(valueItem);
				valueItem.link((byte) 7, gameItems[6]);
				valueItem.link((byte) -1, gameItems[5]);
			}

			lastIndex = row;
		}

		// With five label rows lastIndex ends at 4, so the name-entry item lands in slot 7 and
		// defaultIndex becomes 4.
		gameItems[lastIndex + 3] = MenuItem.create("",GameScreen.playerName.toCharArray(),(short) 51,(short) 120);
		footerItems = new MenuItem[3];
		footerItems[1] = gameItems[lastIndex + 3];
		screens = new MenuScreen[3];
		screens[1] = new MenuScreen(typeGame,Painter.loadString(8090),Painter.loadString(8098),gameItems);
		screens[1].itemCount = itemLabels[0].length;
		screens[1].defaultIndex = lastIndex;
		// Row 0 starts selected and initialised, and every slot is flagged so that the first paint
		// draws it.
		screens[1].items[0].selected = true;
		screens[1].items[0].init();
		screens[1].items[0].redraw = true;
		screens[1].items[1].redraw = true;
		screens[1].items[2].redraw = true;
		screens[1].items[3].redraw = true;
		screens[1].items[4].redraw = true;
		screens[1].items[5].redraw = true;
		screens[1].items[6].redraw = true;
		screens[1].items[7].redraw = true;
		MenuItem[] mainItems = new MenuItem[slotCounts[1]];
		MenuItem[] buttons = new MenuItem[4];
		// Buttons centre on a 40-wide middle button with 6-pixel gaps; on a 240-pixel screen the
		// top row spans x 39 to 201, and the fourth button sits below the middle one at y 219.
		short centerX = (short) (GameScreen.screenWidth - 40 >> 1);
		buttons[0] = MenuItem.create(Painter.loadString(8028),(byte) 6,(short) (centerX - 55 - 6),(short) 193,(short) 55,(short) 17);
		buttons[1] = MenuItem.create(Painter.loadString(8032),(byte) 6,centerX,(short) 193,(short) 40,(short) 17);
		buttons[2] = MenuItem.create(Painter.loadString(8036),(byte) 6,(short) (centerX + 40 + 6),(short) 193,(short) 55,(short) 17);
		buttons[3] = MenuItem.create(Painter.loadString(8040),(byte) 6,(short) (GameScreen.screenWidth - 40 >> 1),(short) 219,(short) 40,(short) 17);
		MenuItem buttonRow = MenuItem.create("",MenuItem.buttonStyle,buttons,(short) (GameScreen.screenWidth - 156 >> 1));
		mainItems[0] = MenuItem.create("",(short) (GameScreen.screenWidth - 168 >> 1));
		// backItem and screens[0].items[0] are the same object.
		backItem = mainItems[0];
		mainItems[0].setNext(buttonRow);
		screens[0] = new MenuScreen(typeMain,Painter.loadString(8014),null,mainItems);
		// The main screen's label row is empty, so itemCount is 0 and up or down keys move
		// nothing; keys reach the buttons only through the selected item's own handleKey.
		screens[0].itemCount = itemLabels[1].length;
		screens[0].defaultIndex = 0;
		screens[0].items[0].selected = true;
		screens[0].items[0].child.selected = true;
		screens[0].items[0].redraw = true;
		// Only the first three buttons are flagged here; setScreen flags the fourth when its
		// hiddenFlag is set.
		screens[0].items[0].child.children[0].redraw = true;
		screens[0].items[0].child.children[1].redraw = true;
		screens[0].items[0].child.children[2].redraw = true;
		MenuItem[] optionItems = new MenuItem[slotCounts[2]];
		// Here slot 5 is the left arrow and slot 6 the right one, the reverse of the first
		// settings screen, and every link below points at slot 6.
		optionItems[5] = MenuItem.create("",new int[]{12310,12309,12308},true,(short) 30,(short) 70);
		optionItems[6] = MenuItem.create("",new int[]{12310,12309,12308},(short) (GameScreen.screenWidth - 30 - 52),(short) 70);

		for (int row = 0; row < itemLabels[2].length; ++row)
		{
			optionItems[row] = MenuItem.create(itemLabels[2][row],(byte) 0,(short) ((GameScreen.screenWidth >> 1) - 75),(short) (162 + (row << 4)),(short) 75,(short) 15);
			String[] options = new String[itemCounts[2][row]];

			for (int option = 0; option < itemCounts[2][row]; ++option)
				options[option] = new StringBuffer().append(option + 1).append("/").append(itemCounts[2][row]).toString();

			// A selector is created for each row, but only rows 0 and 3 chain their label to it.
			MenuItem selector = MenuItem.create(itemLabels[2][row],options,null,(short) (GameScreen.screenWidth >> 1),(short) (162 + (row << 4)));
			if (row == 0)
			{
				optionItems[row].setNext(selector);
				selector.link((byte) 1, optionItems[6]);
			}
			else if (row == 3)
			{
				optionItems[row].setNext(selector);
				selector.link((byte) 4, optionItems[6]);
			}

			MenuItem valueItem = MenuItem.create(itemLabels[2][row],MenuItem.valueStyle,(short) ((GameScreen.screenWidth >> 1) + ((GameScreen.screenWidth >> 1) - 30 >> 1)));
			// Rows 0 and 3 continue from selector to value item, rows 1 and 2 go straight from
			// label to value item, and row 4 stays a lone label.
			if (row != 1 && row != 2 && row != 4)
				selector.setNext(valueItem);
			else if (row != 4)
				optionItems[row].setNext(valueItem);

			// Each value item links to the right arrow with its own per-row code.
			if (row == 0)
				valueItem.link((byte) 1, optionItems[6]);
			else if (row == 1)
				valueItem.link((byte) 3, optionItems[6]);
			else if (row == 2)
				valueItem.link((byte) 2, optionItems[6]);
			else if (row == 3)
				valueItem.link((byte) 4, optionItems[6]);
		}

		optionItems[7] = MenuItem.create("",GameScreen.playerName.toCharArray(),(short) 51,(short) 120);
		footerItems[2] = optionItems[7];
		screens[2] = new MenuScreen(typeGame,Painter.loadString(8102),Painter.loadString(8098),optionItems);
		screens[2].itemCount = itemLabels[2].length;
		// Fixed at 4, the last label row, matching the first settings screen.
		screens[2].defaultIndex = 4;
		screens[2].items[0].selected = true;
		screens[2].items[0].init();
		screens[2].items[1].redraw = true;
		screens[2].items[2].redraw = true;
		screens[2].items[3].redraw = true;
		screens[2].items[4].redraw = true;
		screens[2].items[5].redraw = true;
		screens[2].items[6].redraw = true;
		screens[2].items[7].redraw = true;
	}

	/**
	 * Switches the current screen, first building the screens if they were released, and always
	 * forces a background redraw. On a settings screen it marks items of kind 7 dirty and, when
	 * one is found, sets MenuItem.screenMode to 1 for screen 2 or 0 for screen 1. On the main
	 * screen it flags the buttons and clears MenuItem's hover, press and focus flags.
	 */
	public static void setScreen(int screen)
	{
		if (screens == null)
			buildScreens();

		needsRedraw = true;
		int index;
		if ((currentScreen = (byte) screen) == 2)
		{
			for (index = 0; screens != null && index < screens[currentScreen].items.length; ++index)
			{
				if (screens[currentScreen].items[index].kind == 7)
				{
					screens[currentScreen].items[index].dirty = true;
					MenuItem.screenMode = 1;
				}
			}
		}
		else if (currentScreen == 1)
		{
			for (index = 0; index < screens[currentScreen].items.length; ++index)
			{
				if (screens[currentScreen].items[index].kind == 7)
				{
					screens[currentScreen].items[index].dirty = true;
					MenuItem.screenMode = 0;
				}
			}
		}
		else if (currentScreen == 0)
		{
			screens[0].items[0].redraw = true;
			screens[0].items[0].child.children[0].redraw = true;
			screens[0].items[0].child.children[1].redraw = true;
			screens[0].items[0].child.children[2].redraw = true;
			if (screens[0].items[0].child.children[3].hiddenFlag)
				screens[0].items[0].child.children[3].redraw = true;

			MenuItem.clearHover = false;
			MenuItem.clearPress = false;
			MenuItem.clearFocus = false;
		}
	}

	/**
	 * Returns the selected item's own result when that item takes the keys; every navigation path
	 * returns false.
	 */
	public static boolean handleKey(int keys)
	{
		boolean handled = false;
		if (screens == null)
			buildScreens();

		for (int index = 0; index < screens[currentScreen].items.length; ++index)
		{
			if (screens[currentScreen].items[index].selected)
			{
				// An active item, or any key with bit 65536, 32768 or 8192, goes to the selected
				// item unchanged; only otherwise are bits 4096 and 16384 read as up and down.
				if (screens[currentScreen].items[index].isActive() || (keys & 65536) != 0 || (keys & 32768) != 0 || (keys & 8192) != 0)
					return screens[currentScreen].items[index].handleKey(keys);

				// move the selection up, wrapping from the first row to the last one
				if ((keys & 4096) != 0)
				{
					// Scans from row 0 and moves the first selected row it finds, then returns, so
					// one press moves at most one row. On a settings screen, row 0 jumps to
					// defaultIndex 4 and row 3 moves to row 2.
					for (int row = 0; row < screens[currentScreen].itemCount; ++row)
					{
						if (row <= 0 && screens[currentScreen].items[row].selected)
						{
							// The old item is deselected and cleared before the new one is
							// initialised, and both are flagged so that paint redraws them.
							screens[currentScreen].items[row].selected = false;
							screens[currentScreen].items[row].clear();
							screens[currentScreen].items[row].redraw = true;
							screens[currentScreen].items[screens[currentScreen].defaultIndex].selected = true;
							screens[currentScreen].items[screens[currentScreen].defaultIndex].init();
							screens[currentScreen].items[screens[currentScreen].defaultIndex].redraw = true;
							return handled;
						}

						if (screens[currentScreen].items[row].selected)
						{
							screens[currentScreen].items[row].selected = false;
							screens[currentScreen].items[row].clear();
							screens[currentScreen].items[row].redraw = true;
							screens[currentScreen].items[row - 1].selected = true;
							screens[currentScreen].items[row - 1].init();
							screens[currentScreen].items[row - 1].redraw = true;
							return handled;
						}
					}

					return handled;
				}

				// move the selection down, wrapping from the last row to the first one
				if ((keys & 16384) != 0)
				{
					// On a settings screen, row 4 (the defaultIndex) wraps to row 0, and row 1
					// moves to row 2.
					for (int row = 0; row < screens[currentScreen].itemCount; ++row)
					{
						if (row >= screens[currentScreen].defaultIndex && screens[currentScreen].items[row].selected)
						{
							screens[currentScreen].items[row].selected = false;
							screens[currentScreen].items[row].clear();
							screens[currentScreen].items[row].redraw = true;
							screens[currentScreen].items[0].selected = true;
							screens[currentScreen].items[0].init();
							screens[currentScreen].items[0].redraw = true;
							return handled;
						}

						if (screens[currentScreen].items[row].selected)
						{
							screens[currentScreen].items[row].selected = false;
							screens[currentScreen].items[row].clear();
							screens[currentScreen].items[row].redraw = true;
							screens[currentScreen].items[row + 1].selected = true;
							screens[currentScreen].items[row + 1].init();
							screens[currentScreen].items[row + 1].redraw = true;
							return handled;
						}
					}

					return handled;
				}
			}
		}

		return handled;
	}

	/**
	 * A full redraw request first resets every item and the children of its child. The background
	 * is then drawn if needed, and the items update in array order.
	 */
	public static void paint()
	{
		int index;
		if (screens == null)
			buildScreens();

		if (GameScreen.redrawAll)
		{
			for (index = 0; index < screens[currentScreen].items.length; ++index)
			{
				screens[currentScreen].items[index].reset();
				MenuItem.clearPress = false;
				MenuItem.clearFocus = false;
				MenuItem.clearHover = false;
				MenuItem.clearDrag = false;
				// Only the children of an item's child are reset, and both links may be null.
				if (screens[currentScreen].items[index].child != null && screens[currentScreen].items[index].child.children != null)
					for (int childIndex = 0; childIndex < screens[currentScreen].items[index].child.children.length; ++childIndex)
						screens[currentScreen].items[index].child.children[childIndex].reset();
			}

			needsRedraw = true;
		}

		MenuItem selectedItem = null;
		drawScreen(screens[currentScreen]);
		if (screens != null && screens[currentScreen] != null && screens[currentScreen].items != null)
		{
			for (index = 0; index < screens[currentScreen].items.length; ++index)
			{
				screens[currentScreen].items[index].update();
				if (screens[currentScreen].items[index].selected)
					selectedItem = screens[currentScreen].items[index];
			}

			// the selected item is drawn again so it stays on top
			if (selectedItem != null)
				selectedItem.update();
		}

		// Leaves the clip covering the whole canvas for whatever draws next.
		Renderer.getGraphics().setClip(0, 0, GameLoopCanvas.screenWidth, GameLoopCanvas.screenHeight);
	}

	/**
	 * Paints the static background of the given screen only while needsRedraw is set, picking the
	 * layout by the screen's type.
	 */
	public static void drawScreen(MenuScreen screen)
	{
		if (needsRedraw)
		{
			GameScreen.instance.drawHeader(3);

			if (screen.type == typeGame)
			{
				Painter.drawPanel(0, 66, 74, GameScreen.panelTileCount, false, true);
				// The side columns are drawn under a clip limited to the band from y 142 to 262,
				// and then the clip is widened to the full screen again.
				Renderer.getGraphics().setClip(0, 142, GameScreen.screenWidth, 121);
				Painter.drawPanel(-3, 143, 33, 12, false, false);
				drawBorder(-3, 143, 31, 119);
				Painter.drawPanel(GameScreen.screenWidth - 30 + 1, 143, 32, 12, false, false);
				drawBorder(GameLoopCanvas.screenWidth - 30 + 1, 143, 30, 119);
				Renderer.getGraphics().setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				Painter.drawScript(32, 142, panelWidth, 121, (byte) 11, 6);
				drawFrame(32, 141, panelWidth, 122);
				// Title bar across the full width at y 48, 16 high and filled, showing the screen
				// title.
				drawPanel(0, GameLoopCanvas.screenWidth, 48, 16, screen, true,false,true,false,false,true,false,false,false);
				// The footer runs from y 264 to 13 pixels above the bottom, and the 25-pixel logo
				// is centred in it only when there is room. A 320-pixel screen gives footerSpace
				// 43 and logoOffset 9, so the logo starts at 273.
				int footerSpace = GameScreen.screenHeight - 277;
				Painter.drawPanel(0, 264, footerSpace, GameScreen.panelTileCount, false, true);
				int logoOffset = footerSpace - 25 >> 1;
				if (logoOffset > 0)
				{
					drawLogo(halfWidth, logoOffset + 264);
				}

				// Up and down arrow hints above and below the label rows appear only when no
				// selected item is active. The lower hint sits at 162 + itemCount * 15 + 4, which
				// is 241 for five rows.
				boolean showArrows = true;
				if (screens != null && screens[currentScreen] != null && screens[currentScreen].items != null)
				{
					for (int index = 0; index < screens[currentScreen].items.length; ++index)
					{
						if (screens[currentScreen].items[index].selected && screens[currentScreen].items[index].isActive())
						{
							showArrows = false;
							break;
						}
					}

					if (showArrows)
					{
						Painter.drawSlotImage(GameScreen.screenWidth - 75 >> 1,162, (byte) 1, 2, true, false, (byte) 0, (byte) 0);
						Painter.drawSlotImage(GameScreen.screenWidth - 75 >> 1,162 + (screens[currentScreen].itemCount * 15 + 3) + 1, (byte) 3, 2, true, false, (byte) 0, (byte) 0);
					}

					// The flag is cleared only inside this check, so when screens is null the
					// background is drawn again on the next call.
					needsRedraw = false;
				}
			}
			else if (screen.type == typeMain)
			{
				Painter.drawPanel(0, 66, 60, GameScreen.panelTileCount, false, true);
				// The band from y 248 is screenHeight - 261 high; a 320-pixel screen gives 59, and
				// the logo then lands at 248 + 17 = 265.
				Renderer.getGraphics().setClip(0, 248, GameScreen.screenWidth, GameScreen.screenHeight - 12 - 120 - 127 - 2);
				Painter.drawPanel(0, 248, GameScreen.screenHeight - 12 - 120 - 127 - 2, GameScreen.panelTileCount, false,  true);
				Renderer.getGraphics().setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				Painter.drawScript(0, 125, GameScreen.screenWidth, 124, (byte) 9, 2);
				Painter.drawScript(0, 127, GameScreen.screenWidth, 120, (byte) 10, 6);
				Painter.drawScript(1, 129, GameLoopCanvas.screenWidth - 2, 116, (byte) 11, 6);
				drawPanel(0, GameLoopCanvas.screenWidth, 48, 16, screen, true,false,true,false,false, true,false,false,false);
				int logoX = GameScreen.screenWidth >> 1;
				int logoY = 248 + (GameScreen.screenHeight - 12 - 120 - 127 - 2 - 25 >> 1);
				drawLogo(logoX, logoY);
				needsRedraw = false;
			}
		}
	}

	/**
	 * Draws a 63x25 backdrop at (x - 31, y) with a 57x19 inset, then centres the logo image on (x,
	 * y + 12). The image is loaded once and kept in logo until release.
	 */
	public static void drawLogo(int x, int y)
	{
		Painter.drawScript(x - 28, y + 3, 57, 19, (byte) 8, 2);
		Painter.drawScript(x - 28 - 3, y, 63, 25, (byte) 12, 8);
		if (logo == null)
			logo = ResourceCache.loadByKey((short) 5127,1);

		Renderer.drawFrameRegion(logo,0,0,((Image) logo.data).getWidth(),((Image) logo.data).getHeight(),0,x - ((Image) logo.data).getWidth() / 2,y + 12 - ((Image) logo.data).getHeight() / 2);
	}

	/**
	 * Horizontal lines at y and y + height run across the whole canvas regardless of x; the
	 * vertical lines sit just outside the area, at x - 1 and x + width.
	 */
	public static void drawFrame(int x, int y, int width, int height)
	{
		int frameColor = 16615682;
		int shadowColor = 3869440;
		Graphics graphics;
		(graphics = Renderer.getGraphics()).setColor(frameColor);
		graphics.drawLine(0, y, GameLoopCanvas.screenWidth, y);
		graphics.drawLine(0, y + height, GameLoopCanvas.screenWidth, y + height);
		graphics.drawLine(x - 1, y, x - 1, y + height);
		graphics.drawLine(x + width, y, x + width, y + height);
		graphics.setColor(shadowColor);
		graphics.drawLine(0, y - 1, GameLoopCanvas.screenWidth, y - 1);
	}

	public static void drawBorder(int x, int y, int width, int height)
	{
		Graphics graphics;
		(graphics = Renderer.getGraphics()).setColor(3869440);
		// Rectangle from (x - 1, y - 1) sized width + 3 by height + 1, in the same colour
		// drawFrame uses for its top shadow line.
		graphics.drawRect(x - 1, y - 1, width + 3, height + 1);
	}

	/**
	 * Draws a bevelled bar at (x, y) of the given width and height, optionally with the screen's
	 * title or subtitle centred in it. Width comes before y in the parameter list.
	 */
	public static void drawPanel(int x, int width, int y, int height, MenuScreen screen,
								 boolean useTitle, boolean topShadow, boolean reserved,
								 boolean openRight, boolean openLeft, boolean filled,
								 boolean arrowRight, boolean pressed, boolean outline)
	{
		int edgeColor = 16680705;
		int shadowColor = 4063488;
		int bevelColor = 6184542;
		int darkColor = 3421493;
		int lightColor = 8882055;
		int fillColor = 1184274;
		int plainColor = 3421495;
		GameVars layout = null;
		String text = null;
		if (screen != null)
		{
			if (useTitle)
			{
				layout = screen.titleLayout;
				text = screen.title;
			}
			else
			{
				layout = screen.subtitleLayout;
				text = screen.subtitle;
			}
		}

		// lay out the text once and keep it on the screen for later frames
		if (layout == null && text != null)
		{
			int lineHeight = GameScreen.getFont(0).lineHeight;
			// The layout is cached on the screen, so the first call fixes its position, and later
			// calls with another y or height reuse it.
			GameVars newLayout = new GameVars((byte) 0,0,0,height - lineHeight >> 1,GameLoopCanvas.screenWidth,lineHeight);
			newLayout.showDialog(text,(byte) -1,true);
			int textWidth = newLayout.maxRowWidth();
			int textX = GameLoopCanvas.screenWidth - textWidth >> 1;
			int textHeight = newLayout.linesHeight();
			// Text is centred across the whole canvas, not the panel, and an odd leftover pixel
			// goes above it: height 16 with line height 11 leaves 5, so the text starts 2 + 1 = 3
			// below y.
			newLayout.setFrame(textX,(height - lineHeight >> 1) + (height - lineHeight) % 2 + y,textWidth,textHeight);
			if (useTitle)
			{
				screen.titleLayout = newLayout;
				if (layout == null)
					layout = screen.titleLayout;
			}
			else
				screen.subtitleLayout = newLayout;
		}

		Graphics graphics;
		(graphics = Renderer.getGraphics()).setColor(0);
		// Black corner pixels; openLeft or openRight skips the notch on that end.
		graphics.drawLine(x + (openLeft ? 1 : 0), y, x + (openLeft ? 1 : -1), y);
		graphics.drawLine(x + (openLeft ? 1 : 0), y + height, x + (openLeft ? 1 : -1), y + height);
		if (!openLeft)
		{
			graphics.drawLine(x, y, x, y + 1);
			graphics.drawLine(x, y + height - 1, x, y + height);
		}

		if (!openRight)
		{
			graphics.drawLine(x + width - 1, y, x + width - 1, y + 1);
			graphics.drawLine(x + width - 1, y + height - 1, x + width - 1, y + height);
		}

		graphics.drawLine(x + width - 2, y, x + width - (!openRight ? 1 : 2), y);
		graphics.drawLine(x + width - 2, y + height, x + width - (!openRight ? 1 : 2), y + height);
		graphics.setColor(edgeColor);
		// Edge lines stop 2 pixels short of each corner, and single pixels fill the diagonal,
		// which rounds the corners.
		graphics.drawLine(x + 2, y, x + width - 3, y);
		graphics.drawLine(x + 2, y + height, x + width - 3, y + height);
		graphics.drawLine(x, y + 2, x, y + height - 2);
		graphics.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 2);
		graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
		graphics.drawLine(x + 1, y + height - 1, x + 1, y + height - 1);
		graphics.drawLine(x + width - 2, y + 1, x + width - 2, y + 1);
		graphics.drawLine(x + width - 2, y + height - 1, x + width - 2, y + height - 1);
		graphics.setColor(0);
		graphics.drawLine(x + 2, y + 1, x + width - 3, y + 1);
		// With pressed, the light and dark sides of the inner bevel swap colours.
		graphics.setColor(pressed ? bevelColor : 0);
		graphics.drawLine(x + 1, y + 2, x + 1, y + height - 2);
		graphics.setColor(bevelColor);
		graphics.drawLine(x + 2, y + height - 1, x + width - 3, y + height - 1);
		graphics.setColor(pressed ? 0 : bevelColor);
		graphics.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 2);
		graphics.setColor(pressed ? lightColor : darkColor);
		graphics.drawLine(x + 2, y + 2, x + 2, y + height - 3);
		graphics.setColor(darkColor);
		graphics.drawLine(x + 2, y + 2, x + width - 3, y + 2);
		graphics.setColor(pressed ? darkColor : lightColor);
		graphics.drawLine(x + width - 3, y + 3, x + width - 3, y + height - 2);
		graphics.setColor(lightColor);
		graphics.drawLine(x + 2, y + height - 2, x + width - 3, y + height - 2);
		// filled picks fillColor with a black inner rectangle; otherwise both use plainColor.
		graphics.setColor(filled ? fillColor : plainColor);
		graphics.fillRect(x + 4, y + 4, width - 8, height - 7);
		graphics.setColor(filled ? 0 : plainColor);
		graphics.drawRect(x + 3, y + 3, width - 7, height - 6);
		if (topShadow)
		{
			graphics.setColor(shadowColor);
			graphics.drawLine(x + (openLeft ? 2 : 0), y - 1, x + width - (openRight ? 3 : 1), y - 1);
		}

		graphics.setColor(shadowColor);
		graphics.drawLine(x + (openLeft ? 2 : 0), y + height + 1, x + width - (openRight ? 3 : 1), y + height + 1);
		// Short diagonal and vertical shadow lines just outside both ends of the bar.
		if (outline)
		{
			graphics.setColor(shadowColor);
			graphics.drawLine(x + 1, y, x - 1, y + 2);
			graphics.drawLine(x - 1, y + 3, x - 1, y + height - 2);
			graphics.drawLine(x - 1, y + height - 2, x + 1, y + height);
			graphics.drawLine(x + width - 2, y, x + width, y + 2);
			graphics.drawLine(x + width, y + 3, x + width, y + height - 2);
			graphics.drawLine(x + width - 1, y + height - 1, x + width - 2, y + height);
		}

		if (layout != null)
		{
			// Font state is reset before the cached layout paints its rows.
			GameVars.resetFont();
			layout.paintRows(graphics,0,false);
		}

		// The arrow image sits at the fixed y of 49, which fits a 16-high bar at y 48. It is drawn
		// 1 pixel past the right edge, or 13 pixels left of x when pressed, and only for filled
		// bars.
		if (filled && (arrowRight || pressed))
			Painter.drawSlotImage(x + (arrowRight ? width + 1 : -13),49, arrowRight ? (byte) 0 : (byte) 2, 2, false, false, (byte) 0, (byte) 0);
	}

	/**
	 * Drops all screens with their layouts and items, the logo and backItem, so the next
	 * setScreen, handleKey or paint builds everything again; itemLabels is kept.
	 */
	public static void release()
	{
		if (screens != null)
		{
			for (int index = 0; index < screens.length; ++index)
			{
				screens[index].title = null;
				if (screens[index].titleLayout != null)
					screens[index].titleLayout.dispose();

				if (screens[index].subtitleLayout != null)
					screens[index].subtitleLayout.dispose();

				if (screens[index].items != null)
				{
					for (int itemIndex = 0; itemIndex < screens[index].items.length; ++itemIndex)
						screens[index].items[itemIndex].release();

					screens[index] = null;
				}
			}

			screens = null;
		}

		if (logo != null)
			logo = ResourceCache.release(logo.index);

		if (backItem != null)
		{
			backItem.release();
			backItem = null;
		}
	}

	/**
	 * Zeroes MenuItem's shared scroll and drag state and sets the pressed and released indexes to
	 * -1, which no array slot can have.
	 */
	public static void resetLayoutState()
	{
		MenuItem.scrollTarget = 0;
		MenuItem.scrollSpeed = 0;
		MenuItem.scrollRow = 0;
		MenuItem.dragStartX = 0;
		MenuItem.dragStartY = 0;
		MenuItem.pressedIndex = -1;
		MenuItem.releasedIndex = -1;
		MenuItem.dragDeltaX = 0;
		MenuItem.dragDeltaY = 0;
		MenuItem.holdTime = 0;
		MenuItem.scrollDelta = 0;
		MenuItem.scrollLimit = 0;
		MenuItem.scrollOffset = 0;
	}
}
