/*
 * Logs a user on in two stages. First, the user repository loads the user for the access token.
 * Then the user source registers that user, and the promise resolves to the registered user's id.
 * If registration fails, the user is removed from the repository again and the error is rethrown.
 * A failure while loading skips both registration and that cleanup.
 */
package app.ble;

import app.async.Async;
import app.async.CancellationToken;
import app.async.Promise;
import app.async.TraceException;

import app.support.Logger;

import net.dalsalix.mc.model.InternalUser;

/**
 * Logs a user on and registers the user.
 */
public class LogonServiceImpl implements LogonService
{
    public static final String TAG = LogonService.class.getSimpleName();

    public final UserRepository authService;
    public final UserSource userRegistry;

    public LogonServiceImpl(UserRepository authService, UserSource userRegistry) {
        this.authService = authService;
        this.userRegistry = userRegistry;
    }

    @Override
    public Promise<String> logon(String accessToken, CancellationToken cancellationToken) {
        Logger.debug(TAG, "logonAsync");
        // The recovery step lives inside registerUserFlow, so it covers only registration and not
        // loadUser.
        return Async.flatten(() -> startAuthentication(accessToken, cancellationToken))
                .thenCompose(t -> registerUserFlow(cancellationToken, t))
                .map(LogonServiceImpl::logonDone);
    }

    private Promise<InternalUser> startAuthentication(String accessToken, CancellationToken cancellationToken) {
        Logger.debug(TAG, "start authentication");
        return authService.loadUser(accessToken, cancellationToken);
    }

    private Promise<String> registerUserFlow(CancellationToken cancellationToken, InternalUser user) {
        return Async.flatten(() -> registerUserAsync(user, cancellationToken))
                .map(registeredUser -> logRegistered(user, registeredUser))
                .recoverValue(ex -> onLogonFailed(user, ex));
    }

    private static String logonDone(String userId) {
        Logger.debug(TAG, "logonAsync completed");
        return userId;
    }

    private Promise<InternalUser> registerUserAsync(InternalUser user, CancellationToken cancellationToken) {
        Logger.debug(TAG, "Authentication was successful. Register user");
        return userRegistry.registerUser(user, cancellationToken);
    }

    private static String logRegistered(InternalUser user, InternalUser registeredUser) {
        Logger.debug(TAG, "User with id " + user.getId() + " was registered!");
        // The returned id comes from the registered user, not from the loaded one logged above.
        return registeredUser.getId();
    }

    private String onLogonFailed(InternalUser user, TraceException ex) throws TraceException {
        Logger.errorWithThrowable(TAG, "logonAsync failed ", ex);
        // Undoes the repository side of the logon so a failed registration does not leave the
        // loaded user behind.
        authService.removeUser(user.getId());
        // Rethrowing keeps the returned promise failed, so logon callers still see the error.
        throw ex;
    }
}
