package ru.lorlalor.core.network.requst.pojo;

import android.content.Context;

import java.util.Calendar;
import java.util.List;

/**
 * An organisation as the server sends it. distance is in whole metres from the request's
 * point. currency is expected to be present. latitude and longitude are null when unknown.
 * openingHours holds 7 strings, Monday first, each the text shown for that day (for example
 * "09:00-22:00"); an empty or missing entry means no hours for that day.
 */
public class OrganizationInfo {
    private String id;
    private String name;
    private String address;
    private String averageCheque;
    private Currency currency;
    private int distance;
    private String logoImageUrl;
    private String promoImageUrl;
    private String phone;
    private String website;
    private Double latitude;
    private Double longitude;
    private List<String> openingHours;

    /**
     * Today's entry of openingHours by the device's day of the week, or "" when there is none.
     */
    public String getTodayOpeningHours(Context context) {
        // Calendar: SUNDAY = 1 ... SATURDAY = 7; the list starts with Monday
        int index = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        if (openingHours == null || index >= openingHours.size() || openingHours.get(index) == null) {
            return "";
        }
        return openingHours.get(index);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getAverageCheque() {
        return averageCheque;
    }

    public Currency getCurrency() {
        return currency;
    }

    public int getDistance() {
        return distance;
    }

    public String getLogoImageUrl() {
        return logoImageUrl;
    }

    public String getPromoImageUrl() {
        return promoImageUrl;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
