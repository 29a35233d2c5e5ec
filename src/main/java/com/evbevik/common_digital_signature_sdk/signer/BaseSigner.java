package com.evbevik.common_digital_signature_sdk.signer;

import com.evbevik.common_digital_signature_sdk.model.SignatureData;

import java.security.cert.Certificate;

/**
 * Base class for any signer object, it will hold the required
 * data and routines needed by any signer object for it's
 * functionalities
 * @param <C> The type eor cryptographic certificate to use
 */
public abstract class BaseSigner<C extends Certificate> {
    //The special data related to the cryptographic and publickey signature containing every element
    protected SignatureData<C> mSignatureData;

    /**
     * Creates a base signer
     * @param signatureData The data to perform a signature
     */
    public BaseSigner(SignatureData<C> signatureData) {
        // The reference is stored as given, so later changes to the same SignatureData object are
        // seen by this signer. No null check is made here.
        mSignatureData = signatureData;
    }

    /**
     * Gets teh current signature data
     * @return The current signature data
     */
    public SignatureData<C> getSignatureData() {
        return mSignatureData;
    }

    /**
     * Sets the signature data to perform a signature operation of a file
     * @param signatureData The signature data
     */
    public void setSignatureData(SignatureData<C> signatureData) {
        // Replacing the data changes the keys and certificates that subclasses read from
        // mSignatureData on their next signing call.
        this.mSignatureData = signatureData;
    }
}
