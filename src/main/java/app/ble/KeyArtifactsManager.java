/*
 * Keeps crypt artifacts, grants and push packages in local stores, refreshes them from the server
 * through the ApiClient, and publishes a payload-less changeSignal when stored artifacts or grants
 * change. getArtifacts reads the artifacts store and drops entries whose validity date has passed.
 * queryArtifacts asks needsRefresh whether a key request is needed, shares in-flight requests per
 * mobile user and lock through queryCache, and hands each response to mergeArtifacts, which merges
 * or replaces the stored artifacts, drops the old grant and fetches the new one. Artifacts are
 * keyed by mobile user id and lock id, grants by user id and grant id, and push packages by an
 * empty first key and lock id.
 */
package app.ble;

import android.util.Base64;

import app.async.Async;
import app.async.AsyncResult;
import app.async.Callback;
import app.async.CancellationToken;
import app.async.CancellationTokens;
import app.async.Promise;

import app.rest.ApiUrls;
import app.rest.RestRequest;

import app.storage.Storage;

import app.support.DateUtils;
import app.support.Logger;
import app.support.Publisher;

import com.google.gson.reflect.TypeToken;

import functional.Observable;

import h5.ServerClock;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.KeyRequest;
import net.dalsalix.mc.model.Lock;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.RevocationListDto;

public class KeyArtifactsManager implements CryptArtifactsRepository {

    public static final String logTag = KeyArtifactsManager.class.getSimpleName();

    /**
     * Supplies the best current time for expiry checks and is updated with the server time carried
     * in key responses.
     */
    public final ServerClock timeSource;
    public final Storage<CryptArtifacts> artifactsStore;
    public final Storage<Grant> grantStore;
    /**
     * Push packages are always stored under an empty first key, so a lock's packages are shared by
     * all users.
     */
    public final Storage<PushPackage.List> pushPackageStore;
    public final ApiUrls endpoints;
    public final ApiClient requestClient;
    public final UserSource userRepository;

    public final Publisher<Void> changeSignal;
    /**
     * In-flight key requests keyed by mobile user id and lock id; an entry lives only until its
     * request settles, so it only joins calls that overlap in time.
     */
    public final Map<String, Promise<QueryCryptArtifactsResult>> queryCache = new HashMap<>();

    public KeyArtifactsManager(
            ServerClock timeSource,
            Storage<CryptArtifacts> artifactsStore,
            Storage<Grant> grantStore,
            Storage<PushPackage.List> pushPackageStore,
            ApiUrls endpoints,
            ApiClient requestClient,
            Observable<InternalUser> onUserChanged,
            UserSource userRepository) {
        this.timeSource = timeSource;
        this.artifactsStore = artifactsStore;
        this.grantStore = grantStore;
        this.pushPackageStore = pushPackageStore;
        this.endpoints = endpoints;
        this.requestClient = requestClient;
        this.userRepository = userRepository;

        this.changeSignal = new Publisher<>();

        // From construction on, every emitted user change wipes that user's stored artifacts and
        // grants.
        onUserChanged.subscribe(this::onUserChanged);
    }

    /**
     * Clears artifacts under the mobile id but grants under the plain user id, and publishes even
     * when nothing was stored.
     */
    public final void onUserChanged(InternalUser user) {
        String mobileUserId = user.getMobileId();
        this.artifactsStore.clear(mobileUserId);
        this.grantStore.clear(user.getId());
        this.changeSignal.publish(null);
    }

    /**
     * Returns false only when an id is given and the stored artifacts are missing or carry another
     * id; with a null id it removes whatever is stored and returns true even if nothing was there.
     * The linked grant is dropped only on the id-matching path with a non-null userId.
     */
    @Override
    public boolean removeArtifacts(String userId, String mobileUserId, String lockId, String artifactsId) {

        // If there is an artifact ID given here, check if it's the ID that
        // we have stored as well. If there is *no* artifact ID, don't
        // check anything, simply delete what's stored.
        if (artifactsId != null) {
            CryptArtifacts artifacts = artifactsStore.get(mobileUserId, lockId);

            if (artifacts == null || !artifactsId.equals(artifacts.getId())) {
                return false;
            }

            if (userId != null && artifacts.getGrantId() != null) {
                removeGrant(userId, artifacts.getGrantId());
            }
        }

        this.artifactsStore.remove(mobileUserId, lockId);

        this.changeSignal.publish(null);

        return true;
    }

