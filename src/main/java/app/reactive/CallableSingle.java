package app.reactive;

import observers.ScalarDisposable;
import plugins.Plugins;
import rx.Observable;
import rx.Observer;
import exceptions.Exceptions;
import validation.NullChecks;

import java.util.concurrent.Callable;

/**
 * Emits the single non-null value produced by the callable, or its error. The Callable side lets
 * callers obtain the value synchronously.
 */
public final class CallableSingle<T> extends Observable<T> implements Callable<T> {

    public final Callable<? extends T> callable;

    public CallableSingle(Callable<? extends T> callable) {
        this.callable = callable;
    }

    @Override
    public T call() throws Exception {
        return NullChecks.requireNonNull(callable.call(), "The callable returned a null value");
    }

    @Override
    public void subscribeActual(Observer<? super T> observer) {
        ScalarDisposable<T> d = new ScalarDisposable<>(observer);
        observer.onSubscribe(d);
        // If the observer disposed inside onSubscribe, the callable is never invoked.
        if (d.isDisposed()) {
            return;
        }

        T value;

        try {
            value = NullChecks.requireNonNull(callable.call(), "Callable returned null");
        } catch (Throwable ex) {
            Exceptions.throwIfFatal(ex);
            // Disposed during the call, so the observer is no longer listening and the error goes
            // to Plugins.
            if (d.isDisposed()) {
                Plugins.onError(ex);
            } else {
                observer.onError(ex);
            }
            return;
        }

        d.complete(value);
    }
}
