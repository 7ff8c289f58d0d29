/*
 * Contract taking an address, broadcast id, token and TagSession worker; the returned promise
 * shares the worker's result type.
 */
package a1;

import app.async.CancellationToken;
import app.async.Promise;
import functional.ThrowingFunction;
import sessions.TagSession;

public interface LockConnector {
    <TOut> Promise<TOut> connectLock(String address, String broadcastId,
            ThrowingFunction<TagSession, Promise<TOut>, RuntimeException> sessionWorker, CancellationToken token);
}
