/*
 * Walks from Home into a fresh order, adds one item through the category drawer, redeems an offer
 * by customer and offer number through two dialogs, and then reads the stored line back. Each
 * screen is taken from the one before it through Till.next. latest() drains the main looper before
 * each dialog is fetched, so the dialog a click leads to is showing by then.
 */
package com.melterio.ui.orders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melterio.R;
import com.melterio.Till;
import com.melterio.data.PosandroBase;
import com.melterio.ui.Home;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The loyalty offer a sync brings from the backend stand-in, redeemed on a new order from Home. */
@RunWith(RobolectricTestRunner.class)
public class OfferTest {

    @Test
    public void aSyncedOfferIsRedeemedOnItsItem() {
        Home home = Till.home();
        home.findViewById(R.id.img_new).performClick();
        Orders orders = Till.next(home, Orders.class);
        NewOrder order = Till.next(orders, NewOrder.class);
        ListView drawer = order.findViewById(R.id.list_slidermenu);
        tap(drawer, 1); // Bakery, after Coffee
        tap(drawer, 1); // Croissant, after Banana bread

        // Menu item 8 opens the dialog whose customer and offer number fields are filled next.
        shadowOf(order).clickMenuItem(8);
        MaterialDialog enter = latest();
        ((EditText) enter.findViewById(R.id.txt_customer_number)).setText("401");
        ((EditText) enter.findViewById(R.id.txt_offer_number)).setText("501");
        enter.getActionButton(DialogAction.POSITIVE).performClick();
        // The first confirmation leads to a second dialog, and latest() lets it appear before its
        // positive button is pressed.
        latest().getActionButton(DialogAction.POSITIVE).performClick();

        try (Cursor line = order.getContentResolver().query(PosandroBase.Line.CONTENT_URI, new String[]{"fldItem", "fldPoints", "fldLineTotal"},
                null, null, null)) {
            // With no selection the query returns every line, and only the first row is checked.
            line.moveToFirst();
            // Joining item, points and line total into one string makes a failure show all three
            // values; after redemption the croissant line holds 100 points and a total of 0.
            assertEquals("Croissant 100 0", line.getString(0) + " " + line.getInt(1) + " " + line.getInt(2));
        }
    }

    private static void tap(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // getView builds a row to click, and performItemClick hands the listener that position and
        // the adapter's id for it.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    private static MaterialDialog latest() {
        // Dialogs shown from posted work appear only once the main looper runs, so it is drained
        // before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }
}
