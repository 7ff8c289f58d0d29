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
 * Artifact lookups return synchronously. Grant, query, update and event calls return promises and
 * take a cancellation token.
 */
public interface CryptArtifactsRepository
{
    CryptArtifacts getArtifactsForUser(InternalUser user, String lockId);
    CryptArtifacts getArtifacts(String userId, String lockId, String certificateId);
    CryptArtifacts getArtifactsByLock(String lockId, String certificateId);
    boolean verifyArtifacts(String userId, String lockId, String artifactsId, String revision);
    Promise<Grant> requestGrant(String accessToken, String lockId,
                                boolean combinedState, CancellationToken cancellationToken);
    Promise<QueryCryptArtifactsResult> queryArtifacts(String accessToken, String lockId, String userId, Long stock, Date lastUpdate, CancellationToken cancellationToken);
    void clearArtifacts(String userId);
    Promise<Void> sendUpdate(String accessToken, String lockId, String packageId, CancellationToken cancellationToken);
    Promise<Void> sendEvent(String accessToken, String lockId, String event, CancellationToken cancellationToken);

    LockType getLockType(byte[] lockType);

    List<PushPackage> getPushPackages(String lockId);
}
