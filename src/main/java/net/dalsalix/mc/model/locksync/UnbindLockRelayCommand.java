/*
 * Unbinds a lock in stages: a sync, an online unbind, an offline unbind if the online one fails,
 * then the admin mode step and a public state read. Sync and admin mode failures are logged and
 * skipped. If the offline attempt also fails, the online error fails the promise. Progress is
 * split between the sync and the online unbind and set to 1 on the success path. The result
 * carries the unbind's error code and the best state available.
 */
package net.dalsalix.mc.model.locksync;

import app.async.Async;
import app.async.CancellationToken;
import app.async.Promise;
import app.async.TraceException;

import com.tapkey.mobile.model.CommandResult;
import com.tapkey.mobile.model.LockState;
import com.tapkey.mobile.model.SyncLockCommandResult;

import exceptions.LockCommandException;

import d1.LockCommandApi;

import sessions.TagSession;

import app.support.FloatObservable;
import app.support.LockStateMapper;
import app.support.Logger;

import functional.ProgressCallback;

import net.dalsalix.mc.model.ValidityError;

public class UnbindLockRelayCommand implements LockRelayCommand {
    private static final String LOG_TAG = UnbindLockRelayCommand.class.getSimpleName();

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
        // The divisor of 2 pairs with two weight-1 accumulating listeners below, one for the sync
        // and one for the online unbind; the offline path reports no progress.
        FloatObservable subProgress = FloatObservable.dividingListener(progress, 2f);

        // The sync gets a null user id and a 60 * 1000 = 60 000 ms timeout, twice the 30 000 ms
        // given to the unbind.
        return
            // Synchronize before unbinding.
            api.<Object>syncLockForUser(null, session, 60 * 1000, subProgress.accumulatingListener(1f), cancellationToken)

                // Ignore sync errors and just try unbinding.
                .recoverValue(e -> {
                    Logger.warnWithThrowable(LOG_TAG, "Couldn't sync lock prior to unbinding. Skipping syncing.", e);
                    // Null lets the unbind run anyway; its lambda ignores the sync result.
                    return null;
                })

                // Unbind lock.
                .thenCompose(syncLockCommandResult -> api.<Object>unbindLock(session, 30 * 1000, subProgress.accumulatingListener(1f), cancellationToken))

                // If the server returned an error code, throw an exception for it.
                .map(unbindResult -> {
                    if (unbindResult.getErrorCode() != ValidityError.Ok) {
                        // Turns a non-Ok code into an exception, so it reaches the offline
                        // recovery below just like a thrown error; a null code is named Generic in
                        // the message.
                        throw new LockCommandException((unbindResult.getErrorCode() != null ? unbindResult.getErrorCode() : ValidityError.Generic).toString());
                    }
                    else {
                        return unbindResult;
                    }
                })

                // If online unbinding failed, try offline unbinding.
                .recover(e -> {
                    Logger.warnWithThrowable(LOG_TAG, "Couldn't unbind lock online. Trying offline.", e);
                    // The offline result decides between rethrowing the online error and reporting
                    // success.
                    return api.unbindLockOffline(session, cancellationToken).mapResult(unbindOfflineTask -> {
                        CommandResult unbindOfflineResult = null;
                        // A failure to get the offline result is logged and then handled like a
                        // non-Ok result.
                        try { unbindOfflineResult = unbindOfflineTask.get(); } catch (TraceException ex) { Logger.errorWithThrowable(LOG_TAG, "Couldn't unbind lock offline: ", ex); }

                        if (unbindOfflineResult == null || unbindOfflineResult.getCommandResultCode() != CommandResult.CommandResultCode.Ok) {
                            // Rethrows the online error e, not the offline one, so the promise
                            // fails with the reason online unbinding stopped.
                            throw e;
                        }
                        else {
                            // Wraps offline success as an Ok sync command result, so the next
                            // stage treats both paths alike.
                            return new SyncLockCommandResult(ValidityError.Ok);
                        }
                    });
                })

                // Deactivate admin mode and read the new public state.
                .thenCompose(unbindResult -> {
                    // A non-Ok code skips the admin mode step and reports the session's query
                    // state.
                    if (unbindResult.getErrorCode() != ValidityError.Ok) {
                        return Async.success(new SyncLockResult(unbindResult.getErrorCode(), LockStateMapper.toLockStateFromQuery(session.getQuery())));
                    }
                    else {
                        return
                            api.activateAdminMode(session, cancellationToken)
                                .recoverValue(e -> {
                                    // An admin mode failure is logged and ignored, so the state
                                    // read still runs.
                                    Logger.warnWithThrowable(LOG_TAG, "Couldn't deactivate admin mode and sync after binding.", e);
                                    return null;
                                })

                                // Get the new public state.
                                .thenCompose(v -> api.queryPublicState(session, cancellationToken))
                                .mapResult(queryPublicStateCommandResultTaskResult -> {
                                    LockState lockState;
                                    try {
                                        lockState = LockStateMapper.toLockStateFromInfo(queryPublicStateCommandResultTaskResult.get());
                                    } catch (Exception e) {
                                        Logger.warnWithThrowable(LOG_TAG, "invoke: Couldn't query public state. use session for lockstate", e);
                                        // A failed query or mapping falls back to the session's
                                        // query data.
                                        lockState = LockStateMapper.toLockStateFromQuery(session.getQuery());
                                    }
                                    // Progress reaches 1 only after the state is mapped, on the Ok
                                    // path.
                                    progress.invoke(1f);
                                    // Reports the unbind stage's code, which is Ok on this path.
                                    return new SyncLockResult(unbindResult.getErrorCode(), lockState);
                                });
                    }
                });
    }
}
