/*
 * Carries a payment request for an order: the user and order ids, the bonus and card amounts, an
 * optional tip, and flags for the methods used.
 */
package ru.lorlalor.core.network.requst.pojo;

public class OrderPay {
    String userId;
    String orderId;
    double bonus;
    double card;
    /**
     * Boxed, so it stays null when no tip is set, while bonus and card default to 0.
     */
    Double tips;
    /**
     * These flags are stored apart from the amounts; nothing here ties bonusPayment to a nonzero
     * bonus or cardPayment to a nonzero card sum.
     */
    boolean bonusPayment;
    boolean cardPayment;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public double getBonus() {
        return bonus;
    }

    public void setBonus(double bonus) {
        this.bonus = bonus;
    }

    public double getCard() {
        return card;
    }

    public void setCard(double card) {
        this.card = card;
    }

    public Double getTips() {
        return tips;
    }

    public void setTips(Double tips) {
        this.tips = tips;
    }

    public boolean isBonusPayment() {
        return bonusPayment;
    }

    public void setBonusPayment(boolean bonusPayment) {
        this.bonusPayment = bonusPayment;
    }

    public boolean isCardPayment() {
        return cardPayment;
    }

    public void setCardPayment(boolean cardPayment) {
        this.cardPayment = cardPayment;
    }
}
