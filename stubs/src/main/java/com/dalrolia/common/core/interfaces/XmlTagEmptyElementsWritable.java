/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.interfaces;

/** Marks an object that is written as an empty element. */
public interface XmlTagEmptyElementsWritable {
}
