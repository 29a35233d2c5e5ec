/*
 * Checked exception for certificate validation failures, created from a message, a cause or both,
 * with no added behavior.
 */
package com.evbevik.common_digital_signature_sdk.exception;

public class CertificateValidationException extends Exception {

    public CertificateValidationException(String message) {
        super(message);
    }

    public CertificateValidationException(Throwable cause) {
        super(cause);
    }

    public CertificateValidationException(String message, Throwable cause) {
        super(message, cause);
    }

}
