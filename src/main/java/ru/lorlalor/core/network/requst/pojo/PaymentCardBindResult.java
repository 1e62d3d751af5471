/*
 * Reports the state of a card binding: auth data, an error text, a retry delay in milliseconds and
 * a payment state.
 */
package ru.lorlalor.core.network.requst.pojo;

/**
 * Результат регистрации
 */

public class PaymentCardBindResult {
    /**
     * Null unless the source data supplies it.
     */
    private AuthData authData;
    private String error;
    private int nextRetryMs;
    private int paymentState;

    /**
     * Values for paymentState: 1 success, 0 in progress, 2 error, 3 authentication required. The
     * first three match the state codes in BuyingCampaignResult.
     */
    public static final int SUSCESS = 1;
    public static final int INPROGRESS = 0;
    public static final int ERROR = 2;
    public static final int AUTHREQUIRED = 3;

    public AuthData getAuthData() {
        return authData;
    }

    public void setAuthData(AuthData authData) {
        this.authData = authData;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getNextRetryMs() {
        return nextRetryMs;
    }

    public void setNextRetryMs(int nextRetryMs) {
        this.nextRetryMs = nextRetryMs;
    }

    public int getPaymentState() {
        return paymentState;
    }

    public void setPaymentState(int paymentState) {
        this.paymentState = paymentState;
    }
}
