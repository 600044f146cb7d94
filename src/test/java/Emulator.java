import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once per test run in MicroEmulator, headless on a 240x320 screen, with the
 * game's classes in the test's class loader. Its loop is then stopped, so a test steps it.
 */
final class Emulator {
    static Graphics graphics;
    static Image screen;

    static synchronized void start() throws Exception {
        // graphics is set last, so it marks a finished start; the lock keeps two test classes from
        // starting the game twice.
        if (graphics != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "App"});
        // The canvas is shown a moment after the start, and showing it starts the loop again.
        while (GameLoopCanvas.instance == null || !GameLoopCanvas.instance.isShown()) {
            Thread.sleep(10);
        }
        // The game is given time to run before its loop is stopped.
        Thread.sleep(500);
        // The flag is changed under the canvas's monitor.
        synchronized (GameLoopCanvas.instance) {
            GameLoopCanvas.setRunning(false);
        }
        Thread.sleep(100);
        screen = Image.createImage(240, 320);
        graphics = screen.getGraphics();
    }

    // One 20 ms step of the game with the keys held, then a paint.
    static void step(int keys) {
        GameLoopCanvas.keyAction = keys;
        // Time moves 20 ms per step, so the arrows' 200 ms press lasts 10 steps.
        GameUtil.frameDelta = 20;
        GameUtil.frameTime += 20;
        GameScreen.instance.update();
        // The keys are cleared before the paint, so each press counts for one update only.
        GameLoopCanvas.keyAction = 0;
        GameScreen.instance.paint(graphics);
    }

    /**
     * These are the bits MenuItem.handleKey tests: 4096 Up, 16384 Down, 8192 Left, 32768 Right,
     * 65536 Fire.
     */
    static final int UP = 0x1000, DOWN = 0x4000, LEFT = 0x2000, RIGHT = 0x8000, FIRE = 0x10000, MENU = 0x20000;

    // Back to the main menu the way a user goes: past the title, Back, or the in-game menu's Quit.
    static void toMainMenu() {
        // The 2000-step cap ends the loop if the menu is never reached.
        for (int i = 0; i < 2000 && (GameScreen.screenCode != -15 || MenuScreen.currentScreen != 0); ++i) {
            switch (GameScreen.screenCode) {
                case -3:
                case -15:
                case 4:
                    step(GameScreen.screenCode == -3 ? FIRE : MENU);
                    break;
                case -16:
                    // Up from the first row wraps to Quit, the last.
                    while (GameScreen.activeMenu.selected != 0) {
                        step(UP);
                    }
                    step(UP);
                    step(FIRE);
                    break;
                case -8:
                case -104:
                    step(MENU);
                    break;
                default:
                    step(0);
                    break;
            }
        }
    }

    // Moves the focus of the main menu's button row to a button and presses it.
    static void press(int button) {
        // The button must not be hidden: Right passes over hidden buttons, so this loop would not
        // end.
        while (!MenuScreen.screens[0].items[0].child.children[button].selected) {
            step(RIGHT);
        }
        step(FIRE);
    }

    // The game starts again, as on a new launch: its loading steps read the saved game.
    static void restart() {
        GameScreen.screenCode = -3;
        new GameScreen();
        // Fifteen steps cover the loading steps.
        steps(15);
    }

    static void steps(int count) {
        for (int i = 0; i < count; ++i) {
            step(0);
        }
    }
}
