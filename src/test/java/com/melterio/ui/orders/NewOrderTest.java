/*
 * Exercises NewOrder line by line. Each test opens an order the way Orders does for a new order
 * and acts through the drawer, grid, menus, keypads and dialogs. It asserts on the Line and Order
 * rows for the stored orderID and on the totals shown on screen. takeOrder sets orderID, which
 * line, lineCount and orderRow all filter on, so it must run before them; opening a second order
 * moves orderID to it. Dialog helpers idle the main looper or run pending fragment transactions
 * first, because dialogs appear asynchronously.
 */
package com.melterio.ui.orders;

import static com.melterio.TestHost.pin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melterio.R;
import com.melterio.TestHost;
import com.melterio.data.PosandroBase;
import com.melterio.zbar.SimpleScannerActivity;
import com.starmicronics.stario.StarIOPort;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Taking an order on NewOrder, started as Orders starts it for Home's new order. PINs are on, as
 * Sync leaves them for a shop with two staff: the owner (1234) may do everything, the waiter
 * (5678) nothing that needs a right.
 */
@RunWith(RobolectricTestRunner.class)
public class NewOrderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by takeOrder and read by the row helpers; the transfer test points it back at an earlier
     * order.
     */
    private long orderID;

    /**
     * Robolectric gives each test a fresh application, so the shop's data is seeded again every
     * time.
     */
    @Before
    public void seed() {
        Shop.seed(app);
    }

    /**
     * Clears the printer list that the two print tests set, so later tests see no printers.
     */
    @After
    public void unplugPrinters() {
        System.clearProperty("stario.printers");
    }

    /**
     * The figures fit a tax-inclusive price: 3.36 is 2.80 plus 20% tax of 0.56; the order row
     * stays at status 0 with that total.
     */
    @Test
    public void addItemByTappingTheDrawer() {
        NewOrder order = orderWithFlatWhite();

        assertEquals("Flat white 20.0|0.56", line("fldItem || ' ' || fldTaxValue"));
        assertEquals("3.36", text(order, R.id.txt_total));
        assertEquals("0 3.36", orderRow("fldStatus || ' ' || fldTotal"));
    }

    /**
     * On a large landscape screen the items show in a grid; category 1 lists two items and the
     * query "esp" narrows them to one.
     */
    @Test
    @Config(qualifiers = "large-land")
    public void tabletGridSearchDetailsAndTap() {
        NewOrder order = takeOrder();
        order.findViewById(R.id.ln_categories).findViewById(1).performClick();
        GridView grid = order.findViewById(R.id.grd_items);
        TestHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        SearchView search = (SearchView) ((Toolbar) order.findViewById(R.id.toolbar)).getMenu().findItem(1).getActionView();
        search.setQuery("esp", false);
        TestHost.waitFor(() -> grid.getAdapter().getCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        View espresso = grid.getChildAt(0);

        // A press held for a second, built from raw down and up events, opens the item details
        // instead of adding a line, so lineCount stays 0; a plain click then adds Espresso.
        long down = SystemClock.uptimeMillis();
        espresso.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The looper is advanced by a second between the events, so the long-press timeout has
        // passed by the time the up event arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        espresso.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment details = (DialogFragment) order.getFragmentManager().findFragmentByTag("msgDialogItem");
        assertEquals("Espresso", ((TextView) details.getView().findViewById(R.id.txt_item)).getText().toString());
        assertEquals(0, lineCount());

        espresso.performClick();
        assertEquals("Espresso", line("fldItem"));
    }

    /**
     * Scanning needs both the camera feature and the camera permission; without them menu entry 4
     * only shows a toast.
     */
    @Test
    public void scannedBarcodeAddsItsItem() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        NewOrder order = takeOrder();
        shadowOf(order).clickMenuItem(4);
        assertEquals(app.getString(R.string.lbl_camera_available), ShadowToast.getTextOfLatestToast());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(order).clickMenuItem(4);
        Intent scanner = shadowOf(order).getNextStartedActivity();
        assertEquals(SimpleScannerActivity.class.getName(), scanner.getComponent().getClassName());

        // Returning the barcode as the scanner's result adds the item with that code.
        shadowOf(order).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", "5000000000102"));
        assertEquals("Espresso", line("fldItem"));
    }

    /**
     * Menu entry 3 adds a manual line: keys 2, 0, 0 make 2, and the tax at spinner position 1 adds
     * 5%, which is 0.10, so the total is 2.10; the line has fldItemID 0.
     */
    @Test
    public void manualItem() {
        NewOrder order = takeOrder();
        shadowOf(order).clickMenuItem(3);
        View dialog = fragment(order, "OrderMItemDialog").getView();
        ((TextView) dialog.findViewById(R.id.txt_item)).setText("Gift wrap");
        press(dialog, R.id.n2, R.id.n0, R.id.n0);
        ((Spinner) dialog.findViewById(R.id.spn_taxes)).setSelection(1);
        dialog.findViewById(R.id.btn_save).performClick();

        assertEquals("0 Gift wrap 2 5.0|0.1", line("fldItemID || ' ' || fldItem || ' ' || fldLineTotal || ' ' || fldTaxValue"));
        assertEquals("2.10", text(order, R.id.txt_total));
    }

    /**
     * Raises the quantity to 2, adds the first extra, applies a 25% line discount behind the
     * owner's PIN and saves: 1.4 is 25% of 5.6, leaving a line total of 4.2.
     */
    @Test
    public void editLineQuantityExtrasAndDiscount() {
        NewOrder order = orderWithFlatWhite();
        MaterialDialog editor = editLine(order);
        editor.findViewById(R.id.btn_up).performClick();
        ListView extras = (ListView) editor.findViewById(R.id.list_extra);
        tap(extras, 0);

        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.option_discount, 0);
        pin("1234");
        View discount = fragment(order, "dialogDiscount").getView();
        discount.findViewById(R.id.btn_25).performClick();
        discount.findViewById(R.id.btn_save).performClick();
        editor.getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals("2 1|Oat milk|0.4 0.6 1.4 4.2", line("fldQty || ' ' || fldExtras || ' ' || fldExtraTotal || ' ' || fldDiscountValue || ' ' || fldLineTotal"));
        assertEquals("5.76", text(order, R.id.txt_total));
    }

    /**
     * Turning override on asks for the PIN, then an amount: keys 2, 0, 0 set the line to 2, with
     * 20% tax of 0.40 on it, and fldOverride becomes 1.
     */
    @Test
    public void overrideLinePrice() {
        NewOrder order = orderWithFlatWhite();
        MaterialDialog editor = editLine(order);
        editor.findViewById(R.id.btn_up).performClick();
        editor.findViewById(R.id.switch_override).performClick();
        pin("1234");
        View amount = fragment(order, "dialogGetAmount").getView();
        press(amount, R.id.n2, R.id.n0, R.id.n0);
        amount.findViewById(R.id.btn_save).performClick();
        editor.getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals("1 2 20.0|0.40", line("fldOverride || ' ' || fldLineTotal || ' ' || fldTaxValue"));
    }

    /**
     * With the loyaltyPoints preference at 10, redeeming 100 points on the line brings both its
     * total and the order's subtotal to zero.
     */
    @Test
    public void redeemPointsOnLine() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("loyaltyPoints", 10).apply();
        NewOrder order = orderWithFlatWhite();
        MaterialDialog editor = editLine(order);
        editor.findViewById(R.id.switch_redeem).performClick();
        MaterialDialog points = latestDialog();
        points.getInputEditText().setText("100");
        points.getActionButton(DialogAction.POSITIVE).performClick();
        editor.getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals("100 0", line("fldPoints || ' ' || fldLineTotal"));
        assertEquals("0.00", text(order, R.id.txt_sub_total));
    }

    /**
     * Two orders hold one flat white each. Moving the second's line leaves that order at status -1
     * with no items, and the first with 2 items totalling 6.72, twice 3.36.
     */
    @Test
    public void transferLineToAnotherOpenOrder() {
        orderWithFlatWhite();
        long firstOrder = orderID;
        NewOrder order = orderWithFlatWhite();
        MaterialDialog editor = editLine(order);
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.option_transfer, 0);
        MaterialDialog transfer = latestDialog();
        ((Spinner) transfer.findViewById(R.id.spn_orders)).setSelection(0);
        transfer.getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals("-1 0", orderRow("fldStatus || ' ' || fldItems"));
        // orderID is pointed back at the first order so orderRow reads it.
        orderID = firstOrder;
        assertEquals("0 2 6.72", orderRow("fldStatus || ' ' || fldItems || ' ' || fldTotal"));
    }

    /**
     * A long press asks for a PIN: 5678 gets msg_access_denied, while 1234 followed by a yes
     * deletes the line and leaves the emptied order at status -1.
     */
    @Test
    public void deleteLineNeedsTheRightAndAYes() {
        NewOrder order = orderWithFlatWhite();
        ListView lines = order.frgOrder.getListView();
        TestHost.waitFor(() -> lines.getAdapter().getCount() == 1);
        lines.getOnItemLongClickListener().onItemLongClick(lines, null, 0, lines.getAdapter().getItemId(0));
        pin("5678");
        assertEquals(app.getString(R.string.msg_access_denied), ShadowToast.getTextOfLatestToast());
        pin("1234");
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals(0, lineCount());
        assertEquals("-1 0", orderRow("fldStatus || ' ' || fldTotal"));
    }

    /**
     * An invalid contact number is refused with a message. A customer search then picks the
     * downloaded customer, whose details and id 501 go into fldOrderInfo and fldCustomerID.
     */
    @Test
    public void orderInfoWithACustomerFromTheLookup() {
        downloadedCustomer();
        NewOrder order = takeOrder();
        shadowOf(order).clickMenuItem(2);
        MaterialDialog info = latestDialog();

        ((EditText) info.findViewById(R.id.txt_contact)).setText("12ab");
        info.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(latestDialog().getContentView().getText().toString().contains(app.getString(R.string.lbl_invalid_contact_number)));
        latestDialog().dismiss();

        ((EditText) info.findViewById(R.id.txt_customer)).setText("Jo");
        info.findViewById(R.id.img_customer_search).performClick();
        RecyclerView found = (RecyclerView) latestDialog().findViewById(R.id.recycler);
        // A RecyclerView has no children to click until it is measured and laid out.
        found.measure(0, 0);
        found.layout(0, 0, 480, 800);
        found.getChildAt(0).performClick();
        ((EditText) info.findViewById(R.id.txt_table)).setText("4");
        info.getActionButton(DialogAction.POSITIVE).performClick();

        // fldOrderInfo starts with the table, 4, followed by name, contact, address fields and
        // postcode, separated by |.
        assertEquals("4|Jo Regular|07700900123|3 Mill Lane,,,,|NT1 4CD|1|1| 501", orderRow("fldOrderInfo || ' ' || fldCustomerID"));
        assertEquals("Jo Regular", text(order, R.id.txt_name));
    }

    /**
     * The waiter's PIN leaves no dialogDiscount. The owner's opens it, and 10% off the 2.80 net is
     * 0.28, making 3.08.
     */
    @Test
    public void orderDiscountNeedsTheRight() {
        NewOrder order = orderWithFlatWhite();
        shadowOf(order).clickMenuItem(6);
        pin("5678");
        assertNull(order.getFragmentManager().findFragmentByTag("dialogDiscount"));
        pin("1234");
        View discount = fragment(order, "dialogDiscount").getView();
        discount.findViewById(R.id.btn_10).performClick();
        discount.findViewById(R.id.btn_save).performClick();

        assertEquals("10 0.28 3.08", orderRow("fldDiscountPercentage || ' ' || fldDiscountValue || ' ' || fldTotal"));
        assertEquals("3.08", text(order, R.id.txt_total));
    }

    /**
     * Menu entry 5, the PIN and a yes void the order: it is stored with status 2 and the screen
     * finishes.
     */
    @Test
    public void voidOrder() {
        NewOrder order = orderWithFlatWhite();
        shadowOf(order).clickMenuItem(5);
        pin("1234");
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals("2", orderRow("fldStatus"));
        assertTrue(order.isFinishing());
    }

    /**
     * Menu entry 7 with the owner's PIN starts Split for this order, passing its id as _id.
     */
    @Test
    @Config(qualifiers = "large-land")
    public void splitBillStartsSplit() {
        NewOrder order = takeOrder();
        shadowOf(order).clickMenuItem(7);
        pin("1234");

        Intent split = shadowOf(order).getNextStartedActivity();
        assertEquals(Split.class.getName(), split.getComponent().getClassName());
        assertEquals(orderID, split.getLongExtra("_id", 0));
    }

    /**
     * With no lines, tender only shows minimum_order. After a flat white it starts Tender with the
     * order id, and a RESULT_OK carrying new_order 1 finishes NewOrder and hands that value on as
     * its own result.
     */
    @Test
    public void tenderNeedsALineAndPassesItsResultOn() {
        NewOrder order = takeOrder();
        order.findViewById(R.id.btn_tender).performClick();
        assertEquals(app.getString(R.string.minimum_order), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(order).getNextStartedActivity());

        tap(order.findViewById(R.id.list_slidermenu), 0);
        tap(order.findViewById(R.id.list_slidermenu), 1);
        TestHost.waitFor(() -> order.frgOrder.getListView().getAdapter().getCount() == 1);
        order.findViewById(R.id.btn_tender).performClick();
        Intent tender = shadowOf(order).getNextStartedActivity();
        assertEquals(Tender.class.getName(), tender.getComponent().getClassName());
        assertEquals(orderID, tender.getLongExtra("_id", 0));

        shadowOf(order).receiveResult(tender, Activity.RESULT_OK, new Intent().putExtra("new_order", 1));
        assertTrue(order.isFinishing());
        assertEquals(1, shadowOf(order).getResultIntent().getIntExtra("new_order", 0));
    }

    /**
     * The property lists the kitchen printer, then the receipt printer. Printing the one unsent
     * line from the kitchen dialog sets fldLinePrinted to 1, and the kitchen printer's bytes hold
     * "1 x Flat white".
     */
    @Test
    public void kitchenPrintSendsTheLinesToTheKitchenPrinter() {
        System.setProperty("stario.printers", Shop.KITCHEN + "," + Shop.RECEIPT);
        NewOrder order = orderWithFlatWhite();
        order.findViewById(R.id.btn_print).performClick();
        MaterialDialog kitchen = latestDialog();
        assertEquals("1", ((TextView) kitchen.findViewById(R.id.txt_1_unsent)).getText().toString());
        kitchen.findViewById(R.id.btn_print1).performClick();
        TestHost.waitFor(() -> "1".equals(line("fldLinePrinted")));

        assertTrue(new String(StarIOPort.printed(Shop.KITCHEN)).contains("1 x Flat white"));
    }

    /**
     * A long press on print, behind the PIN, prints the sales receipt; the test waits for the
     * print_success toast before reading the receipt printer's bytes.
     */
    @Test
    public void salesReceiptOnALongPress() {
        System.setProperty("stario.printers", Shop.KITCHEN + "," + Shop.RECEIPT);
        NewOrder order = orderWithFlatWhite();
        order.findViewById(R.id.btn_print).performLongClick();
        pin("1234");
        TestHost.waitFor(() -> app.getString(R.string.print_success).equals(ShadowToast.getTextOfLatestToast()));

        String receipt = new String(StarIOPort.printed(Shop.RECEIPT));
        assertTrue(receipt, receipt.contains("Flat white") && receipt.contains("3.36"));
    }

    /**
     * Offer 9 for item 101 costs 100 points. Entering customer 501 without an offer number gives
     * lbl_invalid_offer_number. With 9 added and confirmed, the line costs 100 points and 0, and
     * the order gets customer 501 and a subtotal of 0.
     */
    @Test
    public void redeemLoyaltyOffer() {
        TestHost.backend();
        // A device starts the app's providers, Picasso's among them, as the app starts.
        app.getContentResolver().acquireContentProviderClient("com.melterio.com.squareup.picasso").close();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("loyaltyPoints", 10).apply();
        downloadedCustomer();
        ContentValues offer = new ContentValues();
        offer.put("_id", 9);
        offer.put("fldItemID", "101");
        offer.put("fldTitle", "Tenth coffee free");
        offer.put("fldDescription", "A flat white on the house");
        offer.put("fldImage", "tenth.png");
        offer.put("fldStartDate", "2020-01-01 00:00:00");
        offer.put("fldEndDate", "2099-12-31 23:59:59");
        offer.put("fldPoints", 100);
        app.getContentResolver().insert(PosandroBase.Offer.CONTENT_URI, offer);
        NewOrder order = orderWithFlatWhite();

        shadowOf(order).clickMenuItem(8);
        MaterialDialog enter = latestDialog();
        ((EditText) enter.findViewById(R.id.txt_customer_number)).setText("501");
        enter.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(app.getString(R.string.lbl_invalid_offer_number), ShadowToast.getTextOfLatestToast());
        ((EditText) enter.findViewById(R.id.txt_offer_number)).setText("9");
        enter.getActionButton(DialogAction.POSITIVE).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals("100 0", line("fldPoints || ' ' || fldLineTotal"));
        assertEquals("501 0", orderRow("fldCustomerID || ' ' || fldSubTotal"));
    }

    /** A customer as the customer download (get-customers) saves one. */
    private void downloadedCustomer() {
        ContentValues customer = new ContentValues();
        // The server id 501 set here is what the order later stores as fldCustomerID.
        customer.put("fldMySqlID", 501);
        customer.put("fldName", "Jo Regular");
        customer.put("fldEmail", "jo@corner-cafe.example");
        customer.put("fldContact", "07700900123");
        customer.put("fldSent", 1);
        customer.put("fldOther", "");
        customer.put("fldNotes", "");
        customer.put("fldAddress1", "3 Mill Lane");
        for (String empty : new String[]{"fldAddress2", "fldAddress3", "fldAddress4", "fldAddress5"}) {
            customer.put(empty, "");
        }
        customer.put("fldPostcode", "NT1 4CD");
        app.getContentResolver().insert(PosandroBase.Customer.CONTENT_URI, customer);
    }

    /** The order Orders starts for Home's new order, as the order screen opens it. */
    private NewOrder takeOrder() {
        // Orders given new_order 1 starts NewOrder itself; that intent, read back here, carries
        // the new order's _id and is reused to build NewOrder.
        Orders orders = Robolectric.buildActivity(Orders.class, new Intent().putExtra("new_order", 1)).setup().get();
        Intent started = shadowOf(orders).getNextStartedActivity();
        orderID = started.getLongExtra("_id", 0);
        return Robolectric.buildActivity(NewOrder.class, started).setup().get();
    }

    /** A new order with a flat white tapped from the phone's drawer: Coffee, then its second item. */
    private NewOrder orderWithFlatWhite() {
        NewOrder order = takeOrder();
        tap(order.findViewById(R.id.list_slidermenu), 0);
        tap(order.findViewById(R.id.list_slidermenu), 1);
        return order;
    }

    private MaterialDialog editLine(NewOrder order) {
        ListView lines = order.frgOrder.getListView();
        // Waits until the single line is listed; tapping it opens the line editor as the latest
        // dialog.
        TestHost.waitFor(() -> lines.getAdapter().getCount() == 1);
        tap(lines, 0);
        return latestDialog();
    }

    private static void tap(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Passes the adapter's own row view and id, as a real tap would.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    private static void press(View keypad, int... keys) {
        for (int key : keys) {
            keypad.findViewById(key).performClick();
        }
    }

    private static MaterialDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static DialogFragment fragment(Activity activity, String tag) {
        // Running pending transactions makes a just-shown dialog fragment findable by tag; null
        // comes back if none has it.
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int lineCount() {
        // Counts every line whose fldOrderID is the current orderID.
        try (Cursor c = app.getContentResolver().query(PosandroBase.Line.CONTENT_URI, null, "fldOrderID=" + orderID, null, null)) {
            return c.getCount();
        }
    }

    /** One value (an SQL expression) of the order's first line. */
    private String line(String value) {
        // Sorting by _id makes the first line the earliest inserted; null comes back when the
        // order has no lines.
        try (Cursor c = app.getContentResolver().query(PosandroBase.Line.CONTENT_URI, new String[]{value}, "fldOrderID=" + orderID, null, "_id")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String orderRow(String value) {
        // Assumes the order row exists; the value comes back as SQLite's text form of the
        // expression.
        try (Cursor c = app.getContentResolver().query(PosandroBase.Order.CONTENT_URI, new String[]{value}, "_id=" + orderID, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
