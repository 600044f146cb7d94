import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoryTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    // Fire on every line until the scene shows an event of the kind, closing popup steps on the way.
    private static void fireUntil(int kind) {
        // The controller and its event can be null between scenes. The loop stops after 3000
        // steps.
        for (int i = 0; i < 3000 && (GameController.instance == null || GameController.instance.currentEvent == null || GameController.instance.currentEvent.kind != kind); ++i) {
            Emulator.step(i % 10 == 0 ? Emulator.FIRE : 0);
        }
    }

    @Test
    public void theChoiceInTheSceneSetsItsSwitchAndTheSceneEndsInAMatchWithTheChosenRival() {
        Emulator.toMainMenu();
        Emulator.press(0);
        Emulator.steps(20);
        assertEquals(-8, GameScreen.screenCode);
        fireUntil(2);
        // The list shows two popup steps the first time; each goes with Fire.
        Emulator.steps(40);
        while (GameScreen.isStepShown()) {
            Emulator.step(Emulator.FIRE);
            Emulator.steps(5);
        }
        // The second answer of the list takes Rex, which sets switch 18 and clears 17.
        Emulator.steps(20);
        // Right moves to the second answer, and Fire takes it.
        Emulator.step(Emulator.RIGHT);
        Emulator.step(Emulator.FIRE);
        Emulator.steps(30);
        assertTrue(GameUtil.getBit(GameScreen.flagBuffer, 18));
        assertFalse(GameUtil.getBit(GameScreen.flagBuffer, 17));
        // Fire through the rest of the scene until the match screen replaces it.
        for (int i = 0; i < 6000 && GameScreen.screenCode == -8; ++i) {
            Emulator.step(i % 10 == 0 ? Emulator.FIRE : 0);
        }
        Emulator.steps(20);
        assertEquals(-104, GameScreen.screenCode);
        // Rex (wrestler 3) is the rival in the ring.
        assertEquals(3, Popup.instance.playerStats[1][0]);
        Emulator.toMainMenu();
    }
}
