/*
 * Connects to a lock over BLE by address, exchanges one request and reply, and hands a TagSession
 * built from the reply to a caller-supplied worker. connectLock picks or creates a per-address
 * CooldownGate. Inside that gate the sequence connects with doubling backoff, stamps a start time,
 * writes an empty packet, reads the reply, runs the worker and then disconnects. The disconnected
 * holder is shared between the normal finish and a watchdog started on cancellation, so whichever
 * runs first issues the only disconnect. Every channel is bound to one single-thread, max-priority
 * scheduler.
 */
package app.ble;

import a1.LockConnector;

import android.util.Base64;

import app.async.Async;
import app.async.CancelHandle;
import app.async.CancellationToken;
import app.async.LoopSignal;
import app.async.Promise;
import app.async.Scheduler;
import app.async.TraceException;
import app.async2.AsyncScheduler;
import app.async2.CooldownGate;
import app.support.DataConnections;
import app.support.ExpiringCache;
import app.support.Logger;
import app.support.ValueHolder;

import ble.UartGattOperations;
import ble.FramedConnection;
import ble.GattDevice;
import ble.LengthPrefixedChannel;

import d5.BleConnection;

import sessions.TagSession;

import kotlin.Pair;
import functional.ThrowingFunction;

import h5.ServerClock;

import channel.IdentifiedConnection;

import java.io.IOException;
import java.util.concurrent.Executors;

import protocol.ConnectionType;

public class BleLockConnector implements LockConnector {
    public static final String TAG = BleLockConnector.class.getSimpleName();

    /**
     * The tx and rx UUIDs replace only the low 16 bits of the first group and keep all other
     * groups. For a service 12340001-..., tx becomes 12340003-... and rx becomes 12340002-....
     */
    public BleLockConnector(ServerClock serverClock, LockProvider bluetoothLockProvider, String bleServiceUuid) {
        this.serverClock = serverClock;
        lockProvider = bluetoothLockProvider;
        uuid = bleServiceUuid;
        Pair<Long, Long> uuidParts = parseUuid(bleServiceUuid);
        long a = uuidParts.getFirst();
        long b = uuidParts.getSecond();
        txUuid = formatUuid((a & ~0x0000_FFFF_0000_0000L) | 0x0000_0003_0000_0000L, b);
        rxUuid = formatUuid((a & ~0x0000_FFFF_0000_0000L) | 0x0000_0002_0000_0000L, b);
        connectionStates = new ExpiringCache<>(250L);
    }

    public final ServerClock serverClock;
    /**
     * Read only when createLockChannel builds a channel, so changing it affects only channels
     * created afterwards.
     */
    public static boolean useLoggingWrapper;

    public final LockProvider lockProvider;
    public final String txUuid;
    public final String rxUuid;
    public final String uuid;
    /**
     * Per-address state. connectLock reads and re-puts it, connectAttempts marks it expired before
     * connecting, and finishWithoutConnect touches it afterwards.
     */
    public final ExpiringCache<String, ConnectionState> connectionStates;

    /**
     * createLockChannel wraps each channel with this scheduler, so all channel operations share
     * its one thread.
     */
    public final Scheduler executor = AsyncScheduler.forExecutor(Executors.newSingleThreadExecutor(BleLockConnector::newBleThread));

    public static Thread newBleThread(Runnable r) {
        Thread thread = new Thread(r, "Tapkey BLE");
        thread.setPriority(Thread.MAX_PRIORITY);
        return thread;
    }

    /**
     * Gives zero-padded lower-case hex of the low digits nibbles: setting the bit just above them
     * forces a leading 1, which substring then drops. For value 0xAB and 4 digits, 0xAB | 0x10000
     * is 100ab, giving 00ab. Digits must stay at 15 or below so the shift stays under 64.
     */
    public static String toHexPart(long value, int digits) {
        long wash = 1L << (4 * digits);
        return Long.toHexString(value & (wash - 1) | wash).substring(1);
    }

