// Stand-in for the ElbeLor SDK (no registry serves it): one banner ad of a placement and size.
package com.elbelor.sdk.ad;

public class Ad {
    public final String placement;
    public final int width;
    public final int height;

    public Ad(String placement, int width, int height) {
        this.placement = placement;
        this.width = width;
        this.height = height;
    }
}
