/*
 * Draws and drives one on-screen text box, item menu or row list, sharing icon slots, font state
 * and a bonus popup across every instance through static fields. A box gets its frame in the
 * constructor through setBounds. Text is then loaded by showDialog, setMenu or setRowsText,
 * wrapped by wrapLine and stored as line starts and lengths. handleKey then moves through the
 * lines, items or rows, and paint redraws only what the dirty flags mark. paintRows and drawLine
 * do the text output through the shared Renderer fonts that setFonts selects. Shared icons are
 * counted by instanceCount and menuCount, and dispose releases them once those counts reach zero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameVars {

	public boolean focused;
	/**
	 * Asks paint for a full redraw: background, portrait and text. Cleared at the end of every
	 * visible paint.
	 */
	public boolean dirty;
	/**
	 * Asks paint to redraw only the text area. paint also sets it whenever a full redraw happens.
	 */
	public boolean textDirty;
	/**
	 * Asks paint to redraw the kind-1 icon strip. paint sets it to !done on every full redraw.
	 */
	public boolean menuDirty;
	public int top;
	public int height;
	public int left;
	public int contentTop;
	/**
	 * setPosition takes innerWidth as this value minus both paddings, so it is used as a width
	 * there. The arrow code in paint uses it as an x position.
	 */
	public int right;
	public int contentHeight;
	private int contentLeft;
	/**
	 * Y of the first text line: contentTop plus the top padding.
	 */
	public int contentY;
	/**
	 * Width left for text once padLeft and padRight are taken off right. Both wrapLine and
	 * drawLine alignment use it.
	 */
	private int innerWidth;
	private int padLeft;
	private int padTop;
	private int padRight;
	private int padBottom;
	public int scrollOffset;
	public int rowsTop;
	public int margin;
	public int textHeight;
	/**
	 * X where box text starts. The portrait and indent push it right.
	 */
	private int textX;
	public boolean bordered;
	private boolean visible;
	/**
	 * How many text lines fit the content height. visibleCount keeps it at least 1.
	 */
	public int visibleLines;
	private byte indent;
	public byte alignment;
	public static int popupEndY;
	public static int popupY;
	private static int popupX;
	public static boolean popupShown;
	private static String[] popupText;
	private static int popupOffsetX;
	public static int bonusA;
	public static int bonusB;
	public char[] textChars;
	private int[] lineStarts;
	private int[] lineLengths;
	public int lineCount;
	/**
	 * Index of the top line shown. Scrolling is possible only while it is below lineCount -
	 * visibleLines.
	 */
	public int firstVisible;
	private int scrollChars;
	public String[] items;
	/**
	 * Parallel to items. getSelectedValue returns the entry at selected for kind 1.
	 */
	private Object[] itemData;
	/**
	 * Index into items for kind 1 or into rows for a row list. clearSelection sets it to -1.
	 */
	public int selected;
	/**
	 * First row that paintRows draws in row-list mode. moveUp and moveDown keep the selection
	 * inside the view that starts here.
	 */
	private int viewStart = 1;
	public GameVars subMenu;
	public GameVars[] subMenus;
	public char[][] rows;
	/**
	 * Set only by setDisabled: the selected row, clamped so that a full page of visibleRows still
	 * fits.
	 */
	public byte topRow = 0;
	public int[] rowWidths;
	public int lineGap = 1;
	public int visibleRows;
	public boolean[] disabled;
	/**
	 * Icon slots shared by all instances. The constructor loads them once and dispose releases
	 * them when the counts reach zero.
	 */
	private static Slot arrowIcon;
	public static Slot dollarIcon;
	public static Slot chipIcon;
	private static Slot defaultItemIcon;
	private static Slot cancelIcon;
	/**
	 * One icon per entry of the most recent setMenu call, so only one menu's icons are held at a
	 * time.
	 */
	private static Slot[] itemIcons;
	private static Slot portraitIcon;
	public static byte portraitId;
	private boolean hasPortrait;
	private boolean sliding = false;
	private int slideTimer = 0;
	private int slideOffset = 0;

	/**
	 * Live instances of any kind. The arrow and portrait icons are released only when this and
	 * menuCount are both zero.
	 */
	private static byte instanceCount;
	private static byte menuCount;
	private boolean done;
	private int fontEntry;
	private int secondaryFontEntry;
	/**
	 * Despite the names, offsetX and offsetY are font entries: paintRows passes them to setFonts
	 * for the selected row.
	 */
	private int offsetX;
	private int offsetY;
	private int disabledFontEntry;
	/**
	 * Kinds 0, 1 and 3 act as scrolling text boxes in handleKey and paintRows, and any other value
	 * takes the row-list path. Kind 1 adds the icon strip. Kind 3 is indented, centred and draws
	 * its own frame.
	 */
	private byte type;
	public static int baseImageId;
	public static byte iconVariant;
	public static boolean fancyPopup;
	/**
	 * The fancy kind-3 paint builds these three child boxes once, and they stay in these static
	 * fields afterwards.
	 */
	public static GameVars popupPanel;
	public static GameVars okButton;
	public static GameVars cancelButton;

	static {
		instanceCount = 0;
		menuCount = 0;
		portraitId = -1;
		// Base image id that loadIcon uses for portrait 1 until setIconBase supplies another.
		baseImageId = 541470741;
		fancyPopup = false;
		popupPanel = null;
		okButton = null;
		cancelButton = null;
	}

	/**
	 * A zero imageId keeps the current base. The variant is always replaced, and when it is
	 * nonzero loadIcon overlays a badge on the base image.
	 */
	public static void setIconBase(int imageId, byte variant) {
		if (imageId != 0)
			GameVars.baseImageId = imageId;
		GameVars.iconVariant = variant;
	}

	/**
	 * Builds a box of the given kind, loads the shared icons it needs, then lays it out through
	 * setBounds. setBounds uses padding 2 on both sides, 14 on top and 10 on the bottom.
	 */
	public GameVars(byte kind, int secondaryFontEntry, int boundsX, int boundsY, int boundsW, int boundsH) {
		subMenu = null;
		subMenus = null;
		++instanceCount;
		type = kind;
		fontEntry = 0;
		this.secondaryFontEntry = secondaryFontEntry;
		alignment = 0;
		indent = 0;
		// The arrow sheet is used by every kind for the scroll arrows, so it is loaded for the
		// first instance of any kind.
		if (GameVars.arrowIcon == null)
			GameVars.arrowIcon = ResourceCache.loadByKey((short) 5125, 1);
		switch (type) {
			case 1: {
				++menuCount;
				// Only dollarIcon is checked: the four menu icons are loaded and released
				// together.
				if (GameVars.dollarIcon == null) {
					GameVars.dollarIcon = ResourceCache.loadByKey((short) 12319, 1);
					GameVars.chipIcon = ResourceCache.loadByKey((short) 12318, 1);
					GameVars.defaultItemIcon = ResourceCache.loadById(807481374, 1);
					GameVars.cancelIcon = ResourceCache.loadByKey((short) 12320, 1);
				}
				break;
			}
			case 3: {
				this.indent = 3;
				this.alignment = 2;
				break;
			}
		}
		this.setBounds(boundsX, boundsY, boundsW, boundsH);
	}

	/**
	 * Builds a row list with a 12-pixel gap between rows and no bounds. initRows then sizes it
	 * from the row texts.
	 */
	public GameVars(final int fontEntry, final char[][] rowTexts, final int margin, final int textHeight) {
		this.subMenu = null;
		this.subMenus = null;
		++instanceCount;
		this.lineGap = 12;
		this.initRows(fontEntry, rowTexts, margin, textHeight);
	}
	
	/**
	 * Replaces the row texts and measures each one. It then caps the text height at the given
	 * limit and snaps it down to a whole number of rows.
	 */
	public final void initRows(final int fontEntry, final char[][] texts, final int margin, final int textHeight) {
		this.topRow = 0;
		this.selected = 0;
		this.fontEntry = fontEntry;
		this.offsetX = 0;
		this.disabledFontEntry = 2;
		this.secondaryFontEntry = 6;
		this.alignment = 1;
		this.scrollOffset = 0;
		this.rowsTop = 0;
		this.textHeight = textHeight;
		this.margin = margin;
		this.rows = new char[texts.length][];
		this.rowWidths = new int[texts.length];
		this.disabled = new boolean[texts.length];
		for (int i = 0; i < texts.length; ++i) this.setRowText(texts[i], i);
		// Full height of all rows with gaps between them. For example, 5 rows with lineHeight 10
		// and gap 12 give 50 + 48 = 98.
		this.textHeight = this.rows.length * GameScreen.getFont(this.fontEntry).lineHeight + (this.rows.length - 1) * this.lineGap;
		if (this.textHeight > textHeight) this.textHeight = textHeight;
		// Continuing the example, a cap of 70 gives (70 + 12) / 22 = 3 visible rows. The next line
		// then sets textHeight to 3*10 + 2*12 = 54.
		this.visibleRows = visibleCount(GameScreen.getFont(this.fontEntry), this.textHeight, this.lineGap);
		this.textHeight = totalHeight(GameScreen.getFont(this.fontEntry), this.visibleRows, this.lineGap);
	}
	
	/**
	 * Frees this box and its sub-boxes recursively. It also clears the shared popup, whichever
	 * instance is disposed.
	 */
	public final void dispose() {
		popupShown = false;
		--instanceCount;
		if (GameVars.popupText != null)
			GameVars.popupText = null;
		if (this.subMenu != null) {
			this.subMenu.dispose();
			this.subMenu = null;
		}
		if (this.subMenus != null) {
			for (byte i = 0; i < this.subMenus.length; ++i) {
				if (this.subMenus[i] != null) {
					this.subMenus[i].dispose();
					this.subMenus[i] = null;
				}
			}
			this.subMenus = null;
		}
		if (this.type == 1) --menuCount;
		// The menu icons go when the last kind-1 box is gone. The arrow and portrait also need
		// instanceCount at zero.
		if (menuCount == 0) {
			if (instanceCount == 0) {
				// Each icon field is overwritten with whatever release returns for its index.
				if (GameVars.arrowIcon != null) GameVars.arrowIcon = ResourceCache.release(GameVars.arrowIcon.index);
				if (GameVars.portraitIcon != null) {
					GameVars.portraitIcon = ResourceCache.release(GameVars.portraitIcon.index);
					GameVars.portraitId = -1;
				}
			}
			if (GameVars.dollarIcon != null) GameVars.dollarIcon = ResourceCache.release(GameVars.dollarIcon.index);
			if (GameVars.chipIcon != null) GameVars.chipIcon = ResourceCache.release(GameVars.chipIcon.index);
			if (GameVars.defaultItemIcon != null) GameVars.defaultItemIcon = ResourceCache.release(GameVars.defaultItemIcon.index);
			if (GameVars.cancelIcon != null) GameVars.cancelIcon = ResourceCache.release(GameVars.cancelIcon.index);
			GameVars.itemIcons = null;
		}
	}
	
	/**
	 * Sets the Renderer's shared font state. Every later draw uses it until the next call, so each
	 * drawing path calls this or a wrapper first.
	 */
	public static void setFonts(final int mainEntry, final int secondaryEntry) {
		Renderer.secondaryFont = GameScreen.getFont(secondaryEntry);
		Renderer.secondaryColor = Renderer.mainColor;
		// The secondary font is used only when the two entries differ, and it takes the main
		// colour.
		Renderer.useSecondary = (mainEntry != secondaryEntry);
		Renderer.secondaryOffset = 1;
		Renderer.mainFont = GameScreen.getFont(mainEntry);
	}
	
	public static void setDefaultFonts() {
		setFonts(0, 6);
	}
	
	/**
	 * Entry 3 is used while no menu is shown. Otherwise the defaults (0, 6) are used.
	 */
	public static void setUnselectedFonts() {
		if (!GameScreen.menuShown) {
			setFonts(3, 6);
		}
		else setDefaultFonts();
	}
	
	public final void setDisabledFonts() {
		setFonts(this.disabledFontEntry, 6);
	}
	
	public static void resetFont() {
		Renderer.mainFont = GameScreen.getFont(0);
	}
	
	/**
	 * Handles one frame of key bits. Returns true when one of the 0x20000, 0x100000 or 0x80000
	 * bits arrives for a text kind, when 0x10000 arrives with the last page already shown, or when
	 * 0x10000 arrives in row-list mode.
	 */
	public final boolean handleKey(final int keys) {
		if (this.type == 0 || this.type == 1 || this.type == 3) {
			if ((keys & 0x20000) != 0x0 || (keys & 0x100000) != 0x0 || (keys & 0x80000) != 0x0) {
				return true;
			}
			// While the menu slides in, other keys are ignored. Elapsed time adds 3 pixels per 50
			// ms. From setMenu's -20 with 50 ms steps, nine steps reach 7, which is clamped to 6
			// and ends the slide.
			if (sliding) {
				slideTimer += GameUtil.frameDelta;
				if (slideTimer >= 50) {
					slideOffset += slideTimer * 3 / 50;
					if (slideOffset >= 6) {
						slideOffset = 6;
						sliding = false;
					}
					slideTimer = 0;
				}
				GameScreen.needsRepaint = true;
				MapScene.needsRedraw = true;
				return false;
			}
			// 0x1000 scrolls back one line and marks the text and the bottom bar for redraw.
			if ((keys & 0x1000) != 0x0) {
				if (this.firstVisible > 0) {
					--this.firstVisible;
					GameScreen.buttonStates[1] = 9;
					GameScreen.needsRepaint = true;
					GameScreen.bottomBarDirty = true;
					this.textDirty = true;
					this.dirty = true;
				}
			}
			else if ((keys & 0x4000) != 0x0) {
				if (this.firstVisible < this.lineCount - this.visibleLines) {
					// The top line leaves the view, so its char count comes off scrollChars
					// before firstVisible moves.
					this.scrollChars -= this.lineLengths[this.firstVisible];
					++this.firstVisible;
					// Button slot 1 gets 9 while more lines remain below. At the end it gets 7 for
					// kind 1 unless flags 34 and 35 are both set, and 6 for other kinds.
					if (this.firstVisible < this.lineCount - this.visibleLines) {
						GameScreen.buttonStates[1] = 9;
					}
					else if (this.type == 1) {
						if (!GameScreen.hasFlag((byte)34) || !GameScreen.hasFlag((byte)35)) GameScreen.buttonStates[1] = 7;
					}
					else {
						GameScreen.buttonStates[1] = 6;
					}
					GameScreen.needsRepaint = true;
					this.textDirty = true;
					GameScreen.bottomBarDirty = true;
					this.dirty = true;
				}
			}
			else if ((keys & 0x10000) != 0x0) {
				// Kind 3 clears one flag per press: flag 0 if set, otherwise flag 1.
				if (this.type == 3) {
					if (GameScreen.hasFlag((byte)0)) GameScreen.setFlag((byte)0, false);
					else if (GameScreen.hasFlag((byte)1)) GameScreen.setFlag((byte)1, false);
				}
				// With the last page shown, 0x10000 finishes the box. done then stops paint from
				// redrawing the menu strip.
				if (this.firstVisible >= this.lineCount - this.visibleLines) {
					if (this.type == 1) {
						// While the bonus popup is up on screen -8, the press only forces a redraw
						// and the box stays open.
						if (GameVars.popupShown && GameScreen.screenCode == -8) {
							MapScene.needsRedraw = true;
							GameScreen.redrawAll = true;
							return false;
						}
						if (!done) GameScreen.redrawAll = true;
					}
					this.done = true;
					return true;
				}
				this.scrollChars -= this.lineLengths[this.firstVisible];
				if (GameScreen.screenCode != 4) ++this.firstVisible;
				else {
					// Screen 4 pages three lines at a time but stops at the last page. For
					// example, lineCount 10, visibleLines 4, firstVisible 5: 5 + 3 is not below 6,
					// so firstVisible becomes 6.
					if (this.firstVisible + 3 < this.lineCount - this.visibleLines) this.firstVisible += 3;
					else this.firstVisible += this.lineCount - this.visibleLines - this.firstVisible;
				}
				if (this.firstVisible < this.lineCount - this.visibleLines) {
					GameScreen.buttonStates[1] = 9;
				}
				else if (this.type == 1) {
					if (!GameScreen.hasFlag((byte)34) || !GameScreen.hasFlag((byte)35)) GameScreen.buttonStates[1] = 7;
				}
				else GameScreen.buttonStates[1] = 6;
				GameScreen.needsRepaint = true;
				this.textDirty = true;
				GameScreen.bottomBarDirty = true;
				this.dirty = true;
			}
			else if ((keys & 0x2000) != 0x0) {
				// For kind 1, 0x2000 cycles to the previous item and 0x8000 to the next, wrapping
				// at either end. Each change reflows that item's text with portrait 1.
				if (this.type == 1) {
					if (this.selected > 0) {
						--this.selected;
					}
					else {
						this.selected = this.items.length - 1;
						this.viewStart = this.selected;
					}
					this.showDialog(this.items[this.selected], (byte)1, true);
				}
			}
			else if ((keys & 0x8000) != 0x0) {
				if (this.type == 1) {
					if (this.selected < this.items.length - 1) ++this.selected;
					else {
						this.selected = 0;
						this.viewStart = this.selected;
					}
					this.showDialog(this.items[this.selected], (byte)1, true);
				}
			}
		}
		else {
			// In row-list mode only 0x10000 ends the list. 0x1000 and 0x4000 move the selection
			// with moveUp and moveDown.
			if ((keys & 0x10000) != 0x0) {
				return true;
			}
			if ((keys & 0x1000) != 0x0) {
				this.moveUp();
				GameScreen.needsRepaint = true;
				this.dirty = true;
			}
			else if ((keys & 0x4000) != 0x0) {
				this.moveDown();
				GameScreen.needsRepaint = true;
				this.dirty = true;
			}
		}
		return false;
	}
	
	/**
	 * Paints in layers: the background on a full redraw, then the text area, then the scroll
	 * arrows, the kind-1 icon strip and finally the bonus popup.
	 */
	public final void paint(final Graphics graphics) {
		// Kind 3 hides the bonus popup on every paint, even when the box is not visible.
		if (this.type == 3) {
			GameVars.popupShown = false;
		}
		if (!this.visible) {
			return;
		}

		if (this.dirty || GameScreen.redrawAll) {
			this.textDirty = true;
			// The icon strip is redrawn with every full redraw until the box is done.
			this.menuDirty = !this.done;
			// The fancy kind-3 layout casts chipIcon.data to Image, so a kind-1 constructor must
			// already have loaded the menu icons.
			if (GameVars.fancyPopup && this.type == 3) {
				Graphics g = Renderer.getGraphics();
				final int iconY = this.contentTop + 44;
				final int iconSlotX = this.left + 40;
				if (GameVars.popupPanel == null) {
					final int panelX = this.left;
					// Places the text panel below two stacked icon rows. With an icon height of 20
					// it starts at contentTop + 32 + 20 + 3 + 20 + 9 + 14 = contentTop + 98.
					final int panelY = this.contentTop + 32 + ((Image)GameVars.chipIcon.data).getHeight() + 3 + ((Image)GameVars.chipIcon.data).getHeight() + 9 + 14;
					final int panelRight = GameController.popupView.right;
					GameVars.popupPanel = new GameVars((byte)0, 0, panelX, panelY, panelRight, 70);
					GameVars.popupPanel.showDialog(Painter.loadString(2738), (byte)-1, true);
					GameVars.popupPanel.alignment = 2;
					GameVars.popupPanel.setFrame(panelX, panelY, panelRight, 70);
					// Buttons are placed 5 px left of the icon's centre. The OK button sits 7 px
					// above the first icon's middle.
					final int buttonX = iconSlotX + (((Image)GameVars.chipIcon.data).getWidth() >> 1) - 5;
					final int okY = iconY + (((Image)GameVars.chipIcon.data).getHeight() >> 1) - 7;
					final short screenWidth = GameScreen.screenWidth;
					GameVars.okButton = new GameVars((byte)0, 0, buttonX, okY, screenWidth, 20);
					GameVars.okButton.setFrame(buttonX, okY, screenWidth, 20);
					GameVars.okButton.showDialog(Painter.loadString(2753), (byte)-1, true);
					// Cancel sits one icon height plus 9 below OK, the same step that separates
					// the two icon rows.
					final int cancelY = okY + (((Image)GameVars.chipIcon.data).getHeight() + 9);
					GameVars.cancelButton = new GameVars((byte)0, 0, buttonX, cancelY, screenWidth, 20);
					GameVars.cancelButton.setFrame(buttonX, cancelY, screenWidth, 20);
					GameVars.cancelButton.showDialog(Painter.loadString(2759), (byte)-1, true);
				}
				Painter.drawScript(this.left, this.top + 8, this.right - 3, this.height - 3 - 5 + 14, (byte)8, 2);
				Painter.drawScript(this.left - 3, this.top + 5, this.right + 3, this.height + 3 - 5 + 14, (byte)12, 8);
				final String string = "+1";
				// The two "+1" labels use fonts 5 and 4. Each sits beside its icon, 7 px above the
				// icon's vertical middle.
				Renderer.drawOutlinedText(GameScreen.getFont(5), string.toCharArray(), string.toCharArray().length, this.left + 15, iconY + ((Image)GameVars.chipIcon.data).getHeight() / 2 - 7);
				Renderer.drawOutlinedText(GameScreen.getFont(4), string.toCharArray(), string.toCharArray().length, this.left + 15, iconY + ((Image)GameVars.chipIcon.data).getHeight() / 2 - 7 + ((Image)GameVars.chipIcon.data).getHeight() + 9);
				Painter.drawScript(iconSlotX - 3, iconY - 3, 26, 26, (byte)13, 10);
				Renderer.drawImage(GameVars.chipIcon, iconSlotX, iconY);
				Painter.drawScript(iconSlotX - 3, iconY + ((Image)GameVars.chipIcon.data).getHeight() + 6, 26, 26, (byte)13, 10);
				Renderer.drawImage(GameVars.dollarIcon, iconSlotX, iconY + ((Image)GameVars.chipIcon.data).getHeight() + 9);
				// The child boxes draw their text with this box's textX as the inset.
				GameVars.popupPanel.paintRows(g, this.textX, true);
				GameVars.okButton.paintRows(g, this.textX, true);
				GameVars.cancelButton.paintRows(g, this.textX, true);
			} else {
				this.drawBackground(graphics);
			}
		}
		// Without a portrait, text starts 4 px in from the left edge plus the indent. With one it
		// starts 47 px in, clearing the 42-pixel portrait frame drawn at left.
		if (this.textDirty) {
			if (this.type != 3) {
				this.textX = this.left + this.indent + (this.hasPortrait ? 47 : 4);
			}
			else {
				this.textX = this.left + this.indent + 3 + 1;
			}
			// Top of the bordered text box, 8 px below the content top.
			final int boxY = this.contentTop + 9 - 1;
			int boxRight;
			int boxLeft;
			// An unfocused box stretches to 5 px short of the screen's right edge. A focused box
			// ends at right and starts at textX on screens -8, -13 and -16, otherwise at 0.
			if (!this.focused) {
				boxRight = GameScreen.screenWidth - 1 - 1 - 3;
				boxLeft = this.textX;
			}
			else {
				boxRight = this.right;
				if (GameScreen.screenCode == -8 || GameScreen.screenCode == -13 || GameScreen.screenCode == -16) boxLeft = this.textX;
				else boxLeft = 0;
			}
			final int boxWidth = boxRight - boxLeft;
			int boxHeight;
			// An unfocused box outside screen 28 reaches down to 21 px above the screen bottom.
			// With screenHeight 320 and boxY 100 that gives 199.
			if (!this.focused && GameScreen.screenCode != 28) {
				boxHeight = GameScreen.screenHeight - 1 - 1 - 11 - 1 - 6 - 1 - boxY;
			}
			else {
				boxHeight = this.contentHeight + 3;
			}
			// Repaints the background under the text alone when only the text changed on an
			// unfocused box, or on any redrawAll. The fancy popup skips this step.
			if ((!this.dirty && !this.focused) || GameScreen.redrawAll) {
				if (!GameVars.fancyPopup) {
					graphics.setClip(this.textX - 3, this.contentTop + 3 - 1, boxWidth + 6, this.contentHeight + 6);
					this.drawBackground(graphics);
				}
			}
			if ((GameScreen.redrawAll || this.dirty) && this.type != 3) {
				if (GameVars.portraitIcon != null && this.hasPortrait) {
					final int portraitX = this.left;
					final int portraitY = this.contentTop + 6;
					graphics.setClip(portraitX, portraitY, 42, 52);
					Painter.drawScript(portraitX, portraitY, 42, 52, (byte)13, 10);
					Renderer.drawImage(GameVars.portraitIcon, portraitX + 2, portraitY + 2);
				}
			}
			if (this.type != 3 && this.bordered) {
				graphics.setClip(this.textX - 3, boxY - 3, boxWidth + 6 + 1, boxHeight + 6);
				Painter.drawScript(this.textX, boxY, boxWidth + 1, boxHeight, (byte)8, 2);
				Painter.drawScript(this.textX - 3, boxY - 3, boxWidth + 6 + 1, boxHeight + 6, (byte)12, 8);
			}
			// drawLine adds this inset to contentLeft for left-aligned text, so the text lands
			// exactly at textX.
			this.paintRows(graphics, this.textX - this.contentLeft, true);
			this.textDirty = false;
		}
		// A down arrow (frame 1) shows while lines remain below, and an up arrow (frame 0) shows
		// once the view has scrolled. Each is clipped to its 14x10 cell.
		if (this.firstVisible < this.lineCount - this.visibleLines) {
			final int arrowX = this.right - 3 - 14 - 1;
			final int arrowY = this.contentTop + this.contentHeight + 9 - 1;
			graphics.setClip(arrowX, arrowY, 14, 10);
			Renderer.drawFrameRegion(GameVars.arrowIcon, 0, 0, 14, 10, 1, arrowX, arrowY);
		}
		if (this.firstVisible > 0) {
			final int arrowX = this.right - 3 - 14 - 1;
			final int arrowY = this.contentTop + 2;
			graphics.setClip(arrowX, arrowY, 14, 10);
			Renderer.drawFrameRegion(GameVars.arrowIcon, 0, 0, 14, 10, 0, arrowX, arrowY);
		}
		// Draws the kind-1 item strip of 20-pixel icons, each on a 26x26 frame, spread evenly
		// across the screen.
		if (this.menuDirty && this.type == 1) {
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			if (!this.done) {
				int iconY = 6 + GameScreen.frameTop;
				graphics.setClip(GameController.screen.x, GameController.screen.y, GameController.screen.width, GameController.screen.height);
				final int sideMargin = GameScreen.frameSide;
				// Gap between 20 px icons with margin frameSide on each side. For example, width
				// 240, frameSide 10 and 3 items give (240 - 20 - 60) / 4 = 40, so icon i sits at x =
				// i*60 + 50.
				final int gap = (GameScreen.screenWidth - (sideMargin << 1) - this.items.length * 20) / (this.items.length + 1);
				// The slide runs the strip from offset -20 to 6, and 6 matches the resting y of 6
				// + frameTop.
				if (this.sliding) {
					iconY = this.slideOffset + GameScreen.frameTop;
				}
				for (int i = 0; i < this.items.length; ++i) {
					if (this.selected == i) {
						// Marks the selection with an arrow 14 px left of its icon and another 24
						// px right of the icon's left edge.
						Renderer.drawFrameRegion(GameVars.arrowIcon, 0, 0, 14, 10, 6, i * (gap + 20) + gap - 14 + sideMargin, iconY + 3);
						Renderer.drawFrameRegion(GameVars.arrowIcon, 0, 0, 14, 10, 5, (i + 1) * (gap + 20) + 3 + 1 + sideMargin, iconY + 3);
					}
					Painter.drawScript(i * (gap + 20) + gap - 3 + sideMargin, iconY - 3, 26, 26, (byte)13, 10);
					Renderer.drawImage(GameVars.itemIcons[i], i * (gap + 20) + gap + sideMargin, iconY);
					// When the first item uses the default icon, each icon gets an 8x14 slice of
					// cancelIcon, taken at x = i*8 and drawn 6 px into the icon.
					if (GameVars.itemIcons[0] == GameVars.defaultItemIcon) {
						Renderer.drawFrameRegion(GameVars.cancelIcon, i << 3, 0, 8, 14, 0, i * (gap + 20) + gap + 6 + sideMargin, iconY + 3);
					}
				}
				// Runs once per option 30, after the slide ends: it sets the option, switches to
				// screen 34 and shows the selected item's text in the list view.
				if (!this.sliding && !GameScreen.hasOption((byte)30)) {
					GameScreen.setOption((byte)30, true);
					Painter.showScreen(34);
					GameController.listView.showDialog(this.items[this.selected], (byte)1, true);
				}
			}
			this.menuDirty = false;
		}
		// Resets the clip to the full screen so the popup, drawn last, is never cut off.
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (GameVars.popupShown && GameScreen.screenCode == -8) {
			drawPopup();
		}
		this.dirty = false;
	}
	
	/**
	 * Note the argument order: bonusB comes before bonusA. Builds up to two "+n" strings and
	 * measures them with font 4. It then clamps the position inside the game screen rectangle and
	 * marks the popup shown.
	 */
	public static void showPopup(final short bonusB, final short bonusA, final int posY, final int popupEndY, final int popupX) {
		if (bonusB <= 0 && bonusA <= 0) return;
		GameVars.popupX = popupX;
		GameVars.popupY = posY;
		GameVars.popupEndY = popupEndY;
		GameVars.bonusB = bonusB;
		GameVars.bonusA = bonusA;
		setFonts(4, 4);
		if (GameVars.popupText != null) {
			GameVars.popupText = null;
		}
		if (GameVars.popupText == null) {
			GameVars.popupText = new String[2];
			GameVars.popupText[0] = null;
			GameVars.popupText[1] = null;
		}
		// When both bonuses are present, the first string gets a trailing space. With bonusA 5 and
		// bonusB 10 the strings are "+5 " and "+10", and popupOffsetX becomes the width of "+5 ".
		if (GameVars.bonusA != 0) {
			GameVars.popupText[0] = "+" + Integer.toString(GameVars.bonusA) + ((GameVars.bonusB != 0) ? " " : "");
		}
		if (GameVars.bonusB != 0) {
			GameVars.popupText[1] = "+" + Integer.toString(GameVars.bonusB);
		}
		final int fontHeight = Renderer.getFontHeight();
		int textWidth = 0;
		for (byte i = 0; i < GameVars.popupText.length; ++i) {
			if (GameVars.popupText[i] != null) {
				textWidth += Renderer.measureText(GameVars.popupText[i].toCharArray(), 0, GameVars.popupText[i].toCharArray().length);
				if (i == 0 && GameVars.popupText[1] != null) {
					GameVars.popupOffsetX = textWidth;
				}
			}
		}
		// A popup too far left jumps to 20 px inside the screen. The right-edge check runs
		// afterwards, so it wins when both apply.
		if (GameVars.popupX < GameController.screen.x + 3) {
			GameVars.popupX = GameController.screen.x + 20;
		}
		if (GameVars.popupX + textWidth + 3 > GameController.screen.x + GameController.screen.width) {
			GameVars.popupX = GameController.screen.x + GameController.screen.width - (textWidth + 4);
		}
		if (GameVars.popupY < GameController.screen.y) {
			GameVars.popupY = GameController.screen.y + 3;
		}
		if (GameVars.popupY + fontHeight + 3 > GameController.screen.y + GameController.screen.height) {
			GameVars.popupY = GameController.screen.y + GameController.screen.height - (fontHeight + 4);
		}
		GameVars.popupShown = true;
	}
	
	/**
	 * Draws the popup strings side by side, the second shifted by popupOffsetX. The first uses
	 * font 4 and the second font 5. The caller's clip is saved and restored around the drawing.
	 */
	public static void drawPopup() {
		if (GameVars.popupText == null) {
			return;
		}
		final Graphics graphics = Renderer.getGraphics();
		Renderer.saveClip();
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		for (byte i = 0; i < GameVars.popupText.length; ++i) {
			if (GameVars.popupText[i] != null) {
				Renderer.drawOutlinedText(GameScreen.getFont((i == 0) ? 4 : 5), GameVars.popupText[i].toCharArray(), GameVars.popupText[i].toCharArray().length, GameVars.popupX + ((GameVars.popupText[0] != null && i == 1) ? GameVars.popupOffsetX : 0), GameVars.popupY);
			}
		}
		Renderer.restoreClip();
	}
	
	/**
	 * Kinds 0 and 1 draw nothing on screens 4 and 28. Elsewhere they draw the frame, except on
	 * screens -104 to -106 and -13, where -13 gets a panel instead, then the logo. Other kinds
	 * draw nothing here.
	 */
	private void drawBackground(final Graphics graphics) {
		if (this.type == 1 || this.type == 0) {
			if (GameScreen.screenCode != 4 && GameScreen.screenCode != 28) {
				if (GameScreen.screenCode != -104 && GameScreen.screenCode != -105 && GameScreen.screenCode != -106 && GameScreen.screenCode != -13) {
					Painter.drawFrame(GameScreen.frameTop, GameScreen.screenHeight >> 1, GameScreen.screenHeight >> 1, GameScreen.frameSide, (byte)7);
				}
				else if (GameScreen.screenCode == -13) {
					Painter.drawPanel(0, (GameScreen.screenHeight >> 1) + 1, (GameScreen.screenHeight >> 1) - 11 - 4, GameScreen.panelTileCount, true, true);
				}
				MenuScreen.drawLogo(GameScreen.screenWidth >> 1, GameScreen.screenHeight - 11 - 2 - 12 - 25);
			}
		}
		else if (this.type == 3) {
			// Kind 3 draws an inner and an outer frame. The logo is left out on screen -102, on
			// screen 4 and while Popup.state is 63.
			Painter.drawScript(this.left, this.top, this.right - 2, this.height - 3 - 14, (byte)8, 2);
			Painter.drawScript(this.left - 3, this.top - 3, this.right + 3 + 1, this.height - 11, (byte)12, 8);
			if (GameScreen.screenCode != -102 && GameScreen.screenCode != 4 && Popup.state != 63) {
				MenuScreen.drawLogo(GameScreen.screenWidth >> 1, GameScreen.screenHeight - 11 - 2 - 12 - 25);
			}
		}
	}
	
	/**
	 * Fills a black box the size of each character, using the current Renderer font, along
	 * contentY. Boxes are one pixel apart.
	 */
	public final void drawCharBoxes(final int n) {
		if (this.type == 0 || this.type == 1 || this.type == 3) {
			int x = this.contentLeft;
			final Graphics graphics;
			(graphics = Renderer.getGraphics()).setColor(0);
			for (int i = 0; i < this.textChars.length; ++i) {
				final char[] array;
				(array = new char[1])[0] = this.textChars[i];
				graphics.fillRect(x, this.contentY, Renderer.measureText(array, 0, 1), Renderer.getFontHeight());
				x += Renderer.measureText(array, 0, 1) + 1;
			}
		}
	}
	
	/**
	 * Text kinds draw lines firstVisible onward, one font height apart. Row lists start at
	 * viewStart and wrap each row to innerWidth. visibleLines then counts wrapped lines, not rows.
	 */
	public final void paintRows(final Graphics graphics, int drawX, final boolean resetMainFont) {
		if (resetMainFont) {
			Renderer.mainFont = GameScreen.getFont(0);
		}
		if (this.type == 0 || this.type == 1 || this.type == 3) {
			int y = this.contentY;
			for (int i = this.firstVisible; i < this.lineCount && i < this.firstVisible + this.visibleLines; ++i) {
				this.drawLine(this.textChars, this.lineStarts[i], this.lineLengths[i], y, drawX);
				y += Renderer.getFontHeight();
			}
		}
		else {
			int row = this.viewStart;
			int y = this.contentY;
			// Requires a non-empty rows array with viewStart in range, because the first row is
			// read before the loop test.
			char[] array = this.rows[row];
			int lineStart = 0;
			for (int j = 0; row < this.rows.length && j < this.visibleLines; ++j) {
				final boolean isSelected = (row == this.selected);
				final int lineEnd = wrapLine(GameScreen.getFont(this.fontEntry), array, lineStart, this.innerWidth, this.innerWidth);
				if (isSelected) {
					// The selected row uses the font pair set by setOffset. Other rows use
					// fontEntry and secondaryFontEntry.
					setFonts(this.offsetX, this.offsetY);
				}
				else setFonts(this.fontEntry, this.secondaryFontEntry);
				this.drawLine(array, lineStart, (lineEnd < 0) ? lineEnd : lineEnd - lineStart, y, 0);
				y += Renderer.getFontHeight();
				lineStart = lineEnd;
				// A row moves on to the next only when wrapLine returns -1, meaning its last part
				// was just drawn. The negative count tells drawLine to draw up to the end of the
				// array.
				if (lineEnd < 0 && ++row < this.rows.length) {
					array = this.rows[row];
					lineStart = 0;
				}
			}
		}
	}
	
	/**
	 * Draws one line at y. A negative count means everything from start to the end of chars.
	 */
	private void drawLine(final char[] chars, final int start, int countChars, final int y, final int inset) {
		if (countChars < 0) {
			countChars = chars.length - start;
		}
		// Trailing spaces and control characters are dropped before measuring, so alignment uses
		// the visible width only.
		while (countChars > 0 && chars[start + countChars - 1] <= ' ') {
			--countChars;
		}
		final int measureChars = Renderer.measureText(chars, start, countChars);
		final int contentLeft = this.contentLeft;
		int drawX = 0;
		// With alignment 1, an innerWidth of 100, a width of 40 and an inset of 10 give
		// contentLeft + 50. Alignment 2 centres the line and ignores the inset. Any other value
		// left-aligns at contentLeft + inset.
		switch (this.alignment) {
			case 1: {
				// Right alignment, with inset pulled in from the right edge.
				drawX = contentLeft + (this.innerWidth - measureChars - inset);
				break;
			}
			case 2: {
				drawX = contentLeft + (this.innerWidth - measureChars >> 1);
				break;
			}
			default: {
				drawX = contentLeft + inset;
				break;
			}
		}
		Renderer.drawText(chars, start, countChars, drawX, y);
	}
	
	// Returns the index where the next line starts, or -1 when the text ends on this line.
	private static int wrapLine(final Object font, final char[] chars, int index, final int softLimit, final int hardLimit) {
		// Adds up character widths from index. A newline ends the line and is consumed. Past
		// hardLimit the line breaks after the last space or hyphen, or before the overflowing
		// character when there is none. If the first character alone overflows, the break index
		// equals the start.
		int width = 0;
		int breakPoint = -1;
		while (index < chars.length) {
			final char c;
			if ((c = chars[index]) == '\n') {
				++index;
				break;
			}
			if ((width += ((BitmapFont)font).getCharWidth(c)) > hardLimit) {
				if (breakPoint >= 0) index = breakPoint;
				break;
			}
			// The soft limit breaks only at a space or hyphen. Without one the line runs on to the
			// hard limit. Every caller here passes the same value for both.
			if (width > softLimit && breakPoint >= 0) {
				index = breakPoint;
				break;
			}
			++index;
			// Example: "ab cd" with 5-pixel characters and a limit of 18. The space sets
			// breakPoint 3, then 'c' reaches 20, so the line breaks and the next one starts at 3.
			if (c == ' ' || c == '-') breakPoint = index;
		}
		// Leading spaces of the next line are skipped. Text made only of trailing spaces counts as
		// finished.
		while (index < chars.length) {
			if (chars[index] != ' ') {
				return index;
			}
			++index;
		}
		return -1;
	}
	
	/**
	 * Sets the font entries that paintRows uses for the selected row.
	 */
	public final void setOffset(final int offsetX, final int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	public final void resetDisabledFontEntry() {
		this.disabledFontEntry = 2;
	}
	
	public final void resetFontEntries() {
		this.fontEntry = 0;
		this.secondaryFontEntry = 0;
	}
	
	/**
	 * Stores the side paddings and recomputes contentLeft and innerWidth from the current left and
	 * right.
	 */
	public final void setHorizontalPadding(final int padLeft, final int padRight) {
		this.padLeft = padLeft;
		this.padRight = padRight;
		this.setPosition(this.left, this.right);
	}
	
	/**
	 * Fits whole lines of font entry 0 into the height minus both paddings. With height 100,
	 * paddings 14 and 10, and lineHeight 12, 76 / 12 gives 6 lines and contentHeight 24 + 72 = 96.
	 */
	public final void layoutContent(final int padTop, final int padBottom) {
		this.padTop = padTop;
		this.padBottom = padBottom;
		setFonts(0, 6);
		this.visibleLines = visibleCount(Renderer.mainFont, this.height - this.padTop - this.padBottom, 0);
		this.contentHeight = this.padTop + this.padBottom + totalHeight(Renderer.mainFont, this.visibleLines, 0);
		this.contentTop = this.top;
		this.contentY = this.contentTop + this.padTop;
	}
	
	private void setPosition(final int left, final int right) {
		this.left = left;
		this.right = right;
		this.contentLeft = this.left + this.padLeft;
		this.innerWidth = this.right - this.padLeft - this.padRight;
	}
	
	/**
	 * setFrame zeroes both paddings, so the box paddings must be applied after it. The layout is
	 * therefore computed twice.
	 */
	public final void setBounds(final int left, final int top, final int right, final int height) {
		this.setFrame(left, top, right, height);
		this.setHorizontalPadding(2, 2);
		this.layoutContent(14, 10);
	}
	
	public final void setFrame(final int left, final int top, final int right, final int height) {
		this.top = top;
		this.height = height;
		// Clips the box at the bottom of the canvas. For example, top 280 and height 70 on a
		// 320-pixel canvas leave 40.
		if (this.top + this.height > GameLoopCanvas.screenHeight) {
			this.height = GameLoopCanvas.screenHeight - this.top;
		}
		this.setPosition(left, right);
		this.setHorizontalPadding(0, 0);
		this.layoutContent(0, 0);
	}
	
	/**
	 * Loads plain rows for row-list mode, enables all of them, selects row 0 and asks for a full
	 * redraw.
	 */
	public final void setRowsText(final String[] texts) {
		this.done = false;
		this.visible = true;
		this.viewStart = 0;
		this.selected = 0;
		this.rows = new char[texts.length][];
		this.disabled = new boolean[texts.length];
		for (int i = 0; i < texts.length; ++i) {
			this.rows[i] = texts[i].toCharArray();
			this.disabled[i] = false;
		}
		this.hasPortrait = false;
		GameScreen.needsRepaint = true;
		this.dirty = true;
	}
	
	/**
	 * Items beginning with '$' get the dollar icon and those beginning with '>' the chip icon,
	 * with the marker removed from the caller's own array. Each item must be non-empty. The first
	 * item's text is then shown and the strip slides in from -20.
	 */
	public final void setMenu(final String[] items, final Object[] itemData) {
		this.done = false;
		this.viewStart = 0;
		this.selected = 0;
		this.items = items;
		this.itemData = itemData;
		GameVars.itemIcons = new Slot[this.items.length];
		for (byte i = 0; i < this.items.length; ++i) {
			if (this.items[i].charAt(0) == '$') {
				this.items[i] = this.items[i].substring(1);
				GameVars.itemIcons[i] = GameVars.dollarIcon;
			}
			else if (this.items[i].charAt(0) == '>') {
				this.items[i] = this.items[i].substring(1);
				GameVars.itemIcons[i] = GameVars.chipIcon;
			}
			else {
				GameVars.itemIcons[i] = GameVars.defaultItemIcon;
			}
		}
		this.showDialog(new String(this.items[this.selected]), (byte)1, true);
		this.slideOffset = -20;
		this.sliding = true;
	}
	
	/**
	 * Wraps text into lines that fit the box and resets scrolling to the top. The boolean argument
	 * is not read here.
	 */
	public final void showDialog(final String text, final byte portrait, final boolean b2) {
		setFonts(0, 6);
		int reserved = 0;
		this.done = false;
		this.hasPortrait = false;
		this.visible = true;
		// A portrait reserves 38 px of width. The shared portrait slot is reloaded only when a
		// different id is requested or the slot is empty.
		if (portrait >= 0) {
			this.hasPortrait = true;
			reserved += 38;
			if (GameVars.portraitId != portrait || GameVars.portraitIcon == null) {
				if (GameVars.portraitIcon != null) {
					GameVars.portraitIcon = ResourceCache.release(GameVars.portraitIcon.index);
				}
				GameVars.portraitIcon = loadIcon(portrait);
				GameVars.portraitId = portrait;
			}
		}
		this.textX = this.left + this.indent + (this.hasPortrait ? 47 : 4);
		this.textChars = text.toCharArray();
		this.lineCount = 0;
		final BitmapFont font = GameScreen.getFont(this.fontEntry);
		// Wrap width is innerWidth minus the reserved width, the indent and 6. For example, 200
		// with a portrait and no indent leaves 156.
		final int inset = reserved + this.indent + 3 + 3;
		// First pass only counts lines so the arrays can be sized. The second pass must use the
		// same width (reserved + indent + 6) or starts and lengths will disagree with lineCount.
		int j = wrapLine(font, this.textChars, 0, this.innerWidth - inset, this.innerWidth - inset);
		int count = 1;
		for (; j >= 0; j = wrapLine(font, this.textChars, j, this.innerWidth - inset, this.innerWidth - inset)) {
			++count;
		}
		this.lineCount = count;
		int start = 0;
		this.lineStarts = new int[this.lineCount];
		this.lineLengths = new int[this.lineCount];
		for (int k = 0; k < this.lineCount; ++k) {
			this.lineStarts[k] = start;
			if ((start = wrapLine(GameScreen.getFont(this.fontEntry), this.textChars, start, this.innerWidth - reserved - this.indent - 3 - 3, this.innerWidth - reserved - this.indent - 3 - 3)) >= 0) {
				this.lineLengths[k] = start - this.lineStarts[k];
			}
			else {
				this.lineLengths[k] = this.textChars.length - this.lineStarts[k];
			}
		}
		// Button state is set only once a GameController instance exists: 9 when the text needs
		// scrolling. Otherwise kind 1 gets 7 when neither flag 34 nor 35 is set, and other kinds
		// get 6.
		if (GameController.instance != null) {
			if (this.lineCount > this.visibleLines) {
				GameScreen.buttonStates[1] = 9;
			}
			else if (this.type == 1) {
				if (!GameScreen.hasFlag((byte)34) && !GameScreen.hasFlag((byte)35)) GameScreen.buttonStates[1] = 7;
			}
			else {
				GameScreen.buttonStates[1] = 6;
			}
		}
		this.firstVisible = 0;
		this.scrollChars = 0;
		// scrollChars starts as the number of chars on the first page and drops by one line's
		// length per scroll step.
		for (j = this.firstVisible; j < this.lineCount && j < this.visibleLines; ++j) {
			this.scrollChars += this.lineLengths[j];
		}
		GameScreen.needsRepaint = true;
		this.dirty = true;
		GameScreen.bottomBarDirty = true;
	}
	
	/**
	 * Resolves a portrait id to an image slot. Id 28 is replaced by Painter.readSelectedByte, and
	 * any negative result gives null.
	 */
	public static Slot loadIcon(final byte id) {
		Slot slot = null;
		byte resolvedId;
		if (id != 28) resolvedId = id;
		else resolvedId = Painter.readSelectedByte();
		if (resolvedId < 0) {
			return null;
		}
		// Id 1 uses the configurable base image, plus a badge for variants 1 to 3. A positive
		// variant draws the badge at (1, 1), a negative one at (0, 0).
		if (resolvedId == 1) {
			slot = ResourceCache.loadById(GameVars.baseImageId, 1);
			if (GameVars.iconVariant != 0) {
				Slot badge = null;
				int badgeX = 0;
				int badgeY = 0;
				if (GameVars.iconVariant > 0) {
					badgeX = 1;
					badgeY = 1;
				}
				switch (GameVars.iconVariant) {
					case 1: {
						badge = ResourceCache.loadByKey((short)12317, 1);
						break;
					}
					case 2: {
						badge = ResourceCache.loadByKey((short)12316, 1);
						break;
					}
					case 3: {
						badge = ResourceCache.loadByKey((short)12315, 1);
						break;
					}
				}
				// Overlay the variant badge on a copy of the base image
				final Image image;
				final Graphics graphics;
				(graphics = (image = Image.createImage(((Image)slot.data).getWidth(), ((Image)slot.data).getHeight())).getGraphics()).drawImage((Image)slot.data, 0, 0, 20);
				graphics.drawImage((Image)badge.data, badgeX, badgeY, 20);
				ResourceCache.release(badge.index);
				ResourceCache.release(slot.index);
				slot = ResourceCache.storeObject(image);
			}
		}
		else {
			// Other ids read a two-byte resource key from dataTable, at an offset that grows by 2
			// per id.
			GameScreen.dataTable.seek(3381 + (resolvedId << 1));
			slot = ResourceCache.loadByKey(GameScreen.dataTable.readShort(), 1);
		}
		return slot;
	}
	
	/**
	 * Returns the pixel width of the widest wrapped line. Lines are walked back to back from index
	 * 0, and one trailing space is left out of each measurement.
	 */
	public final int maxRowWidth() {
		int maxWidth = 0;
		int start = 0;
		for (int i = 0; i < this.lineLengths.length; ++i) {
			if (this.lineLengths[i] > 0) {
				final int measureChars = GameScreen.getFont(this.fontEntry).measureChars(this.textChars, start, this.lineLengths[i] - ((this.textChars[start + this.lineLengths[i] - 1] == ' ') ? 1 : 0));
				maxWidth = ((maxWidth < measureChars) ? measureChars : maxWidth);
				start += this.lineLengths[i];
			}
		}
		return maxWidth;
	}
	
	/**
	 * Uses whatever font the Renderer currently holds, times the number of wrapped lines.
	 */
	public final int linesHeight() {
		return Renderer.getFontHeight() * this.lineLengths.length;
	}
	
	/**
	 * Stores a row and its measured width minus one. As a side effect it sets the shared fonts to
	 * (0, 6).
	 */
	public final int setRowText(final char[] text, final int row) {
		setFonts(0, 6);
		this.rows[row] = text;
		this.rowWidths[row] = GameScreen.getFont(this.fontEntry).measureChars(this.rows[row], 0, this.rows[row].length) - 1;
		return this.rowWidths[row];
	}
	
	/**
	 * Moves the selection forward to the first enabled row, wrapping to 0, so at least one row
	 * must be enabled.
	 */
	public final void setDisabled(final boolean[] disabled) {
		this.disabled = disabled;
		while (this.disabled[this.selected]) {
			if (++this.selected == this.rows.length) {
				this.selected = 0;
			}
		}
		// topRow follows the selection but is pulled back so that a full page fits. With 10 rows,
		// 4 visible and selection 8, topRow becomes 6.
		this.topRow = (byte)this.selected;
		if (this.topRow + this.visibleRows > this.rows.length) {
			this.topRow = (byte)(this.rows.length - this.visibleRows);
		}
	}
	
	/**
	 * From the first row, wraps to the last row and scrolls so that the final page is full,
	 * without skipping disabled rows. Otherwise it steps back over disabled rows.
	 */
	public final void moveUp() {
		if (this.selected <= 0) {
			this.selected = this.rows.length - 1;
			this.viewStart = this.selected;
			// Example: 10 rows and visibleLines 4. viewStart walks down from 9 until five rows
			// would be shown, then steps back, ending at 6 with rows 6 to 9 visible.
			int shown = 1;
			while (this.viewStart > 0) {
				--this.viewStart;
				if (++shown > this.visibleLines) {
					++this.viewStart;
					return;
				}
			}
		}
		else {
			do {
				--this.selected;
			} while (this.disabled[this.selected]);
			// Scrolls up only when the selection has moved above the first visible row.
			if (this.viewStart > this.selected) {
				this.viewStart = this.selected;
			}
		}
	}
	
	/**
	 * Steps forward over disabled rows and scrolls so that the selection becomes the last visible
	 * row. From the last row it wraps to row 0, which may be disabled.
	 */
	public final void moveDown() {
		if (this.selected < this.rows.length - 1) {
			do {
				++this.selected;
			} while (this.disabled[this.selected]);
			// Example: viewStart 0, visibleLines 4, selection 5. That gives shown = 6, so
			// viewStart moves to 2.
			int shown = this.selected - this.viewStart + 1;
			while (shown > this.visibleLines && this.viewStart < this.selected) {
				--shown;
				++this.viewStart;
			}
		}
		else {
			this.selected = 0;
			this.viewStart = 0;
		}
	}
	
	/**
	 * Selects the first row in view.
	 */
	public final void syncSelection() {
		this.selected = this.viewStart;
	}
	
	public final void clearSelection() {
		this.selected = -1;
	}
	
	/**
	 * Rows are compared as strings, so a row matches only when its entire text equals oldText.
	 */
	public final void replaceRow(final String oldText, final String newText) {
		for (int i = 0; i < this.rows.length; ++i) {
			// Every row matching oldText is replaced, not only the first.
			if (new String(this.rows[i]).equals(oldText)) {
				this.rows[i] = newText.toCharArray();
			}
		}
	}
	
	/**
	 * Height of count lines with gap pixels between neighbours. For example, 3 lines of height 10
	 * with gap 12 give 54.
	 */
	public static final int totalHeight(final Object font, final int count, final int gap) {
		return (count - 1) * gap + count * ((BitmapFont)font).lineHeight;
	}
	
	/**
	 * Counts the lines that fit, treating each line as taking its height plus a gap, with one gap
	 * fewer than lines. The result is never below 1, even when nothing fits.
	 */
	private static int visibleCount(final Object font, final int available, final int gap) {
		return Math.max(1, (available + gap) / (((BitmapFont)font).lineHeight + gap));
	}
	
	/**
	 * Kind 1 returns the data entry paired with the selected item. Other kinds return a new String
	 * of the selected row.
	 */
	public final Object getSelectedValue() {
		if (this.type == 1) {
			return this.itemData[this.selected];
		}
		return new String(this.rows[this.selected]);
	}
}
