/*
 * Drives BackgroundSignatureService through its listener. The test first creates the service
 * without certificate validation, then signs a PDF, then tries a file of unknown format. Each
 * callback pushes a payload and result pair onto a blocking queue. next() takes them in arrival
 * order, so the test waits for each callback before starting the next call.
 */
package com.evbevik.common_digital_signature_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evbevik.android_digital_signature_sdk.signer.PdfBoxSigner;
import com.evbevik.common_digital_signature_sdk.model.SignatureValidationInfo;
import com.evbevik.common_digital_signature_sdk.service.BackgroundSignatureService;
import com.evbevik.common_digital_signature_sdk.service.BaseSignatureService;
import com.evbevik.common_digital_signature_sdk.service.ISignatureService;
import com.evbevik.common_digital_signature_sdk.service.ISignatureService.FileFormat;
import com.evbevik.common_digital_signature_sdk.util.Constants.AsyncResult;
import com.evbevik.common_digital_signature_sdk.util.Utils;
import com.evbevik.digital_signature_apk.TestSupport;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSignatureServiceTest {

    /**
     * A thread-safe queue lets callbacks arriving on other threads hand their results to the test
     * thread.
     */
    private final BlockingQueue<Object[]> mResults = new LinkedBlockingQueue<>();

    private final BackgroundSignatureService.BackgroundSignatureListener mListener = new BackgroundSignatureService.BackgroundSignatureListener() {
        @Override
        public void onBackgroundServiceCreated(BackgroundSignatureService service, boolean certificateValid, AsyncResult result, String errorMessage, String debugError) {
            // All three callbacks use the same layout, payload in slot 0 and result in slot 1, so
            // next() callers read the same indexes whatever the callback.
            mResults.add(new Object[]{service, result});
        }

        @Override
        public void onFileSignedInBackground(byte[] signedFile, FileFormat fileFormat, AsyncResult result, String errorMessage, String debugError) {
            mResults.add(new Object[]{signedFile, result});
        }

        @Override
        public void onSignaturesValidatedInBackground(List<SignatureValidationInfo> info, AsyncResult result, String errorMessage, String debugError, int errorCode) {
            // This callback is not reached in this test, but it is filled in the same way so any
            // unexpected call still shows up in the queue.
            mResults.add(new Object[]{info, result});
        }
    };

    private Object[] next() throws InterruptedException {
        // poll returns null after 30 seconds, and the assertion turns that into a failure instead
        // of a hang.
        Object[] result = mResults.poll(30, TimeUnit.SECONDS);
        assertNotNull("no result from the listener", result);
        return result;
    }

    @Test
    public void createWithoutValidateThenSignFile() throws Exception {
        // The created service is not returned here; it arrives later through
        // onBackgroundServiceCreated and is read from the queue.
        BackgroundSignatureService.createWithoutValidate(BaseSignatureService.class, new File("stubs/data/valid.p12"), "valid123", "valid", mListener);
        Object[] created = next();
        assertEquals(AsyncResult.OK, created[1]);
        BackgroundSignatureService background = (BackgroundSignatureService) created[0];
        ISignatureService<java.security.cert.X509Certificate> service = background.getSignatureService();
        // A PDF signer must be attached before signFile for PDF. BaseSignatureServiceTest shows
        // that a format without a signer throws NullSignerException.
        service.setPdfSigner(new PdfBoxSigner(service.getSignatureData(), "Prueba", null, null));

        byte[] pdf = Utils.FileToByteArray(TestSupport.INSTANCE.pickable("a.pdf").getPath());
        background.signFile(pdf, FileFormat.PDF, false);
        Object[] signed = next();
        assertEquals(AsyncResult.OK, signed[1]);
        assertNotNull(signed[0]);

        // For an unknown format the failure comes back through the listener as ERROR with a null
        // payload, rather than as an exception in the test.
        background.signFile(pdf, FileFormat.UNKNOWN, false);
        Object[] refused = next();
        assertEquals(AsyncResult.ERROR, refused[1]);
        assertNull(refused[0]);
    }
}
