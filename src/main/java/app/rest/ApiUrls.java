/*
 * Builds the REST endpoint URLs from the configured base URI. Every public URL method starts at
 * apiRootBuilder, which goes through rootBuilder and adds api/v1 plus the client id query.
 * Resource builders for Mobiles, Users, Owners and Direct/LockSync chain on that root. Each URL
 * method then appends its own segments and query parameters before calling toString. Lock ids and
 * protocol data are converted from standard to URL-safe Base64 before use.
 */
package app.rest;

import android.util.Base64;

import app.bootstrap.ClientConfig;

public class ApiUrls {
    /**
     * Sent as the "pv" query parameter by bindUrl, synchronizeUrl and unbindUrl.
     */
    public final String protocolVersion = "2";
    /**
     * Supplies the base URI and the client id, both read again at every build rather than cached
     * here.
     */
    public final ClientConfig config;

    public ApiUrls(ClientConfig config) {
        this.config = config;
    }

    /**
     * Decodes standard Base64 and re-encodes it URL-safe, so "a+b/" comes back as "a-b_". Padding
     * '=' is kept, and input that is not valid Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    public static String normalizeBase64(String base64) {
        return encodeBase64(Base64.decode(base64, Base64.DEFAULT));
    }

    /**
     * URL_SAFE swaps '+' and '/' for '-' and '_', and NO_WRAP keeps the result on one line, as a
     * path segment or query value needs.
     */
    public static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Gives baseUri/api/v1/Users/{userId}/Mobiles.
     */
    public final UrlBuilder mobileUserBuilder(String userId) {
        return userBuilder(userId)
                .appendPath("Mobiles");
    }

    public final UrlBuilder apiRootBuilder() {
        return versionedApiBuilder(true);
    }

    /**
     * The flag only decides whether the client id is added. The path is always baseUri/api/v1.
     */
    public final UrlBuilder versionedApiBuilder(boolean client) {
        return rootBuilder(client)
                .appendPath("api")
                .appendPath("v1");
    }

    /**
     * The "t" query added here still ends up after any path segments appended later, because
     * Uri.Builder keeps the path and the query separately.
     */
    public final UrlBuilder rootBuilder(boolean withClientId) {
        UrlBuilder builder = new UrlBuilder(config.getBaseUri());
         // With no client id in the config, the parameter is omitted even when withClientId is
         // true.
         if (withClientId && config.getClientId() != null) {
           builder.appendQueryParameter("t", config.getClientId());
         }
        return builder;
    }

    public String configUrl() {
        return apiRootBuilder()
                .appendPath("Config")
                .toString();
    }

    public String mobileUserUrl(String userId) {
        return mobileUserBuilder(userId).toString();
    }

    /**
     * notificationId is appended without escaping, unlike the other segments, so it must already
     * be percent-encoded.
     */
    public String notificationCompletedUrl(String mobileId, String notificationId, boolean completed) {
        return mobileBuilder(mobileId)
                .appendPath("Notifications")
                .appendEncodedPath(notificationId)
                .appendQueryParameter("completed", Boolean.toString(completed))
                .toString();
    }

    public String notificationsUrl(String mobileToken) {
        return mobileBuilder(mobileToken)
                .appendPath("Notifications")
                .toString();
    }

    /**
     * Resulting path: baseUri/api/v1/Owners/{ownerId}/PhysicalLocks/$/Bind[/{data}]. protocolData is
     * normalized to URL-safe Base64, and the segment is left out when it is null.
     */
    public String bindUrl(String ownerId, String protocolData, boolean authorizeOwner, boolean forceBind) {
        // appendPath escapes "$", so that segment goes out as %24.
        UrlBuilder builder = physicalLocksBuilder(ownerId)
                .appendPath("$")
                .appendPath("Bind");

        if (protocolData != null) {
            builder.appendPath(normalizeBase64(protocolData));
        }

        return builder
                .appendQueryParameter("authorizeOwner", authorizeOwner ? "true" : "false")
                .appendQueryParameter("force", forceBind ? "true" : "false")
                .appendQueryParameter("pv", protocolVersion)
                .toString();
    }

    public final UrlBuilder directLockSyncBuilder() {
        return apiRootBuilder()
                .appendPath("Direct")
                .appendPath("LockSync");
    }

