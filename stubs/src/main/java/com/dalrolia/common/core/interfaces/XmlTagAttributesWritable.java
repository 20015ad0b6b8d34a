/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.interfaces;

import java.util.Map;

/** An object that fills the attributes of the tag it is written as. */
public interface XmlTagAttributesWritable {

    void writeXmlTagAttributes(String tagName, Map map);
}
