/*
 * Decorates an HttpTransport so that each request is logged at debug level when it starts and
 * again when it ends. The end message carries the status code or the exception message, together
 * with the elapsed time. The delegate's response or exception passes through unchanged.
 */
package app.rest;

import app.support.Logger;

import app.async.CancellationToken;

public class LoggingInterceptor implements HttpTransport {

    public final HttpTransport delegate;
    public final String tag = LoggingInterceptor.class.getSimpleName();

    public LoggingInterceptor(HttpTransport delegate) {
        this.delegate = delegate;
    }

    @Override
    public RestResponse execute(RestRequest request, CancellationToken cancellationToken) {
        // Wall-clock start time: starting at 1000 and finishing at 1250 logs "after 250ms".
        long then = System.currentTimeMillis();
        try {
            Logger.debug(tag, "Request " + request.getMethod() + " '" + request.getUrl() + "' started.");
            RestResponse response = delegate.execute(request, cancellationToken);

            long duration = System.currentTimeMillis() - then;
            Logger.debug(tag, "Request " + request.getMethod() + " '" + request.getUrl() + "' completed with code " + response.getStatusCode() + " after " + duration + "ms.");

            return response;
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - then;
            Logger.debug(tag, "Request " + request.getMethod() + " '" + request.getUrl() + "' completed with exception '" + e.getMessage() + "' after " + duration + "ms.");
            // execute declares no checked exceptions, so only unchecked ones reach here, and they
            // are rethrown as they are.
            throw e;
        }
    }
}
