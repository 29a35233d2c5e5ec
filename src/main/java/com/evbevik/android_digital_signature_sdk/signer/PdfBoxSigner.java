/*
 * Signs PDF bytes with PDFBox and returns the signed file as a new byte array, using a detached
 * CMS signature built with SpongyCastle. The signature can be invisible, or it can be visible with
 * an image and the signer and issuer names, placed at a preset corner or centre or at given
 * coordinates. All three signPdf overloads load the bytes and end in commonSignatureProcess. That
 * method stores the TSA flag in a field, registers this object as the signing callback, and saves
 * incrementally. During that save PDFBox calls sign(), which reads the flag and the signature data
 * to build the CMS blob that gets embedded.
 */
package com.evbevik.android_digital_signature_sdk.signer;

import com.evbevik.android_digital_signature_sdk.CMSProcessableInputStream;
import com.evbevik.android_digital_signature_sdk.signature_timestamp.TimeStampManager;
import com.evbevik.android_digital_signature_sdk.util.CertificateUtils;
import com.evbevik.common_digital_signature_sdk.exception.SignatureOperationException;
import com.evbevik.common_digital_signature_sdk.exception.UnexpectedException;
import com.evbevik.common_digital_signature_sdk.model.SignatureData;
import com.evbevik.common_digital_signature_sdk.service.ISignatureService;
import com.evbevik.common_digital_signature_sdk.signer.BaseSigner;
import com.evbevik.common_digital_signature_sdk.signer.IPdfSigner;
import com.tom_roush.harmony.awt.AWTColor;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.common.PDStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.List;

import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.SignerInfoGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.tsp.TSPException;

/**
 * Se encarga de firmar digitalmente un pdf usando pdfbox.
 */
public class PdfBoxSigner extends BaseSigner<X509Certificate> implements IPdfSigner, SignatureInterface {

    /**
     * Size of the visible signature box in PDF user units. It is used for the preset positions and
     * for the coordinate overload.
     */
    private static final float VISUAL_SIGNATURE_WIDTH = 205;
    private static final float VISUAL_SIGNATURE_HEIGHT = 60;
    /**
     * Gap kept between the box and the page edges for the corner positions.
     */
    private static final float HORIZONTAL_MARGIN = 5;
    private static final float VERTICAL_MARGIN = 5;

    /**
     * Indica si se debe marcar tiempo con TSA
     */
    private boolean mUseTSA;

    /**
     * Imagen de firma
     */
    private File mSignatureImageFile;

    /**
     * El motivo de la firma
     */
    private String mSignatureReason;

    /**
     * Obtiene un sello de tiempo del tiempo actual.
     */
    private TimeStampManager mTimeStampManager;

    /**
     * mUseTSA starts false and is overwritten on each signing call. The image file is read only
     * when a visible signature is drawn.
     */
    public PdfBoxSigner(SignatureData<X509Certificate> signatureData, String signatureReason, TimeStampManager timeStampManager, File imageFile){
        super(signatureData);
        mSignatureReason = signatureReason;
        mTimeStampManager = timeStampManager;
        mUseTSA = false;
        mSignatureImageFile = imageFile;
    }

    /**
     * Realiza el proceso común de firma de pdf.
     */
    private byte[] commonSignatureProcess(PDDocument document, boolean useTSA, SignatureOptions signatureOptions) throws IOException, SignatureOperationException, UnexpectedException {

        // This is kept in a field because sign() has no parameter for it; PDFBox calls sign()
        // later, from inside saveIncremental. The flag therefore holds the value from the most
        // recent call.
        mUseTSA = useTSA;

        // The check runs before any PDF work, so a missing timestamp manager fails fast instead of
        // failing inside the sign() callback.
        if(useTSA && mTimeStampManager == null){
            // The caller has handed the document over, so it is closed here as in finally below.
            document.close();
            throw new SignatureOperationException("Desea firmar usando la TSA y el manejador de la marca de tiempo es nulo.");
        }

        byte[] result;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();

            // The Adobe PPKLite filter with the detached PKCS#7 subfilter means the embedded blob
            // holds only the CMS signature, not the content. PDFBox passes the signed byte ranges
            // to sign().
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setReason(mSignatureReason);
            // The signing date is the device's current time.
            signature.setSignDate(Calendar.getInstance());

            // With null options the signature has no appearance, so it is invisible.
            if(signatureOptions == null){
                document.addSignature(signature, this);
            }else{
                document.addSignature(signature, this, signatureOptions);
            }

            // Writes the original bytes plus an appended revision, leaving earlier revisions
            // untouched. PDFBox invokes sign() during this save and embeds the bytes it returns.
            document.saveIncremental(byteArrayOutputStream);

            result = byteArrayOutputStream.toByteArray();

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("Ocurrió un problema inesperado firmando el pdf.", e);
        }finally {

            // The document is closed on every path, so callers must not use it after this method.
            if(document != null){
                document.close();
            }

            if(byteArrayOutputStream != null){
                byteArrayOutputStream.close();
            }
        }

