/*
 * Carries the server's answer to a promo-code activation: the organization with a wallet, the
 * current order and its payment status, bonus and card payment limits, the saved payment card and
 * tip options. Every accessor but one returns or stores its field unchanged. getOrderStatus also
 * looks at the order, so the status read back can differ from the one set.
 */
package ru.lorlalor.core.network.requst.pojo;

public class ActivatePromoCodeResult {
    private OrganizationWithWallet organization;
    private Order order;
    private int orderStatus;
    private double maxBonusPaymentSum;
    private double maxCardPaymentSum;
    private double minCardPaymentSum;

    /**
     * This flag is stored apart from payByBonus and payByCard; nothing in this class keeps them
     * consistent with one another.
     */
    private boolean paymentNotAllowed;
    private PaymentCard paymentCard;

    private boolean payByBonus;
    private boolean payByCard;
    private TipsInfo tipsInfo;

    public OrganizationWithWallet getOrganization() {
        return organization;
    }

    public void setOrganization(OrganizationWithWallet organization) {
        this.organization = organization;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    /*статус заказа
            -1: Посетитель может сразу покинуть заведение
            0: Посетитель не может совершить оплату до тех пор пока официант не выставит счёт
            1: Оплата доступна
            2: Посетитель заплатил (предположительно ошибка)
            3: Оплачено (уже есть платёж) - посетитель может покидать заведение*/
    public int getOrderStatus() {
        // An order with nothing left to pay overrides the stored status. For example, with
        // orderSumToPay 0 and a stored orderStatus of 1, the getter returns -1. A null order, or
        // any nonzero sum, falls through to the stored value.
        if(order != null && order.getOrderSumToPay() == 0) {
            return -1;
        }
        // Otherwise the value from setOrderStatus or the parsed data is returned as is, with no
        // check that it lies in the listed range.
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public double getMaxBonusPaymentSum() {
        return maxBonusPaymentSum;
    }

    public void setMaxBonusPaymentSum(double maxBonusPaymentSum) {
        this.maxBonusPaymentSum = maxBonusPaymentSum;
    }

    public double getMaxCardPaymentSum() {
        return maxCardPaymentSum;
    }

    public void setMaxCardPaymentSum(double maxCardPaymentSum) {
        this.maxCardPaymentSum = maxCardPaymentSum;
    }

    public double getMinCardPaymentSum() {
        return minCardPaymentSum;
    }

    public void setMinCardPaymentSum(double minCardPaymentSum) {
        this.minCardPaymentSum = minCardPaymentSum;
    }

    public PaymentCard getPaymentCard() {
        return paymentCard;
    }

    public void setPaymentCard(PaymentCard paymentCard) {
        this.paymentCard = paymentCard;
    }

    public boolean isPaymentNotAllowed() {
        return paymentNotAllowed;
    }

    public void setPaymentNotAllowed(boolean paymentNotAllowed) {
        this.paymentNotAllowed = paymentNotAllowed;
    }

    public boolean isPayByBonus() {
        return payByBonus;
    }

    public void setPayByBonus(boolean payByBonus) {
        this.payByBonus = payByBonus;
    }

    public boolean isPayByCard() {
        return payByCard;
    }

    public void setPayByCard(boolean payByCard) {
        this.payByCard = payByCard;
    }

    public TipsInfo getTipsInfo() {
        return tipsInfo;
    }

    public void setTipsInfo(TipsInfo tipsInfo) {
        this.tipsInfo = tipsInfo;
    }
}
