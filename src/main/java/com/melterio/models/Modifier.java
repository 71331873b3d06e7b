/*
 * Holds one modifier's id, name, price, group and type. The three-argument constructor leaves
 * group null and type zero.
 */
package com.melterio.models;

public class Modifier {

    public long id;

    public String modifier;

    public double price;

    public String group;

    public int type;

    public Modifier() {
    }

    public Modifier(long id, String modifier, double price) {
        this.id = id;
        this.modifier = modifier;
        this.price = price;
    }
}
