/*
 * Records one item's expected stock, counted amount and difference; nothing here computes
 * fldDifference from the other two values.
 */
package com.melterio.models;

public class Stocktake {

    public long fldItemID;

    public double fldExpectedStock;

    public double fldCounted;

    public double fldDifference;
}
