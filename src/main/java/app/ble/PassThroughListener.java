/*
 * Callback that receives one batch of pass through records for one lock.
 */
package app.ble;

import java.util.List;

import passthrough.PassThroughRecord;

public interface PassThroughListener
{
    void onRecords(String lockId, List<PassThroughRecord> records);
}
