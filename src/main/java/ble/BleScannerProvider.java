/*
 * Builds the Android scanner for one service UUID from the platform Bluetooth service.
 */
package ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.UUID;

public class BleScannerProvider {

    public final Context context;
    public final UUID serviceUuid;

    public BleScannerProvider(Context appContext, UUID serviceUuid) {
        this.context = appContext;
        this.serviceUuid = serviceUuid;
    }

    public ScanFactory createScanner() {

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        // Null when the device offers no Bluetooth system service, so callers must check the
        // result.
        return bluetoothManager != null
                ? new AndroidBleScanner(context, bluetoothManager, serviceUuid)
                : null;
    }
}
