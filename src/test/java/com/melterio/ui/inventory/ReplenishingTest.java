/*
 * Drives the inventory screens through Robolectric. Each test reaches Replenishing from Home
 * behind the owner's PIN, then acts through menus, list taps and dialog buttons. It checks the
 * outcome in the content provider's tables or in list counts. The helpers share one flow: open
 * waits out the item refresh, start confirms the stocktake-or-return prompt and returns the next
 * screen, and enter keys a quantity into a dialog and saves it. qoh, count and mysqlId read rows
 * back. fragment and enter idle the main looper before looking, so dialogs and saves posted by the
 * last click have run.
 */
package com.melterio.ui.inventory;

import static com.melterio.TestHost.pin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melterio.R;
import com.melterio.TestHost;
import com.melterio.Till;
import com.melterio.data.PosandroBase;
import com.melterio.service.OrderService;
import com.melterio.service.ServiceAPI;
import com.melterio.ui.Home;
import com.melterio.ui.orders.NewOrder;
import com.melterio.ui.orders.Orders;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Replenishing from Home's Inventory, and the stocktakes, returns and history it leads to. */
@RunWith(RobolectricTestRunner.class)
public class ReplenishingTest {
    /**
     * The helpers read and write through the application's resolver, so they see the same provider
     * rows the screens under test use.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Item 201's stock is first set to -99, so matching the API's figure after opening can only
     * come from the refresh replacing it; the first pager fragment then lists the two tracked
     * items.
     */
    @Test
    public void inventoryRefreshesItemsAndListsTrackedItems() throws IOException {
        Home home = Till.home();
        setQoh(201, -99);
        Replenishing replenishing = open(home);
        // The expected stock is asked of the API directly for account 7, the stored uid and the
        // owner login, then picked out for item 201.
        double held = ServiceAPI.getServiceAPIClient(null).getInventoryItems(7, "owner@corner-cafe.example", uid()).execute().body()
                .items.stream().filter(i -> i.id == 201).findFirst().get().qoh;
        assertEquals(held, qoh(201), 0);
        ListView tracked = list(replenishing.getSupportFragmentManager().getFragments().get(0).getView());
        TestHost.waitFor(() -> tracked.getCount() == 2);
    }

    /**
     * With no active network, a sale lowers item 201's stock by exactly one at once and leaves one
     * queued stock update, which the second pager fragment lists.
     */
    @Test
    public void anOfflineSaleDepletesTrackedStockAndQueuesTheStockUpdate() {
        Home home = Till.home();
        // A null active network is how the shadow connectivity manager reports being offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.findViewById(R.id.img_orders).performClick();
        pin("1234");
        Orders orders = Till.next(home, Orders.class);
        // Menu entry 1 on Orders opens a NewOrder; the two taps on drawer position 1 add one unit,
        // as the drop of exactly one below shows.
        shadowOf(orders).clickMenuItem(1);
        NewOrder order = Till.next(orders, NewOrder.class);
        double before = qoh(201);
        tap(order.findViewById(R.id.list_slidermenu), 1);
        tap(order.findViewById(R.id.list_slidermenu), 1);
        assertEquals(before - 1, qoh(201), 0);

        Replenishing replenishing = open(home);
        ListView updates = list(replenishing.getSupportFragmentManager().getFragments().get(1).getView());
        TestHost.waitFor(() -> updates.getCount() == 1);
    }

