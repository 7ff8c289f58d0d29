/*
 * Serves sessions from the user components. Logon goes straight to the logon service, and
 * getUserIds maps the user source's users to their ids in the same order.
 */
package app.ble;

import app.async.CancellationToken;
import app.async.Promise;

import d1.SessionService;

import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.model.InternalUser;

/**
 * Lists the known users and logs users on.
 */
public class UserDirectory implements SessionService
{
    public final LogonService logonService;
    public final UserSource userSource;
    public final UserRepository authenticator;

    public UserDirectory(UserSource userSource, LogonService logonService, UserRepository authenticator)
    {
        this.userSource = userSource;
        this.logonService = logonService;
        this.authenticator = authenticator;
    }

    @Override
    public Promise<String> logon(String accessToken, CancellationToken cancellationToken)
    {
        return logonService.logon(accessToken, cancellationToken);
    }

    @Override
    public List<String> getUserIds()
    {
        return userIdsToList(userSource.getUsers());
    }

    private static List<String> userIdsToList(List<InternalUser> inputUsers)
    {
        List<String> ret = new ArrayList<>();

        // An empty user list gives an empty id list. Ids are copied as is, so a user whose id is
        // null contributes null.
        for(InternalUser u : inputUsers)
        {
            ret.add(u.getId());
        }

        return ret;
    }
}
