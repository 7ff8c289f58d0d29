package app.ble;

import android.util.Base64;

import a1.LockScanner;

import app.support.ExpiringCache;
import app.support.Logger;

import com.tapkey.mobile.model.BleLock;

import container.codec.ResponseParser;

import ble.FirstAndLastMatchScanner;
import ble.PacketSplitter;
import ble.ScanFactory;
import ble.ScanResultInfo;

import functional.ProgressCallback;
import functional.Observable;
import functional.Subscription;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;

/**
 * BLE lock scanner with caching capability.
 * Discovered Locks will be kept in the cache until they are not seen any more for more than 10 seconds.
 */
public class BleLockScanner implements LockScanner
{
    /**
     * When set, scan start and every scan result are logged at debug level.
     */
    public static boolean debugLogging;

    public static final String TAG = BleLockScanner.class.getSimpleName();

    public final LockProvider adapterProvider;

    public Subscription activeScan;

    /**
     * all locks in range
     */
    public final ExpiringCache<String, BleLock> lockCache = new ExpiringCache<String, BleLock>(10 * 1000);

    public final String serviceUuid;

    /**
     * Each subscriber first receives the current cache snapshot, then later cache changes.
     */
    public final Observable<Map<String, BleLock>> locksObservable = this::subscribeLocks;

    public BleLockScanner(LockProvider lockProvider, String serviceUuid)
    {
        this.adapterProvider = lockProvider;
        this.serviceUuid = serviceUuid;
    }

    /**
     * Sending the snapshot before subscribing means a new subscriber sees locks already found
     * without waiting for the next change.
     */
    private Subscription subscribeLocks(final ProgressCallback<Map<String, BleLock>, ? extends RuntimeException> progressCallback)
    {
        progressCallback.invoke(lockCache.snapshot());
        return lockCache.observe().subscribe(progressCallback);
    }

    @Override
    public boolean isNearby(String lockId)
    {
        // Integer.MIN_VALUE as minimum RSSI means any signal strength counts.
        return isLockNearbyById(lockId, Integer.MIN_VALUE);
    }

    @Override
    public Observable<Map<String,BleLock>> observeNearby()
    {
        return this.locksObservable;
    }

    @Override
    public BleLock getLock(String lockId)
    {
        if (lockId == null) { return null; }
        // The id is Base64 text. Malformed input makes Base64.decode throw
        // IllegalArgumentException rather than return null.
        return findLockByLockId(Base64.decode(lockId, Base64.DEFAULT));
    }

    /**
     * Starts the BLE scan. Only one scan can run at any given time.
     */
    @Override
    public Subscription startScanning()
    {
        if (debugLogging)
        {
            Logger.debug(TAG, "start foreground scanning");
        }

        // Stop the scan if one is already active
        if (activeScan != null)
        {
            // activeScan holds the wrapper from below, so closing it runs stopScan and also clears
            // the cache.
            activeScan.close();
            activeScan = null;
        }

        ScanFactory scanAdapter = adapterProvider.createScanner(serviceUuid);

        if (scanAdapter == null) {
            // BLE is not available or turned off
            Logger.error(TAG, "Can't start scanning. bluetooth adapter was null or not enabled");
            // Returns a no-op handle so callers can close it unconditionally. activeScan stays
            // null.
            return () -> noOp();
        }


        Subscription startedScan = new FirstAndLastMatchScanner(scanAdapter).createScan(new ScanFactory.ScanListener()
        {
            @Override
            public void onScanResult(ScanResultInfo scanResult, ScanFactory.MatchMode matchMode)
            {
                processScanResult(scanResult);
            }

            @Override
            public void onMatchLost(String address)
            {

            }
        });

        activeScan = startedScan;
        // The wrapper is what gets stored, so stopScan's identity check matches it. Closing an
        // older handle still stops that scan and clears the cache, but leaves a newer activeScan
        // in place.
        return activeScan = () -> stopScan(startedScan);
    }

    private void stopScan(Subscription subscription)
    {

        if (activeScan == subscription)
        {
            activeScan = null;
        }
        subscription.close();
        // Clearing on stop keeps locks from a finished scan from being reported as nearby.
        lockCache.clear();
    }

    public static void noOp()
    {
    }

