/*
 * Signs a sample PDF with PdfBoxSigner under Robolectric and reads the output back with PDFBox to
 * check two things. The first is where the visible signature field lands, both at a preset corner
 * and at given coordinates. The second is that a timestamp fetched through a TLS client built from
 * the bundled service certificate is embedded with a digest that matches the signature value.
 * setUp loads the key store and the PDF before each test, and signer() builds a new PdfBoxSigner
 * for each call from the service's signature data.
 */
package com.evbevik.android_digital_signature_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evbevik.android_digital_signature_sdk.signature_timestamp.TimeStampManager;
import com.evbevik.android_digital_signature_sdk.signer.PdfBoxSigner;
import com.evbevik.common_digital_signature_sdk.service.BaseSignatureService;
import com.evbevik.common_digital_signature_sdk.service.ISignatureService.DigitalSignaturePosition;
import com.evbevik.common_digital_signature_sdk.util.Utils;
import com.evbevik.digital_signature_apk.R;
import com.evbevik.digital_signature_apk.TestSupport;
import com.evbevik.digital_signature_apk.util.AndroidAppUtils;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField;

import java.io.File;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.tsp.TimeStampToken;

@RunWith(RobolectricTestRunner.class)
public class PdfBoxSignerTest {

    private BaseSignatureService mService;
    private byte[] mPdf;

    @Before
    public void setUp() throws Exception {
        // The SDK's caller initialises PDFBox-Android, which reads the stamp's font from assets
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        // The key store path is relative to the working directory, so the tests must run from the
        // module root for the file to be found.
        mService = new BaseSignatureService(new File("stubs/data/valid.p12"), "PKCS12", "valid123");
        mPdf = Utils.FileToByteArray(TestSupport.INSTANCE.pickable("a.pdf").getPath());
    }

    private PdfBoxSigner signer(TimeStampManager timeStampManager) {
        // The position test passes null for the TimeStampManager and the timestamp test passes a
        // real one, so this helper serves both.
        return new PdfBoxSigner(mService.getSignatureData(), "Prueba", timeStampManager, new File("src/main/res/drawable/logo6.png"));
    }

    /** The rectangle of the signed document's signature field. */
    private static float[] stampBox(byte[] signedPdf) throws Exception {
        // try-with-resources closes the loaded document even when an assertion inside fails.
        try (PDDocument document = PDDocument.load(signedPdf)) {
            // Index 0 is used for both the field and its widget, so this assumes the signer's
            // field is the first one in the signed document.
            PDSignatureField field = document.getSignatureFields().get(0);
            PDRectangle box = field.getWidgets().get(0).getRectangle();
            // A non-null appearance shows the field is drawn as a visible stamp rather than left
            // as a bare field.
            assertNotNull(field.getWidgets().get(0).getAppearance());
            // The order is lower-left x, lower-left y, upper-right x, upper-right y, which is the
            // order the expected arrays use.
            return new float[]{box.getLowerLeftX(), box.getLowerLeftY(), box.getUpperRightX(), box.getUpperRightY()};
        }
    }

    /**
     * Tracing the preset case: 612 - 5 = 607 and 607 - 205 = 402 on x, and 792 - 5 = 787 and 787 -
     * 60 = 727 on y. In the coordinate case the box keeps the same size from (100, 200), giving
     * 305 and 260. The tolerance is 0.01.
     */
    @Test
    public void visibleStampAtPresetPositionAndAtCoordinates() throws Exception {
        // Letter page, 612 x 792: the top right box is 205 x 60, 5 in from the edges
        assertArrayEquals(new float[]{402, 727, 607, 787}, stampBox(signer(null).signPdf(mPdf, false, DigitalSignaturePosition.TOP_RIGHT, null)), 0.01f);
        assertArrayEquals(new float[]{100, 200, 305, 260}, stampBox(signer(null).signPdf(mPdf, false, 100, 200, 0)), 0.01f);
    }

    @Test
    public void timeStampFromTheStandInCoversTheSignature() throws Exception {
        // The wait comes before the TSA address is used, so the request does not reach a server
        // that is still starting.
        TestSupport.INSTANCE.awaitStandIn();
        // This is the same asset certificate that createDigitalSignatureClient uses, so the TLS
        // client here trusts the server the same way the app does.
        X509Certificate serviceCertificate = AndroidAppUtils.INSTANCE.loadCertificate("ssl_certificates/softel_ssl_certificate.crt", RuntimeEnvironment.getApplication());
        // The TSA endpoint is the app's service address with "/tsa" appended.
        String tsaUrl = RuntimeEnvironment.getApplication().getString(R.string.service_url) + "/tsa";
        byte[] signedPdf = signer(new TimeStampManager(tsaUrl, Utils.createSSLClient(serviceCertificate))).signPdf(mPdf, true);

        try (PDDocument document = PDDocument.load(signedPdf)) {
            PDSignature signature = document.getSignatureDictionaries().get(0);
            // The signature dictionary's Contents holds the CMS SignedData, and the first signer
            // in it is the one the signer added.
            SignerInformation signer = new CMSSignedData(signature.getContents(signedPdf)).getSignerInfos().getSigners().iterator().next();
            // The timestamp is stored as an unsigned attribute because it is obtained after the
            // signature value exists, so the signed attributes cannot include it.
            Attribute attribute = signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(attribute.getAttrValues().getObjectAt(0)));
            // The token's message imprint must equal the SHA-256 of this signer's signature bytes,
            // which binds the timestamp to this exact signature.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
            // Issued to the stand-in's TSA by its CA
            assertEquals("CN=eFirma CA de pruebas", token.getSID().getIssuer().toString());
        }
    }
}
