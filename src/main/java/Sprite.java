import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// ================================================================
// Sprite — pooled game object with spawn slots, depth-sorted lists and collision
// ================================================================
public abstract class Sprite extends Actor {

    // --- Global type lookup ---

    private static byte[] typeInfo;

    // --- Slot system (spawn registry, 11 shorts per slot) ---

    private static Sprite[] spritePool;

    static Sprite head;
    private static Sprite freeList;
    private static Sprite tail;
    private static Sprite[] priorityGroups;
    private static int maxPriority;
    private static int activeCount;

    private static short[][] spawnSlots;
    private static int slotCount;
    private static int unboundSlotHead;

    // Slot record indices:
    // 0: pool index | -1
    // 1: linked-list prev (if inactive)
    // 2: linked-list next
    // 3: low byte: sprite type; flags 0x100 (flipped), 0x400 (trigger), 0x800 (visible)
    // 4: animation id
    // 5: x
    // 6: y
    // 7-10: bounds (left, top, right, bottom)

    // --- Instance fields ---

    int slotIndex = -1;

    private short[] rectA = new short[4];
    private short[] adjustedRect = new short[4];
    short[] bounds = new short[4];
    int collisionResult;

    // --- Contact tracking for per-frame solid overlap resolution ---

    private int offsetX;
    private int offsetY;
    private Sprite blocker;
    private static int maxContacts = 4;
    private Sprite[] contacts = new Sprite[maxContacts];
    private int contactCount;

    boolean redraw;

    private int priority;
    private int poolIndex;
    private Sprite prevInList;
    Sprite next;

    int type;
    int state;
    boolean visible;
    boolean updating;
    boolean needsReorder; // re-sort by depth after init
    boolean collisionEnabled;    // enables collision handling in move()
    boolean paused;
    boolean collidesWithTiles;  // tile collision
    boolean collidesWithSprites;  // sprite-to-sprite collision
    boolean locked;
    int flags;

    // ================================================================
    // Initialization
    // ================================================================

    public static void loadTypes(DataInputStream in) throws IOException {
        // Count is read as an unsigned byte, so up to 255 types fit; each takes 4 bytes and type N
        // starts at offset N << 2, e.g. type 3 at byte 12.
        int count = in.readByte() & 0xFF;
        typeInfo = new byte[count << 2];
        // 4 bytes per entry:
        // 0: sprite sheet index
        // 1: default animation
        // 2: priority
        in.readFully(typeInfo);
    }

    /**
     * Only record indices 3-10 come from the stream; 0-2 are runtime link fields set by
     * resetSlots, which must run before any slot lookup.
     */
    public static void loadSlots(DataInputStream in) throws IOException {
        slotCount = in.readShort();
        spawnSlots = new short[slotCount][];
        for (int i = 0; i < slotCount; i++) {
            spawnSlots[i] = new short[11];
            for (int j = 3; j < 11; j++) {
                spawnSlots[i][j] = in.readShort();
            }
        }
    }

    // ================================================================
    // Slot system
    // ================================================================

    public static void resetSlots() {
        // Builds a doubly linked chain 0..slotCount-1 through indices 1 and 2 with -1 as both
        // ends; this chain holds the slots that have no live sprite.
        for (int i = 0; i < slotCount; i++) {
            spawnSlots[i][0] = -1;
            spawnSlots[i][1] = (short) (i - 1);
            spawnSlots[i][2] = (short) (i + 1);
        }
        // Assumes slotCount is at least 1; an empty slot table makes this index -1.
        spawnSlots[slotCount - 1][2] = -1;
        unboundSlotHead = 0;
    }

    public static void spawnTriggerSlots() {
        short next;
        // Next is read before get(idx), because get unlinks idx from the chain and overwrites its
        // link fields.
        for (int idx = unboundSlotHead; idx >= 0; idx = next) {
            short[] slot = spawnSlots[idx];
            next = slot[2];
            if ((slot[3] & 0x400) != 0) {
                Sprite sprite = get(idx);
                if (sprite.state < 3) {
                    sprite.state = 3;
                }
            }
        }
    }

    public final boolean isTriggered() {
        // Slot 0 is never reported as triggered, even though it is a valid slot index.
        if (slotIndex <= 0) {
            return false;
        }
        return ((spawnSlots[slotIndex][3] & 0x400) != 0);
    }

