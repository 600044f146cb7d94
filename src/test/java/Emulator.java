import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once per test run in MicroEmulator, headless on a 240x320 screen, with the
 * game's classes in the test's class loader. Its loop is then stopped, so a test steps it.
 */
final class Emulator {
    static Graphics graphics;

    static synchronized void start() throws Exception {
        if (graphics != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "App"});
        // The canvas is shown a moment after the start, and showing it starts the loop again.
        while (GameLoopCanvas.instance == null || !GameLoopCanvas.instance.isShown()) {
            Thread.sleep(10);
        }
        Thread.sleep(500);
        synchronized (GameLoopCanvas.instance) {
            GameLoopCanvas.setRunning(false);
        }
        Thread.sleep(100);
        graphics = Image.createImage(240, 320).getGraphics();
    }

    // One 20 ms step of the game with the keys held, then a paint.
    static void step(int keys) {
        GameLoopCanvas.keyAction = keys;
        GameUtil.frameDelta = 20;
        GameUtil.startTime += 20;
        GameScreen.instance.update();
        GameLoopCanvas.keyAction = 0;
        GameScreen.instance.paint(graphics);
    }

    static void steps(int count) {
        for (int i = 0; i < count; ++i) {
            step(0);
        }
    }
}
