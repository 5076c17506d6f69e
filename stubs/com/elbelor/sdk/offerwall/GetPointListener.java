// Stand-in for the ElbeLor SDK (no registry serves it): the answer to a point balance request.
package com.elbelor.sdk.offerwall;

public interface GetPointListener {
    void got(int point, String msg);

    void failedToGet(String msg);
}
