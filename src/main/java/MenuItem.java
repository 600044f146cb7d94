import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One widget of the menu screens. kind 0 is a labelled row, 1 and 2 the left and right arrows, 3
 * an option selector, 4 a value item, 5 a button row, 6 a button, 7 the status text and 8 the
 * panel that holds the main screen's button row.
 */
public final class MenuItem
{
	// Scroll and drag state of pointer input. MenuScreen sets and resets it; key input leaves it
	// alone.
	public static byte scrollRow;
	public static int scrollTarget;
	public static int scrollIndex;
	public static int scrollOffset;
	// scroll base positions in 16.16 fixed point
	public static int[] scrollBase;
	public static int scrollSpeed;
	public static int dragStartX;
	public static int dragStartY;
	public static int dragDeltaX;
	public static int dragDeltaY;
	public static int holdTime;
	public static int scrollDelta;
	public static int scrollLimit;
	public static int pressedIndex = -1;
	public static int releasedIndex = -1;
	public static boolean clearHover;
	public static boolean clearPress;
	public static boolean clearFocus;
	public static boolean clearDrag;
	// 0 while the game screen owns the status items, 1 while the options screen does
	public static int screenMode;
	public static final byte valueStyle = 4;
	public static final byte buttonStyle = 5;
	/**
	 * Values of the items linked with a setting number, indexed by that number: 0, 5 and 7 on the
	 * game screen, 1 to 4 on the options screen.
	 */
	public static int[] values = new int[8];
	public boolean selected;
	public boolean redraw;
	public boolean dirty;
	// A button with this flag set is left out of its row: it is neither drawn nor focused.
	public boolean hiddenFlag;
	public byte kind;
	public MenuItem child;
	public MenuItem[] children;
	// value of an item that has no setting number
	public int value;
	private String label;
	private String[] options;
	private char[] text;
	private int[] imageIds;
	private Slot[] images;
	private short x;
	private short y;
	private short width;
	private short height;
	private byte code = -1;
	private byte count;
	// arrow image: 0 plain, 1 pressed, 2 unused by the selected row
	private byte frame = 2;
	private long pressTime;
	private MenuItem back;
	private MenuItem forward;

	MenuItem(String label, byte kind, short x, short y)
	{
		this.label = label;
		this.kind = kind;
		this.x = x;
		this.y = y;
	}

	public static MenuItem create(String label, int[] imageIds, boolean mirrored, short x, short y)
	{
		MenuItem item = create(label,imageIds,x,y);
		// The flag makes the left arrow, which is the right arrow's image mirrored.
		if (mirrored)
			item.kind = 1;

		return item;
	}

	public static MenuItem create(String label, int[] imageIds, short x, short y)
	{
		MenuItem item = new MenuItem(label,(byte) 2,x,y);
		item.imageIds = imageIds;
		return item;
	}

	public static MenuItem create(String label, byte kind, short x, short y, short width, short height)
	{
		MenuItem item = new MenuItem(label,kind,x,y);
		item.width = width;
		item.height = height;
		return item;
	}

	public static MenuItem create(String label, String[] options, MenuItem[] arrows, short x, short y)
	{
		MenuItem item = new MenuItem(label,(byte) 3,x,y);
		item.options = options;
		item.count = (byte) options.length;
		if (arrows != null)
			item.back = arrows[0];

		return item;
	}

	public static MenuItem create(String label, byte kind, short x)
	{
		// A value item is centred on x and takes its row's y and height in setNext. It switches
		// between two values unless a selector gives it its option count.
		MenuItem item = new MenuItem(label,kind,x,(short) 0);
		// Two values means the item toggles between 0 and 1. setNext replaces this count when the
		// item follows a selector.
		item.count = 2;
		return item;
	}

	public static MenuItem create(String label, char[] text, short x, short y)
	{
		MenuItem item = new MenuItem(label,(byte) 7,x,y);
		item.text = text;
		return item;
	}

	public static MenuItem create(String label, byte kind, MenuItem[] items, short x)
	{
		// The row starts at the first button's y and moves up to the highest one. items must hold
		// at least one button.
		MenuItem item = new MenuItem(label,kind,x,items[0].y);
		item.children = items;
		int bottom = 0;
		// The row spans its buttons from the highest top to the lowest bottom.
		for (int index = 0; index < items.length; ++index)
		{
			if (items[index].y < item.y)
				item.y = items[index].y;

			if (items[index].y + items[index].height > bottom)
				bottom = items[index].y + items[index].height;
		}

		// Example: buttons at y 100 and y 130, each 20 high, give y 100 and height 50.
		item.height = (short) (bottom - item.y);
		// The first button has the focus.
		items[0].selected = true;
		return item;
	}

	public static MenuItem create(String label, short x)
	{
		// The panel is centred, x pixels in from each side.
		MenuItem item = new MenuItem(label,(byte) 8,x,(short) 0);
		// Example: a 240-pixel screen and x 20 give a 200-pixel panel.
		item.width = (short) (GameScreen.screenWidth - (x << 1));
		return item;
	}

