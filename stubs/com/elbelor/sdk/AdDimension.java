// Stand-in for the ElbeLor SDK (no registry serves it): the size a banner is asked for.
package com.elbelor.sdk;

public class AdDimension {
    public final int width;
    public final int height;

    private AdDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdDimension custom(int width, int height) {
        return new AdDimension(width, height);
    }
}
