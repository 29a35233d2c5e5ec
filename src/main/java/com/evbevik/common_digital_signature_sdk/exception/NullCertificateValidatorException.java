/*
 * Checked exception for a missing certificate validator, built from a message, a cause or both,
 * with no extra state.
 */
package com.evbevik.common_digital_signature_sdk.exception;

public class NullCertificateValidatorException extends Exception {

    public NullCertificateValidatorException(String message) {
        super(message);
    }

    public NullCertificateValidatorException(Throwable cause) {
        super(cause);
    }

    public NullCertificateValidatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
