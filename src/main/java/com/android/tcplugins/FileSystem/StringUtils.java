/*
 * Joins two strings with +; a null argument appears as the text null.
 */
package com.android.tcplugins.FileSystem;

public final class StringUtils {
    public static String concat(String str1, String str2) {
        return str1 + str2;
    }
}
