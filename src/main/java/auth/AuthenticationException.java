package auth;

/**
 * A failed authentication step; the error code tells which one.
 */
public class AuthenticationException extends Exception {
    public final String errorCode;

    public AuthenticationException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
