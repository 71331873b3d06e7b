/*
 * Drives the settings screen through its preference rows and the dialogs each one opens. Each test
 * then checks what a choice leaves in the default SharedPreferences, in the app's content
 * provider, on the printer port, in toasts and in the next started activity. open() runs before
 * every test and sets the shared state: no Firebase user, the Home screen, Settings reached
 * through the menu and PIN 1234, and its PreferenceFragment. Every step goes through tap() to fire
 * a row, then reads the dialog with shown(), dialog() or pick(); these helpers idle the main
 * looper so that posted dialogs are showing before they are read.
 */
package com.melterio.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.melterio.R;
import com.melterio.TestHost;
import com.melterio.Till;
import com.melterio.data.PosandroBase;
import com.melterio.ui.Home;
import com.melterio.ui.welcome.Login;
import com.melterio.ui.welcome.Register;
import com.starmicronics.stario.StarIOPort;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from Home's toolbar with the owner's PIN. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Settings settings;
    /**
     * The fragment inside R.id.settings_frame; findPreference on it looks up rows by their
     * preference key.
     */
    private PreferenceFragment fragment;
    /**
     * The default preferences of Home's context; every assertion reads what the dialogs saved
     * here.
     */
    private SharedPreferences prefs;

    @Before
    public void open() {
        // Every test starts with no Firebase user, because the multi-device test signs one in and
        // compares its UID with what was saved.
        FirebaseAuth.getInstance().signOut();
        Home home = Till.home();
        prefs = PreferenceManager.getDefaultSharedPreferences(home);
        // Settings is reached as a user would reach it: the toolbar item, then PIN 1234 entered
        // through TestHost; Till.next gives the Settings activity that followed.
        shadowOf(home).clickMenuItem(R.id.home_settings);
        TestHost.pin("1234");
        settings = Till.next(home, Settings.class);
        // The cast fails if the frame holds a fragment of any other type.
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_frame);
    }

    /**
     * Calls the row's click listener directly instead of clicking a view, then idles so any dialog
     * it posts is showing; a key with no row, or a row with no listener, ends in a
     * NullPointerException.
     */
    private void tap(String key) {
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the dialog of the DialogFragment added under this tag; a tag with no fragment gives
     * a NullPointerException.
     */
    private Dialog shown(String tag) {
        return ((DialogFragment) settings.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * The latest dialog shown, cast to MaterialDialog; a plain AlertDialog as latest gives a
     * ClassCastException.
     */
    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a row of the latest list dialog, as a user would. */
    private static void pick(int row) {
        // Idling first lets the list lay out, since findViewHolderForAdapterPosition returns null
        // for a row that has no view yet.
        idle();
        dialog().getRecyclerView().findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    @Test
    public void settingsKeepTheTypesTheCodeReads() {
        // Each value must be saved with the type its readers use: the seek bar's 12 and the typed
        // "8" come back through getInt, which throws ClassCastException if they had been stored as
        // Strings.
        tap("service_preference");
        ((SeekBar) shown("msgDialogService").findViewById(R.id.seek_discount)).setProgress(12);
        shown("msgDialogService").findViewById(R.id.btn_save).performClick();
        assertEquals(12, prefs.getInt("service_charge", 0));

        tap("number_of_tables");
        dialog().getInputEditText().setText("8");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(8, prefs.getInt("number_of_tables", 0));

        tap("default_tender_type");
        // Row index 2 of the tender list, counted from 0, is expected to store the string "CARD".
        pick(2);
        assertEquals("CARD", prefs.getString("default_tender_type", ""));

        tap("reset_ref");
        ((RadioButton) shown("msgDialogReset").findViewById(R.id.radio_current)).setChecked(true);
        shown("msgDialogReset").findViewById(R.id.btn_save).performClick();
        // The default true makes a key that was never written fail, so this proves false was
        // actually saved for radio_current.
        assertFalse(prefs.getBoolean("original_reference", true));

        tap("edittext_preference");
        ((TextView) shown("emailDialogPref").findViewById(R.id.txt_email)).setText("reports@corner-cafe.example");
        shown("emailDialogPref").findViewById(R.id.btn_yes).performClick();
        assertEquals("reports@corner-cafe.example", prefs.getString("email_report", ""));
    }

    @Test
    public void deactivateWipesTheDeviceAndOpensRegister() {
        // The positive button starts deactivation; accountid dropping to 0 marks its end, and only
        // after that are the started activity and the User table checked.
        tap("deactivate");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.waitFor(() -> prefs.getInt("accountid", 0) == 0);
        assertEquals(Register.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Deactivation is expected to remove every user row, so the query returns no rows.
        try (Cursor users = settings.getContentResolver().query(PosandroBase.User.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, users.getCount());
        }
    }

    @Test
    public void aDeviceTheBackendRefusesStaysActivated() {
        // With this token the deactivation is expected to be refused: the test waits for a dialog
        // whose text starts with "401", then finds accountid still 7 instead of the 0 a completed
        // deactivation leaves.
        prefs.edit().putString("accessToken", "stale").apply();
        tap("deactivate");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.waitFor(() -> dialog().getContentView() != null && dialog().getContentView().getText().toString().startsWith("401"));
        assertEquals(7, prefs.getInt("accountid", 0));
    }

    @Test
    public void multiDeviceSyncSignsInOnceTheDeviceHasAnOutlet() {
        // Without outletID the row only shows the missing-outlet message; once outletID 11 is set,
        // the same row opens the confirmation.
        prefs.edit().remove("outletID").apply();
        tap("multiple_devices");
        assertEquals(settings.getString(R.string.lbl_missing_outlet_id), dialog().getContentView().getText().toString());

        prefs.edit().putInt("outletID", 11).apply();
        tap("multiple_devices");
        // The first positive button shows the acknowledgement toast and opens a second dialog; its
        // checkbox is ticked before that dialog's own positive button is pressed.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(settings.getString(R.string.lbl_multi_sync_ack), ShadowToast.getTextOfLatestToast());
        MaterialDialog confirm = dialog();
        ((CheckBox) confirm.findViewById(R.id.chk_multi_sync)).setChecked(true);
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // userUID is filled once the Firebase sign-in completes; it must equal the signed-in
        // user's UID, and Login is the activity started next.
        TestHost.waitFor(() -> !prefs.getString("userUID", "").isEmpty());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), prefs.getString("userUID", ""));
        assertEquals(Login.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Signs out again so the Firebase user does not carry into later tests.
        FirebaseAuth.getInstance().signOut();
    }

    /** The list of printers found, once the search (behind its progress dialog) is done. */
    private static AlertDialog printers() {
        // The progress dialog of the search stays the latest until the result list appears, so
        // this waits for an AlertDialog with a list view, then expects three rows.
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void printersAreFoundChosenTestedAndCleared() {
        // This property names the ports the printer search should report; rows 0 and 1 of the list
        // below are these two ports.
        System.setProperty("stario.printers", "TCP:kitchen,BT:receipt");

        // A chosen printer is saved twice: under the row's key in preferences, and as fldPort in
        // the first row of the Setting table.
        tap("ip1");
        shadowOf(printers()).clickOnItem(0);
        assertEquals("TCP:kitchen", prefs.getString("ip1", ""));
        try (Cursor row = settings.getContentResolver().query(PosandroBase.Setting.CONTENT_URI, new String[]{"fldPort"}, null, null, null)) {
            row.moveToFirst();
            assertEquals("TCP:kitchen", row.getString(0));
        }
        tap("ip4");
        shadowOf(printers()).clickOnItem(1);
        assertEquals("BT:receipt", prefs.getString("ip4", ""));

        // A test print goes to ip4's port: the test waits for the printing dialog to close, then
        // expects the bytes sent to BT:receipt to hold the shop name line, ended by CR LF, before
        // the closing line.
        tap("test_print");
        Dialog printing = ShadowDialog.getLatestDialog();
        TestHost.waitFor(() -> !printing.isShowing());
        String printed = new String(StarIOPort.printed("BT:receipt"));
        assertTrue(printed, printed.matches("(?s).*Corner Cafe\r\n.*Thank you, see you soon.*"));

        tap("buzz_ips");
        pick(0);
        // Rows 0 and 2 are ticked, and the saved value is their 1-based numbers joined by "|",
        // giving "1|3"; a single tick on row 1 gives "2".
        pick(2);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("1|3", prefs.getString("buzz_ips", ""));
        tap("auto_kitchen_print_ips");
        pick(1);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("2", prefs.getString("auto_kitchen_print_ips", ""));

        // The status task waits 2.5 s a printer between asks; it runs here on the test's thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The toast has one line per slot: slots 1 and 4, which hold ports, read Online, and slot
        // 2, never set in this test, reads Failed.
        tap("status");
        assertTrue(ShadowToast.getTextOfLatestToast().matches("(?s)\nIP 1: Online\nIP 2: Failed.*IP 4: Online\n"));

        // Clearing leaves ip1 as "" in preferences (the default "x" shows the key is kept, not
        // removed) and as "" in fldPort.
        tap("clear_ips");
        assertEquals("", prefs.getString("ip1", "x"));
        try (Cursor row = settings.getContentResolver().query(PosandroBase.Setting.CONTENT_URI, new String[]{"fldPort"}, null, null, null)) {
            row.moveToFirst();
            assertEquals("", row.getString(0));
        }
    }

    @Test
    public void sumUpLogsInPicksACurrencyAndLogsOut() {
        // Login sets sumupMerchantLoggedIn and the row's summary "Logged in"; logout below
        // reverses both.
        tap("sumup_login");
        assertTrue(prefs.getBoolean("sumupMerchantLoggedIn", false));
        assertEquals("Logged in", fragment.findPreference("sumup_login").getSummary());

        tap("sumup_currency");
        pick(3);
        assertEquals("GBP", prefs.getString("sumupMerchantCurrency", ""));

        tap("sumup_settings");
        assertEquals("No card reader found", ShadowToast.getTextOfLatestToast());

        tap("sumup_logout");
        // The default true means this passes only if logout writes false, not if it removes the
        // key.
        assertFalse(prefs.getBoolean("sumupMerchantLoggedIn", true));
        assertNotEquals("Logged in", fragment.findPreference("sumup_login").getSummary());
    }
}
