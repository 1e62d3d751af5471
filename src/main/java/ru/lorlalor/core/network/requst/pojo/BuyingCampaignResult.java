/*
 * Reports the state of a campaign purchase: an instance id, an error text, a retry delay in
 * milliseconds and a payment state.
 */
package ru.lorlalor.core.network.requst.pojo;

public class BuyingCampaignResult {
    /**
     * Values for paymentState: 0 in progress, 1 success, 2 error. The field is a plain int, so
     * other values are not rejected.
     */
    public static final int PAYMENT_STATE_INPROGRESS = 0;
    public static final int PAYMENT_STATE_SUCCESS = 1;
    public static final int PAYMENT_STATE_ERROR = 2;
    String mcInstanceId;
    String error;
    int nextRetryMs;
    int paymentState;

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

    public String getMcInstanceId() {
        return mcInstanceId;
    }

    public void setMcInstanceId(String mcInstanceId) {
        this.mcInstanceId = mcInstanceId;
    }

    public int getPaymentState() {
        return paymentState;
    }

    public void setPaymentState(int paymentState) {
        this.paymentState = paymentState;
    }
}
