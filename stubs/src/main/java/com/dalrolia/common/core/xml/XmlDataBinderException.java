/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.xml;

public class XmlDataBinderException extends Exception {

    private static final long serialVersionUID = 1L;

    public XmlDataBinderException(String message, Throwable cause) {
        super(message, cause);
    }
}
