/*
 * Robolectric tests for the Customers screen opened from the Home that Till.home() returns, which
 * already holds synced customers such as the regular with backend id 401. They cover the list and
 * name search, the add and edit form in a MaterialDialog, the prompt when a contact or email is
 * already on file, and upload, download and delete against the backend. Results are read from the
 * Customer table through count(). Rows are located through position() over Customers.getData(), so
 * the checks do not depend on list order.
 */
package com.melterio.ui.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melterio.R;
import com.melterio.TestHost;
import com.melterio.Till;
import com.melterio.data.PosandroBase;
import com.melterio.service.OrderService;
import com.melterio.service.ServiceAPI;
import com.melterio.ui.Home;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Customers from Home: the synced list, search, the form for new and known customers, delete and download. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void listsTheSyncedCustomersAndSearchesThemByName() {
        // The adapter shows every Customer row; findViewHolderForAdapterPosition works because
        // open() idles the looper so the rows are laid out.
        Customers customers = open(Till.home());
        RecyclerView list = customers.findViewById(R.id.recycler);
        assertEquals(count(null), list.getAdapter().getItemCount());
        TextView name = list.findViewHolderForAdapterPosition(position(customers, "Jo Regular")).itemView.findViewById(R.id.txt_name);
        assertEquals("Jo Regular", name.getText().toString());

        Toolbar toolbar = customers.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().getItem(0).getActionView();
        // A lower-case partial query finds the one mixed-case name, and the title shows the
        // filtered count; clearing the query restores the full list.
        search.setQuery("jo reg", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Customers (1)", customers.getSupportActionBar().getTitle().toString());
        search.setQuery("", false);
        assertEquals(count(null), list.getAdapter().getItemCount());
    }

    @Test
    public void addsANewCustomerAndEditsAKnownOne() {
        Customers customers = open(Till.home());
        // Menu item 2 opens an empty form. Saving a name and contact closes it and stores the row
        // with fldSent 0, so it still has to be uploaded.
        shadowOf(customers).clickMenuItem(2);
        MaterialDialog form = latest();
        type(form, R.id.txt_customer, "Ann Newcomer");
        type(form, R.id.txt_contact, "07700900777");
        form.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(form.isShowing());
        assertEquals(1, count("fldName='Ann Newcomer' AND fldContact='07700900777' AND fldSent=0"));

        RecyclerView list = customers.findViewById(R.id.recycler);
        // The list shows the new row only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping a row reopens the form for that customer; saving the notes updates the same row,
        // so the name still counts once.
        list.findViewHolderForAdapterPosition(position(customers, "Ann Newcomer")).itemView.performClick();
        form = latest();
        type(form, R.id.txt_notes, "Oat milk");
        form.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, count("fldName='Ann Newcomer'"));
        assertEquals(1, count("fldName='Ann Newcomer' AND fldNotes='Oat milk'"));

        shadowOf(Looper.getMainLooper()).idle();
        // A synced customer's form is filled from its row, such as its email. Saving an edit sets
        // fldSent back to 0 and keeps fldMySqlID 401.
        list.findViewHolderForAdapterPosition(position(customers, "Jo Regular")).itemView.performClick();
        form = latest();
        assertEquals("jo@mail.example", ((EditText) form.getView().findViewById(R.id.txt_email)).getText().toString());
        type(form, R.id.txt_notes, "Soya milk");
        form.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(form.isShowing());
        assertEquals(1, count("fldMySqlID=401 AND fldNotes='Soya milk' AND fldSent=0"));
    }

    @Test
    public void aContactOrEmailAlreadyOnFileOffersToUpdateThatCustomer() {
        Customers customers = open(Till.home());
        int before = count(null);
        shadowOf(customers).clickMenuItem(2);
        MaterialDialog form = latest();
        // A new name with an email already on file does not insert; it asks whether to update that
        // customer, and declining leaves the form open for correction.
        type(form, R.id.txt_customer, "Joanne Regular");
        type(form, R.id.txt_email, "jo@mail.example");
        form.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog exists = latest();
        assertEquals(customers.getString(R.string.lbl_customer_already_exists), exists.getContentView().getText().toString());
        exists.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(form.isShowing());

        // With the email cleared, the contact matches customer 401 instead; accepting renames that
        // row in place, so the row count is unchanged.
        type(form, R.id.txt_email, "");
        type(form, R.id.txt_contact, "07700900401");
        form.getActionButton(DialogAction.POSITIVE).performClick();
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(form.isShowing());
        assertEquals(before, count(null));
        assertEquals(1, count("fldMySqlID=401 AND fldName='Joanne Regular'"));
    }

    @Test
    public void downloadsOnceAllAreSentAndDeletesOnTheBackendFirst() throws IOException {
        Customers customers = open(Till.home());
        // An unsent new customer blocks download: menu item 1 warns about unsynced customers
        // instead.
        shadowOf(customers).clickMenuItem(2);
        MaterialDialog form = latest();
        type(form, R.id.txt_customer, "Max Passing");
        type(form, R.id.txt_email, "max@mail.example");
        form.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(customers).clickMenuItem(1);
        assertEquals(customers.getString(R.string.lbl_unsynced_customers), latest().getContentView().getText().toString());
        latest().dismiss();

        // One OrderService run uploads the customer and sets fldSent to 1; the service is
        // destroyed before the download.
        ServiceController<OrderService> upload = Robolectric.buildService(OrderService.class).create().startCommand(0, 1);
        TestHost.waitFor(() -> count("fldName='Max Passing' AND fldSent=1") == 1);
        upload.destroy();
        // Download replaces the rows, so the regular customer gets a new local _id; waiting for
        // that change shows the list was reloaded.
        long jo = customers.getData().get(position(customers, "Jo Regular")).get_id();
        shadowOf(customers).clickMenuItem(1);
        TestHost.waitFor(() -> customers.getData().get(position(customers, "Jo Regular")).get_id() != jo);
        RecyclerView list = customers.findViewById(R.id.recycler);
        shadowOf(Looper.getMainLooper()).idle();

        // A long press offers delete. Confirming removes the row locally and on the backend, which
        // the getCustomers call checks.
        list.findViewHolderForAdapterPosition(position(customers, "Max Passing")).itemView.performLongClick();
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.waitFor(() -> count("fldName='Max Passing'") == 0);
        assertEquals(-1, position(customers, "Max Passing"));
        assertTrue(ServiceAPI.getServiceAPIClient(null).getCustomers(7, "owner@corner-cafe.example").execute().body().stream()
                .noneMatch(held -> "Max Passing".equals(held.getName())));
    }

    private Customers open(Home home) {
        // Taps the customers icon, takes the Customers activity that Home started and idles the
        // looper so its list is loaded and laid out.
        home.findViewById(R.id.img_customers).performClick();
        Customers customers = Till.next(home, Customers.class);
        shadowOf(Looper.getMainLooper()).idle();
        return customers;
    }

    /**
     * Index of the first customer with exactly this name, or -1; callers use it as the adapter
     * position, so the data and the adapter must share an order.
     */
    private static int position(Customers customers, String name) {
        for (int i = 0; i < customers.getData().size(); i++) {
            if (name.equals(customers.getData().get(i).getName())) return i;
        }
        return -1;
    }

    private static void type(MaterialDialog form, int field, String text) {
        ((EditText) form.getView().findViewById(field)).setText(text);
    }

    private static MaterialDialog latest() {
        // Idles first, so a dialog posted by the last tap exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Counts Customer rows matching a raw SQL selection, or all rows when where is null.
     */
    private int count(String where) {
        try (Cursor c = resolver.query(PosandroBase.Customer.CONTENT_URI, new String[]{"_id"}, where, null, null)) {
            return c.getCount();
        }
    }
}
