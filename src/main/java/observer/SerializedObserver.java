package observer;

import l3.a_2;
import l3.h_2;

import r2.p_2;

import u2.c_2;

/**
 * Serialized access to an Observer across threads.
 *
 * @param <T> the value type
 */
public final class SerializedObserver<T> implements p_2<T>, c_2 {

    /**
     * Capacity passed to a_2 each time a queue is created.
     */
    private static final int QUEUE_LENGTH = 4;

    public final p_2<? super T> downstream;
    public c_2 upstream;

    /**
     * emitting and queue are only read or written inside synchronized (this).
     */
    public boolean emitting;
    public a_2<Object> queue;

    /**
     * Volatile so the unlocked checks at the top of d, a and onComplete can skip the lock once
     * terminated.
     */
    public volatile boolean done;
    public final boolean delayError;

    public SerializedObserver(p_2<? super T> actual) {
        this(actual, false);
    }

    public SerializedObserver(p_2<? super T> actual, boolean delayError) {
        this.downstream = actual;
        this.delayError = delayError;
    }

    @Override
    public void b(final c_2 s) {
        // The upstream is kept and the downstream is subscribed only when x2.c_2.l returns true.
        if (x2.c_2.l(this.upstream, s)) {
            this.upstream = s;

            downstream.b(this);
        }
    }

    @Override
    public void c() {
        upstream.c();
    }

    @Override
    public boolean e() {
        return upstream.e();
    }

    @Override
    public void d(T t) {
        if (done) {
            return;
        }

        // A null value cancels the upstream and is turned into an error, so the downstream never
        // receives null.
        if (t == null) {
            upstream.c();

            a(new NullPointerException(
                    "onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
            return;
        }

        synchronized (this) {
            // Checked again because another thread can set done between the unlocked check and
            // taking the lock.
            if (done) {
                return;
            }

            // Another thread is delivering, so the value is queued for its drainLoop; the
            // downstream never sees overlapping calls.
            if (emitting) {
                a_2<Object> q = queue;
                if (q == null) {
                    q = new a_2<Object>(QUEUE_LENGTH);
                    queue = q;
                }
                q.b(h_2.k(t));
                return;
            }

            emitting = true;
        }

        // Delivered outside the lock, then drainLoop picks up anything queued meanwhile.
        downstream.d(t);
        drainLoop();
    }

    @Override
    public void a(final Throwable t) {
        // After termination errors go to o3.a_2.r instead of the downstream.
        if (done) {
            o3.a_2.r(t);
            return;
        }

        boolean reportError;
        synchronized (this) {
            if (done) {
                reportError = true;
            } else {
                if (emitting) {
                    // done is set at once so later values and completions are dropped while the
                    // queued error waits.
                    done = true;
                    a_2<Object> q = queue;
                    if (q == null) {
                        q = new a_2<Object>(QUEUE_LENGTH);
                        queue = q;
                    }
                    Object err = h_2.f(t);
                    // With delayError the error is queued through b like values; otherwise through
                    // q.d.
                    if (delayError) {
                        q.b(err);
                    } else {
                        q.d(err);
                    }
                    return;
                }
                done = true;
                reportError = false;
                emitting = true;
            }
        }

        if (reportError) {
            o3.a_2.r(t);
            return;
        }
        downstream.a(t);

    }

    @Override
    public void onComplete() {
        if (done) {
            return;
        }

        synchronized (this) {
            if (done) {
                return;
            }

            if (emitting) {
                a_2<Object> q = queue;
                if (q == null) {
                    q = new a_2<Object>(QUEUE_LENGTH);
                    queue = q;
                }

                q.b(h_2.d());
                return;
            }

            done = true;

            emitting = true;
        }

        downstream.onComplete();
    }

    /**
     * Keeps delivering the queued notifications to the downstream until no queue
     * is left or delivering a queue reports that emission should stop.
     */
    public void drainLoop() {
        for (; ; ) {
            a_2<Object> q;
            // The whole queue is taken under the lock, and emitting is cleared under the same lock
            // only when none is left.
            synchronized (this) {
                q = queue;
                if (q == null) {
                    emitting = false;
                    return;
                }
                this.queue = null;
            }

            // On a true result emitting stays true, so later calls queue and nothing else is
            // delivered.
            if (q.a(downstream)) {
                return;
            }
        }
    }
}
