package app.support;

import app.async.Promise;

import core.Subscription;
import core.ThrowingFunction;

public interface ConditionalAction<T> {
    /**
     * The predicate's result is a Promise<Boolean>; a Subscription is returned.
     */
    Subscription execute(ThrowingFunction<T, Promise<Boolean>, ? extends RuntimeException> predicate);
}
