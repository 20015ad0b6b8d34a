package com.dalrolia.trkapiua;

import java.util.Date;

/**
 * This class represents a link between two objects that will be created
 * on the Tracker Server using the Tracker API UA.
 *
 */
public class TrkMessageUALink extends TrkMessageUA {

    static final String classLabel = "TrkMessageUALink";

    // XML (Header)
    static final String UA_XML_Header = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
    static final String UA_XML_Begin = "<TrkDescriptor><TrkXML version=\"1.0\"/><TrkObject>";
    static final String UA_XML_End = "</TrkObject></TrkDescriptor>";
    // XML (Core)
    static final String UA_XML_LINK = "<TrkIdentifier type=\"CycleLink\"/>";

    String parent;
    String parentId;
    String child;
    String childId;

    /**
     * This constructor build a TrkMessageUA with the given parameters.
     */
    public TrkMessageUALink(
            TrkApiUA apiua,
            String parent,
            String parentCycleId,
            String child,
            String childCycleId) {
        super(apiua);

        this.parent = parent;
        this.parentId = parentCycleId;
        this.child = child;
        this.childId = childCycleId;
    }

    /**
     * Return the object name.
     */
    @Override
    public final String getObjname() {
        return "CycleLink";
    }


    /**
     * Replaces all four link values; they take effect at the next formatMessage.
     */
    public final void setAttribute(
            String parent,
            String parentId,
            String child,
            String childId) {
        this.parent = parent;
        this.parentId = parentId;
        this.child = child;
        this.childId = childId;
    }

    /**
     * Generate the XML message corresponding to this TrkMessage.
     * @param xml  The XML message to send to server.
     */
    @Override
    public final void formatMessage(StringBuffer xml) {
        // Discards anything already in the buffer, so it ends up holding exactly one message.
        xml.setLength(0);
        xml.append(UA_XML_Header + UA_XML_Begin + UA_XML_LINK);
        // The date uses dots, unlike the hyphenated EVENTDATE of event messages. Date and time
        // come from two separate Date instances, so a call spanning midnight can pair the new time
        // with the old date.
        xml.append(
            "<TrkAttr name=\"EVENTDATE\" val=\""
                + apiua.getFormattedTime(new Date(), "yyyy.MM.dd")
                + "\"/>");
        xml.append(
            "<TrkAttr name=\"EVENTTIME\" val=\""
                + apiua.getFormattedTime(new Date(), "HH:mm:ss")
                + "\"/>");
        // Values are escaped so a quote or angle bracket cannot break out of the val attribute; a
        // null value is written as the text "null".
        xml.append("<TrkAttr name=\"PARENTOBJECT\" val=\"" + escapeXml(parent) + "\"/>");
        xml.append("<TrkAttr name=\"PARENTCYCLEID\" val=\"" + escapeXml(parentId) + "\"/>");
        xml.append("<TrkAttr name=\"CHILDOBJECT\" val=\"" + escapeXml(child) + "\"/>");
        xml.append("<TrkAttr name=\"CHILDCYCLEID\" val=\"" + escapeXml(childId) + "\"/>");
        xml.append(UA_XML_End);
    }

    /**
     * Replaces the five XML special characters with entities, e.g. a<b&"c becomes
     * a&lt;b&amp;&quot;c; other characters pass through unchanged.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
