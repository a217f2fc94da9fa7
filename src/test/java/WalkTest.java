import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// WalkTest — the leader walks with the keys, the view follows, walls and NPCs block
// ================================================================
@RunWith(EmulatorRunner.class)
public class WalkTest {

    @Test
    public void walksFollowedByViewAndIsBlocked() throws Exception {
        GameHarness.start();
        GameHarness.reset();
        GameHarness.newGame();
        BattleUnit leader = BattleUnit.leader;
        int viewX = Camera.viewX;
        // right: the wall tile at x 848..864 (rows y 160..240) stops its feet (+-6) flush
        GameHarness.walk(0x8003, 100);
        // 842 is the wall's left edge 848 minus the feet half-width 6.
        assertEquals(842, leader.posX);
        assertEquals(200, leader.posY);
        assertTrue(Camera.viewX > viewX);
        // The view keeps the leader 120 px from its left edge.
        assertEquals(leader.posX - 120, Camera.viewX);
        // left: the villager at 720,200 (feet 714..726) stops it
        GameHarness.walk(0x8002, 100);
        // 732 is the villager's feet edge 726 plus 6.
        assertEquals(732, leader.posX);
        // up moves it too, and the view with it
        GameHarness.hold(0x8000);
        GameHarness.frames(10);
        GameHarness.release(0x8000);
        // The frame after release lets movement stop before reading positions.
        GameHarness.frame();
        assertTrue(leader.posY < 200);
        assertEquals(leader.posY - 160, Camera.viewY);
    }
}
