package com.evbevik.common_digital_signature_sdk.rest.error;

/**
 * Adds the HTTP status to GenericError. The status is stored as given with no range check, so 0 or
 * negative values pass through unchanged.
 */
public class ApiError extends GenericError {

    /**
     * Código de error HTTP del API.
     */
    private int mHttpStatusCode;

    /**
     * Constructor de la clase ApiError.
     *
     * @param httpStatusCode Código HTTP.
     * @param errorMessage   Mensaje básico de error.
     * @param debugError     Mensaje para depuración (información técnica).
     */
    public ApiError(int httpStatusCode, String errorMessage, String debugError) {
        super(errorMessage, debugError);
        this.mHttpStatusCode = httpStatusCode;
    }

    /**
     * Constructor de la clase ApiError.
     *
     * @param httpStatusCode Código HTTP.
     * @param errorMessage   Mensaje básico de error.
     * @param cause          Causa del error (Throwable).
     */
    public ApiError(int httpStatusCode, String errorMessage, Throwable cause) {
        // The debug text is built by GenericError from the cause, so cause must not be null here.
        super(errorMessage, cause);
        this.mHttpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.mHttpStatusCode = httpStatusCode;
    }
}
