package com.evbevik.common_digital_signature_sdk.signer;

import com.evbevik.common_digital_signature_sdk.exception.SignatureOperationException;
import com.evbevik.common_digital_signature_sdk.exception.UnexpectedException;
import com.evbevik.common_digital_signature_sdk.service.ISignatureService;

import java.io.IOException;

/**
 * The interface for signer using Pdf file format
 */
public interface IPdfSigner {
    /**
     * Sign the data of a Pdf file
     * @param file The Pdf file data
     * @param isVisible If the signature stamp is visible or not
     * @return The signed file as a byte array
     * @throws SignatureOperationException If the signing operation fails
     * @throws IOException If there was any problem instantiating the
     * sign method
     * @throws UnexpectedException external exception form a completely unknown situation
     */
    byte[] signPdf(byte[] file, boolean isVisible) throws SignatureOperationException, IOException, UnexpectedException;

    /**
     * Places the stamp at explicit x and y coordinates on the given page. The page is a boxed
     * Integer, so callers can pass null, and the implementation decides what that means.
     */
    byte[] signPdf(byte[] file, boolean isVisible, double x, double y, Integer page) throws SignatureOperationException, IOException, UnexpectedException;

    /**
     * Same as the coordinate overload, but the stamp goes to one of the preset positions instead
     * of explicit x and y values.
     */
    byte[] signPdf(byte[] file, boolean isVisible, ISignatureService.DigitalSignaturePosition position, Integer page) throws SignatureOperationException, IOException, UnexpectedException;
}
