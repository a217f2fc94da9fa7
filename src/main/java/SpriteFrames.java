import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ================================================================
// SpriteFrames — one sheet of frames and sequences from /res/a
// ================================================================
// /res/a holds the sheets one after another (their count is the first byte of /res/cfg). One
// sheet, as readFrames reads it (big-endian, DataInputStream):
//
//   byte  imageIndex            the sheet's image, GameCanvas.images[imageIndex] (/res/i<N>.png)
//   short frameCount
//   frameCount times:
//     short sx, sy, w, h        the frame's region in the image
//     short ox, oy              where the region's top-left corner goes, relative to the anchor
//     short box[4]              collision box {left, top, right, bottom} relative to the anchor
//     short mark[4]             marker box, same form (see Actor.waypoints)
//   short sequenceCount
//   sequenceCount times:
//     byte  loop                1 when the sequence starts over after its last frame
//     short velX, velY          motion while it plays, 1/256 pixel per tick (Actor.speedX, speedY)
//     byte  length
//     length times:
//       short frame             index into the frames above
//       byte  ticks             how many ticks (update calls) the frame is shown
//
// A flipped frame is mirrored about the anchor: its region and boxes swap left and right.
// A sequence id is what the game calls an animation; drawSequence draws its first frame.
// A sequence id outside the sheet (or an empty sequence) has no frame: nothing is drawn and
// its bounds and boxes are empty at the anchor.
public final class SpriteFrames {

    /** Scratch bounds for callers: {left, top, width, height} of a frame. */
    static int[] scratch = new int[4];

    // Shorts per frame in frameData: sx, sy, w, h, ox, oy, box[4], mark[4].
    private static final int FRAME_SIZE = 14;
    /**
     * Shorts into a frame's record where its collision box (6) and marker box (10) start.
     */
    private static final int BOX = 6;
    private static final int MARK = 10;

    // javax.microedition.lcdui.game.Sprite.TRANS_MIRROR; the game's own Sprite class hides the
    // name, so the value is written out.
    private static final int TRANS_MIRROR = 2;

    /**
     * An unsigned byte from the file, so 0..255.
     */
    int imageIndex;

    /**
     * FRAME_SIZE shorts per frame: frame n starts at n * 14.
     */
    private short[] frameData;
    private boolean[] seqLoop;
    private short[] seqVelX;
    private short[] seqVelY;
    // Per sequence: frame index and ticks of each step, as (frame, ticks) pairs.
    private short[][] seqSteps;

    // Bounds of the panel parts and tiles; private so the callers' scratch is left alone.
    private final int[] part = new int[4];
    private final int[] tileBounds = new int[4];

    public SpriteFrames() {
    }

    public void readFrames(DataInputStream in) throws IOException {
        // Masked so that index bytes from 128 up stay positive.
        imageIndex = in.readByte() & 0xFF;
        // A count read as negative makes the new array throw NegativeArraySizeException.
        int frames = in.readShort();
        frameData = new short[frames * FRAME_SIZE];
        for (int i = 0; i < frameData.length; i++) {
            frameData[i] = in.readShort();
        }
        int count = in.readShort();
        seqLoop = new boolean[count];
        seqVelX = new short[count];
        seqVelY = new short[count];
        seqSteps = new short[count][];
        for (int s = 0; s < count; s++) {
            seqLoop[s] = in.readByte() != 0;
            seqVelX[s] = in.readShort();
            seqVelY[s] = in.readShort();
            // Unsigned, so a sequence has 0..255 steps; the array holds two shorts per step.
            int length = in.readByte() & 0xFF;
            short[] steps = new short[length << 1];
            for (int i = 0; i < steps.length; i += 2) {
                steps[i] = in.readShort();
                // Ticks are kept unsigned (0..255); stepTicks turns 0 into 1.
                steps[i + 1] = (short) (in.readByte() & 0xFF);
            }
            seqSteps[s] = steps;
        }
    }

    // ================================================================
    // Sequence data, for Actor
    // ================================================================

    int stepCount(int seq) {
        // Gives 0 for an id outside the sheet or before readFrames, so the accessors below index
        // the arrays only after this passes.
        return seq < 0 || seqSteps == null || seq >= seqSteps.length ? 0 : seqSteps[seq].length >> 1;
    }

    /** Frame shown at a step, or -1 when the sequence has no such step. */
    int stepFrame(int seq, int step) {
        // Steps are (frame, ticks) pairs: step 3 reads index 6.
        return step < 0 || step >= stepCount(seq) ? -1 : seqSteps[seq][step << 1];
    }