    public static void spawnSlotsInView() {
        short next;
        // As in spawnTriggerSlots, next is read first because get() removes the slot from the
        // chain.
        for (int idx = unboundSlotHead; idx >= 0; idx = next) {
            next = spawnSlots[idx][2];
            // get() is called only for its side effect of spawning a sprite for a slot that has
            // come into view.
            if (Camera.isInView(spawnSlots[idx], 7)) {
                get(idx);
            }
        }
    }

    // ================================================================
    // Pool management
    // ================================================================

    private static final int POOL_SIZE = 60;

    public static void init(int maxSprites, int maxPriorities) {
        // The parameters are ignored; priorities are capped at 10 and the pool at 60, so priority
        // bytes of 10 or more fall back to 0 in setup.
        maxPriority = 10;
        spritePool = new Sprite[POOL_SIZE];
        priorityGroups = new Sprite[maxPriority];
        activeCount = 0;
        tail = null;
        head = null;
    }

    public static void register(int index, Sprite sprite) {
        spritePool[index] = sprite;
        sprite.poolIndex = index;
        // The free list reuses next/prevInList, so a sprite is never on the active list and the
        // free list at once.
        if (freeList == null) {
            freeList = sprite;
        } else {
            sprite.linkAfter(freeList);
        }
    }

    public static void recycleAll() {
        Sprite prev = head;
        Sprite next;
        while (prev != null) {
            next = prev.next;
            // Sprites in state 4 survive a recycle, so inactive helpers made by spawnInactive stay
            // allocated.
            if (prev.state != 4) {
                prev.release();
            }
            prev = next;
        }
    }

    /**
     * There is no empty check; with all 60 sprites in use freeList is null and this throws.
     */
    private static Sprite acquire() {
        Sprite sprite = freeList;
        freeList = sprite.next;
        sprite.unlink(false);
        activeCount++;
        return sprite;
    }

    private void release() {
        unlink(true);
        if (freeList != null) {
            linkBefore(freeList);
        } else {
            freeList = this;
        }
        activeCount--;
    }

    public static Sprite get(int slotIndex) {
        // Indices outside the slot table, such as -1 for slot-less spawns, are found by scanning
        // the active list instead.
        if (slotIndex < 0 || slotIndex >= spawnSlots.length) {
            for (Sprite sprite = head; sprite != null; sprite = sprite.next) {
                if (sprite.slotIndex == slotIndex) {
                    return sprite;
                }
            }
            return null;
        }

        short poolIdx = spawnSlots[slotIndex][0];
        if (poolIdx >= 0) {
            return spritePool[poolIdx];
        }

        // Slot is free, allocate sprite
        short prev = spawnSlots[slotIndex][1];
        short next = spawnSlots[slotIndex][2];

        // The slot is taken off the unbound-slot chain before binding, keeping that chain limited
        // to slots without a sprite.
        if (prev >= 0) {
            spawnSlots[prev][2] = next;
        } else {
            unboundSlotHead = next;
        }
        if (next >= 0) {
            spawnSlots[next][1] = prev;
        }

        Sprite sprite = acquire();
        // The binding is recorded before setup so that onInit already sees the slot as in use.
        spawnSlots[slotIndex][0] = (short) sprite.poolIndex;
        sprite.setup(spawnSlots[slotIndex][3] & 0xFF, slotIndex);
        sprite.state = 0;
        sprite.onInit();
        if (sprite.needsReorder) {
            sprite.reposition();
        }
        return sprite;
    }

    public final boolean attachSlot() {
        int slot = findSlot(type, -1, false);
        if (slot == -1) {
            return false;
        }

        short poolIdx;
        // A slot this sprite already holds is off the chain and stays as it is.
        if ((poolIdx = spawnSlots[slot][0]) == poolIndex) {
            return true;
        }
        // A different sprite that holds the slot is evicted first; detach(false) puts the slot
        // back on the chain, which the lines below then remove again.
        if (poolIdx >= 0) {
            spritePool[poolIdx].detach(false);
        }

        short prev = spawnSlots[slot][1];
        short next = spawnSlots[slot][2];
        if (prev >= 0) {
            spawnSlots[prev][2] = next;
        } else {
            unboundSlotHead = next;
        }
        if (next >= 0) {
            spawnSlots[next][1] = prev;
        }

        spawnSlots[slot][0] = (short) poolIndex;
        slotIndex = slot;
        return true;
    }

