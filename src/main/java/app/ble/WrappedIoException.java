package app.ble;

import java.io.IOException;

/**
 * Wraps an exception into an IOException.
 */
public class WrappedIoException extends IOException
{
    /**
     * Per IOException(Throwable), the message is t.toString(), or null when t is null.
     */
    public WrappedIoException(Throwable t)
    {
        super(t);
    }
}
