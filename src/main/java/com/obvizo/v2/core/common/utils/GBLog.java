/*
 * Thin wrappers over Android's Log that pass a null message on as the text "null".
 */
package com.obvizo.v2.core.common.utils;

import android.util.Log;

/**
 * The app's log.
 */
public class GBLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, String.valueOf(msg), throwable);
    }
}
