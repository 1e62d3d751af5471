package ru.lorlalor.core.network.requst.pojo;

/**
 * Profile from GET /user/{id}, stored in preferences under this class name and sent nested
 * in ParamUserInfo. birthday is "dd-MM-yyyy" both ways, as the settings screen writes it.
 * sex indexes the sex array (0..2); 0 when absent.
 */
public class UserInfo {
    private String name;
    private String lastName;
    private String phoneNumber;
    private String email;
    private int sex;
    private String birthday;
    private String userImageUrl;

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * The birthday as "dd-MM-yyyy", or "" when none is set.
     */
    public String getBirthdayForUI() {
        return birthday != null ? birthday : "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }
}
