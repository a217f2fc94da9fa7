import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

// ================================================================
// MathUtil — random numbers, wrapping, bits, big-endian ints, rectangles and angle tables
// ================================================================
// Rectangles are {left, top, right, bottom} (short[] for sprites and slots, int[] for screen
// areas). Angles run from 0 to 255 over a full turn, 0 pointing right and 64 down (screen y).
// The tables come from /res/cfg (readTables):
//   short n, then n shorts: sine of angles 0..n-1 (a quarter turn is n - 1 steps), scaled by 1024
//   short m, then m bytes: the angle (0..64) whose tangent is i / (m - 1), for i = 0..m-1
// A bitmask (readBitmask) is (bits + 7) / 8 bytes; bit k is bit (k & 7) of byte k >> 3, counted
// from the low bit (value 1).
public final class MathUtil {

    private static final Random random = new Random();
    private static short[] sineTable;
    private static byte[] arcTable;

    private MathUtil() {
    }

    // A value from min up to max - 1; an empty range gives min.
    public static int randomRange(int min, int max) {
        if (max <= min) {
            return min;
        }
        // >>> 1 clears the sign bit, so % never gives a negative. randomRange(3, 6) gives 3, 4 or
        // 5.
        return min + (random.nextInt() >>> 1) % (max - min);
    }

    // Java's % keeps the sign of the dividend, so negative indices are lifted back into 0..count-1.
    public static int wrapIndex(int index, int count) {
        if (count <= 0) {
            return 0;
        }
        int r = index % count;
        // wrapIndex(-1, 5): -1 % 5 is -1, lifted to 4.
        return r < 0 ? r + count : r;
    }

    // Wraps value into min..max - 1 (the menus step one past either end and come round).
    public static int wrapRange(int value, int min, int max) {
        // wrapRange(10, 2, 10) gives 2, and wrapRange(1, 2, 10) gives 9.
        return min + wrapIndex(value - min, max - min);
    }

    // The bytes are packed four to an int, first byte lowest, so testBit reads bit k of the stream
    // as bit k & 31 of int k >> 5.
    public static int[] readBitmask(DataInputStream in, int bits) throws IOException {
        int bytes = (bits + 7) >> 3;
        // 20 bits take 3 bytes and one int. 0 bits give an empty array, and testBit then reads
        // false.
        int[] mask = new int[(bytes + 3) >> 2];
        for (int i = 0; i < bytes; i++) {
            // Byte 5 goes to int 1, bits 8..15.
            mask[i >> 2] |= (in.readByte() & 0xFF) << ((i & 3) << 3);
        }
        return mask;
    }

    public static boolean testBit(int[] mask, int bit) {
        // A bit past the mask, or a negative one, reads as clear.
        if (bit < 0 || (bit >> 5) >= mask.length) {
            return false;
        }
        return (mask[bit >> 5] & (1 << (bit & 31))) != 0;
    }

    public static void readTables(DataInputStream in) throws IOException {
        int n = in.readShort();
        sineTable = new short[n];
        for (int i = 0; i < n; i++) {
            sineTable[i] = in.readShort();
        }
        int m = in.readShort();
        arcTable = new byte[m];
        in.readFully(arcTable);
    }

    // Divides rather than shifts, so opposite angles give exactly opposite results.
    public static int sinLookup(int value, int angle) {
        // With a quarter-turn top of 1024, sinLookup(100, 64) is 100. Division truncates toward
        // zero, so the results for angles 64 and 192 differ only in sign.
        return value * sine(angle) / 1024;
    }

    public static int cosLookup(int value, int angle) {
        // Cosine is the sine a quarter turn (64) ahead.
        return value * sine(angle + 64) / 1024;
    }

    // Sine of a full-turn angle, scaled by 1024, from the quarter-turn table by symmetry.
    private static int sine(int angle) {
        angle &= 255;
        if (angle < 64) {
            return quarterSine(angle);
        }
        if (angle < 128) {
            // Angle 100 mirrors to 28.
            return quarterSine(128 - angle);
        }
        if (angle < 192) {
            return -quarterSine(angle - 128);
        }
        return -quarterSine(256 - angle);
    }

