import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// NewGameTest — new game: loading, the start map, the first auto-save
// ================================================================
@RunWith(EmulatorRunner.class)
public class NewGameTest {

    @Test
    public void newGameLoadsStartMapAndSaves() throws Exception {
        GameHarness.start();
        GameHarness.reset();
        GameHarness.title();
        // Fire on the title's first entry starts a new game, and scene 5 (loading) shows within
        // one frame.
        GameHarness.press(0x8004);
        GameHarness.frame();
        assertEquals(5, GameCanvas.scene);
        // Loading may take up to 300 frames before the map scene 7 starts.
        assertTrue(GameHarness.untilScene(7, 300));
        GameHarness.frames(2);
        assertEquals(10, GameCanvas.loadedLevel);
        assertEquals(800, BattleUnit.leader.posX);
        assertEquals(200, BattleUnit.leader.posY);
        // record 2: count, stage, map, gold(4), then the leader: type, x(4), y(4)
        RecordStore rs = RecordStore.openRecordStore("sj2", false);
        byte[] r = rs.getRecord(2);
        rs.closeRecordStore();
        // A one-unit party right after the new game shows the save was written automatically.
        assertEquals(1, r[0]);
        assertEquals(10, r[2]);
        // Gold takes four bytes, read with MathUtil.readInt, and a new game starts at 100.
        assertEquals(100, MathUtil.readInt(r, 3));
        assertEquals(0, r[7]);
        assertEquals(800, MathUtil.readInt(r, 8));
        assertEquals(200, MathUtil.readInt(r, 12));
    }
}
