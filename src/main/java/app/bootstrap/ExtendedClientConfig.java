package app.bootstrap;

/**
 * Adds the redirect URI, which the BLE lock scanner and connector receive.
 */
public interface ExtendedClientConfig extends ClientConfig
{
    String getRedirectUri();
}
