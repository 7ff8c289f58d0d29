package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import app.async.AsyncResult;
import app.async.Promise;
import app.async.TraceException;

/** Runs the main looper, as the host's main thread would, until a condition holds; and a byte helper. */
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

    /** The root cause the promise failed with; the test fails if it succeeded. */
    public static Exception failure(Promise<?> promise) {
        try {
            settle(promise, 60000).get();
        } catch (TraceException e) {
            return e.getRootException();
        }
        throw new AssertionError("no failure");
    }

    /** The values' low bytes, e.g. bytes(0x01, 0xFF). */
    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }
}
