/*
 * Stores and fetches the crypt artifacts a user needs for a lock, plus grants, revocation lists
 * and push packages per lock. Artifacts are looked up by user, mobile user and lock id, or by user
 * and physical lock id. Removal reports success as a boolean.
 */
package app.ble;

import app.async.CancellationToken;
import app.async.Promise;

import java.util.Date;
import java.util.List;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;

/**
 * Artifact lookups return synchronously. Grant, query, revocation list and push package calls
 * return promises and take a cancellation token.
 */
public interface CryptArtifactsRepository
{
    CryptArtifacts getArtifactsForUser(InternalUser user, String lockId);
    CryptArtifacts getArtifacts(String userId, String mobileUserId, String lockId);
    CryptArtifacts getArtifactsByLock(String userId, String physicalLockId);
    boolean removeArtifacts(String userId, String mobileUserId, String lockId, String artifactsId);
    /**
     * remoteRequestRequired is passed through to the implementation, which decides whether the
     * grant must come from the server.
     */
    Promise<Grant> requestGrant(String userId, String grantId,
                                boolean remoteRequestRequired, CancellationToken cancellationToken);
    /**
     * rclSerialNumber is a boxed Long, so it may be null.
     */
    Promise<QueryCryptArtifactsResult> queryArtifacts(String userId, String mobileUserId, String lockId, Long rclSerialNumber, Date newNow, CancellationToken cancellationToken);
    void clearPushPackages(String lockId);
    Promise<Void> updateRevocationList(String userId, String mobileUserId, String lockId, CancellationToken cancellationToken);
    Promise<Void> fetchPushPackages(String userId, String mobileUserId, String lockId, CancellationToken cancellationToken);

    /**
     * Takes raw physical lock id bytes, unlike the string lock ids used by the other methods.
     */
    LockType getLockType(byte[] physicalLockId);

    List<PushPackage> getPushPackages(String lockId);
}
