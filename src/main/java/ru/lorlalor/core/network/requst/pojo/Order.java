/*
 * Describes an order served at a table: its ids, waiter, table number, items, the sum to pay, the
 * full sum, and whether it has been rated.
 */
package ru.lorlalor.core.network.requst.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Order {
    private String orderId;
    private String organizationId;
    private String waiter;
    private int tableNumber;
    private List<OrderItem> orderItems;
    /**
     * ActivatePromoCodeResult.getOrderStatus reads this value and returns -1 when it is exactly 0.
     * It is kept separate from orderFullSum, and nothing here relates the two.
     */
    private double orderSumToPay;
    private double orderFullSum;
    /**
     * The JSON key is isRated but the field is rated, so the getter keeps the usual isRated bean
     * name.
     */
    @SerializedName("isRated")
    private boolean rated;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getWaiter() {
        return waiter;
    }

    public void setWaiter(String waiter) {
        this.waiter = waiter;
    }

    public int getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(int tableNumber) {
        this.tableNumber = tableNumber;
    }

    public List<OrderItem> getOrderItems() {
        return orderItems;
    }

    public void setOrderItems(List<OrderItem> orderItems) {
        this.orderItems = orderItems;
    }

    public double getOrderSumToPay() {
        return orderSumToPay;
    }

    public void setOrderSumToPay(double orderSumToPay) {
        this.orderSumToPay = orderSumToPay;
    }

    public double getOrderFullSum() {
        return orderFullSum;
    }

    public void setOrderFullSum(double orderFullSum) {
        this.orderFullSum = orderFullSum;
    }

    public boolean isRated() {
        return rated;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }
}
