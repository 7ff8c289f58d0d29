/*
 * Attaches the second throwable to the first as a suppressed exception, after checking that both
 * are non-null.
 */
package app.suppress;

import kotlin.jvm.internal.Intrinsics;

import app.platform.ThrowableHandler;

public class SuppressAdder extends ThrowableHandler {
    @Override
    public void handle(Throwable cause, Throwable exception) {
        // Intrinsics.checkNotNull throws NullPointerException with the given message when the
        // value is null.
        Intrinsics.checkNotNull(cause, "cause");
        Intrinsics.checkNotNull(exception, "exception");

        cause.addSuppressed(exception);
    }
}
