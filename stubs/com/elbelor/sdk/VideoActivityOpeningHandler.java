// Stand-in for the ElbeLor SDK (no registry serves it): asked before a video ad opens.
package com.elbelor.sdk;

public interface VideoActivityOpeningHandler {
    void handleOpening(String placement, VPVideoActivity.BeforeOpeningHandler beforeOpeningHandler);
}
