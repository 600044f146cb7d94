/*
 * Holds shared static state and helpers: the running MIDlet, frame timing, bit arrays, a
 * dictionary-based text decoder, a packed-byte reader and a cached property check. decodeText
 * first calls loadWords, which loads Words.dat once through ResourceCache and expands it in place,
 * then reads word letters from that cached array.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameUtil {
    public static MIDlet midlet;
    public static long frameTime = System.currentTimeMillis();
    public static int frameDelta;
    private static Slot wordsEntry;
    private static short[] groupFirstWords;
    private static short[] groupOffsets;
    private static String cheatPropertyName = "MIDlet-Cheats";
    private static String cheatEnabledValue = "Enabled";
    private static boolean cheatCheckPending = true;
    private static boolean cheatsEnabled = false;

    /**
     * Measures the time since the last call and moves frameTime forward by exactly that amount, so
     * no milliseconds are lost between frames.
     */
    public static void updateFrameTime() {
        frameDelta = (int)(System.currentTimeMillis() - frameTime);
        frameTime += frameDelta;
    }

    public static void quit() {
        // Clearing midlet makes later calls do nothing.
        if (midlet != null) {
            Display.getDisplay(midlet).setCurrent(null);
            midlet.notifyDestroyed();
            midlet = null;
        }
    }

    public static byte[] newBitArray(int bitCount) {
        // Rounds up, so 10 bits take 2 bytes, and bit 9 is byte 1, mask 2.
        return new byte[bitCount + 7 >> 3];
    }

    public static boolean getBit(byte[] bytes, int bitIndex) {
        return (bytes[bitIndex >> 3] & 1 << (bitIndex & 7)) != 0;
    }

    public static void setBit(byte[] bytes, int bitIndex, boolean bitValue) {
        int bitMask = 1 << (bitIndex & 7);
        int byteIndex = bitIndex >> 3;
        bytes[byteIndex] = (byte)(bytes[byteIndex] & ~bitMask | (bitValue ? bitMask : 0));
    }

    private static void loadWords() {
        if (wordsEntry != null) {
            return;
        }

        wordsEntry = ResourceCache.loadResource("Words.dat", 5);
        byte[] wordData = (byte[]) wordsEntry.data;
        groupFirstWords = new short[32];
        groupOffsets = new short[32];
        short wordIndex = 0;
        // Letters start after a 252-byte header holding the two 126-entry tables that decodeText
        // reads with code - 2 and code + 124.
        short sourceIndex = 252;

        // Group g holds the words of length g and ends at a zero byte. groupFirstWords[g] is the index
        // of the first word in the group, and groupOffsets[g] is where its letters start.
        for (byte group = 1; group < 32; group++) {
            groupFirstWords[group] = wordIndex;
            groupOffsets[group] = sourceIndex;
            while (true) {
                if (sourceIndex >= wordData.length) {
                    // If the data ends before a zero byte, this step cancels the increment below,
                    // so every later group starts at the end and holds no words.
                    sourceIndex--;
                    break;
                }
                if (wordData[sourceIndex] == 0) {
                    break;
                }
                wordIndex++;
                int copyEnd = sourceIndex + group;
                // A byte of 1 repeats the letter at the same place in the previous word.
                do {
                    if (wordData[sourceIndex] == 1) {
                        // For example, a three-letter word 'cat' followed by bytes 1, 1, 'r'
                        // expands the second word to 'car'.
                        wordData[sourceIndex] = wordData[sourceIndex - group];
                    }
                    sourceIndex++;
                } while (sourceIndex < copyEnd);
            }
            sourceIndex++;
        }
    }

    public static StringBuffer decodeText(ByteStream input, StringBuffer output) {
        StringBuffer text = new StringBuffer(200);
        loadWords();
        byte[] wordData = (byte[]) wordsEntry.data;

        byte code;
        // Codes 2 to 127 expand through the header tables into a code and operand; other nonzero
        // codes take the operand from the next input byte. Code 1 then emits the operand as a
        // character; any other code names a word by its low four bits and the operand, with bits 4
        // to 6 choosing case and punctuation.
        while ((code = input.readByte()) != 0) {
            byte operand = 0;
            if (code >= 2) {
                operand = wordData[code + 124];
                code = wordData[code - 2];
            } else {
                operand = input.readByte();
            }

            if (code == 1) {
                text.append((char)(operand & 255));
                continue;
            }

            int wordIndex = (code & 15) << 8 | operand & 255;
            int caseMask = code >> 4 & 7;
            int caseFlags = 12067894 >> caseMask;
            byte wordLength = 1;
            int letterMask = 1;

            // Picks the longest length whose first word index is not above wordIndex: if
            // three-letter words start at 40 and four-letter at 90, index 57 is three-letter word
            // 17, at groupOffsets[3] + 51.
            while (wordLength < 31 && wordIndex >= groupFirstWords[wordLength + 1]) {
                wordLength++;
            }

            int wordPos = groupOffsets[wordLength] + (wordIndex - groupFirstWords[wordLength]) * wordLength;

            while (wordLength > 0) {
                char letter = (char)(wordData[wordPos++] & 255);
                // Only a-z and values from 224 up are raised by 32. After the first raised letter
                // the test bit moves to 256, so later letters are raised only if that bit is set.
                if ((caseFlags & letterMask) != 0 && (letter >= 'a' && letter <= 'z' || letter >= 224)) {
                    letter = (char)(letter - 32);
                    letterMask = 256;
                }
                text.append(letter);
                wordLength--;
            }

            if (caseMask == 6) {
                text.append('.');
            }
            if (caseMask == 7) {
                text.append(',');
            }
            if ((caseFlags & 65536) != 0) {
                text.append(' ');
            }
        }

        return text;
    }

    public static byte readPackedByte(byte[] data, int elemIndex) {
        // data[0] is bits per element and data[1] where elements start; below 8 bits the field,
        // read from one byte, indexes a table at data[2]. With 2 bits, element 5 is bits 2-3 of
        // data[data[1] + 1].
        if (data[0] < 8) {
            int offset = data[1] + (elemIndex * data[0] >> 3);
            int shift = (elemIndex * data[0]) & 7;
            int val = data[offset];
            val >>= shift;
            val &= (1 << data[0]) - 1;
            return data[2 + val];
        }
        return data[data[1] + elemIndex];
    }

    public static boolean isCheatEnabled() {
        // Read once; a NullPointerException leaves the flag false.
        if (cheatCheckPending) {
            try {
                String enabledValue;
                if ((enabledValue = midlet.getAppProperty(cheatPropertyName)) != null && enabledValue.equals(cheatEnabledValue)) {
                    cheatsEnabled = true;
                }
            } catch (NullPointerException error) {
            }
            cheatCheckPending = false;
        }
        return cheatsEnabled;
    }
}
