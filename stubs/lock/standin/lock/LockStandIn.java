// Stand-in for a BLE lock, a device this machine lacks: a simulated peripheral attached to Robolectric's
// Bluetooth shadows, written from PROTOCOL.md (§2-§12, §15-§17) alone, without any project class.
package standin.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.lock.LockWire.Packet;

/**
 * A lock for Robolectric tests (SDK 35). Use, in the order of PROTOCOL.md §16:
 * <pre>
 *   // 1-3: server stand-in started, permissions granted, shadowOf(adapter).setEnabled(true)
 *   LockStandIn lock = new LockStandIn("BOX1");
 *   BluetoothDevice device = adapter.getRemoteDevice(LockStandIn.ADDRESS);   // 4
 *   lock.advertise(adapter, device);   // 5: before startScanning; startScan delivers it
 *   lock.install(device);              // 6: connectGatt now attaches the lock
 *   // knobs at any time: setPublicMode, setVersion, setBoxState, setClockOffsetMillis, forceStatus,
 *   // staleNonceOnce, setLockId; lock.readvertise(adapter, device) refreshes the phone's 10 s nearby
 *   // cache (advertisements added after startScan are not delivered otherwise).
 * </pre>
 * Box state rule: each trigger toggles closed (01) and open (02); the drawer state (03) stays until the test
 * changes it. The lock starts closed, so the first trigger reports "opened" (02), the next "closed" (01).
 * Relayed server data frames (§15) are ordinary messages; {@code [Data("time" ‖ u48 ms)]} sets the clock.
 * Owner rule: the lock starts owned; {@code Data("bind")} makes it owned, {@code Command 04} unbinds an owned
 * lock and is refused with Status(07) on one that is not.
 */
public class LockStandIn {
    public static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    public static final int CLOSED = 1;
    public static final int OPEN = 2;
    public static final int DRAWER_OPEN = 3;

    private byte[] lockId;
    private boolean publicMode;
    private int version = 32;
    private int boxState = CLOSED;
    private long clockOffsetMillis;
    private Integer forcedStatus;
    private boolean staleNonceOnce;
    private boolean owned = true;

    public LockStandIn(String boxId) {
        lockId = boxId.getBytes(StandardCharsets.UTF_8);
    }

    // ---- knobs ----

    public synchronized void setLockId(byte[] lockId) {
        this.lockId = lockId.clone();
    }

    /** Public mode: flags 01 and mode byte 01; plain triggers are obeyed. Default private. */
    public synchronized void setPublicMode(boolean publicMode) {
        this.publicMode = publicMode;
    }

    public synchronized void setVersion(int version) {
        this.version = version;
    }

    /** 1 closed, 2 open, 3 drawer open: the state the lock is in now (the next trigger starts from it). */
    public synchronized void setBoxState(int boxState) {
        this.boxState = boxState;
    }

    public synchronized int getBoxState() {
        return boxState;
    }

    /** Lock clock = System.currentTimeMillis() + offset. */
    public synchronized void setClockOffsetMillis(long offset) {
        clockOffsetMillis = offset;
    }

    public synchronized long getClock() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    /** Answers every trigger with [Status(code)] (e.g. 5, 13, 12, 7) until called with null. */
    public synchronized void forceStatus(Integer code) {
        forcedStatus = code;
    }

    /** The next crypto container is taken as carrying an expired nonce: [Status(09), Nonce(new)]. */
    public synchronized void staleNonceOnce() {
        staleNonceOnce = true;
    }

    // ---- advertisement (§2) ----

