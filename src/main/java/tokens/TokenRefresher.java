package tokens;

import app.async.CancellationToken;
import app.async.Promise;

/**
 * Obtains a new access token for a user whose token was rejected.
 */
public interface TokenRefresher {
    /**
     * Yields the new token, or null when none could be obtained.
     */
    Promise<String> refresh(String userId, CancellationToken cancellationToken);

    /**
     * Forgets whatever is kept to refresh the user's token.
     */
    void clear(String userId);
}
