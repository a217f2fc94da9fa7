import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// EventTimingTest — zone 15: track waits out the shake, moves snap to the goal, delay counts frames
// ================================================================
@RunWith(EmulatorRunner.class)
public class EventTimingTest {

    // GameCanvas.infoOpen is private: it is the dialog panel EVENT_dialog opens.
    private static boolean infoOpen() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("infoOpen");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    @Test
    public void zone15WaitsForShakeAndDelay() throws Exception {
        GameHarness.start();
        GameHarness.reset();
        GameHarness.newGame();
        BattleUnit.leader.placeAt(370, 200, true);
        for (int i = 0; i < 10 && !BattleUnit.useEvent; i++) {
            GameHarness.frame();
        }
        assertTrue(BattleUnit.useEvent);
        assertEquals("shake 10 started", 9, Camera.shakeTime);
        assertTrue("no focus while shaking", Camera.focus == null);
        int n = 0;
        while (!infoOpen() && n < 30) {
            GameHarness.frame();
            n++;
        }
        assertEquals("track held until the shake ended", 10, n);
        assertEquals(0, Camera.shakeTime);
        assertTrue("viewport on the villager", Camera.focus == Sprite.get(1));

        GameHarness.press(0x8004);
        for (n = 0; n < 200 && (BattleUnit.leader.posX != 235 || BattleUnit.leader.posY != 145); n++) {
            GameHarness.frame();
        }
        assertTrue("walked 135 and 55 px: snapped onto 235,145", n < 200 && !infoOpen());
        assertEquals(3, BattleUnit.leader.direction);
        for (n = 0; n < 30 && !GameCanvas.creditsMode; n++) {
            GameHarness.frame();
        }
        assertEquals("delay 10", 10, n);
        assertEquals(235, BattleUnit.leader.posX);
    }
}
