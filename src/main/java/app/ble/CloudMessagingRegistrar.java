/*
 * Registers stored users with the backend as mobiles bound to a cloud messaging token, and keeps
 * that token current. registerUser fetches the token and PUTs a new mobile. It then stores the
 * returned mobile id and sign-in time on the user, persists it and publishes it to pendingLogons.
 * Registrations in flight stay in pendingLogonTasks until they settle, so refreshUsers can wait
 * for them. Each new token from the provider stream triggers refreshToken, which updates or
 * registers every stored user's mobile and logs failures instead of propagating them.
 */
package app.ble;

import app.async.Async;
import app.async.CancellationToken;
import app.async.CancellationTokens;
import app.async.LoopSignal;
import app.async.Promise;
import app.async.TraceException;

import app.rest.ApiUrls;
import app.rest.RestRequest;

import app.storage.Storage;

import app.support.Logger;
import app.support.Publisher;

import functional.Observable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.Mobile;

public class CloudMessagingRegistrar implements UserSource {

    public final static String TAG = CloudMessagingRegistrar.class.getSimpleName();

    /**
     * Optional. When it is null, users register with a null token and no refresh subscription is
     * made.
     */
    public final CloudMessageSource tokenProvider;
    public final DeviceInfo deviceInfo;
    public final Storage<InternalUser> dataContext;
    public final ApiUrls urlBuilder;
    public final ApiClient cloudClient;

    /**
     * Publishes each user once its mobile registration is stored; getUserState exposes this
     * stream.
     */
    public final Publisher<InternalUser> pendingLogons = new Publisher<InternalUser>();
    /**
     * registerUser promises that have not settled yet. refreshUsers waits on these.
     */
    public final Set<Promise<?>> pendingLogonTasks = new HashSet<>();

    public CloudMessagingRegistrar(Storage<InternalUser> dataContext, ApiUrls urlBuilder, ApiClient cloudClient, CloudMessageSource tokenProvider, DeviceInfo deviceInfo) {
        this.cloudClient = cloudClient;
        this.tokenProvider = tokenProvider;
        this.deviceInfo = deviceInfo;

        // Only dataContext is checked here; the other collaborators are stored as given.
        if (dataContext == null) {
            throw new IllegalArgumentException("invalid DataContext");
        }
        this.dataContext = dataContext;
        this.urlBuilder = urlBuilder;

        if (tokenProvider != null) {
            // every new cloud messaging token is sent for all stored users
            tokenProvider.getStringStream().subscribe(this::refreshToken);
        }
    }

    public static void logWaitingForLogons() {
        Logger.debug(TAG, "Waiting for pending logons completed.");
    }

    /**
     * Rejects null or empty ids before writing. The user is keyed by its id, and getUsers reads
     * back with the same first argument.
     */
    public final void storeUser(InternalUser user) {
        if (user == null || user.getId() == null || user.getId().isEmpty()) {
            throw new IllegalArgumentException("user was null or invalid");
        }

        dataContext.put("", user.getId(), user);
    }

    /* #region helpers */
    private Promise<InternalUser> registerForUser(InternalUser user, String deviceId, String androidId, CancellationToken cancellationToken, String cloudMessagingToken) {
        // Runs once the token resolves; on success the returned mobile's id is written onto this
        // same user object.
        return registerMobile(user, deviceId, androidId, cloudMessagingToken, cancellationToken)
                .map((Mobile apiMobile) -> applyMobileRegistration(user, apiMobile));
    }

    /**
     * Mutates and persists the passed user before publishing it, so subscribers see the stored
     * state.
     */
    private InternalUser applyMobileRegistration(InternalUser u, Mobile apiMobile) {
        u.setMobileId(apiMobile.getId());
        u.setSignInTime(new Date());
        storeUser(u);
        pendingLogons.publish(u);
        return u;
    }

    private void removePendingLogon(Promise<?> task) {
        pendingLogonTasks.remove(task);
    }

    /**
     * Always resolves to Continue, even on failure, because recoverValue logs the error; forEach
     * in refreshToken therefore reaches every user. A user without a mobile id is registered
     * instead of updated.
     */
    private Promise updateTokenForUser(String cloudMessagingToken, CancellationToken cancellationToken, InternalUser u) {
        if (u == null) {
            Logger.error(TAG, "User is null. Can not update cloud messaging token");
            return Async.success(LoopSignal.Continue);
        }

        if (u.getMobileId() == null) {
            // Mobile not yet registered.
            String androidId = deviceInfo.getAndroidId();
            return registerMobile(u, deviceInfo.getDeviceId(), androidId, cloudMessagingToken, cancellationToken)
                    .map(CloudMessagingRegistrar::logRegistered)
                    .recoverValue(CloudMessagingRegistrar::onTokenRefreshFailed)
                    .wrapValue(LoopSignal.Continue);
        }

        return updateMobileToken(u, cloudMessagingToken, cancellationToken)
                .map(CloudMessagingRegistrar::logTokenUpdated)
                .recoverValue(CloudMessagingRegistrar::onTokenUpdateFailed)
                .wrapValue(LoopSignal.Continue);
    }

