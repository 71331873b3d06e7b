package com.melterio.ui.orders;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melterio.TestHost;
import com.melterio.data.PosandroBase;
import com.melterio.utils.OrderHelper;
import com.melterio.utils.Shared;
import com.starmicronics.stario.StarIOPort;

import org.joda.time.DateTime;
import org.robolectric.shadows.ShadowDialog;

/**
 * An open order as the earlier jobs leave it: the device's preferences and settings row with its
 * tax rates and printers (activation, Sync, Settings), the owner with a PIN (Sync), the order row
 * Orders inserts and the lines NewOrder adds, with NewOrder's totals. Also the taps and reads the
 * order tests share.
 */
final class Sale {
    // Bluetooth printers other than Star's print text (line mode); network ones print rasters.
    static final String RECEIPT = "BT:tender-receipt";
    static final String KITCHEN = "BT:tender-kitchen";
    static final String PASS = "TCP:tender-pass";

    static void till(Context context) {
        // The printers found are named by the stand-in's property, which other tests add to too.
        String printers = System.getProperty("stario.printers", "");
        if (!printers.contains(RECEIPT)) {
            System.setProperty("stario.printers", printers + (printers.isEmpty() ? "" : ",") + RECEIPT + "," + KITCHEN + "," + PASS);
        }
        // Settings' printer choices: receipt printer 4 in the prefs, kitchen printers 1 and 2 in
        // the settings row as well.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("accountid", 7)
                .putInt("uid", 41)
                .putInt("userid", 5)
                .putString("registerName", "Bar")
                .putString("ip4", RECEIPT)
                .putString("ip1", KITCHEN)
                .putString("ip2", PASS)
                .apply();
        ContentValues settings = new ContentValues();
        settings.put("_id", 7);
        settings.put("fldTax1", 20);
        settings.put("fldTax2", 5);
        settings.put("fldTaxLabel1", "VAT 20%");
        settings.put("fldPort", KITCHEN);
        settings.put("fldPort2", PASS);
        settings.put("fldHeader", "Corner Cafe");
        settings.put("fldFooter", "Thank you");
        context.getContentResolver().insert(PosandroBase.Setting.CONTENT_URI, settings);

        ContentValues user = new ContentValues();
        user.put("_id", 5);
        user.put("fldName", "Sam Owner");
        user.put("fldPin", "1234");
        user.put("fldAccessSplit", 1);
        user.put("fldAccessDelete", 1);
        user.put("fldAccessDeleteLine", 1);
        context.getContentResolver().insert(PosandroBase.User.CONTENT_URI, user);
    }

    /** An order at table 4, reference 17, with a line for each name, tax rate and price given. */
    static long order(Context context, Object... nameRatePrice) {
        ContentValues values = new ContentValues();
        values.put("fldOrderInfo", "4|||,,,,||0|1|");
        values.put("fldCreatedDate", Shared.fmt.print(new DateTime()));
        values.put("fldCreatedBy", 5);
        values.put("fldCompletedBy", 5);
        values.put("fldStatus", -1);
        values.put("fldRef", 17);
        values.put("fldDID", 41);
        values.put("fldSent", 0);
        values.put("fldDisplayReference", 17);
        long id = ContentUris.parseId(context.getContentResolver().insert(PosandroBase.Order.CONTENT_URI, values));
        for (int i = 0; i < nameRatePrice.length; i += 3) {
            double rate = (Double) nameRatePrice[i + 1];
            double price = (Double) nameRatePrice[i + 2];
            ContentValues line = new ContentValues();
            line.put("fldOrderID", id);
            line.put("fldItemID", i + 1);
            line.put("fldItem", (String) nameRatePrice[i]);
            line.put("fldUnitPrice", price);
            line.put("fldQty", 1);
            line.put("fldExtras", "");
            line.put("fldExtInfo", "");
            line.put("fldExtraTotal", 0);
            line.put("fldTaxValue", rate + "|" + Shared.taxValue(1, rate, price));
            line.put("fldLineTotal", price);
            line.put("fldSortOrder", i);
            line.put("fldForcedModifier", "");
            line.put("fldPrinters", "1");
            line.put("fldLinePrinted", 0);
            line.put("fldBillID", 0);
            line.put("fldDiscountable", 1);
            context.getContentResolver().insert(PosandroBase.Line.CONTENT_URI, line);
        }
        OrderHelper helper = new OrderHelper(context);
        helper.setTaxRates();
        helper.updateTotals(id, 0);
        return id;
    }

    /** Taps the item at this position of the list dialog showing. */
    static void choose(int which) {
        RecyclerView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        items.measure(0, 0);
        items.layout(0, 0, 400, 400);
        items.getChildAt(which).performClick();
        idle();
    }

    /** Waits for the printer to be written to and returns what it got. */
    static byte[] printed(String printer) {
        byte[][] bytes = new byte[1][];
        TestHost.waitFor(() -> (bytes[0] = StarIOPort.printed(printer)).length > 0);
        return bytes[0];
    }

    /** The order's columns, joined with "|". */
    static String row(Context context, long id, String... columns) {
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, id),
                columns, null, null, null);
        c.moveToFirst();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            sb.append(i == 0 ? "" : "|").append(c.getString(i));
        }
        c.close();
        return sb.toString();
    }

    static int count(Context context, Uri table, String where) {
        Cursor c = context.getContentResolver().query(table, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
