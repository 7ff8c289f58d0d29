package app.ble;

import app.async.CancellationToken;
import app.async.Promise;

import net.dalsalix.mc.model.InternalUser;

/**
 * removeUser answers at once, while loadUser is asynchronous and takes a cancellation token.
 */
public interface UserRepository {
    boolean removeUser(String userId);

    Promise<InternalUser> loadUser(String accessToken, CancellationToken cancellationToken);
}
