import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// SaveRecordTest — the "sj2" records saveGame writes and loadGame reads back
// ================================================================
@RunWith(EmulatorRunner.class)
public class SaveRecordTest {

    private static byte[] record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("sj2", false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void recordsRoundTripTheParty() throws Exception {
        GameHarness.start();
        GameHarness.reset();
        GameHarness.newGame();
        RecordStore.deleteRecordStore("sj2");
        // With the store deleted, loadGame reports false.
        assertTrue("no store, no save", !BattleUnit.loadGame("sj2", 2, 1, null));

        BattleUnit hero = BattleUnit.leader;
        hero.stats[0] = 5;
        hero.stats[2] = 2;
        hero.stats[3] = 14;
        hero.recalcStats(false, true);
        hero.setStat(8, 20);
        hero.setStat(13, 7);
        hero.stats[1] = 300;
        // The skill count at r[32] becomes 3, and the new skill is the last byte after it: 32 + 3
        // = 35.
        hero.pushSkill(25);
        // enlist is private: the event opcode that takes a member into the party uses it
        BattleUnit ally = (BattleUnit) Sprite.spawn(2, -1, 0, 0);
        Method enlist = BattleUnit.class.getDeclaredMethod("enlist", new Class[] { Integer.TYPE });
        enlist.setAccessible(true);
        // enlist(0) adds the ally as the second unit of party 0, so unitCounts[0] becomes 2.
        enlist.invoke(ally, new Object[] { new Integer(0) });
        BattleUnit.gold = 123456;
        BattleUnit.inventory[36] = 9;
        BattleUnit.inventory[40] = 7;
        BattleUnit.setSlot(4, false);
        BattleUnit.setFlag(19, 1);
        BattleUnit.saveGame("sj2", 2);

        byte[] r = record(2);
        assertEquals(112, r.length);
        // From offset 7, each unit takes 35 bytes: the leader at 7 and the ally at 42.
        assertEquals(2, r[0]);
        assertEquals(GameCanvas.stageIndex, r[1]);
        assertEquals(10, r[2]);
        assertEquals(123456, MathUtil.readInt(r, 3));
        assertEquals(0, r[7]);
        assertEquals(hero.posX, MathUtil.readInt(r, 8));
        assertEquals(hero.posY, MathUtil.readInt(r, 12));
        // Within a unit block, stat 0 sits at offset 9 (7 + 9 = 16), stat 1 at 10..13, and stats 2
        // and 3 at 14 and 15.
        assertEquals(5, r[16]);
        assertEquals(300, MathUtil.readInt(r, 17));
        assertEquals(2, r[21]);
        assertEquals(14, r[22]);
        assertEquals(20, MathUtil.readInt(r, 24));
        assertEquals(7, MathUtil.readInt(r, 28));
        assertEquals("skill count", 3, r[32]);
        assertEquals(25, r[35]);
        assertEquals("second unit 35 bytes on", 2, r[42]);
        // The ally's stat 0 sits at the same offset in its block: 42 + 9 = 51.
        assertEquals(3, r[42 + 9]);
        // Record 3 keeps one byte per item id, so item 40's count sits at byte 40.
        assertEquals(7, record(3)[40]);
        byte[] flags = record(4);
        // Record 4 holds the flags: setSlot(4) lands at byte 63, and flag 19 = 2 * 8 + 3 is bit 3
        // (value 8) of byte 2.
        assertEquals(4, flags[63]);
        assertEquals(8, flags[2]);

        // what the load scene does before the party is rebuilt
        BattleUnit.resetAll();
        Sprite.recycleAll();
        Sprite.resetSlots();
        Sprite.spawnTriggerSlots();
        BattleUnit.clearBits();
        BattleUnit.gold = 0;
        // Loading is staged: step 1 reads the flags and step 2 rebuilds the party.
        assertTrue(BattleUnit.loadGame("sj2", 2, 1, null));
        assertEquals("flags read at step 1", 4, BattleUnit.getSlot());
        assertTrue(BattleUnit.loadGame("sj2", 2, 2, null));
        BattleUnit u = BattleUnit.leader;
        assertEquals(2, BattleUnit.unitCounts[0]);
        assertEquals(5, u.getStat(0));
        assertEquals(300, u.getStat(1));
        assertEquals(2, u.getStat(2));
        assertEquals(14, u.getStat(3));
        assertEquals(20, u.getStat(8));
        assertEquals(7, u.getStat(13));
        // getStat(29) gives the skill count and getStat(32) the skill pushed last.
        assertEquals(3, u.getStat(29));
        assertEquals(25, u.getStat(32));
        // The position is compared with the record because hero is no longer the leader object.
        assertEquals(MathUtil.readInt(r, 8), u.posX);
        assertEquals(3, BattleUnit.units[0][1].getStat(0));
        assertEquals(2, BattleUnit.units[0][1].type);
        assertEquals(123456, BattleUnit.gold);
        assertEquals(9, BattleUnit.inventory[36]);
        assertEquals(7, BattleUnit.inventory[40]);
    }
}
