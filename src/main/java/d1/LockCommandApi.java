/*
 * Declares asynchronous lock operations run over a TagSession, each cancellable through a
 * CancellationToken. triggerLock, activateAdminMode and unbindLockOffline return a CommandResult,
 * queryPublicState returns a PublicStateInfo, and bind, unbind and sync return a
 * SyncLockCommandResult while taking a boxed Integer timeout and a Float progress callback.
 * bindLock alone also takes an owner account id and a force flag.
 */
package d1;

import com.tapkey.mobile.model.CommandResult;
import com.tapkey.mobile.model.PublicStateInfo;
import com.tapkey.mobile.model.SyncLockCommandResult;

import app.async.CancellationToken;
import app.async.Promise;
import functional.ProgressCallback;
import sessions.TagSession;

public interface LockCommandApi {
    Promise<CommandResult> triggerLock(TagSession session, CancellationToken ct);

    Promise<CommandResult> activateAdminMode(TagSession session, CancellationToken ct);

    Promise<CommandResult> unbindLockOffline(TagSession session, CancellationToken ct);

    Promise<PublicStateInfo> queryPublicState(TagSession session, CancellationToken ct);

    Promise<SyncLockCommandResult> unbindLock(TagSession session, Integer timeoutMs,
            ProgressCallback<Float, RuntimeException> progress, CancellationToken ct);

    Promise<SyncLockCommandResult> bindLock(String userId, String ownerAccountId, TagSession session, boolean force,
            Integer timeoutMs, ProgressCallback<Float, RuntimeException> progress, CancellationToken ct);

    Promise<SyncLockCommandResult> syncLockForUser(String userId, TagSession session, Integer timeoutMs,
            ProgressCallback<Float, RuntimeException> progress, CancellationToken ct);
}
