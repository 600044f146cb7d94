/*
 * Loads a packed sprite definition and draws its frames from texture regions. The constructor
 * reads, in order, image keys, a format byte, a bounding box and a cell table of five shorts per
 * cell (image index, source x, source y, width, height). It then reads a value table, draw command
 * lists, frame tables and optional alternate image sets, and fetches images from ResourceCache
 * unless locked. drawFrame walks one command list, turning each command into a flipped or rotated
 * region draw or a label placement. Its working values are static and shared by every Sprite.
 */
import javax.microedition.lcdui.Image;

public final class Sprite
{

	private short[] values;
	private byte[] flags;

	byte format;

	public byte[] entryCounts;

	public byte childCount;

	public byte[] frameFlags;

	public short[] frameRects;

	protected byte[][] frameData;

	byte[][] drawCommands;

	public short[] cellData;

	/**
	 * Set when the cell count exceeds 254, which adds a second byte to each command's cell index;
	 * with one byte, 255 is the label marker.
	 */
	boolean wideIndices = false;

    public static boolean defaultLocked;

    protected boolean locked;

    private static int cellOffset;

    static int currentFlags;

    private static int srcX;

    private static int srcY;

    private static int cellWidth;

    private static int cellHeight;

    static byte[] currentCommands;

    private static int drawX;

    private static int drawY;

    private static int transform;

    private static boolean flipX;

    private static boolean flipY;

    private static boolean rotated;

    static int[] decodedCommand;

    private short[] bounds;

    public short boundsWidth;

    public short boundsHeight;
    
    public Slot[] images;
    
    public int[] imageKeys;
    
    private Slot baseImage;
    
    public int imageCount;
    
    private byte imageSetCount;

    public short imageSet = 0;


	/**
	 * Bumps the length field of every image slot and of the base slot, only for unlocked sprites,
	 * whose constructor filled images.
	 */
	public final void retain()
	{
		if (!locked)
		{
			for (int i = 0; i < images.length; i++){
				images[i].length++;
            }
			baseImage.length++;
		}
	}

	/**
	 * Locked sprites release each image slot and store whatever ResourceCache.release returns in
	 * its place; unlocked ones release only the base slot.
	 */
	protected final void release()
	{
		if (locked)
		{
			for (int i = images.length - 1; i >= 0; i--)
			{
				if (images[i] != null)
				{
					images[i] = ResourceCache.release(images[i].index);
                }
            }
		}
		else if (baseImage != null)
		{
			ResourceCache.release(baseImage.index);
        }
    }

