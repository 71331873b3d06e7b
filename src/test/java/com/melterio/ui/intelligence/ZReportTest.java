/*
 * Tests for the Z report tab of Intelligence: they insert finished orders straight into the Order
 * table, open the tab through Home with the owner's PIN, and check its totals, the employee and
 * date filters, the counted-cash entry, printing, e-mail and clearing the day. The tests share the
 * home and till set by activate() before each one. Actions go through tap(), and dialogs and
 * toasts are read back through Robolectric's shadows. Printed bytes come from StarIOPort.printed,
 * and sent mail from the outbox of TestHost.backend().
 */
package com.melterio.ui.intelligence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.melterio.R;
import com.melterio.TestHost;
import com.melterio.Till;
import com.melterio.data.PosandroBase;
import com.melterio.ui.Home;
import com.melterio.utils.Shared;
import com.starmicronics.stario.StarIOPort;
import java.util.List;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Z report of a day of orders, opened from Home's Intelligence icon. */
@RunWith(RobolectricTestRunner.class)
public class ZReportTest {
    private final ContentResolver db = RuntimeEnvironment.getApplication().getContentResolver();
    private Home home;
    private int till;
    /** Within the outlet's day, which runs from 07:00 to 23:00 the next day. */
    private final DateTime noon = new DateTime().withTime(12, 0, 0, 0);

    @Before
    public void activate() {
        home = Till.home();
        // The uid preference is the till id that order() stamps on every row.
        till = PreferenceManager.getDefaultSharedPreferences(home).getInt("uid", 0);
    }

    /** A finished order as Tender leaves it: completed on this till by the user, sent unless said. */
    private void order(DateTime when, double cash, double card, int by, boolean sent) {
        ContentValues o = new ContentValues();
        o.put("fldStatus", 1);
        o.put("fldCompletedDID", till);
        o.put("fldCompletedBy", by);
        o.put("fldItems", 2);
        o.put("fldCash", cash);
        o.put("fldCard", card);
        o.put("fldTotal", cash + card);
        o.put("fldSent", sent ? 1 : 0);
        o.put("fldUpdatedDate", Shared.fmt.print(when));
        db.insert(PosandroBase.Order.CONTENT_URI, o);
    }

    /**
     * Opens Intelligence with the owner's PIN and returns the Z report fragment's view, or fails
     * the test if there is no such tab.
     */
    private View report() {
        home.findViewById(R.id.img_intelligence).performClick();
        TestHost.pin("1234");
        Intelligence bi = Till.next(home, Intelligence.class);
        for (Fragment f : bi.getSupportFragmentManager().getFragments()) {
            if (f instanceof ZReport) return f.getView();
        }
        throw new AssertionError("no Z report tab");
    }

    private static String text(View z, int id) {
        return ((TextView) z.findViewById(id)).getText().toString();
    }

