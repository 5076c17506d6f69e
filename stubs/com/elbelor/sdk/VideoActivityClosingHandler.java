// Stand-in for the ElbeLor SDK (no registry serves it): asked before a video ad closes.
package com.elbelor.sdk;

public interface VideoActivityClosingHandler {
    void handleClosing(String placement, String content, int closingType, VPVideoActivity.BeforeClosingHandler beforeClosingHandler);
}
