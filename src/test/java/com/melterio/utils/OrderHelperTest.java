/*
 * Sets up a Setting row with tax rates 20, 5, 0 and 0 and an OrderHelper with a 10 percent service
 * charge. Each test builds orders and lines through the content provider, runs updateTotals and
 * reads back the columns it stored. setTaxRates is called only after the Setting row is in place.
 * stored() joins several columns into one space-separated string for a single comparison.
 */
package com.melterio.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import com.melterio.data.PosandroBase;
import com.melterio.models.Order;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The order totals every order screen shows and stores, from the lines and the shop's tax rates. */
@RunWith(RobolectricTestRunner.class)
public class OrderHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private OrderHelper helper;

    @Before
    public void shopWithTwoTaxRatesAndServiceCharge() {
        ContentValues settings = new ContentValues();
        settings.put("_id", 7);
        settings.put("fldTax1", 20);
        settings.put("fldTax2", 5);
        settings.put("fldTax3", 0);
        settings.put("fldTax4", 0);
        app.getContentResolver().insert(PosandroBase.Setting.CONTENT_URI, settings);
        helper = new OrderHelper(app);
        helper.setTaxRates();
        helper.setServiceCharge(10);
    }

    @Test
    public void taxedOrderSumsTaxByRateAddsServiceAndDiscountsDiscountableLines() {
        // Status -1 and a 10 percent order discount; after updateTotals the stored status is
        // expected to be 0.
        long id = order("0|||,,,,||0|1|", -1, 10);
        line(id, "20.0|0.56", 2.80, 0, 1, 1);
        line(id, "5.0|0.10", 2.00, 0, 1, 0);
        // Worked totals: items 1+1+2 = 4; subtotal 2.80+2.00+4.00+0.40 = 9.2; tax 0.56+0.10+0.50 =
        // 1.16, where the 20 and 5 percent lines fill fldTax1 and fldTax2 and the 12.5 line
        // matches no shop rate; discount 10% of the discountable 2.80+4.00+0.40 = 0.72; service
        // 10% of 9.2 = 0.92; total 9.2+1.16+0.92-0.72 = 10.56.
        line(id, "12.5|0.50", 4.00, 0.40, 2, 1);

        Order order = helper.updateTotals(id, 0);

        assertEquals(0.92, order.serviceTotal, 0);
        assertEquals("0 4 9.2 1.16 0.56 2.8 0.1 2 0 0.72 10.56", stored(id,
                "fldStatus, fldItems, fldSubTotal, fldTax, fldTax1, fldGrossTax1, fldTax2, fldGrossTax2, fldTax3, fldDiscountValue, fldTotal"));
    }

    @Test
    public void taxExemptOrderWithServiceOffAndAnEmptiedOrder() {
        // The two orders differ only in fldOrderInfo; the exempt one still stores its 0.47 tax,
        // but its total is 2.8, the line alone, with no service charge.
        long exempt = order("0|||,,,,||1|0|", 0, 0);
        line(exempt, "20.0|0.47", 2.80, 0, 1, 1);
        // An order with no lines: updateTotals is expected to set its status to -1 and its total
        // to 0.
        long emptied = order("0|||,,,,||0|1|", 0, 0);

        assertEquals(0, helper.updateTotals(exempt, 0).serviceTotal, 0);
        helper.updateTotals(emptied, 0);

        assertEquals("0 0.47 2.8", stored(exempt, "fldStatus, fldTax, fldTotal"));
        assertEquals("-1 0", stored(emptied, "fldStatus, fldTotal"));
    }

    private long order(String orderInfo, int status, double discountPercentage) {
        ContentValues values = new ContentValues();
        values.put("fldOrderInfo", orderInfo);
        values.put("fldStatus", status);
        values.put("fldDiscountPercentage", discountPercentage);
        // The new id is the last segment of the URI the insert returns.
        return Long.parseLong(app.getContentResolver().insert(PosandroBase.Order.CONTENT_URI, values).getLastPathSegment());
    }

    private void line(long orderID, String taxValue, double lineTotal, double extraTotal, int qty, int discountable) {
        ContentValues values = new ContentValues();
        values.put("fldOrderID", orderID);
        values.put("fldTaxValue", taxValue);
        values.put("fldLineTotal", lineTotal);
        values.put("fldExtraTotal", extraTotal);
        values.put("fldQty", qty);
        values.put("fldDiscountable", discountable);
        app.getContentResolver().insert(PosandroBase.Line.CONTENT_URI, values);
    }

    /** The order row's columns, space-separated. */
    private String stored(long id, String columns) {
        // Joins the columns with SQLite's || operator, so "fldStatus, fldTotal" becomes fldStatus
        // || ' ' || fldTotal, and numbers appear as SQLite renders them, for example 9.2 rather
        // than 9.20.
        try (Cursor c = app.getContentResolver().query(PosandroBase.Order.CONTENT_URI, new String[]{columns.replace(", ", " || ' ' || ")}, "_id=" + id, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
