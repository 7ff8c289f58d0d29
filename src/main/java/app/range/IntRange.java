/*
 * A closed int range with step 1, built on IntProgression. It adds equality, hashing and text that
 * treat every empty range as the same value.
 */
package app.range;

public final class IntRange extends IntProgression {
    public static final Companion Companion = new Companion();
    /**
     * 1..0 is empty because first exceeds last.
     */
    public static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    public Integer getFirst() {
        return first();
    }

    public Integer getLast() {
        return last();
    }

    @Override
    public boolean isEmpty() {
        return first() > last();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof IntRange)) {
            return false;
        }
        // Any two empty ranges are equal whatever their bounds, so 5..2 equals 1..0.
        if ((isEmpty() && ((IntRange) other).isEmpty()) || (first() == ((IntRange) other).first() && last() == ((IntRange) other).last())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (isEmpty()) {
            // The fixed -1 gives all empty ranges one hash, matching the equality rule above; 2..4
            // hashes to 2*31+4 = 66.
            return -1;
        }
        return (first() * 31) + last();
    }

    @Override
    public String toString() {
        return first() + ".." + last();
    }

    public static final class Companion {
        public Companion() {
        }

        public IntRange getEmpty() {
            return IntRange.EMPTY;
        }
    }
}
