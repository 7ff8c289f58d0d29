/*
 * Asynchronous user operations: refreshing users, reading the current list of internal users, and
 * registering a user.
 */
package app.ble;

import app.async.CancellationToken;
import app.async.Promise;

import java.util.List;

import net.dalsalix.mc.model.InternalUser;

public interface UserSource {

	Promise<Void> refreshUsers(CancellationToken cancellationToken);

	List<InternalUser> getUsers();

	Promise<InternalUser> registerUser(InternalUser internalUser, CancellationToken cancellationToken);


}
