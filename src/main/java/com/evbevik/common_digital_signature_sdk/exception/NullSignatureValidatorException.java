/*
 * Checked exception for a missing signature validator, built from a message, a cause or both, with
 * no extra state.
 */
package com.evbevik.common_digital_signature_sdk.exception;

public class NullSignatureValidatorException extends Exception {

    public NullSignatureValidatorException(String message) {
        super(message);
    }

    public NullSignatureValidatorException(Throwable cause) {
        super(cause);
    }

    public NullSignatureValidatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
