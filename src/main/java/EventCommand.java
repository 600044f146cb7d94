/**
 * Holds one parsed event command. The meaning of each group of fields depends on kind, and the
 * number above each group is the kind that fills it.
 */
public final class EventCommand 
{
    private short nextId; 
    
    public int kind;
    
    private short[] conditionIds;
    
    //0   
    short[] shortParams;
    
    //0
    private static byte[] byteParams;
    private static int byteParamCount;
    
    //1
    public static byte bgmId;
    public static byte bgmVolume;
    public static String bgmFile;
    
    //2
    public byte speakerType;
    public String text;
    public short[] choiceIds;
    public short startX;
    public short startY;
    
    //6
    boolean flag;
    
    //4
    short waitTime;

    //3
    short switchId;
    byte switchMode;
    short switchValue;
    boolean switchExpected;
    
    //5 
    byte moveType;
    short moveX;
    short moveY;
    short moveSpeed;
    byte moveRepeat;
    byte moveFrames;
    boolean moveSkip; 
    
    //7
    byte animType;
    byte animDirection;
    byte animSpeed;
    short animX;
    short animY;
    byte animLoops;
    boolean animWait;
    boolean animSkip;

    //9 
    byte messageType;
    String messageTitle;
    short messageWait;

    //11
    short tileX;
    short tileY;
    boolean tileFlag;
    byte tileLayer;
    
    //12 
    byte shadowLevel;
    
    //13
    byte weatherLevel;
   
    //8
    String extraText;
    
    //15
    private byte battleType;
    
    //17
    int particleLevel;
    
    static int pendingCount;
    static int frameCount;
    
    /**
     * Reads from the stream held in the slot, so the stream position moves forward by exactly the
     * fields of this kind. An unknown kind reads only the condition list.
     */
    EventCommand(int kind, Slot data, short nextID)
    {
        ByteStream byteSteam = (ByteStream) data.data;
        
        this.kind = kind;
        this.nextId = nextID;
        
        // The length is a signed byte. A value above 127 reads as negative, and new short[len]
        // then throws.
        byte len = byteSteam.readByte();
        
        if (len != 0) 
        {
            conditionIds = new short[len];
            
            for (int i = 0; i < len; i++) 
            {
                conditionIds[i] = byteSteam.readShort();
            }
        }
        
        switch (this.kind) 
        {
            case 0: 
            {
                // The three texts and the following byte are read only to move the stream forward
                // past them.
                GameUtil.decodeText(byteSteam, null).toString();
                GameUtil.decodeText(byteSteam, null).toString();
                GameUtil.decodeText(byteSteam, null).toString();
                byteSteam.readByte();

                if ((len = byteSteam.readByte()) > 0) 
                {
                    shortParams = new short[len];

                    for (int i = 0; i < len; i++) 
                    {
                        shortParams[i] = byteSteam.readShort();
                    }
                }

                // The count is also negative for a byte above 127, and the array allocation then
                // throws.
                byteParams = new byte[byteParamCount = byteSteam.readByte()];
                
                if (byteParamCount > 0) 
                {
                    for (int i = 0; i < byteParamCount; i++) 
                    {
                        byteParams[i] = byteSteam.readByte();
                    }
                }
                break;
            }
            case 1: {
                bgmId = byteSteam.readByte(); 
                bgmVolume = byteSteam.readByte();
                bgmFile = expandText(GameUtil.decodeText(byteSteam, null).toString(), true);
                break;
            }
            case 2: 
            {
                speakerType = byteSteam.readByte();
                
                text = expandText(GameUtil.decodeText(byteSteam, null).toString(), true);
                
                if ((len = byteSteam.readByte()) > 0) 
                {
                    choiceIds = new short[len];
                    for (int i = 0; i < len; i++) 
                    {
                        choiceIds[i] = byteSteam.readShort();
                    }
                }
                startX = byteSteam.readShort(); 
                startY = byteSteam.readShort();
                break;
            }
            case 3: 
            {
                switchId = byteSteam.readShort();
                switchValue = byteSteam.readShort();
                switchMode = byteSteam.readByte();
                switchExpected = byteSteam.readBoolean();
                
                break;
            }
            case 4: 
            {
                waitTime = byteSteam.readShort();
                break;
            }
            case 5: 
            {
                moveType = byteSteam.readByte();
                moveX = byteSteam.readShort();
                moveY = byteSteam.readShort();
                moveSpeed = byteSteam.readShort();
                moveRepeat = byteSteam.readByte();
                moveFrames = byteSteam.readByte();
                moveSkip = byteSteam.readBoolean();
                break;
            }
            case 6: 
            {
                flag = byteSteam.readBoolean();
                break;
            }
            case 7: 
            {
                animType = byteSteam.readByte();
                animDirection = byteSteam.readByte();
                animSpeed = byteSteam.readByte();
                animX = (short) byteSteam.readShort();
                animY = (short) byteSteam.readShort();
                animLoops = byteSteam.readByte();
                animWait = byteSteam.readBoolean();
                animSkip = byteSteam.readBoolean();
                break;
            }
            case 8: 
            {
                extraText = expandText(GameUtil.decodeText(byteSteam, null).toString(), true);
                GameController.instance.dirty = true;
                break;
            }
            case 9: 
            {
                messageType = byteSteam.readByte();
                messageTitle = expandText(GameUtil.decodeText(byteSteam, null).toString(), false);
                messageWait = byteSteam.readShort();
                break;
            }
            case 10: 
            {
                // parameters are read but not kept
                byteSteam.readByte();
                byteSteam.readShort();
                byteSteam.readShort();
                byteSteam.readByte();
                break;
            }
            case 11: 
            {
                tileX = (short) byteSteam.readShort();
                tileY = (short) byteSteam.readShort();
                tileFlag = byteSteam.readBoolean();
                tileLayer    = byteSteam.readByte();
                
                break;
            }
            case 12: 
            {
                shadowLevel = byteSteam.readByte();
                break;
            }
            case 13: 
            {
                weatherLevel = byteSteam.readByte();
                break;
            }
            case 15: 
            {
                battleType = byteSteam.readByte();
                break;
            }
            case 16: 
            {
                // Kind 16 reads a second condition list that replaces the one read at the top.
                len = byteSteam.readByte();
                if (len != 0) 
                {
                    conditionIds = new short[len];
                    for (int i = 0; i < len; i++) 
                    {
                        conditionIds[i] = byteSteam.readShort();
                    }
                    break;
                }
                break;
            }
            case 17: 
            {
                // The byte is read whether music is enabled or not; only its track is preloaded
                // when music is enabled.
                particleLevel = byteSteam.readByte();
                if (MusicPlayer.musicEnabled) 
                {
                    Painter.updateSlots(1 << particleLevel);
                }
                break;
            }
            default: 
            {
                break;
            }
        }
        
        
    }
    
