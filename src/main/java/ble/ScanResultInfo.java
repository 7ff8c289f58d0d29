package ble;

/*
 * Represents a Ble scan result.
 */
public interface ScanResultInfo {

    /**
     * FirstAndLastMatchScanner keys its per-device loops by this address.
     */
    String getAddress();

    int getRssi();

    byte[] getRecordBytes();
}
