/*
 * Declares one cancellable asynchronous poll whose promise yields no value.
 */
package d1;

import app.async.CancellationToken;
import app.async.Promise;

public interface KeyService {
    Promise<Void> poll(CancellationToken ct);
}
