// Stand-in for the ElbeLor SDK (no registry serves it): told when the offerwall closes.
package com.elbelor.sdk.offerwall;

public interface OnOfferwallClosedListener {
    void closed(boolean updatedPoint);
}
