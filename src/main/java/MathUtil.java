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
public final class MathUtil {

    private static final Random random = new Random();
    private static short[] sineTable;
    private static byte[] arcTable;

    private MathUtil() {
    }

    public static int randomRange(int min, int max) {
        return 0;
    }

    public static int wrapIndex(int index, int count) {
        return 0;
    }

    public static int wrapRange(int value, int min, int max) {
        return 0;
    }

    public static int[] readBitmask(DataInputStream in, int bits) throws IOException {
        return null;
    }

    public static boolean testBit(int[] mask, int bit) {
        return false;
    }

    public static void readTables(DataInputStream in) throws IOException {
    }

    public static int sinLookup(int value, int angle) {
        return 0;
    }

    public static int cosLookup(int value, int angle) {
        return 0;
    }

    public static int computeAngle(int dx, int dy, boolean wrap) {
        return 0;
    }

    public static int approxLength(int dx, int dy) {
        return 0;
    }

    public static int readInt(byte[] buf, int off) {
        return 0;
    }

    public static void writeInt(byte[] buf, int off, int value) {
    }

    public static boolean containsPoint(int left, int top, int right, int bottom, int x, int y) {
        return false;
    }

    public static boolean rectContainsPoint(short[] rect, int x, int y) {
        return false;
    }

    public static boolean rectContainsPoint(int[] rect, int x, int y) {
        return false;
    }

    public static boolean rectsOverlap(short[] a, short[] b) {
        return false;
    }

    public static boolean rectsOverlapStrict(short[] a, short[] b) {
        return false;
    }

    public static void growRect(short[] rect, int amount, boolean grow) {
    }
}
