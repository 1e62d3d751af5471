/*
 * A mutable bean whose four fields are set one by one and read back through getters. Unset strings
 * stay null, and limit and offset stay 0.
 */
package ru.lorlalor.core.network.requst.pojo;

/**
 * Query values for the history list; never serialized. userToken only signs.
 */
public class ParamListHistory {
    private String userId;
    private String userToken;
    /**
     * Nothing here checks limit or offset. A negative or zero value is stored as given.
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
