/*
 * Static drawing layer over one MIDP Graphics that callers install with setGraphics. Image,
 * region, RGB and text drawing all use it with a shared top-left anchor. saveClip and restoreClip
 * keep a single saved clip, so saves do not nest. Text uses a main BitmapFont and, when
 * useSecondary is on, a second font drawn first at a horizontal offset; measureText widens its
 * result to cover both.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer
{
    private static Graphics graphics;

    private static int anchor;

    /**
     * Reusable holder that lets a bare Image go through the Slot-based drawFrameRegion path.
     */
    private static final Slot scratchImage;

    private static int savedClipX;

    private static int savedClipY;

    private static int savedClipW;

    private static int savedClipH;

    public static BitmapFont mainFont;

    public static BitmapFont secondaryFont;

    public static int mainColor;

    public static int secondaryColor;

    public static boolean useSecondary;

    public static int secondaryOffset;

    /**
     * Returns the previous context so a caller can draw into another target and then put the old
     * one back.
     */
    public static Graphics setGraphics(final Graphics graphics) {
        final Graphics previous = Renderer.graphics;
        Renderer.graphics = graphics;
        return previous;
    }
    public static Graphics getGraphics() {
        return Renderer.graphics;
    }
    public static void saveClip() {
        Renderer.savedClipX = Renderer.graphics.getClipX();
        Renderer.savedClipY = Renderer.graphics.getClipY();
        Renderer.savedClipW = Renderer.graphics.getClipWidth();
        Renderer.savedClipH = Renderer.graphics.getClipHeight();
    }
    public static void restoreClip() {
        Renderer.graphics.setClip(Renderer.savedClipX, Renderer.savedClipY, Renderer.savedClipW, Renderer.savedClipH);
    }
    public static void drawImage(final Slot slot, final int x, final int y) {
        Renderer.graphics.drawImage((Image)slot.data, x, y, Renderer.anchor);
    }
    public static void drawImageRegion(final Image data, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y) {
        // The Image is detached after drawing so the shared holder keeps no reference to it.
        Renderer.scratchImage.data = data;
        drawFrameRegion(Renderer.scratchImage, srcX, srcY, width, height, transform, x, y);
        Renderer.scratchImage.data = null;
    }
    public static void drawFrameRegion(final Slot slot, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y) {
        Renderer.graphics.drawRegion((Image)slot.data, srcX, srcY, width, height, transform, x, y, Renderer.anchor);
    }
    /**
     * Trims the block to the current clip itself and moves offset with it. A clip at x 10 and a
     * 20-wide block at x 4 gives 14 wide at x 10 with offset raised by 6. A top trim of dy rows
     * raises offset by dy times scanLength. Nothing is drawn if the block lies wholly outside.
     */
    public static void drawRgbClipped(final int[] rgb, int offset, final int scanLength, int x, int y, int width, int height, final boolean processAlpha) {
        if (x < Renderer.graphics.getClipX()) {
            final int dx = Renderer.graphics.getClipX() - x;
            x += dx;
            width -= dx;
            offset += dx;
        }
        if (x + width > Renderer.graphics.getClipX() + Renderer.graphics.getClipWidth()) {
            width = Renderer.graphics.getClipX() + Renderer.graphics.getClipWidth() - x;
        }
        if (y < Renderer.graphics.getClipY()) {
            final int dy = Renderer.graphics.getClipY() - y;
            y += dy;
            height -= dy;
            offset += dy * scanLength;
        }
        if (y + height > Renderer.graphics.getClipY() + Renderer.graphics.getClipHeight()) {
            height = Renderer.graphics.getClipY() + Renderer.graphics.getClipHeight() - y;
        }
        if (width > 0 && height > 0) {
            Renderer.graphics.drawRGB(rgb, offset, scanLength, x, y, width, height, processAlpha);
        }
    }
    
    public static int measureText(final char[] chars, final int offset, final int length) {
        int width = Renderer.mainFont.measureChars(chars, offset, length);
        int secondaryWidth;
        // The secondary width includes its offset: main 40, secondary 40 and secondaryOffset 1
        // give 41.
        if (Renderer.useSecondary && (secondaryWidth = Renderer.secondaryFont.measureChars(chars, offset, length) + Renderer.secondaryOffset) > width) {
            width = secondaryWidth;
        }
        return width;
    }
    
    public static int getFontHeight() {
        return Renderer.mainFont.lineHeight;
    }
    
    public static void drawText(final char[] chars, final int offset, final int length, final int x, final int y) {
        if (length <= 0) {
            return;
        }
        // The secondary pass goes first so the main text lands on top of it.
        if (Renderer.useSecondary) {
            Renderer.secondaryFont.drawChars(chars, offset, length, x + Renderer.secondaryOffset, y, false, Renderer.secondaryColor);
        }
        Renderer.mainFont.drawChars(chars, offset, length, x, y, false, Renderer.mainColor);
    }
    
    public static void drawOutlinedText(final BitmapFont bitmapFont, final char[] chars, final int length, final int x, final int y) {
        // Bold fonts get two passes, mainColor with the true flag and then white (0xFFFFFF)
        // without it; other fonts get one mainColor pass.
        if (bitmapFont.bold) {
            bitmapFont.drawChars(chars, 0, length, x, y, true, Renderer.mainColor);
            bitmapFont.drawChars(chars, 0, length, x, y, false, 16777215);
        }
        else {
            bitmapFont.drawChars(chars, 0, length, x, y, false, Renderer.mainColor);
        }
    }
    
    static {
        // 20 is Graphics.TOP | Graphics.LEFT, so x and y name the top-left corner.
        Renderer.anchor = 20;
        scratchImage = new Slot();
    }
}
