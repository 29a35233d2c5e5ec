/*
 * Walks the signatures of a PDF one at a time on a background thread and reports the collected
 * results to a listener. validatePdfSignatures loads the document and starts
 * validateNextSignature. For each signature, validateNextSignature parses the CMS data, verifies
 * it with the signer's certificate and then asks the DigitalSignatureClient to check that
 * certificate. The client's onCertificateValidated callback stores the entry and resumes the walk,
 * so the fields hold state shared between each request and its callback. When no signatures
 * remain, the listener gets the list with OK and all state is cleared.
 */
package com.evbevik.android_digital_signature_sdk.validator.signature;

import com.evbevik.common_digital_signature_sdk.exception.SignatureValidationException;
import com.evbevik.common_digital_signature_sdk.exception.UnexpectedException;
import com.evbevik.common_digital_signature_sdk.model.SignatureValidationInfo;
import com.evbevik.common_digital_signature_sdk.rest.client.DigitalSignatureClient;
import com.evbevik.common_digital_signature_sdk.rest.error.GenericError;
import com.evbevik.common_digital_signature_sdk.service.ISignatureService;
import com.evbevik.common_digital_signature_sdk.util.Constants.AsyncResult;
import com.evbevik.common_digital_signature_sdk.validator.certificate.ICertificateValidator.CertificateStatus;
import com.evbevik.common_digital_signature_sdk.validator.signature.IPdfSignatureValidator;
import com.evbevik.common_digital_signature_sdk.validator.signature.SignatureStatus;
import com.evbevik.common_digital_signature_sdk.validator.signature.SignatureValidatorListener;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.util.Store;

public class SpongyCastleValidator implements IPdfSignatureValidator, DigitalSignatureClient.RestSignatureListener {

    /**
     * Results in signature order; an entry is added either at once on an error or when the
     * certificate callback arrives.
     */
    private List<SignatureValidationInfo> mValidationResult;
    private byte[] mFileToValidateSignatures;
    private DigitalSignatureClient mDigitalSignatureClient;
    private SignatureValidatorListener mListener;
    private int mRequestCode;
    /**
     * Current position in the signature list; it carries the walk across the asynchronous
     * certificate callbacks.
     */
    private ListIterator<PDSignature> mSignaturesIterator;
    /**
     * The entry for the signature whose certificate check is in flight; onCertificateValidated
     * completes it and appends it.
     */
    private SignatureValidationInfo mCurrentSignatureValidationInfo;

    /**
     * Registering as the client's listener routes that client's certificate results back into
     * onCertificateValidated.
     */
    public SpongyCastleValidator(DigitalSignatureClient digitalSignatureClient) {
        digitalSignatureClient.setListener(this);
        this.mDigitalSignatureClient = digitalSignatureClient;
    }

    /**
     * Drops the listener, the results and the document bytes, and sets the request code to -1.
     */
    private void clean() {
        mListener = null;
        mRequestCode = -1;
        mValidationResult = null;
        mFileToValidateSignatures = null;
        mSignaturesIterator = null;
        mCurrentSignatureValidationInfo = null;
    }

