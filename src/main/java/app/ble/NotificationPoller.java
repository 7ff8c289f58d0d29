/*
 * Polls the server for each user's notifications and applies them to the locally stored key data.
 * A NotificationAvailable cloud message or a direct call starts pollNotifications, which fetches
 * the config and runs poll together and folds calls made during a run into one rerun. poll
 * refreshes the user list and then polls each user, with one CachedPromise per mobile user id.
 * Each notification is dispatched by type to the artifacts repository, acknowledged with a DELETE
 * carrying the resulting flag, and failures get one more round after a delay.
 */
package app.ble;

import android.util.Log;

import app.async.Async;
import app.async.CancellationToken;
import app.async.CancellationTokens;
import app.async.LoopSignal;
import app.async.Promise;

import app.async2.CachedPromise;

import app.rest.ApiUrls;
import app.rest.RestRequest;

import app.support.Logger;
import app.support.ValueHolder;

import com.google.gson.reflect.TypeToken;

import d1.KeyService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.model.CloudMessage;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.Notification;

public class NotificationPoller implements KeyService {

    public static final String logTag = NotificationPoller.class.getSimpleName();

    /**
     * One CachedPromise per mobile user id, created on the first poll for that id and reused
     * afterwards.
     */
    public final Map<String, CachedPromise<Void>> pendingPolls;

    public final ApiClient requestClient;
    public final ApiUrls endpoints;
    public final UserSource userRepository;
    public final CryptArtifactsRepository artifactsService;
    public final ConfigService configService;

    /**
     * Both flags are read and written by pollNotifications and implement the coalescing of
     * overlapping calls.
     */
    public boolean pollInProgress = false;
    public boolean pollRequested = false;

    public NotificationPoller(
            ApiClient appRestRequests,
            ApiUrls endpoints,
            UserSource userRepository,
            CryptArtifactsRepository artifactsService,
            CloudMessageSource cloudMessageSource,
            ConfigService configService) {

        this.pendingPolls = new HashMap<>();

        this.requestClient = appRestRequests;
        this.endpoints = endpoints;
        this.userRepository = userRepository;
        this.artifactsService = artifactsService;
        this.configService = configService;

        // Without a cloud message source, polls only happen through direct calls.
        if (cloudMessageSource != null) {

            cloudMessageSource.getCloudMessageStream()
                    .subscribe(this::onCloudMessage);
        }
    }

    /**
     * Both branches resolve to false; a poll failure is already turned into success by pollNow.
     */
    private Promise<Boolean> onCloudMessage(CloudMessage cloudMessage) {
        if (cloudMessage.getEventType() == CloudMessage.CloudMessageEventType.NotificationAvailable) {

            return pollNow()
                    .wrapValue(false);

        } else {
            return Async.success(false);
        }
    }

    /**
     * Uses a token that never cancels; any failure is logged and the returned promise resolves
     * with null.
     */
    public final Promise<Void> pollNow() {
        return pollNotifications(CancellationTokens.NEVER)
                .mapResult(r -> {
                    Log.i(logTag, "Polling for notifications finished");

                    try {
                        r.get();
                    } catch (Exception ex) {
                        Log.e(logTag, "Couldn't poll for notifications.", ex);
                    }

                    return null;
                });
    }

    /**
     * If call A is running, call B only sets pollRequested and resolves at once, before its poll
     * happens; when A's tasks finish, A runs one more full poll with A's token. Any number of
     * calls during one run collapse into that single rerun.
     */
    public final Promise<Void> pollNotifications(CancellationToken ct) {

        if (this.pollInProgress) {

            this.pollRequested = true;

            return Async.success(null);
        }

        this.pollInProgress = true;
        this.pollRequested = false;

        List<Promise<?>> pollTasks = new ArrayList<>();

        pollTasks.add(this.configService.fetchConfig(ct));
        pollTasks.add(this.poll(ct));

        // Errors of either task are logged but not passed on, and the in-progress flag is cleared
        // in every case.
        return Async.allOf(pollTasks)
                .toVoid()
                .flatMapResult(r -> {
                    try {
                        r.get();
                    } catch (Exception ex) {
                        Logger.errorWithThrowable(logTag, "Error while polling for notifications.", ex);
                    }

                    // The flag is cleared before the recursive call so that the rerun passes the
                    // check at the top instead of only setting pollRequested again.
                    this.pollInProgress = false;

                    if (this.pollRequested) {
                        return pollNotifications(ct);
                    }

                    return Async.success(null);
                });
    }

    @Override
    public Promise<Void> poll(CancellationToken ct) {
        // The user list is read after the refresh so newly refreshed users are included. A refresh
        // failure skips every user, but each user's own failure is absorbed in pollUser so the
        // others still run.
        return Async.flatten(() -> this.userRepository.refreshUsers(ct))
                .thenCompose(u -> Async.forEach(
                        this.userRepository.getUsers(),
                        user -> pollUser(ct, user)));
    }