    /**
     * Each check here keeps the stocktake or return from opening and shows a message instead:
     * first being offline, then an unsent order, then a pending stock update.
     */
    @Test
    public void stocktakeAndReturnWaitForTheRefreshUnsentOrdersAndStockUpdates() {
        Home home = Till.home();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Going offline before opening makes menu entry 1 answer with msg_update_items instead of
        // the stocktake prompt.
        shadowOf(network).setActiveNetworkInfo(null);
        Replenishing replenishing = open(home);
        shadowOf(replenishing).clickMenuItem(1);
        MaterialDialog update = latest();
        assertEquals(app.getString(R.string.msg_update_items), update.getContentView().getText().toString());
        // The network is restored before the positive button, and once that dialog closes, entry 2
        // gets the stocktake prompt.
        shadowOf(network).setActiveNetworkInfo(online);
        update.getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.waitFor(() -> !latest().isShowing());
        shadowOf(replenishing).clickMenuItem(2);
        assertTrue(fragment(replenishing, "dialogStocktake").getDialog().isShowing());

        // An order row with fldSent 0 and fldStatus 1 makes entry 1 show the outstanding-orders
        // message; it is deleted afterward, so only the stock update below blocks entry 2.
        ContentValues order = new ContentValues();
        order.put("fldSent", 0);
        order.put("fldStatus", 1);
        Uri unsent = resolver.insert(PosandroBase.Order.CONTENT_URI, order);
        shadowOf(replenishing).clickMenuItem(1);
        assertEquals(app.getString(R.string.lbl_outstanding_orders_tracked_items), latest().getContentView().getText().toString());
        resolver.delete(unsent, null, null);

        // A queued depletion of one unit of item 201 blocks entry 2 with the same message; the
        // earlier message is dismissed first so latest() returns the new one.
        ContentValues operation = new ContentValues();
        operation.put("fldItemID", 201);
        operation.put("fldQty", 1);
        operation.put("fldDeplete", 1);
        resolver.insert(PosandroBase.StockUpdater.CONTENT_URI, operation);
        latest().dismiss();
        shadowOf(replenishing).clickMenuItem(2);
        assertEquals(app.getString(R.string.lbl_outstanding_orders_tracked_items), latest().getContentView().getText().toString());
    }

    /**
     * Counts 20 for the uncounted list's second item and 1 for its first, moves one counted line
     * back with a long press, then confirms.
     */
    @Test
    public void stocktakeCountsItemsAndSetsTheirStockOnCompletion() {
        Stocktake stocktake = start(open(Till.home()), 1, Stocktake.class);
        ListView uncounted = list(stocktake.getSupportFragmentManager().findFragmentByTag("fragmentUncounted").getView());
        ListView counted = list(stocktake.getSupportFragmentManager().findFragmentByTag("fragmentCounted").getView());
        TestHost.waitFor(() -> uncounted.getCount() == 2);

        // Position 1 gets btnClear, then 2 and 0, making 20; position 0 gets 1.
        uncounted.performItemClick(null, 1, 0);
        enter(stocktake, "replenishDialog", R.id.btnClear, R.id.n2, R.id.n0);
        uncounted.performItemClick(null, 0, 0);
        enter(stocktake, "replenishDialog", R.id.n1);
        TestHost.waitFor(() -> counted.getCount() == 2 && uncounted.getCount() == 0);
        // The confirm total of 20.0 shows the line moved back by the long press was the count of
        // 1.
        counted.getOnItemLongClickListener().onItemLongClick(counted, null, 0, 0);
        TestHost.waitFor(() -> counted.getCount() == 1 && uncounted.getCount() == 1);

        shadowOf(stocktake).clickMenuItem(1);
        Dialog confirm = fragment(stocktake, "msgDialogStocktakeConfirm").getDialog();
        assertEquals("20.0", ((TextView) confirm.findViewById(R.id.txt_total_counted_items)).getText().toString());
        confirm.findViewById(R.id.btn_confirm).performClick();
        // Confirming the message finishes the screen and writes the stock: item 201 ends at its
        // count of 20 and item 202, left uncounted, at 10.
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(stocktake.isFinishing());
        assertEquals(20, qoh(201), 0);
        assertEquals(10, qoh(202), 0);
    }

    /**
     * A return of 3 units on the stock list's second item takes exactly 3 off item 201's stock
     * once confirmed, so a stock of 10 would become 7.
     */
    @Test
    public void returnTakesReturnedQuantitiesOffTheStock() {
        Return ret = start(open(Till.home()), 2, Return.class);
        double before = qoh(201);
        // Return's list fragments sit on the platform fragment manager, unlike Stocktake's, which
        // sit on the support one.
        ListView stock = list(ret.getFragmentManager().findFragmentByTag("fragmentStock").getView());
        TestHost.waitFor(() -> stock.getCount() == 2);
        stock.performItemClick(null, 1, 0);
        enter(ret, "replenishDialog", R.id.btnClear, R.id.n3);
        ListView returns = list(ret.getFragmentManager().findFragmentByTag("fragmentReturns").getView());
        TestHost.waitFor(() -> returns.getCount() == 1 && stock.getCount() == 1);

        shadowOf(ret).clickMenuItem(1);
        fragment(ret, "msgDialogStocktakeConfirm").getDialog().findViewById(R.id.btn_confirm).performClick();
        // the list is laid out again on its cursor while the notice shows
        returns.layout(0, 0, 400, 400);
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(ret.isFinishing());
        assertEquals(before - 3, qoh(201), 0);
    }

