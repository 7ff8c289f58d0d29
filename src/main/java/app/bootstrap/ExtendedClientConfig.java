package app.bootstrap;

/**
 * Adds the lock's BLE service UUID, which the BLE lock scanner and connector receive.
 */
public interface ExtendedClientConfig extends ClientConfig
{
    String getBleServiceUuid();
}