    @Override
    public CryptArtifacts getArtifacts(
            String userId,
            String mobileUserId,
            String lockId) {

        // A stored entry without a validity date is never expired here.
        CryptArtifacts artifacts = this.artifactsStore.get(mobileUserId, lockId);

        if (artifacts == null) {
            return null;
        }

        // Check whether the artifacts are still fresh enough.
        // If not, remove them from our local storage.
        if (artifacts.getValidBefore() != null &&
                this.timeSource.now().getBestTime().after(DateUtils.parseDate(artifacts.getValidBefore()))) {

            // Passing the stored id takes the id-matching path in removeArtifacts, so the linked
            // grant is removed as well when userId is set.
            removeArtifacts(userId, mobileUserId, lockId, artifacts.getId());

            return null;
        }

        return artifacts;
    }

    @Override
    public CryptArtifacts getArtifactsForUser(
            InternalUser user,
            String lockId) {
        String userId = user.getId();
        String mobileUserId = user.getMobileId();

        return getArtifacts(
                userId,
                mobileUserId,
                lockId);
    }

    @Override
    public CryptArtifacts getArtifactsByLock(
            String userId,
            String physicalLockId) {

        // Reads the entry stored under an empty mobile user id for this lock.
        String mobileUserId = "";

        return getArtifacts(
                userId,
                mobileUserId,
                physicalLockId);
    }

    /**
     * Locally deletes the cached push packages stored under the given id.
     */
    @Override
    public void clearPushPackages(String lockId) {
        this.pushPackageStore.remove("", lockId);

        this.changeSignal.publish(null);
    }

    @Override
    public List<PushPackage> getPushPackages(String lockId) {
        return this.pushPackageStore.get("", lockId);
    }

    /**
     * A second call for the same mobile user and lock while a request runs gets the first promise,
     * whatever its own rclSerialNumber, newNow or token. Otherwise the current artifacts are
     * checked with needsRefresh and either returned locally or replaced by a POSTed key request.
     */
    @Override
    public Promise<QueryCryptArtifactsResult> queryArtifacts(
            String userId,
            String mobileUserId,
            String lockId,
            Long rclSerialNumber,
            Date newNow,
            CancellationToken ct) {

        Logger.debug(logTag, "Querying new crypt artifacts: begin");

        // For example mobile id "m1" and lock "L7" give the key "m1;##;L7".
        String cacheKey = mobileUserId + ";##;" + lockId;

        if (this.queryCache.containsKey(cacheKey)) {
            return this.queryCache.get(cacheKey);
        }

        // Expired artifacts are removed by this call, so they count as absent below and no
        // replacement info is sent for them.
        CryptArtifacts artifacts = getArtifacts(
                userId,
                mobileUserId,
                lockId);

        if (!needsRefresh(artifacts, rclSerialNumber, newNow)) {
            // The flag is true for locally served artifacts here and false for server results
            // built in mergeArtifacts.
            return Async.success(artifacts != null ? new QueryCryptArtifactsResult(artifacts, true) : null);
        }

        KeyRequest.ReplacementInfo replaceInfo = null;

        if (artifacts != null) {
            replaceInfo = new KeyRequest.ReplacementInfo(artifacts.getId());
        }

        String url = endpoints.keysRequestUrl(
                mobileUserId,
                63);

        KeyRequest keyRequest = new KeyRequest(
                lockId,
                rclSerialNumber,
                replaceInfo);

        // The artifacts read before the request serve as the old value in the merge.
        Promise<QueryCryptArtifactsResult> res =
                requestClient.sendRequest(
                        userId,
                        url,
                        RestRequest.HttpMethod.POST,
                        keyRequest,
                        CryptArtifacts.class, ct)
                        .map(a -> mergeArtifacts(mobileUserId, userId, artifacts, a));

        // The stored promise is the one without the cleanup step; the cleanup removes the entry
        // once the request settles so a later call starts a new request.
        this.queryCache.put(cacheKey, res);

        return res.onFinally(() -> this.queryCache.remove(cacheKey));
    }

    /**
     * Each check returns true as soon as it matches. For example, artifacts without a revocation
     * list and a stored serial of 7 are refreshed for a given serial of 5 or null, while with a
     * list present, a non-empty validity date after newNow returns false.
     */
    public final boolean needsRefresh(CryptArtifacts artifacts, Long rclSerialNumber, Date newNow) {
        // If the new time can't be determined, err on the side of safety
        if (newNow == null)
            return true;

        // If we don't have current artifacts or we don't have a validity date for the locally stored
        // artifacts, we need to check with the server.
        if (artifacts == null || artifacts.getValidBefore() == null || "".equals(artifacts.getValidBefore()))
            return true;

        // If we don't have a revocation list and the given RCL serial is unknown or older
        // than ours, let's query the server.
        if (artifacts.getRevocationList() == null && (rclSerialNumber == null || rclSerialNumber < artifacts.getRclSerialNumber()))
            return true;

        // Check if the new time is before the old artifacts' validity date.
        boolean validWithOldArtifacts;

        try {
            // The comparison is strict, so a newNow equal to the validity date counts as expired.
            validWithOldArtifacts = newNow.before(DateUtils.parseDate(artifacts.getValidBefore()));

        } catch (Exception e) {
            // If our old artifacts' validity date can't be parsed,
            // err on the side of safety and refresh the artifacts.
            Logger.errorWithThrowable(logTag, "Couldn't parse old crypt artifacts date.", e);
            return true;
        }

        return !validWithOldArtifacts;
    }

