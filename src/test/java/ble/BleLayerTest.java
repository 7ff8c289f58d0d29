package ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Loops.bytes;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import a1.LockConnector;
import app.async.Async;
import app.async.CancellationToken;
import app.async.CancellationTokens;
import app.async.Promise;
import app.bootstrap.AppServices;
import app.bridge.ObserverStreamHandler;
import app.lock.TapkeyLockManager;
import app.protocol.LockIds;
import channel.IdentifiedConnection;
import standin.lock.LockStandIn;
import testing.Host;
import testing.Loops;

/**
 * The BLE layer against the lock stand-in (PROTOCOL.md §2-§6, §16), through the connector the
 * plug-in's services hold; and the advertisement splitter the scanner relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class BleLayerTest {
    private static final CancellationToken NEVER = CancellationTokens.NEVER;

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private LockStandIn lock;
    private AppServices services;

    @Before
    public void readyBluetooth() {
        adapter = Host.readyBluetooth(app);
        device = adapter.getRemoteDevice(LockStandIn.ADDRESS);
        lock = new LockStandIn("BOX1");
        services = new TapkeyLockManager(app, new ObserverStreamHandler()).getComponent();
    }

    @Test
    public void connectorExchangesMessagesLongerThanOneFrameBothWays() throws Exception {
        // A 150-byte lock id makes the announcement span three frames.
        byte[] longId = new byte[150];
        for (int i = 0; i < longId.length; i++) {
            longId[i] = (byte) ('A' + i % 26);
        }
        lock.setLockId(longId);
        lock.install(device);
        LockConnector connector = services.getLockConnector();

        // The worker writes [Data(300 bytes), Data("time" ‖ u48 ms)] (5 frames); the lock obeys the
        // trailing clock packet only if the whole message arrived, and answers [Status(01)].
        long lockTime = 1_000_000_000_000L;
        ByteArrayOutputStream time = new ByteArrayOutputStream();
        time.write("time".getBytes(StandardCharsets.US_ASCII));
        for (int shift = 40; shift >= 0; shift -= 8) {
            time.write((int) (lockTime >>> shift));
        }
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(2);
        request.write(packet(9, new byte[300]));
        request.write(packet(9, time.toByteArray()));

        byte[][] announced = new byte[1][];
        Promise<byte[]> reply = connector.connectLock(LockStandIn.ADDRESS,
                Base64.encodeToString(longId, Base64.NO_WRAP), session -> {
                    announced[0] = session.getResult().getBody().getBytes();
                    IdentifiedConnection connection = session.getConnection();
                    return session.open(NEVER)
                            .thenCompose(v -> connection.write(request.toByteArray(), NEVER))
                            .thenCompose(v -> connection.read(NEVER));
                }, NEVER);
        assertArrayEquals(new byte[] {1, 1, 0, 1, 1}, Loops.settle(reply, 60000).get());
        assertArrayEquals(longId, announced[0]);
        assertTrue(Math.abs(lock.getClock() - lockTime) < 60000);

        // Another lock's id: the call ends with null and the worker never runs.
        boolean[] ran = {false};
        Promise<Object> other = connector.connectLock(LockStandIn.ADDRESS, LockIds.toPhysicalLockId("BOX1"),
                session -> {
                    ran[0] = true;
                    return Async.<Object>success("ran");
                }, NEVER);
        assertNull(Loops.settle(other, 60000).get());
        assertFalse(ran[0]);
    }

    @Test
    public void aGattCallThatThrowsLeavesNothingPending() throws Exception {
        // The first connectGatt throws; the lock answers the ones after it.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            lock.install(device);
            throw new IllegalStateException("radio busy");
        });
        GattClient gatt = new GattClient(app.getSystemService(BluetoothManager.class), device);
        assertEquals("radio busy", Loops.failure(gatt.connect(app)).getMessage());
        Loops.await(gatt.connect(app));

        // An operation whose start throws frees its slot as well.
        for (int i = 0; i < 2; i++) {
            Exception refused = Loops.failure(gatt.writeCharacteristic(null));
            assertTrue(String.valueOf(refused), refused instanceof NullPointerException);
        }
    }

    @Test
    public void packetSplitterYieldsTheLongEnoughManufacturerEntriesUpToTheEnd() {
        // Skipped: another type, short FF entries (length 3 and 2, data included); yielded without
        // the company id: FF entries of length 4 and more; a zero length ends the record.
        byte[] record = bytes(0x03, 0x07, 0xAA, 0xBB,
                0x03, 0xFF, 0x00, 0x00,
                0x02, 0xFF, 0x00,
                0x06, 0xFF, 0xFF, 0xFF, 0x01, 0x41, 0x42,
                0x04, 0xFF, 0x34, 0x12, 0xC1,
                0x00,
                0x05, 0xFF, 0xFF, 0xFF, 0x01, 0x43);
        List<byte[]> chunks = chunks(record);
        assertEquals(2, chunks.size());
        assertArrayEquals(bytes(0x01, 0x41, 0x42), chunks.get(0));
        assertArrayEquals(bytes(0xC1), chunks.get(1));

        // An entry longer than the record ends it; so do fewer than three trailing bytes.
        assertTrue(chunks(bytes(0x08, 0xFF, 0xFF, 0xFF, 0x01, 0x41)).isEmpty());
        assertEquals(1, chunks(bytes(0x05, 0xFF, 0xFF, 0xFF, 0x01, 0x44, 0x02, 0xFF)).size());
    }

    private static List<byte[]> chunks(byte[] record) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] chunk : PacketSplitter.split(record)) {
            out.add(chunk);
        }
        return out;
    }

    /** {@code tag ‖ u16 length ‖ data} (PROTOCOL.md §8). */
    private static byte[] packet(int tag, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        out.write(data.length >>> 8);
        out.write(data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }
}
