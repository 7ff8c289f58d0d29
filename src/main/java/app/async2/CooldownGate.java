/*
 * Runs calls one after another, with at least cooldownMillis between one call settling and the
 * next starting. Each new call chains onto the last pending one, waiting for it to settle and then
 * for a delay. With nothing pending it waits only for whatever remains of the cooldown recorded by
 * onSettled. A counter of unsettled calls rejects new calls once it exceeds maxWaiting.
 */
package app.async2;

import app.async.Async;
import app.async.AsyncResult;
import app.async.CancellationToken;
import app.async.Promise;

import functional.ThrowingCallable;
import functional.ThrowingFunction;

public class CooldownGate {
    private final long cooldownMillis;
    private final int maxWaiting;
    private long cooldownEnd = 0;
    private int waiting = 0;
    private Promise<?> pending;

    public CooldownGate(long cooldownMillis, int maxWaiting) {
        this.cooldownMillis = cooldownMillis;
        this.maxWaiting = maxWaiting;
    }

    @SuppressWarnings("unchecked")
    public <T> Promise<T> callGated(ThrowingCallable<? extends Promise<T>, RuntimeException> call, CancellationToken cancellationToken) {
        // The counter rises only after this check. With maxWaiting 2, three calls can be
        // outstanding and the fourth fails.
        if (waiting > maxWaiting) {
            return Async.failure(new IllegalStateException("too many waiting calls"));
        }

        Promise awaitCooldown;

        if (pending != null) {
            // wait for the pending call to settle, then for the cooldown
            awaitCooldown = pending
                    .flatMapResult(result -> cooldownPromise(result))
                    .cancelOn(cancellationToken, true);
        } else {
            long now = System.currentTimeMillis();
            if (cooldownEnd > now) {
                // Waits for the remaining cooldown, e.g. cooldownEnd 1500 and now 1200 waits 300
                // ms.
                awaitCooldown =  Async.delayCancellable(cooldownEnd - now, cancellationToken);
            } else {
                awaitCooldown = Async.completedVoid();
            }
        }

        Promise<T> result = awaitCooldown
                .thenCompose((ThrowingFunction<Void, Promise<T>, Exception>) ignored -> call.invoke());

        waiting++;
        // The newest call becomes pending, so the next call queues behind it.
        pending = result;

        return result.onFinally(() -> onSettled(result));
    }

    private Promise cooldownPromise(AsyncResult<?> result) {
        return Async.delay(cooldownMillis);
    };

    private void onSettled(Promise<?> settledPromise) {
        --waiting;
        cooldownEnd = System.currentTimeMillis() + cooldownMillis;
        // Clears pending only if no later call has replaced it.
        if (pending == settledPromise)
            pending = null;
    }
}
