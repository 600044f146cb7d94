/**
 * Decodes one scripted command from a byte stream and evaluates condition lists that point at
 * other commands. The constructor reads an optional list of condition node ids, then a block whose
 * layout depends on kind, and fills only that kind's fields. Text blocks go through expandText,
 * which replaces inline tokens with game labels and app properties. Later, resolveCondition walks
 * the condition ids, gets each referenced command from GameController, and returns the node id of
 * the first one that passes. Some kind 0 and kind 1 fields are static, so the latest command of
 * that kind overwrites them for every instance.
 */
public final class EventCommand 
{
    /**
     * Id supplied by the caller; resolveCondition returns it when this command is used as a
     * condition and passes.
     */
    private short nodeId; 
    
    /**
     * Selects which block the constructor reads and which field group holds the result; kind 14
     * and kinds above 17 read nothing past the condition list.
     */
    public int kind;
    
    /**
     * Node ids that resolveCondition checks in order; stays null when the count byte is zero, and
     * kind 16 can replace it with a second list.
     */
    private short[] conditionIds;
    
    //0   
    short[] shortParams;
    
    //0
    private static byte[] byteParams;
    /**
     * byteParams and this count are static, so each kind 0 command replaces them for every
     * instance.
     */
    private static int byteParamCount;
    
    //1
    public static byte speakerId;
    /**
     * Like speakerId, static: the last kind 1 command decoded sets these for every instance.
     */
    public static byte speakerFrame;
    public static String speech;
    
    //2
    public byte speakerType;
    public String text;
    public short[] choiceIds;
    public short statABonus;
    public short statBBonus;
    
    //6
    boolean startsMatch;
    
    //4
    short sceneMode;

    //3
    short switchId;
    byte switchMode;
    short switchValue;
    boolean switchExpected;
    
    //5 
    byte moveType;
    short moveX;
    short moveY;
    short moveLayer;
    byte moveSeconds;
    byte moveColor;
    boolean moveWait; 
    
    //7
    byte objectId;
    byte objectFrame;
    byte objectFacing;
    short objectX;
    short objectY;
    byte objectLayer;
    boolean animWait;
    boolean animSkip;

    //9 
    byte messageType;
    String messageTitle;
    short messageWait;

    //11
    short scrollX;
    short scrollY;
    boolean scrollJump;
    byte scrollAnchor;
    
    //12 
    byte awaitedMode;
    
    //13
    byte spriteId;
   
    //8
    String extraText;
    
    //15
    private byte battleType;
    
    //17
    int trackSlot;
    
    static int savedPopupTop;
    static int savedPopupHeight;
    
