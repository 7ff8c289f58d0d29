package observer;

import io.reactivex.internal.util.AppendOnlyLinkedArrayList;
import io.reactivex.internal.util.NotificationLite;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

/**
 * Serialized access to an Observer across threads.
 *
 * @param <T> the value type
 */
public final class SerializedObserver<T> implements Observer<T>, Disposable {

    /**
     * Capacity passed to AppendOnlyLinkedArrayList each time a queue is created.
     */
    private static final int QUEUE_LENGTH = 4;

    public final Observer<? super T> downstream;
    public Disposable upstream;

    /**
     * emitting and queue are only read or written inside synchronized (this).
     */
    public boolean emitting;
    public AppendOnlyLinkedArrayList<Object> queue;

    /**
     * Volatile so the unlocked checks of onNext, onError and onComplete can skip the lock once
     * terminated.
     */
    public volatile boolean done;
    public final boolean delayError;

    public SerializedObserver(Observer<? super T> actual) {
        this(actual, false);
    }

    public SerializedObserver(Observer<? super T> actual, boolean delayError) {
        this.downstream = actual;
        this.delayError = delayError;
    }

    @Override
    public void onSubscribe(final Disposable s) {
        // The upstream is kept and the downstream is subscribed only when validate returns true.
        if (io.reactivex.internal.disposables.DisposableHelper.validate(this.upstream, s)) {
            this.upstream = s;

            downstream.onSubscribe(this);
        }
    }

    @Override
    public void dispose() {
        upstream.dispose();
    }

    @Override
    public boolean isDisposed() {
        return upstream.isDisposed();
    }

    @Override
    public void onNext(T t) {
        if (done) {
            return;
        }

        // A null value cancels the upstream and is turned into an error, so the downstream never
        // receives null.
        if (t == null) {
            upstream.dispose();

            onError(new NullPointerException(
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
                AppendOnlyLinkedArrayList<Object> q = queue;
                if (q == null) {
                    q = new AppendOnlyLinkedArrayList<Object>(QUEUE_LENGTH);
                    queue = q;
                }
                q.add(NotificationLite.next(t));
                return;
            }

            emitting = true;
        }

        // Delivered outside the lock, then drainLoop picks up anything queued meanwhile.
        downstream.onNext(t);
        drainLoop();
    }

    @Override
    public void onError(final Throwable t) {
        // After termination errors go to RxJavaPlugins.onError instead of the downstream.
        if (done) {
            io.reactivex.plugins.RxJavaPlugins.onError(t);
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
                    AppendOnlyLinkedArrayList<Object> q = queue;
                    if (q == null) {
                        q = new AppendOnlyLinkedArrayList<Object>(QUEUE_LENGTH);
                        queue = q;
                    }
                    Object err = NotificationLite.error(t);
                    // With delayError the error is queued through add like values; otherwise through
                    // setFirst.
                    if (delayError) {
                        q.add(err);
                    } else {
                        q.setFirst(err);
                    }
                    return;
                }
                done = true;
                reportError = false;
                emitting = true;
            }
        }

        if (reportError) {
            io.reactivex.plugins.RxJavaPlugins.onError(t);
            return;
        }
        downstream.onError(t);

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
                AppendOnlyLinkedArrayList<Object> q = queue;
                if (q == null) {
                    q = new AppendOnlyLinkedArrayList<Object>(QUEUE_LENGTH);
                    queue = q;
                }

                q.add(NotificationLite.complete());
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
            AppendOnlyLinkedArrayList<Object> q;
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
            if (q.accept(downstream)) {
                return;
            }
        }
    }
}
