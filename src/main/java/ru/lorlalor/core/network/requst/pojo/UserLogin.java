/*
 * Carries login data: a phone number, a culture string and a password.
 */
package ru.lorlalor.core.network.requst.pojo;

public class UserLogin {
    private String userPhone;
    private String culture;
    private String password;

    public UserLogin() {
    }

    /**
     * Each longer constructor sets one more field. Fields not passed stay null, so the phone-only
     * form leaves culture and password null.
     */
    public UserLogin(String userPhone) {
        this.userPhone = userPhone;
    }

    public UserLogin(String userPhone, String culture) {
        this.userPhone = userPhone;
        this.culture = culture;
    }

    /**
     * The password is stored as a plain String field, and the getter returns it as is.
     */
    public UserLogin(String userPhone, String culture, String password) {
        this.userPhone = userPhone;
        this.culture = culture;
        this.password = password;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getCulture() {
        return culture;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
