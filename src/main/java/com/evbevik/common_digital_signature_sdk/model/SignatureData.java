/*
 * Mutable holder pairing a private key with its signer certificate, a certificate chain and a
 * signature algorithm name, typed by certificate class so the signer and the chain share one type.
 */
package com.evbevik.common_digital_signature_sdk.model;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

/**
 * C fixes the certificate subtype, such as X509Certificate, for both the single certificate and
 * every chain entry.
 */
public class SignatureData<C extends Certificate> {

    private PrivateKey mPrivateKey;
    private C mCertificate;
    /**
     * Kept as the list passed in, with no copy and no check that it starts with mCertificate.
     */
    private List<C> mCertificateChain;
    private String mSignatureAlgorithm;

    public SignatureData(PrivateKey privateKey, C certificate, List<C> certificateChain, String signatureAlgorithm) {
        mPrivateKey = privateKey;
        mCertificate = certificate;
        mCertificateChain = certificateChain;
        mSignatureAlgorithm = signatureAlgorithm;
    }

    public PrivateKey getPrivateKey() {
        return mPrivateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.mPrivateKey = privateKey;
    }

    public C getCertificate() {
        return mCertificate;
    }

    public void setCertificate(C certificate) {
        this.mCertificate = certificate;
    }

    public List<C> getCertificateChain() {
        return mCertificateChain;
    }

    public void setCertificateChain(List<C> certificateChain) {
        this.mCertificateChain = certificateChain;
    }

    public String getSignatureAlgorithm() {
        return mSignatureAlgorithm;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.mSignatureAlgorithm = signatureAlgorithm;
    }

}
