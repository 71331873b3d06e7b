/*
 * Groups a batch of Stocktake lines with header fields (account, name, type, created and updated
 * dates, status and sent value) and a list of email addresses. Every field is public and also has
 * a plain getter and setter, so both paths touch the same value and nothing is validated.
 */
package com.melterio.models;

import java.util.List;

public class StocktakeSync {
    public int fldAccountID;

    public int fldDID;

    public String fldName;

    public int fldType;

    /**
     * Both dates are Strings, so their format is whatever the code that fills them uses.
     */
    public String fldCreatedDate;

    public String fldUpdatedDate;

    public int fldStatus;

    public String fldSent;

    public List<String> emails;

    /**
     * stocktakes stays null until it is set, since no initialiser creates a list.
     */
    public List<Stocktake> stocktakes;

    public int getFldAccountID() {
        return fldAccountID;
    }

    public void setFldAccountID(int fldAccountID) {
        this.fldAccountID = fldAccountID;
    }

    public int getFldDID() {
        return fldDID;
    }

    public void setFldDID(int fldDID) {
        this.fldDID = fldDID;
    }

    public String getFldName() {
        return fldName;
    }

    public void setFldName(String fldName) {
        this.fldName = fldName;
    }

    public int getFldType() {
        return fldType;
    }

    public void setFldType(int fldType) {
        this.fldType = fldType;
    }

    public String getFldCreatedDate() {
        return fldCreatedDate;
    }

    public void setFldCreatedDate(String fldCreatedDate) {
        this.fldCreatedDate = fldCreatedDate;
    }

    public String getFldUpdatedDate() {
        return fldUpdatedDate;
    }

    public void setFldUpdatedDate(String fldUpdatedDate) {
        this.fldUpdatedDate = fldUpdatedDate;
    }

    public int getFldStatus() {
        return fldStatus;
    }

    public void setFldStatus(int fldStatus) {
        this.fldStatus = fldStatus;
    }

    public String getFldSent() {
        return fldSent;
    }

    public void setFldSent(String fldSent) {
        this.fldSent = fldSent;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public List<Stocktake> getStocktakes() {
        return stocktakes;
    }

    public void setStocktakes(List<Stocktake> stocktakes) {
        this.stocktakes = stocktakes;
    }
}
