/*
 * Writes error messages to the Android log under one fixed tag.
 */
package com.fendario.print.Utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "fendario";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
