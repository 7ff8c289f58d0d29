/*
 * Turns the calling thread's Android Looper into an Executor that posts each task to that looper
 * through a Handler. Threads without a looper get null and a warning.
 */
package app.async2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import app.support.Logger;

public class LooperExecutors {
    public static Executor currentLooperExecutor() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            Logger.warn(LooperExecutors.class.getSimpleName(), "Executor couldn't be acquired for thread without looper.");

            return null;
        } else {
            Handler handler = new Handler(looper);

            return (r -> {
                // Handler.post returns false when the looper is exiting; this becomes
                // RejectedExecutionException so schedulers see the failure.
                if (!handler.post(r)) {
                    throw new RejectedExecutionException();
                }
            });
        }
    }
}
