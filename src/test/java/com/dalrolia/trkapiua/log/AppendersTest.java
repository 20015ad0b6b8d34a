package com.dalrolia.trkapiua.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Map;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalrolia.trkapiua.TestSupport;
import com.dalrolia.trkapiua.format.XmlMessage;

import stubs.TrackerServer;

public class AppendersTest {

    private static TrackerServer server;

    @BeforeClass
    public static void configure() throws Exception {
        server = new TrackerServer(0, null, null);
        Properties properties = new Properties();
        attach(properties, "audit", "SERVERLOG", AuditTrackedObjectAppender.class);
        attach(properties, "deploy", "DEPLOYMENT", AuditDeployTrackedObjectAppender.class);
        PropertyConfigurator.configure(properties);
    }

    /** Attaches the appender to a logger of its own, pointed at the stand-in server. */
    private static void attach(Properties properties, String logger, String name, Class<?> type) {
        properties.setProperty("log4j.logger." + logger, "INFO, " + name);
        properties.setProperty("log4j.additivity." + logger, "false");
        properties.setProperty("log4j.appender." + name, type.getName());
        properties.setProperty("log4j.appender." + name + ".host", "127.0.0.1");
        properties.setProperty("log4j.appender." + name + ".port", "" + server.getPort());
    }

    @AfterClass
    public static void shutdown() throws Exception {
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

        audit.warn("MyApp|S43|bob|TABLE|ORDERS|UPDATE|1 row|done|Warning");
        Map warning = next("SERVERLOG").getAttributes();
        assertEquals("1", warning.get("ISEXCEPTION"));
        assertNull(warning.get("ISALERT"));
        assertEquals("", warning.get("AUDITMISC"));
    }

    @Test
    public void deploymentEventCarriesTheActionAsState() throws Exception {
        Logger.getLogger("deploy").info("MyApp|C7|alice|JAR|app.jar|INSTALL|v2|OK|2026-12-17|APP1|m");
        Map deployment = next("DEPLOYMENT").getAttributes();
        assertEquals("C7", deployment.get("CYCLEID"));
        assertEquals("INSTALL", deployment.get("AUDITDEPLOYACTION"));
        assertEquals("INSTALL", deployment.get("STATE"));
        assertEquals("OK", deployment.get("AUDITDEPLOYSTATUS"));
        assertEquals("2026-12-17", deployment.get("AUDITDEPLOYOBJECTDATE"));
    }
}
