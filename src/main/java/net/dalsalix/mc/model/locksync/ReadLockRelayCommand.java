/*
 * Reads a lock's public state and reports it, optionally checking that the lock matches an
 * expected physical lock id. Nothing is written to the lock and the progress callback is not used.
 * A query that fails with TraceException resolves with Generic instead of failing the promise; the
 * other outcomes also resolve with their error code inside the result.
 */
package net.dalsalix.mc.model.locksync;

import android.util.Base64;

import app.async.Async;
import app.async.CancellationToken;
import app.async.Promise;
import app.async.TraceException;

import com.tapkey.mobile.model.LockState;
import com.tapkey.mobile.model.PublicStateInfo;

import d1.LockCommandApi;

import sessions.TagSession;

import app.support.LockStateMapper;
import app.support.Logger;

import functional.ProgressCallback;

import net.dalsalix.mc.model.ValidityError;

public class ReadLockRelayCommand implements LockRelayCommand {
    private static final String LOG_TAG = ReadLockRelayCommand.class.getSimpleName();
    private final String physicalLockId;

    /**
     * Constructor with null (not halting if PhysicalLockId is different)
     */
    public ReadLockRelayCommand() {
        // A null id disables the device check, so any lock's state is reported as Ok.
        physicalLockId = null;
    }

    /**
     * Constructor with physicalLockId (halting if PhysicalLockId is different)
     * @param physicalLockId PhysicalLockId
     */
    public ReadLockRelayCommand(String physicalLockId) {
        this.physicalLockId = physicalLockId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Promise<SyncLockResult> startCommandAsync (
            LockCommandApi api,
            TagSession session,
            ProgressCallback<Float, RuntimeException> progress,
            CancellationToken cancellationToken)
    {
        return api.queryPublicState(session, cancellationToken)
                .flatMapResult(queryPublicStateCommandResultTaskResult -> {
                    LockState lockState;
                    try {
                        PublicStateInfo publicStateInfo = queryPublicStateCommandResultTaskResult.get();
                        // Null info gives a null state; without an expected id, that still returns
                        // Ok with no state.
                        lockState = publicStateInfo != null ?  LockStateMapper.toLockStateFromInfo(publicStateInfo) : null;
                        if (physicalLockId != null) {
                            if (lockState == null) {
                                // The check needs the state's lock id, so a missing state is
                                // reported as a communication error.
                                return Async.success(new SyncLockResult(ValidityError.LockCommunicationError));
                            }
                            // Lock id bytes become a single-line Base64 string to compare with the
                            // stored form, ignoring letter case.
                            String lockId = Base64.encodeToString(lockState.getLockId(), Base64.NO_WRAP);
                            if (!lockId.equalsIgnoreCase(physicalLockId)) {
                                // On a mismatch the result carries DifferentDevice together with
                                // the state that was read.
                                return Async.success(new SyncLockResult(ValidityError.DifferentDevice, lockState));
                            }
                        }
                        return Async.success(new SyncLockResult(ValidityError.Ok, lockState));

                    } catch (TraceException e) {
                        Logger.errorWithThrowable(LOG_TAG, "query public state failed", e);
                        // get() raises the query failure as TraceException; it is logged and
                        // mapped to Generic with no state.
                        return Async.success(new SyncLockResult(ValidityError.Generic));
                    }
                });
    }
}
