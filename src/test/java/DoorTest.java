import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// DoorTest — the door to map 1 and back: loading, arrival on the other door, the party kept
// ================================================================
@RunWith(EmulatorRunner.class)
public class DoorTest {

    private static void step(int action, int frames) {
        GameHarness.hold(action);
        GameHarness.frames(frames);
        GameHarness.release(action);
        GameHarness.frame();
    }

    @Test
    public void throughTheDoorAndBack() throws Exception {
        GameHarness.start();
        GameHarness.reset();
        GameHarness.newGame();
        BattleUnit leader = BattleUnit.leader;
        int hp = leader.getStat(8), level = leader.getStat(0);
        // round the event zone below the start to x 960, then down onto the door at 960,400
        step(0x8002, 25);
        step(0x8001, 50);
        step(0x8003, 105);
        assertEquals(960, leader.posX);
        GameHarness.walk(0x8001, 150);
        assertTrue(GameHarness.untilScene(5, 10));
        assertTrue(GameHarness.untilScene(7, 300));
        GameHarness.frames(2);
        assertEquals(1, GameCanvas.loadedLevel);
        assertEquals(256, leader.posX);
        assertEquals(320, leader.posY);
        assertSame(leader, BattleUnit.leader);
        assertEquals(1, BattleUnit.unitCounts[0]);
        assertEquals(hp, leader.getStat(8));
        assertEquals(level, leader.getStat(0));
        // off the door and back onto it: map 10, on its door
        step(0x8000, 10);
        GameHarness.walk(0x8001, 50);
        assertTrue(GameHarness.untilScene(5, 10));
        assertTrue(GameHarness.untilScene(7, 300));
        GameHarness.frames(2);
        assertEquals(10, GameCanvas.loadedLevel);
        assertEquals(960, leader.posX);
        assertEquals(400, leader.posY);
        assertSame(leader, BattleUnit.leader);
        assertEquals(hp, leader.getStat(8));
        // the view follows the leader on the new map
        int sx = leader.posX - Camera.viewX, sy = leader.posY - Camera.viewY;
        assertTrue("leader on screen at " + sx + "," + sy, sx > 0 && sx < 240 && sy > 0 && sy < 320);
    }
}
