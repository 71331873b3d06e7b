/*
 * Holds one employee's identity, contact details, PIN and a series of integer access_ fields, all
 * kept as plain public values that nothing in this class reads or checks.
 */
package com.melterio.models;

public class Employee {
    public long id;

    public String name;

    public String contact;

    public String email;

    public String pin;

    public int access_sales_print;

    public int access_void;

    public int access_cash;

    public int access_discounts;

    public int access_delete;

    public int access_bi;

    public int access_split;

    public int access_delete_line;

    public int access_modify_line;

    public int access_replenish;

    public int access_orders;

    public int access_override_line;

    public int access_sync;
}
