// Stand-in for the ElbeLor SDK (no registry serves it): the video ad player's hooks before it opens
// and before it closes.
package com.elbelor.sdk;

public class VPVideoActivity {
    public interface BeforeOpeningHandler {
        void continueOpeningVideo();

        void cancelOpeningVideo();
    }

    public interface BeforeClosingHandler {
        void continueClosing();
    }
}
