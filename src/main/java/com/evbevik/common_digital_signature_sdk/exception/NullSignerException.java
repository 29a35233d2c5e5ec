/*
 * Checked exception for a missing signer, with message, cause and combined constructors and no
 * extra state.
 */
package com.evbevik.common_digital_signature_sdk.exception;

public class NullSignerException extends Exception {

    public NullSignerException(String message) {
        super(message);
    }

    public NullSignerException(Throwable cause) {
        super(cause);
    }

    public NullSignerException(String message, Throwable cause) {
        super(message, cause);
    }
}
