/*
 * Drives the Split screen under Robolectric. Each test opens NewOrder on one order of three lines,
 * enters the PIN to reach Split, adds bills from the menu, ticks lines and assigns them through a
 * chooser. Bills are child order rows found by fldParentID and read back in _id order. Results are
 * checked in the content provider through Sale's row and count helpers. The screen controller is
 * kept in a field so a test can pause and resume Split after coming back from Tender.
 */
package com.melterio.ui.orders;

import static com.melterio.ui.orders.Sale.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.Menu;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melterio.R;
import com.melterio.TestHost;
import com.melterio.data.PosandroBase;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Split as NewOrder opens it on a tablet, behind the PIN: bills made, lines assigned and
 * dissociated, a bill tendered from the parent's lines, a bill deleted, the split receipt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class SplitTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private long order;
    /**
     * Set by split(), so a test can cycle the activity's lifecycle to make it reload.
     */
    private ActivityController<Split> screen;

    @Before
    public void till() {
        Sale.till(app);
        // taxes 0.56 and 0.38 at 20%, 0.15 at 5%
        order = Sale.order(app, "Flat white", 20.0, 2.8, "Espresso", 20.0, 1.9, "Juice", 5.0, 3.0);
    }

    @Test
    public void aTenderedBillTakesItsLinesAndLeavesTheParentsTaxesRight() {
        Split split = split();
        // Each Menu.FIRST click adds one empty bill, hence the count text "2 bills".
        shadowOf(split).clickMenuItem(Menu.FIRST);
        shadowOf(split).clickMenuItem(Menu.FIRST);
        assertEquals("2 bills", ((TextView) split.findViewById(R.id.txt_bill_count)).getText().toString());
        assign(split, 0, "Flat white", "Juice");
        assign(split, 1, "Espresso");
        long bill = bill(0);
        // Bill 0 holds Flat white and Juice: tax 0.56 + 0.15 = 0.71 and total 2.80 + 3.00 + 0.71 =
        // 6.51, with the 20% and 5% parts in fldTax1 and fldTax2.
        assertEquals("6.51|0.71|0.56|0.15", Sale.row(app, bill, "fldTotal", "fldTax", "fldTax1", "fldTax2"));

        ListView bills = split.findViewById(R.id.list_payments);
        // Clicking an unpaid bill starts Tender for that bill rather than for the parent order.
        bills.performItemClick(bills.getChildAt(0), 0, bill);
        Intent tendering = shadowOf(split).getNextStartedActivity();
        Tender tender = Robolectric.buildActivity(Tender.class, tendering).setup().get();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        tender.findViewById(R.id.img_cash).performClick();
        // idle lets the amount keypad fragment show before it is looked up by tag.
        idle();
        ((DialogFragment) tender.getFragmentManager().findFragmentByTag("dialogAmount")).getDialog().findViewById(R.id.btn_10).performClick();
        tender.findViewById(R.id.btn_done).performClick();
        idle();

        // Paying 10 in cash records only the 6.51 due as fldCash; status 1 marks the bill paid,
        // and it counts its two lines.
        assertEquals("1|6.51|2", Sale.row(app, bill, "fldStatus", "fldCash", "fldLines"));
        // The two lines now belong to the bill's own order id.
        assertEquals(2, Sale.count(app, PosandroBase.Line.CONTENT_URI, "fldOrderID=" + bill));
        // The parent keeps only the Espresso: 1.90 + 0.38 = 2.28, all of its tax at 20% and none
        // in the 5% slot.
        assertEquals("2.28|0.38|0.38|0", Sale.row(app, order, "fldTotal", "fldTax", "fldTax1", "fldTax2"));

        // Done, back on the split: the paid bill opens as a closed order
        shadowOf(split).receiveResult(tendering, Activity.RESULT_OK, null);
        // Pausing and resuming makes Split refresh its bill list before the paid bill is clicked
        // again.
        screen.pause().resume();
        bills.performItemClick(bills.getChildAt(0), 0, bill);
        // A paid bill opens Order for that bill id, not Tender.
        Intent closed = shadowOf(split).getNextStartedActivity();
        assertEquals(Order.class.getName(), closed.getComponent().getClassName());
        assertEquals(bill, closed.getLongExtra("_id", 0));
    }

    @Test
    public void linesDissociatedABillDeletedAndTheSplitReceiptPrinted() {
        // the receipt printer chosen in Settings is a network one, which prints rasters
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ip4", Sale.PASS).apply();
        Split split = split();
        shadowOf(split).clickMenuItem(Menu.FIRST);
        shadowOf(split).clickMenuItem(Menu.FIRST);
        assign(split, 0, "Flat white", "Juice");
        // These are the lines just assigned to bill 0, so dissociating frees both of them.
        lines(split, "Flat white", "Juice");
        split.findViewById(R.id.img_dissociate).performClick();
        // No line keeps a bill id, and bill 0's total drops back to 0.
        assertEquals(0, Sale.count(app, PosandroBase.Line.CONTENT_URI, "fldBillID>0"));
        assertEquals("0", Sale.row(app, bill(0), "fldTotal"));

        ListView bills = split.findViewById(R.id.list_payments);
        long second = bill(1);
        // A long click on the second bill asks for confirmation, and POSITIVE deletes its order
        // row.
        bills.getOnItemLongClickListener().onItemLongClick(bills, bills.getChildAt(1), 1, second);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0, Sale.count(app, PosandroBase.Order.CONTENT_URI, "_id=" + second));
        assertEquals("1 bill", ((TextView) split.findViewById(R.id.txt_bill_count)).getText().toString());

        // Menu.FIRST + 1 prints the split receipt to the printer set in "ip4".
        shadowOf(split).clickMenuItem(Menu.FIRST + 1);
        // a raster document: ESC * r A
        assertEquals(0x1b, Sale.printed(Sale.PASS)[0]);
    }

    /**
     * Opens NewOrder for the seeded order with display reference 17, picks menu item 7, enters the
     * owner's PIN, then builds Split from the intent NewOrder started. It returns only once all
     * three lines are drawn, because the tests click rows by child index.
     */
    private Split split() {
        NewOrder newOrder = Robolectric.buildActivity(NewOrder.class, new Intent(app, NewOrder.class)
                .putExtra(BaseColumns._ID, order).putExtra("fldDisplayReference", 17L)).setup().get();
        shadowOf(newOrder).clickMenuItem(7);
        TestHost.pin("1234");
        screen = Robolectric.buildActivity(Split.class, shadowOf(newOrder).getNextStartedActivity()).setup();
        TestHost.waitFor(() -> ((ListView) screen.get().findViewById(R.id.list_order)).getChildCount() == 3);
        return screen.get();
    }

    /** Ticks these lines in the order list. */
    private static void lines(Split split, String... items) {
        ListView lines = split.findViewById(R.id.list_order);
        for (String item : items) {
            // Every row is scanned for each name, so a name that matches several rows ticks all of
            // them and one that matches none ticks nothing. Child index i equals position i only
            // while the list starts at its first row.
            for (int i = 0; i < lines.getCount(); i++) {
                Cursor line = (Cursor) lines.getItemAtPosition(i);
                if (item.equals(line.getString(line.getColumnIndexOrThrow("fldItem")))) {
                    lines.performItemClick(lines.getChildAt(i), i, lines.getItemIdAtPosition(i));
                }
            }
        }
    }

    /** Ticks the lines and assigns them to the bill at this position in the bill chooser. */
    private static void assign(Split split, int bill, String... items) {
        lines(split, items);
        split.findViewById(R.id.img_assign).performClick();
        idle();
        CursorAdapter lines = (CursorAdapter) ((ListView) split.findViewById(R.id.list_order)).getAdapter();
        // The current cursor is kept so the wait below can tell when the list has reloaded.
        Cursor before = lines.getCursor();
        // Sale.choose picks the bill by its position in the chooser dialog.
        Sale.choose(bill);
        // the lines reload, regrouped by bill, and are drawn again on the next frame
        TestHost.waitFor(() -> lines.getCursor() != before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private long bill(int position) {
        // Bills are the orders whose parent is the seeded order, and sorting by _id makes position
        // 0 the first bill added. A position past the last bill leaves the cursor off its rows, so
        // getLong fails.
        Cursor c = app.getContentResolver().query(PosandroBase.Order.CONTENT_URI, new String[]{"_id"}, "fldParentID=" + order, null, "_id");
        c.moveToPosition(position);
        long id = c.getLong(0);
        c.close();
        return id;
    }
}