    /** {@code 11 07 <S little-endian>} ‖ {@code LL FF FF FF 01 <lock id>}. */
    private synchronized byte[] advertisement() {
        ByteBuffer s = ByteBuffer.allocate(16)
                .putLong(LockLink.SERVICE.getMostSignificantBits())
                .putLong(LockLink.SERVICE.getLeastSignificantBits());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x11);
        out.write(0x07);
        for (int i = 15; i >= 0; i--) {
            out.write(s.get(i));
        }
        out.write(4 + lockId.length);
        out.write(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x01}, 0, 4);
        out.write(lockId, 0, lockId.length);
        return out.toByteArray();
    }

    private ScanResult scanResult(BluetoothDevice device) {
        return new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, 0);
    }

    /** Stores the advertisement in the scanner; startScan delivers it. */
    public void advertise(BluetoothAdapter adapter, BluetoothDevice device) {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult(device));
    }

    /** Delivers the advertisement again to every running scan. */
    public void readvertise(BluetoothAdapter adapter, BluetoothDevice device) {
        ScanResult result = scanResult(device);
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    // ---- connection (§16.6) ----

    public void install(BluetoothDevice device) {
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    /** The connection interceptor: serves the lock on a new gatt (the link takes over its callback). */
    private void attach(BluetoothGatt gatt) {
        new LockLink(this, gatt);
    }

    synchronized void onFrame(LockLink from, byte[] frame) {
        from.onFrame(frame);
    }

    // ---- session (§6, §9-§12) ----

    /** Answers one message body; the empty message gets the announcement. */
    byte[] answer(LockLink from, byte[] body) {
        if (body.length == 0) {
            return LockWire.list(LockWire.packet(LockWire.PUBLIC_STATE, publicState()),
                    LockWire.packet(LockWire.NONCE, from.nonce));
        }
        List<Packet> packets;
        try {
            packets = LockWire.parseList(body);
        } catch (RuntimeException e) {
            return LockWire.list(LockWire.status(0x1C));
        }
        byte[] reply = null;
        for (Packet p : packets) {
            byte[] r = run(from, p);
            if (reply == null) {
                reply = r;
            }
        }
        return reply != null ? reply : LockWire.list(LockWire.status(1));
    }

    /** Runs one packet; null means plain OK. */
    private byte[] run(LockLink from, Packet p) {
        switch (p.tag) {
            case LockWire.COMMAND:
                return command(p.data, publicMode);
            case LockWire.CRYPT_CONTAINER:
                return container(from, p.data);
            case LockWire.DATA:
                byte[] time = "time".getBytes(StandardCharsets.US_ASCII);
                if (p.data.length == 10 && Arrays.equals(Arrays.copyOf(p.data, 4), time)) {
                    clockOffsetMillis = LockWire.u48(p.data, 4) - System.currentTimeMillis();
                }
                if (Arrays.equals(p.data, "bind".getBytes(StandardCharsets.US_ASCII))) {
                    owned = true;
                }
                return null;
            default:
                return null;
        }
    }

    private byte[] command(byte[] data, boolean authorized) {
        int code = data.length == 0 ? -1 : data[0] & 0xFF;
        if (code == 2) {
            if (!authorized) {
                return LockWire.list(LockWire.status(5));
            }
            if (forcedStatus != null) {
                return LockWire.list(LockWire.status(forcedStatus));
            }
            if (boxState == CLOSED || boxState == OPEN) {
                boxState = boxState == CLOSED ? OPEN : CLOSED;
            }
            return LockWire.list(LockWire.status(1,
                    LockWire.packet(LockWire.TRIGGER_LOCK_RESULT, new byte[] {(byte) boxState})));
        }
        if (code == 1) {
            return LockWire.list(LockWire.status(1, LockWire.packet(LockWire.PUBLIC_STATE, publicState())));
        }
        if (code == 4) {
            boolean wasOwned = owned;
            owned = false;
            return LockWire.list(LockWire.status(wasOwned ? 1 : 7));
        }
        return null;
    }

    /** Checks a phone container (§12) and runs the command inside. */
    private byte[] container(LockLink from, byte[] c) {
        ByteBuffer in = ByteBuffer.wrap(c);
        byte[] keyRef;
        byte[] iv;
        byte[] config = null;
        byte[] cipherText;
        int signedEnd;
        byte[] signature;
        try {
            if (LockWire.primitive(in) != 1) {
                throw new IllegalArgumentException("container version");
            }
            int flags = in.get() & 0xFF;
            int refStart = in.position();
            for (int part = 0; part < 3; part++) {
                int n = (in.get() & 0xFF) | (in.get() & 0xFF) << 8;
                in.position(in.position() + n + 4);
            }
            keyRef = Arrays.copyOfRange(c, refStart, in.position());
            iv = LockWire.bytes(in);
            if ((flags & 0x10) != 0 && version >= 7) {
                config = LockWire.bytes(in);
            }
            cipherText = LockWire.bytes(in);
            signedEnd = in.position();
            signature = LockWire.bytes(in);
            if (in.hasRemaining() || (flags & 0x0E) != 0x0E) {
                throw new IllegalArgumentException("container layout");
            }
        } catch (RuntimeException e) {
            return LockWire.list(LockWire.status(0x1C));
        }
        if (!Arrays.equals(keyRef, LockKeys.keyRef(lockId))) {
            return LockWire.list(LockWire.status(5));
        }
        byte[] key = LockKeys.key(lockId);
        byte[] signed = Arrays.copyOf(c, signedEnd);
        byte[] expected = LockKeys.hmac(key, version >= 7 ? signed : LockWire.concat(signed, from.nonce));
        if (!MessageDigest.isEqual(expected, signature)) {
            return LockWire.list(LockWire.status(5));
        }
        byte[] plain;
        try {
            plain = LockKeys.decrypt(key, iv, cipherText);
        } catch (GeneralSecurityException | RuntimeException e) {
            return LockWire.list(LockWire.status(0x1C));
        }
        if (staleNonceOnce || (version >= 7 && !Arrays.equals(config, from.nonce))) {
            staleNonceOnce = false;
            from.nonce = LockLink.newNonce();
            return LockWire.list(LockWire.status(9), LockWire.packet(LockWire.NONCE, from.nonce));
        }
        Packet command;
        try {
            ByteBuffer p = ByteBuffer.wrap(plain);
            command = LockWire.parsePacket(p);
            if (p.hasRemaining() || command.tag != LockWire.COMMAND) {
                throw new IllegalArgumentException("plaintext");
            }
        } catch (RuntimeException e) {
            return LockWire.list(LockWire.status(0x1C));
        }
        return command(command.data, true);
    }

    /** Public state (§11): flags, lock id, version, clock, RCL serial 0, [mode], owner count 1 while owned, else 0. */
    private byte[] publicState() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((publicMode ? 0x01 : 0) | (version < 32 && owned ? 0x04 : 0));
        LockWire.bytes(out, lockId);
        LockWire.u16(out, version);
        LockWire.u48(out, getClock());
        LockWire.u32(out, 0);
        if (publicMode && version >= 9) {
            out.write(1);
        }
        if (version >= 32) {
            LockWire.u16(out, owned ? 1 : 0);
        }
        return out.toByteArray();
    }
}
