// Stand-in for the ElbeLor SDK (no registry serves it): reports an exception to the log.
package com.elbelor.sdk;

import android.util.Log;

public class VPExceptionHandler {
    public static void report(Exception e) {
        Log.e("ElbeLor", "report", e);
    }
}
