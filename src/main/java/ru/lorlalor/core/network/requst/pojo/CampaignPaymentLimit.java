package ru.lorlalor.core.network.requst.pojo;

/**
 * How much of a campaign price one payment means may cover. In a list, index 0 is the card
 * limit and index 1 the bonus limit.
 */
public class CampaignPaymentLimit {
    private String code;
    private String name;
    private String imageUrl;
    private Currency currency;
    private double minLimit;
    private double maxLimit;

    public static final String PAYMENT_LIMIT_TYPE_CARD = "card";
    public static final String PAYMENT_LIMIT_TYPE_SPASIBO = "spasibo";

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Currency getCurrency() {
        return currency;
    }

    public double getMinLimit() {
        return minLimit;
    }

    public double getMaxLimit() {
        return maxLimit;
    }
}
