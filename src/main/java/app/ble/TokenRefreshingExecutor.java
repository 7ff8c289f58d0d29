/*
 * Keeps each user's access token in storage and runs that user's requests with it, refreshing the
 * token on an HTTP 401 and retrying once. Requests enter through the authProvider's wrapped
 * executor and reach executeRequestAsync. There they wait for any refresh already running for that
 * user, then executeWithAuth attaches the stored token and handleUnauthorized decides whether to
 * refresh. pendingRefreshes lets concurrent 401s for one user share a single refresh, and
 * retryStates holds a per-user cancellation source that removeUser fires. loadUser is the separate
 * logon path: it fetches user info with a raw token and stores that token under the returned id.
 */
package app.ble;

import android.util.Log;

import app.async.Async;
import app.async.CancellationSource;
import app.async.CancellationToken;
import app.async.CancellationTokens;
import app.async.Promise;
import app.async.TraceException;

import app.rest.ApiUrls;
import app.rest.Interceptors;
import app.rest.RequestInterceptor;
import app.rest.RequestSender;
import app.rest.RestExecutor;
import app.rest.RestRequest;
import app.rest.RestResponse;

import app.storage.Storage;

import app.support.Logger;

import auth.AuthenticationException;

import authorization.AuthHeaders;

import tokens.TokenRefresher;

import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.auth.AuthStorageData;

public class TokenRefreshingExecutor implements UserRepository {
    public static final String LOG_TAG = TokenRefreshingExecutor.class.getSimpleName();

    public final ApiUrls apiUrls;
    public final Storage<AuthStorageData> authStorage;
    public final RestExecutor baseRequest;
    public final RequestSender requestSender;
    public final TokenRefresher tokenRefresher;
    /**
     * Both methods treat a null user id as no authorization, returning the request or the executor
     * unchanged.
     */
    public final AuthProvider authProvider = new AuthProvider() {

        @Override
        public RequestInterceptor authorizationFor(String userId) {
            if (userId == null) {
                return this::passThroughRequest;
            }

            // Every storage access in this class uses the same first key with the user id as the
            // second.
            AuthStorageData authStorageData = getAuthStorage().get("", userId);
            if (authStorageData == null) {
                // Unlike executeWithAuth, a missing token here fails at once with an exception
                // rather than a failed promise.
                throw new IllegalStateException("auth data not found for user");
            }

            // The token read now is the one handed to AuthHeaders. A later refresh stores a new
            // token that this interceptor is not given.
            return AuthHeaders.authorizationFor(authStorageData.getAccessToken());
        }

        public RestRequest passThroughRequest(RestRequest restRequest) {
            return restRequest;
        }

        @Override
        public RestExecutor withAuthorization(RestExecutor executor, String userId) {
            if (userId == null) {
                return executor;
            }

            // Every execute goes through executeRequestAsync, which adds the stored token itself
            // and uses the passed executor as the base.
            return new RestExecutor() {

                @Override
                public RestExecutor withInterceptor(RequestInterceptor requestTransformer) {
                    // Wraps this executor rather than the base one, so added interceptors stay in
                    // front of the token handling.
                    return Interceptors.withAsyncRequestTransform(this, requestTransformer);
                }

                @Override
                public Promise<RestResponse> execute(RestRequest request, CancellationToken cancellationToken) {
                    return TokenRefreshingExecutor.this.executeRequestAsync(executor, userId, request, cancellationToken);
                }
            };
        }
    };

    public TokenRefreshingExecutor(ApiUrls apiUrls, Storage<AuthStorageData> authStorage, RestExecutor baseRequest, RequestSender requestSender, TokenRefresher tokenRefresher) {

        this.apiUrls = apiUrls;
        this.authStorage = authStorage;
        this.baseRequest = baseRequest;
        this.requestSender = requestSender;
        this.tokenRefresher = tokenRefresher;
    }

    /**
     * Refresh in flight per user id. The entry is removed when the refresh settles, and requests
     * that arrive meanwhile wait on it before executing.
     */
    public Map<String, Promise<Boolean>> pendingRefreshes = new HashMap<>();
    /**
     * One cancellation source per user. Cancelling it in removeUser aborts every in-flight request
     * for that user.
     */
    public Map<String, CancellationSource> retryStates = new HashMap<>();

    private void clearPendingRefresh(String userId) {
        pendingRefreshes.remove(userId);
    }

