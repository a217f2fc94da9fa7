import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// BattleFleeTest — the ring's down slot flees: the party runs off and is back on the map
// ================================================================
@RunWith(EmulatorRunner.class)
public class BattleFleeTest {

    @Test
    public void fleeingEndsTheBattleWhereTheLeaderWas() {
        int[] at = toBattle();
        BattleUnit lead = BattleUnit.leader;
        flee();
        GameHarness.frames(10);
        assertTrue(GameCanvas.shopOpen);
        GameHarness.frames(10);
        assertFalse(GameCanvas.shopOpen);
        assertEquals(at[0], lead.posX);
        assertEquals(at[1], lead.posY);
        assertEquals(0, BattleUnit.unitCounts[1]);
    }

    // Opens the ring, moves down to flee and picks it.
    private static void flee() {
        GameHarness.press(0x8004);
        GameHarness.frame();
        GameHarness.press(0x8001);
        GameHarness.frame();
        GameHarness.press(0x8004);
        GameHarness.frame();
    }

    // New game, past event 52's popups, then on to the monster; returns where the wipe began.
    private static int[] toBattle() {
        GameHarness.start();
        GameHarness.newGame();
        GameHarness.hold(0x8001);
        for (int i = 0; i < 60 && !GameCanvas.popupOpen; i++) {
            GameHarness.frame();
        }
        GameHarness.release(0x8001);
        for (int i = 0; i < 10 && GameCanvas.popupOpen; i++) {
            GameHarness.press(0x8004);
            GameHarness.frames(3);
        }
        GameHarness.hold(0x8001);
        GameHarness.frames(20);
        GameHarness.release(0x8001);
        GameHarness.hold(0x8002);
        for (int i = 0; i < 200 && BattleUnit.leader.posX > 600; i++) {
            GameHarness.frame();
        }
        GameHarness.release(0x8002);
        GameHarness.hold(0x8001);
        for (int i = 0; i < 300 && GameCanvas.scrollX < 0; i++) {
            GameHarness.frame();
        }
        GameHarness.release(0x8001);
        int[] at = { BattleUnit.leader.posX, BattleUnit.leader.posY };
        for (int i = 0; i < 100 && (!GameCanvas.shopOpen || GameCanvas.scrollX >= 0); i++) {
            GameHarness.frame();
        }
        assertTrue(GameCanvas.shopOpen);
        return at;
    }
}
