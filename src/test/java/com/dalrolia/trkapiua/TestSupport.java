/*
 * Gathers the helpers the other tests call. They read the next message a TrackerServer received
 * and parse it as an XmlMessage, find a free loopback port, build a TLS TrackerServer from key and
 * trust stores made with the JDK's keytool, and launch UAMain in a separate JVM. keytool and
 * startUAMain both start child processes from java.home with the given folder as working
 * directory, so relative file names in their arguments resolve there. runUAMain builds on
 * startUAMain and also collects the output and exit code.
 */
package com.dalrolia.trkapiua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.dalrolia.trkapiua.format.XmlMessage;

import stubs.TrackerServer;

/**
 * Helpers shared by the tests: the stand-in server's messages, a TLS server and UAMain run as a
 * process.
 */
public final class TestSupport {

    /**
     * Private constructor: the class only holds static helpers.
     */
    private TestSupport() {
    }

    /** The next message the server received, read back as an XmlMessage. */
    public static XmlMessage next(TrackerServer server) throws Exception {
        // nextMessage gives null when nothing arrives within the timeout; the assertion turns that
        // into a failure with a readable message instead of an error inside the XmlMessage
        // constructor.
        String message = server.nextMessage(15000);
        assertNotNull("no message reached the tracker server", message);
        return new XmlMessage(message);
    }

    public static String attribute(XmlMessage message, String name) {
        // Gives null for an attribute the message lacks; the cast assumes attribute values are
        // strings.
        return (String) message.getAttributes().get(name);
    }

    /** A port of this machine on which nothing listens. */
    public static int closedPort() throws Exception {
        // Port 0 lets the system pick a free port on loopback; once the socket closes nothing
        // listens there, so a connection to it is refused unless another process takes the port
        // first.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** A TLS stand-in server; the folder gets its key store and the trust store trust.p12. */
    public static TrackerServer tlsServer(File dir) throws Exception {
        // The steps depend on each other in this order: generate a key pair in server.p12, export
        // its certificate, then import that certificate into trust.p12 for clients. CN matches the
        // loopback address the clients connect to.
        keytool(dir, "-genkeypair", "-alias", "tracker", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-keystore", "server.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        keytool(dir, "-exportcert", "-alias", "tracker", "-file", "tracker.cer", "-keystore", "server.p12",
                "-storepass", "changeit");
        keytool(dir, "-importcert", "-noprompt", "-alias", "tracker", "-file", "tracker.cer",
                "-keystore", "trust.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        // Port 0 again picks a free port; the server uses the key store just made.
        return new TrackerServer(0, new File(dir, "server.p12").getPath(), "changeit");
    }

    private static void keytool(File dir, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        // Runs the keytool of the running JDK, so no PATH lookup is involved.
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // A nonzero exit fails the test, so a failed key store step stops tlsServer before any
        // server starts.
        assertEquals(0, process.waitFor());
    }

    public static Process startUAMain(File directory, String... args) throws Exception {
        // Reuses the test JVM's java binary and class path, so the child runs the same compiled
        // classes as the tests.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), UAMain.class.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
    }

    /** Runs UAMain to its end; gives its output, then a last line "exit N". */
    public static String runUAMain(File directory, String... args) throws Exception {
        Process process = startUAMain(directory, args);
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream, which comes when the child closes its output, normally at
        // exit; the loop therefore blocks until then.
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        // The wait only matters if the stream ended before the process did; a process still
        // running after 60 seconds is killed.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        // The trailing "exit N" lets tests check the exit code with endsWith.
        return out.toString() + "exit " + process.exitValue();
    }
}
