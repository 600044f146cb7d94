/*
 * Drives the in-game pause menu and a tutorial popup through Emulator steps, each time starting
 * the story from the main menu's first button, which reaches screen code -8. The first test walks
 * the pause menu by key: Down and Fire open help (code 4), Menu returns to the pause menu (-16),
 * Up and Fire resume, and Up from the first row wraps to Quit. The second test clears option 30,
 * then plays to the choice list twice, expecting the popup only on the first run, which sets that
 * option.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class InGameMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    private static void startStory() {
        Emulator.toMainMenu();
        Emulator.press(0);
        Emulator.steps(30);
        assertEquals(-8, GameScreen.screenCode);
    }

    @Test
    public void pauseOpensTheMenuWhoseRowsResumeShowHelpAndQuit() {
        startStory();
        Emulator.step(Emulator.MENU);
        assertEquals(-16, GameScreen.screenCode);
        Emulator.step(Emulator.DOWN);
        Emulator.step(Emulator.FIRE);
        assertEquals(4, GameScreen.screenCode);
        assertEquals(1, GameScreen.helpPage);
        assertTrue(GameScreen.helpPageCount > 1);
        Emulator.step(Emulator.RIGHT);
        assertEquals(2, GameScreen.helpPage);
        // Two Lefts from page 2 still end on page 1, so paging stops at the first page.
        Emulator.step(Emulator.LEFT);
        Emulator.step(Emulator.LEFT);
        assertEquals(1, GameScreen.helpPage);
        Emulator.step(Emulator.MENU);
        assertEquals(-16, GameScreen.screenCode);
        Emulator.step(Emulator.UP);
        Emulator.step(Emulator.FIRE);
        assertEquals(-8, GameScreen.screenCode);
        // A hidden canvas pauses the game as the key does; Quit is the last row.
        GameLoopCanvas.pauseRequested = true;
        Emulator.step(0);
        assertEquals(-16, GameScreen.screenCode);
        Emulator.step(Emulator.UP);
        Emulator.step(Emulator.FIRE);
        Emulator.steps(20);
        assertEquals(-15, GameScreen.screenCode);
    }

    // Steps to the story's choice list and tells whether a popup step showed over it.
    private static boolean popupOverTheChoiceList() {
        startStory();
        // Fire on every tenth step moves the story on until an event of kind 2 is current, with
        // 3000 steps as the limit.
        for (int i = 0; i < 3000 && GameController.instance.currentEvent.kind != 2; ++i) {
            Emulator.step(i % 10 == 0 ? Emulator.FIRE : 0);
        }
        Emulator.steps(40);
        boolean shown = GameScreen.isStepShown();
        // The popup keeps other keys from the list until Fire closes it.
        int selected = GameController.listView.selected;
        Emulator.step(Emulator.RIGHT);
        // Right leaves the list's selection unchanged exactly when the popup is shown.
        assertEquals(shown, selected == GameController.listView.selected);
        while (GameScreen.isStepShown()) {
            Emulator.step(Emulator.FIRE);
            Emulator.steps(5);
        }
        Emulator.toMainMenu();
        return shown;
    }

    @Test
    public void aTutorialPopupShowsOnceAndNotTwice() {
        GameScreen.setOption((byte) 30, false);
        assertTrue(popupOverTheChoiceList());
        assertTrue(GameScreen.hasOption((byte) 30));
        assertFalse(popupOverTheChoiceList());
    }
}
