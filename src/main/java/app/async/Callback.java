/*
 * Receives a promise's finished result, a value or a failure.
 */
package app.async;

public interface Callback<T>{
    void onComplete(AsyncResult<? extends T> value);
}
