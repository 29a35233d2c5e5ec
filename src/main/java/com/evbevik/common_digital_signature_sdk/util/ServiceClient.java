package com.evbevik.common_digital_signature_sdk.util;

/**
 * The client type
 * and version information
 * required for the
 * WebService's client
 */
public class ServiceClient {

    /**
     * Different supported for the remote
     * service by this library
     */
    public enum ClientType {
        /**
         * MOBILE is the only client type, so a ServiceClient reports it unless null is passed in.
         */
        MOBILE
    }

    //The client type
    private ClientType mClientType;
    //The client version
    private int mVersion;

    /**
     * Creates a ServiceClient holding the information
     * of the Client requesting the services
     *
     * @param clientType The client type
     * @param version    The client version
     */
    public ServiceClient(ClientType clientType, int version) {
        mClientType = clientType;
        // Any int is stored as the version; no range or sign check is made here.
        mVersion = version;
    }

    /**
     * Gets the client type
     *
     * @return The client type
     */
    public ClientType getClientType() {
        return mClientType;
    }

    /**
     * Sets the client type
     *
     * @param clientType The client type
     */
    public void setClientType(ClientType clientType) {
        mClientType = clientType;
    }

    /**
     * Gets the client version
     *
     * @return The client version
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * Sets the client version
     *
     * @param mVersion The client version
     */
    public void setVersion(int mVersion) {
        this.mVersion = mVersion;
    }
}
