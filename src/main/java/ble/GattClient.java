/*
 * Wraps one Android BluetoothGatt connection so each asynchronous GATT request returns a promise.
 * runOperation parks a Deferred in a per-kind PendingCall slot before calling the platform. The
 * BluetoothGattCallback then moves onto the scheduler captured at connect time and settles
 * whatever Deferred sits in the matching slot. Connection-state events complete the connect and
 * disconnect slots, fail the other pending slots when the link drops, and are republished to
 * subscribers alongside MTU and characteristic-change events. connect first waits for an in-flight
 * disconnect to settle, and disconnect closes the GATT handle once it finishes.
 */
package ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;

import app.async.Async;
import app.async.Deferred;
import app.async.Promise;
import app.async.Scheduler;
import app.async.TraceException;
import app.async2.AsyncScheduler;
import app.support.Logger;
import app.support.Publisher;

import functional.Observable;
import functional.ThrowingFunction;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

@TargetApi(18)
public class GattClient implements GattWrapper {

    /**
     * When true, connectGatt wraps the callback in a LoggingGattCallback and each platform call is
     * logged; it is a mutable static, so it affects every instance.
     */
    private static boolean DEBUG = false;
    private static final String TAG = GattClient.class.getSimpleName();

    // services
    private final BluetoothDevice device;
    private final BluetoothManager bluetoothManager;
    /**
     * Set right after connectGatt returns. When no connection callback has arrived, disconnect
     * uses it to keep at least 1000 ms between connect and close.
     */
    private long connectStartMillis;
    /**
     * Captured in the constructor and again on every connectGatt. All callback handling is posted
     * here, so slots, connectionState and gatt are changed on this scheduler rather than on the
     * thread that delivers platform callbacks.
     */
    private Scheduler executor;
    /**
     * Non-null from connectGatt until closeGatt or disconnectAndClose. Callbacks compare their
     * gatt argument with it to drop events from an older handle.
     */
    private BluetoothGatt gatt;

    // state: -1 until the first connection state callback
    private int connectionState = -1;

    // pending calls
    private final PendingCall<Void> connectSlot = new PendingCall<>();
    /**
     * A non-null value here makes isConnected false, which refuses new operations, and makes
     * connect wait for the disconnect to settle.
     */
    private final PendingCall<Void> disconnectSlot = new PendingCall<>();
    /**
     * Resolves with the mtu value reported by onMtuChanged, not with the value that was requested.
     */
    private final PendingCall<Integer> mtuSlot = new PendingCall<>();
    private final PendingCall<Void> serviceDiscoverySlot = new PendingCall<>();
    private final PendingCall<BluetoothGattCharacteristic> characteristicReadSlot = new PendingCall<>();
    private final PendingCall<Void> characteristicWriteSlot = new PendingCall<>();
    private final PendingCall<BluetoothGattDescriptor> descriptorReadSlot = new PendingCall<>();
    private final PendingCall<Void> descriptorWriteSlot = new PendingCall<>();
    /**
     * Both cancelPending and connectGatt sweep this list, so a slot left out of it is never cancelled
     * on disconnect.
     */
    private final List<PendingCall<?>> operations = Arrays.asList(
            connectSlot,
            disconnectSlot,
            mtuSlot,
            serviceDiscoverySlot,
            characteristicReadSlot,
            characteristicWriteSlot,
            descriptorReadSlot,
            descriptorWriteSlot
    );

    // listeners
    private final Publisher<BluetoothGattCharacteristic> characteristicChanges = new Publisher<>();
    /**
     * Receives every newState that arrives for the current handle, after the slots have been
     * updated for it.
     */
    private final Publisher<Integer> connectionStates = new Publisher<>();
    private final Publisher<Integer> mtuChanges =  new Publisher<>();

