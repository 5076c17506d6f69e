// Stand-in for the ElbeLor SDK (no registry serves it): runs work on the main thread.
package com.elbelor.sdk.util;

import android.os.Handler;
import android.os.Looper;

public class SdkUtils {
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
