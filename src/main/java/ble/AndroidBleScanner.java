/*
 * Runs Bluetooth LE hardware scans filtered to one service UUID and turns Android scan callbacks
 * into ScanListener events. startScanHardware checks the location permission, stops any scan still
 * running, and registers one ScanCallback that wraps each usable result with its address, RSSI and
 * raw record bytes. First-match results also record their address in callbacks, so
 * stopScanHardware can report each such address as lost before it stops the scan. scanCallback and
 * callbacks are shared by both methods and are reset on each stop.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import app.support.Logger;

import com.tapkey.mobile.model.TkErrorDescriptor;

import app.error.ErrorDescriptorException;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scanner using android.bluetooth.le.BluetoothLeScanner.
 */
public class AndroidBleScanner extends BaseBleScanner {

    public static final String TAG = AndroidBleScanner.class.getSimpleName();

    /**
     * Global switch for the debug logs about null results, devices or scan records; it is off
     * unless set and is shared by every scanner instance.
     */
    public static boolean verboseLogging;

    /**
     * Addresses seen with a first match. They are kept so that stopping the scan can report each
     * one as lost through onMatchLost.
     */
    public Map<String, ScanListener> callbacks = new HashMap<>();

    /**
     * Callback of the scan in progress, or null when none runs; stopScanHardware needs this same
     * object to stop the scan, and a non-null value makes the next start stop the old scan first.
     */
    public ScanCallback scanCallback;

    public AndroidBleScanner(Context context,
                             BluetoothManager bluetoothManager,
                             UUID serviceUuid) {
        super(context, bluetoothManager, serviceUuid);
    }

    @Override
    public void startScanHardware(final ScanListener listener) {

        final ScanSettings scanSettings = buildScanSettings();
        // Matching is done by the platform, so only advertisements carrying the service UUID reach
        // the callback.
        final List<ScanFilter> scanFilters = Collections.singletonList(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(getServiceUuid())).build());

        // Scanning requires the ACCESS_COARSE_LOCATION permission.
        final int permissionStatus = ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // The check runs before the scanner lookup, so a missing permission throws to the caller
        // and any old scan is left running.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED)
            throw new ErrorDescriptorException(
                    new TkErrorDescriptor("PermissionDenied", "Permission ACCESS_COARSE_LOCATION is required", null));

        // Null when the adapter or its LE scanner is unavailable; then only a log line is written
        // and no scan starts.
        final BluetoothLeScanner bleScanner = getScanner();
        if (bleScanner != null) {
            // make sure any old scan callback is stopped
            if (scanCallback != null) {
                // This also sends onMatchLost for every tracked address before the new scan
                // starts.
                stopScanHardware();
                scanCallback = null;
            }

            final ScanCallback callback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    Logger.warn(TAG, "onBatchScanResults");
                }

                /** Call back when a ScanResult could not be obtained due to an error */
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Logger.warn(TAG, "Scanning failed with error code " + errorCode + ".");
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (result == null) {
                        if (verboseLogging)
                            Logger.debug(TAG, "scan result was null");
                        return;
                    }
                    final BluetoothDevice device = result.getDevice();
                    // First match stores the address and falls through, so it is forwarded like an
                    // all-matches result but tagged FirstAndLastMatch by matchModeOf; a lost match
                    // reports the address once.
                    switch (callbackType) {
                        case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                            // A repeated first match for the same address replaces the stored
                            // listener, so the map holds one entry per address.
                            callbacks.put(result.getDevice().getAddress(), listener);
                            // fallthrough
                        case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                            final ScanRecord scanRecord = result.getScanRecord();
                            if (null != device && null != scanRecord) {
                                listener.onScanResult(
                                        new ScanResultImpl(
                                                device.getAddress(),
                                                result.getRssi(),
                                                scanRecord.getBytes()
                                        ),
                                        matchModeOf(callbackType));
                            } else if (verboseLogging)
                                Logger.debug(TAG, "device or scanRecord was null");
                            break;
                        case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                            final String deviceAddress = result.getDevice().getAddress();
                            // A lost match forgets the address and reports it through onMatchLost,
                            // which stops its re-emission loop in FirstAndLastMatchScanner.
                            callbacks.remove(deviceAddress);
                            listener.onMatchLost(deviceAddress);
                            break;
                    }
                }
            };
            scanCallback = callback;
            // The callback is stored before startScan so that any later stop can find it.
            bleScanner.startScan(scanFilters, scanSettings, callback);
        } else
            Logger.info(TAG, "Couldn't get BluetoothLeScanner");
    }

    @Override
    public void stopScanHardware() {
        final BluetoothLeScanner gattScanner = getScanner();
        if (gattScanner != null) {
            try {
                // Listeners are told inside try, so the scan is still stopped in finally even when
                // a listener throws.
                for (Map.Entry<String, ScanListener> entry : callbacks.entrySet())
                    entry.getValue().onMatchLost(entry.getKey());
                // Clearing here means a second stop reports no address again.
                callbacks.clear();
            } finally {
                if (scanCallback != null) {
                    try {
                        // A failure from the platform is only logged; scanCallback is still
                        // cleared so the next start does not try to stop it again.
                        gattScanner.stopScan(scanCallback);
                    } catch (Exception ex) {
                        Logger.errorWithThrowable(TAG, "Couldn't stop scanning.", ex);
                    }
                    scanCallback = null;
                }
            }
        } else
            Logger.info(TAG, "Couldn't get BluetoothLeScanner");
    }

    /**
     * Low-latency mode scans most often, giving the quickest results at a higher power cost.
     */
    public final ScanSettings buildScanSettings() {
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
    }

    /**
     * Looks the scanner up on each call rather than keeping it; returns null when no adapter is
     * available.
     */
    public final BluetoothLeScanner getScanner() {
        final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter != null)
            return bluetoothAdapter.getBluetoothLeScanner();
        return null;
    }

    /**
     * @param callbackType callback type according to the android BLE API
     */
    public final MatchMode matchModeOf(int callbackType) {
        // All-matches maps to AllMatches and first-match to FirstAndLastMatch; match-lost never
        // comes here because onScanResult handles it on its own path, and any other type throws.
        if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            return MatchMode.AllMatches;
        else if (callbackType == ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
            return MatchMode.FirstAndLastMatch;
        else
            throw new UnsupportedOperationException("Unexpected callback type " + callbackType);
    }
}
