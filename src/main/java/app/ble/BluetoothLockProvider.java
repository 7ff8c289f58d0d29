/*
 * Builds BLE scanners and GATT devices from an Android context.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import ble.BleScannerProvider;
import ble.GattClient;
import ble.GattDevice;
import ble.GattClientImpl;
import ble.ScanFactory;

import java.util.UUID;

public class BluetoothLockProvider implements LockProvider {
    public final Context context;

    public BluetoothLockProvider(Context context) {
        this.context = context;
    }

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed uuid.
     */
    @Override
    public ScanFactory createScanner(String uuid) {
        return new BleScannerProvider(context, UUID.fromString(uuid)).createScanner();
    }

    /**
     * Returns null when the system has no Bluetooth service or no adapter;
     * BleLockConnector.connectLock then reports lock not found. getRemoteDevice throws
     * IllegalArgumentException for an invalid address.
     */
    @Override
    public GattDevice createDevice(String bluetoothAddress) {
        BluetoothManager bluetoothManager = getBluetoothManager();
        if (bluetoothManager == null) {
            return null;
        }
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            return null;
        }
        BluetoothDevice device = adapter.getRemoteDevice(bluetoothAddress);
        return new GattClientImpl(context, new GattClient(bluetoothManager, device));
    }

    public final BluetoothManager getBluetoothManager() {
        return (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
    }
}
