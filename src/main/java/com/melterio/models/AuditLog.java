package com.melterio.models;

/**
 * One audit entry, shown in the audit log and uploaded to the server. All fields are private and
 * reachable only through the accessors.
 */
public class AuditLog {
    private long id;
    private String timestamp;
    private String name;
    private String action;
    private long reference;
    private double amount;

    public void setId(long id) {
        this.id = id;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public long getReference() {
        return reference;
    }

    public void setReference(long reference) {
        this.reference = reference;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
