/*
 * Read side of cancellation: check or throw on the cancelled state, and register callbacks to run
 * on cancel, optionally on the registering thread's scheduler.
 */
package app.async;

import functional.ThrowingRunnable;

public interface CancellationToken {
    CancelHandle onCancel(ThrowingRunnable<? extends RuntimeException> callback);

    boolean isCancelled();

    CancelHandle register(ThrowingRunnable<? extends RuntimeException> callback, boolean captureContext);

    void throwIfCancelled();
}
