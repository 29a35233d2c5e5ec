/*
 * Checked exception for key store handling problems, accepting a message, a cause or both, and
 * adding nothing else.
 */
package com.evbevik.common_digital_signature_sdk.exception;

public class KeyStoreHandlingException extends Exception {

    public KeyStoreHandlingException(String message) {
        super(message);
    }

    public KeyStoreHandlingException(Throwable cause) {
        super(cause);
    }

    public KeyStoreHandlingException(String message, Throwable cause) {
        super(message, cause);
    }

}
