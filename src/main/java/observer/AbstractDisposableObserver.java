package observer;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.internal.util.EndConsumerHelper;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

public abstract class AbstractDisposableObserver<T> implements Observer<T>, Disposable {

    public final AtomicReference<Disposable> upstream = new AtomicReference<>();

    @Override
    public final void onSubscribe(Disposable d) {
        // onStart runs only when EndConsumerHelper.setOnce returns true for this upstream, so it is skipped otherwise.
        if (EndConsumerHelper.setOnce(upstream, d, getClass())) {
            onStart();
        }
    }

    // Called once the upstream has been set.
    public void onStart() {
    }

    @Override
    public final boolean isDisposed() {
        // True only once the stored upstream is the DISPOSED marker; a null or live upstream gives
        // false.
        return upstream.get() == io.reactivex.internal.disposables.DisposableHelper.DISPOSED;
    }

    @Override
    public final void dispose() {
        io.reactivex.internal.disposables.DisposableHelper.dispose(upstream);
    }
}
