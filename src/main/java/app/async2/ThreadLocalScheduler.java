/*
 * Builds Schedulers over Executors and records, per thread, which of them is running the current
 * task. Each built scheduler wraps every task so that currentScheduler returns it while the task
 * runs, and the previous value is restored afterwards even if the task throws. Delays go through
 * one shared Timer thread, which later hands the task to the executor. Rejections by the executor
 * are logged and reported as false.
 */
package app.async2;

import app.async.Scheduler;
import app.support.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class ThreadLocalScheduler {
    private static final String TAG = ThreadLocalScheduler.class.getSimpleName();
    /**
     * One Timer thread is shared by every scheduler this class creates. Delayed tasks only wait on
     * it and then run on their own executor.
     */
    private static final Timer timer = new Timer("ThreadLocalAsyncSchedulerProvider");

    private final ThreadLocal<Scheduler> current = new ThreadLocal<>();
    private SchedulerDecorator decorator;

    private static Scheduler createScheduler(Executor executor) {
        return new Scheduler() {
            @Override
            public boolean scheduleAfter(Runnable runnable, long afterMillis) {
                // Zero or negative delays skip the timer and go straight to the executor.
                if (afterMillis <= 0) {
                    return execute(runnable);
                } else {
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            execute(runnable);
                        }
                    }, afterMillis);

                    // true here only means the task was placed on the timer. A later rejection by
                    // the executor is only logged.
                    return true;
                }
            }

            @Override
            public boolean execute(Runnable runnable) {
                try {
                    executor.execute(runnable);

                    return true;
                } catch (RejectedExecutionException rejectedExecutionException) {
                    Logger.warnWithThrowable(TAG, "Couldn't schedule operation.", rejectedExecutionException);

                    return false;
                }
            }
        };
    }

    public Scheduler forExecutor(Executor executor) {
        Scheduler inner = createScheduler(executor);
        // An optional decorator wraps the raw scheduler under the executor's toString. The
        // decorator receives runnables already wrapped for scope tracking, so the scope is set
        // when each one actually runs.
        Scheduler schedule = decorator != null ? decorator.decorate(inner, executor.toString()) : inner;

        return new Scheduler() {
            private void executeInScope(Runnable runnable) {
                Scheduler prev = current.get();
                try {
                    // Saving and restoring prev lets a task run inside another scheduler's task on
                    // the same thread and still leave the outer value in place.
                    current.set(this);
                    runnable.run();
                } finally {
                    current.set(prev);
                }
            }

            private void delayedInScope(Runnable runnable) {
                Scheduler prev = current.get();
                try {
                    current.set(this);
                    runnable.run();
                } finally {
                    current.set(prev);
                }
            }

            @Override
            public boolean scheduleAfter(Runnable runnable, long afterMillis) {
                return schedule.scheduleAfter(() -> {
                    delayedInScope(runnable);
                    }, afterMillis);
            }

            @Override
            public boolean execute(Runnable command) {
                return schedule.execute(() -> executeInScope(command));
            }
        };
    }

    public Scheduler currentScheduler() {
        return current.get();
    }
}
