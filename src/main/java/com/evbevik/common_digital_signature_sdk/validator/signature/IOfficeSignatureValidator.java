package com.evbevik.common_digital_signature_sdk.validator.signature;

import com.evbevik.common_digital_signature_sdk.exception.SignatureValidationException;
import com.evbevik.common_digital_signature_sdk.exception.UnexpectedException;
import com.evbevik.common_digital_signature_sdk.model.SignatureValidationInfo;

import java.io.IOException;
import java.util.List;

/**
 * The interface for signature validators of the Office file format
 */
public interface IOfficeSignatureValidator {
    /**
     * Validate the signatures of a Office file, the result goes to the listener
     *
     * @param file        The Office file data
     * @param listener    The listener for the validation result
     * @param requestCode The code handed back to the listener
     */
    void validateOfficeSignatures(byte[] file, SignatureValidatorListener listener, int requestCode) throws SignatureValidationException, IOException, UnexpectedException;

    /**
     * Validate the signatures of a Office file
     *
     * @param file The Office file data
     * @return The validation information of every signature
     */
    List<SignatureValidationInfo> validateOfficeSignatures(byte[] file) throws SignatureValidationException, IOException, UnexpectedException, UnsupportedOperationException;
}
