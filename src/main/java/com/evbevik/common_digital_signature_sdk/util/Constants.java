package com.evbevik.common_digital_signature_sdk.util;

/**
 * Constants required for the library's functionality
 */
public class Constants {
    //The context path according to the web root's application name
    public static final String API_CONTEXT_PATH = "/DigitalSignatureRestApi";
    //The controller where the requested service is
    public static final String DIGITAL_SIGNATURE_CONTROLLER = "/DigitalSignature";
    //The service verstion request
    public static final String IS_VERSION_VALID = "/isVersionValid";
    //The service for signing documents request
    public static final String SIGN_FILE = "/signFile";
    //The service to perform signature validation to a specified document
    public static final String VALIDATE_SIGNATURES = "/validateSignatures";
    //The service to perform certificate's validation
    public static final String VALIDATE_CERTIFICATE = "/validateCertificate";
    //The format for requesting sign and validation services
    public static final String FORMAT = "format";
    //Is for import for signing service
    public static final String IS_FOR_IMPORT = "isForImport";
    //The service client in the request
    public static final String SERVICE_CLIENT = "serviceClient";
    //The signature container tag for sending signature data in specific operations
    public static final String SIGNATURE_CONTAINER = "SignatureContainer";
    //The file container for send the file to validate via the service
    public static final String FILE_TO_VALIDATE_SIGNATURES = "fileToValidateSignatures";
    //The certificate container for send the certificate to validate via the service
    public static final String CERTIFICATE_TO_VALIDATE = "CertificateToValidate";

    /**
     * Represents the service's results of a
     * different operation in related request result
     */
    public enum AsyncResult {
        /**
         * Outcome passed to SignatureListener.onSignaturesValidated. With ERROR the validation
         * list may hold no valid information, so listeners should check this value before reading
         * the list.
         */
        OK, ERROR
    }
}
