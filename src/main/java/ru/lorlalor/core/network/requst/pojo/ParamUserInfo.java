package ru.lorlalor.core.network.requst.pojo;

/**
 * POST body of a profile update. userToken only signs and is transient, so it stays out of the
 * JSON.
 */
public class ParamUserInfo {
    private String userId;
    private transient String userToken;
    private UserInfo userInfo;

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

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
