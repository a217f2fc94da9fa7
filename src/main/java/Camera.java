import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ================================================================
// Camera — the map, its tiles, the view that follows the focus, and the sprites on it
// ================================================================
// A map, /res/l<N>, as loadMap reads it (big-endian):
//   byte  tileset               image index (GameCanvas.images); tiles are 16 x 16, numbered
//                               left to right, top to bottom in the image
//   short width, height         in tiles
//   width * height bytes        tile numbers, row by row (tileAt layer 1)
//   width * height bytes        tile attribute codes, row by row (tileAt layer 0; BattleUnit
//                               turns 1, 2, 3, 7, 10, 11 and 14 into collision flags, 0 is free)
//   the spawn slots             Sprite.loadSlots: short count, then 8 shorts a slot
public final class Camera {

    static int bufferWidth;
    static int bufferHeight;
    static int tilesX;
    static int tilesY;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static int viewWidth;
    static int viewHeight;
    static int viewX;
    static int viewY;
    static Sprite focus;
    static boolean followEnabled;
    static boolean locked;
    static boolean lockedY;
    static boolean scrolling;
    static boolean finished;
    static int index;
    static int mapSpeed;
    static int minX;
    static int minY;
    static int maxX;
    static int maxY;
    static boolean shaking;
    static boolean flashing;
    static int flashX;
    static int flashY;
    static int shakeTime;
    static int speed;

    private Camera() {
    }

    public static void loadMap(DataInputStream in) throws IOException {
    }

    public static void render(Graphics g) {
    }

    public static void reset() {
    }

    public static void finish() {
    }

    public static void setBounds(int left, int top, int right, int bottom, int margin) {
    }

    public static void resetBounds() {
    }

    public static void centerOn(int x, int y) {
    }

    public static void pan(int exit) {
    }

    public static void stopEffects() {
    }

    public static int tileAt(int layer, int tx, int ty) {
        return 0;
    }

    public static boolean isInView(short[] slot, int from) {
        return false;
    }
}
