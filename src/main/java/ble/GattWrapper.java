/*
 * Declares promise and observable based operations over Android's BluetoothGatt: connect,
 * discovery, MTU exchange, characteristic and descriptor writes, disconnect, plus streams of MTU,
 * connection state and changed characteristics. getGatt exposes the underlying object for service
 * lookup and notification registration.
 */
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import app.async.Promise;

import functional.Observable;

/**
 * Promise and observable wrapper over Android's BluetoothGatt. GattClientImpl adapts its raw
 * Android types.
 */
public interface GattWrapper {

    Promise<Void> connect(final Context context);

    Promise<Void> writeCharacteristic(final BluetoothGattCharacteristic characteristic);

    Promise<Void> writeDescriptor(final BluetoothGattDescriptor descriptor);

    BluetoothGatt getGatt();

    Observable<Integer> observeMtu();

    Observable<Integer> observeConnectionState();

    Observable<BluetoothGattCharacteristic> observeCharacteristics();

    Promise<Integer> requestMtu(final int payloadSize);

    Promise<Void> disconnect();

    Promise<Void> discoverServices();
}
