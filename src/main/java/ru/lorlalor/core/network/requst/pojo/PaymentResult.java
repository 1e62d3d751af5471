/*
 * Reports the outcome of an order payment: payment time, amounts paid by bonuses and by card, cash
 * still required, tips paid and their state, and the payment state with a retry delay and an error
 * text.
 */
package ru.lorlalor.core.network.requst.pojo;

public class PaymentResult {

    /**
     * Gives the integer codes for tipsState. getValue turns a constant into the number that field
     * stores, because the field is an Integer and not this enum.
     */
    public enum  TipsState {
        TipsStateNone(0),
        TipsStateSuccess(1),
        TipsStateError(2);

        private final int mValue;

        TipsState(int mValue) {
            this.mValue = mValue;
        }

        public int getValue() {
            return mValue;
        }
    }

    String paymentTime;
    double payedByBonuses;
    double payedByCard;
    double requiredCashPaymentSum;
    /**
     * Boxed, so it can be null when the data holds no tips state.
     */
    Integer tipsState;
    double paidTips;
    int paymentState;
    /**
     * A long here, while the retry delays in the bind and campaign results are ints.
     */
    long nextRetryMs;
    String error;

    public double getPaidTips() {
        return paidTips;
    }

    public void setPaidTips(double paidTips) {
        this.paidTips = paidTips;
    }

    public void setTipsState(Integer tipsState) {
        this.tipsState = tipsState;
    }

    public Integer getTipsState() {
        return tipsState;
    }

    /**
     * Overloads the Integer setter. An int argument selects this one, while null or an Integer
     * selects the other; both store the same field.
     */
    public void setTipsState(int IKTipsState) {
        this.tipsState = IKTipsState;
    }

    public String getPaymentTime() {
        return paymentTime;
    }

    public void setPaymentTime(String paymentTime) {
        this.paymentTime = paymentTime;
    }

    public double getPayedByBonuses() {
        return payedByBonuses;
    }

    public void setPayedByBonuses(double payedByBonuses) {
        this.payedByBonuses = payedByBonuses;
    }

    public double getPayedByCard() {
        return payedByCard;
    }

    public void setPayedByCard(double payedByCard) {
        this.payedByCard = payedByCard;
    }

    public double getRequiredCashPaymentSum() {
        return requiredCashPaymentSum;
    }

    public void setRequiredCashPaymentSum(double requiredCashPaymentSum) {
        this.requiredCashPaymentSum = requiredCashPaymentSum;
    }

    public int getPaymentState() {
        return paymentState;
    }

    public void setPaymentState(int paymentState) {
        this.paymentState = paymentState;
    }

    public long getNextRetryMs() {
        return nextRetryMs;
    }

    public void setNextRetryMs(long nextRetryMs) {
        this.nextRetryMs = nextRetryMs;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
