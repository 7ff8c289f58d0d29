/*
 * A FIFO hand-off between producers and asynchronous consumers. put stores an item, and take
 * either returns a stored item at once or parks a Deferred waiter for a later put to complete.
 * Waiters can settle on their own through timeout or cancellation, so settled ones are pruned from
 * the head before the lists are used.
 */
package app.async2;

import app.async.Async;
import app.async.CancelHandle;
import app.async.CancellationToken;
import app.async.CancellationTokens;
import app.async.Deferred;
import app.async.Promise;
import app.support.ValueHolder;

import java.util.LinkedList;
import java.util.concurrent.CancellationException;

public class AsyncQueue<T> {
    private final LinkedList<T> items = new LinkedList<>();
    private final LinkedList<Deferred<ValueHolder<T>>> waiters = new LinkedList<>();

    /**
     * Removes settled waiters only from the head. A settled waiter behind a live one stays until
     * it reaches the front.
     */
    private void dropCompleted() {
        while (true) {
            Deferred<ValueHolder<T>> waiter = waiters.peek();
            if (waiter != null && waiter.isDone()) {
                waiters.remove();
            } else {
                break;
            }
        }
    }

    /**
     * Discards all stored items and fails each remaining waiter with CancellationException.
     */
    public void cancelAll() {
        dropCompleted();
        items.clear();

        while (true) {
            Deferred<ValueHolder<T>> waiter = waiters.poll();
            if (waiter == null) break;
            waiter.offerException(new CancellationException());
        }
    }

    public Promise<ValueHolder<T>> take(Long timeoutMillis, CancellationToken cancellationToken) {
        dropCompleted();

        if (!items.isEmpty()) {
            return Async.success(new ValueHolder<>(items.remove()));
        } else if (timeoutMillis != null && timeoutMillis == 0) {
            return Async.success(null);
        } else {
            Deferred<ValueHolder<T>> waiter = new Deferred<>();
            CancelHandle cancelHandle = null;
            if (cancellationToken != null && cancellationToken != CancellationTokens.NEVER) {
                cancelHandle = cancellationToken.onCancel(() -> {
                    waiter.offerException(new CancellationException());
                });
            }
            if (timeoutMillis != null) {
                AsyncScheduler.current().scheduleAfter(() -> {
                    waiter.offerValue(null);
                }, timeoutMillis);
            }
            waiters.add(waiter);

            CancelHandle finalCancelHandle = cancelHandle;
            // Closes the cancel registration when the waiter settles, whether by value, timeout or
            // cancellation.
            return waiter.getState().onFinally(() -> {
                if (finalCancelHandle != null) {
                    finalCancelHandle.close();
                }
            });
        }
    }

    public void put(T item) {
        // The item is appended first and then taken from the head, so items already stored are
        // handed out before it.
        items.add(item);

        dropCompleted();

        if (!waiters.isEmpty()) {
            T nextItem = items.remove();
            waiters.remove().setValue(new ValueHolder<>(nextItem));
        }
    }
}
