/*
 * Stand-in for the tracker server, which can't be had: it listens on 127.0.0.1, receives the
 * frames that QltSender sends (a 4-byte big-endian length, then the message's bytes), decodes
 * each by the encoding its XML declaration names, prints it on one line to standard output and
 * acknowledges it with one byte.
 *
 * java -cp target/trkapiua.jar stubs.TrackerServer -port 1305 [-keystore FILE -storepass PWD]
 */
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackerServer {

    private static final Pattern ENCODING = Pattern.compile("^<\\?xml[^>]*encoding=\"([^\"]+)\"");

    private final ServerSocket serverSocket;
    private final Thread acceptor;
    private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    /**
     * Starts listening.
     * @param port the port, 0 for a free one
     * @param keystore the key store that makes it a TLS server, or null
     */
    public TrackerServer(int port, String keystore, String storePassword) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        if (keystore == null) {
            serverSocket = new ServerSocket(port, 50, loopback);
        } else {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = new FileInputStream(keystore);
            try {
                keyStore.load(in, storePassword.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, storePassword.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            serverSocket = context.getServerSocketFactory().createServerSocket(port, 50, loopback);
        }
        acceptor = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "TrackerServer-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The next message received, waiting at most the given time; null if none came. */
    public String nextMessage(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Stops listening and closes every connection. */
    public void close() throws IOException {
        serverSocket.close();
        synchronized (connections) {
            for (Socket socket : connections) {
                socket.close();
            }
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                connections.add(socket);
                Thread handler = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "TrackerServer-connection");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.err.println("TrackerServer: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                String message = decode(bytes);
                System.out.println(message.replaceAll("[\r\n]+", " "));
                received.add(message);
                out.write(1);
                out.flush();
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            if (!serverSocket.isClosed()) {
                System.err.println("TrackerServer: " + e);
            }
        } finally {
            connections.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static String decode(byte[] bytes) {
        String head = new String(bytes, 0, Math.min(bytes.length, 200), Charset.forName("ISO-8859-1"));
        Matcher matcher = ENCODING.matcher(head);
        Charset charset = Charset.forName("UTF-8");
        if (matcher.find() && Charset.isSupported(matcher.group(1))) {
            charset = Charset.forName(matcher.group(1));
        }
        return new String(bytes, charset);
    }

    public static void main(String[] args) throws Exception {
        int port = 1305;
        String keystore = null;
        String storePassword = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-keystore")) {
                keystore = args[i + 1];
            } else if (args[i].equals("-storepass")) {
                storePassword = args[i + 1];
            } else {
                System.err.println("Usage: TrackerServer [-port PORT] [-keystore FILE -storepass PWD]");
                System.exit(1);
            }
        }
        TrackerServer server = new TrackerServer(port, keystore, storePassword);
        System.out.println("Tracker server stand-in listening on 127.0.0.1:" + server.getPort()
                + (keystore != null ? " with TLS" : ""));
        server.acceptor.join();
    }
}
