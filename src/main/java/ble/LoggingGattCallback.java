/*
 * Wraps another BluetoothGattCallback to trace GATT events. Each overridden callback writes one
 * debug line under the given tag, prefixed "gattCallback.", that names the event and its
 * arguments, and then calls the same method on the delegate with the arguments unchanged. Logging
 * always comes before delegation, so the log shows an event even if the delegate then throws. Byte
 * arrays are printed with Arrays.toString, and characteristics and descriptors are identified by
 * UUID.
 */
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import app.support.Logger;

import java.util.Arrays;

/**
 * Logs every GATT callback at debug level, then hands it on to the delegate unchanged.
 */
public class LoggingGattCallback extends BluetoothGattCallback {

    /**
     * Logger.debug receives this tag for every line.
     */
    private final String tag;
    /**
     * The delegate receives each callback after it is logged. It is not checked for null, so a
     * null delegate makes every callback throw right after logging.
     */
    private final BluetoothGattCallback delegate;

    public LoggingGattCallback(String tag, BluetoothGattCallback delegate) {
        this.tag = tag;
        this.delegate = delegate;
    }

    /**
     * For example, onMtuChanged with mtu 185 and status 0 logs "gattCallback.onMtuChanged mtu=185
     * status=0".
     */
    private void log(String message) {
        Logger.debug(tag, "gattCallback." + message);
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        log("onPhyUpdate txPhy=" + txPhy + " rxPhy=" + rxPhy + " status=" + status);
        delegate.onPhyUpdate(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        log("onPhyRead txPhy=" + txPhy + " rxPhy=" + rxPhy + " status=" + status);
        delegate.onPhyRead(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        log("onConnectionStateChange status=" + status + " newState=" + newState);
        delegate.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        log("onServicesDiscovered status=" + status);
        delegate.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only the UUID and status are logged, because this overload receives no separate value.
        log("onCharacteristicRead " + characteristic.getUuid() + " status=" + status);
        delegate.onCharacteristicRead(gatt, characteristic, status);
    }

    /**
     * Both this overload, which gets the value as a separate array, and the older one are logged
     * and forwarded, whichever one the platform invokes.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        log("onCharacteristicRead " + characteristic.getUuid() + " value=" + Arrays.toString(value) + " status=" + status);
        delegate.onCharacteristicRead(gatt, characteristic, value, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        log("onCharacteristicWrite " + characteristic.getUuid() + " status=" + status);
        delegate.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // No array is passed to this older overload, so the value is read from the characteristic
        // itself as it stands at the moment of the callback.
        log("onCharacteristicChanged " + characteristic.getUuid() + " value=" + Arrays.toString(characteristic.getValue()));
        delegate.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        log("onCharacteristicChanged " + characteristic.getUuid() + " value=" + Arrays.toString(value));
        delegate.onCharacteristicChanged(gatt, characteristic, value);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        log("onDescriptorRead " + descriptor.getUuid() + " status=" + status);
        delegate.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
        // Here the status comes before the value, which matches the platform's parameter order for
        // this overload.
        log("onDescriptorRead " + descriptor.getUuid() + " status=" + status + " value=" + Arrays.toString(value));
        delegate.onDescriptorRead(gatt, descriptor, status, value);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        log("onDescriptorWrite " + descriptor.getUuid() + " status=" + status);
        delegate.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        log("onReliableWriteCompleted status=" + status);
        delegate.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        log("onReadRemoteRssi rssi=" + rssi + " status=" + status);
        delegate.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The MTU and status are forwarded exactly as reported; this wrapper does not interpret
        // failure statuses.
        log("onMtuChanged mtu=" + mtu + " status=" + status);
        delegate.onMtuChanged(gatt, mtu, status);
    }

    /**
     * This callback carries no status or value, so only the event name is logged.
     */
    @Override
    public void onServiceChanged(BluetoothGatt gatt) {
        log("onServiceChanged");
        delegate.onServiceChanged(gatt);
    }
}
