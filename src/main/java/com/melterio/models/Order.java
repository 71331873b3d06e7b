/*
 * Data carrier for one order and its lines. No method checks or computes anything, so totals,
 * taxes and counts must be filled consistently by whoever builds it. Many fields have a setter but
 * no getter, or neither, and are read straight from the public fields.
 */
package com.melterio.models;

import java.util.List;

/**
 * One order row with its lines, as Firebase shares it between tills and as the server takes and
 * gives it back. The accessors only wrap public fields.
 */
public class Order {

    /**
     * All ids and references are longs, and any that are never set stay 0.
     */
    public long liteID, did, ref, customerID, createdBy, completedBy, completedDID, deletedDID;

    /**
     * Dates are kept as text, not parsed, and every String left unset is null, pushID included
     * until one is assigned.
     */
    public String orderInfo, customer, orderType, payment, cardType, createdDate, updatedDate, pushID,
            createdByName, completedByName;

    /**
     * The flags here are plain ints with no range checked. items and lines are counts set by
     * callers and are not derived from orderedLines.
     */
    public int status, sent, table, people, items, lines, discountID, serviceCharge, taxIncExc,
            displayReference, pointsEarned;

    /**
     * Amounts are doubles with no rounding applied. The four tax and grossTax slots are
     * independent, and nothing checks that tax equals their sum or that cash, card and cheque add
     * up to total.
     */
    public double subTotal, discountableSubTotal, discountPercentage, discountValue, serviceTotal, tax,
            total, cash, card, cheque, tips, tax1, tax2, tax3, tax4, grossTax1, grossTax2, grossTax3, grossTax4;

    /**
     * Holds the very list given to setOrderedLines, so later changes to that list show here; it is
     * null until set.
     */
    public List<Line> orderedLines;

    public long getLiteID() {
        return liteID;
    }

    public void setLiteID(long liteID) {
        this.liteID = liteID;
    }

    public long getDid() {
        return did;
    }

    public void setDid(long did) {
        this.did = did;
    }

    public long getRef() {
        return ref;
    }

    public void setRef(long ref) {
        this.ref = ref;
    }

    /**
     * customerID, like several other fields, has only a setter; readers use the public field.
     */
    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setCreatedBy(long createdBy) {
        this.createdBy = createdBy;
    }

    public void setCompletedBy(long completedBy) {
        this.completedBy = completedBy;
    }

    public long getCompletedDID() {
        return completedDID;
    }

    public void setCompletedDID(long completedDID) {
        this.completedDID = completedDID;
    }

    public long getDeletedDID() {
        return deletedDID;
    }

    public void setDeletedDID(long deletedDID) {
        this.deletedDID = deletedDID;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getPushID() {
        return pushID;
    }

    public void setPushID(String pushID) {
        this.pushID = pushID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * sent has a getter but no setter, so it is written only through the public field.
     */
    public int getSent() {
        return sent;
    }

    public void setPeople(int people) {
        this.people = people;
    }

    public void setItems(int items) {
        this.items = items;
    }

    public void setLines(int lines) {
        this.lines = lines;
    }

    public void setDiscountID(int discountID) {
        this.discountID = discountID;
    }

    public void setDisplayReference(int displayReference) {
        this.displayReference = displayReference;
    }

    public void setPointsEarned(int pointsEarned) {
        this.pointsEarned = pointsEarned;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public void setDiscountPercentage(double discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    public double getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(double discountValue) {
        this.discountValue = discountValue;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public double getTotal() {
        return total;
    }

    /**
     * Stores the value as is and does not recompute it from subTotal, discount, service charge or
     * tax.
     */
    public void setTotal(double total) {
        this.total = total;
    }

    public void setCash(double cash) {
        this.cash = cash;
    }

    public void setCard(double card) {
        this.card = card;
    }

    public void setCheque(double cheque) {
        this.cheque = cheque;
    }

    public void setTips(double tips) {
        this.tips = tips;
    }

    public void setTax1(double tax1) {
        this.tax1 = tax1;
    }

    public void setTax2(double tax2) {
        this.tax2 = tax2;
    }

    public void setTax3(double tax3) {
        this.tax3 = tax3;
    }

    public void setTax4(double tax4) {
        this.tax4 = tax4;
    }

    public void setGrossTax1(double grossTax1) {
        this.grossTax1 = grossTax1;
    }

    public void setGrossTax2(double grossTax2) {
        this.grossTax2 = grossTax2;
    }

    public void setGrossTax3(double grossTax3) {
        this.grossTax3 = grossTax3;
    }

    public void setGrossTax4(double grossTax4) {
        this.grossTax4 = grossTax4;
    }

    /**
     * Null is accepted and leaves the order with no lines, whatever the lines count says.
     */
    public void setOrderedLines(List<Line> orderedLines) {
        this.orderedLines = orderedLines;
    }
}
