import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each kind of record in the game's data loads through the reader the game gives it. */
public class DataTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    // Loads a record and gives it back to the cache, so the game finds it as it left it.
    private static Object load(int key, int type) {
        // The data is kept after the release, which only gives the slot back to the cache.
        Slot slot = ResourceCache.loadById(key, type);
        Object data = slot.data;
        ResourceCache.release(slot.index);
        return data;
    }

    @Test
    public void everyKindOfRecordLoads() {
        // Fonts, one of them through a type 9 redirect, with the space that sets the line height.
        assertTrue(((BitmapFont) load(1033, 126)).lineHeight > 0);
        assertTrue(load(5125, 1) instanceof Image);
        // A masked image: the mask's palette replaces the raw image's.
        assertTrue(load(336598021, 1) instanceof Image);
        assertTrue(((Sprite) load(9328, 4)).imageCount > 0);
        assertTrue(load(17408, 12) instanceof Tilemap);
        // The map layer is read for a 240x160 view.
        assertNotNull(TileLayer.load((ByteStream) load(ResourceIndex.ids[2], 7), 240, 160));
        byte[] music = ((ByteStream) load(6148, 10)).toArray();
        // Music data starts with the two bytes "MT".
        assertEquals("MT", new String(music, 0, 2));
        // The story script starts with its 28 node-kind thresholds.
        assertTrue(((ByteStream) load(2048, 11)).getLength() > 56);
        // The match tables are plain files.
        String[] files = {"table2.bin", "table3.bin", "table4.bin", "WrestlerAI.bin"};
        for (int i = 0; i < files.length; ++i) {
            // These files are read by name, not from a pack.
            assertTrue(files[i], new ByteStream(files[i]).getLength() > 0);
        }
        // The popup steps' texts are read from the data table at start.
        assertEquals(74, GameScreen.stepTexts.length);
    }
}
