package ru.lorlalor.core.network.requst.pojo;

/**
 * Body of a refused request (HTTP 500), parsed with PrefUtil.gson. A numeric JSON code is read
 * as its text.
 */
public class ErrorResponse {
    private String message;
    private String code;

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }
}
