import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// TalkTest — fire next to the villager opens its dialog; fire pages and closes, right soft skips
// ================================================================
@RunWith(EmulatorRunner.class)
public class TalkTest {

    // infoOpen and textBox are private to GameCanvas: reflection
    private static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static boolean open() throws Exception {
        return ((Boolean) get("infoOpen")).booleanValue();
    }

    private static void key(int action) {
        GameHarness.press(action);
        GameHarness.frame();
    }

    @Test
    public void dialogPagesClosesAndSkips() throws Exception {
        GameHarness.start();
        GameHarness.reset();
        GameHarness.newGame();
        // Walking left for 100 steps ends beside the villager (type 4), which becomes
        // BattleUnit.target.
        GameHarness.walk(0x8002, 100);
        assertEquals(4, BattleUnit.target.type);
        key(0x8004);
        assertTrue(open());
        // Camera follow is off while the dialog is open and must come back when it closes.
        assertFalse(Camera.followEnabled);
        // the world is frozen while it is open
        int x = BattleUnit.leader.posX;
        // Holding right for ten frames must not move the leader while the dialog is open.
        GameHarness.hold(0x8003);
        GameHarness.frames(10);
        GameHarness.release(0x8003);
        assertEquals(x, BattleUnit.leader.posX);
        // fire scrolls the long line by two lines; the right soft key skips the rest
        ScrollingTextList box = (ScrollingTextList) get("textBox");
        key(0x8004);
        // The dialog stays open because the line is longer than the box.
        assertTrue(box.scrollOffset > 0 && open());
        key(16390);
        assertFalse(open());
        assertTrue(Camera.followEnabled);
        // talk again: page to the end, then fire closes it
        key(0x8004);
        assertTrue(open());
        GameHarness.frame(); // the text is laid out when first drawn
        // Paging is capped at 20 so a box that never ends fails the test instead of looping.
        for (int i = 0; i < 20 && !box.isAtEnd(); i++) {
            key(0x8004);
        }
        assertTrue(box.isAtEnd());
        key(0x8004);
        assertFalse("fire on the last page closes the dialog", open());
        assertTrue(Camera.followEnabled);
    }
}
