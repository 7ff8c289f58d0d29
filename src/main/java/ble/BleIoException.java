/*
 * Checked IOException subtype for Bluetooth Low Energy failures, built with or without a message.
 */
package ble;

import java.io.IOException;

/**
 * BLE-related IO error.
 */
public class BleIoException extends IOException {

    public BleIoException() {
    }

    public BleIoException(String message) {
        super(message);
    }
}
