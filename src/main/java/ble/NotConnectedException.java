/*
 * Signals an operation attempted while the BLE connection is down.
 */
package ble;

public class NotConnectedException extends BleIoException {
    public NotConnectedException() {
    }

    public NotConnectedException(String detailMessage) {
        super(detailMessage);
    }
}
