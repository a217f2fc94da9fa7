import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// ================================================================
// CMidlet — the MIDlet: the protector's splash first, then the game
// ================================================================
public final class CMidlet extends MIDlet {

    GameCanvas game;
    Platform canvas;

    protected void startApp() {
        new GameCanvas(this).startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Creates the game and its canvas and starts the frame loop; called once the splash has run. */
    public void startGame() {
        game = new GameCanvas();
        canvas = new Platform(this, game);
        game.init();
        new Thread(canvas).start();
    }

    public void showGame() {
        Display.getDisplay(this).setCurrent(canvas);
    }
}
