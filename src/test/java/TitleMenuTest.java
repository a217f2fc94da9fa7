import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// TitleMenuTest — the title menu: cursor, help, about, sound toggle, exit prompt
// ================================================================
@RunWith(EmulatorRunner.class)
public class TitleMenuTest {

    /**
     * One frame per press lets the scene act on each key before the next one arrives.
     */
    private static void key(int action) {
        GameHarness.press(action);
        GameHarness.frame();
    }

    @Test
    public void menuPagesSoundAndExit() throws Exception {
        GameHarness.start();
        GameHarness.reset();
        GameHarness.title();
        // entries: new game, continue, sound, help, about, exit; right x3 = help
        key(0x8003);
        key(0x8003);
        key(0x8003);
        key(0x8004);
        assertEquals(9, GameCanvas.scene);
        // Leaving help returns to the title with the cursor still on help, which the next step
        // relies on.
        key(16390);
        assertEquals(4, GameCanvas.scene);
        // back on help: one more right is about
        key(0x8003);
        key(0x8004);
        assertEquals(10, GameCanvas.scene);
        // Fire on about returns to the title with the cursor still on about.
        key(0x8004);
        assertEquals(4, GameCanvas.scene);
        // left twice from about is sound: fire toggles it
        key(0x8002);
        key(0x8002);
        // After reset, sound starts off, so two fires must end where they began.
        assertFalse(GameCanvas.soundEnabled);
        key(0x8004);
        assertTrue(GameCanvas.soundEnabled);
        key(0x8004);
        assertFalse(GameCanvas.soundEnabled);
        // right x3 is exit: the right soft key answers no
        key(0x8003);
        key(0x8003);
        key(0x8003);
        key(0x8004);
        assertEquals(13, GameCanvas.scene);
        key(16390);
        assertEquals(4, GameCanvas.scene);
        // Answering no keeps the program running.
        assertTrue(Platform.running);
        // the cursor is back on new game; left wraps to exit, the left soft key answers yes
        key(0x8002);
        key(0x8004);
        assertEquals(13, GameCanvas.scene);
        key(16389);
        assertFalse(Platform.running);
    }
}
