import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void theMenuButtonsOpenTheSetupAndOptionsScreens() {
        Emulator.toMainMenu();
        Emulator.press(1);
        assertEquals(1, MenuScreen.currentScreen);
        // Row 3 of the setup screen is the level; Right steps it, and leaving applies it.
        int level = MenuItem.values[5];
        Emulator.step(Emulator.DOWN);
        Emulator.step(Emulator.DOWN);
        Emulator.step(Emulator.DOWN);
        Emulator.step(Emulator.RIGHT);
        // The level row cycles 0 to 2, so Right from 2 wraps to 0.
        assertEquals((level + 1) % 3, MenuItem.values[5]);
        // Down to the row below, whose Fire leaves the screen and applies the settings.
        Emulator.step(Emulator.DOWN);
        Emulator.step(Emulator.FIRE);
        assertEquals(0, MenuScreen.currentScreen);
        // Difficulty is the row value plus 1.
        assertEquals(MenuItem.values[5] + 1, GameScreen.instance.difficulty);
        Emulator.press(2);
        assertEquals(2, MenuScreen.currentScreen);
        // The right soft key goes back as the Back row does.
        Emulator.step(Emulator.MENU);
        assertEquals(0, MenuScreen.currentScreen);
        assertEquals(-15, GameScreen.screenCode);
    }
}
