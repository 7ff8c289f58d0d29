/*
 * Static helpers for null-safe equality, overflow-free comparison and argument checks, plus one
 * shared RxJava BiPredicate that tests equality.
 */
package app.util;

import java.util.Objects;

import io.reactivex.functions.BiPredicate;

public final class Comparisons
{
    /**
     * Tests equality through equal().
     */
    public static final BiPredicate<Object, Object> EQUALS = new EqualsPredicate();

    /**
     * Compares without subtracting, because subtraction can overflow: for x = Integer.MIN_VALUE
     * and y = 1, x - y wraps to Integer.MAX_VALUE, a wrong positive sign, while this returns -1.
     */
    public static int compareInts(int x, int y) {
        return x < y ? -1 : x > y ? 1 : 0;
    }

    public static int compareLongs(long x, long y) {
        return x < y ? -1 : x > y ? 1 : 0;
    }

    public static boolean equal(Object a, Object b) {
        // Two nulls are equal, and null against a non-null value is false without calling equals.
        return a == b || a != null && a.equals(b);
    }

    public static <T> BiPredicate<T, T> equalsPredicate() {
        // Returns the single shared instance, cast to the caller's element type.
        return (BiPredicate)EQUALS;
    }

    public static final class EqualsPredicate implements BiPredicate<Object, Object> {
        @Override
        public boolean test(Object c1, Object c2) {
            return Comparisons.equal(c1, c2);
        }
    }

    public static <T> T requireNonNull(T reference, String errorMessage) {
        return Objects.requireNonNull(reference, errorMessage);
    }

    public static int checkPositive(int value, String errorMessageTemplate) {
        // Zero counts as invalid: 0 throws with the message template + " > 0 required but it was
        // 0".
        if (value <= 0) {
            throw new IllegalArgumentException(
                    errorMessageTemplate + " > 0 required but it was " + value);
        } else {
            return value;
        }
    }
}
