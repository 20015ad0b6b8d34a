package com.dalrolia.trkapiua;

import com.dalrolia.common.core.xml.XmlDataBinderException;
import com.dalrolia.trkapiua.format.XmlMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents a message (a TrkObject) that will be created on a Tracker Server using the Tracker API UA .
 */
public class TrkMessageUAEvent extends TrkMessageUA  {

    final private static Log log = LogFactory.getLog(TrkMessageUAEvent.class);

    /**
     * Name of the Object Type that will be created on Tracker Server
     */
    private String objName;
    /**
     * Version of the Object Type that will be created on Tracker Server
     */
    private String objVersion;
    /**
     * option map
     */
    private HashMap<String, String> optionMap;

    // DEFAULT FORMAT
    public static String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Public and mutable. Changing either pattern changes only the automatic EVENTDATE and
     * EVENTTIME values added in addDateTime.
     */
    public static String TIME_FORMAT = "HH:mm:ss";

    public TrkMessageUAEvent(TrkApiUA apiua, String objname, String version) {
        super(apiua);

        this.objName = objname;
        this.objVersion = version;
        optionMap = new HashMap<String, String>();

        // Seeds the four system attributes from the API before any caller value; later non-empty
        // values replace them.
        setDefaultAttr();
    }

    /**
     * Return the object name.
     */
    @Override
    public final String getObjname() {
        return objName;
    }

    /**
     * Set the value of the specified attribute.
     * @param attrName the name of the attribute.
     * @param attrValue the value of the attribute
     */
    public final void setAttribute(String attrName, String attrValue) {
        addValue(attrName, attrValue);
    }

    /**
     * Set the value of the specified attribute.
     * @param attrName the name of the attribute.
     * @param attrValue the value of the attribute
     */
    public final void setAttribute(String attrName, int attrValue) {
        setAttribute(attrName, "" + attrValue);
    }

    /**
     * Set the value of the specified attribute.
     * @param attrName the name of the attribute.
     * @param attrValue the value of the attribute
     */
    public final void setAttribute(String attrName, Integer attrValue) {
        // A null Integer is ignored and leaves any earlier value in place.
        if (attrValue != null) {
            setAttribute(attrName, attrValue.intValue());
        }
    }

