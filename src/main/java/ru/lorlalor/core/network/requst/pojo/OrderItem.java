package ru.lorlalor.core.network.requst.pojo;

/**
 * One line of an order: name, whole quantity and total price of the line.
 */
public class OrderItem {
    private String name;
    private int quantity;
    private double totalPrice;

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getTotalPrice() {
        return totalPrice;
    }
}
