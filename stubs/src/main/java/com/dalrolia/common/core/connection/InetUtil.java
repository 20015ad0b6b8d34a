/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.connection;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class InetUtil {

    private InetUtil() {
    }

    /** The name of this machine, or "localhost" when it can't be found. */
    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
