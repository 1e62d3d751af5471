package ru.lorlalor.core.network.requst.pojo;

import java.util.List;

/**
 * POST body of a profile photo; file holds the image as Base64 strings. userToken only signs
 * and is transient, so it stays out of the JSON.
 */
public class ParamUserPhoto {
    private String userId;
    private transient String userToken;
    private String contentType;
    private List<String> file;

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

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setFile(List<String> file) {
        this.file = file;
    }
}
