package com.dalrolia.trkapiua;

import java.util.Date;

/**
 * This class represents a TrkMessageUAUpdate with the given attributes,
 * that will be sent to a Tracker Server using the Tracker API UA.
 * This TrkMessageUAUpdate represents a message that will update a cycleID into a new one.
 *
 */
public class TrkMessageUAUpdate extends TrkMessageUA {

    static final String classLabel = "TrkMessageUAUpdate";

    // XML (Header)
    static final String UA_XML_Header = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
    static final String UA_XML_Begin = "<TrkDescriptor><TrkXML version=\"1.0\"/><TrkObject>";
    static final String UA_XML_End = "</TrkObject></TrkDescriptor>";
    // XML (Core)
    static final String UA_XML_LINK = "<TrkIdentifier type=\"CycleLink\" />";

    String parent;
    String parentId;
    String childId;

    /**
     * This constructor build a TrkMessageUA corresponding to an update
     * of a Cycle ID with the given parameters.
     * @param objectName  The name of the object name.
     * @param oldCycleId  The initial cycleId.
     * @param newCycleId  The new cycleId to set.
     */
    public TrkMessageUAUpdate(
            TrkApiUA apiua, String objectName, String oldCycleId, String newCycleId) {
        super(apiua);

        this.parent = objectName;
        this.parentId = oldCycleId;
        this.childId = newCycleId;
    }

    /**
     * Return the name of the object type.
     */
    @Override
    public final String getObjname() {
        return "CycleLink";
    }


    /**
     * Set the attribute of the update message.
     * @param objectName  The name of the object name
     * @param oldCycleId  The initial cycleId.
     * @param newCycleId  The new cycleId to set
     */
    public final void setAttribute(
            String objectName, String oldCycleId, String newCycleId) {
        // All three values are replaced together and are read at the next formatMessage.
        this.parent = objectName;
        this.parentId = oldCycleId;
        this.childId = newCycleId;
    }

    /**
     * Generate the XML message corresponding to this TrkMessageUA.
     * @param xml  The XML message to send to server.
     */
    @Override
    public final void formatMessage(StringBuffer xml) {
        // Clears the buffer first so it holds only this message.
        xml.setLength(0);
        xml.append(UA_XML_Header + UA_XML_Begin + UA_XML_LINK);
        // Dotted date pattern, as in TrkMessageUALink; date and time come from separate Date
        // instances.
        xml.append(
            "<TrkAttr name=\"EVENTDATE\" val=\""
                + apiua.getFormattedTime(new Date(), "yyyy.MM.dd")
                + "\" />");
        xml.append(
            "<TrkAttr name=\"EVENTTIME\" val=\""
                + apiua.getFormattedTime(new Date(), "HH:mm:ss")
                + "\" />");
        // A null field is written as the text "null", since escapeXml returns null for it.
        xml.append("<TrkAttr name=\"PARENTOBJECT\" val=\"" + escapeXml(parent) + "\"/>");
        xml.append("<TrkAttr name=\"PARENTCYCLEID\" val=\"" + escapeXml(parentId) + "\"/>");
        // CHILDOBJECT repeats the object name: the update links the object under its old cycle id
        // to the same object under its new one.
        xml.append("<TrkAttr name=\"CHILDOBJECT\" val=\"" + escapeXml(parent) + "\"/>");
        xml.append("<TrkAttr name=\"CHILDCYCLEID\" val=\"" + escapeXml(childId) + "\"/>");
        // LINKTYPE UPDATE is what sets this apart from a plain CycleLink message, which otherwise
        // has the same shape.
        xml.append("<TrkAttr name=\"LINKTYPE\" val=\"UPDATE\"/>");
        xml.append(UA_XML_End);
    }

    /**
     * Same entity escaping as TrkMessageUALink, e.g. it's becomes it&apos;s.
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
