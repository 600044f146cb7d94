import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest {
    private static final int SOFT_LEFT = 0x40000;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    // The key that closes the popup step shown: Up, Down, Right or the left soft key for some steps,
    // Fire for the others.
    private static int popupKey() {
        int step = 2;
        // Both callers check isStepShown first, so some step flag from 2 up is set; the lowest set
        // flag picks the key.
        while (!GameScreen.hasFlag((byte) step)) {
            ++step;
        }
        return step == 5 || step == 18 ? Emulator.UP : step == 8 || step == 11 || step == 50 ? Emulator.DOWN
                : step == 16 || step == 17 ? Emulator.RIGHT : step == 20 ? SOFT_LEFT : Emulator.FIRE;
    }

    // What a player presses in this step of the match, or 0 to wait.
    private static int playerKey(int turn) {
        Popup popup = Popup.instance;
        if (GameScreen.isStepShown()) {
            return popupKey();
        }
        // Parsed as state 51, or option 15 with the state outside 0, 1 and 48.
        if (Popup.state == 51 || GameScreen.hasOption((byte) 15) && Popup.state != 0 && Popup.state != 1 && Popup.state != 48) {
            // The moves list on the left soft key, which the first match asks to open and close.
            return SOFT_LEFT;
        }
        // A move only when the board has settled, cycling by turn: 0 Up, 1 Down, 2 Right, 3 Left,
        // 4 Up again.
        if (Popup.state >= 2 && Popup.state <= 18 && popup.playerTurn && popup.waiting && !popup.board.hasPendingUpdates()) {
            int[] moves = {Emulator.UP, Emulator.DOWN, Emulator.RIGHT, Emulator.LEFT};
            return moves[turn % 4];
        }
        if (Popup.state == 21 && !popup.playerTurn) {
            byte[] counters = popup.counts[popup.otherSide];
            // The first counter whose count is exactly 1 is pressed: counts {0, 1, 0} give Down;
            // with none at 1 the rival's move is left to land.
            return counters[0] == 1 ? Emulator.RIGHT : counters[1] == 1 ? Emulator.DOWN : counters[2] == 1 ? Emulator.LEFT : 0;
        }
        // && binds tighter than ||, so state 63 takes Fire whatever the stats; state 25 needs stat
        // 12 at 50 or more.
        if (Popup.state == 25 && popup.playerStats[0][12] >= 50 || Popup.state == 63) {
            // The pin bar stops on Fire, and Fire closes the result.
            return Emulator.FIRE;
        }
        return 0;
    }

    // Story, then the match of the level, whose intro is skipped with Fire.
    private static void startMatch(int level) {
        Emulator.toMainMenu();
        GameScreen.instance.level = level;
        Emulator.press(0);
        // Fire on every tenth step pushes through the story; the bound of 6000 ends the loop, and
        // the intro wait below relies on reaching the match.
        for (int i = 0; i < 6000 && GameScreen.screenCode != -104; ++i) {
            Emulator.step(i % 10 == 0 ? Emulator.FIRE : 0);
        }
        // The intro plays while the match loads, and Fire skips it.
        while (!Popup.introPlaying) {
            Emulator.step(0);
        }
        // Fire is pressed only after a short settle; the 40 steps after it let the skip finish
        // before the check.
        Emulator.steps(10);
        Emulator.step(Emulator.FIRE);
        Emulator.steps(40);
        assertFalse(Popup.introPlaying);
    }

    // The match started for the level played to its result.
    private static boolean[] playToResult(int level) {
        boolean[] seen = new boolean[64];
        int turn = 0;
        for (int i = 0; i < 30000 && GameScreen.screenCode == -104; ++i) {
            // Popup.state indexes a 64-entry array, so every state reached must stay below 64.
            seen[Popup.state] = true;
            int key = playerKey(turn);
            Emulator.step(key);
            // Only pressed keys advance the turn, so waits don't break the Up, Down, Right, Left
            // cycle; 8 idle steps let each press take effect.
            if (key != 0) {
                ++turn;
                Emulator.steps(8);
            }
        }
        // Won: the next level and the menu; lost: the in-game menu offers a retry.
        assertTrue(GameScreen.instance.level == (level + 1) % 5 || GameScreen.screenCode == -16);
        Emulator.toMainMenu();
        assertEquals(-15, GameScreen.screenCode);
        return seen;
    }

    @Test
    public void aMatchOfEachTypeRunsFromItsIntroThroughTurnsAndPinsToItsResult() {
        for (int level = 0; level < 5; ++level) {
            startMatch(level);
            boolean[] seen = playToResult(level);
            // Each level must pass through a move (2), the rival's turn (21), the pins (25) and
            // the result (63).
            assertTrue("level " + level, seen[2] && seen[21] && seen[25] && seen[63]);
        }
    }

    // Before the rival's first Lock Up (option 17) its reversal is its one counter. Once that is
    // spent, Body Slam (Left) on the dazed rival (state 14) lands, and the Gauntlet goes on to its
    // result.
    @Test
    public void aMoveTheRivalCannotCounterLandsAndTheMatchGoesOnToItsResult() {
        startMatch(2);
        GameScreen.setOption((byte) 17, false);
        Popup popup = Popup.instance;
        boolean slammed = false;
        for (int i = 0; i < 30000 && !slammed; ++i) {
            // Checked before the step, so the step that finds the dazed rival with its first
            // counter at -1 presses Left and ends the loop.
            slammed = Popup.state == 14 && popup.playerTurn && popup.waiting && !popup.board.hasPendingUpdates() && !GameScreen.isStepShown()
                    && popup.counts[1][0] == -1 && !GameScreen.hasOption((byte) 17);
            int key = slammed ? Emulator.LEFT : playerKey(i);
            Emulator.step(key);
            if (key != 0) {
                Emulator.steps(8);
            }
        }
        assertTrue(slammed);
        playToResult(2);
    }

    // A won match grants the beaten wrestler's item (Bruno's item 4, data @13336) once; a second win
    // over him grants nothing more. Bruno starts each match nearly beaten, though a second fall can
    // still be lost.
    @Test
    public void aWonMatchGrantsTheBeatenWrestlersItemOnce() {
        GameUtil.setBit(GameScreen.ownedItems, 4, false);
        int won = 0;
        // Up to 10 matches, since a match against Bruno can still be lost; two wins are required.
        for (int i = 0; i < 10 && won < 2; ++i) {
            startMatch(1);
            Popup popup = Popup.instance;
            // Set after startMatch, on the new match's rival.
            popup.playerStats[1][2] = 1;
            playToResult(1);
            // Level 1 advanced to 2 only on a win.
            if (GameScreen.instance.level == 2) {
                ++won;
                assertTrue(GameUtil.getBit(GameScreen.ownedItems, 4));
                // Still 1 after the second win: the item is not counted twice.
                assertEquals(1, popup.ownedItemCount);
            }
        }
        assertEquals(2, won);
    }

    // At the end of a move the move images (frames 7 to 10) of the four wrestlers of a tornado
    // match (level 4) are given back, the partners' too.
    @Test
    public void aMoveGivesBackTheMoveImagesOfThePartnersToo() {
        startMatch(4);
        Popup popup = Popup.instance;
        Slot[][] cache = ((Tilemap) GameScreen.instance.display.pool.data).cache;
        // Wrestler numbers start at 1, so the slot lookup takes number - 1. The loop waits until
        // the player's frame 7 is given back.
        Slot[] player = cache[MapScene.slots[popup.playerStats[0][0] - 1]];
        for (int i = 0; i < 30000 && player[7] != null; ++i) {
            Emulator.step(playerKey(i));
        }
        for (int side = 0; side < 2; ++side) {
            for (int frame = 7; frame < 11; ++frame) {
                assertNull(cache[MapScene.slots[popup.enemyStats[side][0] - 1]][frame]);
            }
        }
        Emulator.toMainMenu();
    }

    // Step 62 draws its three meter bars with the player's meter and then gives it back, also in
    // the player's own turn.
    @Test
    public void theMeterBarsStepLeavesThePlayersMeterAsItWas() {
        startMatch(1);
        Popup popup = Popup.instance;
        // Waits for the start of a move (state 2) with otherSide 1.
        while (Popup.state != 2 || popup.otherSide != 1) {
            Emulator.step(playerKey(0));
        }
        // Different meters on each side, so the rival's 60 left in the player's slot would fail
        // the check.
        popup.playerStats[0][15] = 20;
        popup.playerStats[1][15] = 60;
        Painter.showScreen(62);
        Emulator.step(0);
        assertEquals(20, popup.playerStats[0][15]);
        Emulator.toMainMenu();
    }

    // The crowd counters' reset at a match's end works counter 3 out of counter 1 as a move does.
    @Test
    public void theCrowdCountersResetKeepsCounter3AsTheMovesMadeIt() {
        startMatch(1);
        // Counter 3 as a move with these arguments leaves it, then the end-of-match reset must
        // leave it unchanged.
        Painter.updateStatCounters((byte) 3, (byte) 2);
        byte counter = Popup.instance.statCounters[3];
        Painter.updateStatCounters((byte) 17, (byte) 0);
        assertEquals(counter, Popup.instance.statCounters[3]);
        Emulator.toMainMenu();
    }

    // The Difficulty row (row 3) of the match setup screen; Left and Right change it.
    private static void setDifficulty(int difficulty) {
        Emulator.toMainMenu();
        Emulator.press(1);
        for (int i = 0; i < 3; ++i) {
            Emulator.step(Emulator.DOWN);
        }
        // The row holds difficulty - 1: difficulty 3 is row value 2.
        while (MenuItem.values[5] != difficulty - 1) {
            Emulator.step(MenuItem.values[5] < difficulty - 1 ? Emulator.RIGHT : Emulator.LEFT);
        }
        Emulator.step(Emulator.MENU);
    }

    // At difficulty 3 landed moves fill the special meter. From 20 points on, Right (Crowd Power)
    // opens the special moves (state 4), and the special chosen there (states 56-59) takes its
    // blocks, 20 points each, off the meter.
    @Test
    public void atDifficulty3TheMeterOpensTheSpecialMovesAndASpecialSpendsItsBlocks() {
        setDifficulty(3);
        startMatch(1);
        Popup popup = Popup.instance;
        int meter = -1;
        for (int i = 0; i < 30000 && GameScreen.screenCode == -104 && (Popup.state < 56 || Popup.state > 59); ++i) {
            if (Popup.state == 4) {
                meter = popup.playerStats[0][15];
            }
            // A key at most every ninth step, as playToResult waits after each. With 20 points,
            // Crowd Power (Right) in a turn's first moves, then the first special (Up).
            int key = i % 9 == 0 ? playerKey(i / 9) : 0;
            if (key != 0 && !GameScreen.isStepShown() && popup.playerStats[0][15] >= 20) {
                key = Popup.state == 2 || Popup.state == 3 ? Emulator.RIGHT : Popup.state == 4 ? Emulator.UP : key;
            }
            Emulator.step(key);
        }
        assertTrue(meter >= 20);
        // States 56 to 59 spend 1 to 4 blocks: state 57 with a meter of 60 leaves 20.
        assertEquals(meter - 20 * (Popup.state - 55), popup.playerStats[0][15]);
        // Back to difficulty 1 for the other tests.
        setDifficulty(1);
    }

    // The keys' icon setup and the item picked in the moves list's ITEMS tab stay in the next run.
    @Test
    public void theKeysIconSetupAndTheChosenItemStayInTheNextRun() {
        GameUtil.setBit(GameScreen.ownedItems, 4, true);
        GameScreen.chosenItem = -1;
        startMatch(1);
        Painter.setSlots();
        // Snapshot of the icon setup to compare after the restart.
        byte[] setup = Painter.flagBits.clone();
        // After the first match's tutorial (option 29) the left soft key opens the moves list.
        GameScreen.setOption((byte) 29, true);
        while (Popup.state != 51) {
            Emulator.step(GameScreen.isStepShown() ? popupKey() : SOFT_LEFT);
        }
        // Right to the ITEMS tab; Fire picks the item, expected to be item 4.
        Emulator.step(Emulator.RIGHT);
        Emulator.step(Emulator.FIRE);
        Emulator.toMainMenu();
        startMatch(1);
        assertEquals(4, Popup.instance.playerStats[0][8]);
        Emulator.toMainMenu();
        // What the game holds in memory is forgotten, and a new launch reads the saved game.
        Painter.flagBits = new byte[1];
        GameScreen.chosenItem = -1;
        Emulator.restart();
        assertArrayEquals(setup, Painter.flagBits);
        assertEquals(4, GameScreen.chosenItem);
    }

    // The popup step's box on the screen.
    private static int[] stepBox() {
        GameVars box = GameController.popupView;
        // Clamped to the 240-pixel-wide screen so getRGB stays inside it.
        int width = Math.min(box.right, 240 - box.left);
        int[] pixels = new int[width * box.height];
        Emulator.screen.getRGB(pixels, 0, width, box.left, box.top, width, box.height);
        return pixels;
    }

    @Test
    public void theTutorialStepsOverTheMovesListAreDrawnOnEveryFrameAndFireStepsThroughThem() {
        // As on a fresh save, the first match shows the moves list's tutorial.
        boolean[] kept = new boolean[64];
        // All 64 options are saved, cleared for the tutorial and restored at the end.
        for (byte bit = 0; bit < 64; ++bit) {
            kept[bit] = GameScreen.hasOption(bit);
            GameScreen.setOption(bit, false);
        }
        startMatch(0);
        // The tutorial asks for the moves list while the rival attacks, and its steps show over it.
        for (int i = 0; i < 3000 && !GameScreen.hasFlag((byte) 20); ++i) {
            Emulator.step(playerKey(i));
        }
        while (Popup.state != 21) {
            Emulator.step(0);
        }
        Emulator.step(SOFT_LEFT);
        // A full redraw, then a plain frame: the box must be drawn the same on both.
        GameScreen.redrawAll = true;
        Emulator.step(0);
        int[] drawn = stepBox();
        Emulator.step(0);
        assertArrayEquals(drawn, stepBox());
        while (GameScreen.isStepShown()) {
            assertEquals(51, Popup.state);
            Emulator.step(Emulator.FIRE);
        }
        // With the tutorial steps gone, the left soft key closes the moves list.
        Emulator.step(SOFT_LEFT);
        assertNotEquals(51, Popup.state);
        Emulator.toMainMenu();
        for (byte bit = 0; bit < 64; ++bit) {
            GameScreen.setOption(bit, kept[bit]);
        }
    }
}