    /**
     * Reads from the ByteStream held in script.data, so the stream must be positioned at the start
     * of this command; every read below must match the script layout exactly, since one mismatch
     * shifts all later reads.
     */
    EventCommand(int kind, Slot script, short id)
    {
        ByteStream stream = (ByteStream) script.data;
        
        this.kind = kind;
        this.nodeId = id;
        
        // Condition count, read as a signed byte; zero leaves conditionIds null, and a byte of 128
        // or more reads as negative, so the allocation throws NegativeArraySizeException.
        byte len = stream.readByte();
        
        if (len != 0) 
        {
            conditionIds = new short[len];
            
            for (int i = 0; i < len; i++) 
            {
                conditionIds[i] = stream.readShort();
            }
        }
        
        switch (this.kind) 
        {
            case 0: 
            {
                // Three text blocks and one byte are decoded only to move the stream past them;
                // their values are dropped.
                GameUtil.decodeText(stream, null).toString();
                GameUtil.decodeText(stream, null).toString();
                GameUtil.decodeText(stream, null).toString();
                stream.readByte();

                // Unlike the condition count, a zero or negative count here just leaves
                // shortParams null.
                if ((len = stream.readByte()) > 0) 
                {
                    shortParams = new short[len];

                    for (int i = 0; i < len; i++) 
                    {
                        shortParams[i] = stream.readShort();
                    }
                }

                // The count is stored and used as the array length in one step; zero gives an
                // empty array rather than null.
                byteParams = new byte[byteParamCount = stream.readByte()];
                
                if (byteParamCount > 0) 
                {
                    for (int i = 0; i < byteParamCount; i++) 
                    {
                        byteParams[i] = stream.readByte();
                    }
                }
                break;
            }
            case 1: {
                speakerId = stream.readByte(); 
                speakerFrame = stream.readByte();
                // Text is expanded once, at decode time, so the tokens reflect game state when the
                // command is built, not when the line is shown.
                speech = expandText(GameUtil.decodeText(stream, null).toString(), true);
                break;
            }
            case 2: 
            {
                speakerType = stream.readByte();
                
                text = expandText(GameUtil.decodeText(stream, null).toString(), true);
                
                // choiceIds stays null when the count is zero or negative.
                if ((len = stream.readByte()) > 0) 
                {
                    choiceIds = new short[len];
                    for (int i = 0; i < len; i++) 
                    {
                        choiceIds[i] = stream.readShort();
                    }
                }
                // The two bonus shorts follow the choice list in the stream.
                statABonus = stream.readShort(); 
                statBBonus = stream.readShort();
                break;
            }
            case 3: 
            {
                // The stream order is id, value, mode, then expected flag; resolveCondition tests
                // the bit only when switchMode is 1.
                switchId = stream.readShort();
                switchValue = stream.readShort();
                switchMode = stream.readByte();
                switchExpected = stream.readBoolean();
                
                break;
            }
            case 4: 
            {
                sceneMode = stream.readShort();
                break;
            }
            case 5: 
            {
                moveType = stream.readByte();
                moveX = stream.readShort();
                moveY = stream.readShort();
                moveLayer = stream.readShort();
                moveSeconds = stream.readByte();
                moveColor = stream.readByte();
                moveWait = stream.readBoolean();
                break;
            }
            case 6: 
            {
                startsMatch = stream.readBoolean();
                break;
            }
            case 7: 
            {
                objectId = stream.readByte();
                objectFrame = stream.readByte();
                objectFacing = stream.readByte();
                objectX = stream.readShort();
                objectY = stream.readShort();
                objectLayer = stream.readByte();
                animWait = stream.readBoolean();
                animSkip = stream.readBoolean();
                break;
            }
            case 8: 
            {
                extraText = expandText(GameUtil.decodeText(stream, null).toString(), true);
                // Decoding this kind also sets the controller's dirty flag as a side effect.
                GameController.instance.dirty = true;
                break;
            }
            case 9: 
            {
                messageType = stream.readByte();
                // Titles pass false to getLabelText, where the other text kinds pass true.
                messageTitle = expandText(GameUtil.decodeText(stream, null).toString(), false);
                messageWait = stream.readShort();
                break;
            }
            case 10: 
            {
                // parameters are read but not kept
                stream.readByte();
                stream.readShort();
                stream.readShort();
                stream.readByte();
                break;
            }
            case 11: 
            {
                scrollX = stream.readShort();
                scrollY = stream.readShort();
                scrollJump = stream.readBoolean();
                scrollAnchor    = stream.readByte();
                
                break;
            }
            case 12: 
            {
                awaitedMode = stream.readByte();
                break;
            }
            case 13: 
            {
                spriteId = stream.readByte();
                break;
            }
            case 15: 
            {
                battleType = stream.readByte();
                break;
            }
            case 16: 
            {
                // A second condition list that replaces the one read at the start; a zero count
                // keeps the earlier list.
                len = stream.readByte();
                if (len != 0) 
                {
                    conditionIds = new short[len];
                    for (int i = 0; i < len; i++) 
                    {
                        conditionIds[i] = stream.readShort();
                    }
                    break;
                }
                break;
            }
            case 17: 
            {
                // The byte is read whether music is enabled or not; only its track is preloaded
                // when music is enabled.
                trackSlot = stream.readByte();
                if (MusicPlayer.musicEnabled) 
                {
                    // 1 << trackSlot turns the slot into a one-bit mask, e.g. slot 3 gives 8.
                    Painter.updateTracks(1 << trackSlot);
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
     * After every substitution the search restarts from the start of the string, so every
     * occurrence is replaced, and a token produced by a replacement is also expanded while its own
     * loop is still running. Tokens are handled in a fixed order: $JD, $TP, $F, $GN, then $GV. The
     * flag is only passed on to Painter.getLabelText.
     */
    public static String expandText(String text, boolean flag) 
    {
        String replacement;
        int index;
        while ((index = text.indexOf("$JD")) != -1) 
        {
            String prefix = text.substring(0, index);
            replacement = Painter.getLabelText((byte) 1, flag);
            // Each token is three characters long, so the text resumes at index + 3.
            text = new StringBuffer().append(prefix).append(replacement).append(text.substring(index + 3, text.length())).toString();
        }
        while ((index = text.indexOf("$TP")) != -1) 
        {
            String prefix = text.substring(0, index);
            // The label index comes from Painter.readSelectedByte at the moment of expansion.
            replacement = Painter.getLabelText(Painter.readSelectedByte(), flag);
            text = new StringBuffer().append(prefix).append(replacement).append(text.substring(index + 3, text.length())).toString();
        }
        while ((index = text.indexOf("$F")) != -1) 
        {
            String prefix = text.substring(0, index);
            // The character after $F is a digit, and subtracting 49, the code of '1', gives a
            // zero-based slot: $F1 reads slot 0 and $F3 reads slot 2. The digit is removed
            // together with the token.
            replacement = Painter.getLabelText(Painter.getSlotValue((byte) (text.charAt(index + 2) - 49)), flag);
            text = new StringBuffer().append(prefix).append(replacement).append(text.substring(index + 3, text.length())).toString();
        }
        while ((index = text.indexOf("$GN")) != -1) 
        {
            String prefix = text.substring(0, index);
            // MIDlet.getAppProperty reads the application descriptor or manifest; a missing name
            // becomes Undefined.
            String value = GameUtil.midlet.getAppProperty("MIDlet-Name");
            
            if (value == null) 
            {
                value = "Undefined";
            }
            
            text = new StringBuffer().append(prefix).append(value).append(text.substring(index + 3, text.length())).toString();
        }
        
        while ((index = text.indexOf("$GV")) != -1) 
        {
            String prefix = text.substring(0, index);
            // Same lookup for MIDlet-Version, with 0.0.0 as the fallback.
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
     * Returns the node id of the first condition command that passes, or -1 when none passes or
     * there are no conditions; each id is turned into a command through GameController.buildNode.
     */
    final short resolveCondition() 
    {
        short result;
        EventCommand condition;
        if (conditionIds != null)
        {
            for (int i = 0; i < conditionIds.length; i++) 
            {
                switch ((condition = GameController.instance.buildNode(conditionIds[i])).kind) 
                {
                    case 3: 
                    {
                        // A switch condition fails only when switchMode is 1 and the bit found at
                        // switchValue differs from switchExpected; any other mode passes without a
                        // check, so mode 0 returns nodeId.
                        result = (condition.switchMode == 1 
                                && GameController.instance.checkBit(condition.switchId, (byte) condition.switchValue) 
                                != condition.switchExpected) 
                             ? -1 
                             : condition.nodeId; 
                        break;
                    }
                    case 15: 
                    {
                        byte trueCount;
                        byte falseCount;
                        trueCount = falseCount = 0;
                        
                        byte[] battleFlagIds = null;
                        
                        // Only battleType 0 has a flag list; any other type leaves it null, both
                        // counts stay 0, and the 0 >= 0 test makes the condition fail.
                        switch (condition.battleType) 
                        {
                            case 0:
                                battleFlagIds = new byte[] 
                                { 60, 68, 69, 70 };
                                break;
                        }
                        
                        if (battleFlagIds != null) {
                            for (byte j = 0; j < battleFlagIds.length; j++) {
                                // Each listed flag is tested with checkBit using 1 as its first
                                // argument.
                                if (GameController.instance.checkBit((short) 1, battleFlagIds[j])) {
                                    trueCount++;
                                } else {
                                    falseCount++;
                                }
                            }

                        }
                        
                        // Passes only on a strict majority of set flags: 3 set and 1 clear passes,
                        // while a 2 to 2 tie fails.
                        result = (falseCount >= trueCount) 
                                ? -1 
                                : condition.nodeId;
                        
                        break;
                    }
                    // any other kind returns its node id
                    default: 
                    {
                        result = condition.nodeId;
                    }
                }
                // A node id of -1 on a passing command is treated as a failure, and the search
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
