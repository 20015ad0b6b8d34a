/*
 * Tests TrkApiUA against a plain TrackerServer. Before each test, start gives a fresh server on a
 * free port and a UA pointed at it; afterwards, stop stops the UA and closes the server. Messages
 * the UA sends are read back from the server with next and checked attribute by attribute. Other
 * tests cover trace output through log4j, message files, backup servers, SSL, the length limit and
 * the overflow buffer file. Some tests replace server or ua, and stop then closes whichever
 * objects the fields hold at the end.
 */
package com.dalrolia.trkapiua;

import static com.dalrolia.trkapiua.TestSupport.attribute;
import static com.dalrolia.trkapiua.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalrolia.trkapiua.format.XmlMessage;

import stubs.TrackerServer;

public class TrkApiUATest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TrackerServer server;
    private TrkApiUA ua;

    @Before
    public void start() throws Exception {
        // No key store path or password, so the server is plain, not TLS.
        server = new TrackerServer(0, null, null);
        ua = new TrkApiUA("127.0.0.1", "" + server.getPort());
    }

    @After
    public void stop() throws Exception {
        // The UA is stopped before the server it talks to is closed.
        ua.stopUA();
        server.close();
    }

    private TrkMessageUAEvent event(String id) {
        // An Event named ORDER at version 1.0, carrying only the given ID, for tests that check
        // nothing else.
        TrkMessageUAEvent event = new TrkMessageUAEvent(ua, "ORDER", "1.0");
        event.setAttribute("ID", id);
        return event;
    }

    @Test
    public void writeTraceNamesItsCaller() {
        StringWriter trace = new StringWriter();
        // Keeps only the message text, one line per event, in memory.
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), trace);
        Logger logger = Logger.getLogger(TrkApiUA.class);
        logger.addAppender(appender);
        // The logger level must let INFO events through, or the trace written at INFO_LEVEL would
        // not reach the appender.
        logger.setLevel(Level.INFO);
        try {
            ua.writeTrace(TrkApiUA.INFO_LEVEL, false, "order", "f", "12");
        } finally {
            // Removed even if writeTrace throws, so logging in later tests is not captured here.
            logger.removeAppender(appender);
        }
        // The expected line names this test class and method as the caller, although neither is
        // passed to writeTrace; the "12" and "order" arguments show up as line and object.
        assertTrue(trace.toString(), trace.toString()
                .contains("caller: TrkApiUATest method: writeTraceNamesItsCaller line: 12 object: order"));
    }

    @Test
    public void updateMessageLinksTheObjectToItsNewCycle() throws Exception {
        // Sends an update with object ORDER and cycle ids "1" and "2". The server's copy must name
        // ORDER as child object, "2" as child cycle and UPDATE as link type.
        assertEquals(TrkApiUA.UA_NOERROR, ua.sendMessage(new TrkMessageUAUpdate(ua, "ORDER", "1", "2")));
        XmlMessage update = next(server);
        assertEquals("ORDER", attribute(update, "CHILDOBJECT"));
        assertEquals("2", attribute(update, "CHILDCYCLEID"));
        assertEquals("UPDATE", attribute(update, "LINKTYPE"));
    }

    @Test
    public void messagesFileSendsALineAMessageAndXmlFileTheWholeFile() throws Exception {
        File file = new File(folder.getRoot(), "messages.xml");
        // Each of the two lines is incomplete XML on its own, but together they form one
        // TrkDescriptor.
        Files.write(file.toPath(), Arrays.asList("<TrkDescriptor><TrkObject><TrkAttr name=\"ID\" val=\"1\"/>",
                "<TrkAttr name=\"ID2\" val=\"2\"/></TrkObject></TrkDescriptor>"), Charset.defaultCharset());
        assertEquals(TrkApiUA.UA_NOERROR, ua.sendMessagesFile(file.getPath()));
        // sendMessagesFile sends each line as its own message, so the first message ends with the
        // first line and the second starts with the second.
        assertTrue(server.nextMessage(5000).endsWith("val=\"1\"/>"));
        assertTrue(server.nextMessage(5000).startsWith("<TrkAttr name=\"ID2\""));
        // sendXMLFile sends the whole file as one message, which parses and holds ID2 from the
        // second line.
        assertEquals(TrkApiUA.UA_NOERROR, ua.sendXMLFile(file.getPath()));
        XmlMessage whole = next(server);
        assertEquals("2", attribute(whole, "ID2"));
        assertFalse("the file is still open", isOpen(file));
    }

    /** Whether this process holds the file open, from Linux's /proc/self/fd. */
    private static boolean isOpen(File file) throws IOException {
        // toRealPath resolves links and relative parts, so the path can equal the targets of the
        // descriptor links. The check works only where /proc/self/fd exists, as on Linux.
        Path path = file.toPath().toRealPath();
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    // Each entry of /proc/self/fd is a symbolic link to a file this process holds
                    // open.
                    if (Files.readSymbolicLink(descriptor).equals(path)) {
                        return true;
                    }
                } catch (IOException closed) {
                    // closed since it was listed
                }
            }
        }
        return false;
    }

    @Test
    public void backupServerTakesTheMessageWhenThePrimaryIsDown() throws Exception {
        // Nothing listens on a closedPort port, so with no backup and no overflow file the send
        // returns UA_NO_MSGSENT.
        TrkApiUA alone = new TrkApiUA("127.0.0.1", "" + TestSupport.closedPort());
        assertEquals(TrkApiUA.UA_NO_MSGSENT, alone.sendMessage(event("1")));
        // Once a backup server is set on the same UA, the next send reaches the TrackerServer.
        alone.setServerBKUP("127.0.0.1", "" + server.getPort());
        assertEquals(TrkApiUA.UA_NOERROR, alone.sendMessage(event("2")));
        assertEquals("2", attribute(next(server), "ID"));

        // a backup server given before the overflow file serves the buffered messages too
        TrkApiUA buffered = new TrkApiUA("127.0.0.1", "" + TestSupport.closedPort());
        buffered.setServerBKUP("127.0.0.1", "" + server.getPort());
        // The overflow file is set after the backup server, with the size argument 1.
        assertEquals(TrkApiUA.UA_NOERROR, buffered.setOverflowFile(new File(folder.getRoot(), "bkup").getPath(), 1));
        assertEquals(TrkApiUA.UA_NOERROR, buffered.sendMessage(event("3")));
        assertEquals("3", attribute(next(server), "ID"));
        // This UA is not held in a field, so stop would not end it.
        buffered.stopUA();
    }

    @Test
    public void sslWithoutAChosenVersionReachesATlsServer() throws Exception {
        // Swaps in a TLS server and a UA for its port; stop closes these replacements.
        server.close();
        server = TestSupport.tlsServer(folder.getRoot());
        ua = new TrkApiUA("127.0.0.1", "" + server.getPort());
        try {
            // SSLv2 must be refused with IllegalArgumentException; SSL is then enabled without
            // choosing a version.
            ua.setSSLProtocolVersion("SSLv2");
            fail("SSLv2 accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        // The trust store made by tlsServer holds the server's certificate, which lets the
        // handshake succeed.
        ua.enableSSL("PKCS12", new File(folder.getRoot(), "trust.p12").getPath(), "changeit");
        assertEquals(TrkApiUA.UA_NOERROR, ua.sendMessage(event("1")));
        assertEquals("1", attribute(next(server), "ID"));
    }

    @Test
    public void messageOverTheLengthLimitIsRefused() {
        // 70000 characters, passed as raw text, must be refused with UA_ERROR_LENGTH.
        char[] big = new char[70000];
        Arrays.fill(big, 'x');
        assertEquals(TrkApiUA.UA_ERROR_LENGTH, ua.sendMessage(new String(big)));
    }

    @Test
    public void overflowFileHoldsMessagesWhileSendingIsStopped() throws Exception {
        // Sets an overflow file before sending stops, so the message has somewhere to wait.
        assertEquals(TrkApiUA.UA_NOERROR, ua.setOverflowFile(new File(folder.getRoot(), "ovf").getPath(), 1));
        ua.consumerStopSending();
        // While sending is stopped the message is kept: the server receives nothing within the
        // short wait, one message is pending and the state is SENDER_STATE_STOP.
        assertEquals(TrkApiUA.UA_NOERROR, ua.sendMessage(event("1")));
        assertNull(server.nextMessage(500));
        assertEquals(1, ua.getPendingMessagesCount());
        assertEquals(TrkApiUA.SENDER_STATE_STOP, ua.getSenderState());
        // After resuming, sendAllBufferFileMessages empties the buffer file and the server
        // receives ID 1.
        ua.consumerResumeSending();
        ua.sendAllBufferFileMessages();
        assertTrue(ua.isOvfFileEmpty());
        assertEquals("1", attribute(next(server), "ID"));
    }

    @Test
    public void messageLargerThanTheBufferIsNotWrittenAndStopEndsTheBuffer() throws Exception {
        // Takes a snapshot of live threads, so that only buffer threads started by this test are
        // checked at the end.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        TrkApiUA charsetUA = new TrkApiUA("127.0.0.1", "" + server.getPort(), "UTF-8");
        // A null path with size 1 is accepted.
        assertEquals(TrkApiUA.UA_NOERROR, charsetUA.setOverflowFile(null, 1));
        // A message of 1024 * 1024 characters, which this UA reports as UA_NO_MSGWRIT.
        char[] big = new char[1024 * 1024];
        Arrays.fill(big, 'x');
        assertEquals(TrkApiUA.UA_NO_MSGWRIT, charsetUA.sendMessage(new String(big)));
        charsetUA.stopUA();
        // Any thread named CircularBuffer- that is still alive after stopUA and was not alive
        // before the test fails the test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), !before.contains(thread) && thread.getName().startsWith("CircularBuffer-"));
        }
    }
}
