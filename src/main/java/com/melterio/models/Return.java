/*
 * Holds one item's stock, quantity and return value, all doubles, keyed by item ID.
 */
package com.melterio.models;

public class Return {

    public long fldItemID;

    public double fldStock;

    public double fldQty;

    public double fldReturnValue;

}
