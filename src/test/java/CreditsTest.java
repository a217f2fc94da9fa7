import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// CreditsTest — zone 15: dialogs, the leader walks to 235,145, the credits roll and end
// ================================================================
@RunWith(EmulatorRunner.class)
public class CreditsTest {

    private static void step(int action, int frames) {
        GameHarness.hold(action);
        GameHarness.frames(frames);
        GameHarness.release(action);
        GameHarness.frame();
    }

    // infoOpen is private to GameCanvas: reflection
    private static boolean infoOpen() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("infoOpen");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    // Runs the frames, closing each dialog, until the credits roll (or end) or the script ends.
    private static void play(boolean credits) throws Exception {
        for (int i = 0; i < 2000 && BattleUnit.useEvent && GameCanvas.creditsMode != credits; i++) {
            if (infoOpen()) {
                GameHarness.press(16390);
            }
            GameHarness.frame();
        }
    }

    @Test
    public void zoneWalksLeaderAndRollsCredits() throws Exception {
        GameHarness.start();
        GameHarness.reset();
        GameHarness.newGame();
        BattleUnit leader = BattleUnit.leader;
        // above the villager, then left into the zone at x 360..380
        step(0x8002, 25);
        step(0x8000, 30);
        GameHarness.hold(0x8002);
        for (int i = 0; i < 300 && !BattleUnit.useEvent; i++) {
            GameHarness.frame();
        }
        GameHarness.release(0x8002);
        assertTrue(BattleUnit.useEvent);
        play(true);
        assertTrue(GameCanvas.creditsMode);
        assertEquals(235, leader.posX);
        assertEquals(145, leader.posY);
        assertTrue(GameCanvas.creditLines.length > 0);
        GameHarness.frames(20);
        play(false);
        assertFalse(GameCanvas.creditsMode);
        play(true);
        assertFalse(BattleUnit.useEvent);
        assertEquals(7, GameCanvas.scene);
    }
}
