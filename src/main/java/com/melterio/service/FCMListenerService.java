/*
 * Receives Firebase Cloud Messaging pushes and applies them to the local content-provider database
 * or to app state. onMessageReceived turns the data map into a JSONObject and hands it to
 * handleDataMessage, which reads an integer type from the nested "message" object and dispatches
 * on it. The actions are a customer upsert or delete, a wipe and sign-out of the stored user, a
 * subscription stop, order deletions, an inbox message with a notification, or an online order
 * saved with its lines and broadcast on EventBus. Every exception is logged and swallowed, so a
 * bad message leaves any rows already written in place.
 */
package com.melterio.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.melterio.R;
import com.melterio.data.PosandroBase;
import com.melterio.events.OnlineOrderEvent;
import com.melterio.models.OnlineOrder;
import com.melterio.models.OnlineOrderLines;
import com.melterio.ui.welcome.Login;
import com.melterio.ui.welcome.Register;
import com.melterio.utils.Shared;
import com.melterio.utils.Utils;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class FCMListenerService extends FirebaseMessagingService {

    /**
     * The full class name tags every log line from this service.
     */
    private static final String TAG = FCMListenerService.class.getName();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e(TAG, "Refreshed token: " + token);
        // Firebase calls this when a registration token is issued or rotated; each new token is
        // passed on to Shared.updateFCMToken.
        Shared.updateFCMToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            Log.e(TAG, "Data from: " + from);
            Log.e(TAG, "Data payload: " + remoteMessage.getData().toString());

            // Map.toString renders the data as text of the form {key=value, ...}, which is parsed
            // as a JSONObject; the handler then expects a "message" key inside it.
            try {
                handleDataMessage(new JSONObject(remoteMessage.getData().toString()));
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }

    }

    /**
     * Reads the integer type from the "message" object and runs the matching action. Types 1, 2, 4
     * and 5 parse a second JSON document from the string field "payload", while type 6 maps the
     * whole message object. A missing key or wrongly typed value throws JSONException and stops
     * processing at that point; types outside 1 to 6 do nothing.
     */
    private void handleDataMessage(JSONObject json) {
        try {
            JSONObject messageJson = json.getJSONObject("message");

            JSONObject payload;

            int type = messageJson.getInt("type");

            // Default preferences supply the stored uid for type 2 and hold the subscription flag
            // written by type 3.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            switch (type) {
                case 1:
                    //CUSTOMER SYNC
                    payload = new JSONObject(messageJson.getString("payload"));

                    ContentValues values;
                    String where;

                    // A payload carrying fldName is an add or change; one without it is a delete
                    // of the customer whose server id is payload "id".
                    if (payload.has("fldName")) {

                        values = new ContentValues();
                        // fldMySqlID holds the server id and is also the key the update and delete
                        // below match on.
                        values.put("fldMySqlID", payload.getInt("id"));

                        values.put("fldName", payload.getString("fldName"));
                        values.put("fldContact", payload.getString("fldContact"));
                        values.put("fldEmail", payload.getString("fldEmail"));

                        // The address fields are keyed on fldAddress1 alone; if it is present, all
                        // eight must be present, or getString throws and no row is written.
                        if (payload.has("fldAddress1")) {
                            values.put("fldAddress1", payload.getString("fldAddress1"));
                            values.put("fldAddress2", payload.getString("fldAddress2"));
                            values.put("fldAddress3", payload.getString("fldAddress3"));
                            values.put("fldAddress4", payload.getString("fldAddress4"));
                            values.put("fldAddress5", payload.getString("fldAddress5"));
                            values.put("fldPostcode", payload.getString("fldPostcode"));
                            values.put("fldOther", payload.getString("fldOther"));
                            values.put("fldNotes", payload.getString("fldNotes"));
                        }

                        values.put("fldSent", 1);

                        where = "fldMySqlID=" + payload.getInt("id");
                        // update record or insert if condition not satisfied
                        if (getContentResolver().update(PosandroBase.Customer.CONTENT_URI, values, where, null) == 0) {
                            // update returns the number of matched rows; 0 means no local row has
                            // this server id, so the same values are inserted. Example: id 42 with
                            // no local row gives update 0, then an insert.
                            getContentResolver().insert(PosandroBase.Customer.CONTENT_URI, values);
                        }

                    } else {
                        where = "fldMySqlID=" + payload.getInt("id");
                        getContentResolver().delete(PosandroBase.Customer.CONTENT_URI, where, null);
                    }

                    break;
                case 2:
                    //USER SYNC
                    payload = new JSONObject(messageJson.getString("payload"));
                    // Acts only when the pushed id equals the uid in preferences (read as 0 when
                    // absent).
                    if (payload.getInt("id") == preferences.getInt("uid", 0)) {
                        Utils.wipeAllData(this);
                        FirebaseAuth.getInstance().signOut();

                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service
                        // context, and FLAG_ACTIVITY_CLEAR_TASK drops the existing activity stack
                        // so Register becomes the only screen.
                        Intent intent = new Intent(this, Register.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    break;
                case 3:
                    // Type 3 carries no payload: it zeroes the stored subscription value and stops
                    // OrderService.
                    preferences.edit().putInt("subscription", 0).apply();
                    stopService(new Intent(this, OrderService.class));
                    break;
                case 4:
                    payload = new JSONObject(messageJson.getString("payload"));
                    // Each payload value is a string "did|ref"; the pipe is escaped because split
                    // takes a regex. Example: "3|A102" deletes Order rows with fldDID 3 and fldRef
                    // A102. A value with no '|' throws at data[1], and the remaining keys are
                    // skipped.
                    Iterator<?> keys = payload.keys();

                    while (keys.hasNext()) {
                        String key = keys.next().toString();
                        String[] data = payload.getString(key).split("\\|");

                        where = "fldDID=? AND fldRef=?";
                        getContentResolver().delete(PosandroBase.Order.CONTENT_URI, where, new String[]{data[0], data[1]});

                    }
                    break;
                case 5:
                    payload = new JSONObject(messageJson.getString("payload"));

                    ContentValues messageValues = new ContentValues();

                    messageValues.put("fldSubject", payload.getString("fldSubject"));
                    messageValues.put("fldMessage", payload.getString("fldMessage"));
                    messageValues.put("fldCreated", payload.getString("fldCreated"));
                    // New messages are stored with fldRead 0, so they start unread.
                    messageValues.put("fldRead", 0);

                    getContentResolver().insert(PosandroBase.Message.CONTENT_URI, messageValues);

                    // The notification is raised only after the insert has returned.
                    showNotification(payload.getString("fldSubject"), payload.getString("fldMessage"));
                    break;
                case 6:
                    // Type 6 passes the whole message object, not a payload string, to Gson.
                    handleOnlineOrderMessage(messageJson);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Maps the message JSON onto an OnlineOrder with Gson and inserts the order row. It then
     * inserts one line row per item, linked by the new local id, and finally posts an
     * OnlineOrderEvent carrying the filled-in model. Exceptions propagate to handleDataMessage;
     * the inserts are separate, so a failure part way leaves the order row and the earlier lines
     * stored.
     */
    private void handleOnlineOrderMessage(JSONObject jsonOnlineOrder) {
        OnlineOrder onlineOrder = new Gson().fromJson(jsonOnlineOrder.toString(), OnlineOrder.class);

        ContentValues orderValues = new ContentValues();
        orderValues.put("fldID", onlineOrder.getOrderID());
        orderValues.put("fldSlot", onlineOrder.getSlot());
        orderValues.put("fldOrderType", onlineOrder.getOrderType());
        orderValues.put("fldPayment", onlineOrder.getPayment());
        orderValues.put("fldSubTotal", onlineOrder.getSubTotal());
        orderValues.put("fldDiscount", onlineOrder.getDiscount());
        orderValues.put("fldService", onlineOrder.getService());
        orderValues.put("fldDelivery", onlineOrder.getDelivery());
        orderValues.put("fldTotal", onlineOrder.getTotal());
        orderValues.put("fldBuilding", onlineOrder.getBuilding());
        orderValues.put("fldAddress1", onlineOrder.getAddress1());
        orderValues.put("fldAddress2", onlineOrder.getAddress2());
        orderValues.put("fldPostcode", onlineOrder.getPostcode());
        orderValues.put("fldDistance", onlineOrder.getDistance());
        orderValues.put("fldTxnID", onlineOrder.getTxtID());
        orderValues.put("fldInstructions", onlineOrder.getInstructions());
        orderValues.put("fldDeliveryInstructions", onlineOrder.getDeliveryInstructions());

        orderValues.put("fldName", onlineOrder.getName());
        orderValues.put("fldContact", onlineOrder.getContact());
        orderValues.put("fldStatus", onlineOrder.getStatus());
        orderValues.put("fldCreated", onlineOrder.getCreated());

        // The returned URI ends in the new row id; ContentUris.parseId reads that id so each line
        // can refer to its order through fldOrderID.
        Uri uri = getContentResolver().insert(PosandroBase.OnlineOrder.CONTENT_URI, orderValues);

        onlineOrder.setId(ContentUris.parseId(uri));

        // quantity sums the line quantities and is written back to the model on each pass, so
        // after the loop it holds the total. Example: lines with qty 2 and 3 give 5. With no
        // lines, setQty is never called.
        int quantity = 0;
        for (int i = 0; i < onlineOrder.getLines().size(); i++) {

            OnlineOrderLines onlineOrderLine = onlineOrder.getLines().get(i);

            ContentValues orderLineValues = new ContentValues();

            orderLineValues.put("fldOrderID", onlineOrder.getId());
            orderLineValues.put("fldItem", onlineOrderLine.getItem());
            orderLineValues.put("fldQty", onlineOrderLine.getQty());
            orderLineValues.put("fldUnitPrice", onlineOrderLine.getUnitPrice());
            orderLineValues.put("fldTotal", onlineOrderLine.getTotal());

            // The separator is empty only before the first modifier, so ["Extra cheese", "No
            // onion"] becomes "Extra cheese,No onion" and a line with no modifiers stores "".
            String modifiers = "";
            String separator = "";

            for (String modifier : onlineOrderLine.getModifiers()) {
                modifiers = modifiers.concat(separator + modifier);
                separator = ",";
            }

            orderLineValues.put("fldModifiers", modifiers);

            quantity += onlineOrderLine.getQty();

            onlineOrder.setQty(quantity);

            getContentResolver().insert(PosandroBase.OnlineOrderLine.CONTENT_URI, orderLineValues);
        }

        // Posted after all inserts, so subscribers receive the order with its local id and total
        // quantity set.
        EventBus.getDefault().post(new OnlineOrderEvent(onlineOrder));
    }

    /**
     * Builds a notification that opens Login when tapped. FLAG_ONE_SHOT lets the PendingIntent
     * fire only once. Notification id 0 is reused, so each new message replaces the previous
     * notification instead of stacking.
     */
    private void showNotification(String title, String message) {
        Intent intentLauncher = new Intent(this, Login.class);
        intentLauncher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentLauncher, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notification.build());
    }

}
