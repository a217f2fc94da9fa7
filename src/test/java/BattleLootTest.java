import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// BattleLootTest — a win that pays no gold turns from the experience page to the loot pages
// ================================================================
@RunWith(EmulatorRunner.class)
public class BattleLootTest {

    @Test
    public void withNoGoldTheFirstLootIsPaidOnce() throws Exception {
        BattleWinTest.battle();
        BattleWinTest.win();
        Field state = GameHarness.field(GameCanvas.class, "battleState");
        // Waits at most 100 frames for state 7, the experience page.
        for (int i = 0; i < 100 && state.getInt(null) != 7; i++) {
            GameHarness.frame();
        }
        assertEquals(7, state.getInt(null));
        // the experience page is up; the rewards are no gold and one item 1
        BattleUnit.scores[1] = 0;
        BattleUnit.comboCount = 1;
        BattleUnit.scores[2] = 1;
        BattleUnit.scores[3] = 1;
        // Taken before the pages turn, so the asserts measure what they paid.
        int gold = BattleUnit.gold, bag = BattleWinTest.bagSize();
        BattleWinTest.turnPages();
        assertEquals(gold, BattleUnit.gold);
        // One more in the bag: the item was paid once, not twice.
        assertEquals(bag + 1, BattleWinTest.bagSize());
    }
}
