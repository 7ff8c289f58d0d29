/*
 * Implements the derived operations of Promise in terms of subscribe and getResult, which this
 * class does not define itself. Nearly every combinator goes through flatMapResult. It subscribes,
 * runs a mapper on the settled AsyncResult, and feeds the promise the mapper returns into a fresh
 * Deferred. mapResult, map, recover, recoverValue, thenCompose and thenVoid each reshape their
 * function into that form. Exceptions thrown by a mapper become failed promises instead of leaving
 * the subscription callback. Cancellation either races a token against the source or checks the
 * token after the value arrives.
 */
package app.async2;

import app.async.Async;
import app.async.AsyncResult;
import app.async.CancelHandle;
import app.async.CancellationToken;
import app.async.CancellationTokens;
import app.async.Deferred;
import app.async.Promise;
import app.async.TraceException;

import functional.ProgressCallback;
import functional.ThrowingCallable;
import functional.ThrowingFunction;
import functional.ThrowingRunnable;

import java.util.concurrent.CancellationException;

public abstract class AbstractPromise<T> implements Promise<T> {
    /**
     * Returns the source unchanged, with nothing registered, when the token is null or NEVER or
     * the source already has a result. Otherwise reportException runs with the source when the
     * token fires. The returned promise closes that registration once the source settles.
     */
    private static <T> Promise<T> cancelOn(Promise<T> source, CancellationToken token, ProgressCallback<Promise<T>, ? extends RuntimeException> reportException) {
        if (token != null && token != CancellationTokens.NEVER) {
            if (source.getResult() != null) {
                return source;
            }

            CancelHandle cancelHandle = token.onCancel(() -> {
                if (reportException != null) {
                    reportException.invoke(source);
                }
            });

            return source.onFinally(() -> cancelHandle.close());
        }

        return source;
    }

    @Override
    public Promise<T> cancelOn(CancellationToken cancellationToken, boolean forceCancel) {
        // Both the cancel path and the source result feed the same Deferred through offer calls.
        // The returned promise can therefore fail with CancellationException before the source
        // settles.
        if (forceCancel) {
            Deferred<T> cancellationRequest = new Deferred<>();
            cancelOn(this, cancellationToken, other -> cancellationRequest.offerException(new CancellationException()))
                    .subscribe(cancellationRequest::offerResult);

            return cancellationRequest.getState();
        }

        // Without forceCancel the token is only checked after the source settles. A failed source
        // rethrows from result.get() before the check is reached.
        return mapResult(result -> {
            T value = result.get();
            if (cancellationToken != null) {
                cancellationToken.throwIfCancelled();
            }
            return value;
        });
    }

    @Override
    public Promise<T> onFinally(ThrowingRunnable<? extends Exception> onFinally) {
        Deferred<T> deferred = new Deferred<>();
        // onFinally runs whether the source succeeded or failed. If it throws, its exception
        // replaces the source result; otherwise the source result passes through unchanged.
        subscribe((AsyncResult<? extends T> result) -> {
            Exception inner = null;
            try {
                onFinally.invoke();
            } catch (Exception ex) {
                inner = ex;
            }

            if (inner != null) {
                deferred.setException(inner);
            } else {
                deferred.setResult(result);
            }
        });

        return deferred.getState();
    }

    @Override
    public void join() {
        // Only registers a callback that reads the result. A TraceException from a failed result
        // is wrapped in RuntimeException and thrown from inside that callback.
        subscribe((AsyncResult<? extends T> result) -> {
            try {
                result.get();
            } catch (TraceException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public Promise<Void> toVoid() {
        return map((T ignored) -> null);
    }

    @Override
    public <TConvert> Promise<TConvert> wrapValue(TConvert value) {
        return map((T ignored) -> value);
    }

    @Override
    public <TNext> Promise<TNext> mapResult(ThrowingFunction<AsyncResult<? extends T>, TNext, ? extends Exception> mapper) {
        // A mapper exception, including the TraceException that result.get() raises for a failed
        // source, becomes a failed promise. A returned value becomes a completed one.
        return flatMapResult(result -> {
            TNext value;
            try {
                value = mapper.invoke(result);
            } catch (Exception ex) {
                return Async.failure(ex);
            }

            return Async.success(value);
        });
    }

    @Override
    public <TNext> Promise<TNext> map(ThrowingFunction<? super T, TNext, ? extends Exception> mapper) {
        // For a failed source result.get() throws, so mapper is skipped and the failure passes
        // through mapResult's catch.
        return mapResult(result -> mapper.invoke(result.get()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <TNext> Promise<TNext> flatMapResult(ThrowingFunction<AsyncResult<? extends T>, Promise<TNext>, ? extends Exception> mapper) {
        // This Deferred mirrors whatever promise the mapper returns: next.subscribe copies its
        // result across once it settles.
        Deferred<TNext> deferred = new Deferred<>();

        subscribe((AsyncResult<? extends T> result) -> {
            Promise<TNext> next;
            try {
                next = mapper.invoke(result);
            } catch (Exception ex) {
                // The mapper threw, so there is no next promise to follow; the failure settles the
                // deferred directly.
                deferred.setException(ex);
                return;
            }

            next.subscribe(deferred::setResult);
        });

        return deferred.getState();
    }

    @Override
    public Promise<T> recover(ThrowingFunction<TraceException, Promise<T>, RuntimeException> exceptionHandler) {
        // Successful results are rewrapped unchanged. Only a TraceException from result.get()
        // reaches exceptionHandler, whose promise then replaces the failure.
        return flatMapResult(result -> {
            try {
                return Async.success(result.get());
            } catch (TraceException ex) {
                return exceptionHandler.invoke(ex);
            }
        });
    }

    @Override
    public Promise<T> recoverValue(ThrowingFunction<TraceException, T, ? extends Exception> valueProvider) {
        // If valueProvider throws, that exception becomes the failure of the returned promise in
        // place of the original one.
        return recover((TraceException ex) -> {
            try {
                return Async.success(valueProvider.invoke(ex));
            } catch (Exception ex2) {
                return Async.failure(ex2);
            }
        });
    }

    @Override
    public <TNext> Promise<TNext> thenCompose(ThrowingFunction<? super T, Promise<TNext>, ? extends Exception> mapper) {
        // A failed source (through result.get()) and a throwing mapper both end as Async.failure.
        // Otherwise the mapper's promise is followed as it is.
        return flatMapResult(result -> {
            Promise<TNext> next;
            try {
                T value = result.get();
                next = mapper.invoke(value);
            } catch (Exception ex) {
                return Async.failure(ex);
            }

            return next;
        });
    }

    @Override
    public Promise<T> thenVoid(ThrowingCallable<Promise<Void>, ? extends Exception> function) {
        // function runs once the source settles, on success or failure, and its promise is awaited
        // before the original source result is replayed. If function throws or its promise fails,
        // that failure is returned instead.
        return flatMapResult(result -> function.invoke().thenCompose((Void unused) -> Async.fromResult(result)));
    }
}
