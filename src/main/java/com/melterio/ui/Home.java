/*
 * Serves as the main screen after sign-in: it stores the signed-in user in the default
 * preferences, builds the list of clocked-in staff and wires each tile and menu entry to an area.
 * Areas that need access go through openArea, which either shows the PIN dialog or calls
 * onPinAccess at once. onPinAccess then starts the area class carried in the bundle, or shows the
 * messages when the bundle carries none. A lapsed subscription shows a re-activate button instead
 * of starting the upload service, and reActivate starts the service once the backend confirms.
 * With multi-device sync on, syncClockIns reconciles the local clock-ins with Firebase and keeps a
 * child listener, which onDestroy removes.
 */
package com.melterio.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.melterio.R;
import com.melterio.adapters.EmployeeAdapter;
import com.melterio.adapters.MessageAdapter;
import com.melterio.data.PosandroBase;
import com.melterio.models.ClockIn;
import com.melterio.service.OrderService;
import com.melterio.service.ServiceAPI;
import com.melterio.ui.customers.Customers;
import com.melterio.ui.intelligence.Intelligence;
import com.melterio.ui.inventory.Replenishing;
import com.melterio.ui.online.Online;
import com.melterio.ui.orders.Orders;
import com.melterio.ui.setting.AuditLogs;
import com.melterio.ui.setting.Settings;
import com.melterio.utils.BaseActivity;
import com.melterio.utils.Common;
import com.melterio.utils.MultiSyncEmployee;
import com.melterio.utils.OrderHelper;
import com.melterio.utils.PinHelper;
import com.melterio.utils.Shared;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The hub after sign-in. It opens each area behind the PIN type that names it, lists the clocked-in
 * staff, shows the unread messages and starts the upload service.
 */
public class Home extends BaseActivity implements PinHelper.PinListener {

    /**
     * fUpdatedDate is the name MessageAdapter reads the date by.
     */
    private static final String[] messageProjections = {"_id", "fldSubject", "fldMessage", "fldCreated as fUpdatedDate", "fldRead"};

    /**
     * ButterKnife fills these fields in onCreate, after setContentView; they are null before that
     * call.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.recycler_view_clock)
    RecyclerView recycler_view_clock;

    @BindView(R.id.img_new)
    ImageView img_new;

    @BindView(R.id.img_orders)
    ImageView img_orders;

    @BindView(R.id.img_inventory)
    ImageView img_inventory;

    @BindView(R.id.img_customers)
    ImageView img_customers;

    @BindView(R.id.img_intelligence)
    ImageView img_intelligence;

    @BindView(R.id.txt_notification)
    TextView txt_notification;

    @BindView(R.id.btn_re_activate)
    Button btn_re_activate;

    @BindView(R.id.dev)
    TextView txt_dev;

    @BindView(R.id.ln_root)
    ConstraintLayout ln_root;

    /**
     * PinHelper and MultiSyncEmployee add and remove the rows of this list as staff clock in and
     * out, here or on another device.
     */
    public EmployeeAdapter clockAdapter;
    /**
     * The userUID preference; empty while multi-device sync is off.
     */
    public String multipleDeviceSyncing;

