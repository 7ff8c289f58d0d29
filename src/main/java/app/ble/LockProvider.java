/*
 * Supplies BLE scanners for a service UUID and GATT devices for an address.
 */
package app.ble;

import ble.GattDevice;
import ble.ScanFactory;

public interface LockProvider {
    ScanFactory createScanner(String uuid);
    GattDevice createDevice(String address);
}
