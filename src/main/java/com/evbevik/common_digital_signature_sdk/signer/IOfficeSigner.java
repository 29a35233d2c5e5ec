package com.evbevik.common_digital_signature_sdk.signer;

import com.evbevik.common_digital_signature_sdk.exception.SignatureOperationException;
import com.evbevik.common_digital_signature_sdk.exception.UnexpectedException;

import java.io.IOException;

/**
 * The interface for signer using Office file format
 */
public interface IOfficeSigner {
    /**
     * Sign the data of an Office document
     * @param file The Office file data
     * @param isVisible If the signature stamp is visible or not
     * @return The signed file as a byte array
     * @throws SignatureOperationException If the signing operation fails
     * @throws IOException If there was any problem instantiating the
     * sign method
     * @throws UnexpectedException external exception form a completely unknown situation
     */
    byte[] signOfficeDoc(byte[] file, boolean isVisible) throws SignatureOperationException, IOException, UnexpectedException;
}