    private SharedPreferences preferences;
    /**
     * The reference and listener are set only by syncClockIns, and only when the device is online;
     * otherwise both stay null.
     */
    private DatabaseReference mDatabaseReference;
    private ChildEventListener mChildEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        // Binding must follow setContentView, because ButterKnife looks the ids up in the inflated
        // layout.
        ButterKnife.bind(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The signed-in user, read by Orders, Split and the audit log.
        preferences.edit()
                .putInt("userid", getIntent().getIntExtra("userid", 0))
                .putString("user", getIntent().getStringExtra("name"))
                .apply();
        // The value is read once here. A later change to userUID takes effect only when this
        // screen is created again.
        multipleDeviceSyncing = preferences.getString("userUID", "");

        setSupportActionBar(toolbar);
        txt_dev.setText(Common.Companion.getBuildText(this));

        // The starting rows come from the local clock-ins. Tapping a row opens the PIN dialog as
        // CLOCK_OUT, with that record's id, uid and name.
        clockAdapter = new EmployeeAdapter(new MultiSyncEmployee(this).getClockIns(), clockIn -> {
            Bundle bundle = new Bundle();
            bundle.putString("TYPE", "CLOCK_OUT");
            bundle.putLong("id", clockIn.getId());
            bundle.putLong("uid", clockIn.getUid());
            bundle.putString("name", clockIn.getName());
            new PinHelper(this).showPinDialog(bundle);
        });
        recycler_view_clock.setAdapter(clockAdapter);

        // Orders creates the order itself, behind its own new-order PIN.
        img_new.setOnClickListener(v -> startActivity(new Intent(this, Orders.class).putExtra("new_order", 1)));
        // Each of these tiles passes the access type that the PIN must carry, together with the
        // area to open.
        img_orders.setOnClickListener(v -> openArea("fldAccessOrders", Orders.class));
        img_inventory.setOnClickListener(v -> openArea("fldAccessReplenish", Replenishing.class));
        // Customers opens with no PIN check at all.
        img_customers.setOnClickListener(v -> startActivity(new Intent(this, Customers.class)));
        img_intelligence.setOnClickListener(v -> openArea("fldAccessBI", Intelligence.class));
        // A null area makes onPinAccess show the messages dialog instead of starting an activity.
        txt_notification.setOnClickListener(v -> openArea("AccessPushMessage", null));
        btn_re_activate.setOnClickListener(v -> reActivate());

        // Push type 3 sets subscription 0 and stops the upload service; it stays stopped until the
        // backend re-activates the account.
        if (preferences.getInt("subscription", 1) == 0) {
            // A missing subscription preference defaults to 1 and counts as active, so only an
            // explicit 0 hides the service behind this button.
            btn_re_activate.setVisibility(View.VISIBLE);
        } else {
            startOrderService();
        }

        // Sync starts only when userUID is not empty.
        if (!multipleDeviceSyncing.isEmpty()) {
            syncClockIns();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The unread count is recounted each time the screen returns, so messages that arrived
        // meanwhile are included.
        showMessageCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This check is needed because syncClockIns may have returned early while offline; when
        // the reference is set, the listener was set in the same call.
        if (mDatabaseReference != null) {
            mDatabaseReference.removeEventListener(mChildEventListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.home_clock_in:
                Bundle bundle = new Bundle();
                bundle.putString("TYPE", "CLOCK_IN");
                // Clock-in passes the account id. Clock-out instead passes the chosen record's id,
                // uid and name.
                bundle.putInt("accountid", preferences.getInt("accountid", 0));
                new PinHelper(this).showPinDialog(bundle);
                break;
            case R.id.home_online:
                startActivity(new Intent(this, Online.class));
                break;
            case R.id.home_sync:
                openArea("fldAccessSync", Sync.class);
                break;
            case R.id.home_audit_logs:
                openArea("AccessAudit", AuditLogs.class);
                break;
            case R.id.home_settings:
                openArea("AccessSettings", Settings.class);
                break;
        }
        // Handled items still return super's result, because each case only breaks out of the
        // switch.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for the PIN of a user with the access the type names, when PINs are on. The area is
     * carried in the bundle that PinHelper hands back; no area means the messages.
     */
    private void openArea(String type, Class<?> area) {
        Bundle bundle = new Bundle();
        bundle.putString("TYPE", type);
        // A Class is Serializable, so the target travels inside the bundle; null is stored for the
        // messages.
        bundle.putSerializable("area", area);

        // The employee count defaults to 1 and disable_pin to false. When no PIN is needed, the
        // same bundle goes straight to onPinAccess, so both paths open the area in one place.
        if (OrderHelper.showPinAuthentication(preferences.getInt("employee_count", 1), preferences.getBoolean("disable_pin", false))) {
            new PinHelper(this).showPinDialog(bundle);
        } else {
            onPinAccess(bundle);
        }
    }

    @Override
    public void onPinAccess(Bundle bundle) {
        Class<?> area = (Class<?>) bundle.getSerializable("area");

        if (area == null) {
            showMessages();
        } else {
            startActivity(new Intent(this, area));
        }
    }

    /**
     * Home asks for no tender access, so this has nothing to do.
     */
    @Override
    public void onTenderAccess(Bundle bundle) {
    }

    private void showMessageCount() {
        // Only _id is projected, since only the row count is used. A null cursor leaves the count
        // at 0.
        Cursor cursor = getContentResolver().query(PosandroBase.Message.CONTENT_URI, new String[]{"_id"}, "fldRead=0", null, null);
        int unread = 0;

        if (cursor != null) {
            unread = cursor.getCount();
            cursor.close();
        }
        txt_notification.setText(getResources().getString(R.string.home_messages, unread));
    }

    /**
     * Lists every message, newest first. Closing the list marks them all read.
     */
    private void showMessages() {
        // The cursor stays open while the list shows it and is closed only in the dismiss
        // listener; closing it earlier would leave the adapter nothing to read.
        final Cursor cursor = getContentResolver().query(PosandroBase.Message.CONTENT_URI, messageProjections, null, null, "_id DESC");
        ListView list = new ListView(this);
        list.setAdapter(new MessageAdapter(this, R.layout.messages_row, cursor, new String[]{}, new int[]{}));

        new MaterialDialog.Builder(this)
                .title(R.string.home_messages_title)
                .customView(list, false)
                .positiveText(R.string.ok)
                .theme(Theme.DARK)
                .dismissListener(dialog -> {
                    ContentValues values = new ContentValues();
                    values.put("fldRead", 1);

                    // _id is the first projected column, so getLong(0) gives each row's id. Every
                    // listed message is written as read, including those already read.
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        getContentResolver().update(ContentUris.withAppendedId(PosandroBase.Message.CONTENT_ID_URI_BASE, cursor.getLong(0)), values, null, null);
                    }
                    cursor.close();
                    // Recounting after the updates brings the label down to 0 unread.
                    showMessageCount();
                })
                .show();
    }

    /**
     * The upload service needs a registered account and is not part of the lite version.
     */
    private void startOrderService() {
        // An accountid of 0 means no registered account. The liteVersion flag also keeps the
        // service off.
        if (preferences.getInt("accountid", 0) != 0 && !preferences.getBoolean("liteVersion", false)) {
            startService(new Intent(this, OrderService.class));
        }
    }

    /**
     * Asks the backend to re-activate a lapsed subscription. Only a reply that carries subscription
     * 1 lifts the lapse; any other reply shows the backend's error.
     */
    private void reActivate() {
        // The call is asynchronous; Retrofit on Android delivers these callbacks on the main
        // thread, so they may change views directly.
        ServiceAPI.getServiceAPIClient(null).reActivate(preferences.getInt("accountid", 0), preferences.getString("email", "")).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // This is the default text for a failed HTTP reply, for example "500 - Internal
                // Server Error".
                String message = response.code() + " - " + response.message();

                if (response.isSuccessful()) {
                    try {
                        // The body is typed as Object, so Gson turns it back into JSON text before
                        // it is parsed as an object.
                        JSONObject data = new JSONObject(new Gson().toJson(response.body()));

                        // optInt gives 0 when the key is missing, so a reply without subscription
                        // does not count as re-activated.
                        if (data.optInt("subscription") == 1) {
                            preferences.edit().putInt("subscription", 1).apply();
                            btn_re_activate.setVisibility(View.GONE);
                            startOrderService();
                            return;
                        }
                        // optString gives an empty string when there is no error key, and the
                        // dialog then shows no text.
                        message = data.optString("error");
                    } catch (JSONException e) {
                        // This is reached when the body is not a JSON object, such as a bare array
                        // or string.
                        message = e.toString();
                    }
                }
                Shared.MsgDialog(Home.this, message, getResources().getString(R.string.app_not));
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Shared.MsgDialog(Home.this, t.toString(), getResources().getString(R.string.app_not));
            }
        });
    }

    /**
     * Keeps the local clock-ins in step with the other devices of this outlet: drops the local
     * open clock-ins the shared list no longer has, then follows each change to that list.
     */
    private void syncClockIns() {
        if (!Shared.isOnline(this)) {
            // No listeners are attached here, so the list keeps only the local clock-ins until the
            // screen is created again while online.
            Shared.multiSyncSnackbar(this, ln_root);
            return;
        }

        // The path is userUID/outletID/employees, with outletID defaulting to 0. Only devices that
        // share both values see each other's clock-ins.
        mDatabaseReference = FirebaseDatabase.getInstance().getReference().child(multipleDeviceSyncing + "/" + preferences.getInt("outletID", 0) + "/employees");

        // The single read runs first and drops the local open clock-ins that are missing from the
        // shared list. The adapter is then rebuilt from the result.
        mDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                MultiSyncEmployee multiSyncEmployee = new MultiSyncEmployee(Home.this);
                multiSyncEmployee.compareEmployeesWithSnapshot(dataSnapshot);
                clockAdapter.setData(multiSyncEmployee.getClockIns());
                clockAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Firebase calls onChildAdded once for each child already present when the listener is
        // attached, so existing clock-ins also pass through updateClockIn.
        mChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChild) {
                updateClockIn(snapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChild) {
                updateClockIn(snapshot);
            }

            // Removals are ignored here; records missing from the shared list are dropped only by
            // the single read when the screen opens.
            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChild) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        mDatabaseReference.addChildEventListener(mChildEventListener);
    }

    /**
     * The snapshot key is the clock-in's push ID.
     */
    private void updateClockIn(DataSnapshot snapshot) {
        // getValue fills ClockIn's public fields by name from the snapshot's keys.
        ClockIn clockIn = snapshot.getValue(ClockIn.class);
        // The push ID is not among the stored values, so it is copied from the snapshot key before
        // the local record is updated.
        clockIn.setPushID(snapshot.getKey());
        new MultiSyncEmployee(this).updateMultiSyncEmployee(clockIn);
    }
}
