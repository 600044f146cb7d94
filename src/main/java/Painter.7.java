import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers for the HUD bar, frames, title and result screens. All state is held in
 * static fields, so every screen shares it.
 */
public final class Painter
{
    public static ByteStream activeScreen = null;
    public static short cursorPosition;
    public static short savedScriptPos;
    public static Slot[] arrowSprites;
    public static Slot currentSprite = null;
    public static byte[] flagBits;
    /**
     * One tier index per drawXpBar mode (0, 1, 2). drawXpBar moves each one forward as the tracked
     * value passes its current tier threshold.
     */
    public static byte[] pageIndices;
    private static int[] clipRect;
    public static final short[] bufferValues;
    private static char[] textBuffer;
    
    /**
     * Draws a 20-pixel progress bar at (n, n2) plus a "value / target" label. Mode n3 picks the
     * value: 0 is coins, 1 is goldTotal, and any other value is their sum with levelTable as
     * targets. Only 0..2 are valid, since pageIndices has three entries.
     */
    public static void drawXpBar(final int n, final int n2, final int n3) {
        final Graphics graphics = Renderer.getGraphics();
        int n4;
        if (n3 == 0) {
            n4 = GameScreen.coins;
        }
        else if (n3 == 1) {
            n4 = GameScreen.goldTotal;
        }
        else {
            n4 = GameScreen.coins + GameScreen.goldTotal;
        }
        // Modes 0 and 1 share the thresholds array; mode 2 uses the first column of levelTable.
        // The result is narrowed to int.
        final int n5 = (int)((n3 == 2) ? GameScreen.levelTable[Painter.pageIndices[n3]][0] : ((long)GameScreen.thresholds[Painter.pageIndices[n3]]));
        // The tier index moves at most one step per call and stops at the last entry. A value that
        // jumps several tiers catches up over several frames.
        if (n4 >= n5) {
            if (n3 == 2 && Painter.pageIndices[n3] < GameScreen.levelTable.length - 1) {
                final byte[] pageIndices = Painter.pageIndices;
                final int n6 = n3;
                ++pageIndices[n6];
            }
            if (n3 != 2 && Painter.pageIndices[n3] < GameScreen.thresholds.length - 1) {
                final byte[] pageIndices2 = Painter.pageIndices;
                final int n7 = n3;
                ++pageIndices2[n7];
            }
        }
        int n8;
        // At or past the final threshold the bar is drawn full and the label shows MAX.
        if ((n3 == 0 && GameScreen.coins >= GameScreen.thresholds[GameScreen.thresholds.length - 1]) || (n3 == 1 && GameScreen.goldTotal >= GameScreen.thresholds[GameScreen.thresholds.length - 1]) || (n3 == 2 && GameScreen.coins + GameScreen.goldTotal >= GameScreen.levelTable[GameScreen.levelTable.length - 1][0])) {
            n8 = 20;
        }
        else {
            int n9;
            int n10;
            // Progress is measured inside the current tier. With previous target 100, current
            // target 200 and value 150: 20 * 50 / 100 = 10 filled pixels. The integer division
            // rounds down.
            if (Painter.pageIndices[n3] != 0) {
                n9 = 20 * (n4 - (int)((n3 == 2) ? GameScreen.levelTable[Painter.pageIndices[n3] - 1][0] : ((long)GameScreen.thresholds[Painter.pageIndices[n3] - 1])));
                n10 = (int)((n3 == 2) ? GameScreen.levelTable[Painter.pageIndices[n3]][0] : ((long)GameScreen.thresholds[Painter.pageIndices[n3]])) - (int)((n3 == 2) ? GameScreen.levelTable[Painter.pageIndices[n3] - 1][0] : ((long)GameScreen.thresholds[Painter.pageIndices[n3] - 1]));
            }
            else {
                n9 = n4 * 20;
                n10 = (int)((n3 == 2) ? GameScreen.levelTable[Painter.pageIndices[n3]][0] : ((long)GameScreen.thresholds[Painter.pageIndices[n3]]));
            }
            n8 = n9 / n10;
        }
        graphics.setColor(5369383);
        // The filled and empty parts are n8 and 20 - n8 wide, so together they always cover 20
        // pixels on one row.
        graphics.fillRect(n + 2, n2 + 20 + 3, n8, 1);
        graphics.setColor(5723991);
        graphics.fillRect(n + 2 + n8, n2 + 20 + 3, 20 - n8, 1);
        drawScript((GameScreen.screenWidth + 20 >> 1) + 6, n2 + 7, (GameScreen.screenWidth - 20 >> 1) - 6, Renderer.getFontHeight() + 1, (byte)3, 2);
        final String string = new StringBuffer().append("").append(n4).toString();
        // The value is right-aligned to the three-quarter mark of the screen, and the " / target"
        // text starts at that same x. On a 240-pixel screen both meet at x = 180.
        Renderer.drawOutlinedText(GameScreen.loadEntry(0), string.toCharArray(), string.length(), GameScreen.screenWidth - (GameScreen.screenWidth >> 2) - Renderer.measureText(string.toCharArray(), 0, string.length()), n2 + 6);
        final String s = (((n3 == 0 && GameScreen.coins >= GameScreen.thresholds[GameScreen.thresholds.length - 1]) || (n3 == 1 && GameScreen.goldTotal >= GameScreen.thresholds[GameScreen.thresholds.length - 1]) || (n3 == 2 && GameScreen.coins + GameScreen.goldTotal >= GameScreen.levelTable[GameScreen.levelTable.length - 1][0])) ? (" /  MAX") : new StringBuffer().append(" / ").append((int)((n3 == 2) ? GameScreen.levelTable[Painter.pageIndices[n3]][0] : ((long)GameScreen.thresholds[Painter.pageIndices[n3]]))).append(" XP").toString());
        Renderer.drawOutlinedText(GameScreen.loadEntry(0), s.toCharArray(), s.length(), GameScreen.screenWidth - (GameScreen.screenWidth >> 2), n2 + 6);
    }
    
