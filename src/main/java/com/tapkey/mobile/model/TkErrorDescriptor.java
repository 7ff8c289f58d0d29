package com.tapkey.mobile.model;

/**
 * Describes an error reported by the server or the relay: a code, a message and optional details.
 */
public class TkErrorDescriptor {
    private String errorCode;
    private String message;
    private String details;

    public TkErrorDescriptor(String errorCode, String message, String details) {
        this.errorCode = errorCode;
        this.message = message;
        this.details = details;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
