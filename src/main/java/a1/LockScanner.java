/*
 * Contract for looking up nearby locks by physical lock id, observing a map of nearby locks, and
 * starting a scan.
 */
package a1;

import java.util.Map;

import com.tapkey.mobile.model.BleLock;

import functional.Observable;
import functional.Subscription;

public interface LockScanner {
    boolean isNearby(String physicalLockId);

    Observable<Map<String, BleLock>> observeNearby();

    BleLock getLock(String physicalLockId);

    Subscription startScanning();
}
