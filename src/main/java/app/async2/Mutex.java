/*
 * An async lock built on an AsyncQueue that holds a single token. acquire takes the token, waiting
 * in FIFO order while another holder has it, and release puts it back for the next waiter.
 */
package app.async2;

import app.async.CancellationToken;
import app.async.Promise;

public class Mutex {
    private AsyncQueue<Void> queue;

    public interface Releaser {
        void release();
    }

    public Mutex() {
        queue = new AsyncQueue<>();

        // The single token starts in the queue, so the first acquire succeeds at once.
        queue.put(null);
    }

    public Promise<Releaser> acquire(CancellationToken cancellationToken) {
        return queue.take(null, cancellationToken)
                .wrapValue(new Releaser() {
                    private boolean released = false;

                    public void release() {
                        if (released) throw new IllegalStateException();

                        released = true;
                        queue.put(null);
                    }
                });
    }
}
