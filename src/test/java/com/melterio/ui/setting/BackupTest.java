/*
 * Tests sending a backup from Sync's menu after the owner's PIN, reading what the backend received
 * from its per-account backups array. open() waits for Backup's loading dialog to close by
 * advancing the main looper two seconds per poll. One backup is checked field by field. A second
 * attempt without the regID preference is then refused before anything is sent.
 */
package com.melterio.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melterio.R;
import com.melterio.TestHost;
import com.melterio.Till;
import com.melterio.ui.Home;
import com.melterio.ui.Sync;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The backup, opened from Sync's menu, sent to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** Backup from Sync's menu, once it has gathered the till's data behind its loading dialog. */
    private static Backup open(Sync sync) {
        // Menu item 2 on Sync starts Backup.
        shadowOf(sync).clickMenuItem(2);
        Backup backup = Till.next(sync, Backup.class);
        // Right after start, the latest dialog is the loading dialog, which is kept so its state
        // can be polled.
        Dialog loading = ShadowDialog.getLatestDialog();
        TestHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return !loading.isShowing();
        });
        return backup;
    }

    @Test
    public void backupReachesTheBackendWithTheOutletsAddressAndThisInstallsPushToken() {
        Home home = Till.home();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        shadowOf(home).clickMenuItem(R.id.home_sync);
        TestHost.pin("1234");
        Sync sync = Till.next(home, Sync.class);
        Backup backup = open(sync);
        JsonArray held = TestHost.backend().account("7").getAsJsonArray("backups");
        // The array's size before sending is the index the new backup will take.
        int before = held.size();
        backup.findViewById(R.id.btn_backup).performClick();
        // The send has finished once a message dialog whose text ends in "saved" is showing.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().endsWith("saved"));

        JsonObject sent = held.get(before).getAsJsonObject();
        // did is the device's uid preference, sent as a string.
        assertEquals(String.valueOf(prefs.getInt("uid", 0)), sent.get("did").getAsString());
        assertEquals("12 High Street", sent.get("address1").getAsString());
        assertEquals("NT1 2AB", sent.get("postcode").getAsString());
        assertEquals(11, sent.get("outletID").getAsInt());
        // registered with the backend on activation
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), sent.get("regID").getAsString());
        assertEquals("Alex Barista", sent.getAsJsonArray("employees").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(2, sent.getAsJsonArray("categoryItems").size());

        // Without regID, Backup refuses with a toast, and the array gains nothing past the first
        // backup.
        prefs.edit().remove("regID").apply();
        backup = open(sync);
        backup.findViewById(R.id.btn_backup).performClick();
        assertEquals(backup.getString(R.string.lbl_missing_essential_data), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, held.size());
    }
}
