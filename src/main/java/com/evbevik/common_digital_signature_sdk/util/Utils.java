package com.evbevik.common_digital_signature_sdk.util;

import com.google.gson.GsonBuilder;
import com.evbevik.common_digital_signature_sdk.service.ISignatureService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Utility class containing general method used in
 * the whole application
 */
public class Utils {

    //The host names accepted by the SSL client's hostname verifier
    private static List<String> mSecureHostNameList;

    /**
     * Gets the contents of a file to a byte array
     *
     * @param fileName the original file name
     * @return the contents of that file in a byte array
     * @throws IOException if the file cannot be accessible
     */
    public static byte[] FileToByteArray(String fileName) throws IOException {
        // The whole file is read into one array, so its length must fit in an int.
        RandomAccessFile f = new RandomAccessFile(fileName, "r");
        byte[] b = new byte[(int) f.length()];
        f.readFully(b);
        f.close();
        return b;
    }

    /**
     * Saves a byte array to a file, the file must not be
     * in use when called
     *
     * @param array      the byte array
     * @param fileName   the file name to place the byte array
     * @param truncate   empty the file before writing or not
     * @throws IOException      if the file cannot be accessible
     */
    public static void SaveByteArray(byte[] array, String fileName, boolean truncate) throws IOException {
        // Mode "rw" creates the file if it does not exist. Without truncation, writing starts at
        // offset 0 and keeps any older bytes past the new data. For example, a 10-byte file
        // written with 4 bytes and truncate false stays 10 bytes long, with only its first 4 bytes
        // replaced.
        RandomAccessFile f = new RandomAccessFile(fileName, "rw");
        if (truncate) {
            f.setLength(0);
        }
        f.write(array);
        f.close();
    }

