package ru.lorlalor.core.network.requst.pojo;

/**
 * POST body of the periodic heartbeat. pushEnabled is boxed because the notification state may
 * be unknown (null). Null fields are left out of the body.
 */
public class Heartbeat {
    private String userId;
    private Boolean pushEnabled;
    private String deviceToken;
    private LocationParam locationParam;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPushEnabled(Boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setLocationParam(LocationParam locationParam) {
        this.locationParam = locationParam;
    }
}
