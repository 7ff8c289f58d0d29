/*
 * Binds a lock to an owner account over a tag session, then runs the admin mode step, syncs the
 * lock for the user and reads the lock's public state to report it. Progress is shared between the
 * bind and the sync and set to 1 at the end. A non-Ok bind stops the chain and returns its error
 * code with a state built from the session's query data. Failures in the later steps are logged
 * and never change the reported code.
 */
package net.dalsalix.mc.model.locksync;

import app.async.Async;
import app.async.CancellationToken;
import app.async.Promise;

import com.tapkey.mobile.model.LockState;

import d1.LockCommandApi;

import sessions.TagSession;

import app.support.FloatObservable;
import app.support.LockStateMapper;
import app.support.Logger;

import functional.ProgressCallback;

import net.dalsalix.mc.model.ValidityError;

public class BindLockRelayCommand implements LockRelayCommand {
    private static final String LOG_TAG = BindLockRelayCommand.class.getSimpleName();
    /**
     * Handed straight to bindLock; what it changes is up to the API.
     */
    private final boolean force;
    private final String ownerAccountId;
    private final String userId;

    public BindLockRelayCommand(String userId, String ownerAccountId, boolean force) {
        this.userId = userId;
        this.ownerAccountId = ownerAccountId;
        this.force = force;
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
        // The caller's progress is wrapped with a divisor of 2, and two accumulating listeners of
        // weight 1 are taken from it below, one for the bind and one for the sync.
        FloatObservable subProgress = FloatObservable.dividingListener(progress, 2f);

        // Both bind and sync get a 30 * 1000 = 30 000 ms timeout.
        return
            Async.flatten(() -> api.bindLock(userId, ownerAccountId, session, force, 30 * 1000, subProgress.accumulatingListener(1f), cancellationToken))
                .thenCompose(bindResult -> {
                    // On a non-Ok bind, neither the admin mode step nor the sync runs.
                    if (bindResult.getErrorCode() != ValidityError.Ok) {
                        return Async.success(new SyncLockResult(bindResult.getErrorCode(), LockStateMapper.toLockStateFromQuery(session.getQuery())));
                    } else {
                        return
                            // Deactivate admin mode.
                            Async.flatten(() -> api.activateAdminMode(session, cancellationToken))
                                // sync the newly bound lock
                                .thenCompose(x -> api.syncLockForUser(userId, session, 30 * 1000, subProgress.accumulatingListener(1f), cancellationToken))
                                // Failures of the two steps above are logged and the result becomes null.
                                .recoverValue(e -> {
                                    Logger.warnWithThrowable(LOG_TAG, "Couldn't deactivate admin mode and sync after binding.", e);
                                    // Returning null lets the chain go on to the public state
                                    // query, whose lambda ignores its input.
                                    return null;
                                })
                                // get the new public state
                                .thenCompose(syncLockCommandResult -> api.queryPublicState(session, cancellationToken))
                                .mapResult(queryPublicStateCommandResultTaskResult -> {
                                    // Forces progress to 1 even when the sync failed part way, so
                                    // this path always ends full.
                                    progress.invoke(1f);
                                    LockState lockState;
                                    try {
                                        lockState = LockStateMapper.toLockStateFromInfo(queryPublicStateCommandResultTaskResult.get());
                                    } catch (Exception e) {
                                        Logger.warnWithThrowable(LOG_TAG, "invoke: Couldn't query public state. use session for lockstate", e);
                                        // If the query failed or mapping threw, the session's
                                        // query data still gives a state to report.
                                        lockState = LockStateMapper.toLockStateFromQuery(session.getQuery());
                                    }
                                    // Uses the bind's code, which is Ok on this branch, so
                                    // failures after binding still report success.
                                    return new SyncLockResult(bindResult.getErrorCode(), lockState);
                                });
                    }
                });
    }
}
