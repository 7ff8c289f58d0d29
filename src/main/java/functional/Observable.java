/*
 * Registers a callback for values and returns a closable Subscription.
 */
package functional;

public interface Observable<T> {
    Subscription subscribe(ProgressCallback<T, ? extends RuntimeException> callback);
}