    /**
     * Serialize a given object to a byte array
     * @param object The object to serialize
     * @return The serialized object data
     * @throws IOException If the object could not be serialized
     */
    public static byte[] serializeObject(Serializable object) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        ObjectOutputStream objectOutputStream = null;

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(object);
            // ObjectOutputStream buffers block data internally, so it must be flushed before
            // toByteArray or the tail of the object can be missing from the result.
            objectOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw e;
        } finally {
            if (objectOutputStream != null) {
                // Closing the object stream also closes the byte array stream beneath it. The
                // second close has no further effect on a ByteArrayOutputStream.
                objectOutputStream.close();
            }
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        }
    }

    /**
     * Reads back one object written by serializeObject. The cast to T is unchecked because of
     * erasure, so a type mismatch shows up as a ClassCastException where the caller uses the
     * result, not inside this method.
     */
    public static <T> T deserializeObject(byte[] serializedObject) throws IOException, ClassNotFoundException {
        ByteArrayInputStream byteArrayInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(serializedObject);
            objectInputStream = new ObjectInputStream(byteArrayInputStream);
            return (T) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw e;
        } finally {
            if (objectInputStream != null) {
                objectInputStream.close();
            }
            if (byteArrayInputStream != null) {
                byteArrayInputStream.close();
            }
        }
    }

    /**
     * A new Gson instance is built on each call. The given adapter is registered for the byte[]
     * type hierarchy, so every byte array field is written by that adapter. The JSON text is
     * encoded as UTF-8, and deserializeObjectWithGson must use the same charset and an adapter
     * that reads this form back.
     */
    public static byte[] serializeObjectWithGson(Object object, AbstractByteArrayToBase64TypeAdapter byteArrayToBase64TypeAdapter) throws UnsupportedEncodingException {
        return new GsonBuilder()
                .setLenient()
                .registerTypeHierarchyAdapter(byte[].class, byteArrayToBase64TypeAdapter)
                .create()
                .toJson(object)
                .getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Mirror of serializeObjectWithGson. The bytes are decoded as UTF-8 and byte arrays are read
     * by the given adapter, so the data must have been written with a matching adapter.
     */
    public static <T> T deserializeObjectWithGson(byte[] serializedObject, Class<T> deserializedClass, AbstractByteArrayToBase64TypeAdapter byteArrayToBase64TypeAdapter) {
        return new GsonBuilder()
                .setLenient()
                .registerTypeHierarchyAdapter(byte[].class, byteArrayToBase64TypeAdapter)
                .create()
                .fromJson(new String(serializedObject, Charset.forName("UTF-8")), deserializedClass);
    }

    /**
     * Gets the format for every file we support in our application
     *
     * @return the extension related to the file's format
     */
    public static String getFormatExtension(ISignatureService.FileFormat fileFormat) {
        // UNKNOWN has no case and leaves the result with no extension. A null format throws
        // NullPointerException at the switch.
        String format = "";

        switch (fileFormat) {
            case PDF:
                format = ".pdf";
                break;
            case WORD:
                format = ".docx";
                break;
            case EXCEL:
                format = ".xlsx";
                break;
            case POWER_POINT:
                format = ".pptx";
                break;
        }

        return format;
    }

    /**
     * Get the file's extension from the given
     * absolute path
     *
     * @param file the file to check it's extension
     * @return the file's extension or empty if it
     * could not be specified
     */
    public static String getFileExtension(File file) {
        String extension = "";

        // lastIndexOf takes only the final suffix, dot included. For example, "report.final.PDF"
        // gives ".pdf" after lowercasing, and a name with no dot gives no extension.
        int i = file.getName().lastIndexOf(".");
        if (i != -1) {
            extension = file.getName().substring(i);
        }

        // Lowercasing makes the match in getFormat case-insensitive, so "Scan.PDF" is recognised
        // as PDF.
        return extension.toLowerCase();
    }

    /**
     * Get the file's format from the given
     * absolute path, in case the extension is not
     * a supported one, the format will be unknown
     *
     * @param file the file to extract it's format
     *             based upon it's extension
     * @return the file's format
     */
    public static ISignatureService.FileFormat getFormat(File file) {
        String extension = Utils.getFileExtension(file);

        int formatCode;
        // The int codes exist only inside this method and must agree with the second switch.
        // Example: ".docx" becomes 1, which becomes WORD. ".doc" or any other suffix becomes -1,
        // which becomes UNKNOWN.
        switch (extension) {
            case ".pdf":
                formatCode = 0;
                break;
            case ".docx":
                formatCode = 1;
                break;
            case ".xlsx":
                formatCode = 2;
                break;
            case ".pptx":
                formatCode = 3;
                break;
            default:
                formatCode = -1;
        }

        ISignatureService.FileFormat format;
        switch (formatCode) {
            case 0:
                format = ISignatureService.FileFormat.PDF;
                break;
            case 1:
                format = ISignatureService.FileFormat.WORD;
                break;
            case 2:
                format = ISignatureService.FileFormat.EXCEL;
                break;
            case 3:
                format = ISignatureService.FileFormat.POWER_POINT;
                break;
            default:
                format = ISignatureService.FileFormat.UNKNOWN;
                break;
        }

        return format;
    }

    /**
     * Gets the filename of a path without the
     * extension part
     *
     * @param file the full path of a file
     * @return the file's name without its extension
     */
    public static String getFileNameWithoutExtension(File file) {
        String fileName = file.getName();
        // Only the last suffix is removed. For example, "a.b.pdf" becomes "a.b".
        int pos = fileName.lastIndexOf(".");
        if (pos != -1) {
            fileName = fileName.substring(0, pos);
        }

        return fileName;
    }

    /**
     * Formats the destination path for a file based upon
     * the original file path and format, additionally
     * it's appended the date of the signing day on it's name.
     *
     * @param inputFile    The original input file copied
     * @param outputFormat The original file's format
     * @return The formated file with signed and date on it
     */
    public static String generateSignedFilePath(File inputFile, ISignatureService.FileFormat outputFormat) {
        // The output name is built from the input's directory, its name without extension,
        // "-firmado-", a local-time timestamp in yyyy-MM-dd_HH.mm.ss form and the extension of
        // outputFormat, not that of the input. Example: "/docs/contract.docx" with PDF becomes
        // "/docs/contract-firmado-<timestamp>.pdf". The timestamp has one-second resolution, so
        // two calls for the same file within one second produce the same path. UNKNOWN gives a
        // name with no extension.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
        final String formattedDate = df.format(c.getTime());
        final String outputFormatExtension = getFormatExtension(outputFormat);
        final String fileNameWithoutExtension = getFileNameWithoutExtension(inputFile);
        // The separator is always "/", whatever the platform separator is. A bare name has no
        // parent, and gives a bare name in the same directory.
        final String outputPath = (inputFile.getParent() == null ? "" : inputFile.getParent() + "/") + fileNameWithoutExtension +
                "-firmado-" + formattedDate + outputFormatExtension;

        return outputPath;
    }

    /**
     * The trust store holds only the given certificate, so only server chains that end at it are
     * accepted. All three timeouts are 20 seconds.
     */
    public static OkHttpClient createSSLClient(X509Certificate serviceCertificate) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, KeyManagementException {

        Map<String, X509Certificate> certificatesMap = new HashMap<>();
        certificatesMap.put("ca", serviceCertificate);
        TrustManagerFactory trustManagerFactory = createTrustManagerFactory(certificatesMap);

        // OkHttp needs the same X509TrustManager that the SSLContext uses. Both come from this one
        // factory. With a single certificate store, the first manager of the default algorithm is
        // the X509 one the cast expects.
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        SSLContext sslContext = createSSLContext(trustManagerFactory);

        return new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0])
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // The host must match an entry in the list exactly, case included. A host
                        // not in the list is rejected even if its certificate chain validates. The
                        // list is read on every handshake, so later changes to it apply to clients
                        // already built.
                        return Utils.getSecureHostNameList().contains(hostname);
                    }
                })
                .build();
    }

    public static SSLContext createSSLContext(TrustManagerFactory trustManagerFactory) throws NoSuchAlgorithmException, KeyManagementException {
        // "TLS" lets the provider negotiate the protocol version.
        SSLContext sslContext = SSLContext.getInstance("TLS");

        //No key managers, only the trust managers are configured
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }

    public static TrustManagerFactory createTrustManagerFactory(Map<String, X509Certificate> certificatesMap) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        // An empty in-memory PKCS12 store. load(null, null) must run before setCertificateEntry,
        // or the store is uninitialised and throws KeyStoreException.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);

        for (Map.Entry<String, X509Certificate> entry : certificatesMap.entrySet()) {
            // Map keys become aliases. Keys are unique, so each certificate gets its own trusted
            // entry.
            keyStore.setCertificateEntry(entry.getKey(), entry.getValue());
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        // The factory is initialised from this store alone, so the platform's default trusted
        // authorities are not included.
        trustManagerFactory.init(keyStore);
        return trustManagerFactory;
    }

    /**
     * Load a certificate from a stream
     *
     * @param certInputStream The inputstream to a valid certificate
     * @return A new certificate loaded from the stream
     * @throws CertificateException A general certificate hadling exception
     */
    public static X509Certificate loadCertificate(InputStream certInputStream) throws CertificateException {
        final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

        // Reads a single certificate from the stream. The stream is left open for the caller to
        // close.
        return (X509Certificate) certificateFactory.generateCertificate(certInputStream);
    }

    /**
     * Load a certificate revocation list from a stream
     *
     * @param crlInputStream The inputstream to a valid certificate revocation list
     * @return A new certificate revocation list loaded from the stream
     * @throws NullPointerException If there is a null pointer exception
     * @throws CRLException         If the input do not represents a crl list format
     * @throws IOException          If the input stream could not be read
     * @throws CertificateException A general certificate hadling exception
     */
    public static X509CRL loadCRL(InputStream crlInputStream) throws NullPointerException, CertificateException, IOException, CRLException {
        final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

        // Reads a single CRL from the stream. The stream is left open for the caller to close.
        return (X509CRL) certificateFactory.generateCRL(crlInputStream);
    }

    /**
     * Converts the given list of certificates into a
     * trust anchor set for the validation
     * algorithm
     *
     * @param certificates The validated's certificates trusted sources
     * @return The set of trust anchors
     */
    public static Set<TrustAnchor> convertToTrustAnchorSet(List<X509Certificate> certificates) {
        Set<TrustAnchor> anchorSet = new HashSet<>();
        for (X509Certificate certificate : certificates) {
            // Anchors are created without name constraints. TrustAnchor keeps Object identity
            // equality, so the set does not merge two copies of the same certificate.
            anchorSet.add(new TrustAnchor(certificate, null));
        }
        return anchorSet;
    }

    /**
     * Gets the list of certificates from a given
     * path containing the needed  trusted certificates
     * on it (p12 of pfx files are not encoded as x509)
     *
     * @param trustedCertificatesPath The directory containing the certificates
     * @return The list of x509 certificates or an empty list
     * if there are not elements in such directory
     * @throws IOException          If the directory is not accessible
     * @throws CertificateException If any certificate could not be loaded
     */
    public static List<X509Certificate> loadCertificates(File trustedCertificatesPath) throws IOException, CertificateException {
        List<X509Certificate> certificates = new ArrayList<>();

        // A null directory yields an empty list. Every file inside must hold exactly one X.509
        // certificate. The first file that fails to parse throws and discards the certificates
        // read so far. Files come in the order the file system lists them.
        if (trustedCertificatesPath != null) {
            for (File file : trustedCertificatesPath.listFiles()) {
                // try-with-resources closes each file even when parsing it throws.
                try (InputStream in = new FileInputStream(file)) {
                    final X509Certificate certificate = loadCertificate(in);
                    certificates.add(certificate);
                }
            }
        }

        return certificates;
    }

    /**
     * Gets the list of certificates revocation lists from a given
     * path containing the needed crl on it
     *
     * @param crlCertificatesPath The directory containing the certificates revocation lists
     * @return The list of certificate revocation lists or an empty list
     * if there are not elements in such directory
     * @throws IOException          If the directory is not accessible
     * @throws CertificateException If any certificate could not be loaded
     * @throws CRLException         If a file was not a valid crl list format
     */
    public static List<X509CRL> loadCRLs(File crlCertificatesPath) throws IOException, CertificateException, CRLException {
        List<X509CRL> certificates = new ArrayList<>();

        if (crlCertificatesPath != null) {
            // Same rules as loadCertificates: a null directory gives an empty list, each file must
            // be one CRL, and the first failure aborts the whole load.
            for (File file : crlCertificatesPath.listFiles()) {
                try (InputStream in = new FileInputStream(file)) {
                    final X509CRL certificate = loadCRL(in);
                    certificates.add(certificate);
                }
            }
        }

        return certificates;
    }

    /**
     * Gets the set of trusted certificates from a given
     * path containing the needed  trusted certificates
     * on it (p12 of pfx files are not encoded as x509)
     *
     * @param trustedCertificatesPath The directory containing the certificates
     * @return A set of certificates as trust anchor objects
     * @throws IOException          If the directory is not accessible
     * @throws CertificateException If any certificate could not be loaded
     */
    public static Set<TrustAnchor> loadAnchors(File trustedCertificatesPath) throws IOException, CertificateException {
        return Utils.convertToTrustAnchorSet(Utils.loadCertificates(trustedCertificatesPath));
    }

    /**
     * Gets the list of secure host names accepted
     * when verifying a remote server
     *
     * @return the list of secure host names
     */
    public static List<String> getSecureHostNameList() {
        // The list is built on first use and then reused. Callers get the shared list itself, so
        // adding to it changes what every client from createSSLClient accepts.
        if (mSecureHostNameList == null) {
            mSecureHostNameList = new ArrayList<>();
            mSecureHostNameList.add("ca-server.example");
            mSecureHostNameList.add("sign-server.example");
            mSecureHostNameList.add("203.0.113.10");
            mSecureHostNameList.add("10.0.2.2");
        }

        return mSecureHostNameList;
    }

    /**
     * Reads all data from an input stream
     * and writes it into an output stream
     * @param in The input stream to read
     * @param out The output stream to write
     * @throws IOException If there is any problem
     * while reading or writing
     */
    public static void copyInputStreamToOutputStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; out is
        // only flushed once at the end.
        byte[] b = new byte[1024];

        int bytesRead = in.read(b);
        while (bytesRead != -1) {
            out.write(b, 0, bytesRead);
            bytesRead = in.read(b);
        }
        out.flush();
    }
}
