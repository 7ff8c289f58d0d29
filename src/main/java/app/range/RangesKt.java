/*
 * Static helpers for picking the minimum or maximum of two numbers, clamping a value, and building
 * IntRange and IntProgression values.
 */
package app.range;

public class RangesKt extends RangesBase {
    public static final int minOf(int a, int b) {
        return a > b ? b : a;
    }

    public static final long minOf(long a, long b) {
        return a > b ? b : a;
    }

    public static final int maxOf(int a, int b) {
        return a < b ? b : a;
    }

    public static final long maxOf(long a, long b) {
        return a < b ? b : a;
    }

    public static final int coerceIn(int value, int minimum, int maximum) {
        if (minimum > maximum) {
            // A reversed bound pair cannot hold any value, so it is rejected instead of being
            // silently resolved.
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum " + minimum + ".");
        } else if (value < minimum) {
            return minimum;
        } else {
            // For example, coerceIn(15, 0, 10) returns 10 and coerceIn(-3, 0, 10) returns 0.
            return value > maximum ? maximum : value;
        }
    }

    public static final IntRange until(int from, int to) {
        // to - 1 would overflow at Integer.MIN_VALUE, so the shared empty range is returned
        // instead. until(0, 3) gives 0..2.
        if (to <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEmpty();
        }
        return new IntRange(from, to - 1);
    }

    public static final IntProgression downTo(int from, int to) {
        // Counts down by one, so downTo(3, 1) covers 3, 2, 1.
        return IntProgression.Companion.fromClosedRange(from, to, -1);
    }
}
