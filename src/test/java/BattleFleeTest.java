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
        // at holds the leader's map position, which must be back once the battle ends.
        int[] at = GameHarness.toBattle();
        BattleUnit lead = BattleUnit.leader;
        flee();
        GameHarness.frames(10);
        // The run-off takes longer than 10 frames; the battle is still on.
        assertTrue(GameCanvas.inBattle);
        GameHarness.frames(10);
        assertFalse(GameCanvas.inBattle);
        assertEquals(at[0], lead.posX);
        assertEquals(at[1], lead.posY);
        // No units are left on side 1.
        assertEquals(0, BattleUnit.unitCounts[1]);
    }

    // Opens the ring, moves down to flee and picks it.
    private static void flee() {
        GameHarness.press(0x8004);
        GameHarness.frame();
        GameHarness.press(0x8001);
        GameHarness.frame();
        // The key that opened the ring also picks the slot.
        GameHarness.press(0x8004);
        GameHarness.frame();
    }
}
