/*
 * Immutable outcome of a lock relay command: an error code, an optional lock state and an optional
 * error descriptor. The shorter constructors set the omitted parts to null, so getLockState and
 * getTkErrorDescriptor may return null.
 */
package net.dalsalix.mc.model.locksync;

import com.tapkey.mobile.model.LockState;
import com.tapkey.mobile.model.TkErrorDescriptor;

import net.dalsalix.mc.model.ValidityError;

/**
 * represents the result of a LockRelayCommand
 */
public class SyncLockResult {
    private final ValidityError errorCode;
    private final LockState lockState;
    private final TkErrorDescriptor tkErrorDescriptor;

    /**
     * Used for outcomes with no state, such as the communication error and Generic results in this
     * package.
     */
    public SyncLockResult(ValidityError errorCode) {
        this.errorCode = errorCode;
        this.lockState = null;
        this.tkErrorDescriptor = null;
    }

    public SyncLockResult(ValidityError errorCode, LockState lockState) {
        this.errorCode = errorCode;
        this.lockState = lockState;
        this.tkErrorDescriptor = null;
    }

    /**
     * The only constructor that sets the descriptor.
     */
    public SyncLockResult(ValidityError errorCode, LockState lockState, TkErrorDescriptor tkErrorDescriptor) {
        this.errorCode = errorCode;
        this.lockState = lockState;
        this.tkErrorDescriptor = tkErrorDescriptor;
    }

    /**
     * @return an error code or ValidityError.Ok if everything went as expected.
     */
    public ValidityError getErrorCode() {
        return this.errorCode;
    }

    public LockState getLockState() {
        return this.lockState;
    }

    public TkErrorDescriptor getTkErrorDescriptor() {
        return this.tkErrorDescriptor;
    }
}
