/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.interfaces;

/** An object that gives the tag name written in place of the original one. */
public interface XmlTagNameable {

    String writeXmlTagName(String originalTagName);
}
