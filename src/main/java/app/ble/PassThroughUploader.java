/*
 * Uploads pass through records to the cloud. Each record becomes a package tagged with the lock
 * id, a shared timestamp, its type name and its data. The whole list goes out as a single PUT
 * through the API client. The call blocks until the upload settles, and send failures are logged
 * rather than thrown.
 */
package app.ble;

import app.async.CancellationTokens;
import app.async.Promise;
import app.async.TraceException;

import app.rest.ApiUrls;
import app.rest.RestRequest;

import app.support.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import passthrough.PassThroughRecord;

import net.dalsalix.mc.model.TtcpPackage;

/**
 * Sends pass through records to the cloud.
 */
public class PassThroughUploader implements PassThroughRecordSink
{
    public static final String TAG = PassThroughUploader.class.getSimpleName();

    public final ApiUrls apiUrls;
    public final ApiClient passThroughApi;

    public PassThroughUploader(ApiUrls apiUrls, ApiClient passThroughApi)
    {
        this.apiUrls = apiUrls;
        this.passThroughApi = passThroughApi;
    }

    @Override
    public void sendRecords(String userId, String lockId, List<PassThroughRecord> records)
    {

        // Null or empty input sends nothing and makes no request.
        if (records == null || records.size() == 0)
        {
            return;
        }

        String url = apiUrls.ttcpUrl();

        // One timestamp serves the whole batch, so every package in a call carries the same send
        // time.
        Date now = new Date();

        ArrayList<TtcpPackage> requestData = new ArrayList<>();

        for (int i = 0; i < records.size(); i++) {
            PassThroughRecord record = records.get(i);
            TtcpPackage data = new TtcpPackage(lockId,
                now,
                record.getType().toString(),
                record.getData());

            requestData.add(data);
        }

        Logger.debug(TAG, "Sending pass through records.");

        // A null response type is passed because the result is not read. The request is cancelled
        // by a token that fires after a delay of 10000.
        Promise<Void> promise = passThroughApi.sendRequest(userId, url,
            RestRequest.HttpMethod.PUT, requestData, null, CancellationTokens.afterDelay(10000))
            .map(PassThroughUploader::onSent)
            .recoverValue(PassThroughUploader::onSendError);
        // join blocks the calling thread until the request succeeds, fails or is cancelled.
        promise.join();
    }

    private static Void onSendError(TraceException e)
    {
        Logger.warnWithThrowable(TAG, "Couldn't send pass through records.", e);
        // Returning a value turns the failure into a completed promise, so join does not see the
        // send error.
        return null;
    }

    private static Void onSent(Object result)
    {
        Logger.debug(TAG, "Pass through records successfully sent.");
        return null;
    }
}