    public static Sprite findFirst(int type, int anim) {
        Sprite sprite = head;
        while (sprite != null) {
            // Matching uses the fixed type 46 instead of the type argument, both in the live scan
            // and in the slot search.
            if (sprite.type == 46 && (anim == -1 || sprite.direction == anim)) {
                return sprite;
            }
            sprite = sprite.next;
        }

        int slot = findSlot(46, anim, true);
        if (slot >= 0) {
            return get(slot);
        }
        return null;
    }

    /**
     * With instanceOnly set, a slot counts only if it is still on the unbound chain, so a match is
     * a slot that get() can newly spawn.
     */
    private static int findSlot(int type, int anim, boolean instanceOnly) {
        for (int i = 0; i < slotCount; i++) {
            if (type == (spawnSlots[i][3] & 0xFF) && (anim == -1 || anim == spawnSlots[i][4])) {
                if (!instanceOnly) {
                    return i;
                }

                int target = i;
                int current = unboundSlotHead;
                boolean inList;
                while (true) {
                    if (current < 0) {
                        inList = false;
                        break;
                    }
                    if (current == target) {
                        inList = true;
                        break;
                    }
                    current = spawnSlots[current][2];
                }

                if (inList) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static Sprite spawn(int type, int anim, int x, int y) {
        Sprite sprite = acquire();
        sprite.setPosition(x, y, false);
        sprite.setup(type, -1);
        if (anim != -1) {
            sprite.setAnimation(anim, 15);
        }
        sprite.state = 3;
        sprite.onInit();
        if (sprite.needsReorder) {
            sprite.reposition();
        }
        return sprite;
    }

    public static Sprite spawnInactive(int type, int anim, int x, int y) {
        // Spawns at the origin; the x and y arguments are not used.
        Sprite sprite = spawn(type, anim, 0, 0);
        sprite.state = 4;
        sprite.updating = false;
        sprite.visible = false;
        return sprite;
    }

    public static int getTypeSheet(int type) {
        return typeInfo[type << 2] & 0xFF;
    }

    // ================================================================
    // Lifecycle
    // ================================================================

    public final Sprite detach(boolean keepSlotOff) {
        // The successor is captured before release clears the links, so callers can keep iterating
        // over the active list while detaching.
        Sprite next = this.next;
        release();
        if (slotIndex >= 0) {
            short[] slot = spawnSlots[slotIndex];
            if (slot != null) {
                slot[0] = -1;

                // Unless keepSlotOff, the slot goes back on the unbound chain.
                if (!keepSlotOff) {
                    // The freed slot is pushed on the front of the unbound chain so that
                    // spawnSlotsInView or get can spawn it again.
                    if (unboundSlotHead >= 0) {
                        spawnSlots[unboundSlotHead][1] = (short) slotIndex;
                    }
                    slot[1] = -1;
                    slot[2] = (short) unboundSlotHead;
                    unboundSlotHead = slotIndex;
                }
            }
        }
        state = 0;
        return next;
    }

    private void setup(int type, int slotIndex) {
        this.slotIndex = slotIndex;
        this.type = type;

        int infoBase = type << 2;
        int typePriority = typeInfo[infoBase + 2] & 0xFF;
        this.priority = (typePriority >= maxPriority) ? 0 : typePriority;

        // Insert into priority-sorted linked list
        if (activeCount > 1) {
            unlink(true);
            if (tail.priority < priority) {
                // Higher priority than tail — append and set bucket marker
                linkAfter(tail);
                // priorityGroups[p] points at the first sprite of priority p in the list;
                // appending a new highest priority makes this sprite that first entry.
                priorityGroups[priority] = this;
            } else if (tail.priority == priority) {
                // Same priority as tail — append to end
                linkAfter(tail);
            } else {
                // Priority is lower than tail — need proper insertion
                if (head.priority >= priority) {
                    // Priority not above the head's — insert at head
                    linkBefore(head);
                } else {
                    // Find a bucket marker and insert before it
                    Sprite marker = priorityGroups[priority];
                    // If no bucket at or above this priority exists, marker stays null and
                    // linkBefore throws; the head check above rules that out for a consistent
                    // list.
                    if (marker == null) {
                        // No marker at this priority — find one at a higher priority
                        for (int p = priority + 1; p < maxPriority; p++) {
                            marker = priorityGroups[p];
                            if (marker != null) {
                                break;
                            }
                        }
                    }
                    linkBefore(marker);
                }
                priorityGroups[priority] = this;
            }
        } else {
            // First active sprite — becomes head and tail
            tail = this;
            head = this;
            priorityGroups[priority] = this;
        }

        int sheet = typeInfo[infoBase] & 0xFF;
        setSheet(GameCanvas.sheets[sheet]);

        if (slotIndex >= 0) {
            short[] slotData = spawnSlots[slotIndex];
            flipped = ((slotData[3] & 0x100) != 0);
            visible = (slotData[3] & 0x800) != 0;
            setPosition(slotData[5], slotData[6], false);
            setAnimation(slotData[4], 15);
            // Slot bounds are copied in, so later setBounds calls do not change the spawn record.
            System.arraycopy(spawnSlots[slotIndex], 7, bounds, 0, 4);
        } else {
            flipped = false;
            visible = true;
            setAnimation(typeInfo[infoBase + 1] & 0xFF, 15);
        }
        updating = true;
    }

    public final void setBounds(int left, int top, int right, int bottom) {
        bounds[0] = (short) left;
        bounds[1] = (short) top;
        bounds[2] = (short) right;
        bounds[3] = (short) bottom;
    }

    public final void markPending() {
        state = 3;
    }

    public final void markDone() {
        state = 4;
    }

    public final void setVisible(boolean show) {
        // Slot-less sprites go to state 1 instead of 0.
        if (slotIndex < 0) {
            hide(show);
            return;
        }
        visible = show;
        updating = false;
        state = 0;
    }

    public final void hide(boolean show) {
        visible = show;
        updating = false;
        state = 1;
    }

    // ================================================================
    // List operations
    // ================================================================

    private void linkBefore(Sprite target) {
        next = target;
        prevInList = target.prevInList;
        if (target.prevInList != null) {
            target.prevInList.next = this;
        }
        target.prevInList = this;
        if (target == head) {
            head = this;
        }
        // Shared by both lists: inserting before the free-list head makes this the new free-list
        // head.
        if (target == freeList) {
            freeList = this;
        }
    }

    private void linkAfter(Sprite target) {
        next = target.next;
        prevInList = target;
        if (target.next != null) {
            target.next.prevInList = this;
        }
        target.next = this;
        if (target == tail) {
            tail = this;
        }
    }

    private void unlink(boolean fullUnlink) {
        // When this check passes, the links stay untouched, so callers that relink afterwards can
        // corrupt both lists.
        if (GameCanvas.checkHash0()) {
            return;
        }

        if (fullUnlink) {
            if (this == head) {
                head = next;
            }
            if (this == tail) {
                tail = prevInList;
            }
            // Update priority bucket marker
            if (priorityGroups[priority] == this) {
                // The bucket moves to the next sprite only if it has the same priority; otherwise
                // that priority has no sprites left in the list.
                priorityGroups[priority] = (next == null || next.priority != priority) ? null : next;
            }
        }

        if (prevInList != null) {
            prevInList.next = next;
        }
        if (next != null) {
            next.prevInList = prevInList;
        }

        prevInList = null;
        next = null;
    }

    public final void reposition() {
        // Insertion sort by y within one priority bucket; moving ahead of the bucket's first
        // sprite makes this sprite the new first entry and stops there.
        if (prevInList != null && posY < prevInList.posY && prevInList.priority == priority) {
            do {
                Sprite target = prevInList;
                unlink(true);
                linkBefore(target);
                if (target == priorityGroups[priority]) {
                    priorityGroups[priority] = this;
                    return;
                }
            } while (prevInList != null && posY < prevInList.posY);
        } else {
            // Moving downward never crosses into another priority, so the bucket heads stay valid.
            while (next != null && posY > next.posY && next.priority == priority) {
                Sprite target = next;
                unlink(true);
                linkAfter(target);
            }
        }
    }

    /** Incremental physics step with tile and solid-to-solid collision resolution. */
    public final void move() {
        onMove();

        if (collisionEnabled) {
            collisionResult = 0;
            if (rect[0] != rect[2] && rect[1] != rect[3]) { // non-degenerate rect
                // Advance position by velocity and extract whole-pixel offsets
                int newFX = (fixedX & 0xFF) + velX;
                int newFY = (fixedY & 0xFF) + velY;
                offsetX = newFX >> 8;
                offsetY = newFY >> 8;
                int fracX = newFX & 0xFF;
                int fracY = newFY & 0xFF;

                // With flag bit 1 set, a step without vertical motion probes 16px downwards
                if (offsetY == 0 && (flags & 0x1) != 0) {
                    collisionResult |= 1;
                    offsetY = 16;
                }

                // Pick the leading edge on each axis
                int primaryAxis = (offsetX >= 0) ? 2 : 0;
                int secondaryAxis = (offsetY >= 0) ? 3 : 1;
                System.arraycopy(rect, 0, adjustedRect, 0, 4);
                adjustedRect[primaryAxis] += offsetX;
                adjustedRect[secondaryAxis] += offsetY;

                // Tile collision
                if (collidesWithTiles) {
                    collisionResult |= collideTiles(rect, adjustedRect, primaryAxis, secondaryAxis);
                }

                // Sprite-to-sprite collision
                if (collidesWithSprites) {
                    collisionResult |= collideSprites(rect, adjustedRect, primaryAxis, secondaryAxis);
                }

                // Recompute offsets from the corrected rect, keeping the fraction on unblocked axes
                offsetX = adjustedRect[primaryAxis] - rect[primaryAxis];
                offsetY = adjustedRect[secondaryAxis] - rect[secondaryAxis];

                offsetX <<= 8;
                offsetY <<= 8;
                // A blocked axis drops its sub-pixel fraction, so the sprite rests flush on the
                // contact edge.
                if ((collisionResult & 0x208) == 0) {
                    offsetX += fracX;
                }
                if ((collisionResult & 0x410) == 0) {
                    offsetY += fracY;
                }
            }
            // Integrate accumulated offsets into the fixed-point position
            setFixedPosition((fixedX & 0xFFFFFF00) + offsetX, (fixedY & 0xFFFFFF00) + offsetY, true);
        } else { // collision disabled
            setFixedPosition(fixedX + velX, fixedY + velY, true);
        }

        // Apply acceleration to velocity
        setVelX(velX + accelX);
        setVelY(velY + accelY);
    }

    /** Walks the 16px tiles crossed by the leading edges and clips the target rect on solid tiles. */
    private int collideTiles(short[] from, short[] to, int xAxis, int yAxis) {
        // On a negative step the clip snaps to the far side of the tile (tx+1)*16, on a positive
        // step to its near side tx*16.
        short[] snap = {1, 1, 0, 0};
        int result = 0;
        if (to[xAxis] == from[xAxis] && to[yAxis] == from[yAxis]) {
            return 0;
        }
        // Side is 1 for right/bottom edges; subtracting it turns an exclusive edge into the last
        // pixel it covers.
        int xSide = xAxis >> 1;
        int ySide = yAxis >> 1;
        int fromX = from[xAxis] - xSide;
        int fromY = from[yAxis] - ySide;
        int backX = from[2 - xAxis] - 1 + xSide;
        int backY = from[4 - yAxis] - 1 + ySide;
        int toX = to[xAxis] - xSide;
        int toY = to[yAxis] - ySide;
        int tileFromX = fromX >> 4;
        int tileBackX = backX >> 4;
        int tileToX = toX >> 4;
        int tileFromY = fromY >> 4;
        int tileBackY = backY >> 4;
        int tileToY = toY >> 4;
        // Step is +1 or -1: axis 2 gives 1, axis 0 gives -1; likewise 3 and 1 for y.
        int stepX = xAxis - 1;
        int stepY = yAxis - 2;
        boolean canHitY = true;
        boolean onFrontColumn = tileFromY == tileToY;
        int tx = onFrontColumn ? tileFromX + stepX : tileBackX;
        int endX = tileToX + stepX;
        int endY = tileToY + stepY;
        while (tx != endX) {
            if (!onFrontColumn) {
                onFrontColumn = tx == tileFromX + stepX;
            }
            boolean onFrontRow = !onFrontColumn;
            int ty = onFrontColumn ? tileBackY : tileFromY + stepY;
            while (true) {
                if (ty != endY) {
                    if (!onFrontRow) {
                        onFrontRow = ty == tileFromY + stepY;
                    }
                    int tile = getTileAt(tx, ty);
                    // A front-row tile with bit 0x10 blocks vertically only while no horizontal
                    // hit has happened yet; bit 8 blocks horizontally only in the front column.
                    if (!onFrontRow || (tile & 0x10) == 0 || !canHitY) {
                        if (onFrontColumn && (tile & 8) != 0) {
                            result |= resolveContact(tx, ty, tile, 8, result);
                            to[xAxis] = (short) ((tx + snap[xAxis]) << 4);
                            endX = tx + stepX;
                            canHitY = false;
                        }
                        ty += stepY;
                        continue;
                    }
                    result |= resolveContact(tx, ty, tile, 16, result);
                    to[yAxis] = (short) ((ty + snap[yAxis]) << 4);
                    // A vertical hit ends the row scan and lowers endY, so later columns stop at
                    // the same row.
                    endY = ty;
                }
                tx += stepX;
                break;
            }
        }
        return result;
    }

    /** Clips the target rect against overlapping solid sprites and records touching ones. */
    private int collideSprites(short[] from, short[] to, int xAxis, int yAxis) {
        int result = 0;
        blocker = null;
        contactCount = 0;
        int dx = to[xAxis] - from[xAxis];
        int dy = to[yAxis] - from[yAxis];
        for (Sprite other = head; other != null; other = other.next) {
            short[] otherRect = other.rect;
            if (other != this && otherRect[0] != otherRect[2] && otherRect[1] != otherRect[3]
                    && MathUtil.rectsOverlapStrict(otherRect, to)) {
                int contact;
                if (((contact = checkContact(other)) & 0x600) != 0) {
                    int gapY;
                    // A gap between 0 and dy, in the direction of motion, shortens the move to
                    // land on the other sprite's far edge; a nearer blocker found later shortens
                    // it further.
                    if ((contact & 0x400) != 0 && dy != 0
                            && ((gapY = other.rect[4 - yAxis] - from[yAxis]) < dy && gapY >= 0 || gapY > dy && gapY <= 0)) {
                        dy = gapY;
                        to[yAxis] = (short) (from[yAxis] + dy);
                        result |= 0x400;
                        blocker = other;
                    }
                    int gapX;
                    // A sprite that already blocked vertically is not used again to clip
                    // horizontally.
                    if (blocker != other && (contact & 0x200) != 0 && dx != 0
                            && ((gapX = other.rect[2 - xAxis] - from[xAxis]) < dx && gapX >= 0 || gapX > dx && gapX <= 0)) {
                        dx = gapX;
                        to[xAxis] = (short) (from[xAxis] + dx);
                        result |= 0x200;
                        if ((contact & 0x2000) != 0) {
                            result |= 0x2000;
                        }
                    }
                } else if ((contact & 0x800) != 0) {
                    result |= 0x800;
                    // At most maxContacts touching sprites are kept; any beyond that set 0x800 but
                    // are not recorded.
                    if (contactCount < maxContacts) {
                        contacts[contactCount++] = other;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true when the pointer, shifted by the camera, lies inside the given area
     * relative to this sprite and the pointer check for mask 0x3f passes.
     */
    public final boolean isTouched(short[] secondaryRect) {
        if (MathUtil.containsPoint(posX + secondaryRect[0], posY + secondaryRect[1],
            posX + secondaryRect[2], posY + secondaryRect[3],
            Platform.pointerX + Camera.viewX, Platform.pointerY + Camera.viewY) && Platform.isPressed(0x3f)) {
            return true;
        }
        return false;
    }

    // ================================================================
    // Abstract methods — must be implemented by subclasses
    // ================================================================

    public abstract void onInit();

    public abstract void onMove();

    public abstract int getTileAt(int tx, int ty);

    public abstract int checkContact(Sprite other);

    public abstract int resolveContact(int tx, int ty, int tile, int code, int soFar);

    public final void placeAt(int x, int y, boolean updateBoxes) {
        if (GameCanvas.checkHash0()) {
            return;
        }
        setPosition(x, y, updateBoxes);
    }

    public final void render(Graphics g, int x, int y) {
        // The sprite's own animation is drawn relative to its position, then advanced; redraw
        // is cleared once the animation has finished (a loop finishes each time it wraps).
        drawAt(g, posX + x, posY + y);
        update();
        if (finished) {
            redraw = false;
        }
    }

}
