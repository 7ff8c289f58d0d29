/*
 * Destination for pass through records, sent on behalf of a given user and lock.
 */
package app.ble;

import java.util.List;

import passthrough.PassThroughRecord;

public interface PassThroughRecordSink
{
    void sendRecords(String userId, String lockId, List<PassThroughRecord> records);
}
