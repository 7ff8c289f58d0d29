/*
 * Adapts a GattWrapper, which speaks in raw Android GATT types, to the GattDevice interface.
 * Connection, MTU, discovery and write calls pass through to the wrapper, while connection-state
 * and characteristic streams are re-emitted as disconnect events and AndroidCharacteristic
 * wrappers. findService reads the services the wrapper's BluetoothGatt already knows, so
 * discoverServices has to finish first, and enableNotifications turns notifications on both
 * locally and on the peer.
 */
package ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import app.async.Async;
import app.async.Promise;

import app.support.TransformingObservable;
import app.support.ValueHolder;

import functional.Observable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@TargetApi(18)
public class GattClientImpl implements GattDevice {
    /**
     * Descriptor on the peer into which enableNotifications writes the notification-enable value.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final Context context;
    public final GattWrapper gatt;

    public final Observable<Void> disconnects;
    public final Observable<BleCharacteristic> characteristics;

    public GattClientImpl(
            final Context context,
            final GattWrapper gatt) {
        this.context = context;
        this.gatt = gatt;

        // Both streams are built once here and shared by every subscriber, so repeated observe
        // calls return the same objects.
        disconnects = new TransformingObservable<>(
                gatt.observeConnectionState(),
                GattClientImpl::filterDisconnect);

        characteristics = new TransformingObservable<>(
                gatt.observeCharacteristics(),
                GattClientImpl::wrapCharacteristic);
    }

    // Every connection state other than "connected" is emitted as a disconnect.
    public static ValueHolder<Void> filterDisconnect(final Integer state) {

        // Returning null drops the value, as for STATE_CONNECTED; the empty holder carries no
        // data, only the fact of the event.
        return state == BluetoothGatt.STATE_CONNECTED
                ? null
                : new ValueHolder<>();
    }

    public static ValueHolder<BleCharacteristic> wrapCharacteristic(final BluetoothGattCharacteristic raw) {
        return new ValueHolder<>(new AndroidCharacteristic(raw));
    }

    @Override
    public Promise<Void> disconnect() {
        return gatt.disconnect();
    }

    @Override
    public Promise<Integer> requestMtu(final int payloadSize) {
        return gatt.requestMtu(payloadSize);
    }

    @Override
    public Observable<BleCharacteristic> observeCharacteristics() {
        return characteristics;
    }

    @Override
    public Observable<Void> observeDisconnects() {
        return disconnects;
    }

    @Override
    public Promise<Void> discoverServices() {
        return gatt.discoverServices();
    }

    @Override
    public Promise<Void> connect() {
        return gatt.connect(context);
    }

    @Override
    public Observable<Integer> observeMtu() {
        return gatt.observeMtu();
    }

    @Override
    public Promise<Void> writeCharacteristic(final BleCharacteristic bleCharacteristic) {
        // The cast only succeeds for characteristics this class created, through findService or
        // observeCharacteristics; any other implementation throws ClassCastException before a
        // write starts.
        return gatt.writeCharacteristic(((AndroidCharacteristic) bleCharacteristic).getCharacteristic());
    }

    @Override
    public BleService findService(final String uuid) {

        // Reads the services the platform cached after discovery; UUID.fromString throws
        // IllegalArgumentException for malformed text.
        final BluetoothGattService service = gatt.getGatt().getService(UUID.fromString(uuid));

        if (service == null) {
            return null;
        }

        return new BleService() {

            // Resolves with null rather than failing when the service lacks the characteristic, so
            // a missing UUID is skipped later instead of ending the chain.
            public Promise<BleCharacteristic> lookupCharacteristic(final String uuid) {

                final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));

                if (characteristic == null) {
                    return Async.success(null);
                }

                return Async.success(new AndroidCharacteristic(characteristic));
            }

            @Override
            public Promise<Map<String, BleCharacteristic>> discoverCharacteristics(final String[] uuids) {

                // Starts from an already resolved promise and appends one lookup per UUID, so
                // lookups run one after another in array order and all write into the same map; an
                // empty array resolves at once with an empty map.
                Promise<Void> promise = Async.success(null);

                final Map<String, BleCharacteristic> result = new HashMap<>();

                for (final String uuid : uuids) {

                    promise = promise

                            .thenCompose(
                                    ignored -> attachCharacteristic(uuid, result, null));
                }

                // The map holds only the UUIDs that were found. For example with {tx, rx} where
                // only tx exists, the result has one entry keyed by tx, and the caller has to
                // notice that rx is absent.
                return promise
                        .map(ignored -> resultOf(result, null));
            }

            private Promise<Void> attachCharacteristic(
                    final String uuid,
                    final Map<String, BleCharacteristic> result,
                    final Void ignored) {

                return lookupCharacteristic(uuid)

                        .map(characteristic -> storeCharacteristic(result, uuid, characteristic));
            }

            public Map<String, BleCharacteristic> resultOf(
                    final Map<String, BleCharacteristic> result,
                    final Void ignored) {

                return result;
            }

            public Void storeCharacteristic(
                    final Map<String, BleCharacteristic> result,
                    final String uuid,
                    final BleCharacteristic characteristic) {

                if (characteristic != null) {
                    // A UUID listed twice ends up as one entry under the same key.
                    result.put(uuid, characteristic);
                }

                return null;
            }
        };
    }

    @Override
    public Promise<Void> enableNotifications(final BleCharacteristic rxCharacteristic) {

        // The cast and every later step sit inside try, so a wrong characteristic type or a
        // missing descriptor comes back as a failed promise instead of a thrown exception.
        try {
            final BluetoothGattCharacteristic characteristic = ((AndroidCharacteristic) rxCharacteristic).getCharacteristic();

            // Uses the client configuration descriptor. Without one, setValue throws here and the
            // promise fails.
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);

            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            // Local registration lets the platform deliver this characteristic's notifications;
            // the descriptor write then asks the peer to send them, and its promise is the result.
            gatt.getGatt().setCharacteristicNotification(characteristic, true);

            return gatt.writeDescriptor(descriptor);

        } catch (final Exception ex) {
            return Async.failure(ex);
        }
    }
}
