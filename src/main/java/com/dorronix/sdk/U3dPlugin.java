package com.dorronix.sdk;

import android.util.Log;

public class U3dPlugin {
    /** Reports the game's progress. No server for it is known, so the event goes to Android's log. */
    public static void upLogProgressGame(String tag, String progress) {
        Log.i(tag, progress);
    }
}
