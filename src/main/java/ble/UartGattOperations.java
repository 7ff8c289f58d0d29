/*
 * Runs a serial-style link over a GattDevice: connect builds the link step by step and stores the
 * negotiated MTU and the TX and RX characteristics, writes go to TX without response, and RX
 * changes come out as byte arrays. The connected flag gates writes and MTU handling; it is set
 * only after the whole connect chain succeeds and cleared when disconnect finishes. A failed
 * connect clears the characteristics and disconnects before passing the original error on.
 */
package ble;

import app.async.Async;
import app.async.CancellationToken;
import app.async.Promise;
import app.async.TraceException;

import app.support.Logger;
import app.support.TransformingObservable;
import app.support.ValueHolder;

import functional.Observable;
import functional.Subscription;

import java.io.IOException;
import java.util.Map;

/*
 * Implementation of {@link GattOperations} over a UART-like BLE connection:
 * a BLE service which contains a TX and an RX characteristic.
 * Data is written to the TX characteristic; notifications of the RX characteristic are received.
 *
 * The class is not thread-safe. So, synchronization has to be handled by the users of the class.
 */
public class UartGattOperations implements GattOperations {
    public static final String TAG = UartGattOperations.class.getSimpleName();

    public final Observable<Void> disconnects;
    public final Observable<byte[]> notifications;
    public final GattDevice gatt;
    public final String serviceUuid;
    public final String txUuid;
    public final String rxUuid;

    /**
     * MTU subscription opened by each connect and closed by disconnect or by the next connect, so
     * at most one is held.
     */
    public Subscription mtuSubscription = null;

    public boolean connected = false;

    /**
     * Set by the MTU step of connect and not reset by disconnect.
     */
    public int mtu = 0;

    public BleService service;
    public BleCharacteristic txCharacteristic;
    public BleCharacteristic rxCharacteristic;

    public UartGattOperations(
            final GattDevice gatt,
            final String serviceUuid,
            final String txUuid,
            final String rxUuid) {
        this.gatt = gatt;
        this.serviceUuid = serviceUuid;
        this.txUuid = txUuid;
        this.rxUuid = rxUuid;

        disconnects = gatt.observeDisconnects();

        // Only values of the RX characteristic are forwarded
        notifications = new TransformingObservable<>(
                gatt.observeCharacteristics(),
                w -> valueIfMatches(rxUuid, w));
    }

    @Override
    public Observable<Void> observeDisconnects() {
        return disconnects;
    }

    @Override
    public Promise<Void> connect(final CancellationToken ct) {

        // Only a completed connect blocks another; after a failed connect or a finished disconnect
        // the same object can connect again.
        if (connected) {
            return Async.failure(new IllegalStateException("already connected"));
        }

        service = null;
        txCharacteristic = null;
        rxCharacteristic = null;

        if (mtuSubscription != null) {
            mtuSubscription.close();
            mtuSubscription = null;
        }

        // Subscribed before the connect chain so changes during setup are seen; onMtuChanged
        // ignores them until connected is true.
        mtuSubscription = gatt.observeMtu().subscribe(this::onMtuChanged);

        // The order matters. The link is connected before the MTU request, and the MTU is stored
        // and the services discovered before the service lookup. Characteristics must exist before
        // notifications are enabled, and connected is set only at the end. Any failure, including
        // cancellation through ct, goes to cleanupAfterFailure.
        return
                Async.flatten(
                        this::connectGatt
                )

                        .thenCompose(
                                ignored -> requestMtu(null)

                        )

                        .thenCompose(
                                this::storeMtu
                        )

                        .thenCompose(
                                ignored -> findService(null)
                        )

                        .thenCompose(
                                this::selectCharacteristics
                        )

                        .map(
                                ignored -> markConnected(null)
                        )

                        .cancelOn(ct, true)

                        .recover(
                                this::cleanupAfterFailure
                        );
    }

    @Override
    public Promise<Void> disconnect() {

        if (mtuSubscription != null) {
            mtuSubscription.close();
            mtuSubscription = null;
        }

        return gatt.disconnect()

                .onFinally(
                        this::markDisconnected
                );
    }

    @Override
    public Promise<Void> writeCharacteristic(final byte[] value, final CancellationToken ct) {

        // txCharacteristic is set only by a successful connect, so this check also keeps the write
        // below from touching a null field.
        if (!connected) {
            return Async.failure(new NotConnectedException("not connected"));
        }

        // Value and write type are set on the shared TX object just before the write, so calls
        // must not overlap.
        txCharacteristic.setValue(value);
        txCharacteristic.setWriteWithResponse(false);

        return gatt.writeCharacteristic(txCharacteristic)
                .cancelOn(ct, true);
    }