    /**
     * Centres a 20-pixel-wide badge: x = (screenWidth - 20) / 2. Its 26x26 frame starts 3 pixels
     * up and left, since 20 + 6 = 26.
     */
    public static void drawTopBadge() {
        final int n = GameScreen.screenWidth - 20 >> 1;
        // The clip is left at the badge area when the method returns, so callers reset it before
        // drawing elsewhere.
        Renderer.getGraphics().setClip(n - 3, 3, ((Image)GameVars.chipIcon.data).getWidth() + 6, ((Image)GameVars.chipIcon.data).getHeight() + 6);
        drawScript(n - 3, 3, 26, 26, (byte)13, 10);
        // Flag 0 chooses the chip icon; otherwise the dollar icon is used.
        Renderer.drawImage(GameScreen.hasFlag((byte)0) ? GameVars.chipIcon : GameVars.dollarIcon, n, 6);
    }
    
    /**
     * Draws a strip of n2 tiles with alternating styles 3 and 4 by parity. If b2 is true the tiles
     * run left to right, each 12 wide and n tall. Otherwise they run top to bottom, each n wide
     * and 12 tall.
     */
    public static void drawPanel(int x, int y, final int n, final int n2, final boolean b, final boolean b2) {
        // The backing strip is drawn only in horizontal mode with b set. Its width of 12 * (n2 -
        // 1) - 1 ignores the last tile.
        if (b2 && b) {
            drawScript(x, y - 1, 12 * (n2 - 1) - 1, n + 2, (byte)3, 2);
        }
        for (int n3 = 0; n3 < n2; ++n3) {
            drawScript(x, y, b2 ? 12 : n, b2 ? n : 12, (byte)4, (n3 % 2 == 0) ? 3 : 4);
            drawScript(x, y, b2 ? 12 : n, b2 ? n : 12, b2 ? (byte)2 : (byte)1, (n3 % 2 == 0) ? 3 : 4);
            // Tiles are 12 pixels but the step is 11, so neighbours overlap by one pixel.
            x += (b2 ? 11 : 0);
            y += (b2 ? 0 : 11);
        }
    }
    
