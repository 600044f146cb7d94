/**
 * Holds one bank of part-based animation data read from a ByteStream and registers it in a static
 * table by its bank id; while shared step tables are still empty, the constructor loads them too.
 * An animated object is a 13-short array from newState: position in 0-1, layer shift 2, sequence
 * 3, frame 4, ticks left 5, bank 6, step 7, timing position 8, id 9, flag bits 10, queued sequence
 * 11 and cache slot 12. advanceFrame and advancePair count ticks through a sequence's steps, and
 * stepSequence lets one state's step drive a second state. Drawing sorts frame parts into a static
 * layer buffer, paints it bottom layer first and clears it, so initBuffers must run before any
 * drawing.
 */
public final class Tilemap {

    private short sequenceCount;
    private short entryCount;
    private short dataSize;
    private byte layerCount;
    private byte bankId;
    /**
     * Per frame: a part count byte, then four bytes per part. The first byte holds the layer in
     * bits 3-7 and the flip index in bits 0-2; x, y and an entryData record number follow.
     */
    private byte[] frameData;
    /**
     * Start of each frame within frameData.
     */
    private short[] frameOffsets;
    /**
     * Five bytes per image region: an index into the cache slot, then x, y, width and height.
     */
    private byte[] entryData;
    /**
     * Two bytes per step: the duration, then a flag byte whose low four bits select events and
     * whose high four bits give the other state's layer shift plus 4.
     */
    private byte[] timings;
    /**
     * Start of each sequence in timings, with one extra entry marking the end of the last one.
     */
    public short[] offsets;
    /**
     * Up to eight slots of loaded images, each filled by loadTable and chosen by a state's slot
     * number.
     */
    public Slot[][] cache;
    /**
     * Transform codes passed to Renderer, indexed by a part's flip index; the second eight are
     * used for mirrored states.
     */
    private int[] flipMap;
    private static short tableSize;
    /**
     * For each step, the index in pointerTable of its frame number, which is followed there by
     * that step's event arguments.
     */
    private static short[] indexTable;
    private static short dataLength;
    private static short[] pointerTable;
    private static Tilemap[] banks = new Tilemap[16];
    /**
     * Layer rows, each a count plus (state id, frameData position) pairs, filled by scanEntries
     * and emptied by clearBuffers.
     */
    private static short[] cacheBuffer;
    private static byte maxLayers;
    private static byte stride;
    private static short rowSize;
    /**
     * Event bits in a step's flag byte: 4 changes the other state's sequence, 2 seeks it, 1
     * mirrors and places it, and 8 makes the mirror the opposite of the driver's.
     */
    private static short flagSequence = 4;
    private static short flagSeek = 2;
    private static short flagMirror = 1;
    private static short flagOpposite = 8;
    /**
     * Source of state ids, which tell drawSprites which of two states a buffered part belongs to.
     */
    private static short nextId;
    private static short[] scratchA;
    private static short[] scratchB;

