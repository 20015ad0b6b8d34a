/*
 * Tests the two log4j appender classes, which turn pipe-separated log messages into tracker events
 * named SERVERLOG or DEPLOYMENT. configure runs once for the class: "audit" and "deploy" get one
 * appender each, and the loggers SERVERLOG2 to 4 and DEPLOYMENT2 to 4 each get their own appender
 * of the matching class. The "2" appenders get a buffer folder and the "4" appenders get ssl with
 * no trust store. Every appender sends to one shared TrackerServer, so each test must read all the
 * events it causes, or the next test reads them instead.
 */
package com.dalrolia.trkapiua.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalrolia.trkapiua.TestSupport;
import com.dalrolia.trkapiua.format.XmlMessage;

import stubs.TrackerServer;

public class AppendersTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static TrackerServer server;

    @BeforeClass
    public static void configure() throws Exception {
        // Has to start before attach, which reads its port.
        server = new TrackerServer(0, null, null);
        Properties properties = new Properties();
        attach(properties, "audit", "SERVERLOG", AuditTrackedObjectAppender.class);
        attach(properties, "deploy", "DEPLOYMENT", AuditDeployTrackedObjectAppender.class);
        // second, third and fourth appenders of each class: the second with a buffer file, the
        // fourth with ssl but no trust store
        for (String name : new String[] { "SERVERLOG", "DEPLOYMENT" }) {
            Class<?> type = name.equals("SERVERLOG") ? AuditTrackedObjectAppender.class
                    : AuditDeployTrackedObjectAppender.class;
            attach(properties, name + "2", name + "2", type);
            // Buffer files go into the class folder, with buffer size 1.
            properties.setProperty("log4j.appender." + name + "2.buffer", folder.getRoot().getPath());
            properties.setProperty("log4j.appender." + name + "2.bufferSize", "1");
            attach(properties, name + "3", name + "3", type);
            attach(properties, name + "4", name + "4", type);
            properties.setProperty("log4j.appender." + name + "4.ssl", "true");
        }
        // Every appender is built from these properties in a single call.
        PropertyConfigurator.configure(properties);
    }

    /** Attaches the appender to a logger of its own, pointed at the stand-in server. */
    private static void attach(Properties properties, String logger, String name, Class<?> type) {
        properties.setProperty("log4j.logger." + logger, "INFO, " + name);
        // Without additivity false, events would also reach appenders of ancestor loggers, and the
        // server could get extra messages.
        properties.setProperty("log4j.additivity." + logger, "false");
        properties.setProperty("log4j.appender." + name, type.getName());
        properties.setProperty("log4j.appender." + name + ".host", "127.0.0.1");
        properties.setProperty("log4j.appender." + name + ".port", "" + server.getPort());
    }

    @AfterClass
    public static void shutdown() throws Exception {
        // Shuts log4j down, closing the appenders and their connections before the server closes.
        LogManager.shutdown();
        server.close();
    }

    private static XmlMessage next(String type) throws Exception {
        XmlMessage message = TestSupport.next(server);
        assertEquals(type, message.getMessageName());
        return message;
    }

    @Test
    public void serverLogEventCarriesItsFieldsAndAlertFlags() throws Exception {
        Logger audit = Logger.getLogger("audit");
        // The message has eleven | fields, mapped in order to the attributes listed in the last
        // test. Failed status at INFO gives ISALERT 1 and no ISEXCEPTION, and AUDITGROUP carries
        // the logger name.
        audit.info("MyApp|S42|bob|TABLE|ORDERS|DELETE|3 rows|done|Failed|APP1|x");
        Map failed = next("SERVERLOG").getAttributes();
        assertEquals("MyApp", failed.get("PRODUCTNAME"));
        assertEquals("S42", failed.get("AUDITSESSIONID"));
        assertEquals("bob", failed.get("AUDITUSER"));
        assertEquals("ORDERS", failed.get("AUDITOBJECTNAME"));
        assertEquals("done", failed.get("RETURNMESSAGE"));
        assertEquals("Failed", failed.get("AUDITSTATUS"));
        assertEquals("x", failed.get("AUDITMISC"));
        assertEquals("audit", failed.get("AUDITGROUP"));
        assertEquals("1", failed.get("ISALERT"));
        assertFalse(failed.containsKey("ISEXCEPTION"));

        // This WARN event with status Warning has only nine fields. It gets ISEXCEPTION 1 and no
        // ISALERT, and the missing AUDITMISC is sent as an empty string.
        audit.warn("MyApp|S43|bob|TABLE|ORDERS|UPDATE|1 row|done|Warning");
        Map warning = next("SERVERLOG").getAttributes();
        assertEquals("1", warning.get("ISEXCEPTION"));
        assertNull(warning.get("ISALERT"));
        assertEquals("", warning.get("AUDITMISC"));
    }

    @Test
    public void deploymentEventCarriesTheActionAsState() throws Exception {
        // For deployment events, the second field fills CYCLEID and the sixth fills both
        // AUDITDEPLOYACTION and STATE.
        Logger.getLogger("deploy").info("MyApp|C7|alice|JAR|app.jar|INSTALL|v2|OK|2026-12-17|APP1|m");
        Map deployment = next("DEPLOYMENT").getAttributes();
        assertEquals("C7", deployment.get("CYCLEID"));
        assertEquals("INSTALL", deployment.get("AUDITDEPLOYACTION"));
        assertEquals("INSTALL", deployment.get("STATE"));
        assertEquals("OK", deployment.get("AUDITDEPLOYSTATUS"));
        assertEquals("2026-12-17", deployment.get("AUDITDEPLOYOBJECTDATE"));
    }

    @Test
    public void appendersOfOneClassShareOneUAThatTheOthersStartAgainWhenOneCloses() throws Exception {
        List<String> names = Arrays.asList("SERVERLOG", "DEPLOYMENT");
        for (String name : names) {
            Logger.getLogger(name + "2").info("second");
            // A message with no | is one field, so it lands in PRODUCTNAME; the event name comes
            // from the appender's class.
            assertEquals("second", next(name).getAttributes().get("PRODUCTNAME"));
            Logger.getLogger(name + "3").info("third");
            assertEquals("third", next(name).getAttributes().get("PRODUCTNAME"));
            // closing the third stops the UA shared by its class; the fourth, the next to log,
            // can't start one with ssl and sends nothing
            Logger.getLogger(name + "3").removeAllAppenders();
            // No event is read here, so the next messages must come from the later logging.
            Logger.getLogger(name + "4").info("clear");
        }
        // the second appenders' next events, buffered while the server is down, still reach it
        int port = server.getPort();
        // The server closes before the "2" appenders log "kept", and reopens on the same port;
        // those events wait in their buffer files and must then reach the new server.
        server.close();
        for (String name : names) {
            Logger.getLogger(name + "2").info("kept");
        }
        server = new TrackerServer(port, null, null);
        Set<String> kept = new HashSet<String>();
        for (int i = 0; i < names.size(); i++) {
            XmlMessage message = TestSupport.next(server);
            assertEquals("kept", message.getAttributes().get("PRODUCTNAME"));
            kept.add(message.getMessageName());
        }
        // The two classes send independently and their order is not fixed, so the event names are
        // compared as a set.
        assertEquals(new HashSet<String>(names), kept);
    }

    @Test
    public void twoAppendersOfEachClassOnTheirOwnThreadsKeepEachEventsFields() throws Exception {
        final Map<String, String[]> fields = new HashMap<String, String[]>();
        // Field names in the order the appenders map message fields, so field f lands in names[f -
        // 1].
        fields.put("SERVERLOG", new String[] { "PRODUCTNAME", "AUDITSESSIONID", "AUDITUSER", "AUDITOBJECTTYPE",
                "AUDITOBJECTNAME", "AUDITACTION", "AUDITDETAIL", "RETURNMESSAGE", "AUDITSTATUS", "AUDITAPPLICATIONID",
                "AUDITMISC" });
        fields.put("DEPLOYMENT", new String[] { "PRODUCTNAME", "CYCLEID", "AUDITDEPLOYUSER", "AUDITDEPLOYOBJECTTYPE",
                "AUDITDEPLOYOBJECTNAME", "AUDITDEPLOYACTION", "AUDITDEPLOYDETAIL", "AUDITDEPLOYSTATUS",
                "AUDITDEPLOYOBJECTDATE", "AUDITDEPLOYAPPLICATIONID", "AUDITDEPLOYMISC" });
        final String[] loggers = { "audit", "SERVERLOG2", "deploy", "DEPLOYMENT2" };
        final int events = 200;
        Thread[] threads = new Thread[loggers.length];
        for (int t = 0; t < threads.length; t++) {
            final Logger logger = Logger.getLogger(loggers[t]);
            final String prefix = "T" + t + "-";
            threads[t] = new Thread(new Runnable() {
                public void run() {
                    // Builds "Tt-1|Tt-2|...|Tt-11", where t is the thread number; for thread 2,
                    // field 5 is "T2-5".
                    StringBuilder message = new StringBuilder(prefix + 1);
                    for (int f = 2; f <= 11; f++) {
                        message.append("|").append(prefix).append(f);
                    }
                    for (int i = 0; i < events; i++) {
                        logger.info(message.toString());
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // Reads all 800 events (4 loggers times 200) in whatever order they come. The first three
        // characters of PRODUCTNAME, such as "T2-", give the sending thread, so an event mixing
        // fields from two threads fails.
        for (int i = 0; i < loggers.length * events; i++) {
            XmlMessage message = TestSupport.next(server);
            Map attributes = message.getAttributes();
            String prefix = ((String) attributes.get("PRODUCTNAME")).substring(0, 3);
            String[] names = fields.get(message.getMessageName());
            for (int f = 1; f <= names.length; f++) {
                assertEquals(prefix + f, attributes.get(names[f - 1]));
            }
        }
    }
}
