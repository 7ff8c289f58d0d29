/*
 * Turns the blocking HttpTransport into an asynchronous RestExecutor. Each request runs on Async's
 * background pool and its response arrives through a Promise.
 */
package app.rest;

import app.async.Async;
import app.async.CancellationToken;
import app.async.Promise;

public class HttpRestExecutor implements RestExecutor {

    public final HttpTransport transport;

    public HttpRestExecutor(HttpTransport transport) {
        this.transport = transport;
    }

    @Override
    public Promise<RestResponse> execute(RestRequest request, CancellationToken cancellationToken) {
        // The blocking transport call runs on Async's background pool and is exposed as a Promise.
        return Async.runInBackground(() -> executeTransport(request, cancellationToken));
    }

    /**
     * Runs on the background thread; whatever the transport throws becomes the Promise's failure.
     */
    private RestResponse executeTransport(RestRequest request, CancellationToken cancellationToken) {
        return transport.execute(request, cancellationToken);
    }

    @Override
    public RestExecutor withInterceptor(RequestInterceptor transform) {
        // Request transformation is delegated to Interceptors, with this executor as the one that
        // finally sends the request.
        return Interceptors.withAsyncRequestTransform(this, transform);
    }
}
