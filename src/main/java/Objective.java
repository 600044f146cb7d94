/**
 * Decodes one objective entry from a resource stream. create seeks to the entry and derives its
 * type from where the entry offset falls among ascending type start offsets. The constructor then
 * reads a list of short parameters and a type-specific payload of a flag, a number or decoded
 * text; types with no case carry only parameters.
 */
public final class Objective
{
	public int type;

	public short[] params;

	public boolean enabled;

	public String text;

	public String subtext;

	public int value;

	public boolean flagValue;

	public Objective() {}

	/**
	 * The stream must already sit at the entry, and bytes are read in stored order, so type 21
	 * still consumes its trailing byte and short.
	 */
	private Objective(final ByteStream stream, final int type, final short entryOffset)
	{
		this.type = type;
		byte paramCount = stream.readByte();
		this.params = new short[paramCount];
		for (int i = 0; i < paramCount; i++)
		{
			this.params[i] = stream.readShort();
        }
        switch (this.type)
        {
        case 6:
        {
            this.flagValue = stream.readBoolean();
            break;
        }
        case 18:
        case 19:
        case 26:
        {
            this.text = GameUtil.decodeText(stream, null).toString();
            // Only the last character is parsed as the slot, e.g. "Slot 3" checks slot 3 and
            // becomes "Completed Slot 3" once it has ended.
            if (this.text.indexOf("Slot") >= 0)
            {
                byte slotIndex = (byte)Integer.parseInt(this.text.substring(this.text.length() - 1, this.text.length()));
                if (GameScreen.instance.isSlotEnded(slotIndex))
                {
                    this.text = "Completed " + this.text;
                }
            }
            break;
        }
        case 20:
        {
            this.value = stream.readInt();
            break;
        }
        case 21:
        {
            this.text = GameUtil.decodeText(stream, null).toString();
            stream.readByte();
            stream.readShort();
            break;
        }
        case 22:
        {
            this.value = stream.readByte();
            break;
        }
        case 23:
        {
            this.value = stream.readByte();
            this.text = GameUtil.decodeText(stream, null).toString();
            this.subtext = GameUtil.decodeText(stream, null).toString();
            break;
        }
        case 24:
        case 25:
        {
            this.value = stream.readByte();
            this.flagValue = stream.readBoolean();
            break;
        }
        case 27:
        {
            this.value = stream.readByte();
            this.text = GameUtil.decodeText(stream, null).toString();
            break;
        }
        }
        
	}

	public static final Objective create(final Slot slot, final short[] typeStarts, final int baseOffset, final int entryOffset)
	{
		int entryType = 0;
		((ByteStream)slot.data).seek(baseOffset + entryOffset);
		// the type is the number of type start offsets the entry lies at or past
		while (entryType < 28 && entryOffset >= typeStarts[entryType])
		{
			entryType++;
		}
		return new Objective((ByteStream)slot.data, entryType, (short)entryOffset);
    }

}