    @Override
    public void validatePdfSignatures(byte[] fileToValidateSignatures, SignatureValidatorListener dataSignerListener, int requestCode) {
        // Clearing first discards anything left by an earlier run before the new run's state is
        // set.
        clean();
        mListener = dataSignerListener;
        mRequestCode = requestCode;
        mValidationResult = new ArrayList<>();
        mFileToValidateSignatures = fileToValidateSignatures;

        // Each call creates its own executor. shutdown in finally lets the submitted task run to
        // the end but accepts no more work.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        try {
            executorService.execute(() -> {
                try {
                    PDDocument pdDocument = PDDocument.load(mFileToValidateSignatures);

                    mSignaturesIterator = pdDocument.getSignatureDictionaries().listIterator();
                    // The signatures read their contents and byte ranges from
                    // mFileToValidateSignatures, so the document is no longer needed.
                    pdDocument.close();

                    validateNextSignature();
                } catch (IOException e) {
                    // A load failure ends the run at once with a null list and ERROR. A fixed text
                    // replaces a cause message that is missing or empty. The listener is called on
                    // the background thread.
                    mListener.onSignaturesValidated(null,
                            AsyncResult.ERROR,
                            "Ocurrió un problema con el manejo de ficheros. Es probable que haya ocurrido un problema cargando el documento.",
                            "Mensaje: " + e.getMessage() + ", Causa: " + (e.getCause() == null || e.getCause().getMessage() == null || e.getCause().getMessage().equals("") ? "Causa desconocida." : e.getCause().getMessage()), mRequestCode);
                }
            });
        } finally {
            executorService.shutdown();
        }

    }

    @Override
    public List<SignatureValidationInfo> validatePdfSignatures(byte[] fileToValidateSignatures) throws SignatureValidationException, IOException, UnexpectedException, UnsupportedOperationException {
        // Only the asynchronous overload is supported; this one always throws.
        throw new UnsupportedOperationException("Operación \"public List<SignatureValidationInfo> validatePdfSignatures(byte[] fileToValidateSignatures)\" no soportada.");
    }

    /**
     * Handles one signature per call. On a parse error, or when a signature has no signer, it
     * calls itself for the next one. Otherwise it stops after requesting the certificate check and
     * is resumed from onCertificateValidated. The synchronous calls nest, so each run of skipped
     * or failed signatures deepens the stack.
     */
    private void validateNextSignature() {

        if (mSignaturesIterator.hasNext()) {

            PDSignature pdSignature = mSignaturesIterator.next();

            byte[] contents = null;
            byte[] signedContent = null;
            CMSSignedData cmsSignedData = null;
            Store certificatesStore = null;
            Iterator<SignerInformation> signersInformationIterator = null;

            try {

                // getContents extracts the CMS bytes, and getSignedContent joins the byte ranges
                // the signature covers. These ranges are attached as detached content, so
                // verification hashes exactly those parts of the file.
                contents = pdSignature.getContents(mFileToValidateSignatures);
                signedContent = pdSignature.getSignedContent(mFileToValidateSignatures);
                cmsSignedData = new CMSSignedData(new CMSProcessableByteArray(signedContent), contents);
                certificatesStore = cmsSignedData.getCertificates();
                signersInformationIterator = cmsSignedData.getSignerInfos().getSigners().iterator();

            } catch (CMSException | IOException e) {

                // A signature that cannot be parsed gets an error-only entry and the walk moves
                // on; return ends the rest of this call.
                mCurrentSignatureValidationInfo = new SignatureValidationInfo(new GenericError("Ocurrió un problema obteniendo la información de la firma digital.", e));
                mValidationResult.add(mCurrentSignatureValidationInfo);
                validateNextSignature();
                return;

            }

            // Only the first signer of each signature is checked.
            if (signersInformationIterator.hasNext()) {

                try {

                    SignerInformation signerInformation = signersInformationIterator.next();
                    // getMatches selects the certificates whose issuer and serial, or subject key
                    // identifier, match the signer ID.
                    List<X509CertificateHolder> certificateHolders = new ArrayList<>(certificatesStore.getMatches(signerInformation.getSID()));
                    // The first certificate in the store matching the signer's identifier is used.
                    // With none, get(0) throws, and the signature gets an error-only entry below.
                    X509CertificateHolder certificateHolder = certificateHolders.get(0);
                    byte[] certificateBytes = certificateHolder.getEncoded();

                    // The entry starts with both statuses UNKNOWN, so a later CMS failure still
                    // reports which certificate was involved.
                    mCurrentSignatureValidationInfo = new SignatureValidationInfo(certificateBytes, CertificateStatus.UNKNOWN, SignatureStatus.UNKNOWN);

                    InputStream inputStream = new ByteArrayInputStream(certificateBytes);
                    // The holder is parsed again into a JCA certificate, because the verifier
                    // builder needs a PublicKey.
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);

                    inputStream.close();

                    // A false result from verify marks the entry INVALID, while a malformed
                    // signature throws CMSException and is handled below.
                    boolean isSignatureValid = signerInformation.verify(new JcaSimpleSignerInfoVerifierBuilder().build(x509Certificate.getPublicKey()));
                    mCurrentSignatureValidationInfo.setSignatureStatus(isSignatureValid ? SignatureStatus.VALID : SignatureStatus.INVALID);

                    // The walk pauses here until onCertificateValidated appends the entry and
                    // continues it.
                    mDigitalSignatureClient.validateCertificate(certificateBytes, false);

                } catch (IOException | OperatorCreationException | CertificateException | IndexOutOfBoundsException e) {

                    // A lookup or parsing failure replaces the partly built entry with an
                    // error-only one and moves on without asking the client.
                    mCurrentSignatureValidationInfo = new SignatureValidationInfo(new GenericError("Ocurrió un problema obteniendo el certificado.", e));
                    mValidationResult.add(mCurrentSignatureValidationInfo);
                    validateNextSignature();

                } catch (CMSException e) {

                    // A CMS failure during verify keeps the entry that holds the certificate, with
                    // its signature status still UNKNOWN. It records the error and still requests
                    // the certificate check, so the walk resumes through the callback.
                    mCurrentSignatureValidationInfo.setValidationError(new GenericError("Ocurrió un problema validando la firma digital.", e));
                    mDigitalSignatureClient.validateCertificate(mCurrentSignatureValidationInfo.getCertificate(), false);

                }

            } else {
                // A signature without signers adds no entry to the results.
                validateNextSignature();
            }


        } else {
            // Success carries empty error texts. clean runs only after the listener has been
            // given the list.
            mListener.onSignaturesValidated(mValidationResult, AsyncResult.OK, "", "", mRequestCode);
            clean();
        }

    }

    @Override
    public void onVersionValidated(Boolean isValidVersion, AsyncResult asyncResult, String errorMessage, String debugError) {
        // Not necessary
    }

    @Override
    public void onFileSigned(byte[] payload, ISignatureService.FileFormat fileFormat, AsyncResult asyncResult, String errorMessage, String debugError) {
        // This validator never requests signing, so a signing result throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Completes the in-flight entry. A null status leaves it UNKNOWN, and asyncResult and the
     * error texts are not read. The entry is appended in every case and the next signature starts.
     */
    @Override
    public void onCertificateValidated(CertificateStatus certificateStatus, AsyncResult asyncResult, String errorMessage, String debugError) {

        if (certificateStatus != null) {
            mCurrentSignatureValidationInfo.setCertificateStatus(certificateStatus);
        }

        mValidationResult.add(mCurrentSignatureValidationInfo);
        validateNextSignature();

    }

    @Override
    public void onSignaturesValidated(List<SignatureValidationInfo> signatureValidationInfoResult, AsyncResult asyncResult, String errorMessage, String debugError) {
        // The client's list-level result is not used by this validator and throws.
        throw new UnsupportedOperationException();
    }
}
