import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

// ================================================================
// GameHarness — the game in a headless MicroEmulator, stepped frame by frame by the tests
// ================================================================
// The emulator and the game start once per JVM (the game's state is static). The canvas is
// never shown, so Platform's own loop idles and only frame() advances the game.
public final class GameHarness {

    static CMidlet midlet;
    static GameCanvas game;
    static Platform canvas;
    static Image screen;
    private static Graphics g;

    private GameHarness() {
    }

    /** Boots the emulator and starts the game behind the protector; later calls do nothing. */
    public static synchronized void start() {
        if (midlet != null) {
            return;
        }
        try {
            // What Common.startMidlet does, less startApp (which would run the protector).
            MIDletContext context = new MIDletContext();
            MIDletBridge.setThreadMIDletContext(context);
            MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
            midlet = new CMidlet();
            MIDletBridge.setCurrentMIDlet(midlet);
            MIDletBridge.setThreadMIDletContext(null);
            // The state the finished splash leaves (GameCanvas.markStarted); nothing in the game may.
            Field started = field(GameCanvas.class, "startedFlag");
            started.setInt(null, started.getInt(null) + 1);
            agree(0, "checkConst0", "harness check 0");
            agree(2, "checkConst2", "harness check 2");
        } catch (Exception e) {
            throw new IllegalStateException("cannot boot MicroEmulator", e);
        }
        midlet.startGame();
        game = midlet.game;
        canvas = midlet.canvas;
        screen = Image.createImage(Platform.screenWidth, Platform.screenHeight);
        g = screen.getGraphics();
    }

    // Puts a check string of the harness's own and sets its constant to hashString(text) - elapsed.
    private static void agree(int index, String constant, String text) throws Exception {
        ((String[]) field(GameCanvas.class, "checkStrings").get(null))[index] = text;
        Method hash = GameCanvas.class.getDeclaredMethod("hashString", String.class);
        hash.setAccessible(true);
        long elapsed = field(GameCanvas.class, "elapsed").getLong(null);
        field(GameCanvas.class, constant).setInt(null, (int) (((Integer) hash.invoke(null, text)) - elapsed));
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Deletes every record store and drops pending input, for a test that wants a clean phone. */
    public static void reset() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        Platform.pollInput();
        Platform.pollInput();
    }

    /** One step of Platform.run: input, clear, game.runScene. */
    public static void frame() {
        canvas.step(g);
    }

    /** From the start of the game to the title menu, answering the sound prompt with "no". */
    public static void title() {
        untilScene(15, 300);
        press(0x8004);
        untilScene(4, 50);
        frames(30);
    }

    /** From the start of the game to the start map of a new game. */
    public static void newGame() {
        title();
        press(0x8004);
        untilScene(7, 300);
        frames(2);
    }

    // New game, past event 52's popups, then on to the monster; returns where the wipe began.
    public static int[] toBattle() {
        start();
        newGame();
        hold(0x8001);
        for (int i = 0; i < 60 && !GameCanvas.popupOpen; i++) {
            frame();
        }
        release(0x8001);
        for (int i = 0; i < 10 && GameCanvas.popupOpen; i++) {
            press(0x8004);
            frames(3);
        }
        hold(0x8001);
        frames(20);
        release(0x8001);
        hold(0x8002);
        for (int i = 0; i < 200 && BattleUnit.leader.posX > 600; i++) {
            frame();
        }
        release(0x8002);
        hold(0x8001);
        for (int i = 0; i < 300 && GameCanvas.scrollX < 0; i++) {
            frame();
        }
        release(0x8001);
        int[] at = { BattleUnit.leader.posX, BattleUnit.leader.posY };
        for (int i = 0; i < 100 && (!GameCanvas.inBattle || GameCanvas.scrollX >= 0); i++) {
            frame();
        }
        if (!GameCanvas.inBattle) {
            throw new IllegalStateException("no battle");
        }
        return at;
    }

    /** Holds a direction until the leader stops moving (blocked) or maxFrames pass. */
    public static void walk(int action, int maxFrames) {
        hold(action);
        int x = BattleUnit.leader.posX, y = BattleUnit.leader.posY;
        for (int i = 0; i < maxFrames; i++) {
            frame();
            if (i > 2 && x == BattleUnit.leader.posX && y == BattleUnit.leader.posY) {
                break;
            }
            x = BattleUnit.leader.posX;
            y = BattleUnit.leader.posY;
        }
        release(action);
        frame();
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Runs frames until the game is in the scene; false when maxFrames pass first. */
    public static boolean untilScene(int scene, int maxFrames) {
        for (int i = 0; i < maxFrames && GameCanvas.scene != scene; i++) {
            frame();
        }
        return GameCanvas.scene == scene;
    }

    // The key code a phone sends for an action, or 0 for one without a key (the pointer).
    private static int keyCode(int action) {
        switch (action) {
            case 16389:
                return -6;
            case 16390:
                return -7;
            case 63:
                return 0;
            default:
                if ((action & 0x8000) != 0) {
                    int[] gameActions = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE };
                    return canvas.getKeyCode(gameActions[action & 7]);
                }
                int[] keys = { Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM5 };
                return keys[action & 7];
        }
    }

    /** Presses and releases the key: the action is pressed in the next frame. */
    public static void press(int action) {
        int code = keyCode(action);
        if (code == 0) {
            Platform.postEvent(2, action);
            return;
        }
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    public static void hold(int action) {
        canvas.keyPressed(keyCode(action));
    }

    public static void release(int action) {
        canvas.keyReleased(keyCode(action));
    }

    /** A tap at screen x,y: pressed (with its touch zone) in the next frame. */
    public static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    /** Writes the last frame to a PNG. */
    public static void screenshot(String pngPath) throws IOException {
        int w = screen.getWidth(), h = screen.getHeight();
        int[] argb = new int[w * h];
        screen.getRGB(argb, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, argb, 0, w);
        ImageIO.write(out, "png", new File(pngPath));
    }
}