    public Tilemap(ByteStream reader) {
        flipMap = new int[]{0, 2, 1, 3, 5, 4, 7, 6, 2, 0, 3, 1, 4, 5, 6, 7};
        sequenceCount = 0;
        entryCount = 0;
        dataSize = 0;
        layerCount = 0;
        bankId = 0;
        cache = new Slot[8][];
        bankId = reader.readByte();
        short tableKey = reader.readShort();
        layerCount = reader.readByte();
        cache = new Slot[8][];
        // Each layer record is two shorts and is skipped.
        for (int k = 0; k < layerCount; k++) {
            reader.readShort();
            reader.readShort();
        }
        banks[bankId] = this;
        // Shared tables are loaded only while tableSize is still 0.
        if (tableSize == 0) {
            initTables(tableKey);
        }
        dataSize = reader.readShort();
        entryData = new byte[dataSize * 5];
        int entryBytes = dataSize * 5;
        for (int idx = 0; idx < entryBytes; idx++) {
            entryData[idx] = reader.readByte();
        }
        entryCount = reader.readShort();
        frameData = new byte[reader.readInt()];
        frameOffsets = new short[entryCount];
        short pos = 0;
        // Each frame is copied as is, the count byte then 4 bytes per part, so a 2-part frame
        // takes 9 bytes.
        for (int entry = 0; entry < entryCount; entry++) {
            frameOffsets[entry] = pos;
            byte partCount = reader.readByte();
            short countPos = pos;
            pos = (short) (pos + 1);
            frameData[countPos] = partCount;
            int count = partCount << 2;
            for (int byteIndex = 0; byteIndex < count; byteIndex++) {
                short bytePos = pos;
                pos = (short) (pos + 1);
                frameData[bytePos] = reader.readByte();
            }
        }
        sequenceCount = reader.readShort();
        timings = new byte[reader.readInt() - sequenceCount];
        offsets = new short[sequenceCount + 1];
        int seq = 0;
        short tpos = 0;
        // even and odd bytes of each sequence are stored in two separate runs
        while (seq < sequenceCount) {
            offsets[seq] = tpos;
            // A sequence of 3 steps gives 6 bytes: the first run fills positions 0, 2 and 4, the
            // second run fills 1, 3 and 5, and tpos ends at 6 for the next sequence.
            int byteCount = reader.readByte() << 1;
            int evenCount = 0;
            while (evenCount < byteCount) {
                timings[tpos] = reader.readByte();
                evenCount += 2;
                tpos += 2;
            }
            short oddStart = (short) (tpos - evenCount);
            int oddCount = 1;
            short oddPos = (short) (oddStart + 1);
            while (oddCount < byteCount) {
                timings[oddPos] = reader.readByte();
                oddCount += 2;
                oddPos += 2;
            }
            tpos = (short) (oddPos - 1);
            seq++;
        }
        // Closing offset, so offsets[seq + 1] bounds every sequence, including the last.
        offsets[seq] = tpos;
    }

    /**
     * Requests all images in table as one load and keeps each result in the given cache slot; the
     * return value is what loadArray gave back.
     */
    public final Slot loadTable(int[] table, int cacheSlot) {
        Slot slot = ResourceCache.loadArray(table);
        // Results are taken from pollLoaded in request order. table.length must not exceed
        // layerCount, and cacheSlot must be 0 to 7.
        cache[cacheSlot] = new Slot[layerCount];
        for (int k = 0; k < table.length; k++) {
            cache[cacheSlot][k] = ResourceCache.pollLoaded();
        }
        return slot;
    }

    public final void clearCacheSlot(int cacheSlot) {
        cache[cacheSlot] = null;
    }

    /**
     * Drops this bank's data and all cache slots; the bank stays in the static table, so states of
     * this bank must not be drawn or stepped afterwards.
     */
    public final void releaseAll() {
        frameData = null;
        frameOffsets = null;
        entryData = null;
        timings = null;
        offsets = null;
        int i = 0;
        while (i < cache.length) {
            cache[i++] = null;
        }
    }

    /**
     * Starts a state on sequence 0, step 0 and frame 0, with the first step's duration as its tick
     * count, this bank, a fresh id and cache slot 0; position, layer shift and flags start at 0.
     */
    public final short[] newState() {
        short[] state;
        (state = new short[13])[5] = timings[offsets[0]];
        state[6] = bankId;
        state[9] = nextId;
        nextId = (short) (nextId + 1);
        state[12] = 0;
        return state;
    }

    public static void setSlot(short[] state, int slot) {
        state[12] = (short) slot;
    }

