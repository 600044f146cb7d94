/*
 * Integer math helpers: a bounded random, sine and cosine from a 91-entry quarter-wave table, an
 * absolute value and a direction vector scaled to 256. initTables must run before sin or cos,
 * which index sinTable directly.
 */
import java.util.Random;

public final class MathUtil {
    private static Random random = new Random();
    public static short[] sinTable;

    public static int randomRange(int minimum, int maximum) {
        if (minimum > maximum) {
            int tempValue = minimum;
            minimum = maximum;
            maximum = tempValue;
        }

        // Bounds are inclusive and swapped when reversed; masking the sign bit keeps the remainder
        // non-negative, so randomRange(3, 1) gives 1 to 3.
        return minimum + (random.nextInt() & Integer.MAX_VALUE) % (maximum - minimum + 1);
    }

    public static void initTables(short tableKey) {
        // Loaded once; the cache slot is released after the 91 values are copied.
        if (sinTable == null) {
            sinTable = new short[91];
            Slot slotReference = ResourceCache.loadByKey((short)5135, 125);
            ByteStream tableStream = (ByteStream)slotReference.data;

            for(int entryIndex = 0; entryIndex < 91; ++entryIndex) {
                sinTable[entryIndex] = tableStream.readShort();
            }

            ResourceCache.release(slotReference.index);
        }

    }

    public static int sin(int angleDegrees) {
        int normalizedAngle;
        if ((normalizedAngle = angleDegrees % 360) < 0) {
            normalizedAngle += 360;
        }

        // Other quadrants mirror the table: sin(200) is -sinTable[20], and sin(-30) becomes 330,
        // giving -sinTable[30].
        if (normalizedAngle < 90) {
            return sinTable[normalizedAngle];
        } else if (normalizedAngle < 180) {
            return sinTable[180 - normalizedAngle];
        } else {
            return normalizedAngle < 270 ? -sinTable[normalizedAngle - 180] : -sinTable[360 - normalizedAngle];
        }
    }

    public static int cos(int angleDegrees) {
        return sin(angleDegrees + 90);
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static final int slopeFixed(int startX, int startY, int endX, int endY) {
        short deltaX = (short)(endX - startX);
        short deltaY = (short)(endY - startY);
        short distance = (short)((deltaX < 0 ? -deltaX : deltaX) + (deltaY < 0 ? -deltaY : deltaY));
        // Divides by the sum of the absolute deltas, so the two results share a scale of 256. For
        // example, a delta of (3, 1) gives (192, 64). Two equal points have no direction and give 0.
        if (distance == 0) {
            return 0;
        }
        // x goes in the high 16 bits and y in the low 16 as two's complement, so (-1, -3) gives y
        // = -192, packed as 0xFF40; read each half back through a short cast.
        int normalizedX = ((short)((deltaX << 8) / distance)) & 0xFFFF;
        int normalizedY = ((short)((deltaY << 8) / distance)) & 0xFFFF;
        return normalizedX << 16 | normalizedY;
    }
}
