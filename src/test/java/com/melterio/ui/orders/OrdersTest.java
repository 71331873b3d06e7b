/*
 * Drives the orders list that Home opens and checks what it starts or writes. Each test seeds the
 * shop, inserts open or closed order rows straight through the content resolver, and builds Home
 * or Orders around them. It then taps, long-presses, picks menu items and enters PINs, and asserts
 * on the intent Orders starts, on toasts, or on columns read back with order(). PIN 1234 passes
 * the void check and 5678 is refused, while 5678 still starts a new order as employee 3.
 */
package com.melterio.ui.orders;

import static com.melterio.TestHost.pin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melterio.R;
import com.melterio.TestHost;
import com.melterio.data.PosandroBase;
import com.melterio.ui.Home;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The orders list as Home opens it: a new order at once, the open-order grid, bulk void and the
 * closed-order tabs. PINs are on, as Sync leaves them for a shop with two staff.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void seed() {
        // Shop.seed runs before every test, so each test starts from the same data.
        Shop.seed(app);
    }

    @Test
    public void newOrderFromHome() {
        // Home gets user 2 as the signed-in user through its intent extras.
        Home home = Robolectric.buildActivity(Home.class, new Intent().putExtra("userid", 2).putExtra("name", "Sam Owner")).setup().get();
        home.findViewById(R.id.img_new).performClick();
        // The intent Home started is replayed, so Orders runs with its extras, and with them it
        // starts a new order at once.
        Orders orders = Robolectric.buildActivity(Orders.class, shadowOf(home).getNextStartedActivity()).setup().get();

        Intent started = shadowOf(orders).getNextStartedActivity();
        assertEquals(NewOrder.class.getName(), started.getComponent().getClassName());
        // The || expression joins five columns in one projection: status -1, ref 1, display
        // reference 1, creator 2 from Home's extras, and device 31.
        assertEquals("-1 1 1 2 31", order(started.getLongExtra("_id", 0), "fldStatus || ' ' || fldRef || ' ' || fldDisplayReference || ' ' || fldCreatedBy || ' ' || fldDID"));
        // After that order the oid_suffix preference holds 2.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("oid_suffix", 0));
    }

    @Test
    public void newOrderPinNamesTheEmployee() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("new_order_pin", true).apply();
        // With new_order set to 1 and new_order_pin on, Orders asks for a PIN before it starts the
        // order.
        Orders orders = Robolectric.buildActivity(Orders.class, new Intent().putExtra("new_order", 1)).setup().get();
        pin("0000");
        assertEquals(app.getString(R.string.msg_user_not_found), ShadowToast.getTextOfLatestToast());
        // An unknown PIN only raises a toast and starts nothing, so another PIN can still be
        // entered.
        assertNull(shadowOf(orders).getNextStartedActivity());

        pin("5678");
        Intent started = shadowOf(orders).getNextStartedActivity();
        // The new order's creator is 3, the employee whose PIN is 5678.
        assertEquals("3", order(started.getLongExtra("_id", 0), "fldCreatedBy"));
    }

    @Test
    public void openOrderFromHomesOrdersGrid() {
        long open = openOrder(5);
        Home home = Robolectric.buildActivity(Home.class, new Intent().putExtra("userid", 2).putExtra("name", "Sam Owner")).setup().get();
        home.findViewById(R.id.img_orders).performClick();
        // The orders button asks for a PIN before Orders is started.
        pin("1234");
        Orders orders = Robolectric.buildActivity(Orders.class, shadowOf(home).getNextStartedActivity()).setup().get();

        GridView grid = orders.findViewById(R.id.grid_data);
        // The grid loads asynchronously, and its one item is the open order.
        TestHost.waitFor(() -> grid.getAdapter().getCount() == 1);
        // The row view comes from the adapter, and the order's id is passed as the item id.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, open);

        Intent started = shadowOf(orders).getNextStartedActivity();
        assertEquals(NewOrder.class.getName(), started.getComponent().getClassName());
        assertEquals(open, started.getLongExtra("_id", 0));
        // The display reference extra is the 5 the order was made with.
        assertEquals(5, started.getLongExtra("fldDisplayReference", 0));
        assertTrue(started.getBooleanExtra("openOrder", false));
    }

    @Test
    public void bulkVoidNeedsTheVoidRight() {
        long first = openOrder(5);
        long second = openOrder(6);
        Orders orders = Robolectric.buildActivity(Orders.class).setup().get();
        GridView grid = orders.findViewById(R.id.grid_data);
        TestHost.waitFor(() -> grid.getAdapter().getCount() == 2);
        AdapterView.OnItemLongClickListener longPress = grid.getOnItemLongClickListener();
        // The long presses select both orders; the listener is called directly with each row and
        // its id.
        longPress.onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, first);
        longPress.onItemLongClick(grid, grid.getAdapter().getView(1, null, grid), 1, second);

        // Menu item 2 asks to void the selection, and its confirmation leads to the PIN.
        shadowOf(orders).clickMenuItem(2);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        pin("5678");
        // PIN 5678 lacks the void right, so access is denied and the PIN is asked for again.
        assertEquals(app.getString(R.string.msg_access_denied), ShadowToast.getTextOfLatestToast());
        // The owner's PIN passes the check, and both orders get status 2.
        pin("1234");

        assertEquals("2", order(first, "fldStatus"));
        assertEquals("2", order(second, "fldStatus"));
    }

    @Test
    public void selectAllVoidsOnlyTheOrdersShown() {
        long shown = openOrder(5);
        // The order with ref 0 is not listed, so the grid count stays at 1.
        long hidden = openOrder(0);
        Orders orders = Robolectric.buildActivity(Orders.class).setup().get();
        GridView grid = orders.findViewById(R.id.grid_data);
        TestHost.waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, shown);

        // Menu item 3 selects all and item 2 voids; only the listed order is voided, and the other
        // keeps status 0.
        shadowOf(orders).clickMenuItem(3);
        shadowOf(orders).clickMenuItem(2);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        pin("1234");

        assertEquals("2", order(shown, "fldStatus"));
        assertEquals("0", order(hidden, "fldStatus"));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void closedOrderTabsSplitBySentAndOpenTheClosedOrder() {
        // One closed order is still unsent, and the two below are sent.
        long notSent = closedOrder(0);
        closedOrder(1);
        closedOrder(1);
        Orders orders = Robolectric.buildActivity(Orders.class).setup().get();
        ViewPager pager = orders.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The pager has three pages, and the second one is titled "Not sent".
        assertEquals("Not sent", pager.getAdapter().getPageTitle(1));

        ListView unsent = closedList(orders, 1);
        ListView sent = closedList(orders, 2);
        // Both lists load asynchronously: the unsent tab holds the fldSent 0 order and the sent
        // tab holds the two others.
        TestHost.waitFor(() -> unsent.getAdapter().getCount() == 1 && sent.getAdapter().getCount() == 2);
        // Tapping the unsent order starts Order with that order's id.
        unsent.performItemClick(unsent.getAdapter().getView(0, null, unsent), 0, notSent);

        Intent started = shadowOf(orders).getNextStartedActivity();
        assertEquals(Order.class.getName(), started.getComponent().getClassName());
        assertEquals(notSent, started.getLongExtra("_id", 0));
    }

    /** An order another session left open: table 4, one item, on this device. */
    private long openOrder(long ref) {
        ContentValues values = new ContentValues();
        values.put("fldOrderInfo", "4|||,,,,||0|1|");
        values.put("fldCreatedDate", "2026-12-17 12:00:00");
        values.put("fldUpdatedDate", "2026-12-17 12:00:00");
        // Status 0 makes it an open order; one made with ref 0 is left out of the grid.
        values.put("fldStatus", 0);
        values.put("fldDID", 31);
        values.put("fldRef", ref);
        values.put("fldDisplayReference", ref);
        values.put("fldItems", 1);
        values.put("fldTotal", 3.36);
        // The insert returns the new row's URI, and its last path segment is the id.
        return Long.parseLong(app.getContentResolver().insert(PosandroBase.Order.CONTENT_URI, values).getLastPathSegment());
    }

    /** A tendered order, uploaded (sent 1) or not yet (sent 0). */
    private long closedOrder(int sent) {
        ContentValues values = new ContentValues();
        values.put("fldOrderInfo", "0|||,,,,||0|1|");
        values.put("fldUpdatedDate", "2026-12-17 12:30:00");
        // Status 1 marks it closed, and fldSent picks the tab: 0 for "Not sent", 1 for the sent
        // tab.
        values.put("fldStatus", 1);
        values.put("fldSent", sent);
        values.put("fldDID", 31);
        values.put("fldRef", 7);
        values.put("fldDisplayReference", 7);
        values.put("fldTotal", 3.36);
        return Long.parseLong(app.getContentResolver().insert(PosandroBase.Order.CONTENT_URI, values).getLastPathSegment());
    }

    /** The list of the pager's tab at position, under the tag FragmentPagerAdapter gives it. */
    private static ListView closedList(Orders orders, int position) {
        Fragment tab = orders.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        return tab.getView().findViewById(android.R.id.list);
    }

    private static MaterialDialog latestDialog() {
        // Dialogs appear only once the main looper runs, so it is drained first.
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private String order(long id, String value) {
        // value may be an SQL expression as well as a column name; the first row's first column is
        // returned as text.
        try (Cursor c = app.getContentResolver().query(PosandroBase.Order.CONTENT_URI, new String[]{value}, "_id=" + id, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