    /**
     * Adds each part of the state's current frame to the layer row it falls in.
     */
    private void scanEntries(short[] state) {
        short start = frameOffsets[state[4]];
        int count = frameData[start];
        int part = 0;
        int pos = start + 1;
        while (part < count) {
            int layer;
            // The layer is the part's own layer plus the state's shift plus 1, clamped to the
            // buffer's rows, 0 to maxLayers + 1.
            if ((layer = (frameData[pos] >> 3 & 31) + state[2] + 1) < 0) {
                layer = 0;
            } else if (layer > maxLayers + 1) {
                layer = maxLayers + 1;
            }
            int rowStart;
            // Each row of cacheBuffer is a count followed by (state id, frameData position) pairs.
            // Scanning stops at the first full row, which holds stride pairs.
            if (cacheBuffer[rowStart = rowSize * layer] >= stride) {
                return;
            }
            // The pair goes after the existing ones: with a count of 2 it fills offsets 5 and 6 of
            // the row.
            cacheBuffer[rowStart + (cacheBuffer[rowStart] << 1) + 1] = state[9];
            cacheBuffer[rowStart + (cacheBuffer[rowStart] << 1) + 2] = (short) pos;
            cacheBuffer[rowStart]++;
            part++;
            pos += 4;
        }
    }

    /**
     * Reads the step table resource: a count, that many byte offsets, then an end offset followed
     * by the pointer data.
     */
    private static void initTables(short key) {
        Slot slot = ResourceCache.loadByKey(key, 125);
        ByteStream reader;
        indexTable = new short[tableSize = (reader = (ByteStream) slot.data).readShort()];
        for (int i = 0; i < tableSize; i++) {
            // Offsets become short indexes past the header of 2 + 2*tableSize bytes: with 10
            // entries, offset 30 becomes (30 - 22) / 2 = 4.
            indexTable[i] = (short) ((reader.readShort() - ((tableSize << 1) + 2)) / 2);
        }
        short endValue = dataLength = reader.readShort();
        // pointerTable holds the shorts from the current read position up to the end offset, (end
        // - position) / 2 of them.
        pointerTable = new short[dataLength = (short) ((dataLength = (short) (endValue - reader.position)) >> 1)];
        for (int i = 0; i < dataLength; i++) {
            pointerTable[i] = reader.readShort();
        }
        // The scratch states used by computeOffset are made once.
        if (scratchA == null) {
            scratchA = new short[13];
            scratchB = new short[13];
        }
    }

    /**
     * With 16 layers and 32 pairs per row, each row is 65 shorts and the buffer holds 18 rows
     * (layers 0 to 17), 1170 shorts in all.
     */
    public static void initBuffers() {
        maxLayers = 16;
        stride = 32;
        rowSize = (short) (1 + (stride << 1));
        cacheBuffer = new short[(2 + maxLayers) * rowSize];
    }

    /**
     * Paints buffered parts row by row, so lower layers come first, and within a row in the order
     * they were added. Each part's image comes from its bank's cache slot and entryData record.
     */
    private static void drawSprites(short[] state, short[] other) {
        short id = state[9];
        int layer = 0;
        int base = 0;
        while (layer < maxLayers + 2) {
            short count = cacheBuffer[base];
            int pairIndex = 0;
            int pos = base + 1;
            while (pairIndex < count) {
                // The id picks the owning state; with other null, only the state's own parts are
                // in the buffer.
                short[] chosen = id == cacheBuffer[pos] ? state : other;
                Tilemap bank = banks[chosen[6]];
                short slot = chosen[12];
                short entry = cacheBuffer[pos + 1];
                int dataIdx = bank.frameData[entry + 3] * 5;
                int flipIdx = bank.frameData[entry] & 7;
                // Unmirrored: the part's offset is added to the state's position.
                if ((chosen[10] & 1) == 0) {
                    Renderer.drawFrameRegion(bank.cache[slot][bank.entryData[dataIdx]], bank.entryData[dataIdx + 1] & 255, bank.entryData[dataIdx + 2] & 255, bank.entryData[dataIdx + 3] & 255, bank.entryData[dataIdx + 4] & 255, bank.flipMap[flipIdx], bank.frameData[entry + 1] + chosen[0], bank.frameData[entry + 2] + chosen[1]);
                } else {
                    // Mirrored: the part uses the second half of flipMap and is placed at stateX -
                    // partX - width, where flip indexes 4 and up use the region height as the
                    // width. With stateX 100, partX 10 and width 16, it lands at 74.
                    byte drawnWidth;
                    if (flipIdx >= 4) {
                        drawnWidth = bank.entryData[dataIdx + 4];
                    } else {
                        drawnWidth = bank.entryData[dataIdx + 3];
                    }
                    Renderer.drawFrameRegion(bank.cache[slot][bank.entryData[dataIdx]], bank.entryData[dataIdx + 1] & 255, bank.entryData[dataIdx + 2] & 255, bank.entryData[dataIdx + 3] & 255, bank.entryData[dataIdx + 4] & 255, bank.flipMap[flipIdx + 8], -bank.frameData[entry + 1] + chosen[0] - drawnWidth, bank.frameData[entry + 2] + chosen[1]);
                }
                pairIndex++;
                pos += 2;
            }
            layer++;
            base += rowSize;
        }
    }

