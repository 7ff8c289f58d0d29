/*
 * An Observable that runs the callable once per subscription and emits its single non-null result,
 * then completes. It also implements Callable, so call() returns the same value synchronously. A
 * null result or a thrown exception becomes an error signal instead of an emission.
 */
package app.reactive;

import io.reactivex.internal.observers.DeferredScalarDisposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.ObjectHelper;

import java.util.concurrent.Callable;

public final class CallableSingle<T> extends Observable<T> implements Callable<T> {

    public final Callable<? extends T> callable;

    public CallableSingle(Callable<? extends T> callable) {
        this.callable = callable;
    }

    @Override
    public T call() throws Exception {
        return ObjectHelper.requireNonNull(callable.call(), "The callable returned a null value");
    }

    @Override
    public void subscribeActual(Observer<? super T> observer) {
        DeferredScalarDisposable<T> d = new DeferredScalarDisposable<>(observer);
        observer.onSubscribe(d);
        // The observer may dispose inside onSubscribe; the callable is then never invoked.
        if (d.isDisposed()) {
            return;
        }

        T value;

        try {
            value = ObjectHelper.requireNonNull(callable.call(), "Callable returned null");
        } catch (Throwable ex) {
            Exceptions.throwIfFatal(ex);
            if (d.isDisposed()) {
                // If the subscriber disposed while the callable ran, nobody is listening, so the
                // error goes to RxJava's global error handler.
                RxJavaPlugins.onError(ex);
            } else {
                observer.onError(ex);
            }
            return;
        }

        // DeferredScalarDisposable delivers the value and the completion together, unless it was
        // disposed in the meantime.
        d.complete(value);
    }
}
