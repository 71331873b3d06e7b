/*
 * Runs two tills in one Robolectric process by swapping which ContentProvider answers the app's
 * authority: tillB is the provider registered for the app, and tillA is a second PosandroProvider
 * with its own database file. Each step calls use() for the till that acts, writes through the
 * shared content resolver and has MultiSync push the change. It then switches to the other till
 * and waits for that till's screen and tables to show the change. Both tills share one
 * SharedPreferences, so sync() signs both in at once.
 */
package com.melterio.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.melterio.R;
import com.melterio.TestHost;
import com.melterio.data.PosandroBase;
import com.melterio.data.PosandroProvider;
import com.melterio.ui.Home;
import com.melterio.ui.orders.Orders;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/**
 * Two tills of one outlet in one process, sharing the Firebase stand-in. Each till keeps its own
 * database: while a till acts, its provider answers the app's authority.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken when the test instance is built, before any use() call replaces the registration.
     */
    private final ContentProvider tillB = ShadowContentResolver.getProvider(PosandroBase.Order.CONTENT_URI);
    private final ContentProvider tillA = new PosandroProvider();

    @Before
    public void twoTills() {
        // attachInfo also runs the provider's onCreate; the overridden getDatabasePath turns a
        // name x.db into till-a-x.db, so tillA never opens tillB's file.
        tillA.attachInfo(new ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                return super.getDatabasePath("till-a-" + name);
            }
        }, null);
    }

    @Test
    public void openOrderOfOneTillShowsOnTheOtherUntilItIsTendered() {
        sync("svc-orders");
        // Orders is built while tillB is still registered, so its grid reads tillB's tables.
        Orders ordersB = Robolectric.buildActivity(Orders.class).setup().get();
        Orders.OpenGridFragment gridB = null;
        // Picks the open-orders fragment out of those Orders attached; gridB stays null if there
        // is none.
        for (Fragment f : ordersB.getSupportFragmentManager().getFragments()) {
            if (f instanceof Orders.OpenGridFragment) gridB = (Orders.OpenGridFragment) f;
        }

        use(tillA);
        // insert() stores every value as a string; fldDID 9801 and fldRef 4 are what the check on
        // tillB selects by.
        long order = insert(PosandroBase.Order.CONTENT_URI, "fldDID", 9801, "fldRef", 4, "fldStatus", 0, "fldTotal", 5.6,
                "fldOrderInfo", "0|||,,,,||0|1|", "fldCreatedDate", "2024-05-01 10:00:00", "fldDisplayReference", 4);
        insert(PosandroBase.Line.CONTENT_URI, "fldOrderID", order, "fldItem", "Flat white", "fldQty", 2, "fldLineTotal", 5.6);
        new MultiSync(app).syncOperation(order, 10); // Tender opening the order
        use(tillB);
        // A final copy for the lambdas below, since gridB is reassigned in the loop and cannot be
        // captured.
        Orders.OpenGridFragment grid = gridB;
        TestHost.waitFor(() -> grid.grid_data.getAdapter().getCount() == 1);
        // The selection mixes order and line columns, so one matching row shows both the order and
        // its item reached tillB.
        assertEquals(1, count(PosandroBase.Order_Lines.CONTENT_URI, "fldDID=9801 AND fldRef=4 AND fldItem='Flat white' AND fldQty=2"));

        use(tillA);
        new MultiSync(app).syncOperation(order, 9); // Tender completing it
        use(tillB);
        TestHost.waitFor(() -> grid.grid_data.getAdapter().getCount() == 0);
        // After completion tillB keeps neither the order nor its line.
        assertEquals(0, count(PosandroBase.Order.CONTENT_URI, null));
        assertEquals(0, count(PosandroBase.Line.CONTENT_URI, null));
    }

    @Test
    public void clockInOfOneTillShowsOnTheOther() {
        sync("svc-clocks");
        use(tillA);
        // User 3 exists only in tillA's database; tillB learns of the clock-in only through the
        // sync.
        insert(PosandroBase.User.CONTENT_URI, "_id", 3, "fldName", "Alex Barista", "fldPin", 4321);
        Home homeA = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(homeA).clickMenuItem(R.id.home_clock_in);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_pin)).setText("4321");
        // Only the PIN text is set and the looper idled; no confirm button is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        use(tillB);
        Home homeB = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // tillB's Home lists exactly one clock-in, and its row has an empty fldOut and a non-empty
        // fldPushID.
        assertEquals(1, homeB.clockAdapter.getItemCount());
        assertEquals(1, count(PosandroBase.Clock.CONTENT_URI, "fldUserID=3 AND fldName='Alex Barista' AND fldOut='' AND fldPushID!=''"));
    }

    /** Both tills signed in to multi-device sync for one outlet. */
    private void sync(String userUID) {
        TestHost.backend();
        // commit() writes synchronously, so both values are in place before any screen or
        // MultiSync reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userUID", userUID).putInt("outletID", 11).commit();
    }

    private static void use(ContentProvider till) {
        // Re-registers the authority so every later resolver call reaches this till's provider.
        ShadowContentResolver.registerProviderInternal(PosandroBase.Order.CONTENT_URI.getAuthority(), till);
    }

    private long insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Arguments come as column, value pairs; each value is stored via String.valueOf, so
            // 5.6 goes in as "5.6", and an odd-length list throws ArrayIndexOutOfBoundsException.
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // The new row's id, parsed from the URI that insert returned.
        return ContentUris.parseId(app.getContentResolver().insert(uri, values));
    }

    private int count(Uri uri, String selection) {
        // The cursor is closed by try-with-resources; a null selection counts every row.
        try (Cursor c = app.getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }
}
