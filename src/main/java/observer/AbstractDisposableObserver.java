package observer;

import java.util.concurrent.atomic.AtomicReference;

import l3.d_2;

import r2.p_2;

import u2.c_2;

public abstract class AbstractDisposableObserver<T> implements p_2<T>, c_2 {

    public final AtomicReference<c_2> upstream = new AtomicReference<>();

    @Override
    public final void b(c_2 d) {
        // onStart runs only when d_2.c returns true for this upstream, so it is skipped otherwise.
        if (d_2.c(upstream, d, getClass())) {
            onStart();
        }
    }

    // Called once the upstream has been set.
    public void onStart() {
    }

    @Override
    public final boolean e() {
        // True only once the stored upstream is the DISPOSED marker; a null or live upstream gives
        // false.
        return upstream.get() == x2.c_2.DISPOSED;
    }

    @Override
    public final void c() {
        x2.c_2.a(upstream);
    }
}