    /**
     * Both states' parts share the buffer so their layers interleave; the buffer is cleared
     * afterwards for the next draw.
     */
    public static void drawPair(short[] state, short[] other) {
        banks[state[6]].scanEntries(state);
        banks[other[6]].scanEntries(other);
        drawSprites(state, other);
        clearBuffers();
    }

    public static void drawSingle(short[] state) {
        banks[state[6]].scanEntries(state);
        drawSprites(state, null);
        clearBuffers();
    }

    /**
     * Only each row's count is reset; old pairs are overwritten before they are read again.
     */
    private static void clearBuffers() {
        int layer = 0;
        int pos = 0;
        while (layer < maxLayers + 2) {
            cacheBuffer[pos] = 0;
            layer++;
            pos += 1 + (stride << 1);
        }
    }

    /**
     * Ticks a state alone: its layer shift is reset, and it moves to the next step when its ticks
     * run out.
     */
    public static void advanceFrame(short[] state) {
        Tilemap bank = banks[state[6]];
        state[2] = 0;
        state[5]--;
        if (state[5] <= 0) {
            nextEntry(state, bank);
        }
    }

    /**
     * Ticks a state that drives another; on a step change, stepSequence applies the new step's
     * events to other and resets state's layer shift.
     */
    public static void advancePair(short[] state, short[] other) {
        Tilemap bank = banks[state[6]];
        if (--state[5] <= 0) {
            nextEntry(state, bank);
            stepSequence(state, other);
        }
    }

    /**
     * Fires the step's events only when state has just entered it, that is while its ticks still
     * equal the step's full duration. Arguments follow the step's frame number in pointerTable, in
     * order: sequence, seek steps, then mirror offsets.
     */
    public static void stepSequence(short[] state, short[] other) {
        Tilemap bank = banks[state[6]];
        state[2] = 0;
        if (state[5] == bank.timings[state[8]]) {
            int flags;
            if ((flags = bank.timings[state[8] + 1] & 15) != 0) {
                int ptr = indexTable[state[7]] + 1;
                if ((flags & flagSequence) != 0) {
                    setSequence(other, pointerTable[ptr++]);
                }
                if ((flags & flagSeek) != 0) {
                    seekFrame(other, pointerTable[ptr++]);
                }
                if ((flags & flagMirror) != 0) {
                    boolean flipped = false;
                    if ((state[10] & 1) != 0) {
                        flipped = true;
                    }
                    if ((flags & flagOpposite) != 0) {
                        setFlip(other, !flipped);
                    } else {
                        setFlip(other, flipped);
                    }
                    // Mirror offsets are stored per bank, two shorts apart. The high byte is the x
                    // offset and the low byte the y offset, both signed, and x is negated when
                    // state is mirrored.
                    int off = ptr + (state[6] << 1);
                    if (flipped) {
                        moveBy(other, null, -((byte) (pointerTable[off] >> 8)) + state[0], (byte) pointerTable[off] + state[1]);
                    } else {
                        moveBy(other, null, ((byte) (pointerTable[off] >> 8)) + state[0], (byte) pointerTable[off] + state[1]);
                    }
                }
                // The high four bits minus 4 become other's layer shift, so a flag byte of 0x61
                // gives 2.
                other[2] = (short) ((bank.timings[state[8] + 1] >> 4) - 4);
            }
            // Without a sequence or seek event, other simply moves on one step.
            if (flags == 0 || (flags & flagSequence) == 0 && (flags & flagSeek) == 0) {
                nextEntry(other, banks[other[6]]);
            }
        }
    }