    /**
     * Set the value of the specified date attribute.
     * The date is stringified with the yyyy-MM-dd format.
     * @param attrName the name of the attribute.
     * @param attrValue the date to format
     */
    public final void setDateAttribute(String attrName, Date attrValue) {
        // Fixed pattern in the JVM default time zone, so changing DATE_FORMAT has no effect here.
        // A new formatter per call keeps SimpleDateFormat unshared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (attrValue != null) {
            setAttribute(attrName, dateFormat.format(attrValue));
        }
    }

    /**
     * Set the value of the specified time attribute.
     * The time is stringified with the HH:mm:ss format.
     * @param attrName the name of the attribute.
     * @param attrValue the time to format
     */
    public final void setTimeAttribute(String attrName, Date attrValue) {
        // Fixed pattern, independent of TIME_FORMAT; a null date leaves the attribute unchanged.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        if (attrValue != null) {
            setAttribute(attrName, dateFormat.format(attrValue));
        }
    }

    /**
     * Set the value of the specified option.
     * @param optName name of the Option
     * @param optValue value of the Option
     */
    public final void setOption(String optName, String optValue) {
        addOpt(optName, optValue);
    }

    /**
     * Generate the XML message corresponding to this TrkMessageUA .
     * @param xmlMessage  The XML message to send to server.
     */
    @Override
    public final void formatMessage(StringBuffer xmlMessage) {
        // Must run before the XML is built. It fills EVENTDATE and EVENTTIME with the current time
        // only when the caller left them unset or null.
        addDateTime();
        String version = objVersion;
        // A null or empty version is sent as "1.0".
        if (version == null || version.length() == 0) {
            version = "1.0";
        }
        String type = getType();

        XmlMessage msg = new XmlMessage(
                attributeMap, optionMap, objName, type, version);
        msg.setCatchErrors(false);
        String xmlStr = null;

        try {
            // An explicit charset name takes precedence over the UTF-8 flag.
            if (apiua.getCharsetName() != null) {
                xmlStr = msg.getXmlString(true, apiua.getCharsetName());
            }
            else {
                xmlStr = msg.getXmlString(true, apiua.isUseUTF8Encoding());
            }
        } catch (XmlDataBinderException e) {
            log.error("Got exception", e);
            if (log.isTraceEnabled()) {
                log.trace(
                "Error while formatting XmlMessage: "
                + xmlStr
                + " attributeMap: "
                + attributeMap
                + " optionMap: "
                + optionMap
                + " type: "
                + type
                + " version: "
                + version);
            }
            // Formatting failures are not rethrown: the caller gets "????" in the buffer and only
            // the log shows the cause.
            xmlStr = UNKNOWN_MESSAGE;
        }

        // Appends to whatever the buffer already holds; the link and update messages clear theirs
        // first.
        xmlMessage.append(xmlStr);

    }

    /**
     * Returns the live map, so changes made through it show up in the next formatMessage.
     */
    public HashMap<String, String> getAttributeMap() {
        return attributeMap;
    }
    public HashMap<String, String> getOptionMap() {
        return optionMap;
    }

    /**
     * Returns the value of the specified attribute
     * @param attributeName The name of the attribute
     * @return the value of the attribute, or null if it is not set
     */
    public String getValue(String attributeName) {
        return attributeMap.get(attributeName.toUpperCase());
    }

    /**
     * Sets the value of the specified attribute if it hasn't a previous value.
     * @param attributeName The name of the attribute
     * @param value The value of the attribute.
     */
    public void setValue(String attributeName, String value) {
        // Only fills a missing or null-valued key; an existing value, even an empty one, is kept.
        if (attributeMap.get(attributeName.toUpperCase()) == null) {
            attributeMap.put(attributeName.toUpperCase(), value);
        }
    }

    /**
     * Sets the value of the specified attribute, except when an empty
     * value is given for one of the default system attributes.
     *
     * @param attributeName The name of the attribute to modify.
     * @param value the value to set.
     */
    public void addValue(String attributeName, String value) {
        String[] defaultSystemAttributes = { "PRODUCTNAME", "PRODUCTOS", "PRODUCTIPADDR", "GMTDIFF", };
        for (int i = 0; i < defaultSystemAttributes.length; i++) {
            // An empty string for PRODUCTNAME, PRODUCTOS, PRODUCTIPADDR or GMTDIFF, in any case,
            // is dropped so the default from setDefaultAttr stays. Null is not empty and still
            // overwrites it.
            if (defaultSystemAttributes[i].equalsIgnoreCase(attributeName) && value != null && value.length() == 0) {
                return;
            }
        }

        // Keys are stored upper-cased, so "eventDate" and "EVENTDATE" are the same attribute; a
        // null name throws NullPointerException.
        attributeMap.put(attributeName.toUpperCase(), value);
    }

    /**
     * Sets the option only if it is absent or null, while addOpt below always overwrites; both
     * upper-case the name.
     */
    public void setOpt(String optionName, String value) {
        if (optionMap.get(optionName.toUpperCase()) == null) {
            optionMap.put(optionName.toUpperCase(), value);
        }
    }
    public void addOpt(String optionName, String value) {
        optionMap.put(optionName.toUpperCase(), value);
    }
    void setDefaultAttr() {
        attributeMap.put("PRODUCTNAME", apiua.UA_productName);
        attributeMap.put("PRODUCTOS", apiua.UA_productOs);
        attributeMap.put("PRODUCTIPADDR", apiua.UA_localAddress);
        attributeMap.put("GMTDIFF", apiua.UA_gmtDiff);
    }
    protected String getType() {
        return "Event";
    }
    private void addDateTime() {
        String attrName = "EVENTDATE";
        if (attributeMap.get(attrName) == null) {
            attributeMap.put(attrName, apiua.getFormattedTime(new Date(), DATE_FORMAT));
        }

        attrName = "EVENTTIME";
        if (attributeMap.get(attrName) == null) {
            attributeMap.put(attrName, apiua.getFormattedTime(new Date(), TIME_FORMAT));
        }
    }

    /**
     * Also removes the system attributes from setDefaultAttr, which are not added back; EVENTDATE
     * and EVENTTIME are filled again at the next formatMessage.
     */
    public void clearValue() {
        attributeMap.clear();
        optionMap.clear();

    }

}
