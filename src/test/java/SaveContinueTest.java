import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// SaveContinueTest — save from the system page, lose it all, back to the title, continue
// ================================================================
@RunWith(EmulatorRunner.class)
public class SaveContinueTest {

    @Test
    public void continueRestoresWhatTheSystemPageSaved() {
        GameHarness.start();
        GameHarness.newGame();
        // right to the wall, away from anyone fire would talk to
        GameHarness.walk(0x8003, 100);
        BattleUnit lead = BattleUnit.leader;
        int x = lead.posX, y = lead.posY;
        assertTrue(x > 800);
        // These values differ from a new game's, so restored values can't come from a fresh start.
        BattleUnit.gold = 555;
        BattleUnit.addToBag(37, 3);
        lead.setStat(8, 20);
        // menu, right three times to the system page, fire on its first row "Save"
        system();
        key(0x8004);
        assertEquals(7, GameCanvas.scene);
        // Fire on "Save" opens a popup without leaving scene 7, and the second fire confirms it.
        assertTrue(GameCanvas.popupOpen);
        key(0x8004);
        // everything changes after the save
        BattleUnit.gold = 1;
        BattleUnit.addToBag(37, -3);
        lead.setStat(8, 99);
        // Walking left moves the leader away from the saved spot, so a matching position later can
        // only come from the save.
        GameHarness.walk(0x8002, 10);
        assertTrue(lead.posX < x);
        // system page, "Back to title" (fifth row), confirm with left soft
        system();
        // Four downs from "Save" reach the fifth row.
        for (int i = 0; i < 4; i++) {
            key(0x8001);
        }
        key(0x8004);
        // Scene 18 asks for confirmation; 16389 accepts it and returns to the title, scene 4.
        assertEquals(18, GameCanvas.scene);
        key(16389);
        assertEquals(4, GameCanvas.scene);
        // the title's second entry continues
        key(0x8001);
        key(0x8004);
        assertTrue(GameHarness.untilScene(7, 300));
        GameHarness.frames(2);
        // The leader is read again because continuing rebuilds the party.
        lead = BattleUnit.leader;
        assertEquals(10, GameCanvas.loadedLevel);
        assertEquals(1, BattleUnit.unitCounts[0]);
        assertEquals(x, lead.posX);
        assertEquals(y, lead.posY);
        assertEquals(20, lead.stats[8]);
        assertEquals(555, BattleUnit.gold);
        assertEquals(3, BattleUnit.inventory[37]);
    }

    // Opens the menu on the map and enters its system page.
    private static void system() {
        key(16389);
        GameHarness.frames(20);
        for (int i = 0; i < 3; i++) {
            key(0x8003);
        }
        key(0x8004);
    }

    private static void key(int action) {
        GameHarness.press(action);
        GameHarness.frames(2);
    }
}
