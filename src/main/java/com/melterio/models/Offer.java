/*
 * Holds one loyalty offer as read-only data. It has getters but no setters or constructor, so its
 * fields change from zero or null only through code that writes private fields directly.
 */
package com.melterio.models;

/**
 * A loyalty offer: the item it gives for a number of points between two dates.
 */
public class Offer {
    private long id;
    private long itemID;
    private String title;
    private String description;
    /**
     * Both dates stay as unparsed text, so checking whether an offer is current is left to
     * callers.
     */
    private String startDate;
    private String endDate;
    private int points;
    private String image;

    public long getId() {
        return id;
    }

    public long getItemID() {
        return itemID;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getPoints() {
        return points;
    }

    public String getImage() {
        return image;
    }
}
