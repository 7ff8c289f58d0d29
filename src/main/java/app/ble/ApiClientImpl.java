/*
 * Sends API calls through a shared RequestSender after wrapping the base executor with the auth
 * provider's authorization for the given user. The class-based overload forwards to the Type-based
 * one, so both paths behave the same.
 */
package app.ble;

import app.async.CancellationToken;
import app.async.Promise;

import app.rest.RequestSender;
import app.rest.RestExecutor;
import app.rest.RestRequest;

import java.lang.reflect.Type;

public class ApiClientImpl implements ApiClient {

    public final RequestSender requestSender;
    public final RestExecutor requestFilter;
    public final AuthProvider authProvider;

    public ApiClientImpl(RequestSender requestSender, RestExecutor requestFilter, AuthProvider authProvider)
    {
        this.requestSender = requestSender;
        this.requestFilter = requestFilter;
        this.authProvider = authProvider;
    }

    @Override
    public <TIn, TOut> Promise<TOut> sendRequest(String userId, String apiUrl, RestRequest.HttpMethod httpMethod, TIn requestData, Class<TOut> responseType, CancellationToken cancellationToken) {
        // A Class is a Type, so the response type passes straight through without conversion.
        return sendRequestWithType(userId, apiUrl, httpMethod, requestData, responseType, cancellationToken);
    }

    @Override
    public <TIn, TOut> Promise<TOut> sendRequestWithType(String userId, String apiUrl, RestRequest.HttpMethod httpMethod, TIn requestData, Type responseType, CancellationToken cancellationToken) {
        // A new authorized executor is built from requestFilter on every call, so it always
        // reflects the current user id. What the wrapper adds depends on the AuthProvider
        // implementation passed in.
        return requestSender.send(authProvider.withAuthorization(requestFilter, userId),
            apiUrl, httpMethod, requestData, responseType, cancellationToken);
    }
}
