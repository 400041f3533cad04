/*
 * Wraps android.util.Log: a log tag is the class's simple name, and d and e pass tag and message
 * straight to Log.
 */
package com.welverix.knowledgetoolkit.util;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log.
 */
public class LogHelper {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
