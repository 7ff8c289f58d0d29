/*
 * Holds one scan result's address, signal strength and raw record bytes in final fields and
 * returns them through the ScanResultInfo getters.
 */
package ble;

/**
 * A scan result as reported by AndroidBleScanner.
 */
public class ScanResultImpl implements ScanResultInfo {

    private final String address;
    private final int rssi;
    private final byte[] recordBytes;

    public ScanResultImpl(String address, int rssi, byte[] recordBytes) {
        this.address = address;
        this.rssi = rssi;
        this.recordBytes = recordBytes;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public byte[] getRecordBytes() {
        // Returns the very array given to the constructor, not a copy.
        return recordBytes;
    }
}
