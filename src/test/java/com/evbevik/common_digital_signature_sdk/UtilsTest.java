/*
 * Exercises the static helpers in Utils under Robolectric. It covers picking a FileFormat from a
 * file name and building the output path for a signed copy. It also checks a Gson round trip of a
 * SignatureContainer whose byte arrays pass through AndroidByteArrayToBase64TypeAdapter. Finally
 * it loads certificates, trust anchors and CRLs from folders. The loading test copies fixture
 * files from the working directory's stubs/data into fresh temporary folders.
 */
package com.evbevik.common_digital_signature_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbevik.android_digital_signature_sdk.util.AndroidByteArrayToBase64TypeAdapter;
import com.evbevik.common_digital_signature_sdk.model.SignatureContainer;
import com.evbevik.common_digital_signature_sdk.service.ISignatureService.FileFormat;
import com.evbevik.common_digital_signature_sdk.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * JUnit creates a new directory for each test and deletes it afterwards, so copied fixtures do
     * not carry over between tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void getFormatGoesByTheLastExtensionInAnyCase() {
        // Only the text after the last dot decides, compared without regard to case, so
        // a.final.PDF is PDF. The .doc extension maps to UNKNOWN rather than WORD, as does a name
        // with no dot at all.
        assertEquals(FileFormat.PDF, Utils.getFormat(new File("a.final.PDF")));
        assertEquals(FileFormat.WORD, Utils.getFormat(new File("a.docx")));
        assertEquals(FileFormat.EXCEL, Utils.getFormat(new File("a.xlsx")));
        assertEquals(FileFormat.POWER_POINT, Utils.getFormat(new File("a.pptx")));
        assertEquals(FileFormat.UNKNOWN, Utils.getFormat(new File("a.doc")));
        assertEquals(FileFormat.UNKNOWN, Utils.getFormat(new File("sin_extension")));
    }

    @Test
    public void generateSignedFilePathKeepsFolderAndTakesTheFormatsExtension() {
        String path = Utils.generateSignedFilePath(new File("/docs/contrato.v2.docx"), FileFormat.PDF);
        // The base name up to the last dot, contrato.v2, is kept in the same folder. It is
        // followed by -firmado-, a date and time stamp shaped dddd-dd-dd_dd.dd.dd, and then the
        // target format's extension: pdf here, not the source's docx.
        assertTrue(path, path.matches("/docs/contrato\\.v2-firmado-\\d{4}-\\d{2}-\\d{2}_\\d{2}\\.\\d{2}\\.\\d{2}\\.pdf"));
        // With UNKNOWN no extension is appended, and the source's .txt is still dropped.
        assertTrue(Utils.generateSignedFilePath(new File("/docs/notas.txt"), FileFormat.UNKNOWN).matches("/docs/notas-firmado-\\d{4}-\\d{2}-\\d{2}_\\d{2}\\.\\d{2}\\.\\d{2}"));
    }

    @Test
    public void gsonRoundTripKeepsByteArraysThroughBase64() throws Exception {
        AndroidByteArrayToBase64TypeAdapter adapter = new AndroidByteArrayToBase64TypeAdapter();
        // The key store bytes include a negative value, so the round trip also covers signed
        // bytes.
        SignatureContainer container = new SignatureContainer(new byte[]{0, -1, 2}, "clave", new byte[]{7, 8}, FileFormat.EXCEL);

        byte[] json = Utils.serializeObjectWithGson(container, adapter);
        // The raw JSON shows the key store written under its field name mKeyStore as a Base64
        // string, not as a JSON array of numbers.
        assertTrue(new String(json, StandardCharsets.UTF_8).contains("\"mKeyStore\":\"AP8C\""));
        SignatureContainer back = Utils.deserializeObjectWithGson(json, SignatureContainer.class, adapter);
        // assertArrayEquals compares contents, which is what a round trip can promise for arrays.
        assertArrayEquals(container.getKeyStore(), back.getKeyStore());
        assertArrayEquals(container.getFileToSign(), back.getFileToSign());
        assertEquals("clave", back.getKeyStorePassword());
        assertEquals(FileFormat.EXCEL, back.getFileFormat());
    }

    @Test
    public void loadCertificatesAndCRLsReadEachFileOfAFolder() throws Exception {
        File certificates = mFolder.newFolder("certificados");
        File crls = mFolder.newFolder("crl");
        // REPLACE_EXISTING lets the copy succeed even if a file with the target name is already
        // present.
        Files.copy(new File("stubs/data/ca.crt").toPath(), new File(certificates, "ca.crt").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File("stubs/data/ca.crl").toPath(), new File(crls, "ca.crl").toPath(), StandardCopyOption.REPLACE_EXISTING);

        // The expected subject comes from the fixture certificate, so this line depends on that
        // file's contents.
        assertEquals("CN=eFirma CA de pruebas", Utils.loadCertificates(certificates).get(0).getSubjectX500Principal().getName());
        // One certificate in the folder gives exactly one trust anchor.
        assertEquals(1, Utils.loadAnchors(certificates).size());
        // The fixture CRL lists a single revoked certificate.
        assertEquals(1, Utils.loadCRLs(crls).get(0).getRevokedCertificates().size());
        // A null folder gives empty lists rather than an exception.
        assertTrue(Utils.loadCertificates(null).isEmpty() && Utils.loadCRLs(null).isEmpty());
    }
}
