/*
 * Runs DigitalSignatureClient, built through createDigitalSignatureClient exactly as the app
 * builds it, against the service at the app's service address. Every listener callback becomes an
 * Answer on a blocking queue. next() waits up to 30 seconds for each one, so a test issues a
 * request and then reads its answer. The tests cover the version check, certificate status for
 * four key stores, signing a Word file and validating its signatures, two signings started
 * together, and the error message for a wrong password.
 */
package com.evbevik.common_digital_signature_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evbevik.common_digital_signature_sdk.model.SignatureValidationInfo;
import com.evbevik.common_digital_signature_sdk.rest.client.DigitalSignatureClient;
import com.evbevik.common_digital_signature_sdk.service.ISignatureService.FileFormat;
import com.evbevik.common_digital_signature_sdk.util.Constants.AsyncResult;
import com.evbevik.common_digital_signature_sdk.util.Utils;
import com.evbevik.common_digital_signature_sdk.validator.certificate.ICertificateValidator.CertificateStatus;
import com.evbevik.common_digital_signature_sdk.validator.signature.SignatureStatus;
import com.evbevik.digital_signature_apk.TestSupport;
import com.evbevik.digital_signature_apk.util.AndroidAppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DigitalSignatureClient against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DigitalSignatureClientTest {

    /** One callback of the client's listener. */
    private static class Answer {
        /**
         * The payload's type depends on the callback (bytes, status, list or Boolean), and each
         * test casts it to the type it expects.
         */
        final Object mPayload;
        final AsyncResult mResult;
        final String mMessage;

        Answer(Object payload, AsyncResult result, String message) {
            mPayload = payload;
            mResult = result;
            mMessage = message;
        }
    }

    private final BlockingQueue<Answer> mAnswers = new LinkedBlockingQueue<>();
    /**
     * Callbacks may run on other threads, so the list is thread-safe. It records the format each
     * onFileSigned reports, so the concurrent-signing test can compare them.
     */
    private final List<FileFormat> mSignedFormats = new CopyOnWriteArrayList<>();
    /**
     * A new client is built before every test, so no state carries over between tests.
     */
    private DigitalSignatureClient mClient;

    @Before
    public void setUp() throws Exception {
        // The wait happens before the client is built, so no request goes out before the service
        // answers.
        TestSupport.INSTANCE.awaitStandIn();
        // Built as the app builds it: the app's service address, pinned certificate and version
        mClient = AndroidAppUtils.INSTANCE.createDigitalSignatureClient(RuntimeEnvironment.getApplication(),
                new DigitalSignatureClient.RestSignatureListener() {
                    @Override
                    public void onFileSigned(byte[] signedFileContent, FileFormat fileFormat, AsyncResult result, String message, String errorDebug) {
                        // The format is recorded before the Answer is queued, so once next()
                        // returns a signing answer, its format is already in the list.
                        mSignedFormats.add(fileFormat);
                        mAnswers.add(new Answer(signedFileContent, result, message));
                    }

                    @Override
                    public void onCertificateValidated(CertificateStatus certificateStatus, AsyncResult result, String message, String errorDebug) {
                        mAnswers.add(new Answer(certificateStatus, result, message));
                    }

                    @Override
                    public void onSignaturesValidated(List<SignatureValidationInfo> signaturesValidationInfo, AsyncResult result, String message, String errorDebug) {
                        mAnswers.add(new Answer(signaturesValidationInfo, result, message));
                    }

                    @Override
                    public void onVersionValidated(Boolean isVersionValid, AsyncResult result, String message, String errorDebug) {
                        mAnswers.add(new Answer(isVersionValid, result, message));
                    }
                });
    }

    private Answer next() throws InterruptedException {
        Answer answer = mAnswers.poll(30, TimeUnit.SECONDS);
        assertTrue("no answer from the client", answer != null);
        return answer;
    }

    /**
     * Opens a store from the stubs/data folder whose password is derived from the store's name the
     * same way for every store the tests use.
     */
    static KeyStore keyStore(String name) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/data/" + name + ".p12")) {
            keyStore.load(in, (name + "123").toCharArray());
        }
        return keyStore;
    }

    static X509Certificate certificate(String name) throws Exception {
        KeyStore keyStore = keyStore(name);
        // The first alias is taken, which assumes each test store holds a single entry.
        return (X509Certificate) keyStore.getCertificate(keyStore.aliases().nextElement());
    }

    @Test
    public void isVersionValid() throws Exception {
        // The answer arrives through onVersionValidated, and its payload is expected to be TRUE.
        mClient.isVersionValid();
        assertEquals(Boolean.TRUE, next().mPayload);
    }

    @Test
    public void validateCertificateGivesEachStatus() throws Exception {
        // These two arrays are matched by index. Note that the untrusted store is expected to
        // report UNKNOWN rather than a status of its own.
        String[] names = {"valid", "expired", "revoked", "untrusted"};
        CertificateStatus[] statuses = {CertificateStatus.VALID, CertificateStatus.EXPIRED, CertificateStatus.REVOKED, CertificateStatus.UNKNOWN};
        for (int i = 0; i < names.length; i++) {
            mClient.validateCertificate(certificate(names[i]), true);
            Answer answer = next();
            assertEquals(AsyncResult.OK, answer.mResult);
            // The store name is used as the assertion message, so a failure names the certificate
            // that got the wrong status.
            assertEquals(names[i], statuses[i], answer.mPayload);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void signFileThenValidateSignatures() throws Exception {
        File docx = new File("src/test/resources/prueba.docx");
        // The signed file comes back as the byte payload of onFileSigned, and the next step feeds
        // it to validation.
        mClient.signFile(keyStore("valid"), "valid123", docx, FileFormat.WORD);
        Answer signed = next();
        assertEquals(AsyncResult.OK, signed.mResult);

        // Validation of the freshly signed bytes must find exactly one signature. Its signature
        // and certificate status must both be VALID, and its certificate must equal the signing
        // store's certificate byte for byte.
        mClient.validateSignatures((byte[]) signed.mPayload, FileFormat.WORD);
        List<SignatureValidationInfo> validations = (List<SignatureValidationInfo>) next().mPayload;
        assertEquals(1, validations.size());
        assertEquals(SignatureStatus.VALID, validations.get(0).getSignatureStatus());
        assertEquals(CertificateStatus.VALID, validations.get(0).getCertificateStatus());
        assertArrayEquals(certificate("valid").getEncoded(), validations.get(0).getCertificate());

        // The unsigned original gives an empty list with no error, so having no signatures is not
        // a failure.
        mClient.validateSignatures(Utils.FileToByteArray(docx.getPath()), FileFormat.WORD);
        assertTrue(((List<SignatureValidationInfo>) next().mPayload).isEmpty());
    }

    @Test
    public void signingsStartedTogetherEachReportTheirOwnFormat() throws Exception {
        File docx = new File("src/test/resources/prueba.docx");
        mClient.signFile(keyStore("valid"), "valid123", docx, FileFormat.WORD);
        // Both requests are sent before either answer is read. The set comparison ignores
        // completion order but fails if both callbacks report the same format.
        mClient.signFile(keyStore("valid"), "valid123", docx, FileFormat.EXCEL);
        next();
        next();
        assertEquals(new HashSet<>(Arrays.asList(FileFormat.WORD, FileFormat.EXCEL)), new HashSet<>(mSignedFormats));
    }

    @Test
    public void errorAnswerReachesListenerWithItsMessage() throws Exception {
        // A wrong store password comes back as ERROR with a null payload, and the exact
        // user-facing message is asserted.
        mClient.signFile(keyStore("valid"), "wrong", new File("src/test/resources/prueba.docx"), FileFormat.WORD);
        Answer answer = next();
        assertEquals(AsyncResult.ERROR, answer.mResult);
        assertNull(answer.mPayload);
        assertEquals("No se pudo abrir el almacén de claves. Compruebe la contraseña.", answer.mMessage);
    }
}
