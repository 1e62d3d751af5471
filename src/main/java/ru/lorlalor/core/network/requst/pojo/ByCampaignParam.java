package ru.lorlalor.core.network.requst.pojo;

import java.util.List;

/**
 * POST body of campaign pay and store, and the source of the buy-result query. userToken only
 * signs and is transient, so it stays out of the JSON. marketingCode is the JSON text of a
 * UtmSourceKey. Null fields are left out of the body.
 */
public class ByCampaignParam {
    private String userId;
    private transient String userToken;
    private String campaignId;
    private String marketingCode;
    private String referrerId;
    private List<CampaignPaymentItem> paymentItems;
    private String transactionId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setMarketingCode(String marketingCode) {
        this.marketingCode = marketingCode;
    }

    public void setReferrerId(String referrerId) {
        this.referrerId = referrerId;
    }

    public void setPaymentItems(List<CampaignPaymentItem> paymentItems) {
        this.paymentItems = paymentItems;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
