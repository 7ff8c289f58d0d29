/*
 * Declares something a predicate can subscribe to, where the predicate returns a Promise of
 * Boolean; subscribing gives back a Subscription.
 */
package app.support;

import app.async.Promise;

import functional.Subscription;
import functional.ThrowingFunction;

public interface ConditionalAction<T> {
    Subscription subscribe(ThrowingFunction<T, Promise<Boolean>, ? extends RuntimeException> predicate);
}
