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

	private Objective(final ByteStream r, final int type, final short entryOffset)
	{
		this.type = type;
		byte paramCount = r.readByte();
		this.params = new short[paramCount];
		for (int i = 0; i < paramCount; i++)
		{
			this.params[i] = r.readShort();
        }
        switch (this.type)
        {
        case 6:
        {
            this.flagValue = r.readBoolean();
            break;
        }
        case 18:
        case 19:
        case 26:
        {
            this.text = GameUtil.decodeText(r, null).toString();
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
            this.value = r.readInt();
            break;
        }
        case 21:
        {
            this.text = GameUtil.decodeText(r, null).toString();
            r.readByte();
            r.readShort();
            break;
        }
        case 22:
        {
            this.value = r.readByte();
            break;
        }
        case 23:
        {
            this.value = r.readByte();
            this.text = GameUtil.decodeText(r, null).toString();
            this.subtext = GameUtil.decodeText(r, null).toString();
            break;
        }
        case 24:
        case 25:
        {
            this.value = r.readByte();
            this.flagValue = r.readBoolean();
            break;
        }
        case 27:
        {
            this.value = r.readByte();
            this.text = GameUtil.decodeText(r, null).toString();
            break;
        }
        }
        
	}

	public static final Objective create(final Slot slot, final short[] typeStarts, final int baseOffset, final int entryOffset)
	{
		int i = 0;
		((ByteStream)slot.data).seek(baseOffset + entryOffset);
		// the type is the number of type start offsets the entry lies at or past
		while (i < 28 && entryOffset >= typeStarts[i])
		{
			i++;
		}
		return new Objective((ByteStream)slot.data, i, (short)entryOffset);
    }

}
