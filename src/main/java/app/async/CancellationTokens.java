/*
 * Factories for derived tokens. NEVER never cancels. combine cancels when any of its tokens does,
 * running each callback at most once. afterDelay cancels when a timer on the current scheduler
 * fires, and withTimeout combines a given token with such a timer.
 */
package app.async;

import functional.ThrowingRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import app.support.ValueHolder;

import app.async2.AsyncScheduler;

public class CancellationTokens {
    /**
     * Callbacks are dropped and never invoked; every registration gets the same no-op handle.
     */
    public static CancellationToken NEVER = new CancellationToken() {
        private final CancelHandle handle = this::doNothing;

        @Override
        public CancelHandle onCancel(ThrowingRunnable<? extends RuntimeException> callback) {
            return handle;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void throwIfCancelled() {
        }

        @Override
        public CancelHandle register(ThrowingRunnable<? extends RuntimeException> callback, boolean captureContext) {
            return handle;
        }

        private void doNothing() {
        }
    };

    /**
     * isCancelled is true if any token is; throwIfCancelled throws from the first cancelled token
     * in argument order. With no tokens the result never cancels.
     */
    public static CancellationToken combine(CancellationToken ... tokens){
        return new CancellationToken() {
            @Override
            public CancelHandle onCancel(ThrowingRunnable<? extends RuntimeException> callback) {
                return register(callback, true);
            }

            @Override
            public boolean isCancelled() {
                for(CancellationToken token : tokens) {
                    if (token.isCancelled()) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public void throwIfCancelled() {
                for(CancellationToken token : tokens) {
                    token.throwIfCancelled();
                }
            }

            @Override
            public CancelHandle register(ThrowingRunnable<? extends RuntimeException> callback, boolean captureContext) {
                // The same wrapper is registered with every token, and the ran flag is checked and
                // set under its own lock. For example, if tokens A and B both cancel, A's call
                // sets ran and runs the callback, and B's call sees ran and returns. Listing the
                // same uncancelled source token twice makes its second register throw
                // IllegalStateException, because the wrapper is the same object.
                ValueHolder<Boolean> ran = new ValueHolder<>(false);
                ThrowingRunnable<? extends RuntimeException> once = () -> runOnce(ran, callback);
                List<CancelHandle> registered = new ArrayList<>(tokens.length);
                for(CancellationToken token : tokens) {
                    registered.add(token.register(once, captureContext));
                }

                return () -> closeAll(registered);
            }

            private void runOnce(ValueHolder<Boolean> ran, ThrowingRunnable<? extends RuntimeException> callback) {
                synchronized (ran) {
                    if (ran.value) {
                        return;
                    }
                    ran.value = true;
                }

                callback.invoke();
            }

            private void closeAll(List<CancelHandle> handles) {
                for (CancelHandle handle : handles) {
                    handle.close();
                }
            }
        };
    }

    /**
     * A delay of 0 returns an already-cancelled token without scheduling anything. A refused timer
     * throws RejectedExecutionException right here instead of returning a token.
     */
    public static CancellationToken afterDelay(int millis){
        if(millis == 0){
            return new CancellationSource(true).getToken();
        }

        CancellationSource source = new CancellationSource();
        if(!AsyncScheduler.current().scheduleAfter(() -> cancelSource(source), millis)){
            throw new RejectedExecutionException();
        }
        return source.getToken();
    }

    private static void cancelSource(CancellationSource source){
        source.cancel();
    }

    public static CancellationToken withTimeout(CancellationToken cancellation, int milliseconds){
        // 0 is accepted and yields a combined token that is already cancelled.
        if(milliseconds < 0){
            throw new IllegalArgumentException();
        }

        return combine(cancellation, afterDelay(milliseconds));
    }
}