    public Sprite(final ByteStream stream, final short format)
    {
		this.bounds = new short[8];
        this.locked = defaultLocked;
		this.imageCount = stream.readByte();
		this.imageKeys = new int[this.imageCount];
		this.images = new Slot[this.imageCount];
        int i;
		for (i = 0; i < this.imageCount; i++){
			this.imageKeys[i] = stream.readShort();
		}
		this.format = stream.readByte();
		bounds[0] = stream.readShort();
		bounds[1] = stream.readShort();
		bounds[2] = stream.readShort();
		bounds[3] = stream.readShort();
		// bounds holds left, top, right, bottom, then the box mirrored through the origin. For
		// example, -10, -20, 10, 0 gives 20 by 20 and a mirrored box of -10, 0, 10, 20.
		boundsWidth = (short)(bounds[2] - bounds[0]);
		boundsHeight = (short)(bounds[3] - bounds[1]);
		bounds[4] = (short)(-bounds[0] - boundsWidth);
		bounds[5] = (short)(-bounds[1] - boundsHeight);
		bounds[6] = (short)(-bounds[2] + boundsWidth);
		bounds[7] = (short)(-bounds[3] + boundsHeight);
        this.childCount = stream.readByte();
        int cellCount;
        if ((cellCount = stream.readUnsignedShort()) > 254)
        {
			this.wideIndices = true;
        }
		cellCount *= 5;
		this.cellData = new short[cellCount];
		for (i = 0; i < cellCount; i++)
		{
			// Format bit 0 selects big-endian 16-bit cell fields; otherwise each field is an
			// unsigned byte.
			if ((this.format & 0x1) != 0x0)
			{
				this.cellData[i] = (short)(stream.readByte() << 8 | (stream.readByte() & 0xFF));
			}
			else
			{
				this.cellData[i] = (short)(stream.readByte() & 0xFF);
            }
        }
        byte valueType = stream.readByte();
        int valueCount = 1;
        boolean useValues = false;
        // Types 0 and 2 read a count and give each command list a leading flag byte. Types 2 and 3
        // multiply the count by four, so type 2 with count 3 reads 12 shorts and type 3 reads 4.
        if (valueType == 0x0 || valueType == 0x2)
        {
			useValues = true;
			valueCount = stream.readByte();
        }
        if (valueType == 0x3 || valueType == 0x2)
        {
			valueCount <<= 2;
        }
		this.values = new short[valueCount];
		for (i = 0; i < valueCount; i++)
		{
			this.values[i] = stream.readShort();
        }
        valueCount = stream.readUnsignedShort();
		this.flags = new byte[valueCount];
		this.drawCommands = new byte[valueCount][];
        // Bytes per command are flags, x offset, y offset and cell index. Format bit 1 adds two
        // and wide indices add one, so both give 7, the same layout drawFrame steps through.
        byte strideBytes = 4;
        if ((this.format & 0x2) != 0x0)
        {
            strideBytes += 2;
        }
        if (this.wideIndices)
        {
            strideBytes++;
        }
		for (int commandIndex = 0; commandIndex < valueCount; commandIndex++)
		{
			if (useValues)
			{
				this.flags[commandIndex] = stream.readByte();
            }
            byte size = stream.readByte();
			this.drawCommands[commandIndex] = new byte[size * strideBytes];
			stream.readBytes(this.drawCommands[commandIndex], size * strideBytes);
        }
        int frameCount = stream.readUnsignedShort();
		this.entryCounts = new byte[frameCount];
		this.frameData = new byte[frameCount][];
		this.frameFlags = new byte[frameCount];
		this.frameRects = new short[frameCount << 2];
		// Each frame stores its entry count, two bytes per entry, a flag byte, and four shorts
		// placed at frameRects[frameIndex * 4].
		for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
		{
            byte entryCount = stream.readByte();
			this.entryCounts[frameIndex] = entryCount;
			this.frameData[frameIndex] = new byte[entryCount << 1];
			stream.readBytes(this.frameData[frameIndex], entryCount << 1);
			this.frameFlags[frameIndex] = stream.readByte();
			int rectBase = frameIndex << 2;
			for (i = 0; i < 4; i++)
			{
				this.frameRects[rectBase + i] = stream.readShort();
            }
        }
        // Image sets after the first are stored sparsely. A slot index byte names the next slot
        // that differs, and its key short may set the high bit to announce a replacement tag
        // short; the next slot index follows. Each packed key is key << 16 | tag, and unnamed
        // slots keep the first set's tag with key 0.
        this.imageSetCount = (byte)(stream.readByte() + 1);
		if (this.imageSetCount > 1)
        {
            int[] keys = new int[this.imageCount * this.imageSetCount];
			System.arraycopy(this.imageKeys, 0, keys, 0, this.imageKeys.length);
			this.imageKeys = keys;
			this.images = new Slot[this.imageSetCount * this.imageCount];
			i = this.imageCount;
			for (int setIndex = 1; setIndex < this.imageSetCount; setIndex++)
			{
				byte nextSlot = stream.readByte();
				for (int slotIndex = 0; slotIndex < this.imageCount; slotIndex++)
				{
					short nextKey;
					short tag = (short)(0xFFFF & this.imageKeys[slotIndex]);
					if (slotIndex == nextSlot)
					{
						if (((nextKey = stream.readShort()) & 0x8000) != 0x0)
						{
							nextKey &= -32769;
							tag = stream.readShort();
                        }
						nextSlot = stream.readByte();
					}
					else
					{
						nextKey = 0;
                    }
					this.imageKeys[i++] = (nextKey << 16 | (0xFFFF & tag));
                }
            }
        }
		if (!this.locked)
		{
			// loadArray takes the whole key list and returns the base slot; pollLoaded then fills
			// images one entry at a time in order.
			this.baseImage = ResourceCache.loadArray(this.imageKeys);
			for (i = 0; i < this.images.length; i++){
				this.images[i] = ResourceCache.pollLoaded();
            }
        }
    }

