package com.evbevik.common_digital_signature_sdk.service;

import com.evbevik.common_digital_signature_sdk.exception.CertificateValidationException;
import com.evbevik.common_digital_signature_sdk.exception.KeyStoreHandlingException;
import com.evbevik.common_digital_signature_sdk.exception.NullCertificateValidatorException;
import com.evbevik.common_digital_signature_sdk.exception.NullSignatureValidatorException;
import com.evbevik.common_digital_signature_sdk.exception.NullSignerException;
import com.evbevik.common_digital_signature_sdk.exception.SignatureOperationException;
import com.evbevik.common_digital_signature_sdk.exception.SignatureValidationException;
import com.evbevik.common_digital_signature_sdk.exception.UnexpectedException;
import com.evbevik.common_digital_signature_sdk.exception.UnsupportedFormatException;
import com.evbevik.common_digital_signature_sdk.model.SignatureValidationInfo;
import com.evbevik.common_digital_signature_sdk.util.Constants;

import java.io.File;
import java.io.IOException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Clase envolvente opcional que ejecuta las operaciones de firma en segundo plano para evitar
 * bloqueos en la interfaz de usuario.
 */
public class BackgroundSignatureService implements ISignatureService.SignatureListener {

    /**
     * Interfaz a implementar por software que haga uso del SDK cuando se ejecute en segundo plano (background).
     */
    public interface BackgroundSignatureListener {

        /**
         * Se invoca cuando el servicio de firma se haya creado (y, si se solicitó, validado) en segundo plano.
         *
         * @param mSignatureService Servicio de firma.
         * @param certificateValid Si se solicitó la validación del certificado.
         * @param result Resultado de la operación.
         * @param errorMessage Mensaje en caso de error.
         * @param debugError Error para depuración (información técnica).
         */
        void onBackgroundServiceCreated(final BackgroundSignatureService mSignatureService,
                                        final boolean certificateValid,
                                        final Constants.AsyncResult result,
                                        final String errorMessage,
                                        final String debugError);

        /**
         * Se invoca cuando un fichero haya sido firmado en segundo plano.
         *
         * @param signedFile Fichero firmado.
         * @param fileFormat Formato del fichero.
         * @param result Resultado de la operación.
         * @param errorMessage Mensaje en caso de error.
         * @param debugError Error para depuración (información técnica).
         */
        void onFileSignedInBackground(final byte[] signedFile,
                                      final ISignatureService.FileFormat fileFormat,
                                      final Constants.AsyncResult result,
                                      final String errorMessage,
                                      final String debugError);

        /**
         * Se invoca cuando las firmas digitales de un fichero hayan sido validadas en segundo plano.
         * Notificará el resultado de la operación.
         *
         * @param signatureValidationInfo Información de validación de las firmas.
         * @param result Resultado de la operación.
         * @param errorMessage Mensaje en caso de error.
         * @param debugError Error para depuración (información técnica).
         * @param errorCode Código del error.
         */
        void onSignaturesValidatedInBackground(final List<SignatureValidationInfo> signatureValidationInfo,
                                               final Constants.AsyncResult result,
                                               final String errorMessage,
                                               final String debugError,
                                               final int errorCode);
    }

    /**
     * Every background call reports through this listener on a worker thread, never on the
     * caller's thread, so UI code must move results to its own thread before touching views. A
     * null listener makes the background task fail with no report.
     */
    BackgroundSignatureListener mBackgroundSignatureListener;
    /**
     * The signing tasks read this field when they run, not when they are submitted. Calling
     * setSignatureService before a pending task starts changes the service that task uses.
     */
    ISignatureService<X509Certificate> mSignatureService;

    /**
     * Constructor de la clase BackgroundSignatureService.
     *
     * @param signatureService          Servicio de firma configurado.
     * @param backgroundSignatureListener Interfaz a implementar por software externo que tenga instanciada
     *                                  una clase de este tipo y se defina el comportamiento una vez
     *                                  finalice la ejecución en segundo plano.
     */
    public BackgroundSignatureService(ISignatureService<X509Certificate> signatureService,
                                      final BackgroundSignatureListener backgroundSignatureListener) {
        // Neither argument is checked. A null service or listener only fails later, inside a
        // worker thread.
        this.mSignatureService = signatureService;
        this.mBackgroundSignatureListener = backgroundSignatureListener;
    }

