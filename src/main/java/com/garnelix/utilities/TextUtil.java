/*
 * Small null checks for strings, used across the app.
 */
package com.garnelix.utilities;

public class TextUtil {

    public static boolean isNotNullEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    public static String checkNullEmpty(String text) {
        // Maps null to "" so callers can use the result without a null check.
        return text != null ? text : "";
    }
}
