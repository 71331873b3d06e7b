/*
 * Holds one category's settings together with the list of Item objects that belong to it, all as
 * public fields.
 */
package com.melterio.models;

import java.util.List;

public class CategoryItems {
    public int active;

    public int discountable;

    public long id;

    public int parent;

    public int sort;

    public String category;

    public String group;

    public String image;

    public String printers;

    public List<Item> items;
}