    /**
     * Método para configurar el servicio de firma. Además, se puede indicar si el certificado
     * debería ser validado o no.
     *
     * @param type                  Tipo de proveedor de firma.
     * @param p12File               Fichero p12.
     * @param p12Password           Contraseña del fichero p12.
     * @param alias                 Alias.
     * @param trustedAnchorsSet     Set de trusted anchors.
     * @param x509CrlList           Lista de certificados X509.
     * @param validateCertificate   Si se quiere validar o no el certificado.
     * @param backgroundSignatureListener Interfaz a implementar por software externo que tenga instanciada
     *                              una clase de este tipo y se defina el comportamiento una vez
     *                              finalice la ejecución en segundo plano.
     */
    private static <T extends ISignatureService> void create(final Class<T> type, final File p12File,
                                                                          final String p12Password,
                                                                          final String alias,
                                                                          final Set<TrustAnchor> trustedAnchorsSet,
                                                                          final List<X509Certificate> x509CrlList,
                                                                          final boolean validateCertificate,
                                                                          BackgroundSignatureListener backgroundSignatureListener) {
        // This is the same fallback text GenericError uses when a cause has no usable message.
        final String DEFAULT_ERROR_MESSAGE = "Causa desconocida.";
        try {
            // The type needs an accessible no-argument constructor. The raw ISignatureService is
            // assigned without checking its certificate type.
            final ISignatureService<X509Certificate> mSignatureService = type.newInstance();
            // init runs before any validation. Its IOException and KeyStoreHandlingException reach
            // the listener below, each with its own message.
            mSignatureService.init(p12File, "PKCS12", p12Password, alias);
            // The trust anchors and CRL list are only read when validation is requested. That is
            // why createWithoutValidate can pass null for both.
            if(validateCertificate) mSignatureService.validateCertificate(trustedAnchorsSet, x509CrlList);
            // On success the listener gets a new wrapper bound to the same listener, with empty
            // messages. certificateValid echoes the request flag, not a validation outcome. On
            // every caught failure the service argument is null.
            backgroundSignatureListener.onBackgroundServiceCreated(new BackgroundSignatureService(mSignatureService,
                    backgroundSignatureListener), validateCertificate, Constants.AsyncResult.OK, "", "");
        } catch (IllegalAccessException | InstantiationException ex) {
            // Each branch builds the debug text the same way: "Mensaje: <message>, Causa: <cause
            // message>". It falls back to DEFAULT_ERROR_MESSAGE when the inner cause or its
            // message is null or empty. Unchecked exceptions are not caught here, so the listener
            // is never called for them.
            backgroundSignatureListener.onBackgroundServiceCreated(null, validateCertificate, Constants.AsyncResult.ERROR,
                    "Ocurrió un problema instanciando el servicio firmante.", "Mensaje: " + ex.getMessage() +
                            ", Causa: " + ((ex.getCause() != null && ex.getCause().getMessage() != null
                            && !ex.getCause().getMessage().equals("")) ?
                    ex.getCause().getMessage() : DEFAULT_ERROR_MESSAGE));
        } catch (CertificateValidationException ex) {
            backgroundSignatureListener.onBackgroundServiceCreated(null, validateCertificate, Constants.AsyncResult.ERROR,
                    "Certificado no confiable.", "Mensaje: " + ex.getMessage() +
                            ", Causa: " + ((ex.getCause() != null && ex.getCause().getMessage() != null
                            && !ex.getCause().getMessage().equals("")) ?
                    ex.getCause().getMessage() : DEFAULT_ERROR_MESSAGE));
        } catch (KeyStoreHandlingException ex) {
            backgroundSignatureListener.onBackgroundServiceCreated(null, validateCertificate, Constants.AsyncResult.ERROR,
                    "Ocurrió un problema manejando el KeyStore.", "Mensaje: " + ex.getMessage() +
                            ", Causa: " + ((ex.getCause() != null && ex.getCause().getMessage() != null
                            && !ex.getCause().getMessage().equals("")) ?
                    ex.getCause().getMessage() : DEFAULT_ERROR_MESSAGE));
        } catch (IOException ex) {
            // An IOException from init is reported with a hint about the password or a deleted p12
            // file.
            backgroundSignatureListener.onBackgroundServiceCreated(null, validateCertificate, Constants.AsyncResult.ERROR,
                    "Ocurrió un problema con el manejo de ficheros. Asegúrese de haber escrito " +
                            "correctamente la contraseña y que el fichero p12 no haya sido eliminado físicamente.",
                    "Mensaje: " + ex.getMessage() + ", Causa: " +
                        ((ex.getCause() != null && ex.getCause().getMessage() != null
                        && !ex.getCause().getMessage().equals("")) ?
                    ex.getCause().getMessage() : DEFAULT_ERROR_MESSAGE));
        } catch (NullCertificateValidatorException ex) {
            backgroundSignatureListener.onBackgroundServiceCreated(null, validateCertificate, Constants.AsyncResult.ERROR,
                    "Ocurrió un problema validando el certificado.", "Mensaje: " + ex.getMessage() +
                            ", Causa: " + ((ex.getCause() != null && ex.getCause().getMessage() != null
                            && !ex.getCause().getMessage().equals("")) ?
                    ex.getCause().getMessage() : DEFAULT_ERROR_MESSAGE));
        } catch (UnexpectedException ex) {
            backgroundSignatureListener.onBackgroundServiceCreated(null, validateCertificate, Constants.AsyncResult.ERROR,
                    "Ocurrió un problema inesperado.", "Mensaje: " + ex.getMessage() +
                            ", Causa: " + ((ex.getCause() != null && ex.getCause().getMessage() != null
                            && !ex.getCause().getMessage().equals("")) ?
                    ex.getCause().getMessage() : DEFAULT_ERROR_MESSAGE));
        }
    }

