package ru.lorlalor.core.network.requst.pojo;

/**
 * Query values for a campaign's payment limits; never serialized. userToken only signs.
 */
public class CampaignPaymentLimitParam {
    private String userId;
    private String userToken;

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
}
