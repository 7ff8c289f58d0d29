/*
 * Adapts one Android GATT characteristic to BleCharacteristic, passing each call straight to the
 * wrapped object, whose value and write type are changed in place.
 */
package ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;

/*
 * Represents a GATT characteristic using {@link BluetoothGattCharacteristic}.
 */
@TargetApi(18)
public class AndroidCharacteristic implements BleCharacteristic {

    public final BluetoothGattCharacteristic characteristic;

    public AndroidCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    @Override
    public void setWriteWithResponse(final boolean writeWithResponse) {
        // True selects the default, acknowledged write type; false selects write without response,
        // which UartGattOperations uses for every TX write.
        characteristic.setWriteType(
                writeWithResponse
                        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    @Override
    public String getUuid() {
        return characteristic.getUuid().toString();
    }

    @Override
    public void setValue(final byte[] value) {
        characteristic.setValue(value);
    }

    @Override
    public byte[] getValue() {
        return characteristic.getValue();
    }
}
