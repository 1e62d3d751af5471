/*
 * Holds a URI, a list of parameters and a redirect host; PaymentCardBindResult carries one as its
 * authData.
 */
package ru.lorlalor.core.network.requst.pojo;

import java.util.List;

public class AuthData {
    private String uri;
    private List<AuthParam> params;
    private String redirectHost;

    public AuthData() {
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object.
     */
    public List<AuthParam> getParams() {
        return params;
    }

    public void setParams(List<AuthParam> params) {
        this.params = params;
    }

    public String getRedirectHost() {
        return redirectHost;
    }

    public void setRedirectHost(String redirectHost) {
        this.redirectHost = redirectHost;
    }
}
