/*
 * A mutable bean that holds the user, the network and a point, plus a page size and start. Each
 * field has a matching getter and setter, and nothing is checked or derived.
 */
package ru.lorlalor.core.network.requst.pojo;

/**
 * Query values for a network's organisations; never serialized. Unset coordinates render as
 * "0.0". userToken only signs.
 */
public class ParamListOrganizationNetwork {
    private String userId;
    private String userToken;
    private String networkId;
    /**
     * Latitude and longitude are primitive doubles, so they cannot be null the way
     * OrganizationInfo's Double coordinates can. A point at 0.0, 0.0 looks the same as one never
     * set.
     */
    private double latitude;
    private double longitude;
    /**
     * limit and offset default to 0 and are stored without any range check.
     */
    private int limit;
    private int offset;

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

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
