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
        // The blocking transport call is run through Async.run and exposed as a Promise.
        return Async.run(() -> executeTransport(request, cancellationToken));
    }

    private RestResponse executeTransport(RestRequest request, CancellationToken cancellationToken) {
        return transport.execute(request, cancellationToken);
    }

    @Override
    public RestExecutor withInterceptor(RequestInterceptor transform) {
        // Request transformation is delegated to Interceptors, with this executor as the target.
        return Interceptors.withAsyncRequestTransform(this, transform);
    }
}