    /**
     * Each override posts its real work to executor, so shared fields are touched only on that
     * scheduler.
     */
    @SuppressWarnings("WeakerAccess")
    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic original) {
            super.onCharacteristicChanged(gatt, original);

            // The snapshot of uuid, properties, permissions, value and write type is taken at
            // callback time, because the handler runs later on executor and subscribers get this
            // copy rather than the platform's object.
            BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(original.getUuid(),
                    original.getProperties(), original.getPermissions());

            copy.setValue(original.getValue());
            copy.setWriteType(original.getWriteType());

            // can't do anything if I'm not connected
            if (isConnected())
                executor.execute(() -> notifyCharacteristicChanged(copy));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // A read resolves with the characteristic object that the platform passed in.
            postCallback(gatt, status, characteristic, characteristicReadSlot);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            postCallback(gatt, status, null, characteristicWriteSlot);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // State changes are always forwarded, even when not connected, unlike notifications
            // and MTU events.
            executor.execute(() -> handleConnectionStateChange(newState, gatt));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            postCallback(gatt, status, descriptor, descriptorReadSlot);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            postCallback(gatt, status, null, descriptorWriteSlot);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            // Settles a pending requestMtu if one exists. An MTU change nobody requested reaches
            // postCallback with an empty slot and is logged as unexpected.
            postCallback(gatt, status, mtu, mtuSlot);

            // isConnected is evaluated here on the callback thread, so an MTU change during
            // connecting or disconnecting is not published.
            if (isConnected())
                executor.execute(() -> handleMtuChanged(mtu));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            postCallback(gatt, status, null, serviceDiscoverySlot);
        }

        // Posts the completion to executor. Results from a stale handle are dropped, and an empty
        // slot is only logged. Any status other than GATT_SUCCESS fails with a generic Exception,
        // and the numeric status is not kept.
        @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
        private <T> void postCallback(BluetoothGatt gatt, int status, T result, PendingCall<T> pending) {
            executor.execute(() -> {
                if (GattClient.this.gatt != gatt) {
                    Logger.warn(TAG, "GATT impl. changed in regular callback.");
                    return;
                }

                Deferred<T> operation = pending.get();
                // Emptying the slot before settling means the slot is already free when the
                // Deferred resolves, so a follow-up call on the same slot is not rejected as
                // pending.
                pending.clear();

                if (operation == null) {
                    Logger.error(TAG, "Unexpected callback.");
                    return;
                }

                if (status != BluetoothGatt.GATT_SUCCESS) {
                    operation.offerException(new Exception("Operation failed."));
                } else {
                    operation.offerValue(result);
                }
            });
        }

        private void notifyCharacteristicChanged(BluetoothGattCharacteristic original) {
            characteristicChanges.publish(original);
        }

        private void handleMtuChanged(int mtu) {
            GattClient.this.mtuChanges.publish(mtu);
        }

        // connectionState is written before the handle check, so events from a stale handle still
        // change the state that isConnected reads.
        private void handleConnectionStateChange(int newState, BluetoothGatt gatt) {
            connectionState = newState;

            if (GattClient.this.gatt != gatt) {
                // No current handle means the client is closed, so a late event fails any leftover
                // pending calls.
                if (GattClient.this.gatt == null) {
                    Logger.info(TAG, "received onConnectionStateChange(newState:" + newState +") while disconnected.");
                    cancelPending("illegal state - not conencted");
                } else {
                    Logger.warn(TAG, "GATT impl. changed.");
                }
                return;
            }

            switch (newState) {
                case BluetoothAdapter.STATE_CONNECTING:
                    break;

                // Only a connect that set connectSlot is resolved here. A connect that found the
                // device already connected got an immediately completed promise.
                case BluetoothAdapter.STATE_CONNECTED: {
                    Deferred<Void> res = connectSlot.get();
                    connectSlot.clear();
                    if (res != null) {
                        res.setValue(null);
                    }
                    break;
                }

                // The disconnect Deferred is taken out before cancelPending. The caller's
                // disconnect therefore succeeds, while every other pending call fails with
                // NotConnectedException.
                case BluetoothAdapter.STATE_DISCONNECTED: {
                    Deferred<Void> res = disconnectSlot.get();
                    disconnectSlot.clear();
                    cancelPending("new state disconnected");
                    if (res != null) {
                        res.offerValue(null);
                    }
                    break;
                }

                // Other calls are cancelled, but the disconnect Deferred is put back so it settles
                // only on STATE_DISCONNECTED or on its 10000 ms timeout.
                case BluetoothAdapter.STATE_DISCONNECTING: {
                    Deferred<Void> res = disconnectSlot.get();
                    disconnectSlot.clear();
                    cancelPending("new state disconnecting");
                    disconnectSlot.set(res);
                    break;
                }
            }

            // This is not reached for events from a stale handle, because the method returns early
            // for them.
            connectionStates.publish(newState);
        }
    };

    /**
     * Opens no connection; it only captures the scheduler of the constructing thread until
     * connectGatt captures it again.
     */
    public GattClient(BluetoothManager bluetoothManager, BluetoothDevice device) {
        this.bluetoothManager = bluetoothManager;
        this.device = device;
        this.executor = AsyncScheduler.current();
    }

    // *********************************************************************************************
    // Helpers
    // *********************************************************************************************

    private static class PendingCall<T> {

        /**
         * Null means the slot is free. runOperation allows at most one Deferred per slot at a
         * time.
         */
        private Deferred<T> pending;

        public Deferred<T> get() {
            return pending;
        }

        public void set(Deferred<T> p) {
            pending = p;
        }

        public void clear() {
            pending = null;
        }
    }

    /**
     * A non-positive delay completes at once. For example, with 1200 ms elapsed since connect,
     * 1000 - 1200 = -200, so there is no wait.
     */
    private static Promise<Void> sleepFor(long proposed) {
        return proposed > 0 ? Async.delay(proposed) : Async.completedVoid();
    }

    /**
     * Each occupied slot is emptied before its Deferred is failed, so code reacting to the failure
     * sees free slots.
     */
    private void cancelPending(String reason) {
        for (PendingCall<?> call : operations) {
            Deferred<?> temp = call.get();

            if (temp != null) {
                call.clear();
                temp.offerException(new NotConnectedException("Cancelled by different operation (" + reason + ")."));
            }
        }
    }

    /**
     * Asks the system BluetoothManager rather than the locally tracked connectionState, which is
     * still -1 before the first callback.
     */
    private int getConnectionState() {
        return bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
    }

    /**
     * Requires a handle, a last reported state of CONNECTED, and neither a connect nor a
     * disconnect in progress.
     */
    private boolean isConnected() {
        return gatt != null && connectionState == BluetoothAdapter.STATE_CONNECTED
                && connectSlot.get() == null && disconnectSlot.get() == null;
    }

    // *********************************************************************************************
    // Actions
    // *********************************************************************************************

    private <T> Promise<T> runOperation(ThrowingFunction<BluetoothGatt,Boolean,RuntimeException> action, PendingCall<T> slot) {
        // must be connected
        if (!isConnected()) {
            return Async.failure(new IOException("not connected"));
        }

        // only one call per slot at a time
        if (slot.get() != null) {
            return Async.failure(new IllegalStateException("another call is pending"));
        }

        // prepare operation
        Deferred<T> operation = new Deferred<>();
        // The slot is filled before the platform call, so a callback that arrives immediately
        // finds the Deferred.
        slot.set(operation);

        // execute
        boolean success;
        try {
            success = action.invoke(gatt);
        } catch (Exception e) {
            // The slot is cleared only if it still holds this operation, so a Deferred placed by
            // something else is left alone.
            if (slot.get() == operation) {
                slot.clear();
            }
            return Async.failure(e);
        }

        // apply state
        if (success) {
            // The promise stays pending until the matching callback or cancelPending settles it.
            // No timeout applies here.
            return operation.getState();

        } else {
            if (slot.get() == operation) {
                slot.clear();
            }

            return Async.failure(new Exception("Couldn't start operation."));
        }
    }

    // *********************************************************************************************
    // API
    // *********************************************************************************************

    @Override
    public Promise<Void> connect(Context context) {
        // If a disconnect is in flight, connect waits for it. ignoreResult turns its failure, such
        // as the 10000 ms timeout, into success, so the connect still proceeds.
        Deferred<Void> disconnectPromise = disconnectSlot.get();

        Promise<Void> promise = disconnectPromise == null
                ? Async.completedVoid()
                : disconnectPromise
                .getState()
                .recoverValue(GattClient::ignoreResult);

        return promise
                .thenCompose(unused -> connectAfterDisconnect(context, unused));
    }

    @Override
    public Promise<Void> disconnect() {
        // Every pending call, including an unfinished connect, fails with NotConnectedException
        // before the handle is examined.
        cancelPending("user disconnects");

        BluetoothGatt gatt = this.gatt;

        if (gatt == null) {
            return Async.completedVoid();
        }

        // Before any state callback (-1) or once already disconnected, no disconnect callback will
        // arrive. The handle is therefore disconnected and closed directly after a delay. For
        // example, a disconnect 300 ms after connect waits 1000 - 300 = 700 ms.
        switch (connectionState) {
            case -1:
            case BluetoothAdapter.STATE_DISCONNECTED:
                // wait at least a second before closing the GATT.
                long timeout = 1000 - (SystemClock.elapsedRealtime() - connectStartMillis);
                return Async.flatten(() -> sleepFor(timeout))
                    .map(s -> this.disconnectAndClose(gatt, s));
        }

        // Otherwise the Deferred settles on STATE_DISCONNECTED, or fails with
        // CancellationException after 10000 ms through onDisconnectTimeout, whichever comes first.
        Deferred<Void> deferred = new Deferred<>();
        Async.delay(10000)
                .map(unused -> onDisconnectTimeout(deferred, unused))
                .join();

        // From here on, isConnected is false, so new operations are refused and connect waits on
        // this Deferred.
        disconnectSlot.set(deferred);

        try {
            if (DEBUG)  {
                Logger.debug(TAG, "gatt.disconnect()");
            }
            gatt.disconnect();
        } catch (Exception e) {
            // An exception from gatt.disconnect fails the promise, and onFinally still closes the
            // handle.
            deferred.offerException(e);
        }

        // Closes the handle captured at the start, not whatever this.gatt holds later, however the
        // Deferred settles.
        return deferred
                .getState()
                .onFinally(() -> this.closeGatt(gatt));
    }

    @Override
    public Promise<Integer> requestMtu(int mtu) {
        return runOperation(gatt -> gatt.requestMtu(mtu), mtuSlot);
    }

    @Override
    public Promise<Void> writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return runOperation(gatt -> gatt.writeCharacteristic(characteristic), characteristicWriteSlot);
    }
    
    @Override
    public Observable<BluetoothGattCharacteristic> observeCharacteristics() {
        return characteristicChanges.asObservable();
    }

    @Override
    public Promise<Void> discoverServices() {
        return runOperation(gatt -> gatt.discoverServices(), serviceDiscoverySlot);
    }

    @Override
    public Observable<Integer> observeMtu() {
        return mtuChanges.asObservable();
    }

    @Override
    public BluetoothGatt getGatt() {
        return gatt;
    }

    @Override
    public Observable<Integer> observeConnectionState() {
        return connectionStates.asObservable();
    }

    @Override
    public Promise<Void> writeDescriptor(BluetoothGattDescriptor descriptor) {
        return runOperation(gatt -> gatt.writeDescriptor(descriptor), descriptorWriteSlot);
    }

    /**
     * Adapts the thenCompose continuation and discards the settled disconnect result.
     */
    private Promise<Void> connectAfterDisconnect(Context context, Void unused) {
        return connectGatt(context);
    }

    private Promise<Void> connectGatt(Context context) {
        Deferred<Void> connecting = connectSlot.get();

        // Refuses to connect while a handle exists or a connect is pending. A completed disconnect
        // nulls the handle, which allows a reconnect.
        if (gatt != null || connecting != null) {
            return Async.failure(connecting == null
                    ? new IllegalStateException("Already connected.")
                    : new IllegalStateException("Connection pending."));
        }

        // Leftover Deferreds are dropped without being settled, so whoever holds them is never
        // notified.
        for (PendingCall<?> call : operations) {
            if (call.get() != null) {
                Logger.warn(TAG, "Unexpected pending call when connecting.");
                call.clear();
            }
        }

        Promise<Void> promise;

        // If the system already reports a connection, the promise completes at once and
        // connectSlot stays empty. isConnected still stays false until a STATE_CONNECTED callback
        // sets connectionState.
        if (getConnectionState() == BluetoothGatt.STATE_CONNECTED) {
            Logger.info(TAG, "Connecting to a BLE device that seems to be already connected.");
            promise = Async.success(null);

        } else {
            Deferred<Void> pending = new Deferred<>();
            connectSlot.set(pending);
            promise = pending.getState();
        }

        // Callbacks for this connection run on the scheduler of the thread that calls connect.
        executor = AsyncScheduler.current();
        
        try {

            if (DEBUG) { Logger.debug(TAG, "bleDevice.connectGatt"); }
            // autoConnect is false, which requests a direct connection rather than a background
            // one.
            this.gatt = device.connectGatt(context, false, DEBUG ? new LoggingGattCallback(TAG, gattCallback) : gattCallback);
            connectStartMillis = SystemClock.elapsedRealtime();

            return promise;

        } catch (Exception e) {
            // connectGatt threw before assignment, so gatt stays null and only the connect slot
            // needs clearing.
            connectSlot.clear();
            return Async.failure(e);
        }
    }

    /**
     * The handle is closed and the field nulled even if disconnect throws, and that exception
     * still propagates to the mapped promise.
     */
    private Void disconnectAndClose(BluetoothGatt gatt, Void unused) {

        try {
            if (DEBUG) Logger.debug(TAG, "gatt.disconnect()");
            gatt.disconnect();

        } finally {
            if (DEBUG) Logger.debug(TAG, "gatt.close()");
            gatt.close();
            this.gatt = null;
        }

        return null;
    }

    private void closeGatt(BluetoothGatt gatt) {
        if (DEBUG) Logger.debug(TAG, "gatt.close()");
        gatt.close();
        GattClient.this.gatt = null;
    }

    /**
     * Maps any failure of the awaited disconnect to null, so the chain continues into
     * connectAfterDisconnect.
     */
    private static Void ignoreResult(TraceException ignored) {
        return null;
    }

    private static Object onDisconnectTimeout(Deferred<Void> deferred, Void ignored) {
        // The warning is logged only when offerException reports that it took effect, so a
        // disconnect that has already settled is not logged as timed out.
        if (deferred.offerException(new CancellationException("disconnection timeout"))) {
            Logger.warn(TAG, "disconnection attempt timed out after 10000 ms.");
        }

        return null;
    }
}
