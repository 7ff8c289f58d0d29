package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import app.async.AsyncResult;
import app.async.Promise;

/** Runs the main looper, as the host's main thread would, until a condition holds. */
public final class Loops {
    private Loops() {
    }

    public static void until(BooleanSupplier done, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The settled result of the promise; its get() returns the value or throws the failure. */
    public static <T> AsyncResult<? extends T> settle(Promise<T> promise, long timeoutMillis) {
        until(() -> promise.getResult() != null, timeoutMillis);
        return promise.getResult();
    }

    public static <T> T await(Promise<T> promise) throws Exception {
        return settle(promise, 20000).get();
    }
}
