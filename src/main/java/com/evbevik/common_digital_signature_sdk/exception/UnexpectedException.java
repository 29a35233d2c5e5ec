/*
 * Checked exception for unexpected failures, with message, cause and combined constructors and no
 * extra state.
 */
package com.evbevik.common_digital_signature_sdk.exception;

public class UnexpectedException extends Exception {

    public UnexpectedException(String message) {
        super(message);
    }

    public UnexpectedException(Throwable cause) {
        super(cause);
    }

    public UnexpectedException(String message, Throwable cause) {
        super(message, cause);
    }

}
