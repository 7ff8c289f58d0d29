package net.dalsalix.mc.model.auth;

/**
 * The stored access token of one user.
 */
public class AuthStorageData {
    private String accessToken;

    public AuthStorageData(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
