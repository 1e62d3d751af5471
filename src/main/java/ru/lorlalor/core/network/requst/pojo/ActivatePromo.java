package ru.lorlalor.core.network.requst.pojo;

/**
 * POST body of a promo code activation. A null promo is left out of the JSON.
 */
public class ActivatePromo {
    private String userId;
    private String promo;

    public ActivatePromo(String userId, String promo) {
        this.userId = userId;
        this.promo = promo;
    }
}