        return result;
    }


    /**
     * Crea el rectangulo de acuerdo a la posición seleccionada.
     */
    private PDRectangle createSignatureRectangle(PDPage page, ISignatureService.DigitalSignaturePosition position) {
        // The crop box defines the page size used. For example, on a 595 by 842 box TOP_RIGHT
        // gives lower left (385, 777) and upper right (590, 837), because 595-205-5=385 and
        // 842-60-5=777.
        PDRectangle pageRect = page.getCropBox();

        float pageWidth = pageRect.getWidth();
        float pageHeight = pageRect.getHeight();

        float centerX = pageWidth / 2;
        float centerY = pageHeight / 2;

        float lowerLeftX = 0;
        float lowerLeftY = 0;

        float upperRightX = 0;
        float upperRightY = 0;

        PDRectangle rectangle = new PDRectangle();

        switch (position){
            case TOP_LEFT:

                lowerLeftX = HORIZONTAL_MARGIN;
                lowerLeftY = pageHeight - VISUAL_SIGNATURE_HEIGHT - VERTICAL_MARGIN;

                upperRightX = HORIZONTAL_MARGIN + VISUAL_SIGNATURE_WIDTH;
                upperRightY = pageHeight - VERTICAL_MARGIN;

                rectangle.setLowerLeftX(lowerLeftX);
                rectangle.setLowerLeftY(lowerLeftY);
                rectangle.setUpperRightX(upperRightX);
                rectangle.setUpperRightY(upperRightY);

                break;
            case TOP_RIGHT:

                lowerLeftX = pageWidth - VISUAL_SIGNATURE_WIDTH - HORIZONTAL_MARGIN;
                lowerLeftY = pageHeight - VISUAL_SIGNATURE_HEIGHT - VERTICAL_MARGIN;

                upperRightX = pageWidth - HORIZONTAL_MARGIN;
                upperRightY = pageHeight - VERTICAL_MARGIN;

                rectangle.setLowerLeftX(lowerLeftX);
                rectangle.setLowerLeftY(lowerLeftY);
                rectangle.setUpperRightX(upperRightX);
                rectangle.setUpperRightY(upperRightY);

                break;
            case BOTTOM_LEFT:

                lowerLeftX = HORIZONTAL_MARGIN;
                lowerLeftY = VERTICAL_MARGIN;

                upperRightX = HORIZONTAL_MARGIN + VISUAL_SIGNATURE_WIDTH;
                upperRightY = VERTICAL_MARGIN + VISUAL_SIGNATURE_HEIGHT;

                rectangle.setLowerLeftX(lowerLeftX);
                rectangle.setLowerLeftY(lowerLeftY);
                rectangle.setUpperRightX(upperRightX);
                rectangle.setUpperRightY(upperRightY);

                break;
            case BOTTOM_RIGHT:

                lowerLeftX = pageWidth - VISUAL_SIGNATURE_WIDTH - HORIZONTAL_MARGIN;
                lowerLeftY = VERTICAL_MARGIN;

                upperRightX = pageWidth - HORIZONTAL_MARGIN;
                upperRightY = VERTICAL_MARGIN + VISUAL_SIGNATURE_HEIGHT;

                rectangle.setLowerLeftX(lowerLeftX);
                rectangle.setLowerLeftY(lowerLeftY);
                rectangle.setUpperRightX(upperRightX);
                rectangle.setUpperRightY(upperRightY);

                break;
            // For example, on a 595 by 842 page the centre is (297.5, 421), which gives the box
            // (195, 391) to (400, 451).
            case CENTER:

                lowerLeftX = centerX - VISUAL_SIGNATURE_WIDTH/2;
                lowerLeftY = centerY - VISUAL_SIGNATURE_HEIGHT/2;

                upperRightX = centerX + VISUAL_SIGNATURE_WIDTH/2;
                upperRightY = centerY + VISUAL_SIGNATURE_HEIGHT/2;

                rectangle.setLowerLeftX(lowerLeftX);
                rectangle.setLowerLeftY(lowerLeftY);
                rectangle.setUpperRightX(upperRightX);
                rectangle.setUpperRightY(upperRightY);

                break;
            // Any other position falls back to the bottom-left box, (5, 5) to (210, 65).
            default:

                lowerLeftX = HORIZONTAL_MARGIN;
                lowerLeftY = VERTICAL_MARGIN;

                upperRightX = HORIZONTAL_MARGIN + VISUAL_SIGNATURE_WIDTH;
                upperRightY = VERTICAL_MARGIN + VISUAL_SIGNATURE_HEIGHT;

                rectangle.setLowerLeftX(lowerLeftX);
                rectangle.setLowerLeftY(lowerLeftY);
                rectangle.setUpperRightX(upperRightX);
                rectangle.setUpperRightY(upperRightY);

                break;
        }


        return rectangle;
    }

    /**
     * Crea una imagen de firma usando la imagen configurada.
     */
    private InputStream createVisualSignature(PDDocument doc, int page, PDRectangle rect) throws IOException, SignatureOperationException {

        InputStream result = null;

        // A one-page template with the target page's media box holds a signature field whose
        // widget carries the appearance. SignatureOptions later reads that appearance and
        // rectangle from the saved template.
        PDDocument template = new PDDocument();
        PDPage firstPage = new PDPage(doc.getPage(page).getMediaBox());
        template.addPage(firstPage);

        PDAcroForm acroForm = new PDAcroForm(template);
        template.getDocumentCatalog().setAcroForm(acroForm);

        PDSignatureField signatureField = new PDSignatureField(acroForm);
        // A new signature field comes with exactly one widget, so index 0 is that widget.
        PDAnnotationWidget widget = signatureField.getWidgets().get(0);
        List<PDField> acroFormFields = acroForm.getFields();
        acroForm.setSignaturesExist(true);
        acroForm.setAppendOnly(true);
        // Direct objects are written inline in their parent dictionary rather than as separate
        // indirect objects.
        acroForm.getCOSObject().setDirect(true);
        acroFormFields.add(signatureField);

        widget.setRectangle(rect);

        PDStream stream = new PDStream(template);
        PDFormXObject form = new PDFormXObject(stream);
        PDResources res = new PDResources();
        form.setResources(res);
        form.setFormType(1);
        // The bbox starts at (0, 0) with the box's size, for example 205 by 60, so the drawing
        // below uses coordinates local to the box.
        PDRectangle bbox = new PDRectangle(rect.getWidth(), rect.getHeight());
        float height = bbox.getHeight();
        form.setBBox(bbox);
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.getCOSObject().setDirect(true);
        // The appearance stream wraps the form's stream, so whatever is written through cs becomes
        // the form's content.
        PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSStream());
        appearance.setNormalAppearance(appearanceStream);

        widget.setAppearance(appearance);

        PDPageContentStream cs = new PDPageContentStream(template, appearanceStream);

        PDImageXObject image;

        // draw a white background
        cs.setNonStrokingColor(AWTColor.WHITE);
        // This rectangle is far larger than the bbox and gets clipped to it, which fills the whole
        // box white.
        cs.addRect(-5000, -5000, 10000, 10000);
        cs.fill();

        cs.saveGraphicsState();
        // The image is drawn from the box's lower-left corner at its natural size scaled by 0.25.
        // For example, a 400 by 200 image covers 100 by 50, and anything past the bbox is clipped.
        cs.transform(Matrix.getScaleInstance(0.25f, 0.25f));
        image = PDImageXObject.createFromFileByExtension(mSignatureImageFile, template);
        cs.drawImage(image, 0, 0);
        // Restoring the state removes the scaling, so the text below is placed at full scale.
        cs.restoreGraphicsState();

        PDType1Font font = PDType1Font.TIMES_BOLD_ITALIC;
        cs.beginText();
        cs.setFont(font, 8);
        cs.setNonStrokingColor(AWTColor.BLACK);
        // Text starts 8 units from the left and 12 below the top. With height 60 the first
        // baseline is at y=48, and the 12-unit leading puts the second line at y=36.
        cs.newLineAtOffset(8, height - 12);
        cs.setLeading(12);

        try {
            // Both common names come from the signing certificate. An encoding failure is reported
            // as a SignatureOperationException.
            String subjectName = CertificateUtils.getSubjectCN( getSignatureData().getCertificate());
            String emisorName = CertificateUtils.getIssuerCN( getSignatureData().getCertificate());

            cs.showText("Firmante: " + subjectName);
            cs.newLine();
            cs.showText("Emisor: " + emisorName);
            cs.newLine();

            cs.endText();
            cs.close();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The template is serialised to bytes and returned as a fresh stream. The template
            // itself is closed in finally, so only the bytes outlive this method.
            template.save(baos);
            result = new ByteArrayInputStream(baos.toByteArray());

        } catch (CertificateEncodingException e) {
            throw new SignatureOperationException("Ocurrió un problema obteniendo el sujeto firmante.", e);
        }finally {
            template.close();
        }

        return result;
    }

    /**
     * PDFBox calls this with the document bytes outside the signature placeholder. It builds CMS
     * SignedData from the configured private key, algorithm and certificate, adds the certificate
     * chain, and returns the DER encoding.
     */
    @Override
    public byte[] sign(InputStream input) throws IOException {

        byte[] result = null;

        try {
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

            X509Certificate certificate =  mSignatureData.getCertificate();
            ContentSigner contentSigner = new JcaContentSignerBuilder(mSignatureData.getSignatureAlgorithm()).build(mSignatureData.getPrivateKey());
            SignerInfoGenerator signerInfoGenerator = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(contentSigner, certificate);

            gen.addSignerInfoGenerator(signerInfoGenerator);
            gen.addCertificates( new JcaCertStore(mSignatureData.getCertificateChain()));

            CMSProcessableInputStream msg = new CMSProcessableInputStream(input);

            // False leaves the content out of the CMS structure, which matches the detached
            // subfilter.
            CMSSignedData signedData = gen.generate(msg, false);

            // A timestamp is added only when the last commonSignatureProcess call asked for one,
            // and that call has already checked that the manager is set.
            if (mUseTSA) {
                signedData = mTimeStampManager.addSignedTimeStamp(signedData);
            }

            if(signedData != null){
                result = signedData.getEncoded();
            }

        } catch (OperatorCreationException e) {
            throw new IOException(e);
        } catch (CertificateEncodingException e) {
            throw new IOException(e);
        } catch (CMSException e) {
            throw new IOException(e);
        } catch (TSPException e) {
            throw new IOException(e);
        }

        return result;
    }

    @Override
    public byte[] signPdf(byte[] array, boolean useTSA) throws IOException, SignatureOperationException, UnexpectedException {
        // This overload passes no options, so the signature has no visible appearance.
        return commonSignatureProcess(PDDocument.load(array), useTSA, null);
    }

    @Override
    public byte[] signPdf(byte[] array, boolean useTSA, ISignatureService.DigitalSignaturePosition position, Integer page) throws SignatureOperationException, IOException, UnexpectedException {

        // A null page means the first page, and pages are zero-based indices into the document.
        PDDocument document = PDDocument.load(array);

        if(page == null){
            page = 0;
        }

        // The box is computed from the crop box of the page being signed.
        PDRectangle rect = createSignatureRectangle(document.getPage(page), position);
        return signWithVisualSignature(document, useTSA, rect, page);
    }

    /**
     * Firma con la imagen de firma en el rectángulo indicado de la página.
     */
    private byte[] signWithVisualSignature(PDDocument document, boolean useTSA, PDRectangle rect, int page) throws SignatureOperationException, IOException, UnexpectedException {
        // The template stream must exist before the options are built, because
        // commonSignatureProcess reads it while adding the signature.
        InputStream visualSignature = createVisualSignature(document, page, rect);

        SignatureOptions signatureOptions = new SignatureOptions();
        signatureOptions.setVisualSignature(visualSignature);
        // The same zero-based index places the widget on the page the rectangle was computed for.
        signatureOptions.setPage(page);

        byte[] result = commonSignatureProcess(document, useTSA, signatureOptions);

        // The visual signature stream and the template that the options parsed from it are only
        // closed after commonSignatureProcess, because PDFBox reads them while adding the
        // signature and saving.
        visualSignature.close();
        signatureOptions.close();

        return result;
    }

    public String getSignatureReason() {
        return mSignatureReason;
    }

    /**
     * The reason is read on each signing, so a new value applies from the next signPdf call.
     */
    public void setSignatureReason(String signatureReason) {
        mSignatureReason = signatureReason;
    }

    public TimeStampManager getTimeStampManager() {
        return mTimeStampManager;
    }

    /**
     * The manager set here is the one used by the TSA check in commonSignatureProcess and by
     * sign().
     */
    public void setTimeStampManager(TimeStampManager timeStampManager) {
        mTimeStampManager = timeStampManager;
    }

    /**
     * The x and y values are in the target page's user units and give the box's lower-left corner.
     */
    @Override
    public byte[] signPdf(byte[] array, boolean useTSA, double x, double y, Integer page) throws SignatureOperationException, IOException, UnexpectedException {

        PDDocument document = PDDocument.load(array);

        // As in the position overload, a null page means the first page.
        if(page == null){
            page = 0;
        }

        // The box of the preset positions' size, its lower left corner at x, y.
        PDRectangle rect = new PDRectangle((float) x, (float) y, VISUAL_SIGNATURE_WIDTH, VISUAL_SIGNATURE_HEIGHT);
        return signWithVisualSignature(document, useTSA, rect, page);
    }
}
