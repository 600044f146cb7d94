/*
 * Runs the game as a MIDlet: startApp builds the game screen and loop canvas and shows the canvas
 * when no canvas exists yet, and each start, pause or destroy sets the loop's running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {
    public static long protection = 5498699738305874252L;

    public App() {
        GameUtil.midlet = this;
    }

    protected void startApp() {
        if (GameLoopCanvas.instance == null) {
            new GameScreen();
            new GameLoopCanvas();
            Display.getDisplay(this).setCurrent(GameLoopCanvas.instance);
        }
        GameLoopCanvas.setRunning(true);
    }

    protected void pauseApp() {
        GameLoopCanvas.setRunning(false);
        notifyPaused();
    }

    protected void destroyApp(boolean prompt) {
        GameLoopCanvas.setRunning(false);
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
