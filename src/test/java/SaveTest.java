/*
 * Checks that switching the music off on the options screen survives a restart, and that a damaged
 * save record is dropped, so that the next launch starts with music on again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void theMusicSettingStandsInTheNextRunAndADamagedSaveStartsFresh() throws Exception {
        Emulator.toMainMenu();
        Emulator.press(2);
        // Row 1 of the options screen is the music; Right switches it.
        Emulator.step(Emulator.DOWN);
        // Right steps the music value until it reads 0, which turns the music off.
        while (MenuItem.values[3] != 0) {
            Emulator.step(Emulator.RIGHT);
        }
        Emulator.step(Emulator.MENU);
        assertFalse(MusicPlayer.musicEnabled);
        Emulator.restart();
        assertEquals(0, MenuItem.values[3]);
        assertFalse(MusicPlayer.musicEnabled);
        RecordStore store = RecordStore.openRecordStore("save0", false);
        byte[] record = store.getRecord(1);
        // Flipping one bit of the record's first byte damages the save, so the restart should fall
        // back to music value 1.
        record[0] ^= 1;
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        Emulator.restart();
        assertEquals(1, MenuItem.values[3]);
        assertTrue(MusicPlayer.musicEnabled);
        Emulator.toMainMenu();
    }
}
