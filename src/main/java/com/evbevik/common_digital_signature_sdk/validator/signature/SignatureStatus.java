package com.evbevik.common_digital_signature_sdk.validator.signature;

/**
 * Result of verifying one signature of a document
 */
public enum SignatureStatus {
    VALID, INVALID, UNKNOWN
}