    /**
     * toHexPart masks away the higher bits, so the arithmetic shifts here never leak sign bits
     * into the text.
     */
    public static String formatUuid(long hi, long lo) {
        return toHexPart(hi >> 32, 8) + "-"
                + toHexPart(hi >> 16, 4) + "-"
                + toHexPart(hi, 4) + "-"
                + toHexPart(lo >> 48, 4) + "-"
                + toHexPart(lo, 12);
    }

    /**
     * Packs five dash-separated hex groups: the first three (8+4+4 digits) into hi and the last
     * two (4+12) into lo. Long.decode throws NumberFormatException for a non-hex group.
     */
    public static Pair<Long, Long> parseUuid(String uuid) {
        String[] parts = uuid.split("-");
        if (parts.length != 5) {
            throw new IllegalArgumentException("Invalid UUID string: " + uuid);
        }
        for (int i = 0; i < 5; i++) {
            parts[i] = "0x" + parts[i];
        }

        long hi = (Long.decode(parts[0]) << 16) | Long.decode(parts[1]);
        hi = (hi << 16) | Long.decode(parts[2]);

        long lo = Long.decode(parts[3]);
        lo = (lo << 48) | Long.decode(parts[4]);
        return new Pair<>(hi, lo);
    }

    /**
     * Builds the channel from the inside out: UART operations on the service with its tx and rx
     * UUIDs, then framing, then length prefixes, then the executor binding and the optional
     * logging. A null device, which the provider returns without Bluetooth, yields null.
     */
    public final BleConnection createLockChannel(GattDevice lock) {
        if (lock == null)
            return null;
        LengthPrefixedChannel channel = new LengthPrefixedChannel(new FramedConnection(new UartGattOperations(lock, uuid, txUuid, rxUuid), 34));
        BleConnection bleChannel = DataConnections.withExecutor(executor, channel);
        if (useLoggingWrapper)
            bleChannel = DataConnections.withLogging(bleChannel);
        return bleChannel;
    }

    /**
     * Gives the session a view whose connect and disconnect only flip a flag and never touch the
     * real link, which connectLock manages itself. Reads and writes fail with IOException until
     * connect is called. A second connect fails until disconnect runs.
     */
    public static BleConnection singleConnectionGuard(BleConnection bleConnection) {
        return new BleConnection() {
            public boolean connected = false;

            @Override
            public Promise<Void> connect(CancellationToken token) {
                if (connected) {
                    return Async.failure(new IOException("Already connected."));
                }
                connected = true;
                return Async.completedVoid();
            }

            @Override
            public Promise<Void> disconnect() {
                connected = false;
                return Async.completedVoid();
            }

            @Override
            public Promise<byte[]> read(CancellationToken token) {
                if (!connected) {
                    return Async.failure(new IOException("Not connected."));
                }
                return bleConnection.read(token);
            }

            @Override
            public Promise<Void> write(byte[] buffer, CancellationToken token) {
                if (!connected) {
                    return Async.failure(new IOException("Not connected."));
                }
                return bleConnection.write(buffer, token);
            }
        };
    }

    public static Promise connect(BleConnection channel, CancellationToken token) {
        return channel.connect(token);
    }

    /**
     * This empty write opens the exchange; the lock's reply becomes the TagSession payload.
     */
    public static Promise writeEmptyPacket(BleConnection channel, CancellationToken token) {
        return channel.write(new byte[0], token);
    }

    public static Promise readResponse(BleConnection channel, CancellationToken token, Void voyd) {
        return channel.read(token);
    }

    /**
     * The worker sees the channel only through the guard, tagged with id 598, and the session
     * starts from the lock's reply.
     */
    private Promise runSessionWorker(BleConnection channel, String broadcastId, ThrowingFunction sessionWorker, byte[] responseData) throws Exception {
        IdentifiedConnection taggedChannel = DataConnections.withId(singleConnectionGuard(channel), 598);
        TagSession tagSession = new TagSession(serverClock, taggedChannel, ConnectionType.BLE);
        tagSession.setPayload(responseData);

        // a broadcast id that doesn't match the session's body is answered with an empty result
        if (broadcastId != null && !broadcastId.equals(Base64.encodeToString(tagSession.getResult().getBody().getBytes(), Base64.NO_WRAP))) {
            return Async.success(null);
        }

        return (Promise) sessionWorker.invoke(tagSession);
    }

