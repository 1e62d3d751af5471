package ru.lorlalor.core.network.requst.pojo;

/**
 * A campaign. type: 1 free promo to save, 2 bought (barcode), 3 buyable, 4 saved promo.
 * to is the end date, in the format AppUtils.calcDayCount reads. Numbers are 0 when absent.
 */
public class MarketingCampaign {
    private String id;
    private String name;
    private String description;
    private String imageUrl;
    private String usageConditions;
    private String to;
    private double price;
    private double oldPrice;
    private int count;
    private int type;

    public MarketingCampaign() {
    }

    /**
     * Copies every field, so setType and setCount on the copy leave the source unchanged.
     */
    public MarketingCampaign(MarketingCampaign source) {
        id = source.id;
        name = source.name;
        description = source.description;
        imageUrl = source.imageUrl;
        usageConditions = source.usageConditions;
        to = source.to;
        price = source.price;
        oldPrice = source.oldPrice;
        count = source.count;
        type = source.type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUsageConditions() {
        return usageConditions;
    }

    public String getTo() {
        return to;
    }

    public double getPrice() {
        return price;
    }

    public double getOldPrice() {
        return oldPrice;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
