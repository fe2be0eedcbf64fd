/*
 * Stand-in for SafeDK's Logger (not served by any registry here): only the member this project
 * calls, writing to the Android log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