    private Promise<RestResponse> retryWithToken(RestResponse unauthorizedResponse, String userId, RestExecutor baseRequest, RestRequest request, CancellationToken cancellationToken, Boolean success) {
        // A refresh that produced no token hands back the original 401 response instead of
        // failing.
        if (!success) {
            return Async.success(unauthorizedResponse);
        }

        // Reads the token the refresh just stored. This retry gets no further 401 handling, so a
        // second 401 is returned to the caller as is.
        AuthStorageData authStorageData = getAuthStorage().get("", userId);
        return AuthHeaders
                .withAuthorization(baseRequest, authStorageData.getAccessToken())
                .execute(request, cancellationToken);
    }

    private Promise<RestResponse> handleUnauthorized(String userId, CancellationToken token, RestExecutor baseRequest, RestRequest request, CancellationToken cancellationToken, RestResponse result) {

        Promise<Boolean> refreshTokenPromise;

        // Only a 401 triggers a refresh. Any other status, and any status when no refresher
        // exists, is returned unchanged.
        boolean unauthorized = result.getStatusCode() == 401;
        if (!unauthorized || tokenRefresher == null)
        {
            return Async.success(result);
        }

        // For example, if three requests for one user get 401 at once, the first starts a refresh
        // and stores it here. The other two find that refresh and wait on it, and all three retry
        // with the same new token.
        refreshTokenPromise = pendingRefreshes.get(userId);
        if (refreshTokenPromise == null) {
            Logger.debug(LOG_TAG, "executeRequestAsync: Request failed with HTTP 401. Trying to refresh the authentication token.");

            // The refresh runs with the starting request's effective token, so cancelling that
            // request or removing the user also cancels the shared refresh.
            refreshTokenPromise = refreshTokenAsync(userId, token);
            // The entry is stored before onFinally is attached, so a refresh that has already
            // finished is still removed rather than left behind.
            pendingRefreshes.put(userId, refreshTokenPromise);

            refreshTokenPromise = refreshTokenPromise.onFinally(() -> clearPendingRefresh(userId));
        } else {
            Logger.debug(LOG_TAG, "executeRequestAsync: Request failed with HTTP 401. Waiting for pending token refresh to complete.");
        }

        return refreshTokenPromise.thenCompose(success -> retryWithToken(result, userId, baseRequest, request, cancellationToken, success));
    }

    public final Promise<RestResponse> executeRequestAsync(RestExecutor baseRequest, String userId, RestRequest request, CancellationToken cancellationToken) {

        // Wait until a pending token refresh for the user has completed (even if it has failed).
        Promise<?> pendingRefresh = pendingRefreshes.get(userId);
        // recoverValue turns a failed refresh into a normal completion, so the request still runs
        // afterwards and uses whatever token is stored by then.
        Promise<?> shouldExecute = pendingRefresh == null
                ? Async.completedVoid()
                : pendingRefresh.recoverValue(throwable -> null);

        if (pendingRefresh != null) {
            Logger.debug(LOG_TAG, "executeRequestAsync: Waiting for a pending token refresh before executing the request.");
        }

        return shouldExecute.thenCompose(previousResult -> executeWithAuth(userId, cancellationToken, baseRequest, request, previousResult));
    }
    public AuthProvider getAuthProvider() {
        return authProvider;
    }

    private RequestSender getRequestSender() {
        return requestSender;
    }

    private Storage<AuthStorageData> getAuthStorage() {
        return authStorage;
    }

    /**
     * Resolves true only when a new token was stored. A failed refresh resolves false instead of
     * failing.
     */
    public final Promise<Boolean> refreshTokenAsync(String userId, CancellationToken cancellationToken) {

        return Async.flatten(() -> refreshToken(userId, cancellationToken))
                .map(t -> storeRefreshedToken(userId, t))
                .recoverValue(ex -> onRefreshFailed(userId, ex));
    }

    private Promise<String> refreshToken(String userId, CancellationToken cancellationToken) {

        if (tokenRefresher == null) {
            // With no refresher there is nothing to refresh, and the null result maps to false.
            return Async.success(null);
        }

        return tokenRefresher.refresh(userId, cancellationToken);
    }

    private Boolean storeRefreshedToken(String userId, String token) {
        if (token == null) {
            return false;
        }

        getAuthStorage().put("", userId, new AuthStorageData(token));
        return true;
    }

