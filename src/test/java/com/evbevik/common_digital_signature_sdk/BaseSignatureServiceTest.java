/*
 * Exercises BaseSignatureService directly, without the background wrapper. The first test opens a
 * PKCS#12 store three ways and checks that each gives the same subject, keys and chain length. The
 * second checks that signFile signs a PDF, throws NullSignerException for a format with no signer,
 * and throws UnsupportedFormatException for an unknown format. Another test builds an in-memory
 * store whose EC key is certified by an RSA authority, and checks that the resulting PDF signature
 * verifies. The last checks that validateCertificate without a validator throws.
 */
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
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

@RunWith(RobolectricTestRunner.class)
public class BaseSignatureServiceTest {

    /**
     * This path is relative to the working directory, and its password is passed literally in each
     * test.
     */
    private static final File VALID = new File("stubs/data/valid.p12");

    @Test
    public void initFromFileBytesAndAlias() throws Exception {
        BaseSignatureService fromFile = new BaseSignatureService(VALID, "PKCS12", "valid123");
        BaseSignatureService fromBytes = new BaseSignatureService(Utils.FileToByteArray(VALID.getPath()), "PKCS12", "valid123");
        BaseSignatureService withAlias = new BaseSignatureService(VALID, "PKCS12", "valid123", "valid");

        // The same four assertions run against each construction path, so a difference between
        // file, bytes and alias loading fails here.
        for (BaseSignatureService service : new BaseSignatureService[]{fromFile, fromBytes, withAlias}) {
            assertEquals("Firmante Valido", CertificateUtils.getSubjectCN(service.getSelectedCertificate()));
            // The selected public key must be the one in the selected certificate, and
            // getSignatureData must carry the same private key the service selected.
            assertEquals(service.getSelectedCertificate().getPublicKey(), service.getSelectedPublicKey());
            // A chain size of 2 means the store holds the signing certificate plus one more
            // certificate.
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
        // Only a PDF signer was set, so WORD reaches the missing-signer case rather than the
        // unsupported-format case.
        assertThrows(NullSignerException.class, () -> service.signFile(pdf, FileFormat.WORD, false));
        UnsupportedFormatException unsupported = assertThrows(UnsupportedFormatException.class, () -> service.signFile(pdf, FileFormat.UNKNOWN, false));
        // The exception message is expected to name the rejected format.
        assertTrue(unsupported.getMessage().contains("UNKNOWN"));
    }

    @Test
    public void signsWithAnEcKeyCertifiedByAnRsaAuthority() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair authority = rsa.generateKeyPair();
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(256);
        KeyPair signer = ec.generateKeyPair();
        ContentSigner authoritySigner = new JcaContentSignerBuilder("SHA256withRSA").build(authority.getPrivate());
        // The validity window runs 86400000 ms, one day, either side of now, so the certificates
        // are current while the test runs.
        Date from = new Date(System.currentTimeMillis() - 86400000L);
        Date to = new Date(System.currentTimeMillis() + 86400000L);
        X500Name authorityName = new X500Name("CN=CA RSA");
        // The authority is self-signed: its issuer and subject are the same name, it has serial 1,
        // and it is signed with its own RSA key.
        X509Certificate authorityCertificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(authorityName, BigInteger.ONE, from, to, authorityName, authority.getPublic()).build(authoritySigner));
        // The signer certificate has serial 10 and carries the EC public key, but it is signed
        // with the authority's RSA key. This mix of key types is what the test exercises.
        X509Certificate signerCertificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(authorityName, BigInteger.TEN, from, to, new X500Name("CN=Firmante EC"), signer.getPublic()).build(authoritySigner));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with nulls initialises an empty store; without it setKeyEntry throws because the
        // store is not initialised.
        keyStore.load(null, null);
        // The chain is given leaf first, then the authority, which is the order KeyStore expects
        // for a key entry.
        keyStore.setKeyEntry("ec", signer.getPrivate(), "ec123".toCharArray(), new Certificate[]{signerCertificate, authorityCertificate});
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        keyStore.store(p12, "ec123".toCharArray());

        BaseSignatureService service = new BaseSignatureService(p12.toByteArray(), "PKCS12", "ec123");
        service.setPdfSigner(new PdfBoxSigner(service.getSignatureData(), "Prueba", null, null));
        byte[] signed = service.signFile(Utils.FileToByteArray(TestSupport.INSTANCE.pickable("a.pdf").getPath()), FileFormat.PDF, false);
        try (PDDocument document = PDDocument.load(signed)) {
            PDSignature signature = document.getSignatureDictionaries().get(0);
            // The CMS is detached, so the signed byte ranges are supplied separately for
            // verification to hash.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signed)), signature.getContents(signed));
            // Verification uses the signer certificate's EC public key against the first signer
            // info.
            assertTrue(cms.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCertificate)));
        }
    }

    @Test
    public void validateCertificateNeedsAValidator() throws Exception {
        BaseSignatureService service = new BaseSignatureService(VALID, "PKCS12", "valid123");
        // No validator was set on this service, so the call throws even though the anchors and
        // CRLs are just empty collections.
        assertThrows(NullCertificateValidatorException.class,
                () -> service.validateCertificate(Collections.emptySet(), Collections.emptyList()));
    }
}
