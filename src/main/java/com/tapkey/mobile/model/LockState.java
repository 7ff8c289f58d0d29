/*
 * Gathers a lock's public state into twenty final fields set once by the constructor; of these,
 * getLockId is the only one read back through a getter.
 */
package com.tapkey.mobile.model;

import java.util.Date;

/**
 * A lock's public state as shown to the user: ids, version, clocks, measures, names and battery.
 */
public class LockState {
    private final byte[] lockId;
    private final String lockIdHex;
    private final int powerState;
    private final String versionText;
    private final int version;
    private final long sequence;
    private final Date lockTime;
    /**
     * The boxed Long, Double and Integer fields accept null, unlike the primitive fields beside
     * them.
     */
    private final Long clockOffset;
    /**
     * Set from the constructor parameter isServerTime; the names differ, so match by position when
     * editing the argument list.
     */
    private final boolean serverTime;
    private final Double distance;
    private final Double distanceError;
    private final Double signal;
    private final String lockName;
    private final String lockType;
    private final String serialNo;
    private final boolean owned;
    private final boolean clockNeedsSync;
    private final Integer batteryLevel;
    private final String batteryState;
    private final int status;

    /**
     * Twenty positional parameters, with six String, three int and three Double among them, so
     * swapped arguments of the same type still compile; callers must keep this exact order.
     */
    public LockState(byte[] lockId, String lockIdHex, int powerState, String versionText, int version, long sequence,
            Date lockTime, Long clockOffset, boolean isServerTime, Double distance, Double distanceError, Double signal,
            String lockName, String lockType, String serialNo, boolean owned, boolean clockNeedsSync,
            Integer batteryLevel, String batteryState, int status) {
        this.lockId = lockId;
        this.lockIdHex = lockIdHex;
        this.powerState = powerState;
        this.versionText = versionText;
        this.version = version;
        this.sequence = sequence;
        this.lockTime = lockTime;
        this.clockOffset = clockOffset;
        this.serverTime = isServerTime;
        this.distance = distance;
        this.distanceError = distanceError;
        this.signal = signal;
        this.lockName = lockName;
        this.lockType = lockType;
        this.serialNo = serialNo;
        this.owned = owned;
        this.clockNeedsSync = clockNeedsSync;
        this.batteryLevel = batteryLevel;
        this.batteryState = batteryState;
        this.status = status;
    }

    /**
     * Returns the array held by this object itself, so a caller writing to it changes this state
     * too.
     */
    public byte[] getLockId() {
        return lockId;
    }
}
