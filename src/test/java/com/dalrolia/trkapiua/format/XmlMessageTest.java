/*
 * Tests how tracker messages are written as XML and read back with XmlMessage. Messages are built
 * as TrkMessageUA objects and formatted through formatMessage, or built as XmlMessage and written
 * with getXmlString in one-line, multi-line, ASCII and UTF-8 forms. Other checks cover thread
 * separation and refusal of a foreign root element or broken XML. Nothing here sends through the
 * UA; it is passed to the message constructors and carries the UTF-8 flag.
 */
package com.dalrolia.trkapiua.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import com.dalrolia.common.core.util.xml.IANAJavaEncodingMap;
import com.dalrolia.common.core.xml.XmlDataBinderException;
import com.dalrolia.trkapiua.TrkApiUA;
import com.dalrolia.trkapiua.TrkMessageUA;
import com.dalrolia.trkapiua.TrkMessageUAEvent;
import com.dalrolia.trkapiua.TrkMessageUAUpdateEvent;

public class XmlMessageTest {

    /**
     * JUnit builds a new instance for each test, so the UTF-8 flag set in one test does not reach
     * the others.
     */
    private final TrkApiUA ua = new TrkApiUA("127.0.0.1", "1305");

    private static String format(TrkMessageUA message) {
        StringBuffer xml = new StringBuffer();
        // formatMessage appends its XML to the buffer it is given.
        message.formatMessage(xml);
        return xml.toString();
    }

    private TrkMessageUAEvent order() {
        TrkMessageUAEvent event = new TrkMessageUAEvent(ua, "ORDER", "2.0");
        event.setAttribute("ID", "1");
        // The value mixes characters that need XML escaping with a non-ASCII é, to check both
        // escaping and encoding.
        event.setAttribute("NOTE", "<\"&\u00e9");
        event.setOption("SAVETYPE", "BOTH");
        return event;
    }

    @Test
    public void eventFormatsOnOneLineAndReadsBack() throws Exception {
        String xml = format(order());
        // Expected start: a declaration with the default encoding from IANAJavaEncodingMap, then
        // TrkXML, TrkObject, and a TrkIdentifier with TYPE, NAME, VERSION in that order, with no
        // line breaks between them.
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"" + IANAJavaEncodingMap.getDefaultXMLFileEncoding()
                + "\"?><TrkDescriptor><TrkXML VERSION=\"1.0\"/><TrkObject>"
                + "<TrkIdentifier TYPE=\"Event\" NAME=\"ORDER\" VERSION=\"2.0\"/><TrkAttr name="));
        // <, " and & become entities, while é is kept as a plain character under the default
        // encoding.
        assertTrue(xml, xml.contains("<TrkAttr name=\"NOTE\" val=\"&lt;&quot;&amp;\u00e9\"/>"));
        assertTrue(xml, xml.endsWith("<TrkOption name=\"SAVETYPE\" val=\"BOTH\"/></TrkObject></TrkDescriptor>"));

        XmlMessage read = new XmlMessage(xml);
        assertEquals("Event", read.getMessageType());
        assertEquals("ORDER", read.getMessageName());
        assertEquals("2.0", read.getMessageVersion());
        assertEquals("1", read.getAttributes().get("ID"));
        // Parsing undoes the escaping and gives back the original value.
        assertEquals("<\"&\u00e9", read.getAttributes().get("NOTE"));
        assertEquals("BOTH", read.getOptions().get("SAVETYPE"));
    }

    @Test
    public void utf8FlagWritesAnAsciiBodyUnderAUtf8Declaration() {
        // With the UTF-8 flag the declaration says UTF-8, é becomes the character reference
        // &#233;, and the whole output is ASCII.
        ua.setUseUTF8Encoding(true);
        String xml = format(order());
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><TrkDescriptor>"));
        assertTrue(xml, xml.contains("val=\"&lt;&quot;&amp;&#233;\""));
        assertTrue(xml, xml.matches("\\p{ASCII}*"));
    }

    @Test
    public void asciiSerializationsOnTwoThreadsKeepTheirOwnMessage() throws Exception {
        final AtomicReference<String> wrong = new AtomicReference<String>();
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            // Each thread serializes its own message with a different name, so if serializations
            // shared state, one thread's output could name the other's message.
            final XmlMessage message = new XmlMessage(null, null, "ORDER" + t, "Event", "1.0");
            threads[t] = new Thread(new Runnable() {
                public void run() {
                    // A wrong output or an exception is recorded, and both loops stop early once
                    // anything has been recorded.
                    for (int i = 0; i < 5000 && wrong.get() == null; i++) {
                        try {
                            String xml = message.getXmlString(true, true);
                            if (!xml.contains("NAME=\"" + message.getMessageName() + "\"")) {
                                wrong.set(xml);
                            }
                        } catch (Exception e) {
                            wrong.set(e.toString());
                        }
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertNull(wrong.get());
    }

    @Test
    public void identifierWithoutVersionStillPutsTypeBeforeName() throws Exception {
        // A null version leaves out VERSION, but TYPE still comes before NAME, and the result
        // still parses.
        String xml = new XmlMessage(null, null, "ORDER", "Event", null).getXmlString(true);
        assertTrue(xml, xml.contains("<TrkIdentifier TYPE=\"Event\" NAME=\"ORDER\"/>"));
        assertEquals("ORDER", new XmlMessage(xml).getMessageName());
    }

    @Test
    public void updateEventCarriesItsTypeAndSourceEvent() throws Exception {
        // The null version reads back as 1.0, the type is EventUpdate, and the source event id
        // travels as the attribute SRCEVENTID.
        TrkMessageUAUpdateEvent update = new TrkMessageUAUpdateEvent(ua, "ORDER", null);
        update.setSrcEventId("42");
        XmlMessage read = new XmlMessage(format(update));
        assertEquals("EventUpdate", read.getMessageType());
        assertEquals("1.0", read.getMessageVersion());
        assertEquals("42", read.getAttributes().get("SRCEVENTID"));
    }

    @Test
    public void multiLineOutputPutsAnElementALineAndReadsBack() throws Exception {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("ID", "1");
        // With false, each element goes on its own line, indented two spaces per level of nesting.
        String xml = new XmlMessage(attributes, null, "ORDER", "Event", "1.0").getXmlString(false);
        assertTrue(xml, xml.contains("\n  <TrkXML VERSION=\"1.0\"/>\n  <TrkObject>\n"
                + "    <TrkIdentifier TYPE=\"Event\" NAME=\"ORDER\" VERSION=\"1.0\"/>\n"
                + "    <TrkAttr name=\"ID\" val=\"1\"/>\n  </TrkObject>\n</TrkDescriptor>"));
        assertEquals("1", new XmlMessage(xml).getAttributes().get("ID"));
    }

    @Test
    public void readingAnotherRootOrBadXmlThrows() {
        // A different root element and an unclosed root both throw XmlDataBinderException.
        for (String xml : new String[] { "<TrkOther/>", "<TrkDescriptor>" }) {
            try {
                new XmlMessage(xml);
                fail(xml);
            } catch (XmlDataBinderException expected) {
                // refused
            }
        }
    }
}
