package functional;

/**
 * Receives the values of an Observable, or the progress of a running operation.
 */
public interface ProgressCallback<T, E extends Exception> {
    void invoke(T value) throws E;
}