    public static void closeQuietly(CancelHandle cancelHandle) {
        cancelHandle.close();
    }

    /**
     * A cancel during the exchange schedules the watchdog rather than disconnecting at once. The
     * registration is closed once the chain settles, whether it succeeds or fails.
     */
    private Promise connectAndExchange(CancellationToken token, ValueHolder<Promise<Void>> disconnected, BleConnection lock, String broadcastId, ThrowingFunction sessionWorker, Object ignored) {
        CancelHandle cancelRegistration = token.onCancel(() -> scheduleCancelWatchdog(disconnected, lock));
        return Async.flatten(() -> writeEmptyPacket(lock, token))
                .thenCompose(voyd -> readResponse(lock, token, (Void) voyd))
                .thenCompose(response -> runSessionWorker(lock, broadcastId, sessionWorker, (byte[]) response))
                .onFinally(() -> closeQuietly(cancelRegistration));
    }

    /**
     * Runs after the exchange. It refreshes the address's state and logs the time since the start
     * stamp. It disconnects only if the watchdog has not already done so, and returns that same
     * promise so only one disconnect is issued.
     */
    private Promise finishWithoutConnect(String address, ValueHolder start, ValueHolder<Promise<Void>> disconnected, BleConnection lock) {
        connectionStates.touch(address);
        long runTime = System.currentTimeMillis() - (long) start.getValue();
        Logger.debug(TAG, "BLE communication sequence w/o connect took " + (runTime / 1000.0) + " ms.");
        if (disconnected.getValue() == null) {
            disconnected.setValue(lock.disconnect());
        }
        return disconnected.getValue();
    }

    /**
     * Clearing the backoff is the success signal that nextRetryStep turns into Break.
     */
    public static Void logConnectSuccess(Integer retry, ValueHolder connectBackoffTime, Void success) {
        Logger.debug(TAG, "connection succeeded on attempt " + retry);
        connectBackoffTime.setValue(null);
        return null;
    }

    /**
     * Rethrows when the token is cancelled or when retry reaches retryAttempts - 1. Otherwise it
     * doubles the wait and returns null so the loop goes on. Starting from 250, the waits after
     * successive failures are 500, 1000 and 2000.
     */
    public static Void retryOrGiveUp(CancellationToken token, Integer retry, int retryAttempts, ValueHolder connectBackoffTime, TraceException err) throws TraceException {
        if (token.isCancelled()) {
            throw err;
        }
        if (retry >= retryAttempts - 1) {
            Logger.info(TAG, "failed to establish BLE connection - giving up");
            throw err;
        } else {
            Logger.info(TAG, "failed to establish BLE connection - retrying");
        }
        connectBackoffTime.setValue(((int) connectBackoffTime.getValue()) * 2);    // exponential backoff
        return null;
    }

    /**
     * A null backoff means the connect succeeded. Otherwise it waits out the doubled backoff,
     * cancellably, before asking for another attempt.
     */
    public static Promise nextRetryStep(ValueHolder connectBackoffTime, CancellationToken token, Void connectStepResult) {
        if (connectBackoffTime.getValue() == null) {
            return Async.success(LoopSignal.Break);
        }
        return Async.delayCancellable(((int) connectBackoffTime.getValue()), token).wrapValue(LoopSignal.Continue);
    }

    public static Promise connectWithRetry(BleConnection lock, CancellationToken token, ValueHolder connectBackoffTime, int retryAttempts, Integer retry) {
        return Async.flatten(() -> connect(lock, token))
                .map(success -> logConnectSuccess(retry, connectBackoffTime, (Void) success))
                .recoverValue(err -> retryOrGiveUp(token, retry, retryAttempts, connectBackoffTime, (TraceException) err))
                .thenCompose(connectStepResult -> nextRetryStep(connectBackoffTime, token, (Void) connectStepResult));
    }