    /**
     * Método para firmar un fichero digitalmente en segundo plano y aplicar un gráfico de firma
     * visible.
     *
     * @param unsignedFile                  Fichero a firmar.
     * @param fileFormat                    Formato del fichero.
     * @param visibleApearance              Si se quiere aplicar la apariencia visible (gráfico).
     * @param digitalSignaturePosition      Posición de la firma digital en la página de un documento Pdf.
     * @param page                          Página en la que aplicar la firma.
     */
    public void signFile(final byte[] unsignedFile,
                         final ISignatureService.FileFormat fileFormat,
                         final boolean visibleApearance,
                         final ISignatureService.DigitalSignaturePosition digitalSignaturePosition,
                         final Integer page) {
        // Each call gets a new single-thread executor. Concurrent calls therefore sign in parallel
        // on separate threads, and their callbacks may arrive in any order.
        ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
        try {
            // The lambda captures the array reference, not a copy. Changing unsignedFile before
            // the task reads it changes what gets signed.
            mExecutorService.execute(() -> {
                try {
                    byte[] signedFile = mSignatureService.signFile(unsignedFile, fileFormat, visibleApearance, digitalSignaturePosition, page);

                    // A null result is reported as ERROR with a null byte array and a fixed debug
                    // text. Only a non-null array counts as OK.
                    if(signedFile != null)
                        mBackgroundSignatureListener.onFileSignedInBackground(signedFile, fileFormat, Constants.AsyncResult.OK, "", "");
                    else
                        mBackgroundSignatureListener.onFileSignedInBackground(signedFile, fileFormat, Constants.AsyncResult.ERROR,
                            "Ocurrió un problema firmando digitalmente el fichero.", "Problema desconocido.");
                } catch (UnsupportedFormatException | SignatureOperationException | NullSignerException |
                         IOException | UnexpectedException ex) {
                    // A failed signing always passes null bytes and the fileFormat unchanged.
                    // Exceptions outside this list are not reported to the listener.
                    mBackgroundSignatureListener.onFileSignedInBackground(null, fileFormat, Constants.AsyncResult.ERROR,
                            "Ocurrió un problema firmando digitalmente el fichero.", "Mensaje: " + ex.getMessage() +
                                    ", Causa: " + ((ex.getCause() != null && ex.getCause().getMessage() != null
                                    && !ex.getCause().getMessage().equals("")) ?
                            ex.getCause().getMessage() : "Causa desconocida."));
                }
            });
        } finally {
            // shutdown does not cancel the submitted task. It lets the thread end once the task
            // finishes, so no executor outlives its single task.
            mExecutorService.shutdown();
        }
    }


