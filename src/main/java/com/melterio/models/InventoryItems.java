/*
 * Pairs an error string with a list of Item objects, both public.
 */
package com.melterio.models;

import java.util.List;

public class InventoryItems {
    public String error;
    public List<Item> items;

}
