/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.collection;

import java.util.HashMap;

/** A map whose String keys are kept upper-cased. */
public class UpperCaseMap extends HashMap<Object, Object> {

    private static final long serialVersionUID = 1L;

    @Override
    public Object put(Object key, Object value) {
        return super.put(upperCase(key), value);
    }

    @Override
    public Object get(Object key) {
        return super.get(upperCase(key));
    }

    private static Object upperCase(Object key) {
        return (key instanceof String) ? ((String) key).toUpperCase() : key;
    }
}
