/*
 * A no-argument, no-result action that may throw checked exception E.
 */
package functional;

public interface ThrowingRunnable<E extends Exception> {
    void invoke() throws E;
}
