/*
 * A cancellation source owns one token state. cancel() marks that state cancelled once and runs
 * every pending callback in registration order, either inline on the cancelling thread or posted
 * to the scheduler captured when the callback was registered. A registration made after
 * cancellation runs its callback immediately on the registering thread. Pending callbacks are
 * removed through the handle that register returns.
 */
package app.async;

import functional.ThrowingRunnable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import app.async2.AsyncScheduler;

public class CancellationSource {
    /**
     * Shared handle for callbacks that already ran; closing it does nothing.
     */
    private static final CancelHandle noopRegistration = CancellationSource::noop;
    private final CancellationSourceState state;

    private static void noop(){}

    public CancellationToken getToken(){
        return state;
    }

    public void cancel(){
        state.doCancel(state);
    }

    private static class CancellationSourceState implements CancellationToken{
        private final Object lock = new Object();
        private volatile boolean cancelled;
        /**
         * Null until the first registration, and set back to null by cancelAll, which leaves later
         * unregister calls nothing to remove. LinkedHashMap keeps registration order, and keys are
         * compared with equals.
         */
        private Map<ThrowingRunnable<? extends RuntimeException>, Scheduler> callbacks = null;

        public boolean isCancelled() {
            return cancelled;
        }

        private CancellationSourceState(boolean cancelled){
            this.cancelled = cancelled;
        }

        @Override
        public CancelHandle register(ThrowingRunnable<? extends RuntimeException> callback, boolean captureContext) {
            if(callback == null){
                throw new IllegalArgumentException();
            }

            // When captureContext is false, the callback is later run inline on the cancelling
            // thread.
            Scheduler scheduler = captureContext
                    ? AsyncScheduler.current()
                    : null;

            boolean runNow = false;

            synchronized (lock){
                if(cancelled){
                    runNow = true;
                } else {
                    if(callbacks == null){
                        callbacks = new LinkedHashMap<>(2);
                    } else if(callbacks.containsKey(callback)){
                        throw new IllegalStateException();
                    }

                    callbacks.put(callback, scheduler);
                }
            }

            // Runs inline regardless of captureContext, outside the lock, and whatever it throws
            // reaches register's caller.
            if(runNow){
                callback.invoke();
                return getNoopRegistration();
            }

            return () -> unregister(callback);
        }

        @Override
        public CancelHandle onCancel(ThrowingRunnable<? extends RuntimeException> callback) {
            return register(callback, true);
        }

        /**
         * The map is taken and cleared under the lock at the moment cancelled is set, so a second
         * cancel returns early and any later registration runs at once. The callbacks then run
         * outside the lock.
         */
        private void cancelAll() {
            final Map<ThrowingRunnable<? extends RuntimeException>, Scheduler> toRun;
            synchronized (lock) {
                if(cancelled){
                    return;
                }

                cancelled = true;
                toRun = callbacks;
                callbacks = null;
            }

            if(toRun == null){
                return;
            }

            for(Map.Entry<ThrowingRunnable<? extends RuntimeException>, Scheduler> item : toRun.entrySet()) {
                Scheduler scheduler = item.getValue();
                ThrowingRunnable<? extends RuntimeException> callback = item.getKey();

                if (scheduler == null) {
                    callback.invoke();
                } else {
                    scheduler.execute(() -> runCallback(callback));
                }
            }
        }

        private static void runCallback(ThrowingRunnable<? extends RuntimeException> callback){
            callback.invoke();
        }

        private static void doCancel(CancellationSourceState state){
            state.cancelAll();
        }

        @Override
        public void throwIfCancelled() {
            if(isCancelled()){
                throw new CancellationException();
            }
        }

        /**
         * Once cancelled, the callbacks have already been taken, so this is a no-op.
         */
        private void unregister(ThrowingRunnable<? extends RuntimeException> callback){
            synchronized (lock) {
                if(cancelled){
                    return;
                }

                if(callbacks != null){
                    callbacks.remove(callback);
                }
            }
        }
    }

    /**
     * Passing true gives a token that is already cancelled, so every registration on it runs
     * immediately.
     */
    public CancellationSource(boolean cancelled){
        state = new CancellationSourceState(cancelled);
    }

    public CancellationSource(){
        this(false);
    }

    private static CancelHandle getNoopRegistration(){
        return noopRegistration;
    }
}
