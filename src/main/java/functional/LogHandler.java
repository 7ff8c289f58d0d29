/*
 * Receives one log entry with priority, tag, message and throwable; returns int.
 */
package functional;

public interface LogHandler {
    int log(int priority, String tag, String message, Throwable throwable);
}
