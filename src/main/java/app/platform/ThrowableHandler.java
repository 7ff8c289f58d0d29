package app.platform;

/**
 * Joins an exception to the throwable that was being handled when it was raised.
 */
public abstract class ThrowableHandler {
    public abstract void handle(Throwable cause, Throwable exception);
}
