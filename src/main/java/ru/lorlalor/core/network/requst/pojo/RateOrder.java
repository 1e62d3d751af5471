/*
 * Only orderId can be read back. The user id, like flag and comment are set here and leave the
 * object only when it is serialized. like starts false until setLike is called.
 */
package ru.lorlalor.core.network.requst.pojo;

/**
 * POST body of an order rating. It carries no token.
 */
public class RateOrder {
    private String userId;
    private String orderId;
    private boolean like;
    private String comment;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