    public static final void drawGameFrame() {
        final Graphics graphics = Renderer.getGraphics();
        // Flips bit 0x40 on every frame. drawTitleScreen flips the same bit, and drawResultScreen
        // flips 0x20.
        GameScreen.cursorLimit ^= 0x40;
        if (GameScreen.needsRedraw) {
            boolean b = false;
            if (GameScreen.commandCode == -16 && GameScreen.rootMenu != null && GameScreen.activeMenu != null) {
                // Popup is checked first. GameController is considered only when the popup is
                // missing or blocked by lockFlags bit 0x2. Bit 0x4 blocks the controller.
                if (Popup.instance != null && Popup.instance.board != null && Popup.instance.flagBits != null && (GameScreen.lockFlags & 0x2) == 0x0) {
                    for (int i = 0; i < 13; ++i) {
                        GameUtil.setBit(Popup.instance.flagBits, i, true);
                    }
                    // All bits 0..12 are set first. Flag 14 then clears bits 12 and 9 again, so
                    // this order must be kept.
                    if (GameScreen.hasFlag((byte)14)) {
                        GameUtil.setBit(Popup.instance.flagBits, 12, false);
                        GameUtil.setBit(Popup.instance.flagBits, 9, false);
                    }
                    GameScreen.forceRedraw2 = true;
                    Popup.instance.paint(graphics);
                    b = GameScreen.isFlagChanged();
                }
                else if (GameController.instance != null && !GameController.instance.actionDone && GameController.instance.currentEvent != null && (GameScreen.lockFlags & 0x4) == 0x0) {
                    GameScreen.forceRedraw2 = true;
                    GameController.instance.render(graphics);
                    if (GameScreen.hasFlag((byte)0) || GameScreen.hasFlag((byte)1)) {
                        drawTopBadge();
                    }
                    else {
                        b = GameScreen.isFlagChanged();
                    }
                }
                // Overlays are drawn only when isFlagChanged reported true in the branch that ran.
                if (b) {
                    drawOverlays();
                }
            }
            // The popup or controller painting may leave a smaller clip, so the full screen is
            // restored before the background is tiled.
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            for (int n = 0; n < GameScreen.screenWidth; n += 2) {
                // Tiles the background in 2-pixel columns, leaving the bottom 13 rows untouched.
                Renderer.drawImageRegion(GameScreen.cursorSprite, 0, 0, 2, GameScreen.screenHeight - 11 - 2, 0, n, 0);
            }
            drawScript(GameScreen.dialogX, GameScreen.dialogY, GameScreen.dialogWidth, GameScreen.dialogHeight, (byte)18, 2);
            graphics.setClip(GameScreen.dialogX - 1, GameScreen.dialogY - 1, GameScreen.dialogWidth + 2, GameScreen.dialogHeight);
            // Row count is (dialogHeight - 26) / 11 + 3. For dialogHeight 92 that is 66 / 11 + 3 =
            // 9 rows. The dialog clip set just before cuts off rows that extend below the dialog.
            drawPanel(GameScreen.dialogX + 1, GameScreen.dialogY + 1, GameScreen.dialogWidth - 2, (GameScreen.dialogHeight - 24 - 2) / 11 + 3, false, false);
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // Button 2 gets state 0 when flag bit 10 is set and state 2 otherwise. Button 0 is
            // always reset to 0.
            if (GameUtil.getBit(GameScreen.instance.flags, 10)) {
                GameScreen.buttonStates[2] = 0;
            }
            else {
                GameScreen.buttonStates[2] = 2;
            }
            GameScreen.buttonStates[0] = 0;
            GameScreen.colorsChanged = true;
            drawBoard(graphics);
        }
        else {
            final int n2 = GameScreen.footerHeight;
            // Here footerHeight is used as the tile count of a horizontal strip below the header.
            drawPanel(0, GameScreen.instance.headerHeight + 2, GameScreen.screenHeight - GameScreen.instance.headerHeight - 11 - 4, n2, false, true);
            GameScreen.instance.updateTitle(3);
        }
    }
    
