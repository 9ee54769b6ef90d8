package com.dorronix.sdk;

import android.util.Log;

/** Stand-in for the game's progress reports: no server for them is known, so each goes to Android's log. */
public class U3dPlugin {
    public static void upLogProgressGame(String tag, String progress) {
        Log.i(tag, progress);
    }
}
