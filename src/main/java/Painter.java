import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing target of a screen: wraps the shared canvas's Graphics.
 */
public final class Painter {
    /**
     * Bit 8 lets text draw while the screen is suspended. It is set: the placeholder title art has
     * no prompt of its own, so the title page draws it as text.
     */
    public static int flags = 8;
    private final Graphics g;

    public Painter(Graphics g) {
        this.g = g;
    }

    /**
     * Back to the full 240x320 screen at the origin.
     */
    public void reset() {
        this.g.translate(-this.g.getTranslateX(), -this.g.getTranslateY());
        this.g.setClip(0, 0, 240, 320);
    }

    /**
     * Black and the default font, as a fresh Graphics has them.
     */
    public void refresh() {
        this.g.setColor(0);
        this.g.setFont(Font.getDefaultFont());
    }

    public void setClip(int x, int y, int width, int height) {
        this.g.setClip(x, y, width, height);
    }

    public void setColor(int color) {
        this.g.setColor(color);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        this.g.drawImage(image, x, y, anchor);
    }

    public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        this.g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public void drawString(String text, int x, int y, int anchor) {
        this.g.drawString(text, x, y, anchor);
    }

    public void fillRect(int x, int y, int width, int height) {
        this.g.fillRect(x, y, width, height);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        this.g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        this.g.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int width, int height) {
        this.g.drawRect(x, y, width, height);
    }
}
