/*
 * Robolectric tests for the Sync screen, reached from Home's sync menu item with the owner's PIN
 * after activate() runs a full Register activation. They drive the generate action and the menu
 * through MaterialDialogs, wait on the asynchronous backend replies with TestHost.waitFor, and
 * then check the shared preferences, content-provider tables and Sync labels that the sync leaves.
 * The helpers share the Home, preferences and resolver that each activate() run sets.
 */
package com.melterio.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melterio.R;
import com.melterio.TestHost;
import com.melterio.Till;
import com.melterio.data.PosandroBase;
import com.melterio.models.Line;
import com.melterio.models.Order;
import com.melterio.service.ServiceAPI;
import com.melterio.ui.welcome.Register;
import com.squareup.picasso.PicassoProvider;
import java.io.IOException;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sync, opened from Home's toolbar with the owner's PIN, on a device just activated. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private Home home;
    private SharedPreferences prefs;
    private ContentResolver db;

    /** A device just activated (Register), with the owner on Home: no outlet yet. */
    @Before
    public void activate() {
        TestHost.backend();
        // Activation goes through the Register screen end to end and waits for it to finish, so
        // the values it stores, such as the uid and email read later, are in place before Home
        // opens.
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        ((TextView) register.findViewById(R.id.txt_account_email)).setText("owner@corner-cafe.example");
        ((TextView) register.findViewById(R.id.txt_password)).setText("espresso");
        register.findViewById(R.id.btn_activate).performClick();
        TestHost.waitFor(register::isFinishing);
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Home gets only the userid extra, 2, with no name.
        home = Robolectric.buildActivity(Home.class, new Intent().putExtra("userid", 2)).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(home);
        db = home.getContentResolver();
    }

    /**
     * Taps sync, answers the PIN prompt with the owner's PIN and returns the Sync activity that
     * Till.next finds Home started.
     */
    private Sync sync() {
        shadowOf(home).clickMenuItem(R.id.home_sync);
        TestHost.pin("1234");
        return Till.next(home, Sync.class);
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * True only when the latest dialog has content text equal to the message; the null check lets
     * waitFor keep polling while a dialog without content text, such as the outlet picker, is
     * showing.
     */
    private static boolean says(String message) {
        return dialog().getContentView() != null && message.equals(dialog().getContentView().getText().toString());
    }

    private int count(Uri table) {
        // Counts every row of the table; the cursor is closed by try-with-resources.
        try (Cursor rows = db.query(table, null, null, null, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void manualSyncAssignsTheOutletThenFillsTheTill() {
        Sync sync = sync();
        // Generate first shows an outlet picker, which the test waits for. A positive tap with no
        // device name is refused with a toast and the dialog stays open.
        sync.findViewById(R.id.action_generate).performClick();
        TestHost.waitFor(() -> dialog().findViewById(R.id.spn_outlet) != null);
        MaterialDialog outlet = dialog();
        outlet.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(sync.getString(R.string.lbl_invalid_name_name), ShadowToast.getTextOfLatestToast());

        ((EditText) outlet.findViewById(R.id.txt_device_name)).setText("Till 1");
        outlet.getActionButton(DialogAction.POSITIVE).performClick();
        // Once a name is given the sync runs; waitFor polls the success message and the category
        // count together.
        TestHost.waitFor(() -> says(sync.getString(R.string.lbl_sync_success)) && count(PosandroBase.Category.CONTENT_URI) == 2);

        // The outlet spinner is left at its first entry, which gives outlet 11. The reporting
        // categories are stored joined by a semicolon, and the outlet's name shows on the screen.
        assertEquals(11, prefs.getInt("outletID", 0));
        assertEquals("Till 1", prefs.getString("registerName", ""));
        assertEquals("Food;Drink", prefs.getString("reportingCategories", ""));
        assertEquals("Corner Cafe High Street", ((TextView) sync.findViewById(R.id.txt_outlet)).getText().toString());
        assertEquals(4, count(PosandroBase.Item.CONTENT_URI));
        // The sync writes the staff too, so the barista exists as user 3.
        try (Cursor staff = db.query(PosandroBase.User.CONTENT_URI, new String[]{"fldName"}, "_id=3", null, null)) {
            staff.moveToFirst();
            assertEquals("Alex Barista", staff.getString(0));
        }
        // The one setting row takes the receipt header, the first address line and a tax rate of
        // 20.
        try (Cursor settings = db.query(PosandroBase.Setting.CONTENT_URI, new String[]{"fldHeader", "fldAddress1", "fldTax1"}, null, null, null)) {
            settings.moveToFirst();
            assertEquals("Corner Cafe", settings.getString(0));
            assertEquals("12 High Street", settings.getString(1));
            assertEquals(20, settings.getDouble(2), 0);
        }
    }

    @Test
    public void aTokenTheBackendRefusesWritesNothing() {
        // A stale token makes the backend answer 401. The error shows in a dialog, and neither the
        // items nor the outlet id are stored.
        prefs.edit().putString("accessToken", "stale").apply();
        Sync sync = sync();
        sync.findViewById(R.id.action_generate).performClick();
        TestHost.waitFor(() -> dialog().getContentView() != null && dialog().getContentView().getText().toString().startsWith("401"));
        assertEquals(0, count(PosandroBase.Item.CONTENT_URI));
        assertEquals(0, prefs.getInt("outletID", 0));
    }

    @Test
    public void closedOrdersReplaceTheTillsOrders() throws IOException {
        Order order = new Order();
        // The uid from activation is both the device and the completing device of the order, so
        // the backend holds one closed order for this till.
        order.did = order.completedDID = prefs.getInt("uid", 0);
        order.ref = 1;
        order.status = 1;
        order.total = 4.7;
        Line line = new Line();
        line.item = "Flat white";
        line.qty = 1;
        order.orderedLines = List.of(line);
        // Account 7, the stored email and a fixed time zone; execute() runs the upload
        // synchronously on the test thread before Sync opens.
        ServiceAPI.getServiceAPIClient(null).orderSynchronisation(7, prefs.getString("email", ""), "Europe/London", List.of(order)).execute();

        Sync sync = sync();
        // Menu item 1 asks to replace the till's orders. The looper runs so the confirm dialog
        // shows, and confirming starts the download the test waits for.
        shadowOf(sync).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.waitFor(() -> says("1 orders downloaded."));
        // The one downloaded order leaves one row carrying the order's total and its line's item,
        // and the orders label reads 1.
        try (Cursor orders = db.query(PosandroBase.Order_Lines.CONTENT_URI, new String[]{"fldTotal", "fldItem"}, null, null, null)) {
            assertEquals(1, orders.getCount());
            orders.moveToFirst();
            assertEquals(4.7, orders.getDouble(0), 0);
            assertEquals("Flat white", orders.getString(1));
        }
        assertEquals("1", ((TextView) sync.findViewById(R.id.txt_orders)).getText().toString());
    }
}
