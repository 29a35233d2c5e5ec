/*
 * STAND-IN, not part of the app: a small HTTPS server that takes the place of the remote signature
 * service (DigitalSignatureRestApi, called by DigitalSignatureClient) and of a time-stamp authority,
 * neither of which can be had here. It does their work for real with Bouncy Castle, Apache POI's
 * OOXML signatures and Gson, on the data in stubs/data (see README.md).
 *
 * Settings (system properties): standin.port (8443), standin.minVersion (1), standin.data (data).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;
import org.apache.poi.poifs.crypt.dsig.SignaturePart;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class SignatureServiceStandIn {

    private static final String API = "/DigitalSignatureRestApi/DigitalSignature/";
    // The password of the stand-in's own keystores (TLS and TSA)
    private static final String OWN_PASSWORD = "standin";
    // The stand-in TSA's policy, an OID of the example arc
    private static final ASN1ObjectIdentifier TSA_POLICY = new ASN1ObjectIdentifier("2.999.1");
    private static final List<String> OFFICE_FORMATS = List.of("WORD", "EXCEL", "POWER_POINT");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** What an operation answers: its content type and body. */
    private record Answer(String type, byte[] body) {
    }

    private interface Operation {
        Answer run(HttpExchange exchange) throws Exception;
    }

    /** A refused request: answered with this HTTP status and an ApiError. */
    private static class ServiceError extends Exception {
        final int mStatus;

        ServiceError(int status, String message, Throwable cause) {
            super(message, cause);
            mStatus = status;
        }
    }

    private final int mMinVersion;
    private final X509Certificate mCaCertificate;
    private final X509CRL mCrl;
    private final PrivateKey mTsaKey;
    private final X509Certificate mTsaCertificate;
    private final AtomicLong mTsaSerial = new AtomicLong(System.currentTimeMillis());

    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        int port = Integer.getInteger("standin.port", 8443);
        File data = new File(System.getProperty("standin.data", "data"));
        new SignatureServiceStandIn(data, Integer.getInteger("standin.minVersion", 1)).start(port, data);
    }

    SignatureServiceStandIn(File data, int minVersion) throws Exception {
        mMinVersion = minVersion;
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        try (InputStream ca = new FileInputStream(new File(data, "ca.crt"));
             InputStream crl = new FileInputStream(new File(data, "ca.crl"))) {
            mCaCertificate = (X509Certificate) factory.generateCertificate(ca);
            mCrl = (X509CRL) factory.generateCRL(crl);
        }
        mCrl.verify(mCaCertificate.getPublicKey());
        KeyStore tsa = loadKeyStore(new File(data, "tsa.p12"));
        mTsaKey = (PrivateKey) tsa.getKey("tsa", OWN_PASSWORD.toCharArray());
        mTsaCertificate = (X509Certificate) tsa.getCertificate("tsa");
    }

    private void start(int port, File data) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(loadKeyStore(new File(data, "tls.p12")), OWN_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        // Listens only on the loopback address, so unlike the remote service it replaces, only
        // clients on the same machine can reach it.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(API + "isVersionValid", exchange -> handle(exchange, this::isVersionValid));
        server.createContext(API + "validateCertificate", exchange -> handle(exchange, this::validateCertificate));
        server.createContext(API + "signFile", exchange -> handle(exchange, this::signFile));
        server.createContext(API + "validateSignatures", exchange -> handle(exchange, this::validateSignatures));
        server.createContext("/tsa", exchange -> handle(exchange, this::timeStamp));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Signature-service stand-in on port " + port + ", minimum version " + mMinVersion);
    }

    private static KeyStore loadKeyStore(File file) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, OWN_PASSWORD.toCharArray());
        }
        return keyStore;
    }

    /** Runs an operation and answers with its result, or with an ApiError as JSON. */
    private void handle(HttpExchange exchange, Operation operation) throws IOException {
        int status = 200;
        Answer answer;
        try {
            answer = operation.run(exchange);
        } catch (Exception e) {
            status = e instanceof ServiceError ? ((ServiceError) e).mStatus : 500;
            Throwable cause = e instanceof ServiceError && e.getCause() != null ? e.getCause() : e;
            JsonObject apiError = new JsonObject();
            apiError.addProperty("mHttpStatusCode", status);
            apiError.addProperty("mErrorMessage", e instanceof ServiceError ? e.getMessage() : "Ocurrió un problema inesperado en el servicio.");
            apiError.addProperty("mDebugError", String.valueOf(cause));
            answer = json(apiError);
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type());
        exchange.sendResponseHeaders(status, answer.body().length);
        exchange.getResponseBody().write(answer.body());
        exchange.close();
    }

    private static Answer json(Object value) {
        return new Answer("application/json; charset=UTF-8", new Gson().toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /** The parts of a multipart/form-data request, by name. */
    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException, ServiceError {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundaryAt = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/") || boundaryAt < 0) {
            throw new ServiceError(400, "La petición no es multipart.", null);
        }
        byte[] boundary = contentType.substring(boundaryAt + 9).getBytes(StandardCharsets.ISO_8859_1);
        MultipartStream stream = new MultipartStream(exchange.getRequestBody(), boundary, 4096, null);
        Map<String, byte[]> parts = new HashMap<>();
        boolean hasNext = stream.skipPreamble();
        while (hasNext) {
            Matcher name = PART_NAME.matcher(stream.readHeaders());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            stream.readBodyData(body);
            if (name.find()) {
                parts.put(name.group(1), body.toByteArray());
            }
            hasNext = stream.readBoundary();
        }
        return parts;
    }

    private static byte[] part(Map<String, byte[]> parts, String name) throws ServiceError {
        byte[] part = parts.get(name);
        if (part == null) {
            throw new ServiceError(400, "Falta la parte " + name + " de la petición.", null);
        }
        return part;
    }

    private static void requireOfficeFormat(String format) throws ServiceError {
        if (!OFFICE_FORMATS.contains(format)) {
            throw new ServiceError(400, "El formato " + format + " no está soportado por el servicio.", null);
        }
    }

    /**
     * EXPIRED outside its validity; REVOKED when the trusted CA's CRL lists it; VALID when the
     * trusted CA issued it; UNKNOWN otherwise.
     */
    private String certificateStatus(X509Certificate certificate) {
        try {
            certificate.checkValidity();
        } catch (CertificateException e) {
            return "EXPIRED";
        }
        if (!certificate.getIssuerX500Principal().equals(mCaCertificate.getSubjectX500Principal())) {
            return "UNKNOWN";
        }
        if (mCrl.isRevoked(certificate)) {
            return "REVOKED";
        }
        try {
            certificate.verify(mCaCertificate.getPublicKey());
            return "VALID";
        } catch (GeneralSecurityException e) {
            return "UNKNOWN";
        }
    }

    private Answer isVersionValid(HttpExchange exchange) throws Exception {
        JsonObject serviceClient = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        return json(serviceClient.get("mVersion").getAsInt() >= mMinVersion);
    }

    private Answer validateCertificate(HttpExchange exchange) throws Exception {
        byte[] encoded = part(parts(exchange), "CertificateToValidate");
        X509Certificate certificate;
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        } catch (CertificateException e) {
            throw new ServiceError(400, "El certificado no se pudo leer.", e);
        }
        return json(certificateStatus(certificate));
    }

    /** Signs an Office Open XML file with the first key entry of the container's PKCS#12 keystore. */
    private Answer signFile(HttpExchange exchange) throws Exception {
        JsonObject container = JsonParser.parseString(new String(part(parts(exchange), "SignatureContainer"), StandardCharsets.UTF_8)).getAsJsonObject();
        requireOfficeFormat(container.get("mFileFormat").getAsString());
        char[] password = container.get("mKeyStorePassword").getAsString().toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        String alias = null;
        PrivateKey key;
        try {
            keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(container.get("mKeyStore").getAsString())), password);
            for (String candidate : Collections.list(keyStore.aliases())) {
                if (alias == null && keyStore.isKeyEntry(candidate)) {
                    alias = candidate;
                }
            }
            if (alias == null) {
                throw new ServiceError(400, "El almacén de claves no contiene ninguna clave privada.", null);
            }
            // The key's own password is the keystore's
            key = (PrivateKey) keyStore.getKey(alias, password);
        } catch (IOException | GeneralSecurityException e) {
            throw new ServiceError(400, "No se pudo abrir el almacén de claves. Compruebe la contraseña.", e);
        }
        List<X509Certificate> chain = new ArrayList<>();
        for (Certificate certificate : keyStore.getCertificateChain(alias)) {
            chain.add((X509Certificate) certificate);
        }
        SignatureConfig config = new SignatureConfig();
        config.setKey(key);
        config.setSigningCertificateChain(chain);

        byte[] file = Base64.getDecoder().decode(container.get("mFileToSign").getAsString());
        try (OPCPackage document = OPCPackage.open(new ByteArrayInputStream(file))) {
            SignatureInfo signatureInfo = new SignatureInfo();
            signatureInfo.setSignatureConfig(config);
            signatureInfo.setOpcPackage(document);
            signatureInfo.confirmSignature();
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            document.save(signed);
            return new Answer("application/octet-stream", signed.toByteArray());
        } catch (IOException | org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
            throw new ServiceError(400, "El fichero no es un documento de Office válido.", e);
        }
    }

    /** One SignatureValidationInfo for each signature of an Office Open XML file. */
    private Answer validateSignatures(HttpExchange exchange) throws Exception {
        Map<String, byte[]> parts = parts(exchange);
        requireOfficeFormat(new Gson().fromJson(new String(part(parts, "format"), StandardCharsets.UTF_8), String.class));
        JsonArray validations = new JsonArray();
        try (OPCPackage document = OPCPackage.open(new ByteArrayInputStream(part(parts, "fileToValidateSignatures")))) {
            SignatureInfo signatureInfo = new SignatureInfo();
            signatureInfo.setSignatureConfig(new SignatureConfig());
            signatureInfo.setOpcPackage(document);
            for (SignaturePart signature : signatureInfo.getSignatureParts()) {
                JsonObject info = new JsonObject();
                try {
                    boolean valid = signature.validate();
                    // POI names the signer only of a valid signature; else it is read from KeyInfo
                    X509Certificate signer = valid ? signature.getSigner() : signerInKeyInfo(signature);
                    info.addProperty("mCertificate", Base64.getEncoder().encodeToString(signer.getEncoded()));
                    info.addProperty("mCertificateStatus", certificateStatus(signer));
                    info.addProperty("mSignatureStatus", valid ? "VALID" : "INVALID");
                } catch (Exception e) {
                    JsonObject error = new JsonObject();
                    error.addProperty("mErrorMessage", "No se pudo leer la firma digital.");
                    error.addProperty("mDebugError", e.toString());
                    info.addProperty("mCertificateStatus", "UNKNOWN");
                    info.addProperty("mSignatureStatus", "UNKNOWN");
                    info.add("mValidationError", error);
                }
                validations.add(info);
            }
        } catch (IOException | org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
            throw new ServiceError(400, "El fichero no es un documento de Office válido.", e);
        }
        return json(validations);
    }

    /** The first certificate in the signature's KeyInfo, which is the signer's. */
    private static X509Certificate signerInKeyInfo(SignaturePart signature) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try (InputStream xml = signature.getPackagePart().getInputStream()) {
            NodeList certificates = factory.newDocumentBuilder().parse(xml)
                    .getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
            if (certificates.getLength() == 0) {
                throw new CertificateException("La firma no incluye el certificado del firmante.");
            }
            byte[] encoded = Base64.getMimeDecoder().decode(certificates.item(0).getTextContent());
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        }
    }

    /** RFC 3161: a time-stamp reply signed by the stand-in's TSA key. */
    private Answer timeStamp(HttpExchange exchange) throws Exception {
        TimeStampRequest request;
        try {
            request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
        } catch (IOException e) {
            throw new ServiceError(400, "La petición de sello de tiempo no se pudo leer.", e);
        }
        TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", mTsaKey, mTsaCertificate),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                TSA_POLICY);
        tokenGenerator.addCertificates(new JcaCertStore(List.of(mTsaCertificate)));
        TimeStampResponse response = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED)
                .generate(request, BigInteger.valueOf(mTsaSerial.incrementAndGet()), new Date());
        return new Answer("application/timestamp-reply", response.getEncoded());
    }
}
