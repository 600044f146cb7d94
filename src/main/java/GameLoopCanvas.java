/*
 * Runs the game's fixed-step loop and draws the frames on a full-screen canvas. keyPressed turns
 * each key into a bitmask in keyAction, which the game update reads. run(), on its own thread,
 * counts the frameMillis steps owed up to maxCatchUpSteps, calls GameScreen.instance.update() once
 * per step while holding the canvas lock, and then paints and flushes once. When the canvas height
 * is not 320, updates stop and a portrait-mode message is shown. setRunning, hideNotify and
 * showNotify start and stop the thread and the music.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// 主游戏画布 - 游戏循环和渲染
public final class GameLoopCanvas extends GameCanvas implements Runnable {
    /**
     * Counts the first 10 loop passes, during which the canvas size is read again.
     */
    private static byte initFrames;
    /**
     * Start at 240x320; width follows getWidth(), while height only ever grows.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static GameLoopCanvas instance = null;
    /**
     * Set when the loop stops, so the next paint fetches a new Graphics.
     */
    private static boolean graphicsStale;
    private static Graphics graphics;
    /**
     * True while the canvas height is not 320; updates stop and the message is drawn instead of
     * the game.
     */
    public static boolean portraitRequired = false;
    private static boolean prevPortraitRequired = false;

    private static final String[] portraitMessage;

    private static Font messageFont;

    static {
        String[] lines = new String[3];
        lines[0] = "The game is designed only";
        lines[1] = "for portrait screen mode.";
        lines[2] = "Please switch the display to portrait mode.";
        portraitMessage = lines;
        // A small plain system font from the MIDP Font constants.
        messageFont = Font.getFont(0, 0, 8);
    }

    /**
     * Caps the number of updates run in one pass; the time beyond the cap is dropped, not
     * replayed.
     */
    public static int maxCatchUpSteps = 15;
    public static int keyAction = 0;
    /**
     * The loop runs only while this field names its own thread, so setting it to null or a new
     * thread ends the old loop after its current pass.
     */
    private static volatile Thread gameThread;
    /**
     * Step length in milliseconds; 20 gives 50 updates per second.
     */
    public static int frameMillis = 20;
    private static int pendingSteps = 0;
    private static boolean running = false;
    /**
     * Set when the loop drops a large time gap and resyncs its clock.
     */
    public static boolean timeReset = false;
    public static boolean pauseRequested = false;
    /**
     * Remembers whether music was on when the loop stopped, so it can resume later.
     */
    private static boolean resumeMusic = false;

    /**
     * Hands the canvas Graphics to Renderer and assumes 240x320 until run() reads the real size.
     */
    public GameLoopCanvas() {
        super(false);
        this.setFullScreenMode(true);
        Renderer.setGraphics(graphics = this.getGraphics());
        instance = this;
        screenWidth = 240;
        screenHeight = 320;
    }

    /**
     * Positive and negative codes of a key map to the same bit. Some number keys set two bits, for
     * example KEY_NUM2 gives 0x1004, which includes the 0x1000 bit of codes 1 and -1. keyAction is
     * overwritten, not OR-ed, so only the latest press is kept.
     */
    public final void keyPressed(int key) {
        int mask;
        switch (key) {
            case -8:
            case 8:
                mask = 0x80000;
                break;
            case -7:
            case 7:
                mask = 0x20000;
                break;
            case -6:
            case 6:
                mask = 0x40000;
                break;
            case -5:
            case 5:
                mask = 0x10000;
                break;
            case -4:
            case 4:
                mask = 0x8000;
                break;
            case -3:
            case 3:
                mask = 0x2000;
                break;
            case -2:
            case 2:
                mask = 0x4000;
                break;
            case -1:
            case 1:
                mask = 0x1000;
                break;
            case KEY_POUND:
                mask = 0x800;
                break;
            case KEY_STAR:
                mask = 0x400;
                break;
            case KEY_NUM0:
                mask = 0x1;
                break;
            case KEY_NUM1:
                mask = 0x2;
                break;
            case KEY_NUM2:
                mask = 0x1004;
                break;
            case KEY_NUM3:
                mask = 0x8;
                break;
            case KEY_NUM4:
                mask = 0x2010;
                break;
            case KEY_NUM5:
                mask = 0x10020;
                break;
            case KEY_NUM6:
                mask = 0x8040;
                break;
            case KEY_NUM7:
                mask = 0x80;
                break;
            case KEY_NUM8:
                mask = 0x4100;
                break;
            case KEY_NUM9:
                mask = 0x200;
                break;
            default:
                mask = 0;
                break;
        }
        keyAction = mask;
    }

    /**
     * A release does not clear keyAction; the loop clears it once an update has consumed it.
     */
    public final void keyReleased(int key) {
    }

    /**
     * Fixed-step loop. nextStepTime is the scheduled time of the next step and coveredTime the time covered by
     * updates. It keeps running while gameThread is this thread, and setting gameThread to null
     * stops it.
     */
    public final void run() {
        pendingSteps = 0;
        long coveredTime = System.currentTimeMillis();
        long nextStepTime = coveredTime;
        while (gameThread == Thread.currentThread()) {
            // Width is taken as is, but height is kept only when larger.
            if (initFrames < 10) {
                screenWidth = (short) getWidth();
                short height = (short) getHeight();
                if (height > screenHeight) {
                    screenHeight = height;
                }
                initFrames += 1;
            }
            // While the canvas is hidden no time is counted and no steps run.
            if (this.isShown()) {
                GameUtil.updateFrameTime();
                // Example: a gap of 800 ms resyncs the clock without catching up, and one over
                // 3000 ms also requests a pause.
                if ((GameUtil.frameTime - coveredTime) > 500L) {
                    if ((GameUtil.frameTime - coveredTime) > 3000L) {
                        pauseRequested = true;
                    }
                    nextStepTime = GameUtil.frameTime - 1L;
                    coveredTime = nextStepTime;
                    timeReset = true;
                }
                pendingSteps = 0;
                // Example: frameTime 65 ms past nextStepTime with 20 ms steps gives 4 steps,
                // leaving nextStepTime 15 ms in the future.
                while (nextStepTime < GameUtil.frameTime) {
                    nextStepTime += frameMillis;
                    pendingSteps += 1;
                    if (pendingSteps > maxCatchUpSteps) {
                        pendingSteps = maxCatchUpSteps;
                    }
                }
                if (pendingSteps > 0) {
                    do {
                        // Updates run holding the canvas monitor, the same lock the paint block
                        // takes.
                        synchronized (GameLoopCanvas.instance) {
                            GameUtil.frameDelta = frameMillis;
                            coveredTime += frameMillis;
                            if (!portraitRequired) {
                                GameScreen.instance.update();
                            }
                            // A press that came in during the update is kept for the next one.
                            if (portraitRequired || keyAction == GameScreen.keyState) {
                                keyAction = 0;
                            }
                            pendingSteps -= 1;
                            // The clock is refreshed between catch-up steps.
                            if (pendingSteps > 0) {
                                GameUtil.updateFrameTime();
                                continue;
                            }
                            break;
                        }
                    } while (gameThread == Thread.currentThread());
                    // Paints once after the batch of updates, and only if this thread is still the
                    // current loop.
                    if (gameThread == Thread.currentThread()) {
                        synchronized (GameLoopCanvas.instance) {
                            if (graphicsStale) {
                                graphics = GameLoopCanvas.instance.getGraphics();
                                graphicsStale = false;
                            }
                            Renderer.setGraphics(graphics);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            // The clipped Graphics is replaced by a fresh getGraphics(), which
                            // Renderer and the rest of this frame use.
                            Renderer.setGraphics(graphics = GameLoopCanvas.instance.getGraphics());
                            int canvasW = GameLoopCanvas.instance.getWidth();
                            int canvasH;
                            // prevPortraitRequired ends up true only when this frame changes the
                            // mode: into portrait in this branch, out of it in the else branch.
                            if ((canvasH = GameLoopCanvas.instance.getHeight()) != 320) {
                                prevPortraitRequired = !portraitRequired;
                                portraitRequired = true;
                            } else {
                                prevPortraitRequired = portraitRequired;
                                portraitRequired = false;
                            }
                            if (portraitRequired) {
                                graphics.setClip(0, 0, canvasW, canvasH);
                                Font font = graphics.getFont();
                                graphics.setFont(messageFont);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, canvasW, canvasH);
                                graphics.setColor(0xFFFFFF);
                                int lineHeight = messageFont.getHeight();
                                int totalHeight = lineHeight * portraitMessage.length;
                                for (int i = 0; i < portraitMessage.length; i++) {
                                    // Centres the message block vertically; 0x11 is
                                    // Graphics.HCENTER|TOP, so each line is centred on canvasW/2.
                                    graphics.drawString(portraitMessage[i], canvasW >> 1, (canvasH - totalHeight >> 1) + i * lineHeight, 0x11);
                                }
                                graphics.setFont(font);
                                portraitRequired = true;
                            } else {
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                GameScreen.instance.paint(graphics);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                // Coming back from portrait mode requests a pause.
                                if (prevPortraitRequired && !portraitRequired) {
                                    pauseRequested = true;
                                    prevPortraitRequired = false;
                                }
                            }
                            this.flushGraphics();
                        }
                    }
                }
                // Time already counted as steps is marked covered, including any steps dropped by
                // the cap.
                coveredTime = nextStepTime;
            }
            try {
                // Every pass sleeps 20 ms, whether or not it updated.
                Thread.sleep(20L);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Does nothing when the state is unchanged. Starting creates a thread only if none is set and
     * resumes the music if it was on at the last stop. Stopping clears gameThread so run() exits,
     * requests a pause, marks the Graphics stale and releases the music if it was enabled.
     */
    public static void setRunning(boolean on) {
        if (running != on) {
            running = on;
            if (on) {
                if (gameThread == null) {
                    gameThread = new Thread(instance);
                    gameThread.start();
                }
                if (resumeMusic) {
                    MusicPlayer.resume();
                    return;
                }
                return;
            }
            gameThread = null;
            pauseRequested = true;
            graphicsStale = true;
            if (resumeMusic = MusicPlayer.musicEnabled) {
                MusicPlayer.release();
            }
        }
    }

    /**
     * Stops the loop only when no pause is already requested.
     */
    protected final void hideNotify() {
        if (!pauseRequested) {
            pauseRequested = true;
            setRunning(false);
        }
    }

    protected final void showNotify() {
        setRunning(true);
    }
}
