// Stand-in for the ElbeLor SDK (no registry serves it): one banner ad of a size.
package com.elbelor.sdk.ad;

public class Ad {
    public final int width;
    public final int height;

    public Ad(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
