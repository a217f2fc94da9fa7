import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// ShopTest — the shopkeeper's pages: buy what the purse covers, nothing beyond it, sell at half
// ================================================================
@RunWith(EmulatorRunner.class)
public class ShopTest {

    @Test
    public void buyingCostsThePriceAndSellingPaysHalfRoundedDown() {
        GameHarness.start();
        GameHarness.newGame();
        // Walking 0x8000 for 100 steps ends beside the shopkeeper, so fire opens the shop (scene
        // 16).
        GameHarness.walk(0x8000, 100);
        key(0x8004);
        assertEquals(16, GameCanvas.scene);
        // The purse is set after the shop opens, so buying item 5 leaves exactly 300 - 235 = 65.
        BattleUnit.gold = 300;
        // the buy list: 36..41, then 1.. ; the eleventh row is item 5 at 235
        for (int i = 0; i < 10; i++) {
            // Ten downs from the first row reach the eleventh.
            key(0x8001);
        }
        key(0x8004);
        // The second fire confirms the purchase popup.
        key(0x8004);
        assertEquals(65, BattleUnit.gold);
        assertEquals(1, BattleUnit.inventory[5]);
        // item 6 costs 990: fire opens no popup
        key(0x8001);
        key(0x8004);
        assertFalse(GameCanvas.popupOpen);
        assertEquals(65, BattleUnit.gold);
        // the sell page lists the bag; item 5 is first and sells for 235 / 2 = 117
        key(0x8003);
        key(0x8004);
        key(0x8004);
        assertEquals(65 + 117, BattleUnit.gold);
        assertEquals(0, BattleUnit.inventory[5]);
        // The right soft key leaves the shop for the map.
        key(16390);
        assertEquals(7, GameCanvas.scene);
    }

    private static void key(int action) {
        GameHarness.press(action);
        GameHarness.frames(2);
    }
}
