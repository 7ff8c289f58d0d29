/*
 * Maps one T to one R, possibly throwing checked exception E.
 */
package functional;

public interface ThrowingFunction<T, R, E extends Exception> {
    R invoke(T value) throws E;
}
