import javax.microedition.lcdui.Graphics;

// ================================================================
// Painter — plain boxes for the menu and battle panels
// ================================================================
public final class Painter {

    private Painter() {
    }

    /** Fills the box with fill and outlines it with border. */
    public static void drawBox(Graphics g, int fill, int border, int x, int y, int w, int h) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        // drawRect covers w + 1 pixels, so w - 1 keeps the outline inside the filled box.
        g.drawRect(x, y, w - 1, h - 1);
    }
}
