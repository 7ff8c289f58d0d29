/*
 * Wraps WebSocket connectors and REST executors so that a RequestInterceptor rewrites each request
 * before the wrapped object sees it. Interceptors can be stacked by calling withInterceptor on a
 * wrapper. The header helpers build interceptors from a function that yields headers per request.
 * applyHeaders builds a new request carrying those headers. createClientInterceptor fixes a
 * client-info JSON header and an Accept-Language header.
 */
package app.rest;

import app.async.CancellationToken;
import app.async.Promise;
import functional.ThrowingFunction;
import app.socket.WebSocketChannel;
import app.socket.WebSocketConnector;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.dalsalix.mc.model.ClientInfo;

public class Interceptors {

    /**
     * A null interceptor leaves the connector unwrapped, so callers may pass one unconditionally.
     */
    public static WebSocketConnector withRequestTransform(WebSocketConnector connector, final RequestInterceptor interceptor) {
        if (interceptor == null) {
            return connector;
        }

        return new WebSocketConnector() {
            @Override
            public WebSocketConnector withInterceptor(RequestInterceptor requestTransformer) {
                // Wraps this wrapper rather than the inner connector, so each call adds another
                // layer around the whole chain.
                return Interceptors.withRequestTransform(this, requestTransformer);
            }

            @Override
            public WebSocketChannel connect(RestRequest request, WebSocketChannel.WebSocketListener listener, Integer connectionTimeoutMills) {
                // The interceptor runs synchronously on the caller's thread before the delegate
                // connects.
                RestRequest newRequest = interceptor.intercept(request);
                return connector.connect(newRequest, listener, connectionTimeoutMills);
            }
        };
    }

    public static RestExecutor withAsyncRequestTransform(final RestExecutor executor,
                                                         final RequestInterceptor interceptor) {
        if (interceptor == null) {
            return executor;
        }

        return new RestExecutor() {
            @Override
            public RestExecutor withInterceptor(RequestInterceptor requestTransformer) {
                // Same ordering as for web sockets: an interceptor added later runs before the ones
                // already wrapped.
                return Interceptors.withAsyncRequestTransform(this, requestTransformer);
            }

            @Override
            public Promise<RestResponse> execute(RestRequest request, CancellationToken cancellationToken) {
                // Interception happens before the delegate's promise exists, so an exception from
                // the interceptor propagates out of execute instead of failing a promise.
                RestRequest newRequest = interceptor.intercept(request);
                return executor.execute(newRequest, cancellationToken);
            }
        };
    }

    public static RequestInterceptor createClientInterceptor(String clientType, String appVersion, String clientOs, int apiLevel, String deviceModel) {
        ClientInfo clientInfo = new ClientInfo(clientType, appVersion, clientOs, apiLevel, deviceModel);
        // Strips newlines, carriage returns and tabs so the JSON fits on one header line. The
        // default locale is read only once here, so later locale changes are not picked up.
        String clientInfoStr = JsonConverter.toJson(clientInfo).replaceAll("[\n\r\t]", "");
        return headerInterceptor(Arrays.<Header>asList(
                new Header("x-tapkey-client", clientInfoStr),
                new Header("Accept-Language", localeTag(Locale.getDefault()))
        ));
    }

    /**
     * Gives "de-AT" for German in Austria, just "fr" when no country is set, and null for a null
     * locale.
     */
    public static String localeTag(Locale locale) {
        if (locale == null) {
            return null;
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (country != null && !"".equals(locale.getCountry())) {
            return language + "-" + country;
        } else {
            return language;
        }
    }

    public static RequestInterceptor fromFunction(final ThrowingFunction<RestRequest, List<Header>, RuntimeException> headerFunction) {
        // A null function is rejected at creation time rather than on the first request.
        if (headerFunction  == null) {
            throw new IllegalArgumentException();
        }

        return new RequestInterceptor() {
            @Override
            public RestRequest intercept(RestRequest request) {
                return applyHeaders(headerFunction, request);
            }
        };
    }

    public static RequestInterceptor headerInterceptor(final List<Header> headers) {
        return fromFunction(new ThrowingFunction<RestRequest, List<Header>, RuntimeException>() {
            @Override
            public List<Header> invoke(RestRequest restRequest) {
                return constantHeaders(headers, restRequest);
            }
        });
    }

    /**
     * Ignores the request and returns the same list every time.
     */
    public static List<Header> constantHeaders(List<Header> headers, RestRequest restRequest) {
        return headers;
    }

    public static RestRequest applyHeaders(ThrowingFunction<RestRequest, List<Header>, RuntimeException> headerFunction, RestRequest request) {
        List<Header> additionalHeaders = headerFunction.invoke(request);
        // A null header list means nothing to add, and the incoming request object itself is
        // returned.
        if (additionalHeaders == null) {
            return request;
        }
        // A new request is built from the incoming one with the extra headers added, and that new
        // one is what gets returned.
        RestRequest.Builder newRequest = RestRequest.Builder.from(request);
        newRequest.addHeaders(additionalHeaders);
        return newRequest.build();
    }
}
