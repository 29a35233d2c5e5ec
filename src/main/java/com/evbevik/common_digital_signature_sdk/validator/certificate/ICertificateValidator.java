package com.evbevik.common_digital_signature_sdk.validator.certificate;

import com.evbevik.common_digital_signature_sdk.exception.CertificateValidationException;
import com.evbevik.common_digital_signature_sdk.exception.UnexpectedException;

import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.util.List;
import java.util.Set;

/**
 * The interface for certificate validators. The SDK's caller hands its implementation to the
 * signature service.
 *
 * @param <C> The type of cryptographic certificate
 */
public interface ICertificateValidator<C extends Certificate> {

    /**
     * Status of a certificate. VALID, EXPIRED and REVOKED are the stored statuses 1, 2 and 3.
     */
    enum CertificateStatus {
        VALID, EXPIRED, REVOKED, UNKNOWN
    }

    /**
     * Validate a given cryptographic certificate
     *
     * @param certificate  The certificate to validate
     * @param trustAnchors The trust anchors to build the certificate's path
     * @param crlList      The certificate revocation list
     * @return The current status of the certificate
     * @throws CertificateValidationException If there are general problems during the validation
     * @throws UnexpectedException            external exception form a completely unknown situation
     */
    CertificateStatus validateCertificate(C certificate, Set<TrustAnchor> trustAnchors, List<C> crlList) throws CertificateValidationException, UnexpectedException;
}
