import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// ChestTest — a chest gives its reward once, also after leaving the map and coming back
// ================================================================
@RunWith(EmulatorRunner.class)
public class ChestTest {

    private static void step(int action, int frames) {
        GameHarness.hold(action);
        GameHarness.frames(frames);
        GameHarness.release(action);
        GameHarness.frame();
    }

    // Fire at whatever is in front; the bag's item 36 count must stay as it is.
    private static void fireGivesNothing(int count) {
        GameHarness.press(0x8004);
        GameHarness.frames(3);
        assertFalse(GameCanvas.popupOpen);
        assertEquals(count, BattleUnit.inventory[36]);
    }

    @Test
    public void rewardOnceEvenAfterLeaving() throws Exception {
        GameHarness.start();
        GameHarness.reset();
        GameHarness.newGame();
        // round the event zone below the start: left, down, left, then up against the chest
        step(0x8002, 25);
        step(0x8001, 50);
        step(0x8002, 15);
        GameHarness.walk(0x8000, 50);
        BattleUnit chest = BattleUnit.target;
        assertEquals(28, chest.type);
        int count = BattleUnit.inventory[36] + 1;
        GameHarness.press(0x8004);
        GameHarness.frame();
        assertTrue(GameCanvas.popupOpen);
        assertEquals(count, BattleUnit.inventory[36]);
        // fire closes the popup; the chest hides and gives nothing more
        GameHarness.press(0x8004);
        GameHarness.frames(2);
        assertFalse(GameCanvas.popupOpen);
        assertFalse(chest.visible);
        fireGivesNothing(count);
        // through the door at 960,400 to map 1, back, and up to the chest's place again
        step(0x8001, 16);
        step(0x8003, 120);
        GameHarness.walk(0x8001, 100);
        assertTrue(GameHarness.untilScene(7, 300));
        step(0x8000, 10);
        GameHarness.walk(0x8001, 50);
        assertTrue(GameHarness.untilScene(7, 300));
        assertEquals(10, GameCanvas.loadedLevel);
        step(0x8000, 50);
        step(0x8002, 120);
        GameHarness.walk(0x8000, 30);
        fireGivesNothing(count);
    }
}
