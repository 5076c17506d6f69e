// Stand-in for the ElbeLor SDK (no registry serves it): a reward an ad hands out.
package com.elbelor.sdk;

public class VPReward {
    private final String type;
    private final String name;
    private final int quantity;
    private final String campaignId;

    public VPReward(String type, String name, int quantity, String campaignId) {
        this.type = type;
        this.name = name;
        this.quantity = quantity;
        this.campaignId = campaignId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getCampaignId() {
        return campaignId;
    }
}
