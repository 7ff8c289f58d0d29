package app.suppress;

import app.collections.Preconditions;

import app.platform.ThrowableHandler;

public class SuppressAdder extends ThrowableHandler {
    @Override
    public void handle(Throwable cause, Throwable exception) {
        Preconditions.checkNotNull(cause, "cause");
        Preconditions.checkNotNull(exception, "exception");

        // Keeps `cause` as the primary throwable and attaches `exception` to it as suppressed.
        cause.addSuppressed(exception);
    }
}
