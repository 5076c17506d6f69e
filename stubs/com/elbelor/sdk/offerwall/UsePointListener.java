// Stand-in for the ElbeLor SDK (no registry serves it): the answer to spending points.
package com.elbelor.sdk.offerwall;

public interface UsePointListener {
    void used(int remainingPoint, String msg);

    void failedToUse(String msg);
}
