/*
 * Bundles a marketing campaign with its organization, network, message, referrer id and UTM source
 * key. SerializedName maps each m-prefixed field to a plain JSON key.
 */
package ru.lorlalor.core.network.requst.pojo;

import com.google.gson.annotations.SerializedName;

public class MarketingCampaigWitnOrganization {

    @SerializedName("marketingCampaign")
    MarketingCampaign mMarketingCampaign;
    @SerializedName("organization")
    OrganizationInfo mOrganization;
    @SerializedName("network")
    Network mNetwork;
    /**
     * Public and without a getter or setter; the copy constructor reads it directly.
     */
    @SerializedName("message")
    public String mMessage;
    @SerializedName("refererId")
    String mReferrerId;
    @SerializedName("utmSourceKey")
    UtmSourceKey mUtmSourceKey;

    /**
     * Copies references, not objects, so the copy shares its campaign, organization, network and
     * key objects with the source. mReferrerId is not copied and stays null.
     */
    public MarketingCampaigWitnOrganization(MarketingCampaigWitnOrganization mcwo) {
        mMarketingCampaign = mcwo.getMarketingCampaign();
        mOrganization = mcwo.getOrganization();
        mNetwork = mcwo.getNetwork();
        mMessage = mcwo.mMessage;
        mUtmSourceKey = mcwo.getUtmSourceKey();
    }

    public MarketingCampaigWitnOrganization() {
    }

    /**
     * Sets only the three main parts; the message, referrer id and key stay null.
     */
    public MarketingCampaigWitnOrganization(MarketingCampaign marketingCampaign, OrganizationInfo organization, Network network) {
        mMarketingCampaign = marketingCampaign;
        mOrganization = organization;
        mNetwork = network;
    }

    public MarketingCampaign getMarketingCampaign() {
        return mMarketingCampaign;
    }

    public void setMarketingCampaign(MarketingCampaign marketingCampaign) {
        mMarketingCampaign = marketingCampaign;
    }

    public OrganizationInfo getOrganization() {
        return mOrganization;
    }

    public void setOrganization(OrganizationInfo organization) {
        mOrganization = organization;
    }

    /**
     * There is no setter for the network, so outside this package it is set only through a
     * constructor or field mapping.
     */
    public Network getNetwork() {
        return mNetwork;
    }

    public UtmSourceKey getUtmSourceKey() {
        return mUtmSourceKey;
    }

    public void setUtmSourceKey(UtmSourceKey utmSourceKey) {
        mUtmSourceKey = utmSourceKey;
    }

    public void setReferrerId(String referrerId) {
        mReferrerId = referrerId;
    }

    public String getReferrerId() {
        return mReferrerId;
    }
}
