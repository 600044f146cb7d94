import javax.microedition.lcdui.Graphics;

// 游戏主屏幕 - 由 App 创建，GameLoopCanvas 每步驱动
public final class GameScreen {
    public static GameScreen instance;

    public GameScreen() {
        instance = this;
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
    }
}