    /**
     * Menu entry 2 on each screen, with a positive answer, deletes the record and finishes the
     * screen. Afterwards neither StockControl nor Stocktake holds a row, so the stocktake's
     * counted line went with its record.
     */
    @Test
    public void deletingAStocktakeOrAReturnRemovesItWithItsLines() {
        Replenishing replenishing = open(Till.home());
        Stocktake stocktake = start(replenishing, 1, Stocktake.class);
        ListView uncounted = list(stocktake.getSupportFragmentManager().findFragmentByTag("fragmentUncounted").getView());
        TestHost.waitFor(() -> uncounted.getCount() == 2);
        uncounted.performItemClick(null, 0, 0);
        enter(stocktake, "replenishDialog", R.id.n1);
        shadowOf(stocktake).clickMenuItem(2);
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(stocktake.isFinishing());

        // The return is started from the same Replenishing and deleted with no lines entered.
        Return ret = start(replenishing, 2, Return.class);
        shadowOf(ret).clickMenuItem(2);
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(ret.isFinishing());
        assertEquals(0, count(PosandroBase.StockControl.CONTENT_URI));
        assertEquals(0, count(PosandroBase.Stocktake.CONTENT_URI));
    }

    /**
     * Seeds three records with lines and lets OrderService upload. It then checks that tapping the
     * open record reopens it, that completed records show summaries, and that the stocktake
     * summary mails through the backend outbox.
     */
    @Test
    public void stockHistoryReopensOpenRecordsAndSummarisesAndMailsCompletedOnes() {
        Home home = Till.home();
        // The completed return is inserted already marked sent and the stocktake is not, so the
        // stocktake must gain a fldMysqlID from the upload.
        long counted = stockControl(1, "Stocktake_done", 1, 0, "2024-05-03 09:00:00");
        line(PosandroBase.Stocktake.CONTENT_URI, counted, "fldExpectedStock", 10, "fldCounted", 10, "fldDifference", 0);
        long returned = stockControl(4, "Return_done", 1, 1, "2024-05-02 09:00:00");
        line(PosandroBase.Return.CONTENT_URI, returned, "fldStock", 10, "fldQty", 2, "fldReturnValue", 1.8);
        long open = stockControl(4, "Return_open", 0, 0, "2024-05-01 09:00:00");
        // The service is started once; the test waits for the stocktake's server id, then destroys
        // the service before opening the inventory.
        ServiceController<OrderService> upload = Robolectric.buildService(OrderService.class).create().startCommand(0, 1);
        TestHost.waitFor(() -> mysqlId(counted) > 0);
        upload.destroy();

        Replenishing replenishing = open(home);
        // Page 2 holds the history; idling lets the pager create its fragment before the search
        // for StockHistory.
        replenishing.view_pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView history = list(replenishing.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof StockHistory).findFirst().get().getView());
        // The rows come newest first by created time: position 0 is the completed stocktake, 1 the
        // completed return, 2 the open return.
        TestHost.waitFor(() -> history.getCount() == 3);
        history.performItemClick(null, 2, 0);
        // Tapping the open record starts an activity with the record's row id as _id.
        assertEquals(open, shadowOf(replenishing).getNextStartedActivity().getLongExtra("_id", 0));
        history.performItemClick(null, 1, 0);
        Dialog returnSummary = fragment(replenishing, "dialogReturnSummary").getDialog();
        // 2.0 is the return line's fldQty of 2.
        assertEquals("2.0", ((TextView) returnSummary.findViewById(R.id.txt_total_return_qty)).getText().toString());
        returnSummary.findViewById(R.id.btn_cancel).performClick();