    /**
     * Each call starts a fresh backoff at 250 with four attempts, after first marking the address
     * state expired.
     */
    private Promise connectAttempts(String address, BleConnection lock, CancellationToken token) {
        connectionStates.markExpired(address);
        ValueHolder connectBackoffTime = new ValueHolder<>(250);
        int retryAttempts = 4;
        return Async.repeat(retryAttempts, retry -> connectWithRetry(lock, token, connectBackoffTime, retryAttempts, retry));
    }

    /**
     * Stamped only after connecting succeeds, so the logged duration leaves out the connect time.
     */
    public static Object recordStartTime(ValueHolder start, Void connectResult) {
        start.setValue(System.currentTimeMillis());
        return null;
    }

    /**
     * The order matters: the start stamp must be set before finishWithoutConnect reads it, and the
     * disconnected holder is shared with the watchdog.
     */
    private Promise connectAndRun(String address, BleConnection lock, CancellationToken token, ValueHolder start, ValueHolder<Promise<Void>> disconnected, String broadcastId, ThrowingFunction sessionWorker) {
        return Async.flatten(() -> connectAttempts(address, lock, token))
                .map(connectResult -> recordStartTime(start, (Void) connectResult))
                .thenCompose(previous -> connectAndExchange(token, disconnected, lock, broadcastId, sessionWorker, previous))
                .thenVoid(() -> finishWithoutConnect(address, start, disconnected, lock));
    }

    /**
     * Wraps the per-address CooldownGate, so repeated connectLock calls to one address share it
     * while the cache entry lives.
     */
    public static class ConnectionState {
        public ConnectionState(CooldownGate backoff) {
            this.backoff = backoff;
        }

        public final CooldownGate backoff;

        public CooldownGate getBackoff() {
            return this.backoff;
        }
    }

    @Override
    public <TOut> Promise<TOut> connectLock(String address, String broadcastId, ThrowingFunction<TagSession, Promise<TOut>, RuntimeException> sessionWorker, CancellationToken token) {
        // A missing address fails the promise, whereas a missing device throws synchronously.
        if (address == null || address.equals("")) {
            return Async.failure(new IllegalStateException("bluetoothAddress is required"));
        }
        BleConnection lock = createLockChannel(lockProvider.createDevice(address));
        if (lock == null) {
            throw new IllegalStateException("lock not found");
        }

        // An existing state keeps its gate, and put refreshes the cache entry in either case.
        ConnectionState connectionState = connectionStates.get(address);
        if (connectionState == null) {
            CooldownGate backoff = new CooldownGate(250L, 0);
            connectionState = new ConnectionState(backoff);
        }
        connectionStates.put(address, connectionState);

        // start holds a millisecond timestamp; disconnected stays null until the first disconnect
        // is issued.
        ValueHolder start = new ValueHolder(0L);
        ValueHolder<Promise<Void>> disconnected = new ValueHolder<>();

        // The whole connect, exchange and disconnect sequence runs inside the gate.
        return connectionState.getBackoff().callGated(() -> connectAndRun(address, lock, token, start, disconnected, broadcastId, sessionWorker), token);
    }

    /**
     * Called from the token's cancel callback. It gives the normal path a 5000L delay on the
     * current scheduler before forcing a disconnect.
     */
    public static void scheduleCancelWatchdog(ValueHolder<Promise<Void>> disconnected, BleConnection lock) {
        AsyncScheduler.current().scheduleAfter(() -> forceCloseOnTimeout(disconnected, lock), 5000L);
    }

    public static void forceCloseOnTimeout(ValueHolder<Promise<Void>> disconnected, BleConnection lock) {
        // Skips when finishWithoutConnect has already disconnected; storing the promise stops that
        // path from disconnecting a second time.
        if (disconnected.getValue() == null) {
            Logger.info(TAG, "Cancellation timed out, so we force close the BLE connection.");
            disconnected.setValue(lock.disconnect());
        }
    }
}
