/*
 * Holds a promo code string with flags for whether it must be shown, shown as a QR code or shown
 * after card registration, and whether offline mode and offline payment apply.
 */
package ru.lorlalor.core.network.requst.pojo;

public class PromoCode {
    private String promo;
    private boolean mustShow;
    private boolean qrCode;
    private boolean offlineMode;
    private boolean offlinePay;
    private boolean mustShowAfterRegCard;

    public boolean isMustShowAfterRegCard() {
        return mustShowAfterRegCard;
    }

    public void setMustShowAfterRegCard(boolean mustShowAfterRegCard) {
        this.mustShowAfterRegCard = mustShowAfterRegCard;
    }

    /**
     * Leaves promo null and every flag false.
     */
    public PromoCode() {
    }

    /**
     * Sets only the code and mustShow; the other four flags stay false.
     */
    public PromoCode(String promo, boolean mustShow) {
        this.promo = promo;
        this.mustShow = mustShow;
    }

    public String getPromo() {
        return promo;
    }

    public void setPromo(String promo) {
        this.promo = promo;
    }

    public boolean isMustShow() {
        return mustShow;
    }

    public void setMustShow(boolean mustShow) {
        this.mustShow = mustShow;
    }

    public boolean isQrCode() {
        return qrCode;
    }

    public void setQrCode(boolean qrCode) {
        this.qrCode = qrCode;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public boolean isOfflinePay() {
        return offlinePay;
    }

    public void setOfflinePay(boolean offlinePay) {
        this.offlinePay = offlinePay;
    }
}
