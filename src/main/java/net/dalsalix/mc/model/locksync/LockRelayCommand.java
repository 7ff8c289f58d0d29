/*
 * Common contract for commands that act on a lock through a tag session and report progress and a
 * SyncLockResult asynchronously.
 */
package net.dalsalix.mc.model.locksync;

import app.async.CancellationToken;
import app.async.Promise;

import d1.LockCommandApi;

import sessions.TagSession;

import functional.ProgressCallback;

import java.io.Serializable;

/**
 * Extending Serializable lets command objects be serialized.
 */
public interface LockRelayCommand extends Serializable {
    Promise<SyncLockResult> startCommandAsync(
            LockCommandApi api,
            TagSession session,
            ProgressCallback<Float, RuntimeException> progress,
            CancellationToken cancellationToken);
}
