package app.ble;

public interface DeviceInfo {
    /**
     * Returns the device id or null.
     *
     * @return the device id or null.
     */
    String getDeviceId();

    /**
     * Returns the Android id, or null if it can't be read.
     */
    String getAndroidId();

    /**
     * True while the keyguard is in restricted input mode.
     */
    boolean isKeyguardLocked();
}
