/*
 * Connection-level contract: connect and write with cancellation tokens, the largest write size,
 * disconnect, and streams of disconnects and notification bytes.
 */
package ble;

import app.async.CancellationToken;
import app.async.Promise;

import functional.Observable;

/**
 * Connection-level GATT operations.
 */
public interface GattOperations {

    Promise<Void> connect(CancellationToken cToken);
    int getMaxWriteSize();
    Promise<Void> writeCharacteristic(byte[] data, CancellationToken cToken);
    Promise<Void> disconnect();
    Observable<Void> observeDisconnects();
    Observable<byte[]> observeNotifications();
}
