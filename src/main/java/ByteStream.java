/*
 * Wraps a window [start, end) of a byte array with a cursor for big-endian reads and writes, and
 * loads such arrays from JAR resources or a record store. seek and getPosition work relative to
 * start, while position indexes data directly. ResourceCache opens many windows over one pack
 * array by moving start, and the record store helpers keep a one-byte additive checksum in the
 * last byte of a saved buffer.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class ByteStream {
    int end;
    public int position;
    byte[] data;
    int start;

    public ByteStream(byte[] data, int start, int end) {
        this.data = data;
        this.start = start;
        this.end = end;
        this.position = this.start;
    }

    public ByteStream(String resourceName) {
        byte[] contents = null;

        try {
            // A missing or unreadable resource gives an empty stream; a read error part way keeps
            // the bytes read so far.
            InputStream input = GameUtil.midlet.getClass().getResourceAsStream("/" + resourceName);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream(1024);

            try {
                int read;
                while((read = input.read(buffer)) >= 1) {
                    output.write(buffer, 0, read);
                }
            } catch (Exception readError) {
            }

            contents = output.toByteArray();
            input.close();
        } catch (Exception error) {
            contents = new byte[0];
        }

        this.data = contents;
        this.start = 0;
        this.end = this.data.length;
    }

    public ByteStream(int size) {
        this.data = new byte[size];
        this.start = 0;
        this.end = this.data.length;
        this.position = 0;
    }

    private ByteStream(byte[] data) {
        this.data = data;
        this.start = 0;
        this.end = this.data.length;
        this.position = 0;
    }

    public ByteStream(ByteStream source, int length) {
        this.data = new byte[length];
        this.start = 0;
        this.position = 0;
        this.end = length;
        // Copies from the source's start, not its position, into an array of its own.
        System.arraycopy(source.data, source.start, this.data, 0, length);
    }

    public final byte[] toArray() {
        // The backing array itself is returned only when the cursor is at 0 and the window ends at
        // the array's end; otherwise the bytes from position to end are copied.
        if (this.position == 0 && this.end == this.data.length) {
            return this.data;
        } else {
            byte[] copy = new byte[this.end - this.position];
            System.arraycopy(this.data, this.position, copy, 0, this.end - this.position);
            return copy;
        }
    }

    public final int getLength() {
        return this.end - this.start;
    }

    public final void seek(int offset) {
        // Clamps to the window: with start 100 and end 150, seek(60) leaves position at 150 and
        // seek(-5) at 100.
        this.position = this.start + offset;
        if (this.position < this.start) {
            this.position = this.start;
        }

        if (this.position > this.end) {
            this.position = this.end;
        }

    }

    public final int getPosition() {
        return this.position - this.start;
    }

    public final void writeByte(int value) {
        // Writes are limited only by the array length, not by end.
        this.data[this.position++] = (byte)value;
    }

    public final void writeShort(short value) {
        this.writeByte(value >> 8);
        this.writeByte(value);
    }

    public final void writeInt(int value) {
        this.writeByte(value >> 24);
        this.writeByte(value >> 16);
        this.writeByte(value >> 8);
        this.writeByte(value);
    }

    public final void writeBytes(byte[] bytes, int length) {
        System.arraycopy(bytes, 0, this.data, this.position, length);
        this.position += length;
    }

    public final byte readByte() {
        return this.data[this.position++];
    }

    public final short readShort() {
        // The high byte keeps its sign: bytes 0xFF 0x10 give -240 here but 65296 from
        // readUnsignedShort.
        return (short)(this.readByte() << 8 | this.readByte() & 255);
    }

    public final int readUnsignedShort() {
        return this.readByte() << 8 & 0xFF00 | this.readByte() & 255;
    }

    public final int readInt() {
        // The lower three bytes are masked so their sign bits do not spread into the higher ones.
        return this.readByte() << 24 | this.readByte() << 16 & 0xFF0000 | this.readByte() << 8 & 0xFF00 | this.readByte() & 255;
    }

    public final boolean readBoolean() {
        // Reading past the window gives false instead of throwing.
        if (this.position >= this.end) {
            return false;
        } else {
            return this.data[this.position++] != 0;
        }
    }

    public final void readBytes(byte[] target, int length) {
        for(int index = 0; index < length; ++index) {
            target[index] = this.readByte();
        }

    }

    public final String readString() {
        int begin = this.position;

        // Stops after a zero byte and leaves the cursor past it; the string, decoded with the
        // platform default encoding, excludes that byte.
        while(this.position < this.end && this.data[this.position++] != 0) {
        }

        return new String(this.data, begin, this.position - begin - 1);
    }

    public final byte[] subBytes(int offset, int length) {
        // Offset is relative to start; a length of 0 means the whole window, as in ResourceCache's
        // subBytes(0, 0).
        if (length == 0) {
            length = this.end - this.start;
        }

        byte[] copy = new byte[length];
        System.arraycopy(this.data, offset + this.start, copy, 0, length);
        return copy;
    }

    private byte checksum(byte seed) {
        // Adds every byte from index 0 of data up to the one before end onto the seed, wrapping
        // within a byte.
        for(int index = this.end - 2; index >= 0; --index) {
            seed += this.data[index];
        }

        return seed;
    }

    public final void writeChecksum(byte seed) {
        // The caller must keep the window's last byte free for the checksum.
        this.data[this.end - 1] = this.checksum(seed);
    }

    public final boolean saveToRecordStore(String name) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception openError) {
            return false;
        }

        try {
            // Record 1 is replaced once any record ID has been issued, otherwise addRecord creates
            // it; only data[0..end) is saved.
            if (store.getNextRecordID() > 1) {
                store.setRecord(1, this.data, 0, this.end);
            } else {
                store.addRecord(this.data, 0, this.end);
            }
        } catch (Exception writeError) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeError) {
            }

            return false;
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }

            return true;
        } catch (Exception closeError) {
            return false;
        }
    }

    public static ByteStream loadFromRecordStore(String name, int expectedLength, byte seed) {
        RecordStore store = null;
        byte[] record = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            record = store.getRecord(1);
            store.closeRecordStore();

            // Null results cover a missing store or record, a length differing from a positive
            // expectedLength, and a last byte that does not match the checksum of the rest.
            if (record != null && (expectedLength <= 0 || record.length == expectedLength)) {
                ByteStream stream = new ByteStream(record);
                return stream.data[stream.end - 1] != stream.checksum(seed) ? null : stream;
            } else {
                return null;
            }
        } catch (Exception error) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeError) {
            }

            return null;
        }
    }
}