    /** Ticks a step lasts; at least 1, so a sequence always moves on. */
    int stepTicks(int seq, int step) {
        // A missing step also lasts 1 tick, so the caller never waits 0 ticks.
        int t = step < 0 || step >= stepCount(seq) ? 1 : seqSteps[seq][(step << 1) + 1];
        return t < 1 ? 1 : t;
    }

    boolean loops(int seq) {
        // An empty sequence never loops, and it has no velocity either.
        return stepCount(seq) > 0 && seqLoop[seq];
    }

    int velX(int seq) {
        return stepCount(seq) > 0 ? seqVelX[seq] : 0;
    }

    int velY(int seq) {
        return stepCount(seq) > 0 ? seqVelY[seq] : 0;
    }

    /**
     * Puts the frame's collision box (marker box when marker) in out, in world coordinates for an
     * anchor at x, y. A missing frame gives an empty box at the anchor.
     */
    void frameBox(int frame, boolean marker, boolean flip, int x, int y, short[] out) {
        // The frame's whole record must fit: with 3 frames (42 shorts), frame 2 needs 42 and
        // passes, frame 3 needs 56 and fails.
        if (frame < 0 || (frame + 1) * FRAME_SIZE > frameData.length) {
            out[0] = out[2] = (short) x;
            out[1] = out[3] = (short) y;
            return;
        }
        int b = frame * FRAME_SIZE + (marker ? MARK : BOX);
        int left = frameData[b];
        int right = frameData[b + 2];
        if (flip) {
            // Mirrored about the anchor: the right edge becomes the left one.
            int t = left;
            // Box left -4, right 10 becomes left -10, right 4.
            left = -right;
            right = -t;
        }
        // The cast keeps 16 bits, so world coordinates beyond the short range wrap.
        out[0] = (short) (x + left);
        out[1] = (short) (y + frameData[b + 1]);
        out[2] = (short) (x + right);
        out[3] = (short) (y + frameData[b + 3]);
    }

    /** Draws a frame with its anchor at x, y; flip mirrors it about the anchor. */
    void drawFrame(Graphics g, int frame, int x, int y, boolean flip) {
        if (frame < 0 || (frame + 1) * FRAME_SIZE > frameData.length || GameCanvas.images == null) {
            return;
        }
        // If the image is still null after ensureImage, the draw is skipped below.
        if (GameCanvas.images[imageIndex] == null) {
            GameCanvas.ensureImage(imageIndex);
        }
        Image img = GameCanvas.images[imageIndex];
        int f = frame * FRAME_SIZE;
        int w = frameData[f + 2];
        int h = frameData[f + 3];
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        // Mirrored, the region ends ox pixels right of the anchor instead of starting there: ox
        // -4, w 16 covers x-4..x+12 unflipped and x-12..x+4 flipped.
        int left = flip ? x - frameData[f + 4] - w : x + frameData[f + 4];
        // The mirror keeps the region w x h, so TOP | LEFT still places its left edge at left.
        g.drawRegion(img, frameData[f], frameData[f + 1], w, h, flip ? TRANS_MIRROR : 0,
                left, y + frameData[f + 5], Graphics.TOP | Graphics.LEFT);
    }

    // ================================================================
    // Drawing by sequence, for the UI
    // ================================================================

    public void drawSequence(Graphics g, int seq, int x, int y, boolean flip) {
        // Only step 0 is drawn; an empty or unknown sequence draws nothing.
        drawFrame(g, stepFrame(seq, 0), x, y, flip);
    }

    /** Puts {left, top, width, height} of the first frame of seq, relative to the anchor, in out. */
    public void computeFrameBounds(int[] out, int seq) {
        int frame = stepFrame(seq, 0);
        if (frame < 0 || (frame + 1) * FRAME_SIZE > frameData.length) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        int f = frame * FRAME_SIZE;
        // Offset first, then size: this is not a box like frameBox's.
        out[0] = frameData[f + 4];
        out[1] = frameData[f + 5];
        out[2] = frameData[f + 2];
        out[3] = frameData[f + 3];
    }