	/**
	 * The item gets the selection: its child is selected with it and the arrows it drives light
	 * up.
	 */
	public final void init()
	{
		redraw = true;
		// Frame 0 is the arrows' plain image; clear puts them back to frame 2.
		setArrows((byte) 0);
		if (child != null)
		{
			child.selected = true;
			child.init();
		}
	}

	public final void clear()
	{
		redraw = true;
		setArrows((byte) 2);
		if (child != null)
		{
			child.selected = false;
			child.clear();
		}
	}

	private void setArrows(byte arrowFrame)
	{
		if (back != null)
		{
			back.frame = arrowFrame;
			back.redraw = true;
		}

		if (forward != null)
		{
			forward.frame = arrowFrame;
			forward.redraw = true;
		}
	}

	public final void reset()
	{
		redraw = true;
	}

	/**
	 * Frees the arrow images. MenuScreen.release can reach an item twice, so the second call finds
	 * nothing left.
	 */
	public final void release()
	{
		if (images != null)
		{
			for (int index = 0; index < images.length; ++index)
				if (images[index] != null)
					images[index] = ResourceCache.release(images[index].index);

			images = null;
		}
	}

	// Only the panel holding the button row is active: it takes every key, Up and Down included.
	public final boolean isActive()
	{
		return child != null && child.children != null;
	}

	public final void setNext(MenuItem item)
	{
		child = item;
		// An item without a place of its own sits on this item's row.
		if (item.height == 0)
		{
			item.y = y;
			item.height = height;
		}

		// A value item after a selector shows the selector's option count.
		if (options != null)
			item.count = count;
	}

	public final void setBack(MenuItem item)
	{
		back = item;
	}

	/**
	 * code is the setting number under which the item keeps its value, and -1 keeps the one it
	 * has. arrow lights up when the value steps: the left arrow on Left, the right arrow on Right.
	 */
	public final void link(byte code, MenuItem arrow)
	{
		if (code != -1)
			this.code = code;

		// Kind 1 is the left arrow, so any other kind becomes the forward arrow.
		if (arrow.kind == 1)
			back = arrow;
		else
			forward = arrow;
	}

	// A selector field is as wide as its widest option with 5 pixels on each side.
	public final void layout()
	{
		for (int option = 0; option < options.length; ++option)
		{
			char[] chars = options[option].toCharArray();
			// Example: an option 60 pixels wide needs a 70-pixel field. The width only grows, so a
			// larger preset width is kept.
			int optionWidth = GameScreen.getFont(0).measureChars(chars,0,chars.length) + 10;
			if (optionWidth > width)
				width = (short) optionWidth;
		}
	}

	private int getValue()
	{
		// With a setting number the value lives in the shared values array, so two items with the
		// same code show one value.
		return code == -1 ? value : values[code];
	}

	/**
	 * Returns true when Fire chooses something: a button, or a row that has nothing to change. Left
	 * and Right step a selector or value item, and Fire steps it on as well.
	 */
	public final boolean handleKey(int keys)
	{
		switch (kind)
		{
		case 3:
		case valueStyle:
			// 8192 is Left, 32768 Right and 65536 Fire; Fire steps forward like Right.
			if ((keys & 8192) != 0 || (keys & 32768) != 0 || (keys & 65536) != 0)
			{
				int step = (keys & 8192) != 0 ? -1 : 1;
				if (code == -1)
					value = (value + step + count) % count;
				else
					values[code] = (values[code] + step + count) % count;

				MenuItem arrow = step < 0 ? back : forward;
				if (arrow != null)
				{
					arrow.frame = 1;
					// update puts the arrow back to frame 0 once frameTime passes this mark.
					arrow.pressTime = GameUtil.frameTime + 200;
					arrow.redraw = true;
				}

				redraw = true;
			}

			return false;

		case buttonStyle:
			int focus = 0;
			// The search stops at the last button, so with no button selected the last one counts
			// as focused.
			while (focus < children.length - 1 && !children[focus].selected)
				++focus;

			int target = focus;
			if ((keys & 8192) != 0 || (keys & 32768) != 0)
			{
				// Left and Right step through the buttons in order, wrapping round and passing
				// over hidden ones.
				int step = (keys & 8192) != 0 ? -1 : 1;
				do
					target = (target + step + children.length) % children.length;
				while (children[target].hiddenFlag && target != focus);
			}
			else if ((keys & 4096) != 0 || (keys & 16384) != 0)
			{
				// Up and Down go to the nearest button above or below.
				int best = -1;
				for (int index = 0; index < children.length; ++index)
				{
					MenuItem button = children[index];
					// Up keeps only buttons with a smaller y and Down only those with a larger
					// one; buttons on the focused row are never reached this way.
					if (button.hiddenFlag || ((keys & 4096) != 0 ? button.y >= children[focus].y : button.y <= children[focus].y))
						continue;

					// Distance is the gap between horizontal centres plus the gap in y. Example:
					// centres 40 apart and rows 30 apart give 70.
					int distance = MathUtil.abs(button.x + (button.width >> 1) - children[focus].x - (children[focus].width >> 1)) + MathUtil.abs(button.y - children[focus].y);
					// A strict less-than keeps the earlier button on a tie.
					if (best == -1 || distance < best)
					{
						best = distance;
						target = index;
					}
				}
			}

			if (target != focus)
			{
				children[focus].selected = false;
				children[focus].redraw = true;
				children[target].selected = true;
				children[target].redraw = true;
			}

			// Fire returns true for any button row, whichever button has the focus.
			return (keys & 65536) != 0;

		default:
			if (child != null)
				return child.handleKey(keys);

			return (keys & 65536) != 0;
		}
	}

