/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.circularbuffer.sender.interfaces;

/** Sends messages to a tracker server. */
public interface Sender {

    /** Returns once the server has acknowledged the message; throws when it did not arrive. */
    void sendMessage(String message) throws Exception;

    void close();

    /** Makes the next connection TLS, from SSLContext.getInstance(protocol). */
    void enableSSL(String protocol);

    void disableSSL();

    /** SENTINEL_CLIENT_CUSTOM_TRUSTSTORE, SENTINEL_CLIENT_WINDOWS_TRUSTSTORE or null. */
    void setClientTrustStoreType(String clientTrustStoreType);

    void setTrustStoreProviderType(String trustStoreProviderType);

    void setTrustStoreFullPath(String trustStoreFullPath);

    void setTrustStorePwd(String trustStorePwd);
}
