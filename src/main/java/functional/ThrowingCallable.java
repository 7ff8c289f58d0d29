/*
 * A no-argument supplier of R that may throw checked exception E.
 */
package functional;

public interface ThrowingCallable<R, E extends Exception> {
    R invoke() throws E;
}
