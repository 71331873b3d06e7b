/*
 * Describes one stock change as an item ID, a quantity, a deplete value and a liteID. Unlike the
 * other models, its fields are private, so they are reached only through the getters and setters,
 * which apply no checks.
 */
package com.melterio.models;

public class StockOperation {
    private long liteID;
    private long itemID;
    private int deplete;
    private double qty;

    public long getLiteID() {
        return liteID;
    }

    public void setLiteID(long liteID) {
        this.liteID = liteID;
    }

    public int getDeplete() {
        return deplete;
    }

    public void setDeplete(int deplete) {
        this.deplete = deplete;
    }

    public long getItemID() {
        return itemID;
    }

    public void setItemID(long itemID) {
        this.itemID = itemID;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }
}
