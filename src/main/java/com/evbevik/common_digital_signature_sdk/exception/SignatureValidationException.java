/*
 * Checked exception for signature validation failures, created from a message, a cause or both,
 * with no added behavior.
 */
package com.evbevik.common_digital_signature_sdk.exception;

public class SignatureValidationException extends Exception {

    public SignatureValidationException(String message) {
        super(message);
    }

    public SignatureValidationException(Throwable cause) {
        super(cause);
    }

    public SignatureValidationException(String message, Throwable cause) {
        super(message, cause);
    }

}