	/**
	 * Draws the item when redraw is set, then lets its child and children draw theirs. The status
	 * text is read again when setScreen marks the item dirty.
	 */
	public final void update()
	{
		if (dirty)
		{
			text = GameScreen.playerName.toCharArray();
			dirty = false;
			redraw = true;
		}

		// A pressed arrow goes back to its plain image after 200 ms.
		if (frame == 1 && GameUtil.frameTime > pressTime)
		{
			frame = 0;
			redraw = true;
		}

		if (redraw && !hiddenFlag)
		{
			draw();
			// Drawing an item paints over what lies on it, so its child and children are drawn
			// again too.
			if (child != null)
				child.redraw = true;

			if (children != null)
				for (int index = 0; index < children.length; ++index)
					children[index].redraw = true;
		}

		// redraw is cleared even for a hidden item, so a hidden item drops its pending draw.
		redraw = false;
		if (child != null)
			child.update();

		if (children != null)
			for (int index = 0; index < children.length; ++index)
				children[index].update();
	}

	private void draw()
	{
		Graphics graphics = Renderer.getGraphics();
		switch (kind)
		{
		case 1:
		case 2:
			if (images == null)
			{
				images = new Slot[imageIds.length];
				for (int index = 0; index < imageIds.length; ++index)
					images[index] = ResourceCache.loadByKey((short) imageIds[index],1);
			}

			// frame indexes the loaded images, so imageIds needs an entry for every frame the
			// arrow takes, up to index 2.
			int imageWidth = ((Image) images[frame].data).getWidth();
			int imageHeight = ((Image) images[frame].data).getHeight();
			// The band behind the arrow is drawn again first, as MenuScreen.drawScreen draws it,
			// so a new image does not land on the old one.
			graphics.setClip(x,y,imageWidth,imageHeight);
			Painter.drawPanel(0,66,74,GameScreen.panelTileCount,false,true);
			graphics.setClip(0,0,GameScreen.screenWidth,GameScreen.screenHeight);
			// transform 2 mirrors the image
			Renderer.drawFrameRegion(images[frame],0,0,imageWidth,imageHeight,kind == 1 ? 2 : 0,x,y);
			break;

		case 3:
			if (width == 0)
				layout();
			// fall through

		case 0:
		case 6:
			if (selected)
				GameVars.setFonts(0,6);
			else
				GameVars.setUnselectedFonts();

			MenuScreen.drawPanel(x,width,y,height,null,false,false,false,false,false,selected,false,false,false);
			// For a selector the value must stay below the option count, or the lookup runs past
			// the options.
			char[] chars = (kind == 3 ? options[getValue()] : label).toCharArray();
			// A row's label starts 5 pixels in; buttons and selectors centre their text.
			int textX = kind == 0 ? x + 5 : x + (width - Renderer.measureText(chars,0,chars.length) >> 1);
			Renderer.drawText(chars,0,chars.length,textX,y + (height - Renderer.getFontHeight() >> 1));
			break;

		case valueStyle:
			// One 6-pixel pip per value, centred on x; the pips up to the current value are lit.
			int pipsWidth = (count << 3) - 2;
			int left = x - (pipsWidth >> 1);
			// The backing box reaches 3 pixels past the pips on each side.
			Painter.drawScript(left - 3,y + 2,pipsWidth + 6,height - 3,(byte) 8,2);
			for (int pip = 0; pip < count; ++pip)
			{
				// Value 0 lights the first pip, so the lit count is always value + 1.
				graphics.setColor(pip <= getValue() ? 16615682 : 3869440);
				graphics.fillRect(left + (pip << 3),y + (height - 6 >> 1),6,6);
			}

			break;

		case 7:
			GameVars.setFonts(0,6);
			// The clip has the same width as a panel with this x, so the redrawn band covers the
			// old text only.
			graphics.setClip(x,y,GameScreen.screenWidth - (x << 1),Renderer.getFontHeight());
			Painter.drawPanel(0,66,74,GameScreen.panelTileCount,false,true);
			Renderer.drawText(text,0,text.length,x,y);
			graphics.setClip(0,0,GameScreen.screenWidth,GameScreen.screenHeight);
			break;

		case 8:
			// The panel frames its button row with a 6-pixel margin.
			Painter.drawScript(x,child.y - 6,width,child.height + 12,(byte) 8,2);
			// The outer frame reaches 3 pixels past the inner one on every side.
			Painter.drawScript(x - 3,child.y - 9,width + 6,child.height + 18,(byte) 12,8);
			break;
		}
	}
}
