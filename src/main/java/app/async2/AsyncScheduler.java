/*
 * Resolves the Scheduler for the calling thread: the one whose task is running now, otherwise one
 * built over the thread's Android Looper, otherwise null. All of them come from one shared
 * ThreadLocalScheduler.
 */
package app.async2;

import app.async.Scheduler;

import java.util.concurrent.Executor;

public class AsyncScheduler {
    private static ThreadLocalScheduler provider = new ThreadLocalScheduler();

    public static Scheduler current() {
        Scheduler current = provider.currentScheduler();

        if (current != null) {
            return current;
        } else {
            Executor looperExecutor = LooperExecutors.currentLooperExecutor();

            return looperExecutor == null ? null : forExecutor(looperExecutor);
        }
    }

    public static Scheduler forExecutor(Executor executor) {
        return provider.forExecutor(executor);
    }
}
