/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.xml;

import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.dalrolia.common.core.interfaces.NamedObjectList;
import com.dalrolia.common.core.interfaces.XmlTagAttributesWritable;
import com.dalrolia.common.core.interfaces.XmlTagElementsWritable;
import com.dalrolia.common.core.interfaces.XmlTagEmptyElementsWritable;
import com.dalrolia.common.core.interfaces.XmlTagNameable;

/**
 * Writes an object tree as XML, starting at the root tag and its object. Options: preserveSpace
 * (true: one line, no indentation), CatchErrors (true: a failure makes objectsToXml return false;
 * false: it throws), OmitXmlDeclaration.
 */
public class XmlDataBinder {

    private boolean preserveSpace = false;
    private boolean catchErrors = true;
    private boolean omitXmlDeclaration = false;
    private String rootNode = null;
    private Object rootObject = null;
    private String encoding = "UTF-8";
    /** Null writes every character as it is; else those it can't encode become references. */
    private Charset charset = null;

    public XmlDataBinder() {
    }

    public void activateOptions(Map options) {
        preserveSpace = getOption(options, "preserveSpace", preserveSpace);
        catchErrors = getOption(options, "CatchErrors", catchErrors);
        omitXmlDeclaration = getOption(options, "OmitXmlDeclaration", omitXmlDeclaration);
    }

    public void setRootNode(String rootNode) {
        this.rootNode = rootNode;
    }

    /** @param ianaName the encoding named in the declaration, e.g. US-ASCII */
    public void setEncoding(String ianaName) {
        this.encoding = ianaName;
        this.charset = Charset.forName(ianaName);
    }

    public void setRootObject(Object rootObject) {
        this.rootObject = rootObject;
    }

    public boolean objectsToXml(Writer writer) throws XmlDataBinderException {
        try {
            StringBuilder out = new StringBuilder();
            if (!omitXmlDeclaration) {
                out.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>");
            }
            writeElement(out, rootNode, rootObject, 0, (charset == null) ? null : charset.newEncoder());
            writer.write(out.toString());
            writer.flush();
            return true;
        } catch (Exception e) {
            if (!catchErrors) {
                throw new XmlDataBinderException("Error writing the tag " + rootNode, e);
            }
            return false;
        }
    }

    private void writeElement(StringBuilder out, String tagName, Object object, int depth, CharsetEncoder encoder) {
        String name = (object instanceof XmlTagNameable) ? ((XmlTagNameable) object).writeXmlTagName(tagName) : tagName;
        newLine(out, depth);
        out.append('<').append(name);
        if (object instanceof XmlTagAttributesWritable) {
            Map<Object, Object> attributes = new TreeMap<Object, Object>();
            ((XmlTagAttributesWritable) object).writeXmlTagAttributes(tagName, attributes);
            for (Iterator<Map.Entry<Object, Object>> it = attributes.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Object, Object> attribute = it.next();
                if (attribute.getValue() != null) {
                    out.append(' ').append(attribute.getKey()).append("=\"");
                    escape(out, attribute.getValue().toString(), encoder);
                    out.append('"');
                }
            }
        }
        final List<Object[]> children = new ArrayList<Object[]>();
        if (object instanceof XmlTagElementsWritable && !(object instanceof XmlTagEmptyElementsWritable)) {
            ((XmlTagElementsWritable) object).writeXmlTagElements(tagName, new NamedObjectList() {
                public void add(String childName, Object child) {
                    children.add(new Object[] { childName, child });
                }
            });
        }
        if (children.isEmpty()) {
            out.append("/>");
            return;
        }
        out.append('>');
        for (Object[] child : children) {
            writeElement(out, (String) child[0], child[1], depth + 1, encoder);
        }
        newLine(out, depth);
        out.append("</").append(name).append('>');
    }

    private void newLine(StringBuilder out, int depth) {
        if (!preserveSpace && out.length() > 0) {
            out.append('\n');
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
        }
    }

    private static void escape(StringBuilder out, String value, CharsetEncoder encoder) {
        for (int i = 0; i < value.length(); i += Character.charCount(value.codePointAt(i))) {
            int c = value.codePointAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default:
                    String character = new String(Character.toChars(c));
                    if (encoder != null && !encoder.canEncode(character)) {
                        out.append("&#").append(c).append(';');
                    } else {
                        out.append(character);
                    }
            }
        }
    }

    private static boolean getOption(Map options, String name, boolean defaultValue) {
        Object value = (options == null) ? null : options.get(name);
        return (value == null) ? defaultValue : Boolean.valueOf(value.toString()).booleanValue();
    }
}
