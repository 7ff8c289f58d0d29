/*
 * Contract for sending a typed body through a RestExecutor and getting a Promise of the result
 * deserialized as resultType.
 */
package app.rest;

import app.async.CancellationToken;
import app.async.Promise;

import java.lang.reflect.Type;

public interface RequestSender {

    <TIn, TOut> Promise<TOut> send(RestExecutor executor, String url, RestRequest.HttpMethod method, TIn body, Type resultType, CancellationToken cancellationToken);

}
