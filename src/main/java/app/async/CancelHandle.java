/*
 * Returned by token registration; close drops the callback without checked exceptions.
 */
package app.async;

import java.io.Closeable;

public interface CancelHandle extends Closeable {
    @Override
    void close();
}
