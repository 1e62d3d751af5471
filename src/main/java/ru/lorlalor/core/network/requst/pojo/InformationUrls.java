/*
 * Holds three URL strings, for the agreement, the FAQ and the marketing campaign FAQ; each is null
 * until set.
 */
package ru.lorlalor.core.network.requst.pojo;

public class InformationUrls {
    /**
     * The fields are package-private, so classes in this package can read them without the
     * getters.
     */
    String agreementUrl;
    String faqUrl;
    String marketingCampaignFaqUrl;

    public String getFaqUrl() {
        return faqUrl;
    }

    public void setFaqUrl(String faqUrl) {
        this.faqUrl = faqUrl;
    }

    public String getAgreementUrl() {
        return agreementUrl;
    }

    public void setAgreementUrl(String agreementUrl) {
        this.agreementUrl = agreementUrl;
    }

    public String getMarketingCampaignFaqUrl() {
        return marketingCampaignFaqUrl;
    }

    public void setMarketingCampaignFaqUrl(String marketingCampaignFaqUrl) {
        this.marketingCampaignFaqUrl = marketingCampaignFaqUrl;
    }
}
