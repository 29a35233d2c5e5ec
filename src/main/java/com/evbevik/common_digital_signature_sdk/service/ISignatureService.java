package com.evbevik.common_digital_signature_sdk.service;

import com.evbevik.common_digital_signature_sdk.exception.CertificateValidationException;
import com.evbevik.common_digital_signature_sdk.exception.KeyStoreHandlingException;
import com.evbevik.common_digital_signature_sdk.exception.NullCertificateValidatorException;
import com.evbevik.common_digital_signature_sdk.exception.NullSignatureValidatorException;
import com.evbevik.common_digital_signature_sdk.exception.NullSignerException;
import com.evbevik.common_digital_signature_sdk.exception.SignatureOperationException;
import com.evbevik.common_digital_signature_sdk.exception.SignatureValidationException;
import com.evbevik.common_digital_signature_sdk.exception.UnexpectedException;
import com.evbevik.common_digital_signature_sdk.exception.UnsupportedFormatException;
import com.evbevik.common_digital_signature_sdk.model.SignatureData;
import com.evbevik.common_digital_signature_sdk.model.SignatureValidationInfo;
import com.evbevik.common_digital_signature_sdk.signer.IOfficeSigner;
import com.evbevik.common_digital_signature_sdk.signer.IPdfSigner;
import com.evbevik.common_digital_signature_sdk.util.Constants;
import com.evbevik.common_digital_signature_sdk.validator.certificate.ICertificateValidator;
import com.evbevik.common_digital_signature_sdk.validator.signature.IOfficeSignatureValidator;
import com.evbevik.common_digital_signature_sdk.validator.signature.IPdfSignatureValidator;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.util.List;
import java.util.Set;

/**
 * Enables a set of operations for file signing and signature validation.
 * It also provides interaction with cryptographic x509 certificates.
 *
 * @param <C> The type or cryptographic certificate
 */
public interface ISignatureService<C extends Certificate> {

    /**
     * Accesible formats for files signing
     */
    enum FileFormat {
        /**
         * UNKNOWN is what Utils.getFormat returns for any extension other than .pdf, .docx, .xlsx
         * or .pptx, and Utils.getFormatExtension maps it to no extension at all. Both helpers
         * match these constants by name in a switch. A new constant therefore needs a case in each
         * of them. Without one, getFormatExtension gives it no extension and getFormat never
         * produces it from a file name.
         */
        PDF, EXCEL, WORD, POWER_POINT, UNKNOWN
    }

    /**
     * Positions for visible signature stamps on a supported
     * document format which supports it
     */
    enum DigitalSignaturePosition {
        /**
         * Preset stamp placements accepted by the signFile overload and the IPdfSigner.signPdf
         * overload that take a position instead of explicit x and y coordinates. The signer
         * implementation decides which coordinates each preset maps to on the page.
         */
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER
    }

    /**
     * Listener for the service's interface. any observer using
     * {@link #validateSignatures(byte[], FileFormat, SignatureListener, int)} should
     * implement the listener's method to get the result of the validation process
     */
    interface SignatureListener {
        /**
         * Called when the signature validator has finished it's job and will
         * send the result's of it's job, the operation could fail and
         * return no valid information
         *
         * @param validationInfo The validation information for all the signature containers
         *                       in the file
         * @param result         The result of the operation, OK if success or ERROR if fail
         * @param tag            An optional tag
         * @param message        An optional message
         * @param code           An optional code
         */
        void onSignaturesValidated(List<SignatureValidationInfo> validationInfo,
                                   Constants.AsyncResult result, String tag,
                                   String message, int code);
    }

    /**
     * Initializes the service, it will get a x509 certificate from the keystore,
     * the selected alias and password, so it can lock the special key pair used
     * for the signature's options
     *
     * @param keyStoreFile     The file representing the key store from where to get the certificate
     * @param keyStorePassword The keystore's access password
     * @param keyAlias         The alias of the key pair to use in the keystore
     * @return true if the operation of fill internal fields succeeds
     * @throws KeyStoreHandlingException If the keystore could not be loaded or the
     *                                   certificate can not be extracted
     * @throws IOException               If the keystore file could not be accessed
     * @throws UnexpectedException       external exception form a completely unknown situation
     */
    boolean init(File keyStoreFile, String keyStorePassword, String keyAlias) throws KeyStoreHandlingException, IOException, UnexpectedException;

