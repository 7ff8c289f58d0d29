package observer;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.internal.util.EndConsumerHelper;

import io.reactivex.SingleObserver;

import io.reactivex.disposables.Disposable;

/**
 * Base class for a <code>SingleObserver</code> that is itself disposable and
 * keeps the upstream it receives in onSubscribe(Disposable).
 * <p>
 * <p>onStart is called in onSubscribe(Disposable) once the upstream has been set.
 *
 * @param <T> the value type received.
 */
public abstract class AbstractDisposableSingleObserver<T> implements SingleObserver<T>, Disposable {

    /**
     * Starts null, so isDisposed() reports false until DisposableHelper.DISPOSED is stored here.
     */
    public final AtomicReference<Disposable> upstream = new AtomicReference<>();

    @Override
    public final void onSubscribe(Disposable d) {
        // onStart runs only when setOnce returns true, so an upstream it does not accept triggers
        // nothing.
        if (EndConsumerHelper.setOnce(upstream, d, getClass())) {
            onStart();
        }
    }

    public void onStart() {
    }

    @Override
    public final boolean isDisposed() {
        return upstream.get() == io.reactivex.internal.disposables.DisposableHelper.DISPOSED;
    }

    @Override
    public final void dispose() {
        io.reactivex.internal.disposables.DisposableHelper.dispose(upstream);
    }
}
