/*
 * Runs a task now, or later after a delay in milliseconds; false means the task was not accepted.
 */
package app.async;

public interface Scheduler {
    boolean scheduleAfter(Runnable run, long delay);

    boolean execute(Runnable run);
}