    public static final void drawTitleScreen() {
        GameScreen.cursorLimit ^= 0x40;
        GameScreen.instance.updateTitle(3);
        GameVars.setBaseImage(0, 6);
        MenuScreen.drawPanel(0, GameScreen.screenWidth, 48, 16, null, true, false, true, false, false, true, false, false, false);
        // The title is centred horizontally and vertically inside the 18-pixel band that starts at
        // y = 48.
        Renderer.drawText(GameScreen.titleText.toCharArray(), 0, GameScreen.titleText.toCharArray().length, GameScreen.screenWidth - GameScreen.loadEntry(0).measureText(GameScreen.titleText.toCharArray(), 0, GameScreen.titleText.toCharArray().length) >> 1, 48 + (18 - GameScreen.loadEntry(0).height >> 1));
        // 66 is 48 + 18, the first row below the title band.
        drawPanel(0, 66, GameScreen.screenHeight - 66 - 11 - 2, GameScreen.footerHeight, false, true);
    }
    
    public static final void drawResultScreen() {
        GameScreen.cursorLimit ^= 0x20;
        final Graphics graphics = Renderer.getGraphics();
        GameScreen.currentMenu.paint(graphics);
        drawScript(GameScreen.dateX, GameScreen.contentHeight, GameScreen.dateWidth, GameScreen.captionWidth, (byte)12, 8);
        drawScript(GameScreen.dateX + 3, GameScreen.contentHeight + 3, GameScreen.dateWidth - 6, GameScreen.captionWidth - 6, (byte)8, 2);
        // Page counter "levelIndex2/levelCount", centred in the caption box. Pages count from 1.
        final String s = new String(new StringBuffer().append(GameScreen.levelIndex2).append("/").append(GameScreen.levelCount).toString());
        final int measureText = GameScreen.loadEntry(0).measureText(s.toCharArray(), 0, s.length());
        Renderer.drawText(s.toCharArray(), 0, s.length(), GameScreen.dateX + (GameScreen.dateWidth - measureText >> 1), GameScreen.contentHeight + (GameScreen.captionWidth - GameScreen.loadEntry(0).height >> 1));
        final int width = ((Image)currentSprite.data).getWidth();
        final int height = ((Image)currentSprite.data).getHeight();
        // The left arrow is shown only after page 1, and the right arrow only before the last
        // page.
        if (GameScreen.levelIndex2 > 1) {
            drawSlotImage(GameScreen.dateX - GameScreen.margin - height, GameScreen.contentHeight + (GameScreen.captionWidth >> 1) - (width >> 1), (byte)2, 0, false, false, (byte)0, (byte)0);
        }
        if (GameScreen.levelIndex2 < GameScreen.levelCount) {
            drawSlotImage(GameScreen.dateX + GameScreen.dateWidth + GameScreen.margin, GameScreen.contentHeight + (GameScreen.captionWidth >> 1) - (width >> 1), (byte)0, 0, false, false, (byte)0, (byte)0);
        }
        int n = GameScreen.screenWidth >> 1;
        int n2 = GameScreen.textX;
        Painter.bufferValues[0] = (short)GameScreen.cursorY;
        Painter.bufferValues[1] = (short)GameScreen.cursorX2;
        Painter.bufferValues[2] = (short)GameScreen.levelIndex2;
        // bufferValues is filled before the reader is advanced and read, so this order must be
        // kept.
        skipRecords(GameScreen.bitReader, 2, 7933, 3);
        // The record id read once here picks the illustration drawn below
        final short recordId = GameScreen.bitReader.readShort();
        switch (recordId) {
            case 7682:
            case 7607:
            case 7452:
            case 7340:
            case 7276:
            case 7169:
            case 7026:
            case 6927: {
                // Eight ids share one layout; the nested switch maps them in pairs to itemIds
                // 0..3.
                n -= 10;
                n2 -= 10;
                int n3 = 0;
                switch (recordId) {
                    case 6927:
                    case 7340: {
                        n3 = 0;
                        break;
                    }
                    case 7026:
                    case 7452: {
                        n3 = 1;
                        break;
                    }
                    case 7169:
                    case 7607: {
                        n3 = 2;
                        break;
                    }
                    case 7276:
                    case 7682: {
                        n3 = 3;
                        break;
                    }
                }
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[n3]), n, n2, true, false, false);
                break;
            }
            // Diamond layout around the centre (c, y): top at (c-10, y-30), left at (c-35, y-9),
            // right at (c+15, y-9), bottom at (c-10, y+12). Several cases below reuse these
            // offsets.
            case 7753: {
                n -= 10;
                n2 -= 30;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[0]), n, n2, true, false, false);
                n -= 25;
                n2 += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[1]), n, n2, true, false, false);
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[0]), n + 52 - 2, n2, true, false, false);
                n += 25;
                n2 += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[0]), n, n2, true, false, false);
                break;
            }
            case 6287:
            case 6231: {
                final int n4 = GameScreen.screenWidth / 4;
                final int height2 = ((Image)ResourceCache.getEntry((short)GameScreen.itemIds[1]).data).getHeight();
                // Two columns mirrored about the screen centre with x' = screenWidth - x - width.
                // On a 240-pixel screen: n4 = 60, so the left column is at 43 and the right at 240
                // - 43 - 11 = 186.
                for (int i = 0; i < 2; ++i) {
                    int n5 = n4 - 6 - 11;
                    final int n6 = n2 - (58 + height2 >> 1) + height2 - 4;
                    if (i == 1) {
                        n5 = GameScreen.screenWidth - n5 - 11;
                    }
                    drawScript(n5, n6, 11, 61, (byte)13, 10);
                    final int height3 = ((Image)ResourceCache.getEntry((short)GameScreen.itemIds[0]).data).getHeight();
                    // The strip image is split at n7 rows: n7 rows come from source column 5, then
                    // the remaining height3 - n7 rows from column 0. Only the split point differs
                    // between the two sides.
                    final short n7 = (short)(height3 - ((i == 0) ? 45 : 20) + 1);
                    Renderer.drawImageRegion(ResourceCache.getEntry((short)GameScreen.itemIds[0]), 5, 1, 5, n7, 0, n5 + 3, n6 + 5);
                    Renderer.drawImageRegion(ResourceCache.getEntry((short)GameScreen.itemIds[0]), 0, 0, 5, height3 - n7, 0, n5 + 3, n6 + n7 + 4);
                    Renderer.drawImage(ResourceCache.getEntry((short)GameScreen.itemIds[1]), n5 - 4, n6 - height2 + 4);
                    int n8 = n4 + 6;
                    final int n9 = n6 + 29 - 11;
                    if (i == 1) {
                        n8 = GameScreen.screenWidth - n8 - 14;
                    }
                    drawScript(n8, n9, 14, 23, (byte)8, 2);
                    drawScript(n8, n9, 14, 23, (byte)7, 2);
                    drawScript(n8 - 3, n9 - 3, 20, 29, (byte)12, 8);
                    int n10 = n8 + 4;
                    int n11 = n9 + 4;
                    Renderer.drawImageRegion((i == 0) ? ResourceCache.getEntry((short)GameScreen.itemIds[2]) : ResourceCache.getEntry((short)GameScreen.itemIds[3]), 0, 0, 6, 6, 0, n10, n11);
                    n11 += 9;
                    // Id 6287 draws the side's own icon twice; the other id always draws
                    // itemIds[3] second.
                    if (recordId == 6287) {
                        Renderer.drawImageRegion((i == 0) ? ResourceCache.getEntry((short)GameScreen.itemIds[2]) : ResourceCache.getEntry((short)GameScreen.itemIds[3]), 0, 0, 6, 6, 0, n10, n11);
                    }
                    else {
                        Renderer.drawImageRegion(ResourceCache.getEntry((short)GameScreen.itemIds[3]), 0, 0, 6, 6, 0, n10, n11);
                    }
                }
                break;
            }
            case 6871:
            case 6839: {
                n -= 10;
                n2 -= 30;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[0]), n, n2, true, false, false);
                n -= 25;
                n2 += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[1]), n, n2, true, recordId == 6871, false);
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[2]), n + 52 - 2, n2, true, recordId == 6839, false);
                n += 25;
                n2 += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[3]), n, n2, true, false, false);
                break;
            }
            case 6069:
            case 6043:
            case 6007: {
                n -= 10;
                drawImageAligned((recordId == 6043) ? ResourceCache.getEntry((short)GameScreen.itemIds[1]) : ResourceCache.getEntry((short)GameScreen.itemIds[3]), n, n2, true, false, false);
                n -= 26;
                n2 -= 20;
                drawImageAligned((recordId == 6069) ? ResourceCache.getEntry((short)GameScreen.itemIds[2]) : ResourceCache.getEntry((short)GameScreen.itemIds[3]), n, n2, true, false, false);
                n += 52;
                drawImageAligned((recordId == 6007) ? ResourceCache.getEntry((short)GameScreen.itemIds[0]) : ResourceCache.getEntry((short)GameScreen.itemIds[3]), n, n2, true, false, false);
                break;
            }
            case 6155: {
                final int n15 = GameScreen.screenWidth - 12;
                n -= n15 >> 1;
                n2 -= 30;
                drawScript(n, n2, n15, 61, (byte)8, 2);
                drawScript(n, n2, n15, 61, (byte)7, 2);
                drawScript(n - 3, n2 - 3, n15 + 6, 67, (byte)12, 8);
                n2 += 3;
                // Three rows, each with a label and a 4-segment meter. Row k fills k + 2 segments:
                // 2, 3 and then 4.
                final String[] array = { loadString(4690).toUpperCase(), loadString(4694).toUpperCase(), loadString(4698).toUpperCase() };
                for (int k = 0; k < 3; ++k) {
                    Renderer.drawText(array[k].toCharArray(), 0, array[k].toCharArray().length, n + 3, n2);
                    final int width2 = ((Image)ResourceCache.getEntry((short)GameScreen.itemIds[4]).data).getWidth();
                    final int n16 = n + (n15 - (GameScreen.screenWidth >> 1) - width2);
                    Renderer.drawImage(ResourceCache.getEntry((short)GameScreen.itemIds[4]), n16, n2 + 1);
                    int n17 = n16 + width2;
                    drawScript(n17, n2, GameScreen.screenWidth - width2 >> 1, 11, (byte)3, 2);
                    // The clip limits the wider strip, which starts left of n17, to the 82 pixels
                    // after n17. The full screen is restored right after.
                    graphics.setClip(n17, n2, 82, 11);
                    drawScript(n17 - 80 - width2 - 2, n2 + 2, width2 + 160 + 4, 7, (byte)21, 2);
                    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    ++n17;
                    for (int l = 0; l < 4; ++l) {
                        if (l <= k + 1) {
                            drawScript(n17, n2 + 3, 19, 5, (byte)23, 21);
                        }
                        else {
                            drawScript(n17, n2 + 3, 19, 5, (byte)23, 18);
                        }
                        // Segments are 19 wide on a 20-pixel step. The 1-pixel gap before every
                        // segment but the first holds a separator.
                        if (l != 0) {
                            drawScript(n17 - 1, n2 + 2, 1, 7, (byte)22, (l <= k + 1) ? 16 : 17);
                        }
                        n17 += 20;
                    }
                    n2 += 22;
                }
                break;
            }
            case 5913:
            case 5887: {
                final int n18 = 76;
                final int n19 = 13;
                n -= 35;
                n2 -= n19 + 3;
                drawScript(n - 3, n2 - 3, n18, n19, (byte)13, 10);
                graphics.setColor(4131840);
                graphics.fillRect(n, n2, n18 - 6, 7);
                GameVars.setBaseImage(0, 6);
                final String string2 = loadString(942).toUpperCase();
                // The label is centred in the band's inner width of n18 - 6 = 70 pixels.
                Renderer.drawText(string2.toCharArray(), 0, loadString(942).toCharArray().length, n + 3 + (n18 - 6 - Renderer.measureText(string2.toCharArray(), 0, string2.toCharArray().length) >> 1), n2 - 2);
                n2 += n19;
                for (int n20 = 0; n20 < 3; ++n20) {
                    // Id 5913 shows items 0, 1 and 2; the other id shows item 2 three times.
                    if (recordId == 5913) {
                        drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[n20]), n, n2, true, false, false);
                    }
                    else {
                        drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[2]), n, n2, true, false, false);
                    }
                    n += 25;
                }
                break;
            }
            case 5834: {
                n -= 10;
                n2 -= 30;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[11]), n, n2, true, false, false);
                final int width3 = ((Image)ResourceCache.getEntry((short)GameScreen.itemIds[10]).data).getWidth();
                final int height5 = ((Image)ResourceCache.getEntry((short)GameScreen.itemIds[10]).data).getHeight();
                Renderer.drawImage(ResourceCache.getEntry((short)GameScreen.itemIds[10]), n + 10 - (width3 >> 1), n2 - (height5 >> 1));
                n -= 25;
                n2 += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[12]), n, n2, true, false, false);
                // Arrow sprites are placed next to the left, right and bottom items of the
                // diamond, using the sprite size read earlier.
                drawSlotImage(n - height, n2 + 10, (byte)2, 0, true, true, (byte)0, (byte)0);
                final int n21 = n + 52 - 2;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[13]), n21, n2, true, false, false);
                drawSlotImage(n21 + 20 + height, n2 + 10, (byte)0, 0, true, true, (byte)0, (byte)0);
                n += 25;
                n2 += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[14]), n, n2, true, false, false);
                drawSlotImage(n + 10, n2 + 20 + height, (byte)3, 0, true, true, (byte)0, (byte)0);
                break;
            }
            case 5678: {
                n -= 10;
                n2 -= 30;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[0]), n, n2, true, false, false);
                n -= 25;
                n2 += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[1]), n, n2, true, false, false);
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[1]), n + 52 - 2, n2, true, false, false);
                n += 25;
                n2 += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[1]), n, n2, true, false, false);
                break;
            }
            case 5651: {
                n -= 10;
                n2 -= 30;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[1]), n, n2, true, false, false);
                n -= 25;
                n2 += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[1]), n, n2, true, false, false);
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[1]), n + 52 - 2, n2, true, false, false);
                n += 25;
                n2 += 21;
                drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[15]), n, n2, true, false, false);
                break;
            }
            case 5803: {
                final int width4 = ((Image)ResourceCache.getEntry((short)GameScreen.itemIds[2]).data).getWidth();
                final int height6 = ((Image)ResourceCache.getEntry((short)GameScreen.itemIds[2]).data).getHeight();
                final int width5 = ((Image)ResourceCache.getEntry((short)GameScreen.itemIds[6]).data).getWidth();
                final int height7 = ((Image)ResourceCache.getEntry((short)GameScreen.itemIds[6]).data).getHeight();
                // Four columns of width4 with 6-pixel gaps at both ends and between: 4 * width4 +
                // 5 * 6.
                final int n22 = (width4 << 2) + 30;
                // The height is 6 padding + height6 + 3 gap + height7 + 6 padding, which is the
                // extra 15.
                final int n23 = height6 + height7 + 12 + 3;
                int n24 = n - (n22 >> 1);
                int n25 = n2 - (n23 >> 1);
                drawScript(n24, n25, n22, n23, (byte)8, 2);
                drawScript(n24, n25, n22, n23, (byte)7, 2);
                drawScript(n24 - 3, n25 - 3, n22 + 6, n23 + 6, (byte)12, 8);
                n24 += 6;
                n25 += 6;
                for (int n26 = 0; n26 < 4; ++n26) {
                    drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[n26 + 2]), n24, n25, false, false, false);
                    // Each second-row item is centred under its first-row item by (width4 -
                    // width5) / 2.
                    drawImageAligned(ResourceCache.getEntry((short)GameScreen.itemIds[n26 + 6]), n24 + (width4 - width5 >> 1), n25 + 0 + height6 + 3, false, false, false);
                    n24 += width4 + 6;
                }
                break;
            }
            case 5437:
            case 5409: {
                n -= 10;
                n2 -= 10;
                drawImageAligned((recordId == 5409) ? ResourceCache.getEntry((short)GameScreen.itemIds[0]) : ResourceCache.getEntry((short)GameScreen.itemIds[1]), n, n2, true, false, false);
                break;
            }
        }
    }
    
    static {
        Painter.flagBits = GameUtil.newBitArray(8);
        // One entry per drawXpBar mode.
        Painter.pageIndices = new byte[3];
        Painter.clipRect = new int[4];
        // drawResultScreen writes only the first three entries.
        bufferValues = new short[4];
    }
}
