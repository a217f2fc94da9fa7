import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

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
//     short velX, velY          motion while it plays, 1/256 pixel per tick (Actor.speed, altSpeed)
//     byte  length
//     length times:
//       short frame             index into the frames above
//       byte  ticks             how many ticks (update calls) the frame is shown
//
// A flipped frame is mirrored about the anchor: its region and boxes swap left and right.
// A sequence id is what the game calls an animation; drawSequence draws its first frame.
public final class SpriteFrames {

    /** Scratch bounds for callers: {left, top, width, height} of a frame. */
    static int[] scratch = new int[4];

    int imageIndex;

    public SpriteFrames() {
    }

    public void readFrames(DataInputStream in) throws IOException {
    }

    public void drawSequence(Graphics g, int seq, int x, int y, boolean flip) {
    }

    /** Puts {left, top, width, height} of the first frame of seq, relative to the anchor, in out. */
    public void computeFrameBounds(int[] out, int seq) {
    }

    /**
     * Draws a nine-part panel. layout holds nine sequence ids: top-left, top, top-right,
     * bottom-left, bottom, bottom-right, left, right and fill. rect is {x, y, w, h, pw, ph}: the
     * panel is pw x ph (0 for the full width or height) placed in x, y, w, h by anchor. out gets
     * the panel's inner area {x, y, w, h}.
     */
    public void drawPanel(Graphics g, int[] rect, int[] layout, int anchor, Object fill, int[] out, int color) {
    }

    /** Draws the first frame of seq placed inside rect {x, y, w, h} by anchor. */
    public void drawFrameAligned(Graphics g, int seq, int[] rect, int anchor, Object fill) {
    }
}
