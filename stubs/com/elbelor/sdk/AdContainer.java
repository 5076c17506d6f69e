// Stand-in for the ElbeLor SDK (no registry serves it): the ads prepared for one banner request.
package com.elbelor.sdk;

import com.elbelor.sdk.ad.Ad;

import java.util.List;

public class AdContainer {
    private final List<Ad> adList;

    public AdContainer(List<Ad> adList) {
        this.adList = adList;
    }

    public List<Ad> getAdList() {
        return adList;
    }
}
