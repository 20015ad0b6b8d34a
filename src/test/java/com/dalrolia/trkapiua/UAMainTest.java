/*
 * Tests the UAMain command line. main runs inside the test JVM for sending, and a child JVM from
 * TestSupport is used where output, the exit code or killing the process matters. Each test gets a
 * fresh plain TrackerServer, and args prepends the operation plus host and port options that point
 * at it. The tests cover usage and error text, sendevent with loops, variables, random records and
 * event files, sendlink, TLS, and a circular buffer file that sendbuffer later empties.
 */
package com.dalrolia.trkapiua;

import static com.dalrolia.trkapiua.TestSupport.attribute;
import static com.dalrolia.trkapiua.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalrolia.common.circularbuffer.CircularBufferManager;
import com.dalrolia.trkapiua.format.XmlMessage;

import stubs.TrackerServer;

public class UAMainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TrackerServer server;

    @Before
    public void startServer() throws Exception {
        server = new TrackerServer(0, null, null);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private String[] args(String operation, String... options) {
        // Five fixed slots come first (operation, -host, address, -port, port), and the caller's
        // options are copied in from index 5.
        String[] args = new String[options.length + 5];
        args[0] = operation;
        args[1] = "-host";
        args[2] = "127.0.0.1";
        args[3] = "-port";
        args[4] = "" + server.getPort();
        System.arraycopy(options, 0, args, 5, options.length);
        return args;
    }

    private File write(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Written as UTF-8 whatever the default charset is.
        Files.write(file.toPath(), content.getBytes(Charset.forName("UTF-8")));
        return file;
    }

    @Test
    public void usageListsTheOperationsAndTheirOptions() throws Exception {
        File dir = folder.getRoot();
        // With no arguments, the general usage is printed and the exit code is 0.
        String output = TestSupport.runUAMain(dir);
        assertTrue(output, output.contains("UAMain [sendevent|sendlink|sendbuffer]"));
        assertTrue(output, output.endsWith("exit 0"));
        output = TestSupport.runUAMain(dir, "sendlink");
        assertTrue(output, output.contains("UAMain sendlink [option") && output.contains("-cycleid2"));
        // An unknown operation also gets the general usage.
        output = TestSupport.runUAMain(dir, "unknown", "-obj");
        assertTrue(output, output.contains("UAMain [sendevent|sendlink|sendbuffer]"));
        // Host alone is not enough for sendevent: an error and exit code 1.
        output = TestSupport.runUAMain(dir, "sendevent", "-host", "127.0.0.1");
        assertTrue(output, output.contains("ERROR : Missing mandatory option!"));
        assertTrue(output, output.endsWith("exit 1"));
    }

    @Test
    public void sendEventLoopsAndReplacesVariablesAndRandomRecords() throws Exception {
        File records = write("records.txt", "1;alpha\n2;beta\n");
        // -loop "1;1;3" makes ($var) take 1, 2 and 3, one event each. ($random1) takes a record
        // from records.txt through -expression1, whose named group "record" captures the text
        // after the last semicolon, so NAME is alpha or beta.
        UAMain.main(args("sendevent", "-obj", "ORDER", "-event", "ID=($var);NAME=($random1)", "-loop", "1;1;3",
                "-random1", records.getPath(), "-expression1", ";(?<record>[^;]*)$"));
        for (int i = 1; i <= 3; i++) {
            XmlMessage event = next(server);
            assertEquals("ORDER", event.getMessageName());
            assertEquals("" + i, attribute(event, "ID"));
            assertTrue(attribute(event, "NAME"), Arrays.asList("alpha", "beta").contains(attribute(event, "NAME")));
        }
        // No fourth event arrives, so the loop stops at 3.
        assertNull(server.nextMessage(300));
    }

    @Test
    public void sendEventFileSendsOneEventALineWithoutNullValues() throws Exception {
        // The first line names the columns and each later line is one event; a ($null) value
        // leaves that attribute out.
        File events = write("events.txt", "ID;NAME;NOTE\n1;a;($null)\n2;b;x\n");
        UAMain.main(args("sendevent", "-obj", "ORDER", "-efile", events.getPath()));
        XmlMessage first = next(server);
        assertEquals("a", attribute(first, "NAME"));
        assertFalse(first.getAttributes().containsKey("NOTE"));
        assertEquals("x", attribute(next(server), "NOTE"));
    }

    @Test
    public void sendLinkSendsACycleLink() throws Exception {
        UAMain.main(args("sendlink", "-obj", "ORDER", "-cycleid", "1", "-obj2", "INVOICE", "-cycleid2", "2"));
        XmlMessage link = next(server);
        // The link has type CycleLink; -obj and -cycleid fill the parent pair, and -obj2 and
        // -cycleid2 fill the child pair.
        assertEquals("CycleLink", link.getMessageType());
        assertEquals("ORDER", attribute(link, "PARENTOBJECT"));
        assertEquals("1", attribute(link, "PARENTCYCLEID"));
        assertEquals("INVOICE", attribute(link, "CHILDOBJECT"));
        assertEquals("2", attribute(link, "CHILDCYCLEID"));
    }

    @Test
    public void sendEventReachesATlsServer() throws Exception {
        File dir = folder.getRoot();
        server.close();
        server = TestSupport.tlsServer(dir);
        // -ssl 1 plus the trust store made by tlsServer lets UAMain reach the TLS server.
        UAMain.main(args("sendevent", "-obj", "SECURE", "-event", "ID=1", "-ssl", "1",
                "-tstype", "PKCS12", "-tspath", new File(dir, "trust.p12").getPath(), "-tspwd", "changeit"));
        assertEquals("SECURE", next(server).getMessageName());
    }

    @Test
    public void bufferFileKeepsEventsUntilSendBufferDeliversThem() throws Exception {
        File dir = folder.getRoot();
        File buffer = new File(dir, "F.dat");
        // The child sends to a port where nothing listens, with -cbf naming F.dat relative to dir,
        // so the events stay in the buffer file.
        Process sending = TestSupport.startUAMain(dir, "sendevent", "-host", "127.0.0.1",
                "-port", "" + TestSupport.closedPort(), "-obj", "ORDER", "-event", "ID=($var)", "-loop", "1;1;2",
                "-cbf", "F.dat");
        long pending = 0;
        // Polls up to 150 times, 100 ms apart (about 15 seconds), until both events are pending.
        // The file is only opened once it has grown past 1024 * 1024 bytes.
        for (int i = 0; i < 150 && pending < 2; i++) {
            Thread.sleep(100);
            if (buffer.length() > 1024 * 1024) {
                // A second manager opens the same file only to count pending messages and is
                // closed again at once.
                CircularBufferManager reader = new CircularBufferManager("READER", false, buffer.getPath(), 0, false);
                pending = reader.getPendingMessagesCount();
                reader.close();
            }
        }
        // The child never empties its buffer, so it is killed; the count read must be 2.
        sending.destroy();
        sending.waitFor(10, TimeUnit.SECONDS);
        assertEquals(2, pending);

        // sendbuffer in a child JVM reads the same file, delivers ID 1 then ID 2 and exits with 0.
        String output = TestSupport.runUAMain(dir, args("sendbuffer", "-cbf", "F.dat"));
        assertTrue(output, output.endsWith("exit 0"));
        assertEquals("1", attribute(next(server), "ID"));
        assertEquals("2", attribute(next(server), "ID"));
        // No copy0.dat may be left in the folder afterwards.
        assertFalse(new File(dir, "copy0.dat").exists());
    }
}
