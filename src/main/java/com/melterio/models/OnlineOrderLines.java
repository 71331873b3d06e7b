/*
 * Plain holder for one online order line. unitPrice and modifiers have getters only and id has a
 * setter only, so nothing here can set the first two.
 */
package com.melterio.models;

import java.util.List;

/**
 * One line of an online order. modifiers stays null unless the message carries it.
 */
public class OnlineOrderLines {
    private long id;
    private String item;
    private int qty;
    private double unitPrice;
    /**
     * total is stored as given, not worked out from qty times unitPrice, so the two can disagree.
     */
    private double total;
    private List<String> modifiers;

    public void setId(long id) {
        this.id = id;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public List<String> getModifiers() {
        return modifiers;
    }
}
