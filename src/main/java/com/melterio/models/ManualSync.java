/*
 * Gathers several lists in one object: employees, categories with their items, modifiers,
 * customers and offers. It also holds receipt text, outlet, address, tax and device settings. Most
 * fields are public, but token, inventories and outlets are private and reached only through their
 * getters and setters. onlineToken is public and also has accessors.
 */
package com.melterio.models;

import java.util.ArrayList;
import java.util.List;

public class ManualSync {
    public List<Employee> employees;
    public List<CategoryItems> categoryItems;
    public List<Modifier> modifiers;
    /**
     * customers is declared as ArrayList rather than List, so whatever fills this field must
     * supply that concrete type.
     */
    public ArrayList<Customer> customers;

    public String receiptHeader;
    public String receiptFooter;
    public String receiptLogo;
    public String openingTime;
    public String closingTime;
    public String timezone;
    public String outletName;
    public String outletImage;
    public String error;
    public String namedDiscounts;
    public String deviceName;
    public String contact;
    public String email;
    public String inventoryName;
    public String accountEmail;
    public int outletID;
    public String address1;
    public String address2;
    public String address3;
    public String address4;
    public String address5;
    public String postcode;
    /**
     * The four tax values are Strings, paired by number with taxLabel1 to taxLabel4, so they must
     * be parsed before any arithmetic.
     */
    public String tax1;
    public String tax2;
    public String tax3;
    public String tax4;
    public String taxLabel1;
    public String taxLabel2;
    public String taxLabel3;
    public String taxLabel4;
    public List<String> macAds;
    public String onlineToken;
    public int pointsRate;
    private List<Dictionary> inventories;
    private List<Dictionary> outlets;

    public String getOnlineToken() {
        return onlineToken;
    }

    public void setOnlineToken(String onlineToken) {
        this.onlineToken = onlineToken;
    }

    public List<Dictionary> getInventories() {
        return inventories;
    }

    public void setInventories(List<Dictionary> inventories) {
        this.inventories = inventories;
    }

    public List<Dictionary> getOutlets() {
        return outlets;
    }

    public void setOutlets(List<Dictionary> outlets) {
        this.outlets = outlets;
    }

    private String token;

    public int status, lite;

    public List<String> reportingCategories;
    public List<Offer> offers;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
