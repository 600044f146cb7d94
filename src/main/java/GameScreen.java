import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏主屏幕 - 由 App 创建，GameLoopCanvas 每步驱动
public final class GameScreen {
    public static GameScreen instance;

    public MapScene display;
    public Slot[] buttonSprites;
    public byte[] flags;
    public int difficulty;
    public int levelIndex;
    public boolean ended;
    public byte[][] levelData;
    public byte[] statFlags;
    public int keyCode;
    public int subState;
    public int headerHeight;
    public int mode2;
    public int comboStep;
    public boolean backRequested;
    public boolean levelComplete;
    public boolean dirty2;
    public int blockCount;

    public static ByteStream bitReader;
    public static Slot currentSprite;
    public static int[] itemIds;
    public static int[] flagValues;
    public static int[][] levelTable;
    public static int[] thresholds;
    public static int flags2;
    public static boolean hasChanged;
    public static int bonusCount;
    public static short hitCount;
    public static short[] delayTable;
    public static int coins;
    public static int goldTotal;
    public static byte[] boardBytes;
    public static byte[] palette;
    public static byte[] flagBuffer;
    public static byte[] slotValues;
    public static String statusText;
    public static String titleText;

    public static Slot[] iconImages;
    public static Slot iconOn;
    public static Slot iconOff;
    public static GameVars[] overlays;
    public static Image cursorSprite;
    public static Slot headerSprite;
    public static Slot footerSprite;
    public static Slot frameSlot;
    public static Slot[] actionTable;
    public static ListItem centerPanel;
    public static ListItem centerPlayer;
    public static ListItem layerTop;
    public static GameVars rootMenu;
    public static GameVars activeMenu;
    public static GameVars currentMenu;

    public static short screenWidth;
    public static short screenHeight;
    public static int frameCounter;
    public static int elapsed;
    public static int footerHeight;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dateX;
    public static int dateWidth;
    public static int contentHeight;
    public static int captionWidth;
    public static int margin;
    public static int textX;
    public static int cursorY;
    public static int cursorX2;
    public static int levelIndex2;
    public static int levelCount;
    public static int originX;
    public static int originY;
    public static int fontHeight;
    public static int maxTitleWidth;
    public static int maxLabelWidth;
    public static int textY;

    public static byte commandCode;
    public static byte[] buttonStates;
    public static boolean colorsChanged;
    public static boolean needsRepaint;
    public static boolean forceRedraw2;
    public static boolean forceRedraw;
    public static boolean forceDialog;
    public static boolean needsRedraw;
    public static byte cursorLimit;
    public static int lockFlags;
    public static long idleMillis;
    public static long blinkPeriod = 500L;
    public static boolean wasShown;
    public static boolean hintText;
    public static boolean hardMode;
    public static boolean bottomItemsFlag;
    public static int keyState;
    public static int lastKey;
    public static byte lastCommand;
    public static int resumeScreen;
    public static int savedState;

    public GameScreen() {
        instance = this;
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
    }

    public final void handleAction(byte action) {
    }

    public final void updateTitle(int mode) {
    }

    public final boolean loadSlot(byte slot) {
        return false;
    }

    public static boolean hasOption(byte bit) {
        return false;
    }

    public static void setOption(byte bit, boolean value) {
    }

    public static boolean hasFlag(byte bit) {
        return false;
    }

    public static void setFlag(byte bit, boolean value) {
    }

    public static boolean isFlagChanged() {
        return false;
    }

    public static BitmapFont loadEntry(int index) {
        return null;
    }

    public static void drawBox(int x, int y, int width, int height) {
    }

    public static boolean isRTL() {
        return false;
    }
}
