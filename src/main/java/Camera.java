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
    static boolean exitPending;
    static int exitIndex;
    static int mapSpeed;
    static int minX;
    static int minY;
    static int maxX;
    static int maxY;
    static boolean shaking;
    static boolean flashing;
    static int flashFrame;
    static int flashCount;
    static int shakeTime;
    static int speed;

    // Tiles are bytes read as 0..255.
    private static int tileset;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] tiles;
    private static byte[] attributes;

    // The world rectangle the view is kept inside (setBounds), in pixels.
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;

    // Counts frames for the jitter of an open-ended shake (shaking without shakeTime).
    private static int tick;

    private Camera() {
    }

    public static void loadMap(DataInputStream in) throws IOException {
        tileset = in.readByte() & 0xFF;
        mapWidth = in.readShort();
        mapHeight = in.readShort();
        tiles = new byte[mapWidth * mapHeight];
        attributes = new byte[mapWidth * mapHeight];
        in.readFully(tiles);
        in.readFully(attributes);
        GameCanvas.ensureImage(tileset);
        Sprite.loadSlots(in);
        resetBounds();
        // -100 marks the buffer as never drawn, so drawTiles refills it and render first centres
        // the view on the focus.
        minX = minY = maxX = maxY = -100;
    }

    public static void render(Graphics g) {
        g.setClip(0, 0, viewWidth, viewHeight);
        if (followEnabled) {
            // A freshly loaded map starts with the view at the focus, so the slots around the
            // focus (not those around the old view) are the ones kept and spawned this frame.
            if (minX == -100) {
                follow();
            }
            Sprite s = Sprite.head;
            while (s != null) {
                // Taken before the sprite may detach itself from the list.
                Sprite next = s.next;
                if (s.state == 1 || s.state == 0 && !isInView(s.bounds, 0)) {
                    // A hidden sprite (state 1: an opened chest, a finished event zone, a beaten
                    // enemy) goes at once and is not respawned this visit; one in state 0 that has
                    // left the view gives its slot back for a later respawn.
                    s.detach(s.state == 1);
                } else if (s.updating) {
                    s.move();
                    s.update();
                }
                s = next;
            }
            // Re-sorting waits until every sprite has moved: a sprite sorted further down the
            // list during the loop above would be reached, and moved, a second time.
            for (s = Sprite.head; s != null; ) {
                Sprite next = s.next;
                if (s.updating && s.needsReorder) {
                    s.reposition();
                }
                s = next;
            }
            Sprite.spawnSlotsInView();
            follow();
        }

        int drawX = viewX;
        int drawY = viewY;
        tick++;
        if (shakeTime > 0 || shaking) {
            // A timed shake counts shakeTime down to 0; an open-ended one uses tick. Bit 0 of t
            // picks -2 or +2 for x, bit 1 the same for y: t = 3 gives (+2, +2), t = 0 gives (-2,
            // -2).
            int t = shakeTime > 0 ? --shakeTime : tick;
            drawX += ((t & 1) << 2) - 2;
            drawY += ((t & 2) << 1) - 2;
        }
        if (flashing) {
            // Every other frame of the effect is white, flashCount white frames in all.
            boolean white = (flashFrame & 1) == 0;
            // flashCount 3 runs 6 frames, white on frames 0, 2 and 4. A white frame draws neither
            // tiles nor sprites.
            if (++flashFrame >= flashCount << 1) {
                flashing = false;
                flashFrame = 0;
            }
            if (white) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, viewWidth, viewHeight);
                return;
            }
        }

        drawTiles(g, drawX, drawY);
        for (Sprite s = Sprite.head; s != null; s = s.next) {
            if (s.visible) {
                s.drawAt(g, s.posX - drawX, s.posY - drawY);
            }
        }
    }

    // The buffer holds tilesX x tilesY tiles from (minX, minY), enough for any view whose top-left
    // tile is that one; it is redrawn whole when the view reaches another tile.
    private static void drawTiles(Graphics g, int x, int y) {
        // A shake can take x to -2. >> 4 floors that to tile -1, which fillBuffer leaves black.
        int tx = x >> 4;
        int ty = y >> 4;
        // The max checks also catch a change of tilesX or tilesY since the last fill.
        if (tx != minX || ty != minY || maxX != tx + tilesX - 1 || maxY != ty + tilesY - 1) {
            minX = tx;
            minY = ty;
            maxX = tx + tilesX - 1;
            maxY = ty + tilesY - 1;
            fillBuffer();
        }
        // The offset is the view's position inside its top-left tile, 0 to -15 pixels.
        g.drawImage(bufferImage, (minX << 4) - x, (minY << 4) - y, Graphics.TOP | Graphics.LEFT);
    }

    private static void fillBuffer() {
        GameCanvas.ensureImage(tileset);
        Image img = GameCanvas.images[tileset];
        // Without the tileset image count is 0, so every tile is drawn black and t % columns is
        // never reached.
        int columns = img == null ? 0 : img.getWidth() >> 4;
        int count = img == null ? 0 : columns * (img.getHeight() >> 4);
        Graphics bg = bufferGraphics;
        for (int j = 0; j < tilesY; j++) {
            for (int i = 0; i < tilesX; i++) {
                int t = tileAt(1, minX + i, minY + j);
                // Off the map, or a number past the tileset's end, is left black.
                if (t < 0 || t >= count) {
                    bg.setColor(0);
                    bg.fillRect(i << 4, j << 4, 16, 16);
                } else {
                    bg.drawRegion(img, (t % columns) << 4, (t / columns) << 4, 16, 16, 0,
                            i << 4, j << 4, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // Centres the view on the focus unless no sprite is followed or the view is locked.
    private static void follow() {
        if (focus != null && !locked) {
            centerOn(focus.posX, focus.posY);
        }
    }

    public static void reset() {
        // The focus stays: after a door the surviving leader is still the one to follow.
        viewX = 0;
        // The -100 below forces the next render to refill the tile buffer.
        viewY = 0;
        stopEffects();
        resetBounds();
        minX = minY = maxX = maxY = -100;
    }

    public static void clearExit() {
        exitPending = false;
    }

    // margin lets the view go that many pixels past the rectangle on each side.
    public static void setBounds(int left, int top, int right, int bottom, int margin) {
        boundLeft = left - margin;
        boundTop = top - margin;
        boundRight = right + margin;
        boundBottom = bottom + margin;
    }

    public static void resetBounds() {
        // By default the whole map: 20 x 15 tiles give 0..320 by 0..240.
        setBounds(0, 0, mapWidth << 4, mapHeight << 4, 0);
    }

    public static void centerOn(int x, int y) {
        // A focus at x 200 with a 176-wide view gives 112 before clamping.
        viewX = clamp(x - (viewWidth >> 1), boundLeft, boundRight, mapWidth << 4, viewWidth);
        viewY = clamp(y - (viewHeight >> 1), boundTop, boundBottom, mapHeight << 4, viewHeight);
    }

    // Keeps a view of the given size inside both the bounds and the map; an area narrower than
    // the view is centred in it instead.
    private static int clamp(int v, int low, int high, int mapSize, int size) {
        // The bounds are cut to the map first, so a margin never shows past the map's edge.
        if (low < 0) {
            low = 0;
        }
        if (high > mapSize) {
            high = mapSize;
        }
        if (high - low <= size) {
            // An area 100 wide with a 176-wide view gives low - 38, so the view hangs equally past
            // both sides.
            return low + ((high - low - size) >> 1);
        }
        if (v < low) {
            return low;
        }
        return v > high - size ? high - size : v;
    }

    public static void exitTo(int exit) {
        exitIndex = exit;
        exitPending = true;
    }

    public static void stopEffects() {
        shakeTime = 0;
        shaking = false;
        flashing = false;
        flashFrame = 0;
    }

    public static int tileAt(int layer, int tx, int ty) {
        // Also answers before any map has been loaded.
        if (tiles == null || tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight) {
            // Outside the map is solid (code 10) and has no tile.
            return layer == 0 ? 10 : -1;
        }
        int i = ty * mapWidth + tx;
        // & 0xFF reads codes and tile numbers 128..255 as positive.
        return (layer == 0 ? attributes[i] : tiles[i]) & 0xFF;
    }

    public static boolean isInView(short[] rect, int from) {
        // The 16-pixel margin is inclusive, so a sprite just outside the view still counts as in
        // it and is not detached.
        return rect[from] <= viewX + viewWidth + 16 && rect[from + 2] >= viewX - 16
                && rect[from + 1] <= viewY + viewHeight + 16 && rect[from + 3] >= viewY - 16;
    }
}
