package com.evbevik.common_digital_signature_sdk.validator.signature;

import com.evbevik.common_digital_signature_sdk.model.SignatureValidationInfo;
import com.evbevik.common_digital_signature_sdk.util.Constants;

import java.util.List;

/**
 * Receives the result of an asynchronous signature validation
 */
public interface SignatureValidatorListener {
    /**
     * @param validations  The validation information of every signature, null on ERROR
     * @param result       OK if the validation finished, ERROR if it failed
     * @param errorMessage The error message, empty on OK
     * @param debugError   The technical error information, empty on OK
     * @param requestCode  The code given when the validation was requested
     */
    void onSignaturesValidated(List<SignatureValidationInfo> validations, Constants.AsyncResult result,
                               String errorMessage, String debugError, int requestCode);
}
