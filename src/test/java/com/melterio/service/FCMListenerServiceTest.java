/*
 * Drives FCMListenerService directly under Robolectric. One test activates the device against the
 * test backend, then checks that a new push token ends up in the regID preference. The other
 * pushes one message of each type and checks what each leaves behind: rows, preferences,
 * notifications, and services stopped or activities started. push wraps a JSON string as the
 * "message" data entry; insert and count reach the provider through the application's
 * ContentResolver. The type tests run in sequence and share state: the customer, order and
 * preferences seeded first are what the type 1, 4, 3 and 2 messages act on.
 */
package com.melterio.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;
import com.google.firebase.messaging.RemoteMessage;
import com.melterio.R;
import com.melterio.TestHost;
import com.melterio.data.PosandroBase;
import com.melterio.ui.welcome.Register;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push delivery as the host does it: the service is created and handed a token or a message whose
 * data carries the backend's JSON under "message".
 */
@RunWith(RobolectricTestRunner.class)
public class FCMListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly created service.
     */
    private final FCMListenerService service = Robolectric.buildService(FCMListenerService.class).create().get();

    @Test
    public void newTokenIsRegisteredWithTheBackend() {
        // Starts the test backend and points the app at it before Register's activation runs.
        TestHost.backend();
        Activity register = Robolectric.buildActivity(Register.class).setup().get();
        ((TextView) register.findViewById(R.id.txt_account_email)).setText("owner@harbour-deli.example");
        ((TextView) register.findViewById(R.id.txt_password)).setText("sourdough");
        register.findViewById(R.id.btn_activate).performClick();
        // Activation finishes Register once the backend has answered; only then is the service
        // handed a token.
        TestHost.waitFor(register::isFinishing);

        service.onNewToken("push-token-1");
        // The token reaches regID asynchronously, so the test runs the looper until it appears
        // instead of asserting at once.
        TestHost.waitFor(() -> "push-token-1".equals(preferences.getString("regID", "")));
    }

    @Test
    public void messagesOfEachTypeDoTheirWork() {
        // uid 9702 is this device's id: the type 4 message names order 9702|5 and the type 2
        // messages compare their id with it. subscription starts at 1 so that type 3 setting it to
        // 0 is visible.
        preferences.edit().putInt("uid", 9702).putInt("subscription", 1).commit();
        insert(PosandroBase.Customer.CONTENT_URI, "fldMySqlID", "77", "fldName", "Old name");
        // Customer 77 exists under an old name and order ref 5 belongs to device 9702; later
        // messages update the one and remove the other.
        insert(PosandroBase.Order.CONTENT_URI, "fldDID", "9702", "fldRef", "5", "fldStatus", "0");

        // Type 1 matches customers by fldMySqlID: 77 is renamed in place and marked sent, 78 is
        // added as a new row.
        push("{\"type\":1,\"payload\":{\"id\":77,\"fldName\":\"Jo Regular\",\"fldContact\":\"07700 900401\",\"fldEmail\":\"jo@mail.example\"}}");
        push("{\"type\":1,\"payload\":{\"id\":78,\"fldName\":\"Sam New\",\"fldContact\":\"\",\"fldEmail\":\"\"}}");
        assertEquals(1, count(PosandroBase.Customer.CONTENT_URI, "fldMySqlID=77 AND fldName='Jo Regular' AND fldSent=1"));
        assertEquals(1, count(PosandroBase.Customer.CONTENT_URI, "fldMySqlID=78"));
        // The same type carrying only an id removes customer 78.
        push("{\"type\":1,\"payload\":{\"id\":78}}");
        assertEquals("a payload with no name deletes", 0, count(PosandroBase.Customer.CONTENT_URI, "fldMySqlID=78"));

        // Type 4 payload values are "device|ref" pairs; 9702|5 matches the seeded order, so the
        // order table ends empty.
        push("{\"type\":4,\"payload\":{\"0\":\"9702|5\"}}");
        assertEquals("an order closed elsewhere goes", 0, count(PosandroBase.Order.CONTENT_URI, null));

        // Type 5 stores an unread message and posts a notification titled with its subject.
        push("{\"type\":5,\"payload\":{\"fldSubject\":\"Price change\",\"fldMessage\":\"Olives now 3.50\",\"fldCreated\":\"2024-05-02 08:00:00\"}}");
        assertEquals(1, count(PosandroBase.Message.CONTENT_URI, "fldSubject='Price change' AND fldRead=0"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Price change", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));

        // Unlike the other types, type 6 keeps its fields at the top level, not under payload; its
        // line lands in OnlineOrderLine with the modifiers joined by a comma.
        push("{\"type\":6,\"orderID\":603,\"orderType\":\"Delivery\",\"slot\":\"19:00\",\"payment\":\"Card\",\"total\":6.1,\"name\":\"Pat Online\","
                + "\"status\":0,\"lines\":[{\"item\":\"Flat white\",\"qty\":2,\"unitPrice\":2.8,\"total\":5.6,\"modifiers\":[\"Oat milk\",\"Extra shot\"]}]}");
        assertEquals(1, count(PosandroBase.OnlineOrder.CONTENT_URI, "fldID=603 AND fldName='Pat Online'"));
        assertEquals(1, count(PosandroBase.OnlineOrderLine.CONTENT_URI, "fldQty=2 AND fldModifiers='Oat milk,Extra shot'"));

        // Type 3 clears the subscription preference and stops OrderService.
        push("{\"type\":3}");
        assertEquals(0, preferences.getInt("subscription", 1));
        assertEquals(OrderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Type 2 acts only when its id equals uid: 9703 changes nothing, while 9702 clears uid,
        // deletes the customers and starts Register.
        push("{\"type\":2,\"payload\":{\"id\":9703}}");
        assertEquals("another device's deactivation is ignored", 9702, preferences.getInt("uid", 0));
        push("{\"type\":2,\"payload\":{\"id\":9702}}");
        assertEquals(0, preferences.getInt("uid", 0));
        assertEquals(0, count(PosandroBase.Customer.CONTENT_URI, null));
        assertEquals(Register.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The assertions after each push don't wait, so every effect of onMessageReceived must be in
     * place when it returns.
     */
    private void push(String message) {
        service.onMessageReceived(new RemoteMessage("backend", Map.of("message", message)));
    }

    /**
     * Takes only Strings and drops the URI insert returns, since no test here needs the new row's
     * id.
     */
    private void insert(Uri uri, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        app.getContentResolver().insert(uri, values);
    }

    private int count(Uri uri, String selection) {
        try (Cursor c = app.getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }
}
