/*
 * Robolectric tests drive the Home activity as a signed-in owner and check its clock-in list, the
 * messages counter, re-activation of a lapsed subscription, the start of the upload service and
 * the PIN checks on the other screens. Each test starts from the account preferences and the two
 * users that account() writes. It opens Home through home() and reads results back through the
 * content resolver, shared preferences, toasts, dialogs and Robolectric's record of started
 * activities and services. Each PIN prompt is answered by a TestHost.pin call right after the tap
 * that raises it.
 */
package com.melterio.ui;

import static com.melterio.TestHost.pin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melterio.R;
import com.melterio.TestHost;
import com.melterio.data.PosandroBase;
import com.melterio.service.OrderService;
import com.melterio.ui.inventory.Replenishing;
import com.melterio.ui.orders.Orders;
import com.melterio.ui.setting.Settings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The test application's default preferences; the tests change Home's behaviour by editing the
     * subscription and liteVersion keys here before building it.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** What activation and a sync leave: the account, the owner as user 2 and a barista without stock access. */
    @Before
    public void account() {
        TestHost.backend();
        // The refusal message in the subscription test quotes the email stored here.
        prefs.edit().putInt("accountid", 7).putString("email", "owner@corner-cafe.example").apply();
        // User 2 matches the userid that home() puts in the intent, and PIN 1234 passes every
        // prompt below, including inventory and settings.
        insert(PosandroBase.User.CONTENT_URI, "_id", 2, "fldName", "Sam Owner", "fldPin", "1234");
        // The barista may open orders but not replenish, so PIN 4321 opens Orders and is refused
        // for inventory; insert() stores these flags as strings.
        insert(PosandroBase.User.CONTENT_URI, "_id", 3, "fldName", "Alex Barista", "fldPin", "4321",
                "fldAccessOrders", 1, "fldAccessReplenish", 0);
    }

    @Test
    public void staffClockInAndOutWithTheirOwnPin() {
        Home home = home();
        // The clock-in PIN picks the employee: 4321 resolves to user 3, the adapter shows one
        // entry, and that user's fldOut is still empty.
        shadowOf(home).clickMenuItem(R.id.home_clock_in);
        pin("4321");
        assertEquals(1, home.clockAdapter.getItemCount());
        assertEquals("", clockOut(3));

        // Idle the main looper so the RecyclerView lays out its first child before the test taps
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) home.findViewById(R.id.recycler_view_clock)).getChildAt(0).performClick();
        // Clock-out checks the PIN against the tapped employee, so the owner's valid PIN is
        // refused with a toast; only the barista's own PIN fills fldOut and removes the entry.
        pin("1234");
        assertEquals("This PIN is not this employee's", ShadowToast.getTextOfLatestToast());
        pin("4321");
        assertNotEquals("", clockOut(3));
        assertEquals(0, home.clockAdapter.getItemCount());
    }

    @Test
    public void readingTheMessagesMarksThemRead() {
        // Two unread messages, the second with an empty body; both count toward the label.
        insert(PosandroBase.Message.CONTENT_URI, "fldSubject", "Price change", "fldMessage", "Latte 3.20", "fldCreated", "2026-12-01 09:00:00", "fldRead", 0);
        insert(PosandroBase.Message.CONTENT_URI, "fldSubject", "Closed Sunday", "fldMessage", "", "fldCreated", "2026-12-02 09:00:00", "fldRead", 0);
        TextView count = home().findViewById(R.id.txt_notification);
        assertEquals("Messages: 2", count.getText().toString());

        // The counter asks for a PIN and then lists the messages in a dialog's ListView; after
        // that dialog is dismissed and the looper runs, the label shows 0.
        count.performClick();
        pin("1234");
        MaterialDialog messages = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, ((ListView) messages.getCustomView()).getAdapter().getCount());
        messages.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Messages: 0", count.getText().toString());
    }

    @Test
    public void lapsedSubscriptionStaysLapsedWhenTheBackendRefuses() {
        // A subscription of 0 leaves the re-activate button on Home, and with it no service starts
        // when Home opens.
        prefs.edit().putInt("subscription", 0).apply();
        View reActivate = home().findViewById(R.id.btn_re_activate);
        assertNull(shadowOf(app).getNextStartedService());

        // Re-activation answers asynchronously, so the test waits for the dialog. The refusal
        // leaves the button visible and the stored value at 0; it is read with a default of 1, so
        // a removed key would fail.
        reActivate.performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("No active subscription for owner@corner-cafe.example",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        assertEquals(View.VISIBLE, reActivate.getVisibility());
        assertEquals(0, prefs.getInt("subscription", 1));
    }

    @Test
    public void uploadServiceStartsForAnAccountUnlessLite() {
        // Each home() call builds a new activity. With an account set, setup starts OrderService;
        // getNextStartedService consumes that start, so the null check only sees what the second
        // Home starts once liteVersion is true.
        home();
        assertEquals(OrderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        prefs.edit().putBoolean("liteVersion", true).apply();
        home();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void areasOpenForTheOwnerOrStaffWithTheAccess() {
        Home home = home();
        // The new-order icon opens Orders with no PIN prompt and passes new_order=1; a missing
        // extra would read as the default 0.
        home.findViewById(R.id.img_new).performClick();
        Intent newOrder = shadowOf(home).getNextStartedActivity();
        assertEquals(Orders.class.getName(), newOrder.getComponent().getClassName());
        assertEquals(1, newOrder.getIntExtra("new_order", 0));

        home.findViewById(R.id.img_inventory).performClick();
        // An unknown PIN gives a toast, the barista's PIN is refused and starts nothing, and only
        // the owner's PIN opens Replenishing.
        pin("9999");
        assertEquals("User not found", ShadowToast.getTextOfLatestToast());
        pin("4321");
        assertEquals("Access denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        pin("1234");
        assertEquals(Replenishing.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.img_orders).performClick();
        // Orders needs only order access, so the barista's PIN is enough.
        pin("4321");
        assertEquals(Orders.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        shadowOf(home).clickMenuItem(R.id.home_settings);
        pin("1234");
        assertEquals(Settings.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private Home home() {
        // Starts Home as the signed-in owner, user 2, and runs it through create, start and resume
        // with setup().
        Intent signedIn = new Intent(app, Home.class).putExtra("userid", 2).putExtra("name", "Sam Owner");
        return Robolectric.buildActivity(Home.class, signedIn).setup().get();
    }

    /**
     * Reads fldOut of the user's first clock row; an empty string means clocked in but not out.
     * The result of moveToFirst is not checked, so a row must exist.
     */
    private String clockOut(long user) {
        try (Cursor c = app.getContentResolver().query(PosandroBase.Clock.CONTENT_URI, new String[]{"fldOut"}, "fldUserID=?", new String[]{String.valueOf(user)}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Takes alternating column names and values, so an odd-length array throws. Each value is
     * stored in its string form, so 1 goes in as "1".
     */
    private void insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        app.getContentResolver().insert(uri, values);
    }
}
