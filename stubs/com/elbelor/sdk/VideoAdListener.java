// Stand-in for the ElbeLor SDK (no registry serves it): what happens to a video ad.
package com.elbelor.sdk;

import android.app.Activity;

public interface VideoAdListener {
    void onCanceled(String placement, Activity activity, int status);

    void onCompletedWatching(String placement, String contentSeq);

    void onAborted(String placement, int playedDuration, int duration);
}
