import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ================================================================
// Platform — the game's canvas and frame loop, input, images and record stores
// ================================================================
// Action codes: 0x8000 | n for up, down, left, right and fire (n = 0..4), 0x4000 | n for the
// phone keys of actionTable (2, 8, 4, 6, 5: the same five actions), 16389 and 16390 for the
// left and right soft keys, and 63 for the pointer.
public final class Platform extends Canvas implements Runnable {

    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static Font font;
    static boolean running;
    static short[] currentCfg;
    static short[] previousSet;
    static int pointerX;
    static int pointerY;

    public Platform(CMidlet midlet, GameCanvas game) {
    }

    public void run() {
    }

    protected void paint(Graphics g) {
    }

    public static void initTable(short[][] table) {
    }

    public static void registerKeys(int index, int[] keyAction) {
    }

    public static Image loadImage(String path) {
        return null;
    }

    public static void setColor(int color) {
    }

    public static void drawOverlay(Graphics g) {
    }

    public static boolean isPressed(int action) {
        return false;
    }

    public static boolean isHeld(int action) {
        return false;
    }

    public static boolean hitRect(int left, int top, int right, int bottom) {
        return false;
    }

    public static boolean hitArray(int[] rect) {
        return false;
    }

    public static void postEvent(int kind, int action) {
    }

    public static void pollInput() {
    }

    public static void setDirSlot(int slot, int action) {
    }

    public static int transferRecord(String name, boolean write, int recordId, byte[] buf, int off, int len) {
        return 0;
    }
}
