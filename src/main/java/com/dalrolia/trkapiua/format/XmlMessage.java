package com.dalrolia.trkapiua.format;

import com.dalrolia.common.core.collection.MapUtil;
import com.dalrolia.common.core.collection.UpperCaseMap;
import com.dalrolia.common.core.interfaces.NamedObjectList;
import com.dalrolia.common.core.interfaces.XmlTagAttributesWritable;
import com.dalrolia.common.core.interfaces.XmlTagElementReadable;
import com.dalrolia.common.core.interfaces.XmlTagElementsWritable;
import com.dalrolia.common.core.interfaces.XmlTagNameable;
import com.dalrolia.common.core.util.xml.IANAJavaEncodingMap;
import com.dalrolia.common.core.util.xml.XmlUtil;
import com.dalrolia.common.core.xml.XmlDataBinder;
import com.dalrolia.common.core.xml.XmlDataBinderException;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XmlMessage implements XmlTagElementsWritable,
		XmlTagAttributesWritable, XmlTagNameable, XmlTagElementReadable {
	public final static String TRK_DESCRIPTOR = "TrkDescriptor";
	/**
	 * Error output uses the same root tag as a normal descriptor.
	 */
	public final static String ERROR_TAG = TRK_DESCRIPTOR;
	public final static String TRK_XML = "TrkXML";
	public final static String TRK_OBJECT = "TrkObject";
	public final static String TRK_IDENTIFIER = "TrkIdentifier";
	public final static String TRK_ATTRIBUTE = "TrkAttr";
	public final static String TRK_OPTION = "TrkOption";
	public final static String TRK_XML_VERSION = "VERSION";
	// TRK_IDENTIFIER
	public final static String TRK_IDENTIFIER_TYPE = "TYPE";
	public final static String TRK_IDENTIFIER_NAME = "NAME";
	public final static String TRK_IDENTIFIER_VERSION = "VERSION";
	public final static String TRK_IDENTIFIER_DESCRIPTION = "DESCRIPTION";
	public final static String TRK_IDENTIFIER_GROUP = "GROUP";
	public final static String TRK_IDENTIFIER_CREATEMODE = "CREATEMODE";
	// TRK_ATTRIBUTE
	public final static String TRK_ATTRIBUTE_NAME = "name";
	public final static String TRK_ATTRIBUTE_VAL = "val";
	// TRK_OPTION
	public final static String TRK_OPTION_NAME = "name";
	public final static String TRK_OPTION_VAL = "val";

	private Map messageOptions = null;
	private Map messageAttributes = null;
	private String xmlVersion = null;
	private String messageType = null;
	private String messageName = null;
	private String messageVersion = null;
	private String messageDescription = null;
	private String messageGroup = null;
	private String messageCreateMode = null;
	/**
	 * Passed to the binder as the CatchErrors option on every serialization.
	 */
	private boolean catchErrors = true; // enabled by default
	/**
	 * Static, so one binder is shared by every instance. It is built on first use, and used by
	 * one serialization at a time.
	 */
	private static XmlDataBinder asciiXmlBinder = null;

	/**
	 * Instantiates a XmlMessage
	 * 
	 * @param attribute
	 *            The attributes of the object.
	 * @param options
	 *            The options of the object.
	 * @param messageName
	 *            The name of the message.
	 * @param messageType
	 *            The type of the message.
	 * @param messageVersion
	 *            The version of the message
	 */
	public XmlMessage(Map attribute, Map options, String messageName,
			String messageType, String messageVersion) {
		// Maps that are passed in are kept as given, not copied. A null map becomes an empty
		// UpperCaseMap.
		this.messageType = messageType;
		this.messageName = messageName;
		this.messageVersion = messageVersion;
		if (attribute != null) {
			this.messageAttributes = attribute;
		} else {
			this.messageAttributes = new UpperCaseMap();
		}
		if (options != null) {
			this.messageOptions = options;
		} else {
			this.messageOptions = new UpperCaseMap();
		}
	}

	/**
	 * Remove all attributes
	 */
	public void clearAttributes() {
		this.messageAttributes.clear();
	}

	/**
	 * Remove all options
	 */
	public void clearOptions() {
		this.messageOptions.clear();
	}

	/**
	 * Instantiates a XmlMessage
	 * 
	 * @param xmlString
	 *            XmlString to parse.
	 * @exception XmlDataBinderException
	 *                Thrown by XmlDataBinder.
	 */
	public XmlMessage(String xmlString) throws XmlDataBinderException {
		// Both maps must exist before parsing, because readXmlTag stores each TrkAttr and
		// TrkOption into them.
		this.messageAttributes = new UpperCaseMap();
		this.messageOptions = new UpperCaseMap();
		Map xmlOptions = new HashMap();
		xmlOptions.put("UseSchema", Boolean.FALSE);
		XmlUtil.xmlStringToObjects(TRK_DESCRIPTOR, xmlString, this, xmlOptions);
	}

	/**
	 * Returns the XmlDescriptor
	 * 
	 * @param oneLineString
	 *            Return a string or a multistring.
	 * @return The XmlString of the message.
	 * @exception XmlDataBinderException
	 *                Thrown by XmlDataBinder.
	 */
	public String getXmlString(boolean oneLineString)
			throws XmlDataBinderException {
		// Uses the default XML encoding and never takes the ASCII binder path.
		return doGetXmlString(oneLineString, IANAJavaEncodingMap
				.getDefaultXMLFileEncoding(), false);
	}

	/**
	 * 
	 * Returns the XmlDescriptor
	 * 
	 * @param oneLineString
	 *            Return a string or a multistring.
	 * @param useUTF8
	 *            Use UTF-8 encoding ?
	 * @return The XmlString of the message.
	 * @exception XmlDataBinderException
	 *                Thrown by XmlDataBinder.
	 */
	public String getXmlString(boolean oneLineString, boolean useUTF8)
			throws XmlDataBinderException {
		// Passing useUTF8 as true is the only route that can reach the ASCII binder in
		// doGetXmlString.
		String charset = (useUTF8 ? IANAJavaEncodingMap
				.findIANAEncoding("UTF-8") : IANAJavaEncodingMap
				.getDefaultXMLFileEncoding());
		return doGetXmlString(oneLineString, charset, useUTF8);
	}

	/**
	 * Returns the XmlDescriptor
	 * 
	 * @param javaCcharsetName
	 *            Java name of the generated string encoding.
	 * @return The XmlString of the message.
	 * @param oneLineString
	 *            Return a string or a multistring.
	 * @exception XmlDataBinderException
	 *                Thrown by XmlDataBinder.
	 */
	public String getXmlString(boolean oneLineString, String javaCcharsetName)
			throws XmlDataBinderException {
		return doGetXmlString(oneLineString, IANAJavaEncodingMap
				.findIANAEncoding(javaCcharsetName), false);
	}

	/**
	 * Get the XmlString.
	 * 
	 * @param oneLineString
	 *            Return a string or a multistring.
	 * @param IANAcharsetName
	 *            IANA name of the encoding written in the XML declaration.
	 * @param forceASCIISerilization
	 *            Serialize through the ASCII binder when the charset is
	 *            UTF-8.
	 * @return The XmlString of the message.
	 * @exception XmlDataBinderException
	 *                Thrown by XmlDataBinder.
	 */
	private String doGetXmlString(boolean oneLineString, String IANAcharsetName,
			boolean forceASCIISerilization) throws XmlDataBinderException {
		// preserveSpace follows oneLineString.
		Map xmlOptions = new HashMap();
		xmlOptions.put("UseSchema", Boolean.FALSE);
		xmlOptions.put("preserveSpace", oneLineString);
		xmlOptions.put("CatchErrors", catchErrors);
		String xml = "";
		// In one-line mode the binder omits its own declaration, and a declaration naming
		// IANAcharsetName is prepended instead.
		if (oneLineString) {
			xmlOptions.put("OmitXmlDeclaration", Boolean.TRUE);
			String res = "<?xml version=\"1.0\" encoding=\"" + IANAcharsetName
					+ "\"?>";
			// The ASCII binder is used only when forced and the declared charset is UTF-8. The
			// declaration then says UTF-8 while the body comes from the ASCII-encoded binder.
			if ((forceASCIISerilization)
					&& (IANAcharsetName
							.equalsIgnoreCase(IANAJavaEncodingMap
									.findIANAEncoding("UTF-8")) == true)) {
				synchronized (XmlMessage.class) {
					XmlDataBinder xmlBinder = getXmlDataBinder(xmlOptions);
					StringWriter stringWriter = new StringWriter();

					if (xmlBinder.objectsToXml(stringWriter) == true) {
						xml = res + stringWriter.toString();
					}
				}
			} else {
				// conversion done by XmlUtil
				xml = res.concat(XmlUtil.objectsToXmlString(XmlMessage.TRK_DESCRIPTOR,
						this, null, xmlOptions));
			}
		} else {
			xml = XmlUtil.objectsToXmlString(XmlMessage.TRK_DESCRIPTOR, this, null,
					xmlOptions);
		}
		// Every path, including the multi-line one, passes through the TYPE/NAME reordering.
		return invertTypeWithName(xml);
	}

	/**
	 * Moves the TYPE attribute of the TrkIdentifier tag before the NAME
	 * attribute.
	 */
	private String invertTypeWithName(final String xmlString) {
		// Works on the text of the first "<TrkIdentifier" up to its closing '>'. Attribute names
		// are matched case-insensitively through toUpperCase. A failed serialization, caught by
		// the binder, has none and is returned as it is.
		int trkIdentifierPosition = xmlString.indexOf("<TrkIdentifier");
		if (trkIdentifierPosition == -1) {
			return xmlString;
		}
		int gtIndex = xmlString.substring(trkIdentifierPosition).indexOf('>');
		gtIndex = trkIdentifierPosition + gtIndex;
		String workString = xmlString.substring(trkIdentifierPosition, gtIndex);

		int indexOfName = workString.toUpperCase().indexOf("NAME=");
		int indexOfType = workString.toUpperCase().indexOf("TYPE=");

		// The text is reordered only when NAME= is found at or before TYPE=. If TYPE= is absent,
		// indexOfType is -1, so nothing changes.
		if (indexOfName != -1) {
			if (indexOfName <= indexOfType) {
				// Example: `<TrkIdentifier NAME="n" TYPE="t" VERSION="1"` splits at NAME, TYPE and
				// the end of TYPE's value, whatever follows it (VERSION, another attribute or
				// nothing). Rejoined as sub1+sub3+sub2+sub4, it becomes `<TrkIdentifier TYPE="t"
				// NAME="n" VERSION="1"`.
				int endOfType = workString.indexOf('"', workString.indexOf('"', indexOfType) + 1) + 1;
				String sub1 = workString.substring(0, indexOfName);
				String sub2 = workString.substring(indexOfName, indexOfType).trim();
				String sub3 = workString.substring(indexOfType, endOfType) + " ";
				String sub4 = workString.substring(endOfType);
				String concat = sub1 + sub3 + sub2 + sub4;
				// String.replace substitutes every occurrence of workString in the document, not
				// only the first.
				return xmlString.replace(workString, concat);
			}
		}
		return xmlString;
	}

	/**
	 * Return the elements to xmlWrite
	 * 
	 * @param tagName
	 * @param namedObjectList
	 */
	public void writeXmlTagElements(String tagName, NamedObjectList namedObjectList){
		// The descriptor holds TrkXML then TrkObject. TrkObject holds TrkIdentifier, then one
		// TrkAttr per attribute, then one TrkOption per option, each in map iteration order.
		if(tagName.equals(TRK_DESCRIPTOR)){
			namedObjectList.add(TRK_XML, this);
			namedObjectList.add(TRK_OBJECT, this);
		}else if(tagName.equals(TRK_OBJECT)){
			namedObjectList.add(TRK_IDENTIFIER, this);
			Iterator iter = messageAttributes.keySet().iterator();
			while(iter.hasNext()){
				String name = (String) iter.next();
				Object value = messageAttributes.get(name);
				// Null values are passed through unchanged to the attribute writer.
				AttributeNameVal attrNV = new AttributeNameVal(name,value);
				namedObjectList.add(TRK_ATTRIBUTE, attrNV);
			}
			iter = messageOptions.keySet().iterator();
			while(iter.hasNext()){
				String name = (String) iter.next();
				Object value = messageOptions.get(name);
				AttributeNameVal attrNV = new AttributeNameVal(name,value);
				namedObjectList.add(TRK_OPTION, attrNV);
			}
		}
	}

	/**
	 * Set the attributes written for the given tag.
	 * 
	 * @param tagName
	 * @param map
	 */
	public void writeXmlTagAttributes(String tagName, Map map) {
		if (tagName.equals(TRK_XML)) {
			// The written version is always "1.0", regardless of the xmlVersion that was read.
			map.put(TRK_XML_VERSION, "1.0");
		} else if (tagName.equals(TRK_OBJECT)) {

		} else if (tagName.equals(TRK_IDENTIFIER)) {
			// TYPE and NAME are always put, even when null. The remaining identifier fields are
			// added only when non-null.
			map.put(TRK_IDENTIFIER_TYPE, this.messageType);
			map.put(TRK_IDENTIFIER_NAME, this.messageName);
			if (messageVersion != null) // optional
				map.put(TRK_IDENTIFIER_VERSION, messageVersion);
			if (messageDescription != null) {
				map.put(TRK_IDENTIFIER_DESCRIPTION, messageDescription);
			}
			if (messageGroup != null) {
				map.put(TRK_IDENTIFIER_GROUP, messageGroup);
			}
			if (messageCreateMode != null) {
				map.put(TRK_IDENTIFIER_CREATEMODE, messageCreateMode);
			}
		}
	}

	public String writeXmlTagName(String originalTagName) {
		String tagName = originalTagName;
		// A null tag name falls back to the root tag.
		if ( originalTagName == null )
			tagName = ERROR_TAG;
		return tagName;
	}

	/**
	 * Tries the key as given, then its lowercase form. For example, "TYPE" is tried first, then
	 * "type".
	 */
	private String getUpperLowerAttribute(Map attributes, String attributeName) {
		String attr = MapUtil.getString(attributes, attributeName, null, true);
		if (attr == null)
			attr = MapUtil.getString(attributes, attributeName.toLowerCase(),
					null, true);
		return attr;
	}

	/**
	 * Affect the value to the attributes.
	 * 
	 * @param text
	 * @param tagName
	 * @param parentTagName
	 * @param attributes
	 */
	public Object readXmlTag(String parentTagName, String tagName,
			String text, Map attributes) {
		if (tagName.equals(TRK_DESCRIPTOR)) {
			return this;
		} else if (tagName.equals(TRK_XML)) {
			// Defaults to "1.0" when the VERSION attribute is absent.
			this.xmlVersion = MapUtil.getString(attributes,
					TRK_XML_VERSION, "1.0", false);
			return this;
		} else if (tagName.equals(TRK_OBJECT)) {
			return this;
		} else if (tagName.equals(TRK_IDENTIFIER)) {
			// caution, can be uppercase or lowercase !!!!!!!!
			this.messageType = getUpperLowerAttribute(attributes, TRK_IDENTIFIER_TYPE);
			this.messageName = getUpperLowerAttribute(attributes, TRK_IDENTIFIER_NAME);
			this.messageVersion = getUpperLowerAttribute(attributes, TRK_IDENTIFIER_VERSION);
			this.messageDescription = getUpperLowerAttribute(attributes, TRK_IDENTIFIER_DESCRIPTION);
			this.messageGroup = getUpperLowerAttribute(attributes, TRK_IDENTIFIER_GROUP);
			this.messageCreateMode = getUpperLowerAttribute(attributes, TRK_IDENTIFIER_CREATEMODE);
			return this;
		} else if (tagName.equals(TRK_ATTRIBUTE)) {
			String name = MapUtil.getString(attributes, TRK_ATTRIBUTE_NAME, null,
					true);
			String value = MapUtil.getString(attributes, TRK_ATTRIBUTE_VAL,
					null, true);
			// Entries with a null or empty name are dropped. A null value is still stored.
			if ((name != null) && (name.length() > 0)) {
				messageAttributes.put(name, value);
			}
			return this;
		} else if (tagName.equals(TRK_OPTION)) {
			String name = MapUtil.getString(attributes, TRK_OPTION_NAME, null,
					true);
			String value = MapUtil.getString(attributes, TRK_OPTION_VAL, null,
					true);
			if ((name != null) && (name.length() > 0)) {
				messageOptions.put(name, value);
			}
			return this;
		} else {
			// Tags not listed here yield null.
			return null;
		}
	}

	/*
	 * Every tag is readable.
	 */
	public boolean isXmlTagReadable(String parentTagName, String tagName) {
		// Every tag is accepted. Unknown tags still reach readXmlTag, which returns null for them.
		return (true);
	}

	public void validateXmlTag(String parentTagName, String tagName,
			Object subObject) throws XmlDataBinderException {
	}

	public void unValidateXmlTag(String parentTagName, String tagName,
			Object subObject, Throwable error) throws XmlDataBinderException {
	}

	// Getter & Setter

	/**
	 * 
	 * @return The attributes.
	 */
	public Map getAttributes() {
		// The live map is returned, so changes to it show up in later serializations.
		return messageAttributes;
	}

	/**
	 * 
	 * @return The CreateMode.
	 */
	public String getMessageCreateMode() {
		return messageCreateMode;
	}

	/**
	 * 
	 * @return The description.
	 */
	public String getMessageDescription() {
		return messageDescription;
	}

	/**
	 * 
	 * @return The Group.
	 */
	public String getMessageGroup() {
		return messageGroup;
	}

	/**
	 * 
	 * @return The name.
	 */
	public String getMessageName() {
		return messageName;
	}

	/**
	 * 
	 * @return The type.
	 */
	public String getMessageType() {
		return messageType;
	}

	/**
	 * 
	 * @return The version.
	 */
	public String getMessageVersion() {
		return messageVersion;
	}

	/**
	 * 
	 * @return The options.
	 */
	public Map getOptions() {
		return messageOptions;
	}

	/**
	 * 
	 * @return The Xml version
	 */
	public String getXmlVersion() {
		return xmlVersion;
	}

	/**
	 * 
	 * Sets the attributes
	 * 
	 * @param messageAttributes
	 *            The attributes.
	 */
	public void setMessageAttributes(Map messageAttributes) {
		// The map is replaced as given, with no upper-case wrapping or copying.
		this.messageAttributes = messageAttributes;
	}

	/**
	 * 
	 * Sets the options.
	 * 
	 * @param messageOptions
	 *            The options
	 */
	public void setMessageOptions(Map messageOptions) {
		this.messageOptions = messageOptions;
	}

	/**
	 * 
	 * Enable (default = true) or disable the exception engine inside the
	 * XmlDataBinder.
	 * 
	 * @param effective
	 *            Enable or disable the exception engine.
	 */
	public void setCatchErrors(boolean effective) {
		catchErrors = effective;
	}

	/**
	 * Return the binder.
	 * 
	 * @param options
	 * @return The binder.
	 */
	private XmlDataBinder getXmlDataBinder(Map options) {
		// Root node and ASCII encoding are set only on the first call. Later calls keep them and
		// only take this call's options and rebind the root object.
		if (asciiXmlBinder == null) {
			asciiXmlBinder = new XmlDataBinder();
			asciiXmlBinder.setRootNode(TRK_DESCRIPTOR);
			asciiXmlBinder.setEncoding(IANAJavaEncodingMap
					.findIANAEncoding("ASCII"));
		}
		// The shared binder is rebound to this message before every use.
		asciiXmlBinder.activateOptions(options);
		asciiXmlBinder.setRootObject(this);
		return asciiXmlBinder;
	}
}
