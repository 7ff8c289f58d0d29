package exceptions;

/**
 * Fails a lock command step with the given message, e.g. the name of a non-Ok relay result.
 */
public class LockCommandException extends Exception {
    public LockCommandException(String message) {
        super(message);
    }
}
