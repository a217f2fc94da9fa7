import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// EventZoneTest — zone 52: message, quest, auto-save, once; zone 14 on map 1 starts the rain, which outlasts the menu
// ================================================================
@RunWith(EmulatorRunner.class)
public class EventZoneTest {

    private static void step(int action, int frames) {
        GameHarness.hold(action);
        GameHarness.frames(frames);
        GameHarness.release(action);
        GameHarness.frame();
    }

    private static void key(int action) {
        GameHarness.press(action);
        GameHarness.frame();
    }

    // infoOpen is private to GameCanvas: reflection
    private static boolean infoOpen() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("infoOpen");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    @Test
    public void messageQuestSaveOnceThenRain() throws Exception {
        GameHarness.start();
        GameHarness.reset();
        GameHarness.newGame();
        BattleUnit leader = BattleUnit.leader;
        GameHarness.walk(0x8001, 40);
        assertTrue(BattleUnit.useEvent);
        assertTrue(GameCanvas.popupOpen);
        assertEquals(-1, BattleUnit.getSlot());
        key(0x8004);
        GameHarness.frame();
        assertTrue(GameCanvas.popupOpen);
        assertEquals(1, BattleUnit.getSlot());
        key(0x8004);
        GameHarness.frame();
        assertTrue(GameCanvas.popupOpen);
        key(0x8004);
        GameHarness.frames(3);
        assertFalse(GameCanvas.popupOpen);
        assertFalse(BattleUnit.useEvent);
        RecordStore rs = RecordStore.openRecordStore("sj2", false);
        byte[] r = rs.getRecord(2);
        rs.closeRecordStore();
        assertEquals(800, MathUtil.readInt(r, 8));
        assertEquals(200, MathUtil.readInt(r, 12));
        assertTrue(leader.posY > 230);
        // up and down through the zone again: nothing runs
        step(0x8000, 20);
        step(0x8001, 30);
        assertFalse(BattleUnit.useEvent || GameCanvas.popupOpen);
        // to the door, map 1, up into zone 14: rain, its two dialogs, the leader at 95,250
        step(0x8001, 30);
        step(0x8003, 80);
        GameHarness.walk(0x8001, 150);
        assertTrue(GameHarness.untilScene(7, 300));
        GameHarness.frames(2);
        assertEquals(1, GameCanvas.loadedLevel);
        GameHarness.walk(0x8000, 100);
        assertTrue(BattleUnit.useEvent);
        assertEquals(1, GameCanvas.rainLevel);
        for (int i = 0; i < 300 && BattleUnit.useEvent; i++) {
            if (infoOpen()) {
                GameHarness.press(0x8004);
            }
            GameHarness.frame();
        }
        assertFalse(BattleUnit.useEvent);
        assertEquals(95, leader.posX);
        assertEquals(250, leader.posY);
        assertEquals(1, GameCanvas.rainLevel);
        // the in-game menu, opened and closed in the rain; the rain is drawn again after it
        GameHarness.press(16389);
        GameHarness.frames(20);
        assertEquals(8, GameCanvas.scene);
        GameHarness.press(16390);
        GameHarness.frames(20);
        assertEquals(7, GameCanvas.scene);
        assertEquals(1, GameCanvas.loadedLevel);
    }
}
