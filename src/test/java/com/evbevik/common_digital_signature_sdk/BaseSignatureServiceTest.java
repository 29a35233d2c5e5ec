package com.evbevik.common_digital_signature_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evbevik.android_digital_signature_sdk.signer.PdfBoxSigner;
import com.evbevik.android_digital_signature_sdk.util.CertificateUtils;
import com.evbevik.common_digital_signature_sdk.exception.NullCertificateValidatorException;
import com.evbevik.common_digital_signature_sdk.exception.NullSignerException;
import com.evbevik.common_digital_signature_sdk.exception.UnsupportedFormatException;
import com.evbevik.common_digital_signature_sdk.service.BaseSignatureService;
import com.evbevik.common_digital_signature_sdk.service.ISignatureService.FileFormat;
import com.evbevik.common_digital_signature_sdk.util.Utils;
import com.evbevik.digital_signature_apk.TestSupport;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseSignatureServiceTest {

    private static final File VALID = new File("stubs/data/valid.p12");

    @Test
    public void initFromFileBytesAndAlias() throws Exception {
        BaseSignatureService fromFile = new BaseSignatureService(VALID, "PKCS12", "valid123");
        BaseSignatureService fromBytes = new BaseSignatureService(Utils.FileToByteArray(VALID.getPath()), "PKCS12", "valid123");
        BaseSignatureService withAlias = new BaseSignatureService(VALID, "PKCS12", "valid123", "valid");

        for (BaseSignatureService service : new BaseSignatureService[]{fromFile, fromBytes, withAlias}) {
            assertEquals("Firmante Valido", CertificateUtils.getSubjectCN(service.getSelectedCertificate()));
            assertEquals(service.getSelectedCertificate().getPublicKey(), service.getSelectedPublicKey());
            assertEquals(2, service.getCertificateChain().size());
            assertEquals(service.getSelectedPrivateKey(), service.getSignatureData().getPrivateKey());
        }
    }

    @Test
    public void signFileRoutesByFormat() throws Exception {
        BaseSignatureService service = new BaseSignatureService(VALID, "PKCS12", "valid123");
        service.setPdfSigner(new PdfBoxSigner(service.getSignatureData(), "Prueba", null, null));
        byte[] pdf = Utils.FileToByteArray(TestSupport.INSTANCE.pickable("a.pdf").getPath());

        try (PDDocument signed = PDDocument.load(service.signFile(pdf, FileFormat.PDF, false))) {
            assertEquals(1, signed.getSignatureDictionaries().size());
        }
        assertThrows(NullSignerException.class, () -> service.signFile(pdf, FileFormat.WORD, false));
        UnsupportedFormatException unsupported = assertThrows(UnsupportedFormatException.class, () -> service.signFile(pdf, FileFormat.UNKNOWN, false));
        assertTrue(unsupported.getMessage().contains("UNKNOWN"));
    }

    @Test
    public void validateCertificateNeedsAValidator() throws Exception {
        BaseSignatureService service = new BaseSignatureService(VALID, "PKCS12", "valid123");
        assertThrows(NullCertificateValidatorException.class,
                () -> service.validateCertificate(Collections.emptySet(), Collections.emptyList()));
    }
}