    /**
     * Replaces each placeholder in turn. Every token is three characters long, so text resumes at
     * index+3.
     */
    public static String expandText(String text, boolean flag) 
    {
        String replacement;
        int index;
        // Each loop runs until no token is left, so a replacement that itself contains the token
        // would never end.
        while ((index = text.indexOf("$JD")) != -1) 
        {
            String prefix = text.substring(0, index);
            replacement = Painter.getLabelText((byte) 1, flag);
            text = new StringBuffer().append(prefix).append(replacement).append(text.substring(index + 3, text.length())).toString();
        }
        while ((index = text.indexOf("$TP")) != -1) 
        {
            String prefix = text.substring(0, index);
            replacement = Painter.getLabelText(Painter.readSelectedByte(), flag);
            text = new StringBuffer().append(prefix).append(replacement).append(text.substring(index + 3, text.length())).toString();
        }
        while ((index = text.indexOf("$F")) != -1) 
        {
            String prefix = text.substring(0, index);
            // The digit after $F selects an index, with '1' giving 0. $F at the very end of the
            // text throws because there is no character after it.
            replacement = Painter.getLabelText(Painter.getSlotValue((byte) (text.charAt(index + 2) - 49)), flag);
            text = new StringBuffer().append(prefix).append(replacement).append(text.substring(index + 3, text.length())).toString();
        }
        while ((index = text.indexOf("$GN")) != -1) 
        {
            String prefix = text.substring(0, index);
            String value = GameUtil.midlet.getAppProperty("MIDlet-Name");
            
            // Falls back to a fixed text when the application descriptor lacks the property.
            if (value == null) 
            {
                value = "Undefined";
            }
            
            text = new StringBuffer().append(prefix).append(value).append(text.substring(index + 3, text.length())).toString();
        }
        
        while ((index = text.indexOf("$GV")) != -1) 
        {
            String prefix = text.substring(0, index);
            String value = GameUtil.midlet.getAppProperty("MIDlet-Version");
            
            if (value == null) 
            {
                value = "0.0.0";
            }
            
            text = new StringBuffer().append(prefix).append(value).append(text.substring(index + 3, text.length())).toString();
        }
        return text;
    }
    
    /**
     * Returns the next id of the first condition that passes, or -1 when none pass or there are no
     * conditions.
     */
    final short resolveCondition() 
    {
        short result;
        EventCommand cmd;
        if (conditionIds != null)
        {
            for (int i = 0; i < conditionIds.length; i++) 
            {
                switch ((cmd = GameController.instance.buildNode(conditionIds[i])).kind) 
                {
                    case 3: 
                    {
                        // A switch condition fails only in mode 1 when the bit differs from the
                        // expected value. Any other mode always passes.
                        result = (cmd.switchMode == 1 
                                && GameController.instance.checkBit(cmd.switchId, (byte) cmd.switchValue) 
                                != cmd.switchExpected) 
                             ? -1 
                             : cmd.nextId; 
                        break;
                    }
                    case 15: 
                    {
                        byte trueCount;
                        byte falseCount;
                        trueCount = falseCount = 0;
                        
                        byte[] battleFlagIds = null;
                        
                        switch (cmd.battleType) 
                        {
                            case 0:
                                // Only battle type 0 has a flag list. Any other type counts 0
                                // against 0 and therefore fails.
                                battleFlagIds = new byte[] 
                                { 60, 68, 69, 70 };
                                break;
                        }
                        
                        if (battleFlagIds != null) {
                            for (byte j = 0; j < battleFlagIds.length; j++) {
                                if (GameController.instance.checkBit((short) 1, battleFlagIds[j])) {
                                    trueCount++;
                                } else {
                                    falseCount++;
                                }
                            }

                        }
                        
                        // The condition needs strictly more set flags than clear ones, so 2 out of
                        // 4 fails.
                        result = (falseCount >= trueCount) 
                                ? -1 
                                : cmd.nextId;
                        
                        break;
                    }
                    // any other kind returns its value
                    default: 
                    {
                        result = cmd.nextId;
                    }
                }
                // A next id of -1 on a passing command is treated as a failure, and the search
                // moves on to the next condition.
                if (result != -1) 
                {
                    return result;
                }
            }
        }
        return -1;
    }
}
