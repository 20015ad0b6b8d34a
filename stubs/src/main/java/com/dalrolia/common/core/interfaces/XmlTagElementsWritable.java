/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.interfaces;

/** An object that adds, in order, the child elements of the tag it is written as. */
public interface XmlTagElementsWritable {

    void writeXmlTagElements(String tagName, NamedObjectList list);
}
