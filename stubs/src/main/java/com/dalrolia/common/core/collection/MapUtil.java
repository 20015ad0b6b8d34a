/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.collection;

import java.util.Iterator;
import java.util.Map;

public final class MapUtil {

    private MapUtil() {
    }

    /**
     * The value of the key as a string, or the default when it is absent or null.
     * @param caseSensitive false also finds the key written in another case
     */
    public static String getString(Map map, String key, String defaultValue, boolean caseSensitive) {
        Object value = map.get(key);
        if (value == null && !caseSensitive) {
            for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                if (key.equalsIgnoreCase(String.valueOf(entry.getKey()))) {
                    value = entry.getValue();
                    break;
                }
            }
        }
        return (value == null) ? defaultValue : value.toString();
    }
}
