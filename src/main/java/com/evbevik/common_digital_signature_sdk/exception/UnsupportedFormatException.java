/*
 * Checked exception for unsupported formats, accepting a message, a cause or both, and adding
 * nothing else.
 */
package com.evbevik.common_digital_signature_sdk.exception;

public class UnsupportedFormatException extends Exception {

    public UnsupportedFormatException(String message) {
        super(message);
    }

    public UnsupportedFormatException(Throwable cause) {
        super(cause);
    }

    public UnsupportedFormatException(String message, Throwable cause) {
        super(message, cause);
    }

}
