/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.interfaces;

/** An ordered list of (tag name, object) pairs. */
public interface NamedObjectList {

    void add(String name, Object object);
}