    /**
     * Initializes the service, it will get a x509 certificate from the keystore,
     * based upon the selected alias, key password and keystore's password, so it can lock
     * the special key pair used for the signature's options.
     *
     * @param keyStoreFile     The file representing the key store from where to get the certificate
     * @param keyStorePassword The keystore's access password
     * @param keyAlias         The alias of the key pair to use in the keystore
     * @param keyPassword      The key access password for the chosen alias
     * @return true if the operation of fill internal fields succeeds
     * @throws KeyStoreHandlingException If the keystore could not be loaded or the
     *                                   certificate can not be extracted
     * @throws IOException               If the keystore file could not be accessed
     * @throws UnexpectedException       external exception form a completely unknown situation
     */
    boolean init(File keyStoreFile, String keyStorePassword, String keyAlias, String keyPassword) throws KeyStoreHandlingException, IOException, UnexpectedException;

    /**
     * Initializes the service, it will get a x509 certificate from the keystore,
     * the selected alias and password, so it can lock the special key pair used
     * for the signature's options
     *
     * @param keyStoreFileData The file data representing the key store
     * @param keyStorePassword The keystore's access password
     * @param keyAlias         The alias of the key pair to use in the keystore
     * @return true if the operation of fill internal fields succeeds
     * @throws KeyStoreHandlingException If the keystore could not be loaded or the
     *                                   certificate can not be extracted
     * @throws IOException               If the keystore file could not be accessed
     * @throws UnexpectedException       external exception form a completely unknown situation
     */
    boolean init(byte[] keyStoreFileData, String keyStorePassword, String keyAlias) throws KeyStoreHandlingException, IOException, UnexpectedException;

    /**
     * Gets the loaded key store
     *
     * @return The keystore loaded on the initialization process
     */
    KeyStore getKeyStore();

    /**
     * Gets the keystore's access password.
     *
     * @return The keystore's password to access to it
     */
    String getKeyStorePassword();

    /**
     * Select a key pair from the keystore, the password and
     * x509 certificate associated to it will also be loaded
     *
     * @param keyAlias The alias of the key pair to use in the keystore
     * @throws KeyStoreHandlingException If the keystore is not initialized or there are
     *                                   problems to get the key pair based on the given alias
     * @throws UnexpectedException       external exception form a completely unknown situation
     */
    void selectKeyPair(String keyAlias) throws KeyStoreHandlingException, UnexpectedException;

    /**
     * Get the certificate chain associated to the selected key pair in the key store
     *
     * @return The X509 certificate chain array
     * @throws KeyStoreHandlingException If there is no previous key pair element selected
     *                                   or the imported certificate chain is not of X509 type
     * @throws UnexpectedException       external exception form a completely unknown situation
     */
    List<C> getCertificateChain() throws KeyStoreHandlingException, UnexpectedException;

    /**
     * Gets the selected certificate from the key pair
     *
     * @return The X509 certificate associated to the key pair
     * @throws KeyStoreHandlingException If there is no previous key pair element selected
     *                                   or the imported certificate is not of X509 type
     * @throws UnexpectedException       external exception form a completely unknown situation
     */
    C getSelectedCertificate() throws KeyStoreHandlingException, UnexpectedException;

    /**
     * Gets the selected private key from the key pair
     *
     * @return The private key of the selected key pair
     * @throws KeyStoreHandlingException If there is no previous key pair element selected
     * @throws UnexpectedException       external exception form a completely unknown situation
     */
    PrivateKey getSelectedPrivateKey() throws KeyStoreHandlingException, UnexpectedException;

    /**
     * Gets the selected public key from the key pair
     *
     * @return The public key of the selected key pair
     * @throws KeyStoreHandlingException If there is no previous key pair element selected
     * @throws UnexpectedException       external exception form a completely unknown situation
     */
    PublicKey getSelectedPublicKey() throws KeyStoreHandlingException, UnexpectedException;

