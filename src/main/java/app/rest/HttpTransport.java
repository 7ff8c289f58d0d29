/*
 * A blocking, cancellable call that turns one RestRequest into one RestResponse.
 */
package app.rest;

import app.async.CancellationToken;

public interface HttpTransport {
    RestResponse execute(RestRequest request, CancellationToken cancellationToken);
}
