/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.interfaces;

import java.util.Map;

import com.dalrolia.common.core.xml.XmlDataBinderException;

/**
 * An object that reads the elements under it: readXmlTag returns the object that reads the
 * element's children.
 */
public interface XmlTagElementReadable {

    Object readXmlTag(String parentTagName, String tagName, String text, Map attributes);

    boolean isXmlTagReadable(String parentTagName, String tagName);

    void validateXmlTag(String parentTagName, String tagName, Object subObject) throws XmlDataBinderException;

    void unValidateXmlTag(String parentTagName, String tagName, Object subObject, Throwable error)
            throws XmlDataBinderException;
}
