/*
 * Exercises the app's content provider through the application's ContentResolver under
 * Robolectric. The tests check three things: each public class nested in PosandroBase answers its
 * list URI on an empty database, row URIs reach only their own row for the calls the jobs make,
 * and the joined URIs pair stock rows and order lines with their items and orders. The helpers
 * insert rows from column/value pairs, count a query's rows and read a table class's static Uri
 * fields by reflection, so the tests loop over tables instead of naming each URI.
 */
package com.melterio.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosandroProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Returns the row count of a query with no projection, arguments or sort order;
     * try-with-resources closes the cursor.
     */
    private int count(Uri uri, String selection) {
        try (Cursor c = resolver.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Takes alternating column names and values, e.g. ("_id", 5, "fldItem", "Olives"), stores each
     * value as its String form, and returns the new row's id parsed from the URI that insert gives
     * back; an odd-length array throws at the last name.
     */
    private long insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    /**
     * get(null) reads the field without an instance, so the named field must be static or it
     * throws.
     */
    private static Uri uri(Class<?> table, String name) throws ReflectiveOperationException {
        return (Uri) table.getField(name).get(null);
    }

    @Test
    public void freshDatabaseAnswersEveryUri() throws ReflectiveOperationException {
        // getClasses yields the public member classes, so each one must declare CONTENT_URI or the
        // reflection throws NoSuchFieldException; the simple name labels a failing count.
        for (Class<?> table : PosandroBase.class.getClasses()) {
            assertEquals(table.getSimpleName(), 0, count(uri(table, "CONTENT_URI"), null));
        }
    }

    /** Each row URI answers the calls the jobs make on it: q(uery), u(pdate), d(elete). */
    @Test
    public void rowUrisReachTheirOwnTable() throws ReflectiveOperationException {
        // The letters choose which of the query (q), update (u) and delete (d) checks below run
        // for each table.
        Object[][] calls = {{PosandroBase.Audit.class, "u"}, {PosandroBase.Category.class, "q"}, {PosandroBase.Clock.class, "qud"},
                {PosandroBase.Customer.class, "ud"}, {PosandroBase.Item.class, "u"}, {PosandroBase.Line.class, "ud"},
                {PosandroBase.Message.class, "u"}, {PosandroBase.Offer.class, "q"}, {PosandroBase.OnlineOrder.class, "u"},
                {PosandroBase.Order.class, "qud"}, {PosandroBase.Setting.class, "u"}, {PosandroBase.StockControl.class, "qud"},
                {PosandroBase.StockUpdater.class, "d"}, {PosandroBase.User.class, "q"}};
        // The update writes _id 5 onto the row that already has _id 5, so the row stays put and
        // the later counts still hold.
        ContentValues kept = new ContentValues();
        kept.put("_id", 5);
        for (Object[] call : calls) {
            Class<?> table = (Class<?>) call[0];
            String ops = (String) call[1];
            // The row URI is CONTENT_ID_URI_BASE plus the id just inserted; the second row, _id 6,
            // is there to show that calls on the first don't spill over.
            Uri row = ContentUris.withAppendedId(uri(table, "CONTENT_ID_URI_BASE"), insert(uri(table, "CONTENT_URI"), "_id", 5));
            insert(uri(table, "CONTENT_URI"), "_id", 6);
            String name = table.getSimpleName() + " " + ops;
            if (ops.contains("q")) assertEquals(name, 1, count(row, null));
            if (ops.contains("u")) assertEquals(name, 1, resolver.update(row, kept, null, null));
            // Adding the selection _id=? bound to 5 on top of the id in the URI must still match
            // exactly one row.
            if (ops.contains("u")) assertEquals(name + " bound", 1, resolver.update(row, kept, "_id=?", new String[]{"5"}));
            if (ops.contains("d")) assertEquals(name, 1, resolver.delete(row, null, null));
            // The final list count proves the call touched only its row: "qud" leaves 1 of the 2
            // rows, "q" or "u" alone leaves both.
            assertEquals(name, ops.contains("d") ? 1 : 2, count(uri(table, "CONTENT_URI"), null));
        }
    }

    @Test
    public void joinedUrisPairRowsWithTheirItemsAndLines() {
        // Item 801 exists and item 999 never does, so each stock table gets one row that can join
        // and one that cannot.
        insert(PosandroBase.Item.CONTENT_URI, "_id", 801, "fldItem", "Olives");
        for (Uri rows : new Uri[]{PosandroBase.Stocktake.CONTENT_URI, PosandroBase.Return.CONTENT_URI, PosandroBase.StockUpdater.CONTENT_URI}) {
            insert(rows, "fldItemID", 801);
            insert(rows, "fldItemID", 999);
        }
        for (Uri joined : new Uri[]{PosandroBase.Stocktake_Items.CONTENT_URI, PosandroBase.Return_Items.CONTENT_URI, PosandroBase.StockUpdater_Items.CONTENT_URI}) {
            // With one known item and two rows per table, both the filtered and unfiltered counts
            // are 1, so the joined URI drops rows whose item is missing.
            assertEquals("a row of an unknown item is left out", 1, count(joined, "fldItem='Olives'"));
            assertEquals(1, count(joined, null));
        }

        // Order ref 1 gets two lines and ref 2 none: Order_Lines gives one row per line, and the
        // lineless order still appears once with a null fldItem.
        long withLines = insert(PosandroBase.Order.CONTENT_URI, "fldRef", 1);
        insert(PosandroBase.Order.CONTENT_URI, "fldRef", 2);
        insert(PosandroBase.Line.CONTENT_URI, "fldOrderID", withLines, "fldItem", "Olives");
        insert(PosandroBase.Line.CONTENT_URI, "fldOrderID", withLines, "fldItem", "Bread");
        assertEquals(2, count(PosandroBase.Order_Lines.CONTENT_URI, "fldRef=1"));
        assertEquals("an order with no lines is one row", 1, count(PosandroBase.Order_Lines.CONTENT_URI, "fldRef=2 AND fldItem IS NULL"));
    }
}
