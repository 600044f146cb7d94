import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void titleLeadsToTheMainMenu() {
        Emulator.steps(20);
        assertEquals(-3, GameScreen.commandCode);
        Emulator.step(0x10000);
        assertEquals(-15, GameScreen.commandCode);
        assertEquals(0, MenuScreen.currentScreen);
    }
}