    /**
     * Get the general signature data associated with the certificate and it's
     * key pair
     *
     * @return The data associated with the signature keys, the certificate
     * and it's chain
     */
    SignatureData<C> getSignatureData();

    /**
     * Sets the internal Pdf signer object
     *
     * @param pdfSigner The signer object for the internal Pdf signer
     */
    void setPdfSigner(IPdfSigner pdfSigner);

    /**
     * Sets the internal Office signer object
     *
     * @param officeSigner The signer object for the internal Office signer
     */
    void setOfficeSigner(IOfficeSigner officeSigner);

    /**
     * Sets the internal Pdf signature validator object
     *
     * @param pdfSignatureValidator The Pdf signature validator object
     */
    void setPdfSignatureValidator(IPdfSignatureValidator pdfSignatureValidator);

    /**
     * Sets the internal Office signature validator object
     *
     * @param officeSignatureValidator The Office signature validator object
     */
    void setOfficeSignatureValidator(IOfficeSignatureValidator officeSignatureValidator);

    /**
     * Sets the internal x509 certificate validator object
     *
     * @param certificateValidator The certificate validator object
     */
    void setCertificateValidator(ICertificateValidator certificateValidator);

    /**
     * Gets the internal Pdf signer object
     *
     * @return The signer object for the internal Pdf signer
     */
    IPdfSigner getPdfSigner();

    /**
     * Gets the internal Office signer object
     *
     * @return The signer object for the internal Office signer
     */
    IOfficeSigner getOfficeSigner();

    /**
     * Gets the internal Pdf signature validator object
     *
     * @return The Pdf signature validator object
     */
    IPdfSignatureValidator getPdfSignatureValidator();

    /**
     * Gets the internal Office signature validator object
     *
     * @return The Office signature validator object
     */
    IOfficeSignatureValidator getOfficeSignatureValidator();

    /**
     * Gets the internal x509 certificate validator
     *
     * @return The certificate validator object
     */
    ICertificateValidator getCertificateValidator();

    /**
     * Sign a supported digital format file with the digital signature.
     * The signature applied is invisible
     *
     * @param fileData    The file data in bytes
     * @param targetFormat The format supposed to be taken by the signer
     * @param isForImport If the request operation is to sign the file
     *                    for an import process or not
     * @return The file data signed
     * @throws IOException              If the file data could not be read or written
     * @throws SignatureOperationException If the signing operation fails
     * @throws UnsupportedFormatException  If the format of the file is not supported
     * @throws NullSignerException         If the internal signer for the requested format is not loaded
     * @throws UnexpectedException         external exception form a completely unknown situation
     */
    byte[] signFile(byte[] fileData, FileFormat targetFormat, boolean isForImport) throws UnsupportedFormatException, SignatureOperationException, NullSignerException, IOException, UnexpectedException;

    /**
     * Sign a supported digital format file with the digital signature.
     * The signature applied is visible
     *
     * @param fileData    The file data in bytes
     * @param targetFormat The format supposed to be taken by the signer
     * @param isForImport If the request operation is to sign the file
     *                    for an import process or not
     * @param x           The x position in the page for the visible signature
     * @param y           The y position in the page for the visible signature
     * @param page        The page number where to place the visible signature
     * @return The file data signed
     * @throws IOException              If the file data could not be read or written
     * @throws SignatureOperationException If the signing operation fails
     * @throws UnsupportedFormatException  If the format of the file is not supported
     * @throws NullSignerException         If the internal signer for the requested format is not loaded
     * @throws UnexpectedException         external exception form a completely unknown situation
     */
    byte[] signFile(byte[] fileData, FileFormat targetFormat, boolean isForImport, double x, double y, Integer page) throws UnsupportedFormatException, SignatureOperationException, NullSignerException, IOException, UnexpectedException;

