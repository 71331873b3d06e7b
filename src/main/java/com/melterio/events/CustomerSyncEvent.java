package com.melterio.events;

/**
 * Carries the id of a customer whose record changed, so open screens can reload it. 0 names no
 * customer.
 */
public class CustomerSyncEvent {
    public long id;

    public CustomerSyncEvent(long id) {
        this.id = id;
    }
}
