/*
 * Exchanges an access token for a logged-on session asynchronously, resolving to a string.
 */
package app.ble;

import app.async.CancellationToken;
import app.async.Promise;

/**
 * Logs users on.
 */
public interface LogonService
{
    Promise<String> logon(String accessToken, CancellationToken cancellationToken);
}
