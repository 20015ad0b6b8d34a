/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.util.xml;

import java.nio.charset.Charset;

/** Gives the IANA names of Java charset names: UTF8 is UTF-8, ASCII US-ASCII, Cp1252 windows-1252. */
public final class IANAJavaEncodingMap {

    private IANAJavaEncodingMap() {
    }

    /** The Java name of this machine's default encoding. */
    public static String getDefaultFileEncoding() {
        return Charset.defaultCharset().name();
    }

    /** The IANA name of this machine's default encoding. */
    public static String getDefaultXMLFileEncoding() {
        return findIANAEncoding(getDefaultFileEncoding());
    }

    /** The IANA name of a Java charset name; an unknown name is given back as it is. */
    public static String findIANAEncoding(String javaName) {
        try {
            return Charset.forName(javaName).name();
        } catch (IllegalArgumentException e) {
            return javaName;
        }
    }
}
