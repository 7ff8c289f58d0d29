/*
 * Carries a bundle of client settings: a reference time, two client version thresholds, an
 * authorization server string, and nested settings for Google auth, Auth0 and a premium preview.
 * Values are set only through the full constructor and read back through getters. The no-argument
 * constructor leaves object fields null and both int fields zero.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;

public class Config implements Serializable {
    /**
     * Leaves every field at its default, so any reader of such an instance must expect nulls and
     * zero versions.
     */
    public Config(){}
    public Config(Date now, int oldestSupportedClientVersion, int warnClientsBeforeVersion, String authorizationServer, GoogleAuthConfig googleAuthConfig, Auth0Config auth0Config, PremiumPreviewConfig premiumPreview){
        this.now = now;
        this.oldestSupportedClientVersion = oldestSupportedClientVersion;
        this.warnClientsBeforeVersion = warnClientsBeforeVersion;
        this.authorizationServer = authorizationServer;
        this.googleAuthConfig = googleAuthConfig;
        this.auth0Config = auth0Config;
        this.premiumPreview = premiumPreview;
    }

    private Date now;
    /**
     * Plain int, so an unset value reads as 0 rather than null.
     */
    private int oldestSupportedClientVersion;
    private int warnClientsBeforeVersion;
    private String authorizationServer;
    private GoogleAuthConfig googleAuthConfig;
    private Auth0Config auth0Config;
    private PremiumPreviewConfig premiumPreview;

    public Auth0Config getAuth0Config() {
        return auth0Config;
    }
    public String getAuthorizationServer() {
        return authorizationServer;
    }
    public GoogleAuthConfig getGoogleAuthConfig() {
        return googleAuthConfig;
    }
    public Date getNow() {
        return now;
    }
    public int getOldestSupportedClientVersion() {
        return oldestSupportedClientVersion;
    }
    public int getWarnClientsBeforeVersion() {
        return warnClientsBeforeVersion;
    }

    /**
     * Pair of a log entry count and a cutoff date, fixed once built; the no-argument constructor
     * leaves them at 0 and null.
     */
    public static class PremiumPreviewConfig {
        public PremiumPreviewConfig() {}
        public PremiumPreviewConfig(int basicAccountNumberOfLogEntries, Date freeBefore) {
            this.basicAccountNumberOfLogEntries = basicAccountNumberOfLogEntries;
            this.freeBefore = freeBefore;
        }
        private int basicAccountNumberOfLogEntries;
        private Date freeBefore;
        public int getBasicAccountNumberOfLogEntries() {
            return basicAccountNumberOfLogEntries;
        }
        public Date getFreeBefore() {
            return freeBefore;
        }
    }
}
