// Stand-in for the ElbeLor SDK (no registry serves it): the SDK's log, which drops messages below
// its level (android.util.Log's level numbers).
package com.elbelor.sdk.util;

import android.util.Log;

public class VPLog {
    private static int level = Log.INFO;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void d(String tag, String message) {
        if (level <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void v(String tag, String message) {
        if (level <= Log.VERBOSE) {
            Log.v(tag, message);
        }
    }
}
