/*
 * Declares a cancellable asynchronous token logon yielding a string, plus synchronous user ids.
 */
package d1;

import java.util.List;

import app.async.CancellationToken;
import app.async.Promise;

public interface SessionService {
    Promise<String> logon(String accessToken, CancellationToken ct);

    List<String> getUserIds();
}
