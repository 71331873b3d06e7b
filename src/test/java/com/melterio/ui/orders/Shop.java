/*
 * Seeds a fresh test device with what the order screens read at start: the default shared
 * preferences first, then one settings row, two users, a category, two items and an extra, all
 * through the content resolver. Both items point at category 1, and the category's modifier group
 * and the extra's group share the value "Milk", so the rows only fit together as written here.
 */
package com.melterio.ui.orders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;

import com.melterio.data.PosandroBase;

/**
 * What activation, Sync, Settings and Login leave behind for the order screens: the device's
 * preferences (two staff, so PINs are on; the receipt printer as printer 4), the settings row with
 * its tax rates and kitchen printer 1's port, the owner and a waiter without rights, and a category
 * with two items and an extra.
 */
final class Shop {
    /**
     * Kitchen printer port, written into the settings row's fldPort, while RECEIPT goes into the
     * "ip4" preference instead.
     */
    static final String KITCHEN = "BT:orders-kitchen";
    static final String RECEIPT = "BT:orders-receipt";

    static void seed(Context context) {
        // apply() writes to disk in the background, but later reads of the same preferences see
        // the values at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("accountid", 7)
                .putInt("uid", 31)
                .putInt("userid", 2)
                .putString("user", "Sam Owner")
                .putString("registerName", "Till 1")
                .putInt("employee_count", 2)
                .putString("ip4", RECEIPT)
                .apply();
        ContentResolver cr = context.getContentResolver();
        ContentValues settings = new ContentValues();
        // The settings row takes _id 7, the same number as the accountid preference.
        settings.put("_id", 7);
        // Rates 20 and 5 fill the first two tax slots; slots 3 and 4 hold 0.
        settings.put("fldTax1", 20);
        settings.put("fldTax2", 5);
        settings.put("fldTax3", 0);
        settings.put("fldTax4", 0);
        settings.put("fldPort", KITCHEN);
        cr.insert(PosandroBase.Setting.CONTENT_URI, settings);

        // The owner gets 1 in every rights column and the waiter 0; their PINs are 1234 and 5678.
        cr.insert(PosandroBase.User.CONTENT_URI, user(2, "Sam Owner", "1234", 1));
        cr.insert(PosandroBase.User.CONTENT_URI, user(3, "Alex Waiter", "5678", 0));

        ContentValues category = new ContentValues();
        category.put("_id", 1);
        category.put("fldCategory", "Coffee");
        category.put("fldSortOrder", 1);
        category.put("fldActive", 1);
        category.put("fldModifierGroup", "Milk");
        // "1" routes this category to kitchen printer 1, whose port is KITCHEN in the settings row
        // above.
        category.put("fldPrinters", "1");
        category.put("fldParent", 0);
        category.put("fldDiscountable", 1);
        cr.insert(PosandroBase.Category.CONTENT_URI, category);

        // Both items sit in category 1 with a tax of 20 and distinct UPC strings.
        cr.insert(PosandroBase.Item.CONTENT_URI, item(101, "Flat white", 2.8, 20, "5000000000101"));
        cr.insert(PosandroBase.Item.CONTENT_URI, item(102, "Espresso", 1.9, 20, "5000000000102"));

        ContentValues extra = new ContentValues();
        extra.put("_id", 1);
        extra.put("fldExtra", "Oat milk");
        extra.put("fldPrice", 0.4);
        extra.put("fldType", 1);
        extra.put("fldGroup", "Milk");
        cr.insert(PosandroBase.Extra.CONTENT_URI, extra);
    }

    /**
     * Builds a user row whose four rights columns all take the same access value, so a user has
     * either all or none of void, discounts, line delete and split.
     */
    private static ContentValues user(int id, String name, String pin, int access) {
        ContentValues user = new ContentValues();
        user.put("_id", id);
        user.put("fldName", name);
        user.put("fldPin", pin);
        for (String column : new String[]{"fldAccessVoid", "fldAccessDiscounts", "fldAccessDeleteLine", "fldAccessSplit"}) {
            user.put(column, access);
        }
        return user;
    }

    /**
     * Builds an item row in category 1 with tracking, trigger, quantity on hand and type at 0 and
     * empty forced modifier and composite strings, so only id, name, price, tax and UPC vary
     * between items.
     */
    private static ContentValues item(int id, String name, double price, double tax, String upc) {
        ContentValues item = new ContentValues();
        item.put("_id", id);
        item.put("fldCategoryID", 1);
        item.put("fldItem", name);
        item.put("fldPrice", price);
        item.put("fldTax", tax);
        item.put("fldUPC", upc);
        item.put("fldTracked", 0);
        item.put("fldTrigger", 0);
        item.put("fldQOH", 0);
        item.put("fldType", 0);
        item.put("fldForcedModifierGroup", "");
        item.put("fldComposite", "");
        return item;
    }
}
