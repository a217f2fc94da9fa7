import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// BattleLossTest — the party falls to the enemies' turn: game over, then continue from the save
// ================================================================
@RunWith(EmulatorRunner.class)
public class BattleLossTest {

    @Test
    public void theFallenPartyEndsInGameOverAndContinueLoadsTheSave() {
        GameHarness.toBattle();
        // HP (stat 8) is cut to 1 so that the enemies' turn fells the leader.
        BattleUnit.leader.setStat(8, 1);
        // the ring's up slot defends, which hands the turn to the enemies
        GameHarness.press(0x8004);
        GameHarness.frame();
        GameHarness.press(0x8000);
        GameHarness.frame();
        GameHarness.press(0x8004);
        // Scene 12 (game over) must come within 600 frames.
        assertTrue(GameHarness.untilScene(12, 600));
        assertFalse(GameCanvas.inBattle);
        // left soft continues from event 52's auto-save: quest 1 taken, at 800,200, full health
        GameHarness.press(16389);
        assertTrue(GameHarness.untilScene(7, 300));
        assertEquals(10, GameCanvas.loadedLevel);
        BattleUnit lead = BattleUnit.leader;
        assertTrue(BattleUnit.getSlot() != -1);
        assertEquals(800, lead.posX);
        assertEquals(200, lead.posY);
        // HP equals max HP, stat 9.
        assertEquals(lead.stats[9], lead.stats[8]);
    }
}
