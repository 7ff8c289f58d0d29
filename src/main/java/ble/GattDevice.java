/*
 * Contract for one BLE device: promises for connect, service discovery, MTU requests, enabling
 * notifications, writes and disconnect, plus observables of characteristic changes, MTU changes
 * and disconnects.
 */
package ble;

import app.async.Promise;

import functional.Observable;

/**
 * Promise-based GATT operations used by UartGattOperations, expressed through the BleService and
 * BleCharacteristic abstractions.
 */
public interface GattDevice {

    Promise<Void> disconnect();

    /**
     * The promise resolves with the Integer MTU, which UartGattOperations stores.
     */
    Promise<Integer> requestMtu(int payloadSize);

    Observable<BleCharacteristic> observeCharacteristics();

    Observable<Void> observeDisconnects();

    Promise<Void> discoverServices();

    Promise<Void> connect();

    Observable<Integer> observeMtu();

    Promise<Void> writeCharacteristic(final BleCharacteristic characteristic);

    BleService findService(String uuid);

    Promise<Void> enableNotifications(final BleCharacteristic rxCharacteristic);
}
