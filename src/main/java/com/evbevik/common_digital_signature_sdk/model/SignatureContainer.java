/*
 * Serializable holder for one signing request: the key store's raw bytes with its password, the
 * bytes of the file to sign and that file's format, which DigitalSignatureClient.signFile fills
 * and serializes into a multipart part.
 */
package com.evbevik.common_digital_signature_sdk.model;

import com.evbevik.common_digital_signature_sdk.service.ISignatureService;

import java.io.Serializable;

public class SignatureContainer implements Serializable {

    /**
     * Fixed so Java serialization keeps accepting instances written earlier; changing it makes
     * those fail to deserialize.
     */
    private static final long serialVersionUID = -5929783376675061282L;

    private byte[] mKeyStore;
    private String mKeyStorePassword;
    private byte[] mFileToSign;
    private ISignatureService.FileFormat mFileFormat;

    public SignatureContainer(byte[] keyStore, String keyStorePassword, byte[] fileToSign, ISignatureService.FileFormat fileFormat) {
        mKeyStore = keyStore;
        mKeyStorePassword = keyStorePassword;
        mFileToSign = fileToSign;
        mFileFormat = fileFormat;
    }

    /**
     * Returns the stored array itself, so later changes by the caller show through; the setters
     * likewise keep the array they are given.
     */
    public byte[] getKeyStore() {
        return mKeyStore;
    }

    public void setKeyStore(byte[] keyStore) {
        this.mKeyStore = keyStore;
    }

    public String getKeyStorePassword() {
        return mKeyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.mKeyStorePassword = keyStorePassword;
    }

    public byte[] getFileToSign() {
        return mFileToSign;
    }

    public void setFileToSign(byte[] fileToSign) {
        this.mFileToSign = fileToSign;
    }

    public ISignatureService.FileFormat getFileFormat() {
        return mFileFormat;
    }

    public void setFileFormat(ISignatureService.FileFormat fileFormat) {
        this.mFileFormat = fileFormat;
    }
}
