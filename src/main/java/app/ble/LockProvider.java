package app.ble;

import ble.GattClient2;
import ble.ScanFactory;

/**
 * createDevice may return null, and BleLockConnector treats that as "lock not found".
 */
public interface LockProvider {
    ScanFactory createScanner(String uuid);
    GattClient2 createDevice(String address);
}
