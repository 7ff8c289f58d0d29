package ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testing.Loops.bytes;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.async.Async;
import app.async.CancellationToken;
import app.async.CancellationTokens;
import app.async.Promise;
import app.async.Scheduler;
import app.async2.AsyncScheduler;
import app.support.DataConnections;
import app.support.Publisher;
import d5.BleConnection;
import functional.Observable;
import testing.Loops;

/**
 * The frame rules of FramedConnection (PROTOCOL.md §4), driven through a scripted fake of the GATT layer
 * below it (GattOperations), on one BLE thread as BleLockConnector runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class BleFramedConnectionTest {
    private static final CancellationToken NEVER = CancellationTokens.NEVER;
    private static final byte[] HELLO = bytes(0x01, 0x02, 0xFF, 0xFF, 0x22, 0x82, 0xFF);

    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private final Scheduler ble = AsyncScheduler.forExecutor(thread);

    @After
    public void stopThread() {
        thread.shutdownNow();
    }

    @Test
    public void helloIsResentUntilAnsweredAndItsAnswerSetsTheFrameSize() throws Exception {
        // Silence, then a malformed 4-byte answer, are both followed by a fresh hello.
        FakeGatt gatt = new FakeGatt();
        AtomicInteger hellos = new AtomicInteger();
        gatt.peer = f -> {
            int n = hellos.incrementAndGet();
            if (n == 2) {
                gatt.send(0x01, 0x02, 0x4D, 0x00);
            } else if (n == 3) {
                gatt.send(0x01, 0x02, 0x4D, 0x00, 0x22, 0x00, 0xFF);
            }
        };
        Loops.await(gatt.connection.connect(NEVER));
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(HELLO, gatt.next());
        }

        // A type-1 answer fails the connect, after the disconnect notice and the link teardown.
        FakeGatt refused = new FakeGatt();
        refused.peer = f -> refused.send(0x01, 0x01, 0x4D, 0x00, 0x22, 0x00, 0xFF);
        assertFails(IOException.class, refused.connection.connect(NEVER));
        assertArrayEquals(HELLO, refused.next());
        assertArrayEquals(bytes(0x01), refused.next());
        assertEquals(1, refused.disconnects.get());

        // A 2-byte answer is a version-1 hello: frames stay at 20 bytes.
        FakeGatt old = new FakeGatt();
        old.peer = f -> old.send(0x7F, 0x00);
        Loops.await(old.connection.connect(NEVER));
        old.next();
        byte[] data = data(30);
        old.peer = f -> {
            if ((f[f.length - 2] & 0x80) != 0) {
                old.send(0x7F, 0x02);
            }
        };
        Loops.await(old.connection.write(data, NEVER));
        assertArrayEquals(frame(data, 0, 18, 0x01, 0x00), old.next());
        assertArrayEquals(frame(data, 18, 30, 0x82, 0x00), old.next());
    }

    @Test
    public void writeRequestsAcksAndResendsWhatThePeerDidNotReceive() throws Exception {
        // Answer: MTU 50 (frames of 48 payload bytes, below the link's 77), window 4.
        FakeGatt gatt = connected(0x01, 0x02, 0x32, 0x00, 0x04, 0x00, 0xFF);
        byte[] data = data(150);
        AtomicInteger lastFrames = new AtomicInteger();
        gatt.peer = f -> {
            if ((f[f.length - 2] & 0xFF) == 0x84) {
                // First time: frames after 2 were lost (ack bit 7); second time: all received.
                gatt.send(0x7F, lastFrames.incrementAndGet() == 1 ? 0x82 : 0x04);
            }
        };
        Loops.await(gatt.connection.write(data, NEVER));
        // An ack is requested every window/2 frames and on the last one.
        assertArrayEquals(frame(data, 0, 48, 0x01, 0x00), gatt.next());
        assertArrayEquals(frame(data, 48, 96, 0x02, 0x00), gatt.next());
        assertArrayEquals(frame(data, 96, 144, 0x83, 0x00), gatt.next());
        assertArrayEquals(frame(data, 144, 150, 0x84, 0x00), gatt.next());
        // Rewound to the frame after the acknowledged one.
        assertArrayEquals(frame(data, 96, 144, 0x03, 0x00), gatt.next());
        assertArrayEquals(frame(data, 144, 150, 0x84, 0x00), gatt.next());

        // Ids go on across writes; a frame left without an ack is sent again after the ack timeout.
        byte[] more = data(10);
        AtomicInteger copies = new AtomicInteger();
        gatt.peer = f -> {
            if (copies.incrementAndGet() == 2) {
                gatt.send(0x7F, 0x05);
            }
        };
        Loops.await(gatt.connection.write(more, NEVER));
        assertArrayEquals(frame(more, 0, 10, 0x85, 0x00), gatt.next());
        assertArrayEquals(frame(more, 0, 10, 0x85, 0x00), gatt.next());
        assertTrue(gatt.written.isEmpty());
    }

    @Test
    public void readAcknowledgesOnRequestAsksForLostFramesAndAnswersAPeerHello() throws Exception {
        FakeGatt gatt = connected(0x01, 0x02, 0x4D, 0x00, 0x22, 0x00, 0xFF);
        gatt.send(0xA1, 0x01, 0x00);
        assertArrayEquals(bytes(0xA1), Loops.await(gatt.connection.read(NEVER)));
        assertTrue(gatt.written.isEmpty());

        gatt.send(0xA2, 0x82, 0x00);
        assertArrayEquals(bytes(0xA2), Loops.await(gatt.connection.read(NEVER)));
        assertArrayEquals(bytes(0x7F, 0x02), gatt.next());

        // Frame 4 before frame 3: a gap, answered with the retransmit bit; frame 4 is dropped.
        gatt.send(0xA4, 0x04, 0x00);
        gatt.send(0xA3, 0x03, 0x00);
        assertArrayEquals(bytes(0xA3), Loops.await(gatt.connection.read(NEVER)));
        assertArrayEquals(bytes(0x7F, 0x82), gatt.next());

        // A hello from the peer gets the phone's answer (flags 00); the resent frame 4 then arrives.
        gatt.send(0x01, 0x02, 0x4D, 0x00, 0x10, 0x80, 0xFF);
        gatt.send(0xA4, 0x04, 0x00);
        assertArrayEquals(bytes(0xA4), Loops.await(gatt.connection.read(NEVER)));
        assertArrayEquals(bytes(0x01, 0x02, 0xFF, 0xFF, 0x22, 0x00, 0xFF), gatt.next());
        assertTrue(gatt.written.isEmpty());
    }

    @Test
    public void linkLossFailsThePendingReadAndDisconnectSendsTheNotice() throws Exception {
        int[] answer = {0x01, 0x02, 0x4D, 0x00, 0x22, 0x00, 0xFF};
        FakeGatt gatt = connected(answer);
        Promise<byte[]> pending = gatt.connection.read(NEVER);
        gatt.loseLink();
        assertFails(NotConnectedException.class, pending);
        assertFails(IOException.class, gatt.connection.write(data(5), NEVER));

        // Connected again, a disconnect first tells the peer (frame 01), then closes the link.
        gatt.peer = f -> gatt.send(answer);
        Loops.await(gatt.connection.connect(NEVER));
        assertArrayEquals(HELLO, gatt.next());
        Loops.await(gatt.connection.disconnect());
        assertArrayEquals(bytes(0x01), gatt.next());
        assertEquals(1, gatt.disconnects.get());
    }

    /** A connection whose hello was answered with the given frame; the hello is taken off the record. */
    private FakeGatt connected(int... answer) throws Exception {
        FakeGatt gatt = new FakeGatt();
        gatt.peer = f -> gatt.send(answer);
        Loops.await(gatt.connection.connect(NEVER));
        assertArrayEquals(HELLO, gatt.next());
        gatt.peer = f -> { };
        return gatt;
    }

    private static void assertFails(Class<? extends Exception> root, Promise<?> promise) {
        Exception e = Loops.failure(promise);
        assertTrue(String.valueOf(e), root.isInstance(e));
    }

    private static byte[] data(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i + 1);
        }
        return b;
    }

    private static byte[] frame(byte[] data, int from, int to, int tid, int ack) {
        byte[] f = Arrays.copyOf(Arrays.copyOfRange(data, from, to), to - from + 2);
        f[to - from] = (byte) tid;
        f[to - from + 1] = (byte) ack;
        return f;
    }

    /**
     * The GATT layer under FramedConnection: connects at once, offers 77 bytes a frame, records every
     * written frame and hands it to a scripted peer, whose frames arrive as notifications on the BLE thread.
     */
    private final class FakeGatt implements GattOperations {
        final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
        final AtomicInteger disconnects = new AtomicInteger();
        final Publisher<Void> links = new Publisher<>();
        final Publisher<byte[]> notifications = new Publisher<>();
        final BleConnection connection = DataConnections.withExecutor(ble, new FramedConnection(this, 34));
        volatile Consumer<byte[]> peer = f -> { };

        @Override
        public Promise<Void> connect(CancellationToken cToken) {
            return Async.completedVoid();
        }

        @Override
        public int getMaxWriteSize() {
            return 77;
        }

        @Override
        public Promise<Void> writeCharacteristic(byte[] data, CancellationToken cToken) {
            written.add(data.clone());
            peer.accept(data);
            return Async.completedVoid();
        }

        @Override
        public Promise<Void> disconnect() {
            disconnects.incrementAndGet();
            return Async.completedVoid();
        }

        @Override
        public Observable<Void> observeDisconnects() {
            return links.asObservable();
        }

        @Override
        public Observable<byte[]> observeNotifications() {
            return notifications.asObservable();
        }

        void send(int... frame) {
            byte[] b = bytes(frame);
            ble.execute(() -> notifications.publish(b));
        }

        void loseLink() {
            ble.execute(() -> links.publish(null));
        }

        byte[] next() throws InterruptedException {
            byte[] f = written.poll(5, TimeUnit.SECONDS);
            assertNotNull("no frame written", f);
            return f;
        }
    }
}
