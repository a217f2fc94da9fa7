import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// BattleRulesTest — damage, experience, bag counts and loot as BattleUnit reckons them
// ================================================================
@RunWith(EmulatorRunner.class)
public class BattleRulesTest {

    /**
     * Answers cycle by index modulo their count, so a single value answers every call.
     */
    static int[] rolls = { 0 };
    static int roll;

    // BattleUnit.random is private: a Random with set answers makes the spread and loot rolls exact.
    private static void rig(int[] r) throws Exception {
        rolls = r;
        roll = 0;
        Field f = BattleUnit.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new Random() {
            public int nextInt() {
                // Only nextInt() is overridden; other Random methods still come from the real
                // generator.
                return rolls[roll++ % rolls.length];
            }
        });
    }

    // A unit of the type on the live map, with level (0), attack (18), defence (23) and HP 100.
    private static BattleUnit unit(int type, int level, int atk, int def) {
        GameHarness.start();
        // A new game is started only once; later units join the same one.
        if (BattleUnit.leader == null) {
            GameHarness.newGame();
        }
        BattleUnit u = (BattleUnit) Sprite.spawn(type, -1, 300, 300);
        u.stats[0] = (short) level;
        u.stats[18] = (short) atk;
        u.stats[23] = (short) def;
        u.stats[9] = 500;
        u.setStat(8, 100);
        return u;
    }

    // computeDamage is private static: the rule itself, without a whole battle.
    private static int damage(BattleUnit a, BattleUnit t) throws Exception {
        Method m = BattleUnit.class.getDeclaredMethod("computeDamage", new Class[] { BattleUnit.class, BattleUnit.class });
        m.setAccessible(true);
        return ((Integer) m.invoke(null, new Object[] { a, t })).intValue();
    }

    @Test
    public void damageHalvesForMonstersAndDefendersAndTakesTheBonus() throws Exception {
        BattleUnit hero = unit(2, 2, 20, 10), foe = unit(2, 2, 20, 10), monster = unit(19, 2, 20, 10);
        rig(new int[] { 0 });
        // 2*20/2 + 20*20/10 = 60, spread k = 15: 60 + 0 - 7
        assertEquals(-53, damage(hero, foe));
        rig(new int[] { 14 });
        // 60 + 14 - 7 = 67.
        assertEquals(-67, damage(hero, foe));
        rig(new int[] { 0 });
        assertEquals("monster deals half", -27, damage(monster, foe));
        foe.defending = true;
        assertEquals("defender takes half", -26, damage(hero, foe));
        hero.damage = -10;
        // The bonus of -10 is added after halving: -26 - 10.
        assertEquals("bonus added", -36, damage(hero, foe));
        hero.damage = 0;
        hero.stats[18] = 0;
        assertEquals("at least 1", -1, damage(hero, foe));
        foe.defending = false;
        assertEquals(-1, damage(hero, foe));
    }

    @Test
    public void performAttackLowersHpAndFellsAtZero() throws Exception {
        BattleUnit hero = unit(2, 2, 20, 10), monster = unit(19, 2, 20, 10), ally = unit(3, 2, 20, 10);
        rig(new int[] { 0 });
        // performAttack is private: it is the hit frame's effect on the chosen unit
        Method hit = BattleUnit.class.getDeclaredMethod("performAttack", new Class[0]);
        hit.setAccessible(true);
        GameCanvas.actionIndex = 0;
        hero.chosenUnit = monster;
        hit.invoke(hero, new Object[0]);
        // 100 - 53.
        assertEquals(47, monster.getStat(8));
        assertEquals(-53, monster.damage);
        assertEquals("hurt", 11, monster.direction);
        hit.invoke(hero, new Object[0]);
        // A second hit of 53 stops at 0 rather than going negative.
        assertEquals(0, monster.getStat(8));
        assertEquals("command 5: fall", 13, monster.direction);
        monster.chosenUnit = ally;
        monster.damage = 0; // its own bonus, as pickAction sets it for row 0
        ally.defending = true;
        hit.invoke(monster, new Object[0]);
        assertEquals(100 - 13, ally.getStat(8));
        assertEquals("hurt while defending", 12, ally.direction);
    }

    @Test
    public void expLevelsOnceAndRefillsStats() {
        BattleUnit u = unit(2, 1, 0, 1);
        // 10 experience with level 1.
        u.stats[1] = 10;
        u.recalcStats(false, true);
        int oldMax = u.getStat(9);
        u.setStat(8, 1);
        u.setStat(13, 0);
        // 14 does not reach level 2: 0 means no level gained.
        assertEquals(0, u.addExp(4));
        assertEquals(14, u.getStat(1));
        // 50 is 35 past level 2's cost of 15; the new level is returned.
        assertEquals(2, u.addExp(36));
        assertEquals(2, u.getStat(0));
        assertEquals("surplus kept", 35, u.getStat(1));
        // Max HP rises 10 for the level.
        assertEquals(oldMax + 10, u.getStat(9));
        assertEquals("HP refilled", u.getStat(9), u.getStat(8));
        assertEquals("MP refilled", u.getStat(14), u.getStat(13));
        // However much experience, one call gains one level; level 3 costs 45.
        assertEquals("one level a call", 3, u.addExp(1000));
        assertEquals(3, u.getStat(0));
        assertEquals(35 + 1000 - 45, u.getStat(1));
        int last = BattleUnit.expTable.length - 1;
        u.stats[0] = (short) (last - 1);
        u.stats[1] = 0;
        assertEquals(last, u.addExp(10000));
        assertEquals("no exp at the top", 0, u.getStat(1));
        // At the last level -1 is returned and experience stays 0.
        assertEquals(-1, u.addExp(50));
        assertEquals(0, u.getStat(1));
    }

    @Test
    public void bagCountsStayWithin0And99() {
        GameHarness.start();
        BattleUnit.inventory[40] = 0;
        assertEquals(5, BattleUnit.addToBag(40, 5));
        // 5 + 200 is capped at 99; the new count is returned.
        assertEquals(99, BattleUnit.addToBag(40, 200));
        assertEquals(99, BattleUnit.inventory[40]);
        // 99 - 150 stops at 0.
        assertEquals(0, BattleUnit.addToBag(40, -150));
        assertEquals(0, BattleUnit.inventory[40]);
    }

    @Test
    public void lootScalesWithLevelAndCountsItems() throws Exception {
        // types 19, 18, 21 are classes 4, 5, 6: loot rows 0, 1, 2
        BattleUnit a = unit(19, 1, 1, 1), b = unit(19, 3, 1, 1);
        // computeScore reckons over side 1 up to unitCounts[1].
        BattleUnit.units[1][0] = a;
        BattleUnit.units[1][1] = b;
        BattleUnit.unitCounts[1] = 2;
        // rate 1 and 1 + 64 (level 3 drops 32 a level): item 36 from (1, 36, 24) twice
        rig(new int[] { 1 });
        BattleUnit.computeScore();
        // scores[0] and [1]: 2 per level, 2 * 1 + 2 * 3.
        assertEquals(2 * 1 + 2 * 3, BattleUnit.scores[0]);
        assertEquals(2 * 1 + 2 * 3, BattleUnit.scores[1]);
        assertEquals(1, BattleUnit.comboCount);
        assertEquals(36, BattleUnit.scores[2]);
        assertEquals(2, BattleUnit.scores[3]);
        rig(new int[] { 0 });
        BattleUnit.computeScore();
        assertEquals("rate 0 is below every triple", 0, BattleUnit.comboCount);

        a.stats[0] = 1;
        b = unit(18, 1, 1, 1);
        BattleUnit c = unit(21, 1, 1, 1);
        BattleUnit.units[1][1] = b;
        BattleUnit.units[1][2] = c;
        BattleUnit.unitCounts[1] = 3;
        // One roll per unit, in unit order.
        rig(new int[] { 29, 26, 20 });
        BattleUnit.computeScore();
        assertEquals(2 + 4 + 8, BattleUnit.scores[0]);
        assertEquals(2 + 4 + 4, BattleUnit.scores[1]);
        assertEquals(3, BattleUnit.comboCount);
        // Loot comes as (item, count) pairs from scores[2], one pair per entry.
        int[] want = { 1, 1, 13, 1, 40, 1 };
        for (int i = 0; i < 6; i++) {
            assertEquals(want[i], BattleUnit.scores[2 + i]);
        }
    }
}