    /**
     * Draws a nine-part panel. layout holds nine sequence ids: top-left, top, top-right,
     * bottom-left, bottom, bottom-right, left, right and fill. rect is {x, y, w, h, pw, ph}: the
     * panel is pw x ph (0 for the full width or height) placed in x, y, w, h by anchor. out gets
     * the panel's inner area {x, y, w, h}. A fill id of -1 leaves the inside undrawn; a color
     * other than -1 fills it with that colour instead of the fill sequence. fill is unused (the
     * game passes null).
     */
    public void drawPanel(Graphics g, int[] rect, int[] layout, int anchor, Object fill, int[] out, int color) {
        // A panel size of 0 or less takes the whole area.
        int pw = rect[4] > 0 ? rect[4] : rect[2];
        int ph = rect[5] > 0 ? rect[5] : rect[3];
        int px = alignX(rect[0], rect[2], pw, anchor);
        int py = alignY(rect[1], rect[3], ph, anchor);
        // The inner area lies inside the edges: left and right edge widths, top and bottom
        // edge heights. rect and out may be the same array, so rect is not read after this.
        computeFrameBounds(part, layout[6]);
        int innerL = px + part[2];
        computeFrameBounds(part, layout[7]);
        int innerR = px + pw - part[2];
        computeFrameBounds(part, layout[1]);
        int innerT = py + part[3];
        computeFrameBounds(part, layout[4]);
        int innerB = py + ph - part[3];
        out[0] = innerL;
        out[1] = innerT;
        // Edge frames wider than the panel give a negative inner width.
        out[2] = innerR - innerL;
        out[3] = innerB - innerT;

        // Tiles that overrun are cut at the panel's edge; the caller's clip is put back after.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The clip becomes the intersection with the caller's, so the panel never draws outside it
        // either.
        g.clipRect(px, py, pw, ph);
        if (color != -1) {
            g.setColor(color);
            g.fillRect(innerL, innerT, innerR - innerL, innerB - innerT);
        } else if (layout[8] >= 0) {
            tile(g, layout[8], innerL, innerT, innerR, innerB);
        }
        // Edges go between the corners, which are drawn last and cover the tiles' overrun.
        computeFrameBounds(part, layout[1]);
        // The top edge spans the full width; its ends are later hidden under the corners.
        tile(g, layout[1], px, py, px + pw, py + part[3]);
        computeFrameBounds(part, layout[4]);
        tile(g, layout[4], px, py + ph - part[3], px + pw, py + ph);
        computeFrameBounds(part, layout[6]);
        tile(g, layout[6], px, py, px + part[2], py + ph);
        computeFrameBounds(part, layout[7]);
        tile(g, layout[7], px + pw - part[2], py, px + pw, py + ph);
        // right or bottom 1 pulls a corner back by its width or height so that it stays inside the
        // panel.
        corner(g, layout[0], px, py, 0, 0);
        corner(g, layout[2], px + pw, py, 1, 0);
        corner(g, layout[3], px, py + ph, 0, 1);
        corner(g, layout[5], px + pw, py + ph, 1, 1);
        // Puts back exactly the clip saved above.
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws the first frame of seq placed inside rect {x, y, w, h} by anchor. */
    public void drawFrameAligned(Graphics g, int seq, int[] rect, int anchor, Object fill) {
        // Shares part with drawPanel's edge sizes.
        int[] b = part;
        computeFrameBounds(b, seq);
        int left = alignX(rect[0], rect[2], b[2], anchor);
        int top = alignY(rect[1], rect[3], b[3], anchor);
        // Subtracting the offset puts the frame's top-left at left, top: offset -8, -16 with left,
        // top 20, 30 gives the anchor 28, 46.
        drawSequence(g, seq, left - b[0], top - b[1], false);
    }

    // ================================================================
    // Helpers
    // ================================================================

    private static int alignX(int x, int w, int inner, int anchor) {
        // HCENTER wins over RIGHT; an odd leftover pixel goes right: w 11, inner 4 gives x + 3.
        if ((anchor & Graphics.HCENTER) != 0) {
            return x + ((w - inner) >> 1);
        }
        // With neither flag the frame sits at the left.
        return (anchor & Graphics.RIGHT) != 0 ? x + w - inner : x;
    }

    private static int alignY(int y, int h, int inner, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y + ((h - inner) >> 1);
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y + h - inner : y;
    }

    /** Repeats the first frame of seq over the area from (l, t) to (r, b), top-left first. */
    private void tile(Graphics g, int seq, int l, int t, int r, int b) {
        int[] p = tileBounds;
        computeFrameBounds(p, seq);
        // Without this a zero-sized frame would never advance the loops below.
        if (p[2] <= 0 || p[3] <= 0) {
            return;
        }
        // The last row and column may overrun r and b; the clip set by drawPanel cuts them.
        for (int y = t; y < b; y += p[3]) {
            for (int x = l; x < r; x += p[2]) {
                drawSequence(g, seq, x - p[0], y - p[1], false);
            }
        }
    }

    /** Draws a corner with its box against the point x, y: right/bottom 1 puts it left/above. */
    private void corner(Graphics g, int seq, int x, int y, int right, int bottom) {
        int[] p = tileBounds;
        computeFrameBounds(p, seq);
        // right 1 and width 12 with offset 0: the anchor is at x - 12, so the frame spans x-12..x.
        drawSequence(g, seq, x - right * p[2] - p[0], y - bottom * p[3] - p[1], false);
    }
}
