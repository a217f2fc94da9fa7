import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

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

    // about 18 frames a second
    private static final int FRAME_MS = 55;
    private static final int IDLE_MS = 100;

    // MicroEmulator's soft keys (ButtonDetaultDeviceKeyCodes: SOFT1 -6, SOFT2 -7)
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;

    private static final int ACTION_SOFT_LEFT = 16389;
    private static final int ACTION_SOFT_RIGHT = 16390;
    private static final int ACTION_POINTER = 63;

    // Every action is one bit, n = code & 63, so 0x8000 | n and 0x4000 | n share it. The key
    // events arrive on the UI thread and the frames run on the loop thread, hence the lock.
    private static final Object lock = new Object();
    private static long pending;       // pressed since the last pollInput
    private static long pressed;       // pressed this frame and not yet taken by isPressed
    private static boolean tapped;     // the pointer went down since the last frame
    private static long keysDown;      // keys down now
    private static long pointerDown;   // bits held by the pointer until it is released
    private static long frameHeld;     // held for this frame only (injectAction mode 0)

    private static int[][] keyTable = new int[0][];
    private static int backColor = -1;   // the next frame's clear colour, -1 for none

    private final CMidlet midlet;
    private final GameCanvas game;
    private Image frame;
    private Graphics frameGraphics;

    public Platform(CMidlet midlet, GameCanvas game) {
        this.midlet = midlet;
        this.game = game;
        // Full screen first: a Canvas caches its size on the first getWidth/getHeight, and
        // MicroEmulator answers with the full display size even before the canvas is shown,
        // which GameCanvas.init needs for its buffers.
        setFullScreenMode(true);
        setScreenSize(getWidth(), getHeight());
        font = Font.getDefaultFont();
    }

    public void run() {
        while (running) {
            // The protector's guards: no frames until the splash has run and while the canvas is
            // hidden (or never shown, as under the tests), and no clock before the splash either.
            if (!isShown() || GameCanvas.currentDisplayable() != this) {
                pause(IDLE_MS);
                continue;
            }
            long start = GameCanvas.timeIfEnabled();
            step(frameGraphics);
            repaint();
            serviceRepaints();
            // The frame's own time comes off the wait: a frame that took 40 ms sleeps 15 more.
            pause(FRAME_MS - (int) (GameCanvas.timeIfEnabled() - start));
        }
        // running going false is the way out of the game.
        midlet.notifyDestroyed();
    }

    // One frame: the presses since the last frame become this frame's, then the frame is
    // cleared when the game asked for it and the game draws it; otherwise the last picture stays
    // under the new one (the in-game menu slides in over the map). The tests step frames with it.
    void step(Graphics g) {
        pollInput();
        g.setClip(0, 0, screenWidth, screenHeight);
        // Colours are 0..0xFFFFFF, so -1 never clashes with one. Each setClearColor clears one
        // frame only.
        if (backColor >= 0) {
            g.setColor(backColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            backColor = -1;
        }
        game.runScene(g);
    }

    private static void pause(int ms) {
        if (ms <= 0) {
            // a slow frame still lets the UI thread deliver its key events
            Thread.yield();
        } else {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
        }
    }

    private void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        centerX = w >> 1;
        centerY = h >> 1;
        // The buffer is kept while the size is the same; a new size starts from a blank picture.
        if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
            frame = Image.createImage(w, h);
            frameGraphics = frame.getGraphics();
        }
    }

    protected void sizeChanged(int w, int h) {
        // A zero size is ignored, since Image.createImage refuses it.
        if (w > 0 && h > 0) {
            setScreenSize(w, h);
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ================================================================
    // Input
    // ================================================================

    private static long bit(int action) {
        // 0x8004 and 0x4004 both map to bit 4. The soft keys take bits 5 and 6, the pointer bit
        // 63.
        return 1L << (action & 63);
    }

    private int keyAction(int keyCode) {
        // Registered keys are checked first, so they override the soft keys and the game actions.
        for (int i = 0; i < keyTable.length; i++) {
            if (keyTable[i] != null && keyTable[i][0] == keyCode) {
                return keyTable[i][1];
            }
        }
        if (keyCode == KEY_SOFT_LEFT) {
            return ACTION_SOFT_LEFT;
        }
        if (keyCode == KEY_SOFT_RIGHT) {
            return ACTION_SOFT_RIGHT;
        }
        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (gameAction) {
            case UP:
                return 0x8000;
            case DOWN:
                return 0x8001;
            case LEFT:
                return 0x8002;
            case RIGHT:
                return 0x8003;
            case FIRE:
                return 0x8004;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int action = keyAction(keyCode);
        if (action != 0) {
            synchronized (lock) {
                // pending records the press for the next frame, keysDown the hold.
                pending |= bit(action);
                keysDown |= bit(action);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int action = keyAction(keyCode);
        if (action != 0) {
            synchronized (lock) {
                // Only the hold ends. A press released before the next frame still counts once
                // through pending.
                keysDown &= ~bit(action);
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (lock) {
            pointerX = x;
            pointerY = y;
            long bits = bit(ACTION_POINTER);
            int action = zoneAt(x, y);
            if (action != 0) {
                bits |= bit(action);
            }
            // Replaced, not added to: only the latest touch's zone is held.
            pointerDown = bits;
            pending |= bits;
        }
    }

    protected void pointerDragged(int x, int y) {
        // Dragging only moves the point. The held bits stay those of the zone first touched.
        pointerX = x;
        pointerY = y;
    }

    protected void pointerReleased(int x, int y) {
        synchronized (lock) {
            pointerX = x;
            pointerY = y;
            // Releasing ends every bit the pointer held.
            pointerDown = 0;
        }
    }

    // A zone is 6 shorts: anchor, x1, y1, x2, y2, action (see zoneEdge for the anchor).
    public static void initTable(short[][] table) {
        // The game picks one of the layouts later (currentCfg); zones are resolved against the
        // screen size whenever they are used. None is active until then.
        currentCfg = null;
    }

    public static void registerKeys(int index, int[] keyAction) {
        if (index >= keyTable.length) {
            // Grows to index + 1. The gaps stay null, and keyAction skips them.
            int[][] grown = new int[index + 1][];
            System.arraycopy(keyTable, 0, grown, 0, keyTable.length);
            keyTable = grown;
        }
        keyTable[index] = keyAction;
    }

    // One edge of a zone. The anchor byte (high byte for x1/y1, low byte for x2/y2) says where
    // the offset is measured from: 0x10 the right edge, 0x20 minus half the width, 0x02 the
    // bottom edge, 0x04 minus half the height.
    private static int zoneEdge(int anchor, int offset, boolean vertical) {
        if (vertical) {
            // Anchor 0x02 with offset -40 on a 320-high screen gives 280.
            return offset + ((anchor & 0x02) != 0 ? screenHeight : 0) - ((anchor & 0x04) != 0 ? screenHeight >> 1 : 0);
        }
        return offset + ((anchor & 0x10) != 0 ? screenWidth : 0) - ((anchor & 0x20) != 0 ? screenWidth >> 1 : 0);
    }

    private static int zoneAt(int x, int y) {
        short[] cfg = currentCfg;
        if (cfg == null) {
            return 0;
        }
        for (int i = 0; i + 5 < cfg.length; i += 6) {
            // The anchor 0x1002 gives hi 0x10 (x1 from the right edge) and lo 0x02 (y2 from the
            // bottom).
            int hi = cfg[i] >> 8, lo = cfg[i] & 0xff;
            // Right and bottom edges are exclusive, and the first matching zone wins.
            if (x >= zoneEdge(hi, cfg[i + 1], false) && x < zoneEdge(lo, cfg[i + 3], false)
                    && y >= zoneEdge(hi, cfg[i + 2], true) && y < zoneEdge(lo, cfg[i + 4], true)) {
                return cfg[i + 5];
            }
        }
        return 0;
    }

    // Outlines the touch zones of the current layout: a hint, so thin and grey. The overlay
    // covers the whole screen, so the clip a text box left is lifted (the game draws its soft-key
    // words and skip buttons at the screen's edges right after this).
    public static void drawOverlay(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        short[] cfg = currentCfg;
        if (cfg == null) {
            return;
        }
        int color = g.getColor();
        g.setColor(0x808080);
        for (int i = 0; i + 5 < cfg.length; i += 6) {
            int hi = cfg[i] >> 8, lo = cfg[i] & 0xff;
            int l = zoneEdge(hi, cfg[i + 1], false), t = zoneEdge(hi, cfg[i + 2], true);
            int r = zoneEdge(lo, cfg[i + 3], false), b = zoneEdge(lo, cfg[i + 4], true);
            // The -1 keeps the outline on the zone's own pixels, as zoneAt counts them.
            g.drawRect(l, t, r - l - 1, b - t - 1);
        }
        // The caller's colour is put back.
        g.setColor(color);
    }

    public static boolean isPressed(int action) {
        // A press acts once: the first check that sees it takes it, so a fire press that closes
        // a dialog or a popup does not also talk to whoever stands next to the leader.
        long b = bit(action);
        if ((pressed & b) == 0) {
            return false;
        }
        // Cleared here, so later checks of the same action this frame see false.
        pressed &= ~b;
        return true;
    }

    public static boolean isHeld(int action) {
        // Held by a key, the pointer or injectAction mode 0.
        return ((keysDown | pointerDown | frameHeld) & bit(action)) != 0;
    }

    public static boolean hitRect(int left, int top, int right, int bottom) {
        // tapped lasts only the frame after the touch went down; by then dragging may have moved
        // the point.
        return tapped && pointerX >= left && pointerX < right && pointerY >= top && pointerY < bottom;
    }

    public static boolean hitArray(int[] rect) {
        // This rect is {x, y, width, height}, not {left, top, right, bottom}.
        return hitRect(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
    }

    // Kind 2: the action counts as pressed in the next frame (a tap turned into a key).
    public static void postEvent(int kind, int action) {
        if (kind == 2) {
            synchronized (lock) {
                pending |= bit(action);
            }
        }
    }

    // A press acts once: the presses gathered since the last call replace this frame's.
    public static void pollInput() {
        synchronized (lock) {
            // Replaced: a press nobody took last frame is dropped.
            pressed = pending;
            tapped = (pending & bit(ACTION_POINTER)) != 0;
            pending = 0;
            // Mode 0 injections last one frame.
            frameHeld = 0;
        }
    }

    // Mode 0: held this frame; mode 4: pressed this frame (the leader's touch walking).
    public static void injectAction(int mode, int action) {
        if (mode == 0) {
            frameHeld |= bit(action);
        } else if (mode == 4) {
            // Added to pressed directly, so it acts in this frame, not the next.
            pressed |= bit(action);
        }
    }

    // ================================================================
    // Images and record stores
    // ================================================================

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setClearColor(int color) {
        backColor = color;
    }

    // Records are numbered from 1. Returns the bytes read or written; a missing store or record
    // reads as 0 bytes.
    public static int transferRecord(String name, boolean write, int recordId, byte[] buf, int off, int len) {
        RecordStore store = null;
        try {
            // Writing creates the store if missing. Reading a missing store throws and returns 0
            // below.
            store = RecordStore.openRecordStore(name, write);
            if (write) {
                // setRecord needs the record to exist; the lower numbers are filled with empty
                // records so that each kind of data keeps its fixed number.
                while (store.getNextRecordID() <= recordId) {
                    // Writing record 3 into an empty store adds records 1, 2 and 3, then sets 3.
                    store.addRecord(null, 0, 0);
                }
                store.setRecord(recordId, buf, off, len);
                return len;
            }
            byte[] data = store.getRecord(recordId);
            // A record holding no data, such as an empty filler, reads as null.
            if (data == null) {
                return 0;
            }
            // A record longer than len is cut to len bytes.
            int n = Math.min(len, data.length);
            System.arraycopy(data, 0, buf, off, n);
            return n;
        } catch (Exception e) {
            // Any failure reads or writes as 0 bytes.
            return 0;
        } finally {
            // The store is closed after a failure too.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }
}
