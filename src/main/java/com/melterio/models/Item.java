/*
 * Holds one item's id, type, prices, tax, qoh value and text fields as public fields, with no
 * derived values and no checks.
 */
package com.melterio.models;

public class Item {

    public long id;

    public int type;

    public double price;

    public int tracked;

    public double qoh;

    public String item, upc, composite, forcedModifierGroup, trigger, reportingCategory, description, translation;

    public double purchasePrice;

    public double tax;
}
