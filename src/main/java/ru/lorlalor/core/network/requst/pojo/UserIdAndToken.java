package ru.lorlalor.core.network.requst.pojo;

/**
 * Credentials from /auth/checkSms, stored in preferences under this class name. Also the
 * whole JSON body of card bind/unbind, token included. Both stay null until Gson fills them.
 */
public class UserIdAndToken {
    private String userId;
    private String token;

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
