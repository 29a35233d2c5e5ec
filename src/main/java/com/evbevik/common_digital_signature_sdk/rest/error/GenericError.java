package com.evbevik.common_digital_signature_sdk.rest.error;

/**
 * Holds a user-facing message and a technical message. Both may be null, and the setters replace
 * them freely.
 */
public class GenericError {

    /**
     * Mensaje de error genérico.
     */
    private String mErrorMessage;

    /**
     * Mensaje de error para el desarrollador. Usualmente contiene información técnica del
     * error.
     */
    private String mDebugError;

    /**
     * Constructor de la clase GenericError.
     *
     * @param errorMessage Mensaje básico de error.
     * @param debugError   Mensaje para depuración (información técnica).
     */
    public GenericError(String errorMessage, String debugError) {
        this.mErrorMessage = errorMessage;
        this.mDebugError = debugError;
    }

    /**
     * Constructor de la clase GenericError.
     *
     * @param errorMessage Mensaje básico de error.
     * @param cause          Causa del error (Throwable).
     */
    public GenericError(String errorMessage, Throwable cause) {
        this.mErrorMessage = errorMessage;
        // Requires a non-null cause. Example: cause "x" wrapping "y" gives "Mensaje: x, Causa: y".
        // If there is no inner cause, or its message is null or empty, the text ends "Causa
        // desconocida.". A null outer message prints "null".
        this.mDebugError = "Mensaje: " + cause.getMessage() + ", Causa: " +
            ((cause.getCause() != null && cause.getCause().getMessage() != null
                && !cause.getCause().getMessage().equals("")) ?
                cause.getCause().getMessage() : "Causa desconocida.");
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }

    public String getDebugError() {
        return mDebugError;
    }

    public void setDebugError(String debugError) {
        this.mDebugError = debugError;
    }
}