    /**
     * Sign a supported digital format file with the digital signature.
     * The signature applied is visible
     *
     * @param fileData    The file data in bytes
     * @param targetFormat The format supposed to be taken by the signer
     * @param isForImport If the request operation is to sign the file
     *                    for an import process or not
     * @param position    The position in the page for the visible signature
     * @param page        The page number where to place the visible signature
     * @return The file data signed
     * @throws IOException              If the file data could not be read or written
     * @throws SignatureOperationException If the signing operation fails
     * @throws UnsupportedFormatException  If the format of the file is not supported
     * @throws NullSignerException         If the internal signer for the requested format is not loaded
     * @throws UnexpectedException         external exception form a completely unknown situation
     */
    byte[] signFile(byte[] fileData, FileFormat targetFormat, boolean isForImport, DigitalSignaturePosition position, Integer page) throws UnsupportedFormatException, SignatureOperationException, NullSignerException, IOException, UnexpectedException;

    /**
     * Validate the signatures contained in the data of a supported file format
     *
     * @param fileData     The file content in bytes
     * @param targetFormat The format supposed to be taken by the validator
     * @return The a list of signature validation information for every signature
     * @throws NullSignatureValidatorException If the internal signature validator for the
     *                                         requested format is not loaded
     * @throws UnsupportedOperationException   if the validation operation is
     *                                         not supported for the current target format
     * @throws UnsupportedFormatException      If the format of the file is not supported
     * @throws UnexpectedException             external exception form a completely unknown situation
     * @throws SignatureValidationException    If there is an error related to the general
     *                                         signature validation
     * @throws IOException                     if the file data cannot be read
     */
    List<SignatureValidationInfo> validateSignatures(byte[] fileData, FileFormat targetFormat) throws NullSignatureValidatorException, UnsupportedOperationException, UnsupportedFormatException, SignatureValidationException, IOException, UnexpectedException;

    /**
     * Validate the signatures contained in the data of a supported file format
     *
     * @param fileData           The file content in bytes
     * @param targetFormat       The format supposed to be taken by the validator
     * @param signatureListener  The listener for the validation operation
     * @param asynchronousOpCode The code specified in the request for the completion listener
     * @throws NullSignatureValidatorException If the internal signature validator for the
     *                                         requested format is not loaded
     * @throws UnsupportedOperationException   if the validation operation is
     *                                         not supported for the current target format
     * @throws UnsupportedFormatException      If the format of the file is not supported
     * @throws SignatureValidationException        If there is an error related to the general
     *                                         signature validation
     * @throws IOException                     if the file data cannot be read
     * @throws UnexpectedException             external exception form a completely unknown situation
     */
    void validateSignatures(byte[] fileData, FileFormat targetFormat, SignatureListener signatureListener, int asynchronousOpCode) throws NullSignatureValidatorException, UnsupportedOperationException, UnsupportedFormatException, SignatureValidationException, IOException, UnexpectedException;

    /**
     * Validate a given cryptographic certificate
     *
     * @param certificate The certificate to validate
     * @param anchors     The trust anchors to use on the certificate validator
     * @param crlCollection    The certificate revocation collection
     * @return The current status of the certificate
     * @throws NullCertificateValidatorException If there is no internal certificate validator
     * @throws CertificateValidationException        If there general problems during the certificate validation
     * @throws UnexpectedException               external exception form a completely unknown situation
     */
    ICertificateValidator.CertificateStatus validateCertificate(C certificate, Set<TrustAnchor> anchors, List<C> crlCollection) throws NullCertificateValidatorException, CertificateValidationException, UnexpectedException;

    /**
     * Validate the certificate selected from the service
     *
     * @param anchors   The trust anchors to use on the certificate validator
     * @param crlCollection  The certificate revocation collection
     * @return The current status of the certificate
     * @throws NullCertificateValidatorException If there is no internal certificate validator
     * @throws CertificateValidationException        If there general problems during the certificate validation
     * @throws UnexpectedException               external exception form a completely unknown situation
     */
    ICertificateValidator.CertificateStatus validateCertificate(Set<TrustAnchor> anchors, List<C> crlCollection) throws NullCertificateValidatorException, CertificateValidationException, UnexpectedException;
}
