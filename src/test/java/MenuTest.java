import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// MenuTest — the in-game menu: status (unequip), items (equip, use), quest, system (sound), back
// ================================================================
@RunWith(EmulatorRunner.class)
public class MenuTest {

    @Test
    public void statusItemsQuestAndSystemPagesActOnTheParty() {
        GameHarness.start();
        GameHarness.newGame();
        BattleUnit lead = BattleUnit.leader;
        // The weapon id in stats[2] also indexes the inventory, and attack (stats[18]) is read now
        // so the equip step can be checked for a full restore.
        int weapon = lead.stats[2], attack = lead.stats[18];
        assertTrue(weapon > 0);
        // 16389 opens the menu from the map (scene 7), and the 20 frames let it reach scene 8.
        GameHarness.press(16389);
        GameHarness.frames(20);
        assertEquals(8, GameCanvas.scene);
        // status page: fire on the weapon row, then "unequip"
        key(0x8004);
        key(0x8004);
        key(0x8004);
        assertEquals(0, lead.stats[2]);
        assertEquals(1, BattleUnit.inventory[weapon]);
        assertTrue(lead.stats[18] < attack);
        // items page: the weapon is first in the bag; fire, "equip"
        page();
        key(0x8004);
        key(0x8004);
        assertEquals(weapon, lead.stats[2]);
        assertEquals(0, BattleUnit.inventory[weapon]);
        assertEquals(attack, lead.stats[18]);
        // item 36 (+30 HP) is now first: fire, "use"
        lead.setStat(8, 10);
        int potions = BattleUnit.inventory[36];
        key(0x8004);
        key(0x8004);
        assertEquals(40, lead.stats[8]);
        assertEquals(potions - 1, BattleUnit.inventory[36]);
        // quest page: nothing taken yet
        page();
        assertEquals(-1, BattleUnit.getSlot());
        // system page: the third row toggles the sound
        page();
        // The state is read first so the toggle is checked whichever way the sound was set.
        boolean sound = GameCanvas.soundEnabled;
        // Two downs from the first row reach the third one.
        key(0x8001);
        key(0x8001);
        key(0x8004);
        assertEquals(!sound, GameCanvas.soundEnabled);
        // back to the bar, back again closes the menu
        key(16390);
        key(16390);
        GameHarness.frames(20);
        assertEquals(7, GameCanvas.scene);
    }

    /**
     * Two frames after each press let the game handle it before the next key.
     */
    private static void key(int action) {
        GameHarness.press(action);
        GameHarness.frames(2);
    }

    // From a page: back to the bar, right to the next page, fire to enter it.
    private static void page() {
        key(16390);
        key(0x8003);
        key(0x8004);
    }
}
