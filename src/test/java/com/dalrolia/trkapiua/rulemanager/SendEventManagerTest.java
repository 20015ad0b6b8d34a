/*
 * Tests SendEventManager, built from a directory and a number, which sends events and cycle links
 * to a host and port given with each call. As the assertions show, it writes a settings file and a
 * data file into its directory, named after the host and five-digit port, and reads the ssl and
 * trust store entries from that settings file. A new manager also sends messages left in its
 * directory. Each test sets server itself, and stopServer closes it.
 */
package com.dalrolia.trkapiua.rulemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalrolia.trkapiua.TestSupport;
import com.dalrolia.trkapiua.TrkApiUA;
import com.dalrolia.trkapiua.TrkMessageUAEvent;
import com.dalrolia.trkapiua.format.XmlMessage;

import stubs.TrackerServer;

public class SendEventManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TrackerServer server;

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private XmlMessage next() throws Exception {
        return TestSupport.next(server);
    }

    @Test
    public void eventAndLinkReachTheServerAndTheSettingsFileIsWritten() throws Exception {
        server = new TrackerServer(0, null, null);
        String port = "" + server.getPort();
        SendEventManager manager = new SendEventManager(folder.getRoot().getPath(), 1);
        HashMap<String, String> attributes = new HashMap<String, String>();
        attributes.put("ID", "7");
        // The arguments are host, port, object, the SAVETYPE option, the rule manager flag as
        // text, and the attributes. The flag "false" comes back as option SENDRULEMANAGER with
        // value FALSE.
        assertTrue(manager.sendEvent("127.0.0.1", port, "ORDER", "BOTH", "false", attributes));
        XmlMessage event = next();
        assertEquals("ORDER", event.getMessageName());
        assertEquals("7", event.getAttributes().get("ID"));
        assertEquals("BOTH", event.getOptions().get("SAVETYPE"));
        assertEquals("FALSE", event.getOptions().get("SENDRULEMANAGER"));

        assertTrue(manager.sendCycleLink("127.0.0.1", port, "ORDER", "1", "INVOICE", "2"));
        assertEquals("INVOICE", next().getAttributes().get("CHILDOBJECT"));
        String name = "127.0.0.1_" + String.format("%05d", server.getPort());
        assertTrue(new File(folder.getRoot(), name + ".properties").exists());
        assertTrue(new File(folder.getRoot(), name + ".dat").exists());
    }

    @Test
    public void sslTurnedOnInTheWrittenSettingsNeedsATrustStoreAndReachesATlsServer() throws Exception {
        server = new TrackerServer(0, null, null);
        String written = "127.0.0.1_" + String.format("%05d", server.getPort()) + ".properties";
        assertTrue(new SendEventManager(folder.getRoot().getPath(), 1).sendCycleLink("127.0.0.1",
                "" + server.getPort(), "ORDER", "1", "INVOICE", "2"));
        // Takes the settings written by the first manager with ssl switched on; this relies on the
        // exact text "ssl.activated = false".
        String settings = new String(Files.readAllBytes(new File(folder.getRoot(), written).toPath()),
                Charset.defaultCharset()).replace("ssl.activated = false", "ssl.activated = true");

        TrackerServer tls = TestSupport.tlsServer(folder.getRoot());
        try {
            File dir = folder.newFolder("tls");
            // The same settings, saved in a new folder under the name for the TLS server's port,
            // so the manager there reads them.
            File file = new File(dir, "127.0.0.1_" + String.format("%05d", tls.getPort()) + ".properties");
            Files.write(file.toPath(), settings.getBytes(Charset.defaultCharset()));
            SendEventManager manager = new SendEventManager(dir.getPath(), 1);
            HashMap<String, String> attributes = new HashMap<String, String>();
            attributes.put("ID", "8");
            String port = "" + tls.getPort();
            // With ssl on but no trust store entries, the send fails.
            assertFalse(manager.sendEvent("127.0.0.1", port, "ORDER", "BOTH", "true", attributes));

            // After the trust store entries are added, the same manager succeeds, so it sees the
            // changed file.
            settings += "\ntruststore.providertype = PKCS12\ntruststore.password = changeit\ntruststore.fullpath = "
                    + new File(folder.getRoot(), "trust.p12").getPath() + "\n";
            Files.write(file.toPath(), settings.getBytes(Charset.defaultCharset()));
            assertTrue(manager.sendEvent("127.0.0.1", port, "ORDER", "BOTH", "true", attributes));
            assertEquals("8", TestSupport.next(tls).getAttributes().get("ID"));
        } finally {
            tls.close();
        }
    }

    @Test
    public void messageLeftInTheDirectoryIsSentByANewManager() throws Exception {
        int port = TestSupport.closedPort();
        TrkApiUA down = new TrkApiUA("127.0.0.1", "" + port);
        // The overflow file uses the manager's naming, with no extension, so the manager finds it
        // later.
        String file = new File(folder.getRoot(), "127.0.0.1_" + String.format("%05d", port)).getPath();
        assertEquals(TrkApiUA.UA_NOERROR, down.setOverflowFile(file, 1));
        TrkMessageUAEvent event = new TrkMessageUAEvent(down, "ORDER", "1.0");
        event.setAttribute("ID", "left");
        assertEquals(TrkApiUA.UA_NOERROR, down.sendMessage(event));
        // Nothing listens on the port, so the event is still in the overflow file when the UA
        // stops.
        down.stopUA();

        server = new TrackerServer(port, null, null);
        // Building the manager alone sends the waiting message to the server now listening on that
        // port.
        new SendEventManager(folder.getRoot().getPath(), 1);
        assertEquals("left", next().getAttributes().get("ID"));
    }
}
