package ru.lorlalor.core.network.requst.pojo;

import com.google.gson.JsonParseException;

import ru.lorlalor.core.PrefUtil;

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

    /**
     * The server's error JSON in a body, or null for a body that is not one: an HTML page from a
     * proxy, an empty body, or one without a message.
     */
    public static ErrorResponse fromBody(byte[] data) {
        try {
            ErrorResponse errorResponse = PrefUtil.gson.fromJson(new String(data), ErrorResponse.class);
            return errorResponse != null && errorResponse.getMessage() != null ? errorResponse : null;
        } catch (JsonParseException e) {
            return null;
        }
    }
}
