import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// EventScriptTest — flag bits and the opcodes of event zone 52 (message, slot, auto-save)
// ================================================================
@RunWith(EmulatorRunner.class)
public class EventScriptTest {

    // testBit, flagBits and the popup's text are private; they are what the rules set.
    private static Object get(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static boolean bit(int i) throws Exception {
        Method m = BattleUnit.class.getDeclaredMethod("testBit", new Class[] { Integer.TYPE });
        m.setAccessible(true);
        return ((Boolean) m.invoke(null, new Object[] { new Integer(i) })).booleanValue();
    }

    private static String popupLine() throws Exception {
        return ((String[]) get(GameCanvas.class, "popupLines"))[0];
    }

    @Test
    public void flagIndexIsByteAndBit() throws Exception {
        GameHarness.start();
        byte[] bits = (byte[]) get(BattleUnit.class, "flagBits");
        BattleUnit.clearBits();
        BattleUnit.setFlag(19, 1);
        BattleUnit.setFlag(7, 1);
        BattleUnit.setFlag(8, 1);
        assertEquals(8, bits[2]);
        assertEquals((byte) 0x80, bits[0]);
        assertEquals(1, bits[1]);
        assertTrue(bit(19) && !bit(18) && !bit(20));
        BattleUnit.setFlag(19, 0);
        assertTrue(!bit(19) && bit(7));
        BattleUnit.setSlot(3, false);
        assertEquals(3, BattleUnit.getSlot());
        BattleUnit.clearBits();
        assertTrue(BattleUnit.getSlot() == 0 && !bit(7));
    }

    @Test
    public void zone52RunsOnlyWhileItsFlagIsClear() throws Exception {
        GameHarness.start();
        GameHarness.reset();
        GameHarness.newGame();
        BattleUnit.setFlag(52, 1);
        // down from 800,200 into the zone (760,240 - 840,264)
        GameHarness.hold(0x8001);
        GameHarness.frames(30);
        GameHarness.release(0x8001);
        GameHarness.frames(3);
        int y = BattleUnit.leader.posY;
        assertTrue("in the zone", y > 240 && y < 264);
        assertTrue("flag set: no start", !BattleUnit.useEvent && !GameCanvas.popupOpen);

        BattleUnit.setFlag(52, 0);
        GameHarness.frame();
        BattleUnit zone = (BattleUnit) Sprite.get(9);
        assertTrue(BattleUnit.useEvent && GameCanvas.popupOpen);
        assertEquals(GameCanvas.strings[153], popupLine());
        assertEquals("command 11 then anim 3", 3, BattleUnit.leader.direction);
        int at = zone.scriptPos;
        GameHarness.frames(5);
        assertEquals("held while the message is up", at, zone.scriptPos);

        GameHarness.press(0x8004);
        GameHarness.frames(2);
        assertEquals(1, BattleUnit.getSlot());
        assertTrue(GameCanvas.popupOpen);
        assertEquals("quest 1's line", GameCanvas.strings[171], popupLine());

        RecordStore.deleteRecordStore("sj2");
        GameHarness.press(0x8004);
        GameHarness.frames(2);
        RecordStore rs = RecordStore.openRecordStore("sj2", false);
        byte[] r = rs.getRecord(2);
        rs.closeRecordStore();
        assertEquals("saved at the operands", 800, MathUtil.readInt(r, 8));
        assertEquals(200, MathUtil.readInt(r, 12));
        assertEquals("leader put back", y, BattleUnit.leader.posY);

        GameHarness.press(0x8004);
        GameHarness.frames(2);
        assertTrue(bit(52));
        assertTrue("ended", !BattleUnit.useEvent && !zone.visible && zone.state == 1);
        assertTrue(!GameCanvas.popupOpen);
    }
}
