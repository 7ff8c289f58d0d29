/*
 * Declares a single-method listener that receives a BluetoothGatt handle with four integer values.
 */
package app.ble2;

import android.bluetooth.BluetoothGatt;

public interface GattCallback {

  void onGattEvent(BluetoothGatt gatt, int status, int type, int code, int result);
}