    // Polls for notifications for one user.
    // Failures are logged, and then always recovered.
    private Promise<LoopSignal> pollUser(CancellationToken ct, InternalUser u) {
        // Recovering to null and signalling Continue keeps forEach going on to the next user.
        return pollUserSerially(u, ct)
                .recoverValue(r -> {
                    Logger.warnWithThrowable(logTag, "Couldn't poll for notification for user " + u.getId() + ".", r);

                    return null;
                })
                .wrapValue(LoopSignal.Continue);
    }


    public final Promise<Void> pollUserSerially(
            InternalUser user,
            CancellationToken ct) {

        String mobileUserId = user.getMobileId();

        // Users without a mobile id have no notification endpoint and are skipped as done.
        if (mobileUserId == null) {
            return Async.completedVoid();
        }

        CachedPromise<Void> pendingPoll = this.pendingPolls.get(mobileUserId);

        if (pendingPoll == null) {
            pendingPoll = new CachedPromise<>();
            this.pendingPolls.put(mobileUserId, pendingPoll);
        }

        // Poll for notifications serially for one user
        return pendingPoll.getOrRefresh(() ->
                Async.flatten(() -> fetchNotifications(mobileUserId, user, ct)).thenCompose(l -> processFetched(user, ct, l)));
    }

    private Promise<ArrayList<Notification>> fetchNotifications(String mobileUserId, InternalUser user, CancellationToken ct) {
        String userId = user.getId();

        String notUrl = this.endpoints.notificationsUrl(mobileUserId);

        // The TypeToken keeps the generic list type for deserialising the response.
        Type lsType = new TypeToken<ArrayList<Notification>>() {
        }.getType();

        return this.requestClient.sendRequestWithType(
                userId,
                notUrl,
                RestRequest.HttpMethod.GET,
                null,
                lsType, ct);
    }

    private Promise<Void> processFetched(InternalUser user, CancellationToken ct, ArrayList<Notification> l) {
        return processNotifications(
                user,
                l,
                ct);
    }

    public final Promise<Void> processNotifications(
            InternalUser user,
            List<Notification> notifications,
            CancellationToken ct) {

        // fails counts rounds, not notifications; both holders are shared across the rounds of the
        // loop.
        ValueHolder<Integer> fails = new ValueHolder<>(0);
        ValueHolder<List<Notification>> pending = new ValueHolder<>(notifications);
        return Async.loop(() -> processPending(pending, user, ct, fails));

    }


    private Promise<LoopSignal> processPending(ValueHolder<List<Notification>> pending, InternalUser user, CancellationToken ct, ValueHolder<Integer> fails) {
        // A fresh list per round, so each round only collects its own failures.
        List<Notification> failed = new ArrayList<>();

        return Async.forEach(pending.value, n -> processNotification(user, ct, failed, n))
                .thenCompose(v -> shouldRetry(fails, failed, pending, v));
    }

    private Promise<LoopSignal> processNotification(InternalUser user, CancellationToken ct, List<Notification> failed, Notification n) {
        return dispatchNotification(user.getId(), user.getMobileId(), n, ct)
                .recoverValue(r -> {

                    Logger.warnWithThrowable(logTag, "Couldn't process notification " + n.getId() + ".", r);
                    // The notification is kept for the next round; the recovered value lets the
                    // loop continue.
                    failed.add(n);
                    return null;
                })
                .wrapValue(LoopSignal.Continue);
    }

    /**
     * Routes by notification type and then acknowledges with the resulting flag. A null or unknown
     * type is acknowledged with false. Errors are logged and fail the promise, so the caller can
     * retry the notification.
     */
    public final Promise<Void> dispatchNotification(String userId, String mobileUserId, Notification n, CancellationToken ct) {

        try {
            Notification.NotificationType nt = n.getNotificationType();

            Promise<Boolean> ack;

            if (nt == null) {

                Logger.warn(logTag, "unknown notification type: " + nt);
                ack = null;
            } else {
                switch (nt) {
                    // Deletes matching artifacts and does not fetch new ones.
                    case DeleteKey:
                        ack = applyKeyChange(
                                userId,
                                mobileUserId,
                                n.getLockId(),
                                n.getMobileKeyId(),
                                true,
                                false,
                                ct);
                        break;
                    case RenewKey:
                        // A "soft" prop of true keeps the current artifacts; for example props
                        // {"soft": "true"} pass false as the delete flag. New artifacts are
                        // fetched in both cases.
                        ack = applyKeyChange(
                                userId,
                                mobileUserId,
                                n.getLockId(),
                                n.getMobileKeyId(),
                                !readBoolean(n.getProps(), "soft", false),
                                true,
                                ct);
                        break;
                    case UpdateRcl:
                        ack = updateRevocationList(
                                userId,
                                mobileUserId,
                                n.getLockId(),
                                ct);
                        break;

                    case UpdatePushRecords:
                        ack = updatePushRecords(
                                userId,
                                mobileUserId,
                                n.getLockId(),
                                ct);
                        break;
                    default:

                        Logger.warn(logTag, "unknown notification type: " + nt);
                        ack = null;
                        break;
                }
            }

            // Null or unknown types are still acknowledged, with false.
            if (ack == null)
                ack = Async.success(false);

            return ack.thenCompose(
                    finalAck -> acknowledgeNotification(mobileUserId, n, userId, ct, finalAck))
                    .mapResult(r -> {
                        try {
                            r.get();
                        } catch (Exception ex) {
                            Logger.errorWithThrowable(logTag, "Couldn't process notification.", ex);
                            // Rethrowing keeps the promise failed so processNotification puts the
                            // notification back for a retry.
                            throw ex;
                        }

                        return null;
                    });

        } catch (Exception ex) {
            // Covers exceptions thrown while building the promises, before any asynchronous work
            // starts.
            Logger.errorWithThrowable(logTag, "Couldn't process notification.", ex);
            return Async.failure(ex);
        }
    }

