package app.range;

/**
 * Ints from first() to last() by step. last() is the last value actually reached, so (1, 8, 3)
 * covers 1, 4 and 7.
 */
public class IntProgression {
    public static final Companion Companion = new Companion();

    private final int first;
    private final int last;
    private final int step;

    public IntProgression(int start, int endInclusive, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        this.first = start;
        this.last = lastReached(start, endInclusive, step);
        this.step = step;
    }

    private static int lastReached(int start, int end, int step) {
        // Walks back from end to the nearest value that start reaches in whole steps.
        if (step > 0) {
            return start >= end ? end : end - (int) Math.floorMod((long) end - start, (long) step);
        }
        return start <= end ? end : end + (int) Math.floorMod((long) start - end, -(long) step);
    }

    public int first() {
        return first;
    }

    public int last() {
        return last;
    }

    public int getStep() {
        return step;
    }

    public boolean isEmpty() {
        return step > 0 ? first > last : first < last;
    }

    public static final class Companion {
        public Companion() {
        }

        public IntProgression fromClosedRange(int rangeStart, int rangeEnd, int step) {
            return new IntProgression(rangeStart, rangeEnd, step);
        }
    }
}