    /**
     * Moves to the next two-byte step. Past the sequence end, a queued sequence (flag bit 1) takes
     * over and the queue bit is cleared; otherwise playback wraps to the sequence start. The
     * step's duration and frame are then loaded.
     */
    private static void nextEntry(short[] state, Tilemap bank) {
        state[7]++;
        short stepPos = (short) (state[8] + 2);
        state[8] = stepPos;
        if (stepPos >= bank.offsets[state[3] + 1]) {
            if ((state[10] & 2) != 0) {
                setSequence(state, state[11]);
                state[10] = (short) (state[10] ^ 2);
                return;
            }
            state[8] = bank.offsets[state[3]];
            stepPos = state[8];
            // The step index is the timing position halved, since steps are two bytes.
            state[7] = (short) (stepPos / 2);
        }
        state[5] = bank.timings[stepPos];
        state[4] = pointerTable[indexTable[state[7]]];
    }

    /**
     * Places state at x, y and shifts other by the same amount: moving state from (10, 5) to (14,
     * 5) moves other 4 to the right.
     */
    public static void moveBy(short[] state, short[] other, int x, int y) {
        if (other != null) {
            short dx = (short) (x - state[0]);
            short dy = (short) (y - state[1]);
            moveBy(other, null, other[0] + dx, other[1] + dy);
        }
        state[0] = (short) x;
        state[1] = (short) y;
    }

    public static void setFlip(short[] state, boolean flip) {
        state[10] = (short) (flip ? state[10] | 1 : state[10] & -2);
    }

    public static void seekFrame(short[] state, int steps) {
        Tilemap bank;
        short seqStart = (bank = banks[state[6]]).offsets[state[3]];
        short stepPos;
        // steps counts two-byte steps from the sequence start; a request landing at or after the
        // end offset is ignored.
        if ((stepPos = (short) (seqStart + (steps << 1))) >= bank.offsets[state[3] + 1]) {
            return;
        }
        // Step index, ticks and frame are all taken from the new position, as in nextEntry.
        state[8] = stepPos;
        state[7] = (short) (stepPos / 2);
        state[5] = bank.timings[stepPos];
        state[4] = pointerTable[indexTable[state[7]]];
    }

    public static void setSequence(short[] state, int seq) {
        state[3] = (short) seq;
        seekFrame(state, 0);
    }

    /**
     * The queued sequence starts only when the current one runs past its end in nextEntry.
     */
    public static void queueSequence(short[] state, int seq) {
        state[11] = (short) seq;
        state[10] = (short) (state[10] | 2);
    }

    /**
     * Works out how far other would be moved if state started sequence seq, using scratch copies
     * so neither array changes. stepSequence fires because seekFrame leaves the ticks equal to the
     * step duration. initTables must have run, since it makes the scratch arrays.
     */
    public static void computeOffset(short[] state, short[] other, int seq, short[] result) {
        System.arraycopy(state, 0, scratchA, 0, 13);
        System.arraycopy(other, 0, scratchB, 0, 13);
        setSequence(scratchA, seq);
        seekFrame(scratchA, 0);
        stepSequence(scratchA, scratchB);
        result[0] = (short) (scratchB[0] - other[0]);
        result[1] = (short) (scratchB[1] - other[1]);
    }
}
