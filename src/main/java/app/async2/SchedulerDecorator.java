/*
 * A hook applied by ThreadLocalScheduler to each scheduler it builds, given the inner scheduler
 * and the executor's toString as a name.
 */
package app.async2;

import app.async.Scheduler;

public interface SchedulerDecorator {
    Scheduler decorate(Scheduler inner, String name);
}
