/*
 * Sends one HTTP request through a RestExecutor and returns the decoded result as a Promise.
 * Subclasses decide how a body is encoded into the request and how response bytes are decoded.
 * Transport failures are logged and rethrown wrapped in WrappedIoException. A status of 300 or
 * above becomes an ApiException, 204 yields null, and any other status is decoded into returnType.
 */
package app.rest;

import app.async.CancellationToken;
import app.async.Promise;
import app.async.TraceException;
import app.ble.WrappedIoException;
import app.support.Logger;
import api.ApiException;
import com.tapkey.mobile.model.TkErrorDescriptor;

import java.lang.reflect.Type;

public abstract class RestClient implements RequestSender {
    public static final String TAG = RestClient.class.getSimpleName();


    /**
     * Subclasses encode body into the builder, typically setting both the bytes and the content
     * type.
     */
    public abstract <TIn> void setBody(RestRequest.Builder requestBuilder, TIn body);

    @Override
    public <TIn, TOut> Promise<TOut> send(RestExecutor restExecutor, String url, RestRequest.HttpMethod httpMethod, TIn body, Type returnType, CancellationToken cancellationToken) {
        RestRequest.Builder requestBuilder = new RestRequest.Builder();
        // The body is applied first; the url and method are set on the same builder afterwards.
        setBody(requestBuilder, body);

        return restExecutor.execute(
                requestBuilder.setUrl(url).setMethod(httpMethod).build(),
                cancellationToken
        )
                .recoverValue(RestClient::handleFailure)
                .map(response -> parseResponse(httpMethod, url, returnType, response));
    }


    /**
     * Logs the failure and rethrows it as a WrappedIoException. sneakyThrow lets the checked
     * exception escape this signature without being declared.
     */
    public static RestResponse handleFailure(TraceException e) {
        try {
            Logger.errorWithThrowable(TAG, "executing request failed", e);
            throw new WrappedIoException(e);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private <T> T parseResponse(RestRequest.HttpMethod httpMethod, String resourcePath, Type clazz, RestResponse response) {

        int responseCode = response.getStatusCode();

        // Every status of 300 or above counts as an error, including redirects, since
        // UrlConnectionTransport does not follow them.
        if (responseCode >= 300) {
            // A 401 gets its own error code; every other failing status is reported as a server
            // error.
            String errorCode = responseCode == 401 ? "RestHandler.Unauthorized" : "RestHandler.ServerError";

            TkErrorDescriptor errorDescriptor = null;
            try {
                byte[] body = response.getBody();
                errorDescriptor = body != null ? deserialize(body, TkErrorDescriptor.class) : null;
                // A body that parses but has no error code is treated as if no descriptor had been
                // sent.
                if (errorDescriptor != null && errorDescriptor.getErrorCode() == null) {
                    errorDescriptor = null;
                }
            } catch (Exception ignored) {
                // a body that cannot be parsed counts as having no error descriptor
                errorDescriptor = null;
            }

            if (errorDescriptor == null) {
                // For example, a failed GET to '/locks' with status 500 and body "oops" gives
                // "REST GET call to '/locks' returned response: 500 oops".
                String message = "REST " + httpMethod + " call to '" + resourcePath + "' returned response: " + responseCode
                        + " " + (response.getBody() != null ? new String(response.getBody()) : "null");
                errorDescriptor = new TkErrorDescriptor(errorCode, message, response.getBody() != null ? new String(response.getBody()) : null);
            }
            throw new ApiException(errorDescriptor);
        }

        // 204 No Content has no body to decode, so the result is null.
        if (responseCode == 204) {
            return null;
        }

        return deserialize(response.getBody(), clazz);
    }

    public abstract <TOut> TOut deserialize(byte[] bytes, Type clazz);

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
