/*
 * Runs the inventory replenishing screen: a three-tab pager plus the dialogs that start, summarise
 * and email stock control records (stocktakes and returns). On create, the activity reads account,
 * device and outlet values from default preferences and then pulls the account's item list from
 * the server into the local Item table. Starting a new stocktake or return from the menu requires
 * that the pull succeeded in this activity instance, that no unsent order is open and that no
 * stock updater row exists. The nested dialogs share the static outlet name and the activity's
 * preferences, and they chain from summary to email by the server-side id of a stock control row.
 */
package com.melterio.ui.inventory;

import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.melterio.R;
import com.melterio.adapters.MyCountedReplenishAdapter;
import com.melterio.adapters.MyReturnReplenishAdapter;
import com.melterio.data.PosandroBase;
import com.melterio.models.Item;
import com.melterio.service.ServiceAPI;
import com.melterio.utils.BaseActivity;
import com.melterio.utils.Shared;
import com.melterio.utils.Utils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Replenishing extends BaseActivity {

    public final static String TAG = Replenishing.class.getName();
    /**
     * Static so the nested static dialog classes can show it without an activity reference; it
     * holds whatever the latest onCreate read from preferences.
     */
    public static String OUTLET_NAME;
    public static String accountEmail;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tab_layout)
    TabLayout tab_layout;
    @BindView(R.id.view_pager)
    ViewPager view_pager;

    // shared preferences
    private SharedPreferences preferences;
    public String registerName;

    private int deviceID;
    private int accountID;
    /**
     * Read from preferences; zero blocks both "new stocktake" and "new return" in the options
     * menu.
     */
    private int trackedItemsCount;
    /**
     * Becomes true only after a sync whose response carried an empty error string; it is never
     * reset, so one good sync unlocks the menu actions for the life of this instance.
     */
    private boolean inventoryItemsSynced = false;

    //history view projections
    private static String[] projectionsHistoryViewReturn = {"_id",
            "sum(fldQty) AS totalQty",
            "sum(fldReturnValue) AS totalValue"};

    /**
     * Aggregate projection for the stocktake summary: the sums collapse the selected rows into one
     * row, read by column index 1 to 3, so the column order here must match those indexes.
     */
    private static String[] projectionsHistoryView = {"_id",
            "sum(fldCounted) AS totalCounted",
            "sum(fldDifference) AS totalDifference",
            "sum(fldCostDifference) AS totalCostDifference"};

    /**
     * Per-item columns for a return's item list, handed to MyReturnReplenishAdapter; the
     * table-qualified _id suits a query that joins tables.
     */
    private static String[] returnProjections = {"r._id",
            "fldItemID",
            "fldStock",
            "fldQty",
            "fldReturnValue",
            "fldItem"};

    /**
     * Per-item columns for a stocktake's item list, handed to MyCountedReplenishAdapter.
     */
    private static String[] projectionsCounted = {"s._id",
            "fldItemID",
            "fldExpectedStock",
            "fldCounted",
            "fldItem",
            "fldCostDifference"};

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_bar_layout);
        // Binding must come before setupToolbar, which hands the bound toolbar to
        // setSupportActionBar.
        ButterKnife.bind(this);

        setupToolbar();

        // These values must be loaded before the sync at the end of onCreate, which sends
        // accountID, accountEmail and deviceID to the server.
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        OUTLET_NAME = preferences.getString("outletName", "");
        accountID = preferences.getInt("accountid", 0);
        deviceID = preferences.getInt("uid", 0);
        accountEmail = preferences.getString("email", "");
        trackedItemsCount = preferences.getInt("trackedItemsCount", 0);

        // The preferences field is reassigned from the activity context; the email dialog later
        // reads and writes through this same field.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        registerName = preferences.getString("registerName", "");

        // Once the pager is attached, onCreate ends by starting syncInventoryItems, so the tabs
        // appear while the item download runs.
        MyPagerAdapter myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        view_pager.setAdapter(myPagerAdapter);
        tab_layout.setupWithViewPager(view_pager);

        // it may need to update the item table within this activity
        syncInventoryItems();
    }

    private void setupToolbar() {
        // Set up the toolbar.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Downloads the account's inventory items and writes each one onto its local Item row, keyed
     * by the server item id. The flow is: Retrofit enqueue, then an AsyncTask for the database
     * work, then onPostExecute to report a server-side error on the UI thread. HTTP errors and
     * network failures close the progress dialog and show a message instead.
     */
    private void syncInventoryItems() {
        // When offline, nothing is requested and inventoryItemsSynced keeps its current value, so
        // the menu actions keep asking for an update.
        if (Shared.isOnline(this)) {
            // Not cancelable, so the user cannot act on the screen until one of the response paths
            // dismisses it.
            final MaterialDialog dialogProgress = new MaterialDialog.Builder(this)
                    .content(R.string.msg_updated_items)
                    .progress(true, 0)
                    .cancelable(false)
                    .build();
            dialogProgress.show();
            ServiceAPI.ServiceInterface serviceAPI = ServiceAPI.getServiceAPIClient(null);
            Call<com.melterio.models.InventoryItems> call = serviceAPI.getInventoryItems(accountID, accountEmail, deviceID);
            call.enqueue(new Callback<com.melterio.models.InventoryItems>() {
                @Override
                public void onResponse(Call<com.melterio.models.InventoryItems> call, Response<com.melterio.models.InventoryItems> response) {
                    Log.e(TAG, response.raw().networkResponse().toString());
                    if (response.isSuccessful()) {
                        // A successful HTTP status can still carry an application error in
                        // data.error; that case is handled inside the background task.
                        final com.melterio.models.InventoryItems data = response.body();
                        // use an asynctask to insert the data into the db
                        new AsyncTask<Void, Void, Void>() {
                            String error = "";
                            @Override
                            protected Void doInBackground(Void... params) {
                                // A non-empty error skips every write, and the flag stays false.
                                if (!data.error.isEmpty()) {
                                    error = data.error;
                                } else {
                                    // Each item is applied with update on its id URI, never
                                    // insert, so only rows matching an existing id are changed.
                                    for (Item item : data.items) {
                                        ContentValues values = new ContentValues();
                                        values.put("fldItem", item.item);
                                        values.put("fldDescription", item.description);
                                        values.put("fldPrice", item.price);
                                        values.put("fldPurchasePrice", item.purchasePrice);
                                        values.put("fldTax", item.tax);
                                        values.put("fldUPC", item.upc);
                                        values.put("fldQOH", item.qoh);
                                        values.put("fldTrigger", item.trigger);
                                        values.put("fldTracked", item.tracked);
                                        values.put("fldType", item.type);
                                        values.put("fldForcedModifierGroup", item.forcedModifierGroup);
                                        // update the Item table
                                        Uri uri = ContentUris.withAppendedId(PosandroBase.Item.CONTENT_ID_URI_BASE, item.id);
                                        getContentResolver().update(uri, values, null, null);
                                    }
                                    // Set only after every item has been written, which is the
                                    // state the options menu checks before opening the stocktake
                                    // or return dialog.
                                    inventoryItemsSynced = true;
                                }
                                dialogProgress.dismiss();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                dialogProgress.dismiss();
                                // The error text captured in the background is shown here on the
                                // UI thread.
                                if (!error.isEmpty()) {
                                    Shared.MsgDialog(Replenishing.this, data.error, getResources().getString(R.string.app_not));
                                }
                            }
                        }.execute(null, null, null);
                    } else {
                        dialogProgress.dismiss();
                        // The message combines the status code and reason phrase, for example "404
                        // Not Found".
                        Shared.MsgDialog(Replenishing.this, response.code() + " " + response.raw().message(), getResources().getString(R.string.app_not));
                    }
                }
                @Override
                public void onFailure(Call<com.melterio.models.InventoryItems> call, Throwable t) {
                    dialogProgress.dismiss();
                    // Network or conversion failures end up here, and the throwable's text is
                    // shown as-is.
                    Shared.MsgDialog(Replenishing.this, t.toString(), getResources().getString(R.string.app_not));
                }
            });
        } else {
            // Offline case: the user sees a short toast, and no dialog or request is made.
            Toast.makeText(this, getResources().getString(R.string.msg_not_online), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item ids 1, 2 and 3 are the values switched on in onOptionsItemSelected: new stocktake,
        // new return and help.
        menu.add(Menu.NONE, 1, 1, getResources().getString(R.string.lbl_new_stocktake)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, 2, 2, getResources().getString(R.string.lbl_new_return)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(Menu.NONE, 3, 3, R.string.help).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }


    /**
     * Both gating queries run for every menu selection, including help and the home button, and
     * both cursors are closed after the switch. The sort order string carries a LIMIT 1, so each
     * count is 0 or 1 and acts as an existence check.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // check for stock updaters
        Cursor c = getContentResolver().query(PosandroBase.StockUpdater.CONTENT_URI, new String[]{"_id"}, null, null, "_id LIMIT 1");

        // check if there are pending stock orders
        Cursor pendingCursor = getContentResolver().query(PosandroBase.Order.CONTENT_URI, null,
                "fldSent=0 AND + fldStatus IN (0, 1)", null,
                "fldUpdatedDate LIMIT 1");

        // Cases 1 and 2 differ only in the type passed to MsgDialogStockControl: 1 for a
        // stocktake, 4 for a return.
        switch (item.getItemId()) {
            case 1:
                // All three conditions must hold: no unsent order with status 0 or 1, a non-zero
                // tracked item count, and no stock updater row. Otherwise the user is told there
                // are outstanding orders or tracked items.
                if (pendingCursor.getCount() <= 0 && trackedItemsCount != 0 && c.getCount() <= 0) {
                    // If the download has not succeeded yet, the user is offered another sync
                    // instead of the dialog.
                    if (inventoryItemsSynced) {
                        DialogFragment newFragment = MsgDialogStockControl.newInstance(1);
                        newFragment.show(getFragmentManager(), "dialogStocktake");
                        newFragment.setCancelable(false);
                    } else {
                        msgUpdateNow();
                    }
                } else {
                    Shared.MsgDialog(this, getResources().getString(R.string.lbl_outstanding_orders_tracked_items), getResources().getString(R.string.app_not));
                }
                break;
            case 2:
                if (pendingCursor.getCount() <= 0 && trackedItemsCount != 0 && c.getCount() <= 0) {
                    // Type 4 makes the dialog create a return record and open the Return activity.
                    if (inventoryItemsSynced) {
                        DialogFragment newFragment = MsgDialogStockControl.newInstance(4);
                        newFragment.show(getFragmentManager(), "dialogStocktake");
                        newFragment.setCancelable(false);
                    } else {
                        msgUpdateNow();
                    }
                } else {
                    Shared.MsgDialog(this, getResources().getString(R.string.lbl_outstanding_orders_tracked_items), getResources().getString(R.string.app_not));
                }
                break;
            case 3:
                Shared.MsgDialog(this, getResources().getString(R.string.help_stock), getResources().getString(R.string.app_not));
                break;
        }

        // Closed after the switch, so they are released whichever branch ran.
        c.close();
        pendingCursor.close();
        // The superclass still receives every selection, for example the home button enabled in
        // setupToolbar.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks whether to download the items now. Yes reruns the full sync, with its progress dialog;
     * no just closes the prompt.
     */
    private void msgUpdateNow() {
        new MaterialDialog.Builder(this)
                .iconRes(android.R.drawable.ic_dialog_info)
                .title(getResources().getString(R.string.app_not))
                .content(getResources().getString(R.string.msg_update_items))
                .positiveText(getResources().getString(R.string.yes))
                .negativeText(getResources().getString(R.string.no))
                .theme(Theme.DARK)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        syncInventoryItems();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }
                })
                .show();
    }

    /**
     * Supplies the three tabs in a fixed order: tracked items, stock update operations and stock
     * history.
     */
    class MyPagerAdapter extends FragmentPagerAdapter {

        String[] tabs;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            // getPageTitle indexes this array with positions 0 to 2, so the array needs at least
            // three entries.
            tabs = getResources().getStringArray(R.array.replenishing_tabs);
        }

        @Override
        public Fragment getItem(int position) {
            // Each position from 0 to getCount minus one returns a new fragment; the trailing null
            // is reached only for positions outside that range.
            switch (position) {
                case 0:
                    return new TrackedItems();
                case 1:
                    return new StockUpdateOperations();
                case 2:
                    return new StockHistory();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position];
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    //================================================================================
    // Stocktake
    //================================================================================
    public static class MsgDialogStockControl extends DialogFragment {

        /**
         * Built in onCreateView from a type prefix and the current time; shown to the user, stored
         * as fldName and passed to the next activity.
         */
        private String name;
        private int type;
        /**
         * Copied from type for the accepted values 1 and 4, and written to the new row's fldType.
         */
        int stockControlType = 0;

        /**
         * The type is kept both in the field and in the arguments bundle, so onCreate can restore
         * it when the system recreates the fragment without calling newInstance.
         */
        public static MsgDialogStockControl newInstance(int type) {
            MsgDialogStockControl f = new MsgDialogStockControl();
            f.type = type;
            Bundle args = new Bundle();
            args.putInt("type", type);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Arguments take precedence over the field, because they survive recreation.
            if (getArguments() != null) {
                type = getArguments().getInt("type");
            }
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.stocktake_dialog, container, false);

            Button btnYes = (Button) view.findViewById(R.id.btn_yes);
            Button btnNo = (Button) view.findViewById(R.id.btn_no);

            DateTime dt = new DateTime();
            // The same DateTime supplies the name suffix and, later, fldCreatedDate, so both
            // describe the same moment.
            String s = Utils.getDateTime(dt, 6);

            // Type 1 sets up a stocktake and type 4 a return; each sets the title label, the name
            // prefix and stockControlType.
            switch (type) {
                case 1:
                    name = "Stocktake_" + s;
                    ((TextView) view.findViewById(R.id.lbl_app_not)).setText(getResources().getString(R.string.lbl_new_stocktake));
                    stockControlType = 1;
                    break;
                case 4:
                    name = "Return_" + s;
                    ((TextView) view.findViewById(R.id.lbl_app_not)).setText(getResources().getString(R.string.lbl_new_return));
                    stockControlType = 4;
                    break;
            }

            ((TextView) view.findViewById(R.id.txt_timestamp)).setText(name);
            ((TextView) view.findViewById(R.id.txt_outlet_name)).setText(OUTLET_NAME);

            btnYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A new stock control row starts with status 0 and not sent, and the activity
                    // opened next works on that row.
                    ContentValues values = new ContentValues();
                    values.put("fldType", stockControlType);
                    values.put("fldName", name);
                    values.put("fldCreatedDate", Shared.fmt.print(dt));
                    values.put("fldStatus", 0);
                    values.put("fldSent", 0);

                    // If the insert returns no URI, nothing opens and the dialog stays up.
                    Uri uri = getActivity().getContentResolver().insert(PosandroBase.StockControl.CONTENT_URI, values);
                    if (uri != null) {
                        // The new row's id is taken from the last path segment of the returned URI
                        // and passed as the _id extra.
                        long sc_id = ContentUris.parseId(uri);

                        Intent intent = null;
                        // The Stocktake activity handles type 1 and the Return activity type 4.
                        switch (type) {
                            case 1:
                                intent = new Intent(getActivity(), Stocktake.class);
                                break;
                            case 4:
                                intent = new Intent(getActivity(), Return.class);
                                break;
                        }
                        intent.putExtra("_id", sc_id);
                        intent.putExtra("fldName", name);
                        intent.putExtra("outletName", OUTLET_NAME);
                        startActivity(intent);

                        // Dismissed only after the follow-up activity has been started.
                        dismiss();
                    }
                }
            });

            btnNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });

            return view;
        }
    }

    //================================================================================
    // Stocktake Summary
    //================================================================================
    public static class DialogStocktakeSummary extends DialogFragment {

        /**
         * Filled both directly in newInstance and from the arguments in onCreate, as in
         * MsgDialogStockControl.
         */
        private long stockID;
        private String stockName;
        private String stockCompleted;

        /**
         * Takes the local stock control id, its display name and a completion text that is shown
         * unchanged.
         */
        public static DialogStocktakeSummary newInstance(long stockID, String stockName, String stockCompleted) {
            DialogStocktakeSummary f = new DialogStocktakeSummary();
            f.stockID = stockID;
            f.stockName = stockName;
            f.stockCompleted = stockCompleted;
            Bundle args = new Bundle();
            args.putLong("stockID", stockID);
            args.putString("stockName", stockName);
            args.putString("stockCompleted", stockCompleted);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                stockID = getArguments().getLong("stockID");
                stockName = getArguments().getString("stockName");
                stockCompleted = getArguments().getString("stockCompleted");
            }
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.stocktake_summary, container, false);

            Button btnEmail = (Button) view.findViewById(R.id.btn_email);
            Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);

            ((TextView) view.findViewById(R.id.lbl_app_not)).setText(String.format(getResources().getString(R.string.lbl_stocktake_summary), stockName));

            // get stockcontrol info
            ((TextView) view.findViewById(R.id.txt_outlet_name)).setText(OUTLET_NAME);
            ((TextView) view.findViewById(R.id.txt_updated_date)).setText(stockCompleted);

            // The same filter on the local stock control id serves both the totals query and the
            // item list query.
            String selection = "fldStockControlID=" + stockID;

            // With the sum projection, this returns one row of totals; each is shown through
            // String.valueOf, so a total of 5 shows as "5.0".
            Cursor cursor = getActivity().getContentResolver().query(PosandroBase.Stocktake.CONTENT_URI, projectionsHistoryView, selection, null, null);
            if (cursor.moveToFirst()) {
                double totalCountedItems = cursor.getDouble(1);
                double totalDifference = cursor.getDouble(2);
                double totalCostDifference = cursor.getDouble(3);

                ((TextView) view.findViewById(R.id.txt_total_counted_items)).setText(String.valueOf(totalCountedItems));
                ((TextView) view.findViewById(R.id.txt_total_difference)).setText(String.valueOf(totalDifference));
                ((TextView) view.findViewById(R.id.txt_total_cost_difference)).setText(String.valueOf(totalCostDifference));
            }
            cursor.close();

            // populate the listview for this history
            Cursor c = getActivity().getContentResolver().query(PosandroBase.Stocktake_Items.CONTENT_URI, projectionsCounted, selection, null, null);
            // Kept open for the list adapter while the view exists, and closed in onDestroyView
            // rather than here.
            itemsCursor = c;
            MyCountedReplenishAdapter adapter = new MyCountedReplenishAdapter(getActivity(), R.layout.replenish_counted_row, c, new String[]{}, new int[]{});
            ListView histList = (ListView) view.findViewById(R.id.list_stocktakes);
            histList.setAdapter(adapter);

            btnEmail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // fldMysqlID of the local stock control row is read fresh on each click.
                    Uri uri = ContentUris.withAppendedId(PosandroBase.StockControl.CONTENT_ID_URI_BASE, DialogStocktakeSummary.this.stockID);
                    Cursor c = getActivity().getContentResolver().query(uri, new String[]{"fldMysqlID"}, null, null, null);
                    if (c.moveToFirst()) {
                        long mySQLStockID = c.getLong(0);
                        // Only a positive id opens the email dialog, which receives that id; zero
                        // shows the not-synced message with the stocktake name.
                        if (mySQLStockID > 0) {
                            DialogFragment newFragment = DialogReplenishEmail.newInstance(mySQLStockID);
                            newFragment.show(getFragmentManager(), "dialogReplenishEmail");
                            newFragment.setCancelable(false);
                        } else {
                            Shared.MsgDialog(getActivity(), String.format(getResources().getString(R.string.msg_stocktake_not_synced), DialogStocktakeSummary.this.stockName), getResources().getString(R.string.app_not));
                        }
                    }
                    c.close();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });

            return view;
        }

        /**
         * Holds the list cursor from onCreateView so it can be closed when the view is torn down.
         */
        private Cursor itemsCursor;

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Null if the view was never created.
            if (itemsCursor != null) {
                itemsCursor.close();
            }
        }
    }

    //================================================================================
    // Return Summary
    //================================================================================
    public static class DialogReturnSummary extends DialogFragment {

        /**
         * Same argument handling as DialogStocktakeSummary, but the queries read the return
         * tables.
         */
        private long stockID;
        private String stockName;
        private String stockCompleted;

        public static DialogReturnSummary newInstance(long stockID, String stockName, String stockCompleted) {
            DialogReturnSummary f = new DialogReturnSummary();
            f.stockID = stockID;
            f.stockName = stockName;
            f.stockCompleted = stockCompleted;
            Bundle args = new Bundle();
            args.putLong("stockID", stockID);
            args.putString("stockName", stockName);
            args.putString("stockCompleted", stockCompleted);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                stockID = getArguments().getLong("stockID");
                stockName = getArguments().getString("stockName");
                stockCompleted = getArguments().getString("stockCompleted");
            }
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.return_summary, container, false);
            Button btnEmail = (Button) view.findViewById(R.id.btn_email);
            Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);

            ((TextView) view.findViewById(R.id.lbl_app_not)).setText(String.format(getResources().getString(R.string.lbl_return_summary), stockName));

            ((TextView) view.findViewById(R.id.txt_outlet_name)).setText(OUTLET_NAME);
            ((TextView) view.findViewById(R.id.txt_updated_date)).setText(stockCompleted);

            String selection = "fldStockControlID=" + stockID;

            // Sums quantity and return value for this stock control id into a single row.
            Cursor cursor = getActivity().getContentResolver().query(PosandroBase.Return.CONTENT_URI, projectionsHistoryViewReturn, selection, null, null);
            if (cursor.moveToFirst()) {
                double qty = cursor.getDouble(1);
                // The value is shown with two decimals, for example 12.5 becomes "12.50"; the
                // quantity goes through String.valueOf, so 3 shows as "3.0".
                double returnValue = cursor.getDouble(2);
                ((TextView) view.findViewById(R.id.txt_total_return_qty)).setText(String.valueOf(qty));
                ((TextView) view.findViewById(R.id.txt_total_return_value)).setText(String.format("%.2f", returnValue));
            }
            cursor.close();

            Cursor c = getActivity().getContentResolver().query(PosandroBase.Return_Items.CONTENT_URI, returnProjections, selection, null, null);
            // Closed in onDestroyView, because the adapter reads from it for as long as the list
            // is shown.
            itemsCursor = c;
            MyReturnReplenishAdapter adapter = new MyReturnReplenishAdapter(getActivity(), R.layout.replenish_counted_row, c, new String[]{}, new int[]{});
            ListView histList = (ListView) view.findViewById(R.id.list);
            histList.setAdapter(adapter);

            btnEmail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Uri uri = ContentUris.withAppendedId(PosandroBase.StockControl.CONTENT_ID_URI_BASE, DialogReturnSummary.this.stockID);
                    Cursor c = getActivity().getContentResolver().query(uri, new String[]{"fldMysqlID"}, null, null, null);
                    if (c.moveToFirst()) {
                        long mySQLStockID = c.getLong(0);
                        // As in the stocktake summary, a positive fldMysqlID is required before
                        // the email dialog opens.
                        if (mySQLStockID > 0) {
                            DialogFragment newFragment = DialogReplenishEmail.newInstance(mySQLStockID);
                            newFragment.show(getFragmentManager(), "dialogReplenishEmail");
                            newFragment.setCancelable(false);
                        } else {
                            Shared.MsgDialog(getActivity(), String.format(getResources().getString(R.string.msg_return_not_synced), DialogReturnSummary.this.stockName), getResources().getString(R.string.app_not));
                        }
                    }
                    c.close();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });

            return view;
        }

        /**
         * Held for onDestroyView for the same reason as in DialogStocktakeSummary.
         */
        private Cursor itemsCursor;

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (itemsCursor != null) {
                itemsCursor.close();
            }
        }
    }

    //================================================================================
    // Replenish Email
    //================================================================================
    public static class DialogReplenishEmail extends DialogFragment {

        /**
         * Each child row holds one EditText and one delete icon; sortEmails reads the rows in
         * order to number any invalid entries.
         */
        private TableLayout tbl_emails;
        /**
         * Rebuilt by sortEmails on every submit or save; it is the list sent to the server and the
         * list saved to preferences.
         */
        private ArrayList<String> recipients = new ArrayList<>();
        /**
         * One-based row numbers of entries that failed validation, also rebuilt by sortEmails.
         */
        private ArrayList<Integer> invalidEmailPosition = new ArrayList<>();
        /**
         * The server-side stock control id, passed to replenishEmails.
         */
        private long mySQLStockID;

        /**
         * The id is also stored in the arguments bundle so onCreate can restore it after
         * recreation.
         */
        public static DialogReplenishEmail newInstance(long mySQLStockID) {
            DialogReplenishEmail f = new DialogReplenishEmail();
            f.mySQLStockID = mySQLStockID;
            Bundle args = new Bundle();
            args.putLong("mySQLStockID", mySQLStockID);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                mySQLStockID = getArguments().getLong("mySQLStockID");
            }
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.replenish_email_dialog, container, false);

            Button btnSaveEmails = (Button) view.findViewById(R.id.btn_save_emails);
            Button btnSubmit = (Button) view.findViewById(R.id.btn_submit);
            Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);

            tbl_emails = (TableLayout) view.findViewById(R.id.tbl_emails);
            ImageView imgAddEmail = (ImageView) view.findViewById(R.id.img_add_email);

            // algorithm to convert dp to pixels
            float d = getResources().getDisplayMetrics().density;
            // Converts 350 dp to pixels for the width of each email field; at density 2.0 this
            // gives 700 pixels.
            int trPixel = (int) (350 * d);
            final TableRow.LayoutParams trParams = new TableRow.LayoutParams(trPixel, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The cast requires the host activity to be Replenishing, since the saved list lives
            // in its preferences field.
            String preDefinedReplenishEmails = ((Replenishing) getActivity()).preferences.getString("preDefinedReplenishEmails", "");
            if (!preDefinedReplenishEmails.isEmpty()) {
                // load predefined emails into the table layout
                String[] emails = preDefinedReplenishEmails.split("\\|");
                // The stored list is pipe-separated, so it is split with an escaped pipe, because
                // a bare pipe is regex alternation; each part gets its own editable row.
                for (String email : emails) {
                    final TableRow tr = new TableRow(getActivity());
                    EditText editText = new EditText(getActivity());
                    editText.setLayoutParams(trParams);
                    editText.setText(email);
                    ImageView img = new ImageView(getActivity());
                    img.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
                    // The delete icon's parent is its row, so removing the parent removes that
                    // email field; later rows shift up and are renumbered by the next sortEmails.
                    img.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            TableRow r = (TableRow) v.getParent();
                            tbl_emails.removeView(r);
                        }
                    });
                    tr.addView(editText);
                    tr.addView(img);

                    //finally add the row to the table
                    tbl_emails.addView(tr);
                }
            }

            // ADD EMAIL FIELD
            imgAddEmail.setOnClickListener(new View.OnClickListener() {
                // A new empty row is refused when the table already holds 10 rows; otherwise the
                // row is built the same way as a preloaded one.
                public void onClick(View v) {
                    // limit the number of email recipients
                    if (tbl_emails.getChildCount() == 10) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.lbl_max_emails), Toast.LENGTH_SHORT).show();
                    } else {
                        final TableRow tr = new TableRow(getActivity());
                        EditText editText = new EditText(getActivity());
                        editText.setLayoutParams(trParams);

                        ImageView img = new ImageView(getActivity());
                        img.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
                        img.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                TableRow r = (TableRow) v.getParent();
                                tbl_emails.removeView(r);
                            }
                        });
                        tr.addView(editText);
                        tr.addView(img);

                        //finally add the row to the table
                        tbl_emails.addView(tr);
                    }
                }
            });

            // Validates every row before sending anything: any invalid row blocks the request, and
            // the user is told which rows failed.
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sortEmails();

                    // Positions are joined with ", ". For example, bad rows 1 and 3 give "1, 3"
                    // with the plural message; one bad row uses the singular message.
                    if (invalidEmailPosition.size() > 0) {
                        //build invalid email position string or string
                        StringBuilder emailPosition = new StringBuilder();
                        String sepChar = "";

                        for (Integer i : invalidEmailPosition) {
                            emailPosition.append(sepChar);
                            emailPosition.append(i);
                            sepChar = ", ";
                        }
                        if (invalidEmailPosition.size() > 1) {
                            Toast.makeText(getActivity(), String.format(getResources().getString(R.string.lbl_emails_invalid), emailPosition.toString()), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), String.format(getResources().getString(R.string.lbl_email_invalid), emailPosition.toString()), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // With no invalid rows and no recipients, the user is asked to enter at
                        // least one email.
                        if (recipients.size() > 0) {
                            // stock control exists on remote server so it can be emailed
                            final MaterialDialog dialogProgress = new MaterialDialog.Builder(getActivity())
                                    .content(R.string.sending_email)
                                    .progress(true, 0)
                                    .cancelable(false)
                                    .build();
                            dialogProgress.show();

                            // Account and device ids are read again from the activity's
                            // preferences when the email is sent.
                            int accountID = ((Replenishing) getActivity()).preferences.getInt("accountid", 0);
                            int deviceID = ((Replenishing) getActivity()).preferences.getInt("uid", 0);

                            ServiceAPI.ServiceInterface serviceAPI = ServiceAPI.getServiceAPIClient(null);
                            // Sends the server stock control id and the validated recipient list
                            // in one request.
                            Call<Object> call = serviceAPI.replenishEmails(accountID, mySQLStockID, deviceID, recipients);
                            call.enqueue(new Callback<Object>() {
                                @Override
                                public void onResponse(Call<Object> call, Response<Object> response) {
                                    Log.e(TAG, response.raw().networkResponse().toString());
                                    dialogProgress.dismiss();
                                    if (response.isSuccessful()) {
                                        String msg = "";
                                        try {
                                            // The loosely typed body is converted back to JSON
                                            // through Gson so its "msg" field can be read and
                                            // shown.
                                            JSONObject jsonObject = new JSONObject(new Gson().toJson(response.body()));
                                            msg = jsonObject.getString("msg");
                                            Shared.MsgDialog(getActivity(), msg, getResources().getString(R.string.app_not));
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                        // Any successful status closes the dialog, even when the
                                        // body has no readable "msg".
                                        dismiss();
                                    } else {
                                        // On an HTTP error the dialog stays open, so the
                                        // recipients can be changed and sent again.
                                        Shared.MsgDialog(getActivity(), response.code() + " " + response.raw().message(), getResources().getString(R.string.app_not));
                                    }
                                }
                                @Override
                                public void onFailure (Call < Object > call, Throwable t){
                                    dialogProgress.dismiss();
                                    Shared.MsgDialog(getActivity(), t.toString(), getResources().getString(R.string.app_not));
                                }
                            });
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.lbl_enter_one_email), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            btnSaveEmails.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Runs the same validation as submit; only a list with no invalid rows is
                    // saved.
                    sortEmails();
                    if (invalidEmailPosition.size() > 0) {
                        //build invalid email position string or string
                        StringBuilder emailPosition = new StringBuilder();
                        String sepChar = "";

                        for (Integer i : invalidEmailPosition) {
                            emailPosition.append(sepChar);
                            emailPosition.append(i);
                            sepChar = ", ";
                        }
                        if (invalidEmailPosition.size() > 1) {
                            Toast.makeText(getActivity(), String.format(getResources().getString(R.string.lbl_emails_invalid), emailPosition.toString()), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), String.format(getResources().getString(R.string.lbl_email_invalid), emailPosition.toString()), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // save recipients
                        if (recipients.size() > 0) {
                            // Valid recipients are joined with "|", for example two entries become
                            // "first|second", the format that onCreateView splits when loading.
                            StringBuilder tempEmail = new StringBuilder();
                            String sepChar = "";
                            for (String email : recipients) {
                                tempEmail.append(sepChar);
                                tempEmail.append(email);
                                sepChar = "|";
                            }
                            ((Replenishing) getActivity()).preferences.edit().putString("preDefinedReplenishEmails", tempEmail.toString()).apply();
                        } else {
                            ((Replenishing) getActivity()).preferences.edit().putString("preDefinedReplenishEmails", "").apply();
                        }
                        // The toast reports how many recipients were saved, which is zero when the
                        // list was cleared.
                        Toast.makeText(getActivity(), String.format(getResources().getString(R.string.lbl_emails_saved), recipients.size()), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });

            return view;
        }


        /**
         * Rebuilds recipients and invalidEmailPosition from the rows currently in the table. Both
         * lists are cleared first, so stale results from an earlier click never carry over.
         */
        private void sortEmails() {
            recipients.clear();
            invalidEmailPosition.clear();

            // build array list of emails
            for (int i = 0; i < tbl_emails.getChildCount(); i++) {
                // Numbering is i + 1 on the row's current index, so the reported positions match
                // the rows as they now appear on screen.
                TableRow tr = (TableRow) tbl_emails.getChildAt(i);
                for (int j = 0; j < tr.getChildCount(); j++) {
                    View view = tr.getChildAt(j);
                    if (view instanceof EditText) {
                        // Text is trimmed before validation, so surrounding spaces do not make an
                        // entry invalid and are not sent or saved.
                        String email = ((EditText) view).getText().toString().trim();
                        if (Shared.isValidEmail(email)) {
                            recipients.add(email);
                        } else {
                            invalidEmailPosition.add(i + 1);
                        }
                    }
                }
            }
        }
    }
}
