/*
 * Shares a refresh among callers and keeps its promise only until it settles, when both fields are
 * cleared so the next call starts anew. Callers arriving before a queued refresh starts share its
 * promise. A call made while a refresh is running queues another one behind it, so refreshes run
 * one at a time.
 */
package app.async2;

import app.async.Async;
import app.async.AsyncResult;
import app.async.Deferred;
import app.async.Promise;

import functional.ThrowingCallable;

public class CachedPromise<T> {
    private Promise<?> inFlight;
    private Promise<T> cached;

    @SuppressWarnings("unchecked")
    public Promise<T> getOrRefresh(ThrowingCallable<Promise<T>, RuntimeException> refresher) {
        Promise<Void> await;

        if (this.cached != null) {
            // cached differs from inFlight only while its refresh is queued and not yet started,
            // so that pending promise is shared.
            if (this.cached != this.inFlight) {
                return this.cached;
            }

            // If value is refreshing we swallow errors
            await = this.cached
                    .recoverValue(ignored -> null)
                    .toVoid();
        } else {
            await = Async.completedVoid();
        }

        Deferred<T> update = new Deferred<>();
        Promise<T> updatePromise = update.getState();
        this.cached = updatePromise;

        await
            .thenCompose(ignored -> {
                // inFlight is set only when refresher is about to run. Until that moment, later
                // calls return the queued promise instead of queuing another.
                inFlight = updatePromise;
                
                return refresher.invoke();
            })
            .subscribe((AsyncResult<? extends T> result) -> {
                update.setResult(result);

                // The identity checks stop an older refresh, on finishing, from clearing a newer
                // queued one.
                if (inFlight == updatePromise) {
                    inFlight = null;
                }
                if (cached == updatePromise) {
                    cached = null;
                }
            });
        
            return updatePromise;
    }
}
