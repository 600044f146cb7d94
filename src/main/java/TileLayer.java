/*
 * Draws a tile map through a small off-screen buffer that acts as a wrap-around cache of the tiles
 * around the current view. load reads the map header and the packed tile and flip arrays, then
 * builds the layer. On the first draw, or after a jump of at least one buffer size, drawClipped
 * repaints the whole buffer; otherwise it steps the cached origin pixel by pixel with scrollBy,
 * which repaints only the cells entering view through paintCell. The buffer is then drawn at four
 * offsets so its wrapped contents line up, and since map cells also wrap, the map repeats in both
 * directions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer 
{
    private short imageId;
    
    private Slot sheet;
    /**
     * Log2 of the number of tile columns in the sheet image, used to split a tile id into sheet
     * row and column.
     */
    private int sheetColShift;
    
    /**
     * Log2 of the tile width and height; pixel and cell positions are converted by shifting with
     * these.
     */
    private int shiftX, shiftY;
    
    private Slot buffer;
    private Graphics bufferGraphics;
    
    /**
     * Buffer size in tiles: the visible tiles plus spares, capped at the map size.
     */
    private int viewCols, viewRows;
    /**
     * False until the first draw and after a large jump; drawClipped then repaints every buffer
     * cell.
     */
    private boolean valid;
    private byte[] tileIds;
    private byte[] tileFlips;
    public int mapCols, mapRows;
    /**
     * Map pixel position that the buffer currently matches; drawClipped moves it one pixel at a
     * time toward the requested position.
     */
    private int cacheX;
    private int cacheY;
    /**
     * Centering margin, used when the buffer is smaller than the zone.
     */
    private int offsetX;
    private int offsetY;
    
    public int tileWidth;
    public int tileHeight;
    
    private int cacheEnabled = 1;
    
 
    private int sheetTileCount;
    
    /**
     * Maps a stored flip code to a drawRegion transform by swapping 1 and 2, so a stored 1 draws
     * with transform 2, Sprite.TRANS_MIRROR.
     */
    private static int[] flipOrder= {0, 2, 1, 3};
    
    private TileLayer(short imageId, int tileW, int tileH, byte[] tileIds, byte[] tileFlips, int mapCols, int mapRows, int zoneWidth, int zoneHeight) 
    {
        this.imageId = imageId;
        
        sheet = ResourceCache.loadByKey(this.imageId, 1);

        tileHeight = tileH;
        tileWidth = tileW;
        
        // Floor of log2 of the tile width, e.g. 16 gives 4; a size that is not a power of two is
        // effectively rounded down by every later shift.
        int w = tileWidth;
        while (w > 1) {
            w >>= 1;
            shiftX++;
        }
        
        int h = tileHeight;
        while (h > 1) {
            h >>= 1;
            shiftY++;
        }
        
        // Tiles per sheet row, then its log2: a 128 pixel sheet of 16 pixel tiles has 8 columns,
        // so sheetColShift is 3 and tile 19 sits at row 2, column 3.
        int colCount = ((Image) sheet.data).getWidth() >> shiftX;
        while (colCount > 1) {
            colCount >>= 1;
            sheetColShift++;
        }
        
        this.tileIds = tileIds;
        this.tileFlips = tileFlips;
        this.mapCols = mapCols;
        this.mapRows = mapRows;
        
        // visible tiles rounded up, plus two spare columns and rows
        viewCols = (zoneWidth + (3 << shiftX) - 1)  >> shiftX;
        // Same rounding as viewCols: a 176 pixel extent with 16 pixel tiles gives (176 + 47) >> 4
        // = 13, that is 11 visible tiles plus 2.
        viewRows = (zoneHeight + (3 << shiftY) - 1)  >> shiftY;
        
        if (viewCols > mapCols) 
        {
            viewCols = mapCols;
        }
        
        if (viewRows > mapRows)
        {
            viewRows = mapRows;
        }
        
        int bufW = viewCols << shiftX;
        int bufH = viewRows << shiftY;
        
        buffer = ResourceCache.createBlankImage(bufW, bufH);
        bufferGraphics = ((Image) buffer.data).getGraphics();

        if (cacheEnabled == 1) 
        {
            Image sheetImage = (Image) sheet.data;
            
            // Total number of tiles the sheet holds; paintCell draws only when the computed sheet
            // column is below it.
            sheetTileCount = sheetImage.getWidth() * sheetImage.getHeight() 
            / (tileWidth * tileHeight); 
        }
        
        // A buffer narrower than the zone is centered: a 176 pixel zone with a 128 pixel buffer
        // gives offsetX 24.
        if (bufW < zoneWidth) 
        { 
            offsetX = (zoneWidth - bufW) >> 1;
        }
        
        if (bufH < zoneHeight) 
        {
            offsetY = (zoneHeight - bufH) >> 1;
        }
    }
    
    
    /**
     * Reads five shorts (image id, map width, map height, tile width, tile height), then two
     * int-prefixed byte arrays for tile ids and flips, and passes them to the constructor, which
     * loads the sheet and allocates the buffer.
     */
    public static TileLayer load(ByteStream byteStream, int zoneWidth, int zoneHeight) 
    {
        
        short imageId = byteStream.readShort();
        short mapW = byteStream.readShort();
        short mapH = byteStream.readShort();
        short tileW = byteStream.readShort();
        short tileH = byteStream.readShort();
        
        byte[] tileIds = new byte[byteStream.readInt()];
        byteStream.readBytes(tileIds, tileIds.length);
        
        byte[] tileFlips = new byte[byteStream.readInt()];
        byteStream.readBytes(tileFlips, tileFlips.length);
        
        return new TileLayer(imageId, tileW, tileH, tileIds, tileFlips, mapW, mapH, zoneWidth, zoneHeight);
        
    }
    
    /**
     * Releases each cache slot once and nulls it, so a second call does nothing; after this
     * paintCell skips drawing because sheet is null.
     */
    public final void dispose() 
    {
        if (sheet != null) 
        {
            ResourceCache.release(sheet.index);
            sheet = null;
        }
        if (buffer != null) 
        {
            ResourceCache.release(buffer.index);
            buffer = null;
        }
    }
    
    public final void draw(Graphics g, int viewX, int viewY, int viewW, int viewH, int mapX, int mapY) 
    {
        drawClipped(g, viewX, viewY, viewW, viewH, mapX, mapY, true);
    }
    
    /**
     * Only the clip of g is set here; the buffer itself is drawn through Renderer.
     */
    public final void drawClipped(Graphics g, int viewX, int viewY, int viewW, int viewH, int mapX, int mapY, boolean clip) 
    {
        // A negative height becomes 0, so setClip gets an empty area.
        if (viewH < 0)
        {
            viewH = 0;
        }
            
        int bufW = viewCols << shiftX;
        int bufH = viewRows << shiftY;
        
        if (clip) {
            g.setClip(viewX, viewY, viewW, viewH);
        }
        
        // Centering offsets apply only when the view is larger than the buffer.
        if (viewW > bufW || viewW > bufW)
        {
            viewX += offsetX;
        }
        
        if (viewH > bufH || viewH > bufH)
        {
            viewY += offsetY;
        }
        int dx = mapX - cacheX;
        int dy = mapY - cacheY;

        if (dx < 0)
        {
            dx = -dx;
        }
        
        if (dy < 0)
        {
            dy = -dy;
        }

        // A move of one full buffer width or height or more would repaint every cell anyway, so
        // the cache is rebuilt instead of scrolled.
        if (dx >= bufW || dy >= bufH)
        {
            valid = false;
        }
        
        if (!valid) 
        {
            // On a full rebuild the origin snaps to the tile containing the view corner, e.g. mapX
            // 37 with 16 pixel tiles gives cacheX 32. Painting starts one cell up and to the left
            // so the spare row and column are filled too.
            int col = mapX >> shiftX;
            int row = mapY >> shiftY;
            
            cacheX = col << shiftX;
            cacheY = row << shiftY;
            
            col -= 1;
            row -= 1;
            
            for (int y = 0; y < viewRows; y++) 
            {
                for (int x = 0; x < viewCols; x++) 
                {
                    paintCell(col + x, row + y);
                }
            }
            valid = true;
        }
        
        
        while (mapX < cacheX) scrollBy(-1, 0);
        while (mapX > cacheX) scrollBy(1, 0);
        while (mapY < cacheY) scrollBy(0, -1);
        while (mapY > cacheY) scrollBy(0, 1);
        
        
        // After the loops cacheX equals mapX, e.g. 32 to 37 in five one-pixel scrolls. mapX modulo
        // the buffer width is where the view corner sits in the wrapped buffer; Java's % keeps the
        // dividend's sign, so a negative result is shifted up by bufW.
        int offX = mapX % bufW;
        if (offX < 0)
        {
            offX += bufW;
        }
        
        int offY = mapY % bufH;
        if (offY < 0)
        {
            offY += bufH;
        }
        
        // Shifting by that offset and drawing the buffer at four positions shows the part that
        // wrapped past the buffer edge: with bufW 208 and mapX 250, offX is 42 and the copies land
        // at viewX - 42 and viewX + 166.
        viewX -= offX;
        viewY -= offY;
                
        Renderer.drawImage(buffer, viewX        , viewY         );
        Renderer.drawImage(buffer, viewX + bufW, viewY);
        Renderer.drawImage(buffer, viewX        , viewY + bufH);
        Renderer.drawImage(buffer, viewX + bufW, viewY + bufH);
        
    }
    
    /**
     * Buffer slots and map cells both wrap: with viewCols 13 and mapCols 40, column -1 goes to
     * buffer column 12 and reads map column 39.
     */
    private void paintCell(int col, int row) 
    {
        int bufferCol = col % viewCols;
        if (bufferCol < 0)
        {
            bufferCol += viewCols;
        }
        
        int bufferRow = row % viewRows;
        
        if (bufferRow < 0)
        {
            bufferRow += viewRows;
        }

        int dstX = bufferCol << shiftX;
        int dstY = bufferRow << shiftY;

        int mapCol = col % mapCols;
        if (mapCol < 0)
        {
            mapCol += mapCols;
        }
        
        int mapRow = row % mapRows;
        if (mapRow < 0)
        {
            mapRow += mapRows;
        }

        int index = mapRow * mapCols + mapCol;
        
        // Masking gives an unsigned tile id from 0 to 255.
        int tile = GameUtil.readPackedByte(tileIds, index) & 0xff;
        
        // 255 marks an empty cell
        if (tile == 255)
        {
            return;
        }

        int flip = flipOrder[GameUtil.readPackedByte(tileFlips, index)];
        int sheetRow = tile >> sheetColShift;
        int sheetCol = tile - (sheetRow << sheetColShift);

        if (bufferGraphics != null && sheet != null && sheetCol < sheetTileCount) {
            // 0x14 is Graphics.TOP | Graphics.LEFT, so dstX and dstY are the tile's top-left
            // corner in the buffer.
            bufferGraphics.drawRegion((Image) sheet.data, sheetCol << shiftX, 
                    sheetRow << shiftY, 1 << shiftX, 1 << shiftY, flip, dstX, dstY, 0x14);
        }

    }
    
    // moves the cached origin by one pixel and repaints the cells coming into view
    private void scrollBy(int x, int y) 
    {
        // A move toward lower coordinates decrements first and a move toward higher ones
        // increments at the end, so col and row below name the tile on the lower side of the
        // one-pixel step; each call moves along one axis only.
        if (x < 0) 
        {
            cacheX--;
        } else
        {
            if (y < 0) 
            {
                cacheY--;
            }
        }

        int col = cacheX >> shiftX;
        int row = cacheY >> shiftY;

        int offCol = cacheX - (col << shiftX);
        int offRow = cacheY - (row << shiftY);

        // rightCol is leftCol plus viewCols, so both fall in the same buffer slot and painting
        // rightCol overwrites the spare column that has scrolled out; bottomRow and topRow share a
        // slot in the same way.
        int leftCol = col - 1;
        int rightCol = leftCol + viewCols;
        int topRow = row - 1;
        int bottomRow = topRow + viewRows;

        // These bounds spread an entering column or row over the pixel steps of one tile. With
        // viewRows 11 and 16 pixel tiles, offset k repaints rows from row + (10k >> 4) up to row +
        // (10(k + 1) >> 4), so offsets 0 to 15 together cover rows row to row + 9 once each.
        int innerLeft = col + ((viewCols - 1) * offRow >> shiftY);
        int innerRight = col + ((viewCols - 1) * (offRow + 1) >> shiftY);
        int innerTop = row + ((viewRows - 1) * offCol >> shiftX);
        int innerBottom = row + ((viewRows - 1) * (offCol + 1) >> shiftX);

        if (x != 0) {
            // True only on the last pixel of a tile, e.g. offCol 15 with 16 pixel tiles; that is
            // when the corner cells are repainted.
            boolean edgeH = (offCol + 1 >> shiftX) != 0;

            if (x > 0) {
                for (int r = innerTop; r < innerBottom; r++) {
                    paintCell(rightCol, r);
                }

                if (edgeH) {
                    paintCell(rightCol, topRow);
                    if (innerLeft > col) {
                        paintCell(innerLeft, bottomRow);
                    }
                }
            } else
            {
                for (int r = innerTop; r < innerBottom; r++) {
                    paintCell(leftCol, r);
                }

                if (edgeH) {
                    paintCell(innerLeft, topRow);
                    if (innerLeft > col) {
                        paintCell(col, bottomRow);
                    }
                }
            }

        } else
        {
            boolean edgeV = (offRow + 1 >> shiftY) != 0;

            if (y > 0) {
                for (int c = innerLeft; c < innerRight; c++) {
                    paintCell(c, bottomRow);
                }

                if (edgeV) {
                    paintCell(leftCol, bottomRow);
                    if (innerTop > row) {
                        paintCell(rightCol, innerTop);
                    }
                }
            } else
            {
                for (int c = innerLeft; c < innerRight; c++) {
                    paintCell(c, topRow);
                }

                if (edgeV) {
                    paintCell(leftCol, innerTop);
                    if (innerTop > row) {
                        paintCell(rightCol, row);
                    }
                }
            }

        }

        if (x > 0) {
            cacheX++;
            return;
        } else
        if (y > 0) {
            cacheY++;
        }

    }
    
    
    
}
