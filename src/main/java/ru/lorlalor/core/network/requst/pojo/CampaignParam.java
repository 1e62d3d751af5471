package ru.lorlalor.core.network.requst.pojo;

/**
 * POST body of the campaign and coupon lists. userToken only signs the request and is
 * transient, so it stays out of the JSON.
 */
public class CampaignParam {
    private String userId;
    private transient String userToken;
    private int limit;
    private int offset;
    private int filter;
    private boolean showInactive;
    private LocationParam location;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public void setShowInactive(boolean showInactive) {
        this.showInactive = showInactive;
    }

    public void setLocation(LocationParam location) {
        this.location = location;
    }
}
