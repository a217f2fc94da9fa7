import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// SpritePoolTest — the sprite list, the spawn slots and tile collision on map 10
// ================================================================
@RunWith(EmulatorRunner.class)
public class SpritePoolTest {

    // Each test starts on a freshly loaded map 10 (the game reloads it for exit 10).
    private static void map() {
        GameHarness.start();
        // Only the first test of a run needs a new game; later ones reload map 10, so sprites and
        // slots start fresh.
        if (GameCanvas.scene != 7) {
            GameHarness.newGame();
            return;
        }
        Camera.exitTo(10);
        // This waits briefly for loading to begin, then up to 400 frames for the map.
        GameHarness.untilScene(5, 20);
        GameHarness.untilScene(7, 400);
        GameHarness.frames(2);
    }

    // The slot table and the unbound-slot chain are private to Sprite.
    private static Object spriteStatic(String name) throws Exception {
        Field f = Sprite.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static boolean onChain(int slot) throws Exception {
        short[][] slots = (short[][]) spriteStatic("spawnSlots");
        // The chain links through slots[i][2] and ends at a negative index.
        for (int i = ((Integer) spriteStatic("unboundSlotHead")).intValue(); i >= 0; i = slots[i][2]) {
            if (i == slot) {
                return true;
            }
        }
        return false;
    }

    /**
     * Position in the sprite list, or -1 when the sprite is not listed.
     */
    private static int index(Sprite s) {
        int i = 0;
        for (Sprite p = Sprite.head; p != null; p = p.next, i++) {
            if (p == s) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void slotChainFollowsGetAndDetach() throws Exception {
        map();
        short[][] slots = (short[][]) spriteStatic("spawnSlots");
        assertTrue("the monster's slot is out of view", onChain(5));
        // get binds the slot: it spawns the sprite from the slot's data and takes the slot off the
        // chain.
        Sprite m = Sprite.get(5);
        assertEquals(19, m.type);
        assertEquals(600, m.posX);
        assertEquals(520, m.posY);
        assertTrue(!onChain(5) && index(m) >= 0);
        // A bound slot returns the same sprite instead of spawning another.
        assertSame(m, Sprite.get(5));
        // detach(false) frees the slot (slots[5][0] = -1) so it can spawn again.
        m.detach(false);
        assertEquals(-1, slots[5][0]);
        assertEquals("pushed on the front", 5, ((Integer) spriteStatic("unboundSlotHead")).intValue());
        assertEquals(-1, index(m));
        // The view now covers the slot's position 600,520, so spawnSlotsInView binds it.
        Camera.viewX = 500;
        Camera.viewY = 400;
        Sprite.spawnSlotsInView();
        assertTrue("respawned in view", slots[5][0] >= 0 && !onChain(5));
        // detach(true) keeps the slot off the chain, so it is not spawned again on this visit.
        Sprite.get(5).detach(true);
        assertTrue(!onChain(5));
        Sprite.spawnSlotsInView();
        assertEquals("not respawned this visit", -1, slots[5][0]);
        // attachSlot takes the first slot of its type, evicting the villager bound to slot 1
        Sprite villager = Sprite.get(1), npc = Sprite.spawn(4, -1, 0, 0);
        assertTrue(npc.attachSlot());
        assertEquals(1, npc.slotIndex);
        assertSame(npc, Sprite.get(1));
        assertTrue(index(villager) == -1 && !onChain(1));
        // attaching again to the slot it holds keeps it listed, and bound slots off the chain
        int head = ((Integer) spriteStatic("unboundSlotHead")).intValue();
        // Binding the chain head first checks that re-attaching puts no slot back on the chain.
        Sprite.get(head);
        assertTrue(npc.attachSlot());
        assertSame(npc, Sprite.get(1));
        assertTrue(index(npc) >= 0 && !onChain(1) && !onChain(head));
        // Map 10 has no slot of type 2, so attachSlot returns false.
        assertTrue("no slot of type 2", !Sprite.spawn(2, -1, 0, 0).attachSlot());
    }

    @Test
    public void findFirstAndRecycleAll() throws Exception {
        map();
        // findFirst returns null when nothing matches, and otherwise spawns from a free slot as
        // well.
        Sprite door = Sprite.findFirst(46, 2);
        assertEquals(8, door.slotIndex);
        assertNull(Sprite.findFirst(46, 99));
        door.detach(false);
        Sprite again = Sprite.findFirst(46, 2);
        assertEquals("spawned from its free slot", 8, again.slotIndex);
        assertTrue(index(again) >= 0);
        again.detach(true);
        assertNull(Sprite.findFirst(46, 2));
        Sprite villager = Sprite.get(1);
        // recycleAll keeps the leader, drops the villager, and leaves every remaining sprite in
        // state 4.
        Sprite.recycleAll();
        assertTrue(index(BattleUnit.leader) >= 0);
        assertEquals(-1, index(villager));
        for (Sprite p = Sprite.head; p != null; p = p.next) {
            assertEquals(4, p.state);
        }
    }

    @Test
    public void repositionSortsByYWithinAPriority() {
        map();
        // The list is ordered by priority first, then by rising y: type 46, then type 4 (y 100
        // before 300), then type 36.
        Sprite a = Sprite.spawn(4, -1, 500, 300), b = Sprite.spawn(4, -1, 500, 100);
        Sprite low = Sprite.spawn(46, -1, 500, 1000), high = Sprite.spawn(36, -1, 500, 0);
        assertTrue(index(low) < index(b) && index(b) < index(a) && index(a) < index(high));
        // setPosition alone does not reorder the list; reposition moves the sprite to its new
        // place.
        a.setPosition(500, 50);
        a.reposition();
        assertTrue(index(a) < index(b));
        b.setPosition(500, 900);
        b.reposition();
        assertEquals("last of priority 2, cursors (4) after", 36, b.next.type);
        assertTrue(index(low) < index(a));
    }

    @Test
    public void moveStopsFlushOnASolidTile() {
        map();
        // a chest does nothing in onMove, so only move() acts; wall tiles at x 848..864
        BattleUnit c = (BattleUnit) Sprite.spawn(28, -1, 836, 200);
        c.collisionEnabled = true;
        c.collidesWithTiles = true;
        c.collidesWithSprites = false;
        // Velocity is 8.8 fixed point: 0x380 is 3.5 px per move, so 836 + 3.5 gives posX 839 with
        // fraction 0x80.
        c.setVelX(0x380);
        c.setVelY(0x60);
        c.move();
        assertEquals(839, c.posX);
        assertEquals(0x80, c.fixedX & 0xFF);
        assertEquals(0, c.collisionResult);
        // A full step would carry the right edge past 848, so the move stops flush: posX 840,
        // fraction cleared, bit 8 set.
        c.move();
        assertEquals("right edge flush on the wall", 848, c.rect[2]);
        assertEquals(840, c.posX);
        assertEquals(0, c.fixedX & 0xFF);
        assertTrue((c.collisionResult & 8) != 0);
        // Y is not blocked, so two moves of 0x60 each add up to 0xC0.
        assertEquals("free axis keeps its fraction", 200 * 256 + 0xC0, c.fixedY);
        c.move();
        assertEquals(840, c.posX);
        // Left from 840.0 by 3.5 px gives 836.5, the 0x80 fraction.
        c.setVelX(-0x380);
        c.move();
        assertEquals(836 * 256 + 0x80, c.fixedX);
        c.setPosition(300, 30);
        c.setVelX(0);
        // Moving up 3 px per move from y 30 ends with the top edge flush at 16 and bit 0x10 set.
        c.setVelY(-0x300);
        c.move();
        c.move();
        assertEquals("top edge flush on the top wall", 16, c.rect[1]);
        assertTrue((c.collisionResult & 0x10) != 0);
    }
}
