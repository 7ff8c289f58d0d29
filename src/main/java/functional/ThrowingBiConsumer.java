/*
 * A two-argument action that may throw the declared checked exception.
 */
package functional;

public interface ThrowingBiConsumer<A, B, E extends Exception> {
    void invoke(A a, B b) throws E;
}