    /**
     * Fetches the push packages for the given lock from the server and stores them locally
     */
    @Override
    public Promise<Void> fetchPushPackages(
            String userId,
            String mobileUserId,
            String lockId,
            CancellationToken ct) {

        // The anonymous TypeToken subclass keeps the generic element type for Gson, which a plain
        // class literal would lose.
        Type lsType = new TypeToken<ArrayList<PushPackage>>() {
        }.getType();

        String url = endpoints.pushPackagesUrl(mobileUserId, lockId);

        return requestClient.<Void, List<PushPackage>>sendRequestWithType(
                userId,
                url,
                RestRequest.HttpMethod.GET,
                null,
                lsType,
                ct)
                .map(l -> {

                    // The whole list replaces the stored one; unlike clearPushPackages this does
                    // not publish changeSignal.
                    PushPackage.List list = new PushPackage.List(l);
                    this.pushPackageStore.put("", lockId, list);
                    return null;
                });
    }

    /**
     * Gets a RCL from the server and applies it to the locally stored artifacts if it is newer
     */
    @Override
    public Promise<Void> updateRevocationList(
            String userId,
            String mobileUserId,
            String lockId,
            CancellationToken ct) {

        // Missing or expired artifacts end the update successfully without any request.
        CryptArtifacts a = getArtifacts(userId, mobileUserId, lockId);

        if (a == null)
            return Async.success(null);

        // The locally known serial goes into the request URL.
        long rcl = a.getRclSerialNumber();

        String url = this.endpoints.rclUrl(
                mobileUserId,
                lockId,
                rcl);

        return this.requestClient.sendRequest(
                userId,
                url,
                RestRequest.HttpMethod.GET,
                null,
                RevocationListDto.class, ct)
                .map(rclDto -> {
                    // Re-read the artifacts, as they may have changed while the request was pending.
                    CryptArtifacts latestArtifacts = getArtifacts(userId, mobileUserId, lockId);
                    // The artifacts can have been removed or expired while the request was
                    // running; throwing here stops the update instead of writing a list without
                    // artifacts.
                    if (latestArtifacts == null) {
                        throw new IllegalStateException();
                    }

                    if (rclDto != null && rclDto.getRcl() != null) {

                        // We only process the newly received RCL if the serial number
                        // is not older than the one we (still) have locally.
                        if (latestArtifacts.getRclSerialNumber() > rclDto.getRclSerialNo())
                            return null;

                        latestArtifacts.setRclSerialNumber(rclDto.getRclSerialNo());
                        latestArtifacts.setRevocationList(rclDto.getRcl());

                        // The fetched object is changed in place and then written back under the
                        // same keys.
                        this.artifactsStore.put(mobileUserId, lockId, latestArtifacts);

                        this.changeSignal.publish(null);
                    }
                    return null;
                });
    }

    /**
     * Unlike updateGrant, this removal does not publish changeSignal.
     */
    public final void removeGrant(
            String userId,
            String grantId) {

        grantStore.remove(userId, grantId);
    }

    /**
     * A null server result deletes the stored grant. changeSignal fires only when the grant
     * appeared, differs by equals, or was deleted while one existed.
     */
    private Grant updateGrant(
            String userId,
            String grantId,
            Grant oldItem,
            Grant newItem) {

        if (newItem == null)
            grantStore.remove(userId, grantId);
        else
            grantStore.put(userId, grantId, newItem);

        if ((newItem != null && !newItem.equals(oldItem)) ||
                (newItem == null && oldItem != null))
            changeSignal.publish(null);

        return newItem;
    }

