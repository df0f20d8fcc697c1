/*
 * Treats null and the zero-length string alike as empty.
 */
package com.alvilin.base.util;

public class StringUtil {
    public static boolean isEmptyString(String str) {
        return str == null || str.length() == 0;
    }
}