    private Boolean onRefreshFailed(String userId, TraceException ex) {

        Exception rootException = ex.getRootException();
        Logger.errorWithThrowable(LOG_TAG, "Token refresh failed.", rootException);
        // Only this specific authentication error code removes the stored token and clears the
        // refresher's state for the user. Other errors, such as network failures, keep both for
        // the next attempt.
        if (rootException instanceof AuthenticationException && ((AuthenticationException) rootException).getErrorCode().equals("AuthenticationErrorCodes.TokenRefreshFailed")) {
            getAuthStorage().remove("", userId);
            // tokenRefresher is non-null here, because without one refreshToken succeeds with null
            // and never fails.
            tokenRefresher.clear(userId);
        }

        return false;
    }

    @Override
    public Promise<InternalUser> loadUser(String accessToken, CancellationToken cancellationToken) {

        // A null token is rejected synchronously with an exception rather than a failed promise.
        if (accessToken == null) { throw new IllegalArgumentException(); }

        // The raw given token is used because no user id is known yet to look up stored auth data.
        RestExecutor userBaseRequest = AuthHeaders
                .withAuthorization(baseRequest, accessToken);

        return Async.flatten(() -> fetchUser(userBaseRequest, cancellationToken))
                .map(user -> saveUser(accessToken, user));
    }

    private Promise<InternalUser> fetchUser(RestExecutor userBaseRequest, CancellationToken cancellationToken) {
        String apiUrl = apiUrls.authUserInfoUrl(false);

        return getRequestSender()
                .<Void, InternalUser>send(userBaseRequest, apiUrl, RestRequest.HttpMethod.POST, null, InternalUser.class, cancellationToken)
                .recoverValue(this::logAndRethrow);
    }

    private InternalUser logAndRethrow(TraceException ex) throws TraceException {
        Log.e(LOG_TAG, "Failed to authenticateAsync", ex);
        throw ex;
    }

    private InternalUser saveUser(String accessToken, InternalUser user) {
        // The token is stored under the user's id only after a valid user is returned, so a failed
        // logon stores nothing.
        if (user == null || user.getId() == null) {
            throw new RuntimeException("no user returned");
        }

        getAuthStorage().put("", user.getId(), new AuthStorageData(accessToken));

        return user;
    }

    @Override
    public boolean removeUser(String userId) {
        // Cancelling first aborts every in-flight request and refresh using this user's source.
        // Dropping the source lets the next request create a fresh one.
        CancellationSource retrySource = retryStates.get(userId);
        if (retrySource != null) {
            retrySource.cancel();
            retryStates.remove(userId);
        }

        AuthStorageData authStorageData = getAuthStorage().get("", userId);
        if (authStorageData == null) {
            // Returns false when no token was stored, but any pending requests have already been
            // cancelled above.
            return false;
        }

        getAuthStorage().remove("", userId);
        return true;
    }

    private Promise<RestResponse> executeWithAuth(String userId, CancellationToken cancellationToken, RestExecutor baseRequest, RestRequest request, Object shouldExecute) {
        // The token is read when the request is sent, after any pending refresh has settled.
        AuthStorageData authStorageData = getAuthStorage().get("", userId);

        if (authStorageData == null) {
            return Async.failure(new RuntimeException("User authentication is unknown."));
        }

        // The source is created lazily and shared by all of this user's requests until removeUser
        // cancels and drops it.
        CancellationSource retrySource = retryStates.get(userId);
        if (retrySource == null) {
            retrySource = new CancellationSource();
            retryStates.put(userId, retrySource);
        }

        CancellationToken retryToken = retrySource.getToken();

        // The combined token fires when either the caller's token or the user's source is
        // cancelled.
        CancellationToken effectiveToken = cancellationToken != null
                ? CancellationTokens.combine(cancellationToken, retryToken)
                : retryToken;

        // The unauthorized baseRequest, not the authorized executor, is passed on, so a retry
        // starts from the base and adds only the refreshed token.
        return Async.call(() -> buildAuthedRequest(baseRequest, authStorageData))
                .thenCompose(authBaseRequest -> applyRequest(request, effectiveToken, authBaseRequest))
                .thenCompose(result -> handleUnauthorized(userId, effectiveToken, baseRequest, request, effectiveToken, result));
    }

    private static RestExecutor buildAuthedRequest(RestExecutor baseRequest, AuthStorageData authStorageData) {
        return AuthHeaders
                .withAuthorization(baseRequest, authStorageData.getAccessToken());
    }

    private static Promise<RestResponse> applyRequest(RestRequest request, CancellationToken effectiveToken, RestExecutor authBaseRequest) {
        return authBaseRequest.execute(request, effectiveToken);
    }
}