    /**
     * Path is Direct/LockSync/Synchronize. pv is always sent, and hint only when it is non-null.
     */
    public String synchronizeUrl(String hint) {
        UrlBuilder builder = directLockSyncBuilder()
                .appendPath("Synchronize")
                .appendQueryParameter("pv", protocolVersion);

        if (hint != null) {
            builder = builder.appendQueryParameter("hint", hint);
        }

        return builder.toString();
    }

    public String unbindUrl(String lockId) {
        UrlBuilder builder = directLockSyncBuilder()
                .appendPath("Unbind")
                .appendQueryParameter("pv", protocolVersion);
        if (lockId != null) {
            builder = builder.appendQueryParameter("lockId", normalizeBase64(lockId));
        }
        return builder.toString();
    }

    /**
     * Shared prefix baseUri/api/v1/Mobiles/{mobileId} for the notification, key and lock URLs.
     * appendPath escapes mobileId into a single segment.
     */
    public final UrlBuilder mobileBuilder(String mobileId) {
        UrlBuilder builder = apiRootBuilder();
        builder.appendPath("Mobiles");
        builder.appendPath(mobileId);
        return builder;
    }

    /**
     * lockId must be standard Base64. For example, "a+b/" gives the segment .../Locks/a-b_.
     */
    public final UrlBuilder lockBuilder(String mobileId, String lockId) {
        return mobileBuilder(mobileId)
                .appendPath("Locks")
                .appendPath(normalizeBase64(lockId));
    }

    public final UrlBuilder ownersBuilder() {
        return apiRootBuilder()
                .appendPath("Owners");
    }

    public final UrlBuilder ownerBuilder(String ownerId) {
        return ownersBuilder().appendPath(ownerId);
    }

    public String ttcpUrl() {
        return apiRootBuilder().appendPath("Direct").appendPath("Ttcp").toString();
    }

    /**
     * Chains ownersBuilder and ownerBuilder into baseUri/api/v1/Owners/{ownerId}/PhysicalLocks.
     */
    public final UrlBuilder physicalLocksBuilder(String ownerId) {
          return ownerBuilder(ownerId).appendPath("PhysicalLocks");
    }

    public String rclUrl(String mobileToken, String lockId, Long lastRcl) {
        UrlBuilder builder = lockBuilder(mobileToken, lockId)
                .appendPath("Rcl");

        // A null lastRcl omits the parameter, while 42 gives lastRcl=42.
        if (lastRcl != null) {
            builder = builder.appendQueryParameter("lastRcl", lastRcl.toString());
        }

        return builder.toString();
    }

    public String keysRequestUrl(String mobileToken, int maxProtocolVersion) {
        return mobileBuilder(mobileToken)
                .appendPath("Keys")
                .appendPath("$")
                .appendPath("Request")
                .appendQueryParameter("maxProtocolVersion", Integer.toString(maxProtocolVersion))
                .toString();
    }

    /**
     * path is escaped as one segment, so "a/b" becomes a%2Fb rather than two segments.
     */
    public String mobileUserPathUrl(String userId, String path) {
        return mobileUserBuilder(userId).appendPath(path).toString();
    }

    public String pushPackagesUrl(String mobileId, String lockId) {
        return lockBuilder(mobileId, lockId)
                .appendPath("PushPackages")
                .toString();
    }

    public final UrlBuilder userBuilder(String userId) {
        UrlBuilder builder = apiRootBuilder();
        builder.appendPath("Users");
        builder.appendPath(userId);
        return builder;
    }

    public String userGrantsUrl(String userId, String grantId) {
        return userBuilder(userId)
                .appendPath("UserGrants")
                .appendPath(grantId)
                .toString();
    }

    /**
     * includeOwner=true is added only when requested. false sends no parameter at all.
     */
    public String authUserInfoUrl(boolean withOwnerId) {
        UrlBuilder urlBuilder = apiRootBuilder()
                .appendPath("Auth")
                .appendPath("Auth")
                .appendPath("UserInfo");
        if (withOwnerId) {
            urlBuilder.appendQueryParameter("includeOwner", "true");
        }
        return urlBuilder.toString();
    }
}
