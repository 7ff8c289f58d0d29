package observer;

import java.util.concurrent.atomic.AtomicReference;

import l3.d_2;

import r2.t_2;

import u2.c_2;

/**
 * Base class for a <code>t_2</code> observer that is itself disposable and
 * keeps the upstream it receives in b(c_2).
 * <p>
 * <p>onStart is called in b(c_2) once the upstream has been set.
 *
 * @param <T> the value type received.
 */
public abstract class AbstractDisposableSingleObserver<T> implements t_2<T>, c_2 {

    /**
     * Starts null, so e() reports false until x2.c_2.DISPOSED is stored here.
     */
    public final AtomicReference<c_2> upstream = new AtomicReference<>();

    @Override
    public final void b(c_2 d) {
        // onStart runs only when d_2.c returns true, so an upstream it does not accept triggers
        // nothing.
        if (d_2.c(upstream, d, getClass())) {
            onStart();
        }
    }

    public void onStart() {
    }

    @Override
    public final boolean e() {
        return upstream.get() == x2.c_2.DISPOSED;
    }

    @Override
    public final void c() {
        x2.c_2.a(upstream);
    }
}
