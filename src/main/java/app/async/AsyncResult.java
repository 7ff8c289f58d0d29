package app.async;

/**
 * The outcome of an asynchronous operation: get returns the value or throws the failure.
 */
public interface AsyncResult<T> {
    T get() throws TraceException;
}
