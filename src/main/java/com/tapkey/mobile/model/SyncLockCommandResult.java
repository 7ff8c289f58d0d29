package com.tapkey.mobile.model;

import net.dalsalix.mc.model.ValidityError;

/**
 * Outcome of a relay operation (bind, unbind, sync).
 */
public class SyncLockCommandResult {
    private final ValidityError errorCode;

    public SyncLockCommandResult(ValidityError errorCode) {
        this.errorCode = errorCode;
    }

    public ValidityError getErrorCode() {
        return errorCode;
    }
}
