// Stand-in for one BLE connection of the lock (PROTOCOL.md §3, §4, §5, §16.6-8): the GATT service with
// TX, RX and the CCCD, a callback forwarding to the phone's, and the lock side of the frame protocol.
package standin.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

final class LockLink {
    static final UUID SERVICE = UUID.fromString("3f1a0001-7c2e-4b8a-9d5e-0a1b2c3d4e5f");
    static final UUID TX = UUID.fromString("3f1a0003-7c2e-4b8a-9d5e-0a1b2c3d4e5f");
    static final UUID RX = UUID.fromString("3f1a0002-7c2e-4b8a-9d5e-0a1b2c3d4e5f");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Hello answer: version 1, type 2, MTU 77, window 34, flags 00. */
    static final byte[] HELLO_ANSWER = {0x01, 0x02, 0x4D, 0x00, 0x22, 0x00, (byte) 0xFF};
    static final int CHUNK = 75;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final LockStandIn lock;
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback appCallback;
    private final BluetoothGattCharacteristic rx;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private boolean notifying;
    private int lastPhoneId;
    private int sendId;
    /** The session nonce of this connection (§6). */
    byte[] nonce = newNonce();

    LockLink(LockStandIn lock, BluetoothGatt gatt) {
        this.lock = lock;
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        appCallback = shadow.getGattCallback();

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // A user description is listed first, as on many devices, so the phone has to look up the CCCD.
        rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ));
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);

        shadow.setGattCallback(new Forwarding());
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        shadow.notifyConnection(gatt.getDevice().getAddress());
    }

    static byte[] newNonce() {
        byte[] n = new byte[16];
        RANDOM.nextBytes(n);
        return n;
    }

    private static int next(int id) {
        return (id + 1) % 127;
    }

    /** One frame written by the phone (§4, lock side). Runs under the lock's monitor. */
    void onFrame(byte[] f) {
        int n = f.length;
        if (n == 1) {
            received.reset();
            lastPhoneId = 0;
            sendId = 0;
            return;
        }
        if (n == 7 && (f[6] & 0xFF) == 0xFF && f[5] != 0) {
            notifyPhone(HELLO_ANSWER);
            return;
        }
        if (n < 3) {
            return;
        }
        int tid = f[n - 2] & 0xFF;
        if ((tid & 0x7F) != next(lastPhoneId)) {
            return;
        }
        lastPhoneId = tid & 0x7F;
        received.write(f, 0, n - 2);
        if ((tid & 0x80) != 0) {
            notifyPhone(new byte[] {0x7F, (byte) lastPhoneId});
        }
        byte[] buffer = received.toByteArray();
        if (buffer.length < 2) {
            return;
        }
        int length = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
        if (buffer.length < 2 + length) {
            return;
        }
        received.reset();
        sendMessage(lock.answer(this, Arrays.copyOfRange(buffer, 2, 2 + length)));
    }

    /** Length-prefixes the body (§5) and sends it in frames of at most 75 payload bytes. */
    private void sendMessage(byte[] body) {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        LockWire.u16(message, body.length);
        message.write(body, 0, body.length);
        byte[] m = message.toByteArray();
        for (int offset = 0; offset < m.length; offset += CHUNK) {
            int end = Math.min(m.length, offset + CHUNK);
            sendId = next(sendId);
            byte[] frame = Arrays.copyOf(Arrays.copyOfRange(m, offset, end), end - offset + 2);
            frame[end - offset] = (byte) (sendId | (end == m.length ? 0x80 : 0));
            frame[end - offset + 1] = (byte) lastPhoneId;
            notifyPhone(frame);
        }
    }

    private void notifyPhone(byte[] frame) {
        if (!notifying) {
            return;
        }
        rx.setValue(frame);
        // The notification calls the phone's callback directly on the current thread, with no
        // radio or queue between them, unlike a real BLE peripheral, whose notifications Android
        // delivers asynchronously.
        appCallback.onCharacteristicChanged(gatt, rx);
    }

    /**
     * Forwards the callbacks the phone's operations raise (connection state, services discovered, MTU,
     * characteristic and descriptor writes) to the phone's; hands TX writes to the lock and notes the CCCD value.
     */
    private final class Forwarding extends BluetoothGattCallback {
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue() == null ? null : c.getValue().clone();
            appCallback.onCharacteristicWrite(g, c, status);
            if (frame != null && status == BluetoothGatt.GATT_SUCCESS && TX.equals(c.getUuid())) {
                lock.onFrame(LockLink.this, frame);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid())) {
                notifying = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue());
            }
            appCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            appCallback.onMtuChanged(g, mtu, status);
        }
    }
}
