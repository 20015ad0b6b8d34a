/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.circularbuffer.sender;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.dalrolia.common.circularbuffer.sender.interfaces.Sender;

/**
 * Sends each message as a frame: a 4-byte big-endian length, then the message's bytes in the
 * sender's charset; the server answers each frame with one acknowledgement byte. The connection
 * opens on the first send, stays open, and is opened again after a failure.
 */
public class QltSender implements Sender {

    private static final String CUSTOM_TRUSTSTORE = "SENTINEL_CLIENT_CUSTOM_TRUSTSTORE";
    private static final String WINDOWS_TRUSTSTORE = "SENTINEL_CLIENT_WINDOWS_TRUSTSTORE";
    private static final int TIMEOUT_MILLIS = 30000;

    private final String host;
    private final int port;
    /** The charset of the messages' bytes: the default file encoding. */
    protected String charsetName = Charset.defaultCharset().name();
    /** Null: plain TCP. */
    private String sslProtocol = null;
    private String clientTrustStoreType = null;
    private String trustStoreProviderType = null;
    private String trustStoreFullPath = null;
    private String trustStorePwd = null;

    private Socket socket = null;
    private DataOutputStream output = null;
    private InputStream input = null;

    public QltSender(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public synchronized void sendMessage(String message) throws Exception {
        byte[] bytes = message.getBytes(charsetName);
        try {
            if (socket == null) {
                connect();
            }
            output.writeInt(bytes.length);
            output.write(bytes);
            output.flush();
            if (input.read() == -1) {
                throw new IOException("The connection to " + host + ":" + port + " closed before the acknowledgement");
            }
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    private void connect() throws Exception {
        Socket plain = new Socket();
        plain.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
        plain.setSoTimeout(TIMEOUT_MILLIS);
        socket = plain;
        if (sslProtocol != null) {
            SSLSocket secure = (SSLSocket) createSSLContext().getSocketFactory().createSocket(plain, host, port, true);
            socket = secure;
            secure.startHandshake();
        }
        output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        input = socket.getInputStream();
    }

    private SSLContext createSSLContext() throws Exception {
        KeyStore trustStore = null;
        if (CUSTOM_TRUSTSTORE.equals(clientTrustStoreType)) {
            trustStore = KeyStore.getInstance(trustStoreProviderType);
            InputStream in = new FileInputStream(trustStoreFullPath);
            try {
                trustStore.load(in, trustStorePwd.toCharArray());
            } finally {
                in.close();
            }
        } else if (WINDOWS_TRUSTSTORE.equals(clientTrustStoreType)) {
            trustStore = KeyStore.getInstance("Windows-ROOT");
            trustStore.load(null, null);
        }
        TrustManager[] trustManagers = null;
        if (trustStore != null) {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trustStore);
            trustManagers = factory.getTrustManagers();
        }
        SSLContext context = SSLContext.getInstance(sslProtocol);
        context.init(null, trustManagers, null);
        return context;
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already unusable
            }
        }
        socket = null;
        output = null;
        input = null;
    }

    public synchronized void enableSSL(String protocol) {
        close();
        sslProtocol = protocol;
    }

    public synchronized void disableSSL() {
        close();
        sslProtocol = null;
    }

    public void setClientTrustStoreType(String clientTrustStoreType) {
        this.clientTrustStoreType = clientTrustStoreType;
    }

    public void setTrustStoreProviderType(String trustStoreProviderType) {
        this.trustStoreProviderType = trustStoreProviderType;
    }

    public void setTrustStoreFullPath(String trustStoreFullPath) {
        this.trustStoreFullPath = trustStoreFullPath;
    }

    public void setTrustStorePwd(String trustStorePwd) {
        this.trustStorePwd = trustStorePwd;
    }
}