    /**
     * Método para firmar un fichero digitalmente en segundo plano y aplicar un gráfico de firma
     * visible.
     *
     * @param unsignedFile      Fichero a firmar.
     * @param fileFormat        Formato del fichero.
     * @param visibleApearance  Si se quiere aplicar la apariencia visible (gráfico).
     * @param x                 Coordenada X en la página seleccionada para la firma.
     * @param y                 Coordenada Y en la página seleccionada para la firma.
     * @param page              Página del Pdf en la que aplicar la firma.
     */
    public void signFile(final byte[] unsignedFile,
                         final ISignatureService.FileFormat fileFormat,
                         final boolean visibleApearance,
                         final double x,
                         final double y,
                         final Integer page) {
        // The same threading, null-result and shutdown rules apply as in the position-based
        // overload. x, y and page are handed to the service unchanged, including a null page.
        ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
        try {
            mExecutorService.execute(() -> {
                try {
                    byte[] signedFile = mSignatureService.signFile(unsignedFile, fileFormat, visibleApearance, x, y, page);

                    if(signedFile != null)
                        mBackgroundSignatureListener.onFileSignedInBackground(signedFile, fileFormat, Constants.AsyncResult.OK, "", "");
                    else
                        mBackgroundSignatureListener.onFileSignedInBackground(signedFile, fileFormat, Constants.AsyncResult.ERROR,
                            "Ocurrió un problema firmando digitalmente el fichero.", "Problema desconocido.");
                } catch (UnsupportedFormatException | SignatureOperationException | NullSignerException |
                         IOException | UnexpectedException ex) {
                    mBackgroundSignatureListener.onFileSignedInBackground(null, fileFormat, Constants.AsyncResult.ERROR,
                            "Ocurrió un problema firmando digitalmente el fichero.",
                            "Mensaje: " + ex.getMessage() + ", Causa: " + ((ex.getCause() != null &&
                            ex.getCause().getMessage() != null &&
                            !ex.getCause().getMessage().equals("")) ?
                            ex.getCause().getMessage() : "Causa desconocida."));
                }
            });
        } finally {
            mExecutorService.shutdown();
        }
    }

    /**
     * Método para firmar un fichero digitalmente en segundo plano.
     *
     * @param unsignedFile      Fichero a firmar.
     * @param fileFormat        Formato del fichero.
     * @param visibleApearance  Si se quiere aplicar la apariencia visible (gráfico).
     */
    public void signFile(byte[] unsignedFile, final ISignatureService.FileFormat fileFormat, final boolean visibleApearance) {
        // The same threading, null-result and error-reporting rules apply as in the other signFile
        // overloads, without a position or page.
        ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

        try {
            mExecutorService.execute(() -> {

                try {
                    byte[] signedFile = mSignatureService.signFile(unsignedFile, fileFormat, visibleApearance);

                    if(signedFile != null)
                        mBackgroundSignatureListener.onFileSignedInBackground(signedFile, fileFormat, Constants.AsyncResult.OK, "", "");
                    else
                        mBackgroundSignatureListener.onFileSignedInBackground(signedFile, fileFormat, Constants.AsyncResult.ERROR,
                            "Ocurrió un problema firmando digitalmente el fichero.", "Problema desconocido.");
                } catch (UnsupportedFormatException | SignatureOperationException | NullSignerException |
                         IOException | UnexpectedException ex) {
                    mBackgroundSignatureListener.onFileSignedInBackground(null, fileFormat, Constants.AsyncResult.ERROR,
                            "Ocurrió un problema firmando digitalmente el fichero.", "Mensaje: " + ex.getMessage() +
                                    ", Causa: " + ((ex.getCause() != null && ex.getCause().getMessage() != null
                                    && !ex.getCause().getMessage().equals("")) ?
                            ex.getCause().getMessage() : "Causa desconocida."));
                }
            });
        } finally {
            mExecutorService.shutdown();
        }
    }