    private Promise<Void> acknowledgeNotification(String mobileUserId, Notification n, String userId, CancellationToken ct, Boolean finalAck) {
        String url = this.endpoints.notificationCompletedUrl(
                mobileUserId,
                n.getId(),
                finalAck);

        // A DELETE on the completion URL acknowledges the notification; no response body type is
        // given and the result is discarded.
        return this.requestClient.sendRequest(
                userId,
                url,
                RestRequest.HttpMethod.DELETE,
                null,
                null, ct)
                .toVoid();
    }

    /**
     * Trace: after round one with failures, the count becomes 1, the failed list becomes pending,
     * and the loop waits 10000 ms and continues; after round two the count is 2 and the loop
     * breaks. A round without failures breaks at once. Notifications that still fail in round two
     * are left unacknowledged here.
     */
    public static Promise shouldRetry(ValueHolder<Integer> fails, List<Notification> failed, ValueHolder<List<Notification>> pending, Void v) {
        int fc = fails.value;
        fc++;
        fails.value = fc;

        if (fc >= 2 || failed.isEmpty()) {
            return Async.success(LoopSignal.Break);
        }

        pending.value = failed;
        return Async.delay(10000)
                .wrapValue(LoopSignal.Continue);
    }

    /**
     * Any failure from fetchPushPackages propagates. Success always maps to true.
     */
    public final Promise<Boolean> updatePushRecords(
            String userId,
            String userMobileId,
            String physicalLockId,
            CancellationToken ct) {

        // Fetches the push packages of the lock and stores them locally.
        return this.artifactsService.fetchPushPackages(userId, userMobileId, physicalLockId, ct)
                .wrapValue(true);
    }

    public final Promise<Boolean> updateRevocationList(
            String userId,
            String userMobileId,
            String physicalLockId,
            CancellationToken ct) {

        // Any failure propagates; success maps to true.
        return this.artifactsService.updateRevocationList(userId, userMobileId, physicalLockId, ct)
                .wrapValue(true);
    }

    /**
     * Deletes the locally stored artifacts if their id matches
     * <code>mobileArtifactsId</code>, or regardless of the id if
     * <code>mobileArtifactsId</code> is <code>null</code>, and optionally
     * queries new artifacts.
     */
    public final Promise<Boolean> applyKeyChange(
            String userId,
            String userMobileId,
            String physicalLockId,
            String mobileArtifactsId,
            boolean deleteArtifacts,
            boolean getNewArtifacts,
            CancellationToken ct) {

        // removeArtifacts with a null id deletes unconditionally, which matches the null case of
        // the check below.
        if (deleteArtifacts) {

            // getArtifacts drops expired artifacts first, so those are not deleted again here.
            CryptArtifacts artifacts = this.artifactsService.getArtifacts(userId, userMobileId, physicalLockId);

            if (artifacts != null) {

                String artifactsItemId = artifacts.getId();

                if (mobileArtifactsId == null || mobileArtifactsId.equals(artifactsItemId))
                    this.artifactsService.removeArtifacts(userId, userMobileId, physicalLockId, mobileArtifactsId);
            }
        }

        if (getNewArtifacts) {

            // A null date makes needsRefresh return true, so this always asks the server unless a
            // request for the same user and lock is already running. The result is true when no
            // artifacts remain or the stored id differs from the notified id: notified "k1" and
            // stored "k2" give true, stored "k1" gives false.
            return this.artifactsService.queryArtifacts(userId, userMobileId, physicalLockId, null, null, ct)
                    .map(r -> {
                        CryptArtifacts artifacts = this.artifactsService.getArtifacts(userId, userMobileId, physicalLockId);
                        return artifacts == null || mobileArtifactsId == null || !mobileArtifactsId.equals(artifacts.getId());
                    });

        } else {
            return Async.success(true);
        }
    }

    /**
     * A Boolean is returned as is; anything else goes through Boolean.parseBoolean on its text, so
     * "TRUE" gives true while "yes" or 1 give false.
     */
    public static boolean readBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        if (map == null)
            return defaultValue;

        Object o = map.get(key);

        if (o == null)
            return defaultValue;

        //noinspection SimplifiableIfStatement
        if (o instanceof Boolean)
            return (boolean) o;
        else
            return Boolean.parseBoolean(o.toString());
    }
}
