/*
 * Pairs a name with a boxed Double total, which stays null when the no-argument constructor is
 * used.
 */
package com.melterio.models;

public class Order2 {
    public String name;
    public Double total;

    public Order2(String name, Double total) {
        this.name = name;
        this.total = total;
    }

    public Order2() {
    }
}
