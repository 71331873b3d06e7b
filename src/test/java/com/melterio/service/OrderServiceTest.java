/*
 * Runs OrderService against the test backend under Robolectric and checks both outcomes of its
 * first pass. seed writes the account preferences and one of each unsent record: orders with
 * lines, a customer, a clock entry, two stock controls with their stocktake and return rows, a
 * stock update and an audit entry. Each test then creates and starts the service and polls until
 * the local rows show the result. Account 8 exists on the backend, so the uploads are accepted,
 * rows are marked sent or removed, and the backend's account JSON is checked. Account 9 does not,
 * so every call is refused and each row keeps its unsent state.
 */
package com.melterio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melterio.TestHost;
import com.melterio.data.PosandroBase;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The upload loop as Home starts it: its first pass runs at once, uploading what the other jobs
 * left unsent to the backend stand-in (account 8, which no other test touches).
 */
@RunWith(RobolectricTestRunner.class)
public class OrderServiceTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private ServiceController<OrderService> service;

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void firstPassUploadsEverythingAndMarksItSent() {
        // Rows are seeded before the service is created, so its first pass finds them.
        seed(8);
        // startCommand(0, 1) passes no flags and start id 1, as a single start would.
        service = Robolectric.buildService(OrderService.class).create().startCommand(0, 1);

        // The pass runs asynchronously, so the test polls until every upload is marked: one audit,
        // order, customer and clock entry each, both stock controls, and the stock update row
        // deleted.
        TestHost.waitFor(() -> count(PosandroBase.Audit.CONTENT_URI, "fldSent=1") == 1
                && count(PosandroBase.Order.CONTENT_URI, "fldSent=1") == 1
                && count(PosandroBase.Customer.CONTENT_URI, "fldSent=1") == 1
                && count(PosandroBase.Clock.CONTENT_URI, "fldSent=1") == 1
                && count(PosandroBase.StockControl.CONTENT_URI, "fldSent=1") == 2
                && count(PosandroBase.StockUpdater.CONTENT_URI, null) == 0);
        // The void was already fldSent=1; after the pass it and its line are gone locally, and the
        // backend holds no order ref 2.
        assertEquals("the void and its line are dropped", 1, count(PosandroBase.Order.CONTENT_URI, null));
        assertEquals(1, count(PosandroBase.Line.CONTENT_URI, null));

        // Reads back what the backend stored for account 8.
        JsonObject account = TestHost.backend().account("8");
        JsonObject order = find(account.getAsJsonArray("orders"), "ref", "1");
        assertEquals("Sourdough loaf", order.getAsJsonArray("orderedLines").get(0).getAsJsonObject().get("item").getAsString());
        assertEquals(4.5, order.get("total").getAsDouble(), 0);
        assertEquals(null, find(account.getAsJsonArray("orders"), "ref", "2"));
        // The backend's id for the new customer must be written back into the local row's
        // fldMySqlID.
        long customerId = find(account.getAsJsonArray("customers"), "name", "Jordan Deli").get("id").getAsLong();
        assertEquals(1, count(PosandroBase.Customer.CONTENT_URI, "fldMySqlID=" + customerId));
        // find compares text forms, so user_id "3" matches the seeded fldUserID 3 whether it is
        // sent as a number or a string.
        assertEquals("2024-05-01 17:00:00", find(account.getAsJsonArray("clocks"), "user_id", "3").get("out").getAsString());
        assertEquals("Void", find(account.getAsJsonArray("auditLogs"), "name", "Kim Deli").get("action").getAsString());
        assertTrue(find(account.getAsJsonArray("stock"), "fldName", "Deli count") != null);
        assertTrue(find(account.getAsJsonArray("stock"), "fldName", "Deli return") != null);
        // Stock levels as the backend's catalog holds them after the stock uploads.
        JsonArray items = account.getAsJsonArray("categoryItems").get(0).getAsJsonObject().getAsJsonArray("items");
        assertEquals("counted", 11, items.get(0).getAsJsonObject().get("qoh").getAsDouble(), 0);
        // The seeded return row records stock 30; less the 2 returned and the 1 depleted by the
        // stock update gives 27.
        assertEquals("returned 2, sold 1", 27, items.get(1).getAsJsonObject().get("qoh").getAsDouble(), 0);
    }

    @Test
    public void refusedUploadsStayUnsent() {
        // Same records as the first test, but account 9 does not exist on the backend.
        seed(9);
        service = Robolectric.buildService(OrderService.class).create().startCommand(0, 1);

        // Every call of the pass is refused (no account 9): seven replies logged by the service,
        // one by the clock sync.
        TestHost.waitFor(() -> ShadowLog.getLogsForTag("OrderService").stream().filter(l -> l.msg.startsWith("404")).count() == 7
                && ShadowLog.getLogsForTag("com.melterio.utils.MultiSyncEmployee").stream().anyMatch(l -> l.msg.contains("code=404")));
        // Order ref 1 stays unsent and the void, status 2, is still present, so no order was
        // dropped.
        assertEquals(2, count(PosandroBase.Order.CONTENT_URI, "fldSent=0 OR fldStatus=2"));
        assertEquals(1, count(PosandroBase.Customer.CONTENT_URI, "fldSent=0"));
        assertEquals(1, count(PosandroBase.Clock.CONTENT_URI, "fldSent=0"));
        assertEquals(2, count(PosandroBase.StockControl.CONTENT_URI, "fldSent=0"));
        // The stock update row survives, unlike in the accepted pass, where it is deleted.
        assertEquals(1, count(PosandroBase.StockUpdater.CONTENT_URI, null));
        assertEquals(1, count(PosandroBase.Audit.CONTENT_URI, "fldSent=0"));
    }

    /** One of each thing the loop uploads, as the jobs that make them leave it. */
    private void seed(int accountId) {
        // Starts the backend and sets melterio.backend before any preference or row is written.
        TestHost.backend();
        // accountid selects the backend account the uploads go to; uid 9701 matches the orders'
        // fldDID.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("accountid", accountId).putInt("uid", 9701).putString("email", "owner@harbour-deli.example").commit();

        // Status 1 and unsent; its single line totals 4.5, the total the first test finds on the
        // backend.
        long tendered = insert(PosandroBase.Order.CONTENT_URI, "fldDID", 9701, "fldRef", 1, "fldStatus", 1, "fldSent", 0, "fldTotal", 4.5);
        insert(PosandroBase.Line.CONTENT_URI, "fldOrderID", tendered, "fldItemID", 801, "fldItem", "Sourdough loaf", "fldQty", 1, "fldLineTotal", 4.5);
        // Status 2 and already marked sent; the first test expects this order and its line to be
        // removed locally, not uploaded.
        long voided = insert(PosandroBase.Order.CONTENT_URI, "fldDID", 9701, "fldRef", 2, "fldStatus", 2, "fldSent", 1);
        insert(PosandroBase.Line.CONTENT_URI, "fldOrderID", voided, "fldItemID", 802, "fldItem", "Olives", "fldQty", 1);
        insert(PosandroBase.Customer.CONTENT_URI, "fldName", "Jordan Deli", "fldEmail", "jordan@mail.example", "fldSent", 0);
        insert(PosandroBase.Clock.CONTENT_URI, "fldUserID", 3, "fldName", "Alex Barista", "fldIn", "2024-05-01 09:00:00",
                "fldOut", "2024-05-01 17:00:00", "fldSent", 0);
        // Each stock control is tied to its detail row by fldStockControlID: the count to a
        // Stocktake row, the return to a Return row.
        long count = insert(PosandroBase.StockControl.CONTENT_URI, "fldName", "Deli count", "fldType", 1, "fldStatus", 1, "fldSent", 0);
        insert(PosandroBase.Stocktake.CONTENT_URI, "fldStockControlID", count, "fldItemID", 801, "fldExpectedStock", 12, "fldCounted", 11, "fldDifference", -1);
        long returned = insert(PosandroBase.StockControl.CONTENT_URI, "fldName", "Deli return", "fldType", 4, "fldStatus", 1, "fldSent", 0);
        insert(PosandroBase.Return.CONTENT_URI, "fldStockControlID", returned, "fldItemID", 802, "fldStock", 30, "fldQty", 2, "fldReturnValue", 6);
        insert(PosandroBase.StockUpdater.CONTENT_URI, "fldItemID", 802, "fldQty", 1, "fldDeplete", 1, "fldDateTime", "2024-05-01 12:00:00");
        // fldSentBy holds the voided order's row id.
        insert(PosandroBase.Audit.CONTENT_URI, "fldName", "Kim Deli", "fldAction", "Void", "fldSentBy", voided, "fldAmount", 3.0);
    }

    /**
     * Same pairing as the provider test: values go in as Strings, and the new row id comes back.
     */
    private long insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    private int count(Uri uri, String selection) {
        try (Cursor c = resolver.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Returns the first object whose key, in its text form, equals value; returns null when the
     * key is absent everywhere or nothing matches.
     */
    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