    /**
     * Método para validar las firmas digitales de un fichero. El resultado se notifica a través
     * del listener.
     *
     * @param signedFile    Fichero firmado.
     * @param fileFormat    Tipo de fichero.
     * @param id            Identificador de la petición.
     */
    public void validateSignatures(byte[] signedFile, ISignatureService.FileFormat fileFormat, int id) throws
            SignatureValidationException, UnsupportedFormatException, IOException, NullSignatureValidatorException, UnexpectedException {
        // This runs on the caller's thread, so its exceptions are thrown directly to the caller.
        // Results come back through onSignaturesValidated because this object is passed as the
        // service's listener. The id is forwarded as given.
        mSignatureService.validateSignatures(signedFile, fileFormat, this, id);
    }

    /**
     * Método para instanciar el servicio de firma y su validación en segundo plano.
     *
     * @param type                  Tipo de proveedor de firma.
     * @param p12File               Fichero p12.
     * @param p12Password           Contraseña del fichero p12.
     * @param alias                 Alias.
     * @param trustedAnchorsSet     Set de trusted anchors.
     * @param x509CrlList           Lista de certificados X509.
     * @param backgroundSignatureListener       Interfaz a implementar por software externo que tenga instanciada
     *                              una clase de este tipo y se defina el comportamiento una vez
     *                              finalice la ejecución en segundo plano.
     */
    public static <T extends ISignatureService> void createAndValidate(final Class<T> type, final File p12File,
                                                                                     final String p12Password,
                                                                                     final String alias,
                                                                                     final Set<TrustAnchor> trustedAnchorsSet,
                                                                                     final List<X509Certificate> x509CrlList,
                                                                                     BackgroundSignatureListener backgroundSignatureListener) {
        // The whole creation, including loading the p12 file and validating the certificate, runs
        // on the worker thread. This method returns before any of it happens.
        ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
        try {
            mExecutorService.execute(() -> create(type, p12File, p12Password, alias, trustedAnchorsSet, x509CrlList,
                    true, backgroundSignatureListener));
        } finally {
            mExecutorService.shutdown();
        }
    }

    /**
     * Método para instanciar el servicio de firma en segundo plano sin validar el certificado.
     *
     * @param type                  Tipo de proveedor de firma.
     * @param p12File               Fichero p12.
     * @param p12Password           Contraseña del fichero p12.
     * @param alias                 Alias.
     * @param backgroundSignatureListener       Interfaz a implementar por software externo que tenga instanciada
     *                              una clase de este tipo y se defina el comportamiento una vez
     *                              finalice la ejecución en segundo plano.
     */
    public static <T extends ISignatureService> void createWithoutValidate(final Class<T> type, final File p12File,
                                                                                        final String p12Password,
                                                                                        final String alias,
                                                                                        BackgroundSignatureListener backgroundSignatureListener) {
        ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
        try {
            // Null anchors and CRLs are acceptable only because validateCertificate is false here.
            mExecutorService.execute(() -> create(type, p12File, p12Password, alias, null, null,
                    false, backgroundSignatureListener));
        } finally {
            mExecutorService.shutdown();
        }
    }


    public ISignatureService<X509Certificate> getSignatureService() {
        return mSignatureService;
    }

    /**
     * Replacing the service affects later calls and any signing tasks that have not started yet.
     */
    public void setSignatureService(ISignatureService<X509Certificate> mSignatureService) {
        this.mSignatureService = mSignatureService;
    }

    @Override
    public void onSignaturesValidated(List<SignatureValidationInfo> signatureValidations, Constants.AsyncResult result, String errorMessage, String debugError, int errorCode) {
        // Passes every argument through unchanged, on whatever thread the service invokes this
        // method.
        mBackgroundSignatureListener.onSignaturesValidatedInBackground(signatureValidations, result, errorMessage, debugError, errorCode);
    }
}
