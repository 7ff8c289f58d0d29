/*
 * Asynchronously sends a RestRequest. withInterceptor returns an executor that first passes each
 * request through a transform.
 */
package app.rest;

import app.async.CancellationToken;
import app.async.Promise;

public interface RestExecutor {
    RestExecutor withInterceptor(RequestInterceptor requestTransform);

    Promise<RestResponse> execute(RestRequest request, CancellationToken cancellationToken);
}
