/*
 * Write side of a promise. The DeferredState it holds is the promise handed to consumers. The
 * first set or offer call stores the single result; later set calls throw IllegalStateException
 * and later offer calls return false. Callbacks subscribed earlier are queued and dispatched on
 * resolution, and later ones are dispatched at once. Either way, each runs through the scheduler
 * given at construction, by default the creator's current one, inside the scope captured when the
 * Deferred was made.
 */
package app.async;

import java.util.ArrayList;
import java.util.List;

import app.async2.AbstractPromise;
import app.async2.AsyncScheduler;
import app.async2.AsyncStackTrace;

public class Deferred<T> {

    private static class DeferredState<T> extends AbstractPromise<T>{
        private final Object lock = new Object();
        /**
         * The first subscriber is kept in a field, so the list is only allocated when a second
         * subscriber arrives.
         */
        private Callback<? super T> firstCallback = null;
        private List<Callback<? super T>> callbacks;

        /**
         * Captured when the Deferred is created, and used both to run callbacks and to build
         * exceptions set later, so both reflect the creation site's context.
         */
        private final Async.ScopeHandle scope = Async.newScope(1);
        private final Scheduler scheduler;

        /**
         * Volatile, so getResult on any thread sees a stored result without the lock; null means
         * still pending.
         */
        private volatile AsyncResult<? extends T> result = null;

        public DeferredState(Scheduler scheduler) {
            if(scheduler == null){
                throw new RuntimeException();
            }

            this.scheduler = scheduler;
        }

        @Override
        public AsyncResult<? extends T> getResult(){
            return result;
        }

        /**
         * Only the first non-null result is stored, under the lock. Dispatch happens after the
         * lock is released, first callback first, so callbacks are posted in subscription order;
         * the order they run in depends on the scheduler.
         */
        private boolean tryResolve(AsyncResult<? extends T> result) {
            if(result == null){
                throw new IllegalArgumentException();
            }

            synchronized (lock) {
                if (this.result != null) {
                    return false;
                }
                this.result = result;
            }

            if(firstCallback != null){
                dispatch(firstCallback);
                firstCallback = null;
            }

            if (callbacks != null) {
                for (Callback<? super T> toDispatch : callbacks) {
                    dispatch(toDispatch);
                }
                callbacks = null;
            }

            return true;
        }

        private void dispatch(Callback<? super T> callback) {
            // Always posted through the scheduler, never run on the completing or subscribing
            // thread.
            scheduler.execute(() -> invokeCallback(callback));
        }

        private void invokeCallback(Callback<? super T> callback) {
            Async.ScopeSnapshot snapshot = Async.enterScope(scope);
            try {
                // Reads the field, which tryResolve sets before any dispatch.
                callback.onComplete(result);
            } finally {
                Async.exitScope(snapshot);
            }
        }

        @Override
        public void subscribe(Callback<? super T> callback) {
            boolean dispatchImmediately = false;

            // Under the lock, a subscriber either sees the result and is dispatched after the
            // lock, or is queued before tryResolve can take the queue, so no callback is missed.
            synchronized (lock) {
                if (result != null) {
                    dispatchImmediately = true;
                } else {
                    if (firstCallback == null) {
                        firstCallback = callback;
                    } else {
                        if (callbacks == null) {
                            callbacks = new ArrayList<>();
                        }
                        callbacks.add(callback);
                    }
                }
            }

            if (dispatchImmediately) {
                dispatch(callback);
            }
        }
    }

    private final DeferredState<T> state;

    public Deferred(){
        this(AsyncScheduler.current());
    }

    public Deferred(Scheduler executor) {
        this.state = new DeferredState<>(executor);
    }

    public AsyncStackTrace getScope(){
        return state.scope.getScope();
    }

    public Promise<T> getState(){
        return state;
    }

    public Promise<T> getPromise(){ return getState(); }

    public boolean isDone(){
        return state.getResult() != null;
    }

    public void setResult(AsyncResult<? extends T> result){
        trySetResult(result, true);
    }

    private boolean trySetResult(AsyncResult<? extends T> result, boolean throwsIfSet){
        if(!state.tryResolve(result)){
            if(throwsIfSet){
                throw new IllegalStateException();
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public void setException(Exception ex){
        trySetException(ex, true);
    }

    private boolean trySetException(Exception ex, boolean throwsIfSet) {
        // errorResult is built inside the creation scope, so its context flag and any trace it
        // captures come from that scope rather than only from the caller's.
        Async.ScopeSnapshot snapshot = Async.enterScope(state.scope);
        AsyncResult<T> result;
        try {
            result = Async.errorResult(ex);
        } finally {
            Async.exitScope(snapshot);
        }
        return trySetResult(result, throwsIfSet);
    }

    public void setValue(T value){
        trySetValue(value, true);
    }

    private boolean trySetValue(T value, boolean throwsIfSet) {
        return trySetResult(Async.valueResult(value), throwsIfSet);
    }

    /**
     * Returns false instead of throwing when a result already exists; a null result still throws
     * IllegalArgumentException.
     */
    public boolean offerResult(AsyncResult<? extends T> result) {
        return state.tryResolve(result);
    }

    public boolean offerException(Exception ex){
        return trySetException(ex, false);
    }

    public boolean offerValue(T value){
        return trySetValue(value, false);
    }
}