    // a is 0..64. The table may hold any number of steps per quarter turn; between two entries
    // the value is interpolated (with 65 entries every angle is an entry).
    private static int quarterSine(int a) {
        // With 17 entries: a = 20 gives pos 320, entry 5 exactly. a = 21 gives pos 336, entry 5
        // plus a quarter of the way to entry 6. a = 64 lands on the last entry, so i + 1 is never
        // read there.
        int pos = a * (sineTable.length - 1);
        int i = pos >> 6;
        int f = pos & 63;
        if (f == 0) {
            return sineTable[i];
        }
        return sineTable[i] + (sineTable[i + 1] - sineTable[i]) * f / 64;
    }

    public static int computeAngle(int dx, int dy, boolean wrap) {
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int steps = arcTable.length - 1;
        // The table covers tangents 0..1 (up to 45 degrees); steeper vectors use the complement.
        int a;
        if (ay <= ax) {
            // Adding ax >> 1 rounds to the nearest entry: dx 10, dy 3 with 64 steps gives (192 +
            // 5) / 10 = 19.
            a = arcTable[(ay * steps + (ax >> 1)) / ax];
        } else {
            a = 64 - arcTable[(ax * steps + (ay >> 1)) / ay];
        }
        if (dx < 0) {
            // Mirrors into the left half: straight left gives 128.
            a = 128 - a;
        }
        if (dy < 0) {
            // Mirrors into the upper half: straight up gives 192.
            a = 256 - a;
        }
        a &= 255;
        // Without wrap the result is -128..127, so straight up gives -64.
        return wrap || a < 128 ? a : a - 256;
    }

    // The projection of the vector on its own direction, which is its length.
    public static int approxLength(int dx, int dy) {
        if (dx == 0) {
            return dy < 0 ? -dy : dy;
        }
        if (dy == 0) {
            return dx < 0 ? -dx : dx;
        }
        int a = computeAngle(dx, dy, true);
        // The + 512 rounds the >> 10; (3, 4) comes to about 5.
        return (dx * sine(a + 64) + dy * sine(a) + 512) >> 10;
    }

    public static int readInt(byte[] buf, int off) {
        // Big-endian; & 0xFF keeps each byte from sign-extending over the ones above it.
        return (buf[off] & 0xFF) << 24 | (buf[off + 1] & 0xFF) << 16
                | (buf[off + 2] & 0xFF) << 8 | (buf[off + 3] & 0xFF);
    }

    public static void writeInt(byte[] buf, int off, int value) {
        buf[off] = (byte) (value >> 24);
        buf[off + 1] = (byte) (value >> 16);
        buf[off + 2] = (byte) (value >> 8);
        buf[off + 3] = (byte) value;
    }

    // Right and bottom are exclusive, so stacked rows or tiles never both claim a point.
    public static boolean containsPoint(int left, int top, int right, int bottom, int x, int y) {
        return x >= left && x < right && y >= top && y < bottom;
    }

    public static boolean rectContainsPoint(short[] rect, int x, int y) {
        return containsPoint(rect[0], rect[1], rect[2], rect[3], x, y);
    }

    public static boolean rectContainsPoint(int[] rect, int x, int y) {
        return containsPoint(rect[0], rect[1], rect[2], rect[3], x, y);
    }

    // Edges that only touch count as overlapping.
    public static boolean rectsOverlap(short[] a, short[] b) {
        // A right edge of 10 and a left edge of 10 overlap here.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    // The rectangles must share area; half-open boxes that only touch do not overlap, so a sprite
    // resting flush against another is not counted as inside it.
    public static boolean rectsOverlapStrict(short[] a, short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static void growRect(short[] rect, int amount, boolean grow) {
        if (!grow) {
            // Shrinking by more than half the box turns it inside out: 0,0,10,10 shrunk by 6 gives
            // 6,6,4,4.
            amount = -amount;
        }
        rect[0] -= amount;
        rect[1] -= amount;
        rect[2] += amount;
        rect[3] += amount;
    }
}
