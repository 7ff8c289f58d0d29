/*
 * Yields an arithmetic sequence of ints from first by step, stopping once a produced value equals
 * end. When the bounds are already past each other for the step's direction, the iterator starts
 * exhausted. For example, (1, 3, 1) yields 1, 2, 3, and (5, 1, 1) yields nothing.
 */
package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
    public final int end;
    public boolean hasRemaining;
    public final int step;
    public int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean nonEmpty = true;
        if (step > 0 ? first > last : first < last) {
            nonEmpty = false;
        }
        this.hasRemaining = nonEmpty;
        // An empty iterator parks next on end, so a stray nextInt call takes the end branch with
        // hasRemaining false and throws NoSuchElementException.
        this.next = this.hasRemaining ? first : this.end;
    }

    @Override
    public boolean hasNext() {
        return this.hasRemaining;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // Reaching end emits it once and clears hasRemaining; any later call throws.
        if (value == this.end) {
            if (this.hasRemaining) {
                this.hasRemaining = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.next += this.step;
        }
        return value;
    }
}
