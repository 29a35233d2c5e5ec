/*
 * Result of validating one signature: the signer's certificate bytes with a certificate status and
 * a signature status, or, when validation itself failed, an error with both statuses UNKNOWN.
 * DigitalSignatureClient receives a JSON list of these from its validateSignatures endpoint.
 */
package com.evbevik.common_digital_signature_sdk.model;

import com.evbevik.common_digital_signature_sdk.rest.error.GenericError;
import com.evbevik.common_digital_signature_sdk.validator.certificate.ICertificateValidator;
import com.evbevik.common_digital_signature_sdk.validator.signature.SignatureStatus;

/**
 * Gson builds instances from reply JSON without running either constructor, so any field absent
 * from the JSON stays null.
 */
public class SignatureValidationInfo {
    private byte[] mCertificate;
    private ICertificateValidator.CertificateStatus mCertificateStatus;
    private SignatureStatus mSignatureStatus;
    private GenericError mValidationError;

    /**
     * Success form; the error is cleared to null, so a null getValidationError marks a result
     * built this way.
     */
    public SignatureValidationInfo(byte[] certificate, ICertificateValidator.CertificateStatus certificateStatus, SignatureStatus signatureStatus) {
        mCertificate = certificate;
        mCertificateStatus = certificateStatus;
        mSignatureStatus = signatureStatus;
        mValidationError = null;
    }

    /**
     * Error form: delegates with a null certificate and UNKNOWN statuses, then sets the error that
     * the delegated constructor had just cleared.
     */
    public SignatureValidationInfo(GenericError validationError) {
        this(null, ICertificateValidator.CertificateStatus.UNKNOWN, SignatureStatus.UNKNOWN);

        mValidationError = validationError;
    }

    public byte[] getCertificate() {
        return mCertificate;
    }

    public void setCertificate(byte[] certificate) {
        this.mCertificate = certificate;
    }

    public ICertificateValidator.CertificateStatus getCertificateStatus() {
        return mCertificateStatus;
    }

    public void setCertificateStatus(ICertificateValidator.CertificateStatus certificateStatus) {
        this.mCertificateStatus = certificateStatus;
    }

    public GenericError getValidationError() {
        return mValidationError;
    }

    public void setValidationError(GenericError validationError) {
        this.mValidationError = validationError;
    }

    public SignatureStatus getSignatureStatus() {
        return mSignatureStatus;
    }

    public void setSignatureStatus(SignatureStatus signatureStatus) {
        this.mSignatureStatus = signatureStatus;
    }
}
