/*
 * Starts a listener-driven scan returning a Subscription; MatchMode chooses every match or only
 * first and last.
 */
package ble;

import functional.Subscription;

public interface ScanFactory {

    Subscription createScan(ScanListener scanListener);

    interface ScanListener {
        void onScanResult(ScanResultInfo result, MatchMode mode);
        void onMatchLost(String address);
    }

    enum MatchMode {
        AllMatches, FirstAndLastMatch
    }
}
