/*
 * Checks the audit log screen reached from Home with the owner's PIN. Three entries are written
 * through Shared.auditLog and one older row is inserted straight into the provider, then the list,
 * a two-spinner filter and the clear action are each checked. Only today's entries are listed,
 * while clearing empties the whole audit table.
 */
package com.melterio.ui.setting;

import com.melterio.TestHost;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Spinner;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melterio.R;
import com.melterio.Till;
import com.melterio.data.PosandroBase;
import com.melterio.ui.Home;
import com.melterio.utils.Shared;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The audit log, opened from Home's toolbar with the owner's PIN. */
@RunWith(RobolectricTestRunner.class)
public class AuditLogsTest {

    private static void audit(Home home, String action, int user, String name) {
        Bundle entry = new Bundle();
        entry.putString("fldAction", action);
        entry.putInt("fldUserID", user);
        entry.putString("fldName", name);
        // Every entry shares the amount 2.5; only the action, user id and name differ.
        entry.putDouble("fldAmount", 2.5);
        Shared.auditLog(home, true, entry, 12);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void todaysEntriesFilteredThenCleared() {
        Home home = Till.home();
        audit(home, "VOID ORDER", 2, "Sam Owner");
        audit(home, "OPEN DRAWER", 2, "Sam Owner");
        audit(home, "OPEN DRAWER", 3, "Alex Barista");
        ContentValues yesterday = new ContentValues();
        yesterday.put("fldAction", "OPEN DRAWER");
        // Dated one day back in the format Shared.fmt prints, so the list, which shows 3 rows,
        // leaves this row out.
        yesterday.put("fldTimestamp", Shared.fmt.print(new DateTime().minusDays(1)));
        home.getContentResolver().insert(PosandroBase.Audit.CONTENT_URI, yesterday);

        shadowOf(home).clickMenuItem(R.id.home_audit_logs);
        TestHost.pin("1234");
        AuditLogs audit = Till.next(home, AuditLogs.class);
        RecyclerView list = audit.findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());

        shadowOf(audit).clickMenuItem(1);
        MaterialDialog filter = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((Spinner) filter.findViewById(R.id.spn_action)).setSelection(6);
        ((Spinner) filter.findViewById(R.id.spn_user)).setSelection(1);
        // idle lets the spinner selections reach their listeners before POSITIVE applies the
        // filter.
        idle();
        filter.getActionButton(DialogAction.POSITIVE).performClick();
        // Positions 6 and 1 in the two spinners narrow the three entries down to one.
        assertEquals(1, list.getAdapter().getItemCount());

        shadowOf(audit).clickMenuItem(2);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the clear empties the list, and the query below shows that the older row went
        // too.
        assertEquals(0, list.getAdapter().getItemCount());
        try (Cursor left = audit.getContentResolver().query(PosandroBase.Audit.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, left.getCount());
        }
    }
}
