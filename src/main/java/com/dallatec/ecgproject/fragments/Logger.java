package com.dallatec.ecgproject.fragments;

import android.content.Context;
import android.util.Log;

/**
 * The app's log: messages go to the Android log under their tag; a null message is logged as such.
 */
public class Logger {

    public static void Log(Context context, String tag, String msg) {
        Log(tag, msg);
    }

    public static void Log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
