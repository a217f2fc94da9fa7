import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// StartTest — behind the protector the logo plays, then the sound prompt, then the title
// ================================================================
@RunWith(EmulatorRunner.class)
public class StartTest {

    @Test
    public void logoThenSoundPromptThenTitle() throws Exception {
        GameHarness.start();
        GameHarness.reset();
        // scene 0 spawns the logo, 1 and 2 play its two animations, 15 asks about sound
        StringBuffer seen = new StringBuffer();
        int last = -1;
        // The 1000-frame cap makes a stuck sequence fail instead of hang; scene 0 is gone after
        // the first frame, so the log starts at 1.
        for (int i = 0; i < 1000 && GameCanvas.scene != 15; i++) {
            GameHarness.frame();
            if (GameCanvas.scene != last) {
                seen.append(last = GameCanvas.scene).append(' ');
            }
        }
        assertEquals("1 2 15 ", seen.toString());
        // The prompt waits for a key, so three idle frames must leave scene 15 in place.
        GameHarness.frames(3);
        assertEquals(15, GameCanvas.scene);
        // fire answers "no sound" and goes on to the title
        GameHarness.press(0x8004);
        GameHarness.frame();
        assertEquals(4, GameCanvas.scene);
        // Fire picks "no sound", so the title starts with sound off.
        assertTrue(!GameCanvas.soundEnabled);
    }
}
