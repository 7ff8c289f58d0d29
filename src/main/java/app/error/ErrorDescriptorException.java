package app.error;

import com.tapkey.mobile.model.TkErrorDescriptor;

/**
 * Unchecked exception carrying an error descriptor. The message reads "errorCode: message".
 */
public class ErrorDescriptorException extends RuntimeException {
    public final TkErrorDescriptor errorDescriptor;

    public ErrorDescriptorException(TkErrorDescriptor errorDescriptor) {
        super(errorDescriptor.getErrorCode() + ": " + errorDescriptor.getMessage());
        this.errorDescriptor = errorDescriptor;
    }

    public TkErrorDescriptor getErrorDescriptor() {
        return errorDescriptor;
    }
}
