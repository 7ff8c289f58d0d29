package app.ble;

import app.async.CancellationToken;
import app.async.Promise;

import net.dalsalix.mc.model.InternalUser;

/**
 * hasUser answers at once, while loadUser is asynchronous and takes a cancellation token.
 */
public interface UserRepository {
    boolean hasUser(String userId);

    Promise<InternalUser> loadUser(String userId, CancellationToken cancellationToken);
}
