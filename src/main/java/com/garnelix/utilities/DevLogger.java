/*
 * Thin wrappers over android.util.Log that pass every message through TextUtil.checkNullEmpty.
 * Some overloads take a class and use its simple name as the tag.
 */
package com.garnelix.utilities;

import android.util.Log;

public class DevLogger {

    public static void verbose(String tag, String message) {
        Log.v(tag, TextUtil.checkNullEmpty(message));
    }

    public static void debug(Class<?> source, String message) {
        Log.d(source.getSimpleName(), TextUtil.checkNullEmpty(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, TextUtil.checkNullEmpty(message));
    }

    public static void error(Class<?> source, String message) {
        error(source.getSimpleName(), message);
    }
}
