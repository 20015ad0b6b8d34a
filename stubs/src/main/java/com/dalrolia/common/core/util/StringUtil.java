/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.util;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Replaces every occurrence of target by replacement, literally: "($var)" holds regex
     * characters that are not interpreted.
     */
    public static String replaceAll(String text, String target, String replacement) {
        if (text == null) {
            return null;
        }
        return text.replace(target, replacement);
    }
}
