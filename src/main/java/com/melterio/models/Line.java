/*
 * Represents one bill line as a Serializable bean whose ids, text attributes, amounts and counters
 * are public fields. Each getter or setter only reads or writes a single field, with no validation
 * or computation. Because the fields are public, code can also bypass the accessors, and a value
 * set directly is the same value the getter returns. Nothing here derives lineTotal from
 * unitPrice, qty, extraTotal or discountValue, so whatever sets these fields must keep them
 * consistent.
 */
package com.melterio.models;

import java.io.Serializable;

/**
 * There is no explicit serialVersionUID, so the JVM computes one from the class shape. Adding or
 * renaming a field changes that value and breaks deserialisation of instances serialised before
 * the change.
 */
public class Line implements Serializable {

    public long id, itemID, billID;

    /**
     * taxValue is a String, while the money amounts in the next declaration are doubles, so tax
     * has to be parsed before any arithmetic.
     */
    public String item, printers, group, extras, extInfo, forcedModifier,taxValue;
    public double extraTotal, discountValue, unitPrice, lineTotal,lineOverride;
    /**
     * seperator is spelled this way in its field, getter and setter alike. Default serialisation
     * matches fields by name, so renaming the field breaks both code that uses the old name and
     * data serialised under it.
     */
    public int qty, sortOrder, seperator,discountable,linesPrinted,points;

    /**
     * cooked is the only boolean field and the only one whose getter uses the is prefix.
     */
    public boolean cooked;

    public int getDiscountable() {
        return discountable;
    }

    public void setDiscountable(int discountable) {
        this.discountable = discountable;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getItemID() {
        return itemID;
    }

    public void setItemID(long itemID) {
        this.itemID = itemID;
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

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public String getForcedModifier() {
        return forcedModifier;
    }

    public void setForcedModifier(String forcedModifier) {
        this.forcedModifier = forcedModifier;
    }

    public double getExtraTotal() {
        return extraTotal;
    }

    public void setExtraTotal(double extraTotal) {
        this.extraTotal = extraTotal;
    }

    public double getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(double discountValue) {
        this.discountValue = discountValue;
    }

    public String getTaxValue() {
        return taxValue;
    }

    public void setTaxValue(String taxValue) {
        this.taxValue = taxValue;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getLineTotal() {
        return lineTotal;
    }

    public void setLineTotal(double lineTotal) {
        this.lineTotal = lineTotal;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getSeperator() {
        return seperator;
    }

    public void setSeperator(int seperator) {
        this.seperator = seperator;
    }

    public String getPrinters() {
        return printers;
    }

    public void setPrinters(String printers) {
        this.printers = printers;
    }

    public int getLinesPrinted() {
        return linesPrinted;
    }

    public void setLinesPrinted(int linesPrinted) {
        this.linesPrinted = linesPrinted;
    }

    public double getLineOverride() {
        return lineOverride;
    }

    public void setLineOverride(double lineOverride) {
        this.lineOverride = lineOverride;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public boolean isCooked() {
        return cooked;
    }

    public void setCooked(boolean cooked) {
        this.cooked = cooked;
    }

    public long getBillID() {
        return billID;
    }

    public void setBillID(long billID) {
        this.billID = billID;
    }
}
