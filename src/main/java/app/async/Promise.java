/*
 * A value available later. getResult returns the stored result, which DeferredState leaves null
 * while pending. subscribe registers a callback for the finished result, and the remaining methods
 * derive new promises that transform, recover from or cancel this one. loop and collectAll rely
 * only on subscribe and map.
 */
package app.async;

import functional.ThrowingCallable;
import functional.ThrowingFunction;
import functional.ThrowingRunnable;

public interface Promise<T> {

    AsyncResult<? extends T> getResult();

    void subscribe(Callback<? super T> callback);

    Promise<Void> toVoid();

    Promise<T> thenVoid(ThrowingCallable<Promise<Void>, ? extends Exception> callback);

    Promise<T> onFinally(ThrowingRunnable<? extends Exception> callback);

    void join();

    <TNext> Promise<TNext> map(ThrowingFunction<? super T, TNext, ? extends Exception> transform);

    <TNext> Promise<TNext> thenCompose(ThrowingFunction<? super T, Promise<TNext>, ? extends Exception> transform);

    <TNext> Promise<TNext> mapResult(ThrowingFunction<AsyncResult<? extends T>, TNext, ? extends Exception> transform);

    Promise<T> recoverValue(ThrowingFunction<TraceException, T, ? extends Exception> transform);

    Promise<T> recover(ThrowingFunction<TraceException, Promise<T>, RuntimeException> transform);

    <TNext> Promise<TNext> flatMapResult(ThrowingFunction<AsyncResult<? extends T>, Promise<TNext>, ? extends Exception> transform);

    <TConvert> Promise<TConvert> wrapValue(TConvert otherValue);

    /**
     * delayCancellable passes true here, tying its timer promise to the token.
     */
    Promise<T> cancelOn(CancellationToken cancellation, boolean cancelIfAlreadyCompleted);
}
