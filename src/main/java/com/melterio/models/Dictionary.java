package com.melterio.models;

/**
 * An id with its name, such as one of the outlets or inventories a device can be assigned to.
 */
public class Dictionary {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
