/*
 * Checked exception for failed signature operations, created from a message, a cause or both, with
 * no added behavior.
 */
package com.evbevik.common_digital_signature_sdk.exception;

public class SignatureOperationException extends Exception {

    public SignatureOperationException(String message) {
        super(message);
    }

    public SignatureOperationException(Throwable cause) {
        super(cause);
    }

    public SignatureOperationException(String message, Throwable cause) {
        super(message, cause);
    }

}
