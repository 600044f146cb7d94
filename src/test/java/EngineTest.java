import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the engine gives every job: pack records by key, the saved record, the texts. */
public class EngineTest {
    /**
     * A key is the pack number times 1024 plus the record index, so PACK + 3 is record 3 of pack
     * 30.
     */
    private static final int PACK = 30 * 1024;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // Pack 30: bytes of type 5, a type 9 redirect to record 2 read as type 5, record 2, a PNG, bytes,
        // a sprite with no images and no child labels (childCount -1).
        java.awt.image.BufferedImage png = new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Each record starts with its type byte, so this 1 marks the PNG that follows as an image.
        image.write(1);
        javax.imageio.ImageIO.write(png, "png", image);
        byte[][] records = {{5, 1, 2, 3}, {9, 5, 0, 2}, {0, 4, 5}, image.toByteArray(), {6, 8},
                {4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0}};
        // Records 6 to 129 are empty masks of type 6, but 128 is the PNG again: a record past 127.
        records = java.util.Arrays.copyOf(records, 130);
        java.util.Arrays.fill(records, 6, 130, new byte[] {6});
        records[128] = records[3];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The header is the record count, then count + 1 offsets from the file's start; the last
        // offset marks the end. Example: 130 records put record 0 at 2 + 4 * 131 = 526.
        data.writeShort(records.length);
        int offset = 2 + 4 * (records.length + 1);
        for (int i = 0; i <= records.length; ++i) {
            data.writeInt(offset);
            offset += i < records.length ? records[i].length : 0;
        }
        for (int i = 0; i < records.length; ++i) {
            data.write(records[i]);
        }
        // The pack is written next to App.class, in the directory the game's classes load from.
        FileOutputStream file = new FileOutputStream(new File(App.class.getResource("/App.class").toURI()).getParentFile() + "/30.pak");
        file.write(out.toByteArray());
        file.close();
    }

    @Test
    public void packRecordsAreFoundByKeyAndTypeByte() {
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) ResourceCache.loadByKey((short) PACK, 5).data);
        // The redirect names record 2 of the same pack, whose first byte is skipped.
        assertArrayEquals(new byte[] {4, 5}, (byte[]) ResourceCache.loadByKey((short) (PACK + 1), 5).data);
        assertEquals(3, ((Image) ResourceCache.loadByKey((short) (PACK + 3), 1).data).getWidth());
    }

    @Test
    public void aCachedRecordIsCountedAndFreedOnItsLastRelease() {
        Slot first = ResourceCache.loadByKey((short) (PACK + 4), 6);
        Slot second = ResourceCache.loadByKey((short) (PACK + 4), 6);
        // A second load of a cached key gives the same slot and adds to its count.
        assertTrue(first == second);
        ResourceCache.release(first.index);
        assertTrue(ResourceCache.findSlot(PACK + 4) != -1);
        ResourceCache.release(first.index);
        assertEquals(-1, ResourceCache.findSlot(PACK + 4));
    }

    @Test
    public void aLabelWithoutChildLabelsReleasesItsSprite() {
        assertNull(new LabelState((short) (PACK + 5)).release());
        assertEquals(-1, ResourceCache.findSlot(PACK + 5));
    }

    @Test
    public void theSavedRecordIsCheckedByLengthAndChecksum() {
        // Four bytes hold the short, the byte and the checksum byte.
        ByteStream stream = new ByteStream(4);
        stream.writeShort((short) 300);
        stream.writeByte(7);
        stream.writeChecksum((byte) 9);
        assertTrue(stream.saveToRecordStore("test"));
        // The length and the checksum seed must both match; 720 and 721 change one each and get
        // null.
        ByteStream loaded = ByteStream.loadFromRecordStore("test", 4, (byte) 9);
        assertNotNull(loaded);
        assertEquals(300, loaded.readShort());
        assertNull(ByteStream.loadFromRecordStore("test", 4, (byte) 8));
        assertNull(ByteStream.loadFromRecordStore("test", 5, (byte) 9));
        assertNull(ByteStream.loadFromRecordStore("missing", 0, (byte) 9));
    }

    private static String decode(int... codes) {
        // One zero byte follows the codes.
        byte[] bytes = new byte[codes.length + 1];
        for (int i = 0; i < codes.length; ++i) {
            bytes[i] = (byte) codes[i];
        }
        return GameUtil.decodeText(new ByteStream(bytes, 0, bytes.length), null).toString();
    }

    @Test
    public void textsDecodeLiteralCharactersAndWords() {
        // Code 1 puts the next byte as a literal character.
        assertEquals("Hi!", decode(1, 'H', 1, 'i', 1, '!'));
        // A two-byte code names a word; bits 4 to 6 choose its case and what follows it.
        String word = decode(0x80, 0);
        assertTrue(word.length() > 0 && word.equals(word.toLowerCase()));
        assertEquals(word.substring(0, 1).toUpperCase() + word.substring(1), decode(0x90, 0));
        assertEquals(word.toUpperCase(), decode(0xA0, 0));
        assertEquals(word + " ", decode(0xB0, 0));
        assertEquals(word + ".", decode(0xE0, 0));
        // One-byte codes are looked up in Words.dat's header; the menu's labels are written so.
        assertEquals("Story", Painter.loadString(8028));
    }

    @Test
    public void theLoadedQueueServesALoadAfterItRanEmpty() {
        // The first load is released, and its queued entry is polled away, so the queue is empty
        // when the second load comes.
        ResourceCache.release(ResourceCache.loadArray(new int[] {PACK + 4}).index);
        ResourceCache.pollLoaded();
        assertNull(ResourceCache.pollLoaded());
        Slot array = ResourceCache.loadArray(new int[] {PACK + 4});
        assertArrayEquals(new byte[] {8}, (byte[]) ResourceCache.pollLoaded().data);
        ResourceCache.release(array.index);
    }

    @Test
    public void aMaskedImageKeyReadsARecordPast127() {
        // The shift binds tighter than the or: record 6 of the pack, an empty mask, is the high
        // half; record 128, the PNG, is the low half.
        Slot image = ResourceCache.loadById((PACK + 6) << 16 | PACK + 128, 1);
        assertEquals(3, ((Image) image.data).getWidth());
        ResourceCache.release(image.index);
    }

    @Test
    public void theSlopeOfTwoEqualPointsIsZero() {
        assertEquals(0, MathUtil.slopeFixed(5, 7, 5, 7));
    }

    @Test
    public void anUnsignedShortKeepsItsHighBit() {
        // 0x80 as the high byte would be negative if read signed.
        assertEquals(0x8001, new ByteStream(new byte[] {(byte) 0x80, 1}, 0, 2).readUnsignedShort());
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void fontsMeasureAndDrawZeroWidthCodesAndOutlineTheirLargestGlyph() {
        // Space, a 30x30 'A' and a 4x225 'B', whose outlined grid is larger than A's; other codes have width 0.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int code = 0; code < 256; ++code) {
            // Each glyph is width, height and one more byte; codes with only a 0 get one byte and
            // no bitmap.
            int[] glyph = code == ' ' ? new int[] {3, 0, 10} : code == 'A' ? new int[] {30, 30, 0}
                    : code == 'B' ? new int[] {4, 225, 0} : new int[] {0};
            for (int i = 0; i < glyph.length; ++i) {
                data.write(glyph[i]);
            }
            // The bitmap takes width times height bits, rounded up to whole bytes: 30 by 30 and 4
            // by 225 both give 900 bits, or 113 bytes.
            for (int i = glyph.length == 3 ? glyph[0] * glyph[1] : 0; i > 0; i -= 8) {
                data.write(255);
            }
        }
        BitmapFont font = new BitmapFont(new ByteStream(data.toByteArray(), 0, data.size()));
        char[] text = "A\nB".toCharArray();
        assertEquals(0, font.getCharWidth('\n'));
        assertEquals(36, font.measureChars(text, 0, 3));
        Image image = Image.createImage(40, 250);
        Graphics previous = Renderer.setGraphics(image.getGraphics());
        // The text is drawn at x 1 and y 1 with outline on, in red.
        font.drawChars(text, 0, 3, 1, 1, true, 0xff0000);
        // B's outline, one pixel left of it, on the line below A.
        assertEquals(0xffff0000, pixel(image, 0, 100));
        Renderer.setGraphics(previous);
    }

    // Bank 15, with the game's step table 17409 (0x4401) and a 1x1 region of a red image: frame 0 has a
    // part on layer 15 at x 35 and 33 parts on layer 20 at x 0 to 32, frame 1 one part on layer 0 at
    // x 34; sequences 0 and 1 have one step of 5 and 9 ticks.
    private static Tilemap tilemap() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[] {15, 0x44, 0x01, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 2});
        // Frame data length 142: a count byte and 34 four-byte parts for frame 0, then a count
        // byte and one part for frame 1.
        data.writeInt(1 + 4 * 34 + 1 + 4);
        // A part's first byte holds its layer shifted left by 3.
        data.write(new byte[] {34, 15 << 3, 35, 0, 0});
        for (int x = 0; x < 33; ++x) {
            data.write(new byte[] {(byte) (20 << 3), (byte) x, 0, 0});
        }
        data.write(new byte[] {1, 0, 34, 0, 0, 0, 2});
        data.writeInt(6);
        data.write(new byte[] {1, 5, 0, 1, 9, 0});
        Tilemap tilemap = new Tilemap(new ByteStream(out.toByteArray(), 0, out.size()));
        // The image is put straight into the cache, so drawing loads nothing from a pack.
        tilemap.cache[0] = new Slot[] {new Slot()};
        tilemap.cache[0][0].data = Image.createRGBImage(new int[] {0xffff0000}, 1, 1, false);
        return tilemap;
    }

    @Test
    public void tilemapPartsOnTheTopLayersAreDrawnOnceUpToARowsLength() throws Exception {
        short[] state = tilemap().newState();
        Image first = Image.createImage(40, 1);
        Image second = Image.createImage(40, 1);
        Graphics previous = Renderer.setGraphics(first.getGraphics());
        Tilemap.drawSingle(state);
        // A row holds 32 parts, so the 33rd on layer 20 is left out.
        assertEquals(0xffff0000, pixel(first, 0, 0));
        assertEquals(0xffff0000, pixel(first, 31, 0));
        assertEquals(0xffffffff, pixel(first, 32, 0));
        assertEquals(0xffff0000, pixel(first, 35, 0));
        // state[4] picks the frame; with 1 only frame 1's part, at x 34, is drawn.
        state[4] = 1;
        Renderer.setGraphics(second.getGraphics());
        Tilemap.drawSingle(state);
        Renderer.setGraphics(previous);
        assertEquals(0xffffffff, pixel(second, 0, 0));
        assertEquals(0xffffffff, pixel(second, 35, 0));
        assertEquals(0xffff0000, pixel(second, 34, 0));
    }

    @Test
    public void aTilemapSeekToTheEndOfItsSequenceIsIgnored() throws Exception {
        short[] state = tilemap().newState();
        Tilemap.seekFrame(state, 1);
        // Sequence 0 has one step, so frame 1 is past its end; the step index stays 0 and the
        // 5-tick count stays.
        assertEquals(0, state[8]);
        assertEquals(5, state[5]);
    }
}