    /** The actions debounce taps until the main looper has run, as between a user's taps. */
    private static void tap(View z, int action) {
        z.findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void daysTotalsByDateAndEmployee() {
        // Today gets three orders worth 15, 4 and 6, the first two by user 2 and the third by user
        // 5; two more fall three days back.
        order(noon, 10, 5, 2, true);
        order(noon, 4, 0, 2, true);
        order(noon, 0, 6, 5, true);
        order(noon.minusDays(3), 8, 0, 2, true);
        order(noon.minusDays(3), 0, 6, 5, true);
        // the tax added on top of the owner's lines: 3.45 at 20% and 18.00 at 5%
        ContentValues taxes = new ContentValues();
        taxes.put("fldTax1", 0.69);
        taxes.put("fldGrossTax1", 3.45);
        taxes.put("fldTax2", 0.9);
        taxes.put("fldGrossTax2", 18);
        // Only user 2's rows get tax, each the same amounts. Today's tax 1 is therefore 0.69
        // twice, 1.38, and tax 2 is 0.9 twice, 1.80.
        db.update(PosandroBase.Order.CONTENT_URI, taxes, "fldCompletedBy=2", null);
        View z = report();
        // Only today counts: 3 orders, cash 10 + 4 = 14.00 and total 15 + 4 + 6 = 25.00.
        assertEquals("3", text(z, R.id.txt_transactions));
        assertEquals("14.00", text(z, R.id.txt_cash));
        assertEquals("25.00", text(z, R.id.txt_total));
        assertEquals("1.38", text(z, R.id.txt_tax1));
        assertEquals("1.80", text(z, R.id.txt_tax2));

        Spinner employees = (Spinner) z.findViewById(R.id.spn_employee);
        assertEquals("Sam Owner", employees.getItemAtPosition(1));
        // Selecting the owner limits the day to their two orders, 15 + 4 = 19.00.
        employees.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", text(z, R.id.txt_transactions));
        assertEquals("19.00", text(z, R.id.txt_total));

        tap(z, R.id.txt_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DateTime day = noon.minusDays(3);
        // DatePickerDialog months start at 0, hence the minus one. With the owner still selected,
        // three days back leaves the single 8.00 order.
        picker.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(z, R.id.txt_transactions));
        assertEquals("8.00", text(z, R.id.txt_total));
    }

    @Test
    public void aBlankActualKeepsTheDaysFigure() {
        order(noon, 5.64, 0, 2, true);
        View z = report();
        tap(z, R.id.action_actual);
        ((EditText) dialog().findViewById(R.id.txt_cash)).setText("");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("5.64", text(z, R.id.txt_cash));
        assertEquals("5.64", text(z, R.id.txt_total));
    }

    @Test
    public void printReachesThePrinter() {
        // The same port name goes into the stario.printers property and the ip4 preference; what
        // reached that port is read back after printing.
        System.setProperty("stario.printers", "BT:Z-report");
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString("ip4", "BT:Z-report").apply();
        order(noon, 10, 5, 2, true);
        View z = report();
        tap(z, R.id.action_print);
        // A dialog shows while printing runs, and its closing marks the end of the job. The regex
        // expects space-padded labels and CRLF line ends.
        Dialog printing = ShadowDialog.getLatestDialog();
        TestHost.waitFor(() -> !printing.isShowing());
        String printed = new String(StarIOPort.printed("BT:Z-report"));
        assertTrue(printed, printed.matches("(?s).*No of orders +1\r\n.*Cash +10\\.00\r\n.*Total +15\\.00\r\n.*"));
    }

    @Test
    public void emailCarriesTheCountedActuals() {
        order(noon, 10, 5, 2, true);
        View z = report();
        tap(z, R.id.action_actual);
        ((EditText) dialog().findViewById(R.id.txt_cash)).setText("9.50");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("10.00 / 9.50", text(z, R.id.txt_cash));

        List<JsonObject> outbox = TestHost.backend().outbox;
        // The outbox size is taken first so that the mail checked is the one this test sends.
        int sent = outbox.size();
        tap(z, R.id.action_email);
        ((EditText) dialog().findViewById(R.id.txt_email)).setText("manager");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(home.getString(R.string.valid_email), ShadowToast.getTextOfLatestToast());
        tap(z, R.id.action_email);
        ((EditText) dialog().findViewById(R.id.txt_email)).setText("manager@corner-cafe.example");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.waitFor(() -> dialog().getContentView() != null && dialog().getContentView().getText().toString().contains("e-mail sent"));
        // The mail's content keys match the report's view ids, and it carries the order count and
        // the paired cash and total figures.
        JsonObject mail = outbox.get(sent);
        assertEquals("manager@corner-cafe.example", mail.getAsJsonArray("to").get(0).getAsString());
        assertEquals("1", mail.getAsJsonObject("content").get("txt_no_of_order").getAsString());
        assertEquals("10.00 / 9.50", mail.getAsJsonObject("content").get("txt_cash").getAsString());
        assertEquals("15.00 / 14.50", mail.getAsJsonObject("content").get("txt_total_sales").getAsString());
    }

    @Test
    public void zeroingWaitsForUnsentOrdersThenDeletesTheDay() {
        // One sent and one unsent order; delete only shows the outstanding-orders message while
        // any order is unsent.
        order(noon, 10, 5, 2, true);
        order(noon, 3, 0, 2, false);
        View z = report();
        tap(z, R.id.action_delete);
        assertEquals(home.getString(R.string.lbl_outstanding_orders), dialog().getContentView().getText().toString());

        ContentValues sent = new ContentValues();
        sent.put("fldSent", 1);
        // Once every order is marked sent, confirming delete empties the Order table, and the
        // report shows 0 transactions.
        db.update(PosandroBase.Order.CONTENT_URI, sent, null, null);
        tap(z, R.id.action_delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        try (Cursor left = db.query(PosandroBase.Order.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, left.getCount());
        }
        assertEquals("0", text(z, R.id.txt_transactions));
    }

    @Test
    public void anEmptyDayHasNothingToMailOrClear() {
        View z = report();
        // With no orders, e-mail and delete each stop at a toast.
        tap(z, R.id.action_email);
        assertEquals(home.getString(R.string.lbl_eod_take_order), ShadowToast.getTextOfLatestToast());
        tap(z, R.id.action_delete);
        assertEquals(home.getString(R.string.msg_take_one_order_delete), ShadowToast.getTextOfLatestToast());
    }
}