    /**
     * Results without a recognised packet are dropped. Any exception is logged and never reaches
     * the scan callback.
     */
    public final void processScanResult(ScanResultInfo scanResult)
    {
        try {
            final String deviceAddress = scanResult.getAddress();
            final int rssi = scanResult.getRssi();

            if (scanResult.getRecordBytes() == null) { return; }

            boolean lockDevice = false;
            byte[] flagData = null;
            byte[] rawData = null;
            // The scan record may contain several advertisement packets.
            for (byte[] packet : PacketSplitter.split(scanResult.getRecordBytes()))
            {
                // The first packet that parses wins. Later packets in the same record are ignored.
                byte[][] parsingResult = parseAdvertisement(packet);
                if(parsingResult != null)
                {
                    lockDevice = true;
                    flagData = parsingResult[0];
                    rawData = parsingResult[1];
                    break;
                }
            }
            if(!lockDevice)
            {
                if (debugLogging)
                {
                    Logger.debug(TAG, "Discovered Device was not a DoorlinkLock!");
                }
                return;
            }

            final byte[] incompleteLockId = rawData;

            final boolean isLockIdComplete = isCompleteFlag(flagData);

            if (debugLogging)
            {
                Logger.debug(TAG, "Discovered Doorlink device with (possibly incomplete) lockId: " + ResponseParser.toHex(incompleteLockId)
                    + ", RSSI:" + rssi);
            }

            BleLock lock = new BleLock(
                incompleteLockId,
                isLockIdComplete,
                deviceAddress,
                new Date(),
                rssi);

            // Keyed by device address, so a new advertisement replaces the older entry and
            // restarts its 10 s expiry.
            lockCache.put(deviceAddress, lock);
        }
        catch (Exception e)
        {
            Logger.infoWithThrowable(TAG, "Couldn't handle BLE advertising.", e);
        }
    }

    /**
     * Finds a lock given a lockId.
     * Returns the first known lock whose (possibly incomplete) lock id is contained in the given lockId.
     *
     * @param lockId A BLE lock id.
     * @return A BLE lock or null, if there is no lock with the given Id.
     */
    public BleLock findLockByLockId(byte[] lockId)
    {
        if (lockId == null) { return null; }
        String hexLockId = ResponseParser.toHex(lockId);
        for (BleLock lock : getKnownLocks().values())
        {
            // Matching is by hex substring at a byte boundary, so a cached partial id matches a
            // longer full id. For example, cached "A1B2" matches requested "00A1B2C3", but "1B2C"
            // does not. With several matches, the map's iteration order decides which is returned.
            if (hexLockId.matches("(..)*" + ResponseParser.toHex(lock.getIncompleteLockId()) + ".*"))
            {
                return lock;
            }
        }
        return null;
    }

    /**
     * Gets all locks that are currently known (nearby).
     *
     * @return A map of BleLocks with their device address as the key.
     */
    public Map<String, BleLock> getKnownLocks() {

        return lockCache.snapshot();
    }

    /**
     * Layout is one flag byte followed by the lock id. Returns null when the flag's low 7 bits are
     * not 1. An empty packet throws BufferUnderflowException, which processScanResult catches.
     */
    public final byte[][] parseAdvertisement(byte[] rawData)
    {
        byte[][] output = new byte[2][];

        ByteBuffer buff = ByteBuffer.wrap(rawData);

        // flag byte
        byte flag = buff.get();

        // The lowest 7 bit of the flag byte should be 0x01.
        // The highest bit is set when the lockId is not complete.
        if((flag & 127) != 1){
            return null;
        }
        // first part of the result contains only the flag byte
        output[0] = new byte[] {flag};

        // second part of the result contains the lockId
        byte[] lockId = new byte[buff.remaining()];
        buff.get(lockId);

        output[1] = lockId;

        return output;
    }

    /**
     * Bit 7 clear means the id is complete: 0x01 is complete, 0x81 is incomplete. Throws on null
     * or empty input.
     */
    public final boolean isCompleteFlag(byte[] serviceUuId){
        if(serviceUuId == null || serviceUuId.length == 0){
            throw new IllegalArgumentException();
        }
        return (serviceUuId[0] & 0b10000000)  == 0;
    }


    public boolean isLockNearbyById(String lockId, int minRssi)
    {
        if (lockId == null) { return false; }
        return isLockNearbyBytes(Base64.decode(lockId, Base64.DEFAULT), minRssi);
    }

    /**
     * minRssi is inclusive. The same substring matching as findLockByLockId applies.
     */
    public boolean isLockNearbyBytes(byte[] lockId, int minRssi)
    {
        if (lockId == null) { return false; }
        String lockIdHex = ResponseParser.toHex(lockId);
        for (BleLock lock : getKnownLocks().values())
        {
            String deviceId = ResponseParser.toHex(lock.getIncompleteLockId());

            if (lockIdHex.matches("(..)*" + deviceId + ".*") && lock.getRssi() >= minRssi)
            {
                return true;
            }
        }
        return false;
    }
}