    @Override
    public Observable<byte[]> observeNotifications() {
        return notifications;
    }

    @Override
    public int getMaxWriteSize() {
        // Subtracts the 3-byte ATT write header from the MTU; with the 80 requested in connect and
        // granted, a write may carry 77 bytes.
        return mtu - 3;
    }

    /**
     * Used as a recovery value, so a failed disconnect during cleanup only logs and lets cleanup
     * go on.
     */
    public static Void logCloseError(TraceException ex) {
        Logger.info(TAG, "Couldn't close BLE connection.");
        return null;
    }

    // see cleanupAfterFailure
    public static void throwError(TraceException ex) throws TraceException {
        throw ex;
    }

    /**
     * Drops the service and characteristics, closes the MTU subscription and clears connected
     * through disconnect, then rethrows the error that ended connect, so the caller sees that
     * failure rather than one from disconnect.
     */
    private Promise<Void> cleanupAfterFailure(final TraceException error) {

        service = null;
        txCharacteristic = null;
        rxCharacteristic = null;

        // We ignore exceptions thrown by disconnect(), because we can't do anything about them anyway.
        return disconnect()
                .recoverValue(UartGattOperations::logCloseError)
                .onFinally(() -> throwError(error));
    }

    private Promise<Void> connectGatt() {
        return gatt.connect();
    }

    private Promise<Integer> requestMtu(final Void ignored) {
        // Requests an 80-byte MTU; the value the peer grants, which may differ, is what storeMtu
        // keeps.
        return gatt.requestMtu(80);
    }

    private Promise<Void> storeMtu(final Integer value) {

        // Stores the value requestMtu resolved with before discovering the services.
        mtu = value;

        return gatt.discoverServices();
    }

    private Promise<Map<String, BleCharacteristic>> findService(final Void ignored) throws IOException {

        final BleService service = gatt.findService(serviceUuid);

        // The service is known only after the discovery started in storeMtu; a missing service
        // fails connect with IOException, which leads to cleanup.
        if (service == null) {
            throw new IOException("Couldn't find BT service.");
        }

        this.service = service;

        // TX and RX are looked up together; selectCharacteristics then requires both keys in the
        // returned map.
        return service.discoverCharacteristics(new String[]{txUuid, rxUuid});
    }

    private Promise<Void> selectCharacteristics(final Map<String, BleCharacteristic> characteristics) throws IOException {

        if (!characteristics.containsKey(txUuid)) {
            throw new IOException("Couldn't find TX characteristic.");
        }

        if (!characteristics.containsKey(rxUuid)) {
            throw new IOException("Couldn't find RX characteristic.");
        }

        // Both fields are set only after both checks pass, so a partly found pair never leaves one
        // of them set.
        rxCharacteristic = characteristics.get(rxUuid);
        txCharacteristic = characteristics.get(txUuid);

        // Notifications are enabled on RX so its changes reach the notifications stream.
        return gatt.enableNotifications(rxCharacteristic);
    }

    private Void markConnected(final Void ignored) {

        // Reached only if every earlier step succeeded; it is the last step before the
        // cancellation and recovery wrappers.
        connected = true;

        return null;
    }

    private void markDisconnected() {
        // Runs whether the GATT disconnect succeeds or fails, so the object can be connected
        // again.
        connected = false;
    }

    public static ValueHolder<byte[]> valueIfMatches(final String uuid,
                                                     final BleCharacteristic characteristic) {

        // A null result drops the item from the notifications stream; only a characteristic whose
        // UUID string equals rxUuid passes, and with AndroidCharacteristic that string is the
        // lowercase form from UUID.toString.
        if (characteristic == null) {
            return null;
        }

        if (!uuid.equals(characteristic.getUuid())) {
            return null;
        }

        return new ValueHolder<>(characteristic.getValue());
    }

    private void onMtuChanged(final Integer newMtu) {

        // Changes before connect completes, including those during setup, are ignored.
        if (!connected)
            return;

        // Only increases are logged; the stored mtu, and so getMaxWriteSize, stays unchanged
        // either way.
        if (newMtu >= mtu) {
            if (newMtu > mtu) {
                Logger.info(TAG, "MTU unexpectedly increased from " + mtu + " to " + newMtu + ". Ignoring.");
            }
        }
    }
}
