package com.evbevik.common_digital_signature_sdk.validator.signature;

import com.evbevik.common_digital_signature_sdk.exception.SignatureValidationException;
import com.evbevik.common_digital_signature_sdk.exception.UnexpectedException;
import com.evbevik.common_digital_signature_sdk.model.SignatureValidationInfo;

import java.io.IOException;
import java.util.List;

/**
 * The interface for signature validators of the Pdf file format
 */
public interface IPdfSignatureValidator {
    /**
     * Validate the signatures of a Pdf file, the result goes to the listener
     *
     * @param file        The Pdf file data
     * @param listener    The listener for the validation result
     * @param requestCode The code handed back to the listener
     */
    void validatePdfSignatures(byte[] file, SignatureValidatorListener listener, int requestCode) throws SignatureValidationException, IOException, UnexpectedException;

    /**
     * Validate the signatures of a Pdf file
     *
     * @param file The Pdf file data
     * @return The validation information of every signature
     */
    List<SignatureValidationInfo> validatePdfSignatures(byte[] file) throws SignatureValidationException, IOException, UnexpectedException, UnsupportedOperationException;
}
