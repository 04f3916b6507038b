/*
 * Treats null, empty and whitespace-only text alike as empty.
 */
package com.fenvitix.tools.permission;

public class StringUtils {
    /** True for null, "" and blanks. */
    public static boolean checkIsEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
