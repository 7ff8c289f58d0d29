package com.tapkey.mobile.model;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

/**
 * A lock seen in a BLE advertisement. The advertised lock id may be a fragment of the full id.
 */
public class BleLock {
    private final byte[] incompleteLockId;
    private final boolean lockIdComplete;
    private final String bluetoothAddress;
    private final Date lastSeen;
    private final int rssi;

    public BleLock(byte[] incompleteLockId, boolean lockIdComplete, String bluetoothAddress, Date lastSeen, int rssi) {
        this.incompleteLockId = incompleteLockId;
        this.lockIdComplete = lockIdComplete;
        this.bluetoothAddress = bluetoothAddress;
        this.lastSeen = lastSeen;
        this.rssi = rssi;
    }

    public byte[] getIncompleteLockId() {
        return incompleteLockId;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Last seen time and RSSI are left out, so a repeated advertisement of the same lock is equal
     * to the one before.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BleLock)) {
            return false;
        }
        BleLock other = (BleLock) o;
        return lockIdComplete == other.lockIdComplete
                && Objects.equals(bluetoothAddress, other.bluetoothAddress)
                && Arrays.equals(incompleteLockId, other.incompleteLockId);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hash(bluetoothAddress, lockIdComplete) + Arrays.hashCode(incompleteLockId);
    }
}