    /**
     * mirrorX and mirrorY negate every offset and are XORed into each command's own flip bits (bit
     * 0 horizontal, bit 1 vertical, bit 2 rotation). Labels are used in the order their marker
     * commands appear.
     */
    public final void drawFrame(final int x, final int y, final boolean mirrorX, final boolean mirrorY, final int commandIndex, final LabelState[] labels)
	{
        Sprite.currentCommands = this.drawCommands[commandIndex];
		int labelIndex = 0;
		final int clipX = Renderer.getGraphics().getClipX();
		final int clipY = Renderer.getGraphics().getClipY();
		final int clipRight = clipX + Renderer.getGraphics().getClipWidth();
		final int clipBottom = clipY + Renderer.getGraphics().getClipHeight();
		// pos advances 4 here plus the extra bytes consumed inside the loop, matching the stride
		// used when the lists were read.
		for (int pos = 0; pos < Sprite.currentCommands.length; pos += 4)
		{
			Sprite.currentFlags = (Sprite.currentCommands[pos] & 0xFF);
			Sprite.flipX = (mirrorX ^ (Sprite.currentFlags & 0x1) != 0x0);
			Sprite.flipY = (mirrorY ^ (Sprite.currentFlags & 0x2) != 0x0);
			Sprite.rotated = ((Sprite.currentFlags & 0x4) != 0x0);
			Sprite.drawX = x;
			Sprite.drawY = y;
			if ((this.format & 0x2) != 0x0)
			{
				// Wide offsets are signed big-endian 16-bit values; narrow ones are single signed
				// bytes.
				++pos;
				if (mirrorX)
				{
					Sprite.drawX -= ((Sprite.currentCommands[pos] << 8) | (Sprite.currentCommands[pos + 1] & 0xFF));
				}
				else
				{
					Sprite.drawX += ((Sprite.currentCommands[pos] << 8) | (Sprite.currentCommands[pos + 1] & 0xFF));
                }
                ++pos;
                if (mirrorY)
                {
                    Sprite.drawY -= ((Sprite.currentCommands[pos + 1] << 8) | (Sprite.currentCommands[pos + 2] & 0xFF));
                }
                else
                {
                    Sprite.drawY += ((Sprite.currentCommands[pos + 1] << 8) | (Sprite.currentCommands[pos + 2] & 0xFF));
                }
            }
            else
            {
                if (mirrorX)
                {
                    Sprite.drawX -= Sprite.currentCommands[pos + 1];
                }
                else
                {
                    Sprite.drawX += Sprite.currentCommands[pos + 1];
                }
                if (mirrorY)
                {
                    Sprite.drawY -= Sprite.currentCommands[pos + 2];
                }
                else
                {
                    Sprite.drawY += Sprite.currentCommands[pos + 2];
                }
            }
            if (this.wideIndices)
            {
                ++pos;
                // The cell index times five is its start in cellData; index 3 starts at 15.
                Sprite.cellOffset = (Sprite.currentCommands[pos + 2] << 8 | (Sprite.currentCommands[pos + 3] & 0xFF)) * 5;
            }
            else
            {
                Sprite.cellOffset = (Sprite.currentCommands[pos + 3] & 0xFF) * 5;
            }
            // a cell index of all ones marks an attachment point for a label
            if (Sprite.currentCommands[pos + 3] == -1 && (!this.wideIndices || Sprite.currentCommands[pos + 2] == -1))
            {
				if (labels != null && labelIndex < labels.length && labels[labelIndex] != null)
				{
					// currentCommands is reloaded because any sprite drawing inside render
					// replaces the shared static.
					labels[labelIndex].render(Sprite.drawX, Sprite.drawY, Sprite.flipX, Sprite.flipY);
					Sprite.currentCommands = this.drawCommands[commandIndex];
                }
                // The counter advances even with no label, so label positions stay tied to marker
                // order.
                labelIndex++;
            }
            else
            {
                Sprite.cellWidth = this.cellData[Sprite.cellOffset + 3];
                Sprite.cellHeight = this.cellData[Sprite.cellOffset + 4];
                if (!Sprite.rotated)
                {
					// A flipped cell is shifted back by its width or height so it covers the area
					// on the other side of the anchor.
					Sprite.drawX -= (Sprite.flipX ? Sprite.cellWidth : 0);
					Sprite.drawY -= (Sprite.flipY ? Sprite.cellHeight : 0);
                    // Cells wholly left of or above the clip or screen origin, or past the clip's
                    // right or bottom edge, are skipped.
                    if (Sprite.drawX + Sprite.cellWidth < clipX || Sprite.drawX + Sprite.cellWidth < 0 || Sprite.drawY + Sprite.cellHeight < clipY || Sprite.drawY + Sprite.cellHeight < 0 || Sprite.drawX > clipRight || Sprite.drawY > clipBottom)
                    {
                        continue;
                    }
                    // These are MIDP Sprite transforms: 0 none, 2 mirror, 1 mirror with 180
                    // rotation (a vertical flip), 3 rotation by 180.
                    Sprite.transform = (!Sprite.flipX && !Sprite.flipY) ? 0 : ((Sprite.flipX && !Sprite.flipY) ? 2 : ((!Sprite.flipX && Sprite.flipY) ? 1 : 3));
				}
				else
				{
					Sprite.drawX -= (Sprite.flipX ? 0 : Sprite.cellHeight);
					Sprite.drawY -= (Sprite.flipY ? Sprite.cellWidth : 0);
					if (Sprite.drawX + Sprite.cellWidth < clipX || Sprite.drawX + Sprite.cellWidth < 0 || Sprite.drawY + Sprite.cellHeight < clipY || Sprite.drawY + Sprite.cellHeight < 0 || Sprite.drawX > clipRight || Sprite.drawY > clipBottom)
					{
						continue;
					}
					// Rotated cells use 5 (90), 4 (mirror 270), 7 (mirror 90) and 6 (270) for no
					// flip, x flip, y flip and both.
					if (Sprite.flipY)
					{
						Sprite.transform = (Sprite.flipX ? 6 : 7);                                      
					}
					else
					{
						Sprite.transform = Sprite.flipX ? 4 : 5;
                    }                                                                                        
                }
                // imageSet picks an alternate set: imageCount 3, set 1 and cell image 2 select
                // images[5]. A missing page ends the whole frame, not just this cell.
                final Image texturePage = (Image)this.images[this.cellData[Sprite.cellOffset] + this.imageSet * imageCount].data;
				if (texturePage == null)
					return;
				Sprite.srcX = this.cellData[Sprite.cellOffset + 1];
				Sprite.srcY = this.cellData[Sprite.cellOffset + 2];
				// Untransformed cells are trimmed to the screen vertically; drawY -5, height 16
				// and srcY 40 draw 11 rows from srcY 45 at y 0.
				if (Sprite.transform == 0x0)
				{
					if (Sprite.drawY + Sprite.cellHeight > GameLoopCanvas.screenHeight)
					{
						Renderer.drawImageRegion(texturePage, Sprite.srcX, Sprite.srcY, Sprite.cellWidth, GameLoopCanvas.screenHeight - Sprite.drawY, Sprite.transform, Sprite.drawX, Sprite.drawY);
					}
					else if (Sprite.drawY < 0x0)
					{
						Renderer.drawImageRegion(texturePage, Sprite.srcX, Sprite.srcY - Sprite.drawY, Sprite.cellWidth, Sprite.cellHeight + Sprite.drawY, Sprite.transform, Sprite.drawX, 0x0);
					}
					else
					{
						Renderer.drawImageRegion(texturePage, Sprite.srcX, Sprite.srcY, Sprite.cellWidth, Sprite.cellHeight, Sprite.transform, Sprite.drawX, Sprite.drawY);
                    }                                                                                        
				}
				else
                {
					Renderer.drawImageRegion(texturePage, Sprite.srcX, Sprite.srcY, Sprite.cellWidth, Sprite.cellHeight, Sprite.transform, Sprite.drawX, Sprite.drawY);
                }
            }
        }
    }

}
