/*
 * Declares the authenticated REST call. Each request is made for a user id, a URL, an HTTP method
 * and a body, and resolves asynchronously to a response decoded as the given class or reflective
 * type, with cancellation through a token.
 */
package app.ble;

import app.async.CancellationToken;
import app.async.Promise;

import app.rest.RestRequest;

import java.lang.reflect.Type;

public interface ApiClient
{
    <TIn,TOut> Promise<TOut> sendRequest(
        String userId,
        String apiUrl,
        RestRequest.HttpMethod httpMethod,
        TIn requestData,
        Class<TOut> responseType,
        CancellationToken cancellationToken
    );

    <TIn,TOut> Promise<TOut> sendRequestWithType(
        String userId,
        String apiUrl,
        RestRequest.HttpMethod httpMethod,
        TIn requestData,
        Type responseType,
        CancellationToken cancellationToken
    );
}
