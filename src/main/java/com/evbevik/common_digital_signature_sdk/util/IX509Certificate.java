package com.evbevik.common_digital_signature_sdk.util;

/**
 * Interface with the essential data of a certificate
 * the methods are related with Java class {@link java.security.cert.X509Certificate}
 */
public interface IX509Certificate {

    /**
     * Gets the issuer's common name from the X509 certificate
     * @return The Issuer's common name
     */
    String getIssuerCN();

    /**
     * Gets the subject's common name from the X509 certificate
     * @return The Subject's common name
     */
    String getSubjectCN();
}