    /**
     * Note the parameter order, mobile id before user id, which differs from the other methods.
     * The server time is applied first. With the same non-null id, fields the server left null are
     * taken from the old artifacts. Otherwise the old entry is removed under its own lock id. The
     * old grant is dropped when the grant id changed or no new artifacts arrived. The result
     * always carries the false flag, even for null new artifacts.
     */
    public final QueryCryptArtifactsResult mergeArtifacts(
            String mobileUserId,
            String userId,
            CryptArtifacts oldArtifacts,
            CryptArtifacts newArtifacts) {

        boolean changed = false;

        if (newArtifacts != null &&
                newArtifacts.getNow() != null) {
            this.timeSource.setServerTime(newArtifacts.getNow());
        }

        if (newArtifacts != null &&
                oldArtifacts != null &&
                newArtifacts.getId() != null &&
                newArtifacts.getId().equals(oldArtifacts.getId())) {

            // Same artifacts: keep the old values for anything that wasn't returned again
            if (newArtifacts.getKey() == null)
                newArtifacts.setKey(oldArtifacts.getKey());

            if (newArtifacts.getMobileArtifacts() == null)
                newArtifacts.setMobileArtifacts(oldArtifacts.getMobileArtifacts());

            if (newArtifacts.getServerItems() == null)
                newArtifacts.setServerItems(oldArtifacts.getServerItems());

        } else {

            // Otherwise, do a check whether we can delete the old artifacts
            if (oldArtifacts != null &&
                    oldArtifacts.getLockId() != null) {

                // Removing under the old lock id also covers new artifacts that belong to a
                // different lock; for the same lock the put below overwrites the entry anyway.
                this.artifactsStore.remove(mobileUserId, oldArtifacts.getLockId());
                changed = true;

            }
        }

        if (userId != null &&
                oldArtifacts != null &&
                oldArtifacts.getGrantId() != null &&
                (newArtifacts == null || !oldArtifacts.getGrantId().equals(newArtifacts.getGrantId()))) {

            removeGrant(userId, oldArtifacts.getGrantId());
        }

        if (newArtifacts != null) {

            if (newArtifacts.getLockId() != null) {

                // New artifacts are filed under their own lock id, not the lock id of the original
                // query.
                this.artifactsStore.put(mobileUserId, newArtifacts.getLockId(), newArtifacts);
                changed = true;
            }

            // Query the grant for the newly received artifacts
            Logger.debug(logTag, "Querying new crypt artifacts: completed, starting querying grants.");

            if (userId != null && newArtifacts.getGrantId() != null) {

                // The grant fetch is started without being awaited and with a token that never
                // cancels, so the returned result does not wait for it and its outcome is only
                // logged.
                requestGrant(userId, newArtifacts.getGrantId(), true, CancellationTokens.NEVER).subscribe(new Callback<Grant>() {
                    @Override
                    public void onComplete(AsyncResult<? extends Grant> result) {
                        try {
                            result.get();

                            Logger.debug(logTag, "Querying key grant: completed.");

                        } catch (Exception e) {
                            Logger.warnWithThrowable(logTag, "Querying key grant: failed.", e);
                        }

                    }
                });
            }
        }

        if (changed) {
            this.changeSignal.publish(null);
        }

        return new QueryCryptArtifactsResult(newArtifacts, false);
    }

    /**
     * Scans every grant of every known user and returns the lock type of the first bound lock
     * whose stored physical id equals the Base64 text of the bytes. For example the bytes 1, 2, 3
     * are compared as "AQID"; no match gives null.
     */
    @Override
    public LockType getLockType(byte[] physicalLockId) {

        if (physicalLockId == null)
            return null;

        List<InternalUser> users = this.userRepository.getUsers();
        String base64Id = Base64.encodeToString(physicalLockId, Base64.NO_WRAP);

        for (InternalUser user : users) {

            if (user == null)
                continue;

            for (Grant grant : grantStore.getAll(user.getId())) {

                if (grant == null)
                    continue;

                Lock boundLock = grant.getBoundLock();

                if (boundLock != null &&
                        base64Id.equals(boundLock.getPhysicalLockId())) {

                    return boundLock.getLockType();
                }
            }

        }

        return null;
    }

    @Override
    public Promise<Grant> requestGrant(
            String userId,
            String grantId,
            boolean remoteRequestRequired,
            CancellationToken ct) {

        // A missing grant id resolves to null without touching the store or the server.
        if (grantId == null)
            return Async.success(null);

        /* Unless a remote request is required, a locally cached grant is returned.
         * Otherwise the grant is fetched from the server and the local cache is updated.
         */

        Grant currentGrant;

        try {
            currentGrant = this.grantStore.get(userId, grantId);

        } catch (Exception prefetchException) {

            // If reading the locally stored grant fails, fail early.
            return Async.failure(prefetchException);
        }

        if (!remoteRequestRequired && currentGrant != null) {
            return Async.success(currentGrant);
        }

        String url = this.endpoints.userGrantsUrl(userId, grantId);

        return this.requestClient.sendRequest(
                userId,
                url,
                RestRequest.HttpMethod.GET,
                null,
                Grant.class, ct)
                .map(o -> updateGrant(userId, grantId, currentGrant, o));
    }
}
