package api;

import app.error.ErrorDescriptorException;

import com.tapkey.mobile.model.TkErrorDescriptor;

/**
 * Thrown when a REST call answers with a status of 300 or above.
 */
public class ApiException extends ErrorDescriptorException {
    public ApiException(TkErrorDescriptor errorDescriptor) {
        super(errorDescriptor);
    }
}
