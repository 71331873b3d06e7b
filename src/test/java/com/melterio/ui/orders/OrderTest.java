/*
 * Checks a closed order as the Order screen shows and changes it. setup seeds the backend and the
 * till, makes a two-line order and then writes the tendered state into its row. Each test opens
 * that row through open(tab), acts through menu items and dialogs, and asserts on the row, the
 * views, the printer output or the backend's outbox and accounts. upload runs one OrderService
 * pass until a condition holds, which moves the order from tab 1 to tab 2 or removes it after a
 * delete.
 */
package com.melterio.ui.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melterio.R;
import com.melterio.TestHost;
import com.melterio.data.PosandroBase;
import com.melterio.service.OrderService;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A closed order as a tablet opens it from Orders' closed tabs: viewed, printed, its info edited,
 * a line deleted, e-mailed once uploaded, and deleted behind the PIN and then on the backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class OrderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Row id of the order that setup makes; every test opens and checks this row.
     */
    private long order;

    @Before
    public void till() {
        TestHost.backend();
        Sale.till(app);
        // Both lines are taxed at 20%: 2.80 + 1.90 = 4.70 net, plus 0.94 tax, gives the 5.64 that
        // the tests expect.
        order = Sale.order(app, "Flat white", 20.0, 2.8, "Espresso", 20.0, 1.9);
        // as Tender leaves it after 10.00 in cash
        ContentValues tendered = new ContentValues();
        tendered.put("fldStatus", 1);
        // The cash taken is that whole 5.64 total, out of 10 tendered.
        tendered.put("fldCash", 5.64);
        tendered.put("fldTendered", 10);
        tendered.put("fldPayment", "CASH");
        tendered.put("fldLines", 2);
        app.getContentResolver().update(ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, order), tendered, null, null);
    }

    @Test
    public void viewedFromTheClosedTabAndPrinted() {
        // Tab 1 holds this order, because its fldSent is still 0.
        Order closed = open(1);

        assertEquals("5.64", text(closed, R.id.txtTotal));
        assertEquals("5.64", text(closed, R.id.txtCash));
        assertEquals("Sam Owner", text(closed, R.id.txtCreatedBy));
        // The list shows one row for each of the two lines.
        assertEquals(2, ((RecyclerView) closed.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Menu item 4 prints. ISO-8859-1 turns each byte the line-mode receipt printer got into
        // one char, so the item text can be searched.
        shadowOf(closed).clickMenuItem(4);
        assertTrue(new String(Sale.printed(Sale.RECEIPT), StandardCharsets.ISO_8859_1).contains("1 Espresso"));
    }

    @Test
    public void orderInfoEdited() {
        Order closed = open(1);

        shadowOf(closed).clickMenuItem(5);
        MaterialDialog info = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) info.findViewById(R.id.txtTable)).setText("9");
        ((EditText) info.findViewById(R.id.txtPeople)).setText("3");
        ((Spinner) info.findViewById(R.id.spnType)).setSelection(2);
        info.getActionButton(DialogAction.POSITIVE).performClick();

        // Table 4 became 9 and spinner choice 2 appended "Take away" to the info string; people is
        // now 3 and fldSent stays 0.
        assertEquals("9|||,,,,||0|1|Take away|3|0", Sale.row(app, order, "fldOrderInfo", "fldPeople", "fldSent"));
        assertEquals("9", text(closed, R.id.txtTable));
    }

    @Test
    public void aLineDeletedBehindThePin() {
        Order closed = open(1);
        RecyclerView lines = closed.findViewById(R.id.recycler);
        lines.measure(0, 0);
        // Without a measure and a layout the RecyclerView has no child views, and getChildAt(0)
        // would return null.
        lines.layout(0, 0, 600, 600);

        lines.getChildAt(0).performLongClick();
        // 1234 is the owner's PIN from Sale.till, and the dialog that follows confirms the delete.
        TestHost.pin("1234");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // 2.80 and its 0.56 tax come off the total and the cash
        assertEquals("2.28|2.28|1", Sale.row(app, order, "fldTotal", "fldCash", "fldItems"));
        assertEquals("2.28", text(closed, R.id.txtTotal));
    }

    @Test
    public void receiptEmailedOnceUploaded() {
        // Once uploaded, with fldSent at 1, the order is found on tab 2.
        upload(() -> Sale.row(app, order, "fldSent").equals("1"));
        Order closed = open(2);

        // Menu item 3 opens the receipt e-mail dialog.
        shadowOf(closed).clickMenuItem(3);
        MaterialDialog email = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.txt_email)).setText("not an address");
        email.getActionButton(DialogAction.POSITIVE).performClick();
        // An invalid address only raises a toast and leaves the dialog open, so its fields can be
        // filled again.
        assertEquals(app.getString(R.string.valid_email), ShadowToast.getTextOfLatestToast());
        ((EditText) email.findViewById(R.id.txt_name)).setText("Ann Guest");
        ((EditText) email.findViewById(R.id.txt_email)).setText("ann@guest.example");
        // Counting the outbox first lets the new message be found at index sent, whatever the
        // outbox already held.
        int sent = TestHost.backend().outbox.size();
        email.getActionButton(DialogAction.POSITIVE).performClick();
        // Sending runs in the background, so the test waits for the outbox to grow.
        TestHost.waitFor(() -> TestHost.backend().outbox.size() > sent);

        JsonObject mail = TestHost.backend().outbox.get(sent);
        assertEquals("[\"ann@guest.example\"]", mail.get("to").toString());
        // The subject carries the order's reference, 17.
        assertEquals("Receipt #17", mail.get("subject").getAsString());
        // The address is also stored as a customer row, and that row is awaited as well.
        TestHost.waitFor(() -> Sale.count(app, PosandroBase.Customer.CONTENT_URI, "fldEmail='ann@guest.example'") == 1);
    }

    @Test
    public void aRefusedReceiptEmailIsReported() {
        // an account the backend doesn't hold, so it answers with an HTTP error
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("accountid", 9999).apply();
        // The order opens from tab 1 because it was never uploaded.
        Order closed = open(1);

        shadowOf(closed).clickMenuItem(3);
        MaterialDialog email = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.txt_email)).setText("ann@guest.example");
        email.getActionButton(DialogAction.POSITIVE).performClick();
        // The send ends with the e-mail dialog closed and another dialog showing in its place, so
        // both conditions are awaited.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != email && !email.isShowing());
        // That dialog shows the HTTP status line of the refused request.
        assertEquals("404 Not Found", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void deletedBehindThePinAndThenOnTheBackend() {
        upload(() -> Sale.row(app, order, "fldSent").equals("1"));
        Order closed = open(2);

        // Menu item 2 deletes the order; after the PIN and the confirmation its status is 2 and
        // the screen finishes.
        shadowOf(closed).clickMenuItem(2);
        TestHost.pin("1234");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("2", Sale.row(app, order, "fldStatus"));
        assertTrue(closed.isFinishing());

        // The next upload pass removes the deleted row locally, and its lines with it.
        upload(() -> Sale.count(app, PosandroBase.Order.CONTENT_URI, "_id=" + order) == 0);
        assertEquals(0, Sale.count(app, PosandroBase.Line.CONTENT_URI, "fldOrderID=" + order));
        // Account 7 and device id 41 come from Sale.till and Sale.order, and no order with ref 17
        // may remain on that account.
        for (JsonElement held : TestHost.backend().account("7").getAsJsonArray("orders")) {
            assertFalse(held.getAsJsonObject().get("did").getAsInt() == 41 && held.getAsJsonObject().get("ref").getAsInt() == 17);
        }
    }

    /** One pass of the upload loop, as the service runs it on its start. */
    private static void upload(BooleanSupplier done) {
        // startCommand with flags 0 and start id 1 runs the service's start the way the system
        // would.
        ServiceController<OrderService> upload = Robolectric.buildService(OrderService.class).create().startCommand(0, 1);
        TestHost.waitFor(done);
        // Destroying the service ends the pass, so the next upload call starts a new one.
        upload.destroy();
    }

    /** Opens Orders on the closed tab (1 not yet uploaded, 2 uploaded) and taps the order. */
    private Order open(int tab) {
        Orders orders = Robolectric.buildActivity(Orders.class).setup().get();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which is
        // how the tab's fragment is found here.
        ListView list = orders.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab)
                .getView().findViewById(android.R.id.list);
        // The list fills asynchronously; a single row means the order has loaded.
        TestHost.waitFor(() -> list.getChildCount() == 1);
        // The order's row id is passed as the item id, as a real tap on that row would pass it.
        list.performItemClick(list.getChildAt(0), 0, order);
        // Robolectric only records the started intent, so it is replayed here into an Order
        // activity.
        return Robolectric.buildActivity(Order.class, shadowOf(orders).getNextStartedActivity()).setup().get();
    }

    private static String text(Order closed, int id) {
        return ((TextView) closed.findViewById(id)).getText().toString();
    }
}
