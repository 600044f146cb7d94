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

    @Test
    public void everyKindOfRecordLoads() {
        // Fonts, one of them through a type 9 redirect, with the space that sets the line height.
        assertTrue(((BitmapFont) ResourceCache.loadByKey((short) 1033, 126).data).lineHeight > 0);
        assertTrue(ResourceCache.loadByKey((short) 5125, 1).data instanceof Image);
        // A masked image: the mask's palette replaces the raw image's.
        assertTrue(ResourceCache.loadById(336598021, 1).data instanceof Image);
        assertTrue(((Sprite) ResourceCache.loadByKey((short) 9328, 4).data).frameCount > 0);
        assertTrue(ResourceCache.loadByKey((short) 17408, 12).data instanceof Tilemap);
        ByteStream map = (ByteStream) ResourceCache.loadByKey(ResourceIndex.ids[2], 7).data;
        assertNotNull(TileLayer.load(map, 240, 160));
        ByteStream music = (ByteStream) ResourceCache.loadByKey((short) 6148, 10).data;
        assertEquals('M', music.readByte());
        assertEquals('T', music.readByte());
        // The story script starts with its 28 node-kind thresholds.
        ByteStream script = (ByteStream) ResourceCache.loadByKey((short) 2048, 11).data;
        assertTrue(script.getLength() > 56);
        // The match tables are plain files.
        String[] files = {"table2.bin", "table3.bin", "table4.bin", "WrestlerAI.bin"};
        for (int i = 0; i < files.length; ++i) {
            assertTrue(files[i], new ByteStream(files[i]).getLength() > 0);
        }
        // The popup steps. texts are read from the data table at start.
        assertEquals(74, GameScreen.delayTable.length);
    }
}
