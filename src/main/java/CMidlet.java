import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// ================================================================
// CMidlet — the MIDlet: the protector's splash first, then the game
// ================================================================
public final class CMidlet extends MIDlet {

    GameCanvas game;
    Platform canvas;
    private boolean started;

    protected void startApp() {
        // MIDP calls startApp again when a paused MIDlet resumes (MicroEmulator does so when its
        // window is restored); the splash and the game must not be built twice, and the Display
        // still holds the current screen.
        if (started) {
            return;
        }
        started = true;
        // Starts the splash; startGame follows once it has run.
        new GameCanvas(this).startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Creates the game and its canvas and starts the frame loop; called once the splash has run. */
    public void startGame() {
        game = new GameCanvas();
        // The canvas sets the screen size that init builds its buffers from.
        canvas = new Platform(this, game);
        game.init();
        // Must be set before the thread starts: run sees false, leaves its loop at once and calls
        // notifyDestroyed.
        Platform.running = true;
        new Thread(canvas).start();
    }

    public void showGame() {
        Display.getDisplay(this).setCurrent(canvas);
    }
}
