// Stand-in for the ElbeLor SDK (no registry serves it): the answer to a banner request.
package com.elbelor.sdk;

public interface AdListener {
    void adPrepared(AdContainer adContainer);

    void adNotFound();
}
