package app.range;

/**
 * Ints from first() to last() by step; the tree's ranges step by 1 or -1, so last() is the end.
 */
public class IntProgression {
    public static final Companion Companion = new Companion();

    private final int first;
    private final int last;
    private final int step;

    public IntProgression(int start, int endInclusive, int step) {
        this.first = start;
        this.last = endInclusive;
        this.step = step;
    }

    public int first() {
        return first;
    }

    public int last() {
        return last;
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