        history.performItemClick(null, 0, 0);
        Dialog summary = fragment(replenishing, "dialogStocktakeSummary").getDialog();
        // 10.0 is the stocktake line's fldCounted of 10.
        assertEquals("10.0", ((TextView) summary.findViewById(R.id.txt_total_counted_items)).getText().toString());
        summary.findViewById(R.id.btn_email).performClick();
        Dialog mail = fragment(replenishing, "dialogReplenishEmail").getDialog();
        // img_add_email adds a table row whose first child is the address field.
        mail.findViewById(R.id.img_add_email).performClick();
        TableRow row = (TableRow) ((TableLayout) mail.findViewById(R.id.tbl_emails)).getChildAt(0);
        ((TextView) row.getChildAt(0)).setText("buyer@corner-cafe.example");
        // The outbox size is taken before submit, so the new mail is found at that index even if
        // the outbox already held mail.
        int sent = TestHost.backend().outbox.size();
        mail.findViewById(R.id.btn_submit).performClick();
        TestHost.waitFor(() -> TestHost.backend().outbox.size() > sent);
        // The mail's subject is the record's fldName.
        assertEquals("Stocktake_done", TestHost.backend().outbox.get(sent).get("subject").getAsString());
        assertEquals("buyer@corner-cafe.example", TestHost.backend().outbox.get(sent).getAsJsonArray("to").get(0).getAsString());
    }

    /** Home's Inventory behind the owner's PIN, once its item refresh has finished. */
    private Replenishing open(Home home) {
        home.findViewById(R.id.img_inventory).performClick();
        pin("1234");
        Replenishing replenishing = Till.next(home, Replenishing.class);
        TestHost.waitFor(() -> !latest().isShowing());
        return replenishing;
    }

    /**
     * The row view and id come from the adapter, so the click carries what a real touch would.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Menu entry 1 (stocktake) or 2 (return), confirmed. */
    private <T extends Activity> T start(Replenishing replenishing, int entry, Class<T> screen) {
        // Both entries open the same dialogStocktake prompt; btn_yes on it leads to the screen of
        // the given class.
        shadowOf(replenishing).clickMenuItem(entry);
        fragment(replenishing, "dialogStocktake").getDialog().findViewById(R.id.btn_yes).performClick();
        return Till.next(replenishing, screen);
    }

    /**
     * Presses the keys in order on the tagged dialog, saves, then idles so the save's posted work
     * has run before the caller checks the lists.
     */
    private void enter(Activity screen, String tag, int... keys) {
        Dialog dialog = fragment(screen, tag).getDialog();
        for (int key : keys) {
            dialog.findViewById(key).performClick();
        }
        dialog.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling first commits a dialog fragment shown by the last click so it can be found by tag;
     * null comes back if no fragment has the tag.
     */
    private static DialogFragment fragment(Activity screen, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
    }

    private static MaterialDialog latest() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Each list fragment's view is its list. */
    private static ListView list(android.view.View fragmentView) {
        // Throws ClassCastException if the fragment's root view is not a ListView.
        return (ListView) fragmentView;
    }

    /** A stock control record as Stocktake or Return leaves it (sent once the upload loop has taken it). */
    private long stockControl(int type, String name, int status, int sent, String created) {
        // The created value goes into both the created and the updated date.
        ContentValues values = new ContentValues();
        values.put("fldType", type);
        values.put("fldName", name);
        values.put("fldCreatedDate", created);
        values.put("fldUpdatedDate", created);
        values.put("fldStatus", status);
        values.put("fldSent", sent);
        return ContentUris.parseId(resolver.insert(PosandroBase.StockControl.CONTENT_URI, values));
    }

    /** A stocktake or return line for item 202. */
    private void line(Uri table, long stockControl, Object... columns) {
        // Columns come as name and Number pairs and each value is stored as a double; an odd count
        // throws ArrayIndexOutOfBoundsException at the last name.
        ContentValues values = new ContentValues();
        values.put("fldStockControlID", stockControl);
        values.put("fldItemID", 202);
        for (int i = 0; i < columns.length; i += 2) {
            values.put((String) columns[i], ((Number) columns[i + 1]).doubleValue());
        }
        resolver.insert(table, values);
    }

    private long mysqlId(long stockControl) {
        // The waitFor in the history test treats a value of 0 as not uploaded yet.
        try (Cursor c = resolver.query(ContentUris.withAppendedId(PosandroBase.StockControl.CONTENT_ID_URI_BASE, stockControl), new String[]{"fldMysqlID"}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private int uid() {
        // Falls back to 0 when no uid is stored.
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("uid", 0);
    }

    private int count(Uri uri) {
        // Only _id is projected, since only the row count is used.
        try (Cursor c = resolver.query(uri, new String[]{"_id"}, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Updating through the item's id URI changes only that item's fldQOH.
     */
    private void setQoh(long item, double qoh) {
        ContentValues values = new ContentValues();
        values.put("fldQOH", qoh);
        resolver.update(ContentUris.withAppendedId(PosandroBase.Item.CONTENT_ID_URI_BASE, item), values, null, null);
    }

    private double qoh(long item) {
        // Assumes the item exists; on an empty cursor getDouble would throw.
        try (Cursor c = resolver.query(ContentUris.withAppendedId(PosandroBase.Item.CONTENT_ID_URI_BASE, item), new String[]{"fldQOH"}, null, null, null)) {
            c.moveToFirst();
            return c.getDouble(0);
        }
    }
}
