/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.util.log;

public final class LogUtil {

    private LogUtil() {
    }

    /**
     * The frame depth steps up from this method's own caller: 1 is the caller, 2 the caller's
     * caller.
     */
    public static StackTraceElement getCallerStackTraceElement(int depth) {
        return new Throwable().getStackTrace()[depth];
    }
}
