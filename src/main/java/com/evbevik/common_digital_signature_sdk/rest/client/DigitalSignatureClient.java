/*
 * Calls a remote digital-signature REST service through Retrofit to sign a file with a key store,
 * validate a certificate, validate the signatures inside a file and ask whether the client version
 * is accepted. The constructor builds one Retrofit proxy whose Gson converter writes byte arrays
 * through the supplied Base64 adapter and whose HTTP client is made from the CA certificate. Every
 * public call enqueues its request and returns at once; the outcome, OK with data or ERROR with a
 * user message and debug text, goes to whichever listener mListener holds when the reply arrives.
 */
package com.evbevik.common_digital_signature_sdk.rest.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evbevik.common_digital_signature_sdk.model.SignatureContainer;
import com.evbevik.common_digital_signature_sdk.model.SignatureValidationInfo;
import com.evbevik.common_digital_signature_sdk.rest.error.ApiError;
import com.evbevik.common_digital_signature_sdk.service.ISignatureService;
import com.evbevik.common_digital_signature_sdk.util.AbstractByteArrayToBase64TypeAdapter;
import com.evbevik.common_digital_signature_sdk.util.Constants;
import com.evbevik.common_digital_signature_sdk.util.ServiceClient;
import com.evbevik.common_digital_signature_sdk.util.Utils;
import com.evbevik.common_digital_signature_sdk.validator.certificate.ICertificateValidator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public class DigitalSignatureClient {

    /**
     * The leading slash in each path makes Retrofit resolve it from the host root of the base URL,
     * dropping any path the base URL carries.
     */
    public interface DigitalSignatureController {

        /**
         * The certificate goes as a raw file part, while the flag and ServiceClient go through the
         * Gson converter as JSON parts; the reply is mapped by Gson onto a CertificateStatus
         * constant.
         */
        @Multipart
        @POST("/DigitalSignatureRestApi/DigitalSignature/validateCertificate")
        Call<ICertificateValidator.CertificateStatus> validateCertificate(@Part MultipartBody.Part certificateToValidate,
                                                                          @Part("isForImport") boolean isForImport,
                                                                          @Part("serviceClient") ServiceClient serviceClient);

        /**
         * Sends the ServiceClient as a plain JSON request body, not as multipart.
         */
        @POST("/DigitalSignatureRestApi/DigitalSignature/isVersionValid")
        Call<Boolean> isVersionValid(@Body ServiceClient serviceClient);

        /**
         * Only endpoint sent without the ServiceClient; the first part carries the file whose
         * signatures are checked, and the reply is a JSON array of SignatureValidationInfo.
         */
        @Multipart
        @POST("/DigitalSignatureRestApi/DigitalSignature/validateSignatures")
        Call<List<SignatureValidationInfo>> validateSignatures(@Part MultipartBody.Part certificateToValidate,
                                                               @Part("format") ISignatureService.FileFormat format);

        /**
         * The reply is taken as raw bytes, the signed file, and is not parsed by Gson.
         */
        @Multipart
        @POST("/DigitalSignatureRestApi/DigitalSignature/signFile")
        Call<ResponseBody> signFile(@Part MultipartBody.Part signatureContainer,
                                    @Part("serviceClient") ServiceClient serviceClient);
    }

    /**
     * One callback per endpoint; on OK the data argument is the parsed reply and message and
     * errorDebug are empty, on ERROR the data argument is null.
     */
    public interface RestSignatureListener {
        void onFileSigned(byte[] signedFileContent, ISignatureService.FileFormat fileFormat, Constants.AsyncResult result, String message, String errorDebug);
        void onCertificateValidated(ICertificateValidator.CertificateStatus certificateStatus, Constants.AsyncResult result, String message, String errorDebug);
        void onSignaturesValidated(List<SignatureValidationInfo> signaturesValidationInfo, Constants.AsyncResult result, String message, String errorDebug);
        void onVersionValidated(Boolean isVersionValid, Constants.AsyncResult result, String message, String errorDebug);
    }

    private String mApiUrl;
    private X509Certificate mCaCertificate;
    private AbstractByteArrayToBase64TypeAdapter mByteArrayToBase64TypeAdapter;
    private ServiceClient mServiceClient;
    private DigitalSignatureController mDigitalSignatureController;
    private RestSignatureListener mListener;
    /**
     * The format passed to the most recent signFile call, read by its errors raised before the
     * request is sent. The callbacks report the format of their own call.
     */
    private ISignatureService.FileFormat mFormat;

    /**
     * A lenient Gson accepts slightly malformed JSON, and registering the adapter as a type
     * hierarchy adapter for byte[] routes every byte array in requests and replies through it.
     * mApiUrl must parse as an HTTP URL whose path ends in a slash, or Retrofit throws
     * IllegalArgumentException; the declared checked exceptions come from building the HTTP
     * client, so no proxy exists if that fails.
     */
    public DigitalSignatureClient(String apiUrl, X509Certificate caCertificate, AbstractByteArrayToBase64TypeAdapter byteArrayToBase64TypeAdapter, ServiceClient serviceClient, RestSignatureListener listener) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        mApiUrl = apiUrl;
        mCaCertificate = caCertificate;
        mByteArrayToBase64TypeAdapter = byteArrayToBase64TypeAdapter;
        mServiceClient = serviceClient;
        mListener = listener;

        Gson gsonConverter = new GsonBuilder().setLenient().registerTypeHierarchyAdapter(byte[].class, mByteArrayToBase64TypeAdapter).create();

        mDigitalSignatureController = new Retrofit.Builder()
                .baseUrl(mApiUrl)
                .client(Utils.createSSLClient(mCaCertificate))
                .addConverterFactory(GsonConverterFactory.create(gsonConverter))
                .build()
                .create(DigitalSignatureController.class);
    }

    /**
     * Serializes the key store with its own password, reads the whole file into memory, wraps both
     * with the password and format in a SignatureContainer and posts it as JSON in the part named
     * SignatureContainer. Failures before sending reach the listener synchronously inside this
     * call; a null password throws from toCharArray, which is not caught here.
     */
    public void signFile(KeyStore keyStore, String keyStorePassword, File file, ISignatureService.FileFormat format) throws IOException {
        mFormat = format;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Runs on Retrofit's callback executor once the reply arrives, not on the thread that
        // called signFile.
        Callback<ResponseBody> signFileCallback = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A 2xx reply carries the signed file; bytes() reads it fully into memory.
                    // Other statuses leave body null and take the error branch.
                    if (response.body() != null) {
                        byte[] signedFile = response.body().bytes();
                        mListener.onFileSigned(signedFile, format, Constants.AsyncResult.OK, "", "");
                    }
                    else {
                        // A plain Gson, without the Base64 adapter or leniency, parses the
                        // server's error JSON.
                        Gson gson = new GsonBuilder().create();
                        // A 204 or 205 success leaves both body and errorBody null, and an empty
                        // error body parses to null; either way the next getter throws
                        // NullPointerException and the unexpected-problem message is sent instead.
                        ApiError apiError = gson.fromJson(response.errorBody().string(), ApiError.class);
                        mListener.onFileSigned(null, format, Constants.AsyncResult.ERROR, apiError.getErrorMessage(), apiError.getDebugError());
                    }
                } catch (IOException ex) {
                    mListener.onFileSigned(null, format, Constants.AsyncResult.ERROR,"Ocurrió un problema con el manejo de ficheros.", ex.getMessage());
                } catch (NullPointerException ex) {
                    mListener.onFileSigned(null, format, Constants.AsyncResult.ERROR,"Ocurrió un problema inesperado.", ex.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached when the request cannot be sent or no reply is received; the throwable's
                // message becomes the debug text.
                mListener.onFileSigned(null, format, Constants.AsyncResult.ERROR,"Ocurrió un problema en la comunicación con el servidor.", t.getMessage());
            }
        };

        try {
            // Writes the key store in its own type's format, protected by the same password the
            // container also carries.
            keyStore.store(baos, keyStorePassword.toCharArray());
            byte[] keyStoreBytes = baos.toByteArray();
            byte[] fileBytes = Utils.FileToByteArray(file.getAbsolutePath());

            // A null media type sends the part without a Content-Type, and the filename is the
            // fixed word fileName whatever the real file is called.
            MultipartBody.Part filePartObj = MultipartBody.Part.createFormData("SignatureContainer", "fileName", RequestBody.create(null, Utils.serializeObjectWithGson(new SignatureContainer(keyStoreBytes, keyStorePassword, fileBytes, format), mByteArrayToBase64TypeAdapter)));
            mDigitalSignatureController.signFile(filePartObj, mServiceClient).enqueue(signFileCallback);
        } catch (IOException io) {
            mListener.onFileSigned(null, mFormat, Constants.AsyncResult.ERROR,"Ocurrió un problema con el manejo del keystore o del fichero a firmar.", io.getMessage());
        } catch (KeyStoreException | NoSuchAlgorithmException |
                CertificateException e) {
            mListener.onFileSigned(null, mFormat, Constants.AsyncResult.ERROR,"Ocurrió un problema con el manejo del keystore.", e.getMessage());
        } finally {
            baos.close();
        }
    }

    /**
     * Posts the encoded certificate as the CertificateToValidate part with the import flag and the
     * ServiceClient.
     */
    public void validateCertificate(byte[] certificateToValidate, boolean isForImport) {
        Callback<ICertificateValidator.CertificateStatus> validateCertificateCallback = new Callback<ICertificateValidator.CertificateStatus>() {
            @Override
            public void onResponse(Call<ICertificateValidator.CertificateStatus> call, Response<ICertificateValidator.CertificateStatus> response)
            {
                try
                {
                    // A reply string that matches no CertificateStatus constant deserializes to
                    // null, so even a 2xx reply takes the error path and, with no error body, ends
                    // in the unexpected-problem branch.
                    if (response.body() != null) {
                        mListener.onCertificateValidated(response.body(), Constants.AsyncResult.OK, "", "");
                    }
                    else {
                        Gson gson = new GsonBuilder().create();
                        ApiError apiError = gson.fromJson(response.errorBody().string(), ApiError.class);
                        mListener.onCertificateValidated(null, Constants.AsyncResult.ERROR, apiError.getErrorMessage(), apiError.getDebugError());
                    }
                } catch (IOException ex) {
                    mListener.onCertificateValidated(null, Constants.AsyncResult.ERROR,"Ocurrió un problema con el manejo de ficheros.", ex.getMessage());
                } catch (NullPointerException ex) {
                    mListener.onCertificateValidated(null, Constants.AsyncResult.ERROR,"Ocurrió un problema inesperado.", ex.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ICertificateValidator.CertificateStatus> call, Throwable t) {
                mListener.onCertificateValidated(null, Constants.AsyncResult.ERROR,"Ocurrió un problema en la comunicación con el servidor.", t.getMessage());
            }
        };

        // A null certificateToValidate makes RequestBody.create throw on the caller's thread,
        // before anything is enqueued.
        MultipartBody.Part certificatePartObj = MultipartBody.Part.createFormData("CertificateToValidate", "fileName", RequestBody.create(null, certificateToValidate));
        mDigitalSignatureController.validateCertificate(certificatePartObj, isForImport, mServiceClient).enqueue(validateCertificateCallback);
    }

    /**
     * Sends the certificate's standard encoded form from getEncoded; an encoding failure is thrown
     * to the caller, and then no request is made and no callback fires.
     */
    public void validateCertificate(X509Certificate x509Certificate, boolean isForImport) throws CertificateEncodingException {
        this.validateCertificate(x509Certificate.getEncoded(), isForImport);
    }

    /**
     * Posts the file's bytes with the format as a JSON part and hands the parsed list to
     * onSignaturesValidated.
     */
    public void validateSignatures(byte[] fileToValidateSignatures, ISignatureService.FileFormat format) {
        Callback<List<SignatureValidationInfo>> validateSignaturesCallback = new Callback<List<SignatureValidationInfo>>() {
            @Override
            public void onResponse(Call<List<SignatureValidationInfo>> call, Response<List<SignatureValidationInfo>> response) {
                try {
                    // An empty JSON array still counts as OK with an empty list; only a missing
                    // body takes the error path.
                    if (response.body() != null) {
                        mListener.onSignaturesValidated(response.body(), Constants.AsyncResult.OK, "", "");
                    }
                    else {
                        Gson gson = new GsonBuilder().create();
                        ApiError apiError = gson.fromJson(response.errorBody().string(), ApiError.class);
                        mListener.onSignaturesValidated(null, Constants.AsyncResult.ERROR, apiError.getErrorMessage(), apiError.getDebugError());
                    }
                } catch (IOException ex) {
                    mListener.onSignaturesValidated(null, Constants.AsyncResult.ERROR,"Ocurrió un problema con el manejo de ficheros.", ex.getMessage());
                } catch (NullPointerException ex) {
                    mListener.onSignaturesValidated(null, Constants.AsyncResult.ERROR,"Ocurrió un problema inesperado.", ex.getMessage());
                }
            }

            @Override
            public void onFailure(Call<List<SignatureValidationInfo>> call, Throwable t) {
                mListener.onSignaturesValidated(null, Constants.AsyncResult.ERROR,"Ocurrió un problema en la comunicación con el servidor.", t.getMessage());
            }
        };

        MultipartBody.Part fileToValidateSignaturesPartObj = MultipartBody.Part.createFormData("fileToValidateSignatures", "filename", RequestBody.create(null, fileToValidateSignatures));
        mDigitalSignatureController.validateSignatures(fileToValidateSignaturesPartObj, format).enqueue(validateSignaturesCallback);
    }

    /**
     * Asks the server whether the ServiceClient is an accepted version; the messages below name
     * the version check so they can be told apart from the other calls.
     */
    public void isVersionValid() {
        Callback<Boolean> isVersionValidCallback = new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                try {
                    if (response.body() != null) {
                        mListener.onVersionValidated(response.body(), Constants.AsyncResult.OK, "", "");
                    }
                    else {
                        Gson gson = new GsonBuilder().create();
                        ApiError apiError = gson.fromJson(response.errorBody().string(), ApiError.class);
                        mListener.onVersionValidated(null, Constants.AsyncResult.ERROR, apiError.getErrorMessage(), apiError.getDebugError());
                    }
                } catch (IOException ex) {
                    mListener.onVersionValidated(null, Constants.AsyncResult.ERROR,"Ocurrió un problema con el manejo de ficheros al validar la versión de la aplicación.", ex.getMessage());
                } catch (NullPointerException ex) {
                    mListener.onVersionValidated(null, Constants.AsyncResult.ERROR,"Ocurrió un problema inesperado al validar la versión de la aplicación.", ex.getMessage());
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                mListener.onVersionValidated(null, Constants.AsyncResult.ERROR,"Ocurrió un problema en la comunicación con el servidor al validar la versión de la aplicación.", t.getMessage());
            }
        };

        mDigitalSignatureController.isVersionValid(mServiceClient).enqueue(isVersionValidCallback);
    }

    public RestSignatureListener getListener() {
        return mListener;
    }

    /**
     * Replacing the listener also redirects replies to calls already enqueued, because every
     * callback reads mListener only when it fires.
     */
    public void setListener(RestSignatureListener listener) {
        mListener = listener;
    }
}
