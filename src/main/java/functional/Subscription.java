/*
 * Handle returned by Observable.subscribe; close takes no arguments, returns nothing.
 */
package functional;

public interface Subscription {
    void close();
}
