/*
 * Feeds orders from the backend account's onlineOrders list to the app's messaging service as type
 * 6 messages. It then checks the order dialog, the Online screen's pending and settled lists, and
 * the status stored in OnlineOrder after accepting or rejecting. push idles the main looper so the
 * work the service posts has run, and latest idles again before reading the newest dialog.
 */
package com.melterio.ui.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melterio.R;
import com.melterio.TestHost;
import com.melterio.Till;
import com.melterio.data.PosandroBase;
import com.melterio.service.FCMListenerService;
import com.melterio.ui.Home;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Online orders pushed as message type 6, shown in Online and accepted or rejected on the orders API. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    /**
     * Every media source gets empty info, so the shadow media player accepts whatever sound the
     * app plays for an incoming order.
     */
    @Before
    public void sound() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Pushed while Online is showing, the order opens its dialog at once; accepting stores status
     * 2, closes the dialog and empties the pending list.
     */
    @Test
    public void pushedOrderComesUpInPendingAndIsAccepted() {
        Home home = Till.home();
        shadowOf(home).clickMenuItem(R.id.home_online);
        Online online = Till.next(home, Online.class);
        push(601);

        MaterialDialog order = latest();
        assertEquals("1.2 km", ((TextView) order.getView().findViewById(R.id.txt_distance)).getText().toString());
        assertEquals("3 items at 9.30", ((TextView) order.getView().findViewById(R.id.txt_total)).getText().toString());
        RecyclerView pending = online.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_view);
        RecyclerView settled = online.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.recycler_view);
        assertEquals(1, pending.getAdapter().getItemCount());
        // The settled list already holds one order at this point.
        assertEquals(1, settled.getAdapter().getItemCount());

        order.getView().findViewById(R.id.btn_accept).performClick();
        TestHost.waitFor(() -> status("Pat Online") == 2);
        assertFalse(order.isShowing());
        assertEquals("Order 601 accepted", latest().getContentView().getText().toString());
        assertEquals(0, pending.getAdapter().getItemCount());
    }

    /**
     * Pushed before Online is opened, the order waits in pending. Tapping it reopens its dialog,
     * and a reject followed by the confirming positive button stores status -1.
     */
    @Test
    public void orderPushedWhileClosedWaitsInPendingAndIsRejected() {
        Home home = Till.home();
        push(602);
        shadowOf(home).clickMenuItem(R.id.home_online);
        Online online = Till.next(home, Online.class);
        RecyclerView pending = online.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_view);
        assertEquals(1, pending.getAdapter().getItemCount());

        pending.findViewHolderForAdapterPosition(0).itemView.performClick();
        MaterialDialog order = latest();
        order.getView().findViewById(R.id.btn_reject).performClick();
        // Reject asks first; only the positive button of this second dialog leads to the stored
        // status.
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.waitFor(() -> status("Lee Lunch") == -1);
        assertFalse(order.isShowing());
        assertEquals("Order 602 rejected", latest().getContentView().getText().toString());
        assertEquals(0, pending.getAdapter().getItemCount());
    }

    /** What the host does with a push of one of the stand-in's online orders: hands it to the app's messaging service. */
    private static void push(int orderID) {
        // Stays null if no order has the ID, and addProperty then throws NullPointerException.
        JsonObject message = null;
        for (JsonElement order : TestHost.backend().account("7").getAsJsonArray("onlineOrders")) {
            // deepCopy keeps the added type field out of the backend's own account data.
            if (order.getAsJsonObject().get("orderID").getAsInt() == orderID) message = order.getAsJsonObject().deepCopy();
        }
        message.addProperty("type", 6);
        // The service is only created, not started; onMessageReceived is called directly with the
        // order's JSON under the key message.
        FCMListenerService service = Robolectric.buildService(FCMListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage("backend", Map.of("message", message.toString())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MaterialDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Finds the order by fldName; assumes a row exists, or getInt on the empty cursor throws.
     */
    private static int status(String name) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(PosandroBase.OnlineOrder.CONTENT_URI,
                new String[]{"fldStatus"}, "fldName=?", new String[]{name}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