    public static Void logRegistered(Mobile mobile) {
        Logger.debug(TAG, "mobile was successfully registered: " + mobile.getId());
        return null;
    }

    public static Void onTokenRefreshFailed(TraceException err) {
        Logger.errorWithThrowable(TAG, "Failed to update cloud messaging token", err);
        return null;
    }

    public static Void logTokenUpdated(Mobile mobile) {
        Logger.debug(TAG, "cloud message token was successfully updated for mobile " + mobile.getId());
        return null;
    }

    public static Void onTokenUpdateFailed(TraceException err) {
        Logger.errorWithThrowable(TAG, "Failed to update cloud messaging token", err);
        return null;
    }

    /**
     * Invalid input fails the returned promise rather than throwing. The PUT body carries only the
     * mobile id and the new token; the device and Android ids are null.
     */
    public final Promise<Mobile> updateMobileToken(InternalUser user, String cloudMessagingToken, CancellationToken cancellationToken) {
        if (user == null) {
            return Async.failure(new IllegalArgumentException("user must not be null"));
        }
        if (cloudMessagingToken == null || cloudMessagingToken.isEmpty()) {
            return Async.failure(new IllegalArgumentException("cloudMessagingToken must not be null"));
        }

        String mobileId = user.getMobileId();
        if (mobileId == null) {
            return Async.failure(new IllegalStateException("user has no cloud messaging registration"));
        }

        // A new mobile instance that only contains the changed token.
        Mobile mobile = new Mobile(mobileId, null, null, cloudMessagingToken);

        String updateUrl = urlBuilder.mobileUserPathUrl(user.getId(), mobileId);

        return cloudClient.sendRequest(user.getId(), updateUrl, RestRequest.HttpMethod.PUT, mobile, Mobile.class, cancellationToken);
    }

    /**
     * Sends a mobile with no id to the user's mobile URL, also by PUT. The reply's id is what
     * applyMobileRegistration later stores.
     */
    public final Promise<Mobile> registerMobile(InternalUser user, String deviceId, String androidId, String cloudMessagingToken, CancellationToken cancellationToken) {
        Mobile mobile = new Mobile(null, deviceId, androidId, cloudMessagingToken);

        String registerUrl = urlBuilder.mobileUserUrl(user.getId());

        return cloudClient.sendRequest(user.getId(), registerUrl, RestRequest.HttpMethod.PUT, mobile, Mobile.class, cancellationToken);
    }
    /* #endregion */

    /* #region UserSource implementation */
    @Override
    public List<InternalUser> getUsers() {
        // A null from storage becomes an empty list.
        final List<InternalUser> result = dataContext.getAll("");
        if (result == null)
            return new ArrayList<>();

        return result;
    }

    /**
     * Fetches the token if a provider exists and otherwise uses null, then registers and stores
     * the user.
     */
    @Override
    public Promise<InternalUser> registerUser(InternalUser user, CancellationToken cancellationToken) {
        final String androidId = this.deviceInfo.getAndroidId();
        final String deviceId = this.deviceInfo.getDeviceId();
        Promise<String> cloudToken = this.tokenProvider != null
                ? this.tokenProvider.getTokenAsync()
                : Async.success(null);

        Promise<InternalUser> result = cloudToken.thenCompose(t -> registerForUser(user, deviceId, androidId, cancellationToken, t));

        // Added before returning, so a refreshUsers call made in between waits for it. The finally
        // step removes it whether the registration succeeds or fails.
        pendingLogonTasks.add(result);
        return result.onFinally(() -> removePendingLogon(result));
    }

    public Observable<InternalUser> getUserState() {
        return pendingLogons.asObservable();
    }

    /**
     * Resolves at once when nothing is pending. Otherwise it waits on a copy of the pending set,
     * so registrations started later are not awaited.
     */
    @Override
    public Promise<Void> refreshUsers(CancellationToken cancellationToken) {

        if (pendingLogonTasks.isEmpty()) {
            return Async.success(null);
        }

        Logger.debug(TAG, "A logon process is pending - waiting for it to complete.");

        Promise<Void> result = Async
                .allOf(new ArrayList<>(pendingLogonTasks))
                .toVoid();

        result = result.onFinally(CloudMessagingRegistrar::logWaitingForLogons);

        return result;
    }

    /**
     * Called for each token from the provider stream. A null or empty token is only logged, not
     * rejected. Users are copied first, then each is handled through forEach with a
     * never-cancelled token; the result is false once all are done.
     */
    public final Promise<Boolean> refreshToken(String token) {
        if (token == null || token.isEmpty()) {
            Logger.error(TAG, "token was null or empty. Can not refresh ");
        }

        List<InternalUser> users = new ArrayList<>(this.getUsers());

        CancellationToken cancellationToken = CancellationTokens.NEVER;
        return Async.forEach(users, u -> updateTokenForUser(token, cancellationToken, u)).wrapValue(false);
    }
}
