/*
 * Opens NewOrder on a one-line order and taps printer 2's ready button in its print dialog. It
 * then checks the first byte the pass printer received and the result dialog that follows the
 * print.
 */
package com.melterio.ui.orders;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.provider.BaseColumns;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melterio.R;
import com.melterio.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The kitchen dialog of an open order sends "Ready" to kitchen printer 2, the pass. */
@RunWith(RobolectricTestRunner.class)
public class ReadyMessageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readySentToThePass() {
        Sale.till(app);
        long order = Sale.order(app, "Flat white", 20.0, 2.8);
        // NewOrder gets the order's row id and display reference 17 through the same extras that
        // Orders passes.
        NewOrder newOrder = Robolectric.buildActivity(NewOrder.class, new Intent(app, NewOrder.class)
                .putExtra(BaseColumns._ID, order).putExtra("fldDisplayReference", 17L)).setup().get();

        newOrder.findViewById(R.id.btn_print).performClick();
        // The print dialog shows only after the main looper has run.
        Sale.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ready2).performClick();

        // a raster document: ESC * r A
        assertEquals(0x1b, Sale.printed(Sale.PASS)[0]);
        // the print's progress dialog gives way to its result
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // The result dialog names the printer and the outcome of the print.
        assertEquals("Printer 2: Success", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }
}
