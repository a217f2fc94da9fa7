import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// BattleWinTest — the monster chases, the wipe opens the arena, attacks win it, rewards are paid
// ================================================================
@RunWith(EmulatorRunner.class)
public class BattleWinTest {

    // Enters the battle with enemies that one hit fells, whatever the damage roll; returns where
    // the leader stood.
    static int[] battle() {
        int[] at = GameHarness.toBattle();
        assertEquals(7, GameCanvas.scene);
        for (int i = 0; i < BattleUnit.unitCounts[1]; i++) {
            BattleUnit.units[1][i].setStat(8, 1);
        }
        return at;
    }

    static void win() {
        // fire opens the ring (centre = attack), fire picks it, fire picks the first target
        for (int i = 0; i < 300 && !BattleUnit.isTeamDead(1); i++) {
            if (i % 3 == 0) {
                GameHarness.press(0x8004);
            }
            GameHarness.frame();
        }
        assertTrue(BattleUnit.isTeamDead(1));
    }

    // the pages turn on their own (30 frames each), then the battle ends
    static void turnPages() {
        for (int i = 0; i < 300 && GameCanvas.inBattle; i++) {
            GameHarness.frame();
        }
        assertFalse(GameCanvas.inBattle);
    }

    @Test
    public void attacksWinAndTheRewardPagesPayExperienceGoldAndLoot() {
        int[] at = battle();
        BattleUnit lead = BattleUnit.leader;
        int level = lead.stats[0], exp = lead.stats[1], gold = BattleUnit.gold, bag = bagSize();
        win();
        turnPages();
        assertTrue(BattleUnit.scores[0] > 0 && BattleUnit.scores[1] > 0);
        assertTrue(lead.stats[0] > level || lead.stats[1] == exp + BattleUnit.scores[0] / BattleUnit.unitCounts[0]);
        assertEquals(gold + BattleUnit.scores[1], BattleUnit.gold);
        int loot = 0;
        for (int k = 0; k < BattleUnit.comboCount; k++) {
            loot += BattleUnit.scores[3 + 2 * k];
        }
        assertEquals(bag + loot, bagSize());
        assertEquals(at[0], lead.posX);
        assertEquals(at[1], lead.posY);
        assertEquals(lead, Camera.focus);
    }

    static int bagSize() {
        int n = 0;
        for (int i = 0; i < BattleUnit.inventory.length; i++) {
            n += BattleUnit.inventory[i];
        }
        return n;
    }
}
