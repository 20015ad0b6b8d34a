/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.util.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.dalrolia.common.core.interfaces.XmlTagElementReadable;
import com.dalrolia.common.core.xml.XmlDataBinder;
import com.dalrolia.common.core.xml.XmlDataBinderException;

public final class XmlUtil {

    private XmlUtil() {
    }

    /**
     * Writes the object tree under the root tag.
     * @param encoding IANA name of the encoding, or null to write every character as it is
     * @return the XML, or "" when an error was caught (CatchErrors true)
     */
    public static String objectsToXmlString(String rootTag, Object root, String encoding, Map options)
            throws XmlDataBinderException {
        XmlDataBinder binder = new XmlDataBinder();
        binder.activateOptions(options);
        binder.setRootNode(rootTag);
        if (encoding != null) {
            binder.setEncoding(encoding);
        }
        binder.setRootObject(root);
        StringWriter writer = new StringWriter();
        binder.objectsToXml(writer);
        return writer.toString();
    }

    /**
     * Parses the XML, checks its root tag, and hands each element to the object that read its
     * parent, the root element to the root object.
     */
    public static void xmlStringToObjects(String rootTag, String xml, Object root, Map options)
            throws XmlDataBinderException {
        Element element;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            element = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new XmlDataBinderException("Unreadable XML", e);
        }
        if (!element.getTagName().equals(rootTag)) {
            throw new XmlDataBinderException("The root tag is " + element.getTagName() + ", not " + rootTag, null);
        }
        readElement(null, element, root);
    }

    private static void readElement(String parentTagName, Element element, Object reader)
            throws XmlDataBinderException {
        if (!(reader instanceof XmlTagElementReadable)) {
            return;
        }
        XmlTagElementReadable readable = (XmlTagElementReadable) reader;
        String tagName = element.getTagName();
        if (!readable.isXmlTagReadable(parentTagName, tagName)) {
            return;
        }
        Map<String, String> attributes = new HashMap<String, String>();
        NamedNodeMap nodes = element.getAttributes();
        for (int i = 0; i < nodes.getLength(); i++) {
            attributes.put(nodes.item(i).getNodeName(), nodes.item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        List<Element> children = new ArrayList<Element>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(node.getNodeValue());
            }
        }
        Object subObject = null;
        try {
            subObject = readable.readXmlTag(parentTagName, tagName, text.toString().trim(), attributes);
            for (Element child : children) {
                readElement(tagName, child, subObject);
            }
        } catch (RuntimeException e) {
            readable.unValidateXmlTag(parentTagName, tagName, subObject, e);
            return;
        }
        readable.validateXmlTag(parentTagName, tagName, subObject);
    }
}
