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
        toBattle();
        BattleUnit.leader.setup(8, 1);
        // the ring's up slot defends, which hands the turn to the enemies
        GameHarness.press(0x8004);
        GameHarness.frame();
        GameHarness.press(0x8000);
        GameHarness.frame();
        GameHarness.press(0x8004);
        assertTrue(GameHarness.untilScene(12, 600));
        assertFalse(GameCanvas.shopOpen);
        // left soft continues from event 52's auto-save: quest 1 taken, at 800,200, full health
        GameHarness.press(16389);
        assertTrue(GameHarness.untilScene(7, 300));
        assertEquals(10, GameCanvas.loadedLevel);
        BattleUnit lead = BattleUnit.leader;
        assertTrue(BattleUnit.getSlot() != -1);
        assertEquals(800, lead.posX);
        assertEquals(200, lead.posY);
        assertEquals(lead.stats[9], lead.stats[8]);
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
