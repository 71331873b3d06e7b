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
    private static final String CARD_ORDER = "{\"type\":6,\"orderID\":601,\"orderType\":\"Delivery\",\"slot\":\"2024-05-01 18:30:00\","
            + "\"payment\":\"Card\",\"txtID\":\"TXN-601\",\"subTotal\":7.8,\"delivery\":1.5,\"total\":9.3,\"name\":\"Pat Online\","
            + "\"formattedAddress\":\"Flat 2, 8 Park Road, Newtown NT3 4EF\",\"distance\":\"1.2 km\",\"status\":1,\"created\":\"2024-05-01 18:02:00\","
            + "\"lines\":[{\"item\":\"Flat white\",\"qty\":2,\"unitPrice\":2.8,\"total\":5.6,\"modifiers\":[]},"
            + "{\"item\":\"Croissant\",\"qty\":1,\"unitPrice\":2.2,\"total\":2.2,\"modifiers\":[]}]}";
    private static final String CASH_ORDER = "{\"type\":6,\"orderID\":602,\"orderType\":\"Collection\",\"slot\":\"2024-05-01 12:15:00\","
            + "\"payment\":\"Cash\",\"total\":5.3,\"name\":\"Lee Lunch\",\"status\":1,\"created\":\"2024-05-01 11:40:00\","
            + "\"lines\":[{\"item\":\"Espresso\",\"qty\":1,\"unitPrice\":2.5,\"total\":2.5,\"modifiers\":[\"Extra shot\"]}]}";

    @Before
    public void sound() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void pushedOrderComesUpInPendingAndIsAccepted() {
        Home home = Till.home();
        shadowOf(home).clickMenuItem(R.id.home_online);
        Online online = Till.next(home, Online.class);
        push(CARD_ORDER);

        MaterialDialog order = latest();
        assertEquals("1.2 km", ((TextView) order.getView().findViewById(R.id.txt_distance)).getText().toString());
        assertEquals("3 items at 9.30", ((TextView) order.getView().findViewById(R.id.txt_total)).getText().toString());
        RecyclerView pending = online.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_view);
        RecyclerView settled = online.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.recycler_view);
        assertEquals(1, pending.getAdapter().getItemCount());
        assertEquals(1, settled.getAdapter().getItemCount());

        order.getView().findViewById(R.id.btn_accept).performClick();
        TestHost.waitFor(() -> status("Pat Online") == 2);
        assertFalse(order.isShowing());
        assertEquals("Order 601 accepted", latest().getContentView().getText().toString());
        assertEquals(0, pending.getAdapter().getItemCount());
    }

    @Test
    public void orderPushedWhileClosedWaitsInPendingAndIsRejected() {
        Home home = Till.home();
        push(CASH_ORDER);
        shadowOf(home).clickMenuItem(R.id.home_online);
        Online online = Till.next(home, Online.class);
        RecyclerView pending = online.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_view);
        assertEquals(1, pending.getAdapter().getItemCount());

        pending.findViewHolderForAdapterPosition(0).itemView.performClick();
        MaterialDialog order = latest();
        order.getView().findViewById(R.id.btn_reject).performClick();
        latest().getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.waitFor(() -> status("Lee Lunch") == -1);
        assertFalse(order.isShowing());
        assertEquals("Order 602 rejected", latest().getContentView().getText().toString());
        assertEquals(0, pending.getAdapter().getItemCount());
    }

    /** What the host does with a push: hands it to the app's messaging service. */
    private static void push(String message) {
        FCMListenerService service = Robolectric.buildService(FCMListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage("backend", Map.of("message", message)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MaterialDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static int status(String name) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(PosandroBase.OnlineOrder.CONTENT_URI,
                new String[]{"fldStatus"}, "fldName=?", new String[]{name}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
