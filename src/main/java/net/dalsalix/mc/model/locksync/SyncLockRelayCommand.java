/*
 * Syncs a lock for a user after checking, when an expected physical lock id was given, that the
 * session's lock is the right one. It queries public state first, compares the Base64 lock id,
 * runs syncLockForUser with the caller's progress, then queries public state again to report the
 * resulting state. The returned error code is the sync's, and a failed second query falls back to
 * the session's query data. A missing or mismatched lock stops before any sync.
 */
package net.dalsalix.mc.model.locksync;

import android.util.Base64;

import app.async.Async;
import app.async.CancellationToken;
import app.async.Promise;

import com.tapkey.mobile.model.LockState;
import com.tapkey.mobile.model.PublicStateInfo;

import d1.LockCommandApi;

import sessions.TagSession;

import app.support.LockStateMapper;
import app.support.Logger;

import functional.ProgressCallback;

import protocol.PublicStateData;

import net.dalsalix.mc.model.ValidityError;

public class SyncLockRelayCommand implements LockRelayCommand {
    private static final String LOG_TAG = SyncLockRelayCommand.class.getSimpleName();

    private final String userId;
    private final String physicalLockId;


    /**
     * Constructor without physicalLockId (not halting if PhysicalLockId is different)
     *
     * @param userId user id
     */
    public SyncLockRelayCommand(String userId) {
        // Delegates with a null id, which skips the device check.
        this(userId, null);
    }

    /**
     * Constructor with physicalLockId (halting if PhysicalLockId is different)
     *
     * @param userId          user id
     * @param physicalLockId  physical lock id
     */
    public SyncLockRelayCommand(String userId, String physicalLockId) {
        this.userId = userId;
        this.physicalLockId = physicalLockId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Promise<SyncLockResult> startCommandAsync(
            LockCommandApi api,
            TagSession session,
            ProgressCallback<Float, RuntimeException> progress,
            CancellationToken cancellationToken) {
        return api.queryPublicState(session, cancellationToken)
                .flatMapResult(queryPublicStateCommandResultTaskResult -> {
                    PublicStateInfo publicStateInfo = queryPublicStateCommandResultTaskResult.get();
                    // Missing info gives no public state, which matters only when an id is
                    // expected.
                    PublicStateData publicState = publicStateInfo != null ? publicStateInfo.getPublicState() : null;

                    if (physicalLockId != null) {
                        if (publicState == null) {
                            // Without a state the id can't be verified, so the sync is not
                            // attempted.
                            return Async.success(new SyncLockResult(ValidityError.LockCommunicationError));
                        }
                        // NO_WRAP gives a single-line Base64 string; the comparison ignores letter
                        // case.
                        String lockId = Base64.encodeToString(publicState.getLockId(), Base64.NO_WRAP);
                        if (!lockId.equalsIgnoreCase(physicalLockId)) {
                            // Mismatched lock: no sync runs, and the result carries
                            // DifferentDevice with the state just read.
                            return Async.success(new SyncLockResult(ValidityError.DifferentDevice, LockStateMapper.toLockStateFromInfo(publicStateInfo)));
                        }
                    }

                    // Passes null for the timeout, unlike the 30 000 ms used by bind, and hands
                    // the caller's progress over unsplit.
                    return api.syncLockForUser(userId, session, null, progress, cancellationToken)
                            // get the new public state
                            .thenCompose(syncLockCommandResult -> api.queryPublicState(session, cancellationToken)
                                    .mapResult(queryPublicStateCommandResultTaskResult1 -> {
                                        LockState lockState;
                                        try {
                                            lockState = LockStateMapper.toLockStateFromInfo(queryPublicStateCommandResultTaskResult1.get());
                                        } catch (Exception e) {
                                            Logger.warnWithThrowable(LOG_TAG, "invoke: Couldn't query public state. use session for lockstate", e);
                                            // If the second query fails, the session's query data
                                            // supplies the state, and the sync's own error code is
                                            // kept.
                                            lockState = LockStateMapper.toLockStateFromQuery(session.getQuery());
                                        }

                                        return new SyncLockResult(syncLockCommandResult.getErrorCode(), lockState);
                                    })
                            );
                });
    }
}
