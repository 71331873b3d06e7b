/*
 * Shows the device's orders in tabs: a grid of open orders, plus one or two lists of closed orders
 * split by fldSent (only one list when liteVersion is set). Each tab reads PosandroBase.Order
 * through a CursorLoader in the activity's shared LoaderManager. New orders are inserted with
 * fldStatus -1 and opened in NewOrder with request code 100, and a new_order result can chain into
 * another new order. Long-pressing open orders starts a multi-select mode that drives the Delete
 * and Select all menu items, a count snackbar and a bulk void. When the userUID preference is set,
 * the Firebase node userUID/outletID/orders is fed through MultiSync, and the activity and
 * open-grid fragment share fields in both directions.
 */
package com.melterio.ui.orders;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melterio.R;
import com.melterio.adapters.MyClosedAdapter;
import com.melterio.adapters.MyOpenAdapter;
import com.melterio.data.PosandroBase;
import com.melterio.databinding.TabBarLayoutBinding;
import com.melterio.printing.SalesPrint;
import com.melterio.utils.BaseActivity;
import com.melterio.utils.Common;
import com.melterio.utils.MultiSync;
import com.melterio.utils.OrderHelper;
import com.melterio.utils.PinHelper;
import com.melterio.utils.Shared;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Each TYPE that onPinAccess handles is one this class puts into the bundles it passes to
 * PinHelper.showPinDialog, so a PIN-gated action's bundle comes back through that switch.
 */
public class Orders extends BaseActivity implements SalesPrint.SalesPrintResponse, PinHelper.PinListener {
    private static final String TAG = Orders.class.getName();
    /**
     * Both cursor adapters get these empty from/to arrays, so SimpleCursorAdapter's own
     * column-to-view binding has nothing to map.
     */
    private static final String[] uiBindFrom = {};
    static int[] uiBindTo = {};
    /**
     * Columns for the open grid. The click handler reads fldRef, fldDisplayReference and fldPushID
     * from these rows, and strftime turns fldUpdatedDate into day/month/year hour:minute under the
     * alias fUpdatedDate.
     */
    private static final String[] openProjections = {
            "_id",
            "fldOrderInfo",
            "fldPeople",
            "fldRef",
            "fldDID",
            "fldDisplayReference",
            "fldCreatedDate",
            "strftime('%d/%m/%Y %H:%M',fldUpdatedDate) as fUpdatedDate",
            "fldItems",
            "fldTotal",
            "fldPushID",
    };
    /**
     * Closed lists skip fldPushID and fldCreatedDate. The row click only reads
     * fldDisplayReference.
     */
    private static final String[] closed_order_projections = {
            "_id",
            "fldDID",
            "fldRef",
            "fldOrderInfo",
            "fldPeople",
            "fldSent",
            "fldDisplayReference",
            "fldTotal",
            "strftime('%d/%m/%Y %H:%M',fldUpdatedDate) as fUpdatedDate"
    };
    private MyPagerAdapter pagerAdapter;
    /**
     * The userUID preference. An empty string turns all Firebase syncing off. Otherwise it is the
     * first segment of the orders path.
     */
    public String multipleDeviceSyncing;
    private OpenGridFragment openOrdersFragment;
    /**
     * Handed to OpenGridFragment, which then gathers kitchen print state on create, resume and
     * remote change.
     */
    public boolean kitchenPrintNotification = false;
    private SharedPreferences preferences;
    /**
     * Initial fldOrderInfo for every order createNewOrder inserts. Only the add-tax flag (1 or 0)
     * varies, and it comes before the final separator.
     */
    private String orderInfoStr;
    /**
     * did is written as fldDID on new orders. outletID is the middle segment of the Firebase path
     * and is also read by OpenGridFragment.
     */
    private int did, outletID;
    /**
     * Activity-level reference used only for the one-shot reconcile in onRestart. It stays null
     * when syncing is off.
     */
    private DatabaseReference mDatabaseReference;
    /**
     * showPinAuthentication gates bulk voids and newOrderPin gates new orders. With
     * originalReference true, the display number equals fldRef.
     */
    private boolean newOrderPin, liteVersion, showPinAuthentication, auditLog, originalReference;
    private Context context;
    /**
     * Created in onCreateOptionsMenu and hidden there. OpenGridFragment toggles them through
     * activateDeleteOperation.
     */
    private MenuItem menuItemDelete, menuItemSelectAll;
    private TabBarLayoutBinding binding;

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs whenever the activity comes back from stopped, for example after NewOrder or Order
     * finishes. The whole orders node is read once and compared with local open orders. The null
     * check covers the case where syncing was off in onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!multipleDeviceSyncing.isEmpty() && mDatabaseReference != null) {
            fireSingleValueEventListener();
        }
    }

    /**
     * Preferences are read before setupToolbar and configureUI because the pager's tab count and
     * the fragments' constructor values come from liteVersion, kitchenPrintNotification and
     * multipleDeviceSyncing.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = TabBarLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        multipleDeviceSyncing = preferences.getString("userUID", "");
        kitchenPrintNotification = preferences.getBoolean("kitchen_print_notification", false);
        outletID = preferences.getInt("outletID", 0);
        newOrderPin = preferences.getBoolean("new_order_pin", false);
        auditLog = preferences.getBoolean("audit_log", false);
        originalReference = preferences.getBoolean("original_reference", true);
        did = preferences.getInt("uid", 0);
        boolean addTax = preferences.getBoolean("add_tax", true);
        liteVersion = preferences.getBoolean("liteVersion", false);
        // Example: add_tax true gives "0|||,,,,||0|1|", and false gives "0|||,,,,||0|0|".
        orderInfoStr = "0|||,,,,||0|" + (addTax ? 1 : 0) + "|";

        int employee_count = preferences.getInt("employee_count", 1);
        boolean disable_pin = preferences.getBoolean("disable_pin", false);

        // The result decides whether a confirmed bulk void goes through the PIN dialog first.
        showPinAuthentication = OrderHelper.showPinAuthentication(employee_count, disable_pin);

        setupToolbar();
        configureUI();

        // Same path the fragment builds. Example: userUID "u1" and outletID 3 give "u1/3/orders".
        if (!multipleDeviceSyncing.isEmpty()) {
            String refChild = multipleDeviceSyncing + "/" + outletID + "/orders";
            mDatabaseReference = FirebaseDatabase.getInstance().getReference().child(refChild);
        }

        // Home's new order starts one at once, as a tender's "new order" result does.
        if (savedInstanceState == null && getIntent().getIntExtra("new_order", 0) == 1) {
            // The null savedInstanceState check stops a recreated activity, such as after
            // rotation, from inserting a second order from the same launch intent. The launch
            // intent is passed as the result data, so onActivityResult reads its new_order extra.
            onActivityResult(100, RESULT_OK, getIntent());
        }
    }

    /**
     * The tab count is 2 in lite and 3 otherwise.
     */
    private void configureUI() {
        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        // The offscreen limit is at least the page count minus one, so no tab fragment is torn
        // down while swiping. That keeps openOrdersFragment and the tab loaders alive.
        binding.viewPager.setOffscreenPageLimit(liteVersion ? 2 : 3);
        binding.viewPager.setAdapter(pagerAdapter);
        binding.tabLayout.setupWithViewPager(binding.viewPager);
    }

    /**
     * Firebase delivers onDataChange on the main thread. The snapshot comparison runs in an
     * AsyncTask so MultiSync's local work happens off it. The listener fires once and needs no
     * removal.
     */
    private void fireSingleValueEventListener() {
        mDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // onPostExecute only calls super, so nothing on the UI side waits for the
                // comparison to finish.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... x) {
                        Log.e(TAG, "fireSingleValueEventListener() - onDataChange - " + dataSnapshot.getChildrenCount());

                        MultiSync multiSync = new MultiSync(context);
                        multiSync.compareOpenOrdersWithSnapshot(dataSnapshot);

                        return null;
                    }

                    protected void onPostExecute(Void x) {
                        super.onPostExecute(x);
                    }
                }.execute(null, null, null);
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                Log.w(TAG, "ChildEventListener : onCancelled - ", firebaseError.toException());
                Toast.makeText(context, getResources().getString(R.string.lbl_contact_developer), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onTenderAccess(Bundle extras) {
    }

    /**
     * AccessNewOrder creates the order under the fldUserID carried in extras. fldAccessVoid passes
     * the same extras on, including fldAction, to the bulk void and its audit entries. Any other
     * TYPE is ignored.
     */
    @Override
    public void onPinAccess(Bundle extras) {
        String strTYPE = extras.getString("TYPE", "");

        switch (strTYPE) {
            case "AccessNewOrder":
                createNewOrder(extras.getInt("fldUserID"));

                break;
            case "fldAccessVoid":
                bulkDeleteOperation(extras);

                break;
        }
    }

    private void setupToolbar() {
        setSupportActionBar(binding.toolbar.toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Item IDs 1 to 4 are the cases in onOptionsItemSelected. Delete and Select all start hidden
     * until the grid enters selection mode.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem create = menu.add(Menu.NONE, 1, 1, getResources().getString(R.string.lbl_new));
        create.setIcon(android.R.drawable.ic_input_add);
        create.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menuItemDelete = menu.add(Menu.NONE, 2, 2, getResources().getString(R.string.delete));
        menuItemDelete.setIcon(android.R.drawable.ic_menu_delete);
        menuItemDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menuItemDelete.setVisible(false);

        menuItemSelectAll = menu.add(Menu.NONE, 3, 3, getResources().getString(R.string.select_all));
        menuItemSelectAll.setIcon(R.drawable.baseline_select_all_white_24);
        menuItemSelectAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menuItemSelectAll.setVisible(false);

        MenuItem help = menu.add(Menu.NONE, 4, 4, R.string.help);
        help.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }

    /**
     * Each case breaks and then falls through to super, so the up-arrow home item is still handled
     * by the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 1:
                // With the PIN enabled, the order is created later in onPinAccess. Otherwise
                // createNewOrder(0) uses the stored userid.
                if (newOrderPin) {
                    Bundle bundle = new Bundle();
                    bundle.putString("TYPE", "AccessNewOrder");

                    new PinHelper(context).showPinDialog(bundle);
                } else
                    createNewOrder(0);

                break;
            case 2:
                // The confirm text is a plural of the current selection size, for example "3"
                // selecting the "other" form with 3 as its argument.
                if (openOrdersFragment != null) {
                    final String displayCountString = getResources().getQuantityString(R.plurals.lbl_deleting_orders, openOrdersFragment.selectedOrderIDs.size(), openOrdersFragment.selectedOrderIDs.size());

                    new MaterialDialog.Builder(context)
                            .iconRes(android.R.drawable.ic_dialog_info)
                            .title(getResources().getString(R.string.app_not))
                            .content(displayCountString)
                            .positiveText(getResources().getString(R.string.yes))
                            .negativeText(getResources().getString(R.string.no))
                            .theme(Theme.DARK)
                            .cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // TYPE routes a PIN success back to the void case in
                                    // onPinAccess. fldAction is recorded by each audit entry.
                                    Bundle extras = new Bundle();
                                    extras.putString("TYPE", "fldAccessVoid");
                                    extras.putString("fldAction", "VOID ORDER");

                                    if (showPinAuthentication) {
                                        (new PinHelper(context)).showPinDialog(extras);
                                    } else
                                        bulkDeleteOperation(extras);

                                    dialog.dismiss();
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    super.onNegative(dialog);
                                }
                            }).show();
                }
                break;
            case 3:
                // Same selection as the grid's loader, so the collected IDs are the rows the grid
                // shows. This item is only visible in selection mode, which only the fragment
                // turns on after registering itself as openOrdersFragment.
                Cursor cursor = context.getContentResolver().query(PosandroBase.Order.CONTENT_URI, new String[]{"_id"}, "fldStatus = 0 AND fldDID > 0 AND fldRef > 0", null, null);
                ArrayList<Long> listOrderIDs = new ArrayList<>();

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            listOrderIDs.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                            cursor.moveToNext();
                        }

                        cursor.close();
                    }
                }

                // Positions are simply 0 to count-1, which matches the IDs because both come from
                // the same filter.
                ArrayList<Integer> listPositions = new ArrayList<>();

                for (int i = 0; i < openOrdersFragment.mAdapter.getCount(); i++) {
                    listPositions.add(i);
                }

                // Both selection lists are replaced together so the IDs used by a later delete and
                // the positions used for drawing stay paired.
                openOrdersFragment.selectedOrderIDs = listOrderIDs;
                openOrdersFragment.selectedOrderPositions = listPositions;
                openOrdersFragment.mAdapter.updateSelectedPositions(listPositions);
                openOrdersFragment.mAdapter.notifyDataSetChanged();
                // invalidateViews redraws rows already on screen so they show the selected look.
                openOrdersFragment.grid_data.invalidateViews();
                openOrdersFragment.displayOrderCountSnackbar();

                break;
            case 4:
                Shared.MsgDialog(this, getResources().getString(R.string.help_history), getResources().getString(R.string.app_not));

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An inner class so it can read liteVersion and the activity's resources. Titles start from a
     * string array, and index 0 is later overwritten with the open-order count.
     */
    class MyPagerAdapter extends FragmentPagerAdapter {
        private String[] tabs;

        private MyPagerAdapter(FragmentManager fm) {
            super(fm);

            // The lite array must have two entries and the full one three, to match getCount.
            tabs = getResources().getStringArray(liteVersion ? R.array.array_order_status_lite : R.array.array_order_status);
        }

        /**
         * Replaces a title in place. Callers must follow with notifyDataSetChanged so TabLayout
         * reads the new title.
         */
        private void setOrderCountOnTitle(Integer orderCountIndex, String orderCount) {
            tabs[orderCountIndex] = orderCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position];
        }

        /**
         * ClosedFragment uses its sent value as its loader ID, so the closed tabs take IDs 0 and 1
         * and the open grid takes 2. None of them collide in the shared LoaderManager.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // The activity keeps this reference for the delete, select-all, back and
                    // new-order handling. It is set here and by the fragment in onActivityCreated.
                    openOrdersFragment = OpenGridFragment.newInstance(kitchenPrintNotification, multipleDeviceSyncing);

                    return openOrdersFragment;
                case 1:
                    // In lite this second and final tab shows sent=1 orders. In the full layout it
                    // shows sent=0, and sent=1 moves to tab 2.
                    return ClosedFragment.newInstance(liteVersion ? 1 : 0);
                case 2:
                    return ClosedFragment.newInstance(1);
            }
            return null;
        }

        @Override
        public int getCount() {
            return liteVersion ? 2 : 3;
        }
    }

    /**
     * Each selected ID gets its own MultiSync handed operation code 12, then an audit entry. The
     * one extras bundle is reused, and orderID is overwritten per order after the previous entry
     * is written.
     */
    private void bulkDeleteOperation(Bundle extras) {
        for (long orderID : openOrdersFragment.selectedOrderIDs) {
            MultiSync multiSync = new MultiSync(context);
            multiSync.syncOperation(orderID, 12);

            extras.putLong("orderID", orderID);

            Shared.auditLog(context, auditLog, extras, 0L);
        }

        // Leaves selection mode, empties both lists and hides the menu items and snackbar.
        openOrdersFragment.clearDeleteOperation();
    }

    /**
     * A static nested class so the framework can recreate it. newInstance sets fields directly
     * instead of using arguments, which is why onSaveInstanceState and onCreateView carry them
     * across recreation.
     */
    public static class OpenGridFragment extends Fragment
            implements LoaderManager.LoaderCallbacks<Cursor> {
        private MyOpenAdapter mAdapter;
        public GridView grid_data;
        private int ordersCount = 0;
        private View view;
        private boolean enableKitchenPrintNotification = false;
        private Snackbar snackbar;
        private boolean deleteOperation = false;
        /**
         * Parallel lists kept in step by selectDeselectOrder, clearDeleteOperation and select-all.
         * Positions drive the adapter's drawing. IDs drive the void.
         */
        private ArrayList<Integer> selectedOrderPositions;
        private ArrayList<Long> selectedOrderIDs;
        /**
         * A minute-by-minute rebind of the grid, started in onResume and cancelled in onPause.
         */
        private Handler timerHandler;
        private Runnable timerRunnable;
        private String multipleDeviceSyncing;
        private DatabaseReference mDatabaseReference;
        private ChildEventListener mChildEventListener;

        public static OpenGridFragment newInstance(boolean enableKitchenPrintNotification, String multipleDeviceSyncing) {
            OpenGridFragment f = new OpenGridFragment();
            f.enableKitchenPrintNotification = enableKitchenPrintNotification;
            f.multipleDeviceSyncing = multipleDeviceSyncing;

            return f;
        }

        /**
         * The first rebind comes one second after resuming, and the runnable then reschedules
         * itself every 60 seconds.
         */
        public void onResume() {
            super.onResume();

            // Kitchen print state is gathered again because other screens may have printed lines
            // while this one was paused.
            timerHandler.postDelayed(timerRunnable, 1000);

            if (mAdapter != null && enableKitchenPrintNotification) {
                mAdapter.gatherLinesPrinted();
                mAdapter.notifyDataSetChanged();
            }

            // The listener only exists if the device was online in onActivityCreated. A newly
            // attached ChildEventListener receives onChildAdded for every existing child, so each
            // resume replays all remote orders through MultiSync.
            if (!multipleDeviceSyncing.isEmpty() && mDatabaseReference != null) {
                mDatabaseReference.addChildEventListener(mChildEventListener);
            }
        }

        /**
         * Removing the listener pairs with the add in onResume. Without it, every resume would
         * stack another listener, and each remote change would be processed once per stacked copy.
         */
        @Override
        public void onPause() {
            timerHandler.removeCallbacks(timerRunnable);

            if (mDatabaseReference != null) {
                mDatabaseReference.removeEventListener(mChildEventListener);
            }

            super.onPause();
        }

        /**
         * Fresh empty selection lists are made with each view, so a recreated view starts outside
         * selection mode.
         */
        public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            super.onCreateView(inflater, parent, savedInstanceState);
            LayoutInflater vi = (LayoutInflater) inflater.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.open_orders, parent, false);
            grid_data = view.findViewById(R.id.grid_data);
            selectedOrderPositions = new ArrayList<>();
            selectedOrderIDs = new ArrayList<>();

            // Restores the values newInstance set directly, which a recreated fragment would
            // otherwise lose.
            if (savedInstanceState != null) {
                multipleDeviceSyncing = savedInstanceState.getString("multipleDeviceSyncing");
                enableKitchenPrintNotification = savedInstanceState.getBoolean("enableKitchenPrintNotification");
            }

            // handle single-click events on items in the GridView
            grid_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    Cursor cursor = ((SimpleCursorAdapter) parent.getAdapter()).getCursor();
                    cursor.moveToPosition(position);
                    long orderRef = cursor.getLong(cursor.getColumnIndexOrThrow("fldRef"));
                    long displayReference = cursor.getLong(cursor.getColumnIndexOrThrow("fldDisplayReference"));
                    String orderPushID = cursor.getString(cursor.getColumnIndexOrThrow("fldPushID"));

                    // In selection mode a tap toggles the row. Otherwise any leftover selection is
                    // cleared before the order opens in NewOrder.
                    if (deleteOperation) {
                        selectDeselectOrder(view, id, position);
                    } else {
                        clearDeleteOperation();
                        viewOpenOrder(id, orderRef, displayReference, orderPushID);
                    }
                }
            });

            // Returning true consumes the long press, so the normal click handler does not also
            // fire.
            grid_data.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    selectDeselectOrder(view, id, position);

                    return true;
                }
            });

            // notifyDataSetChanged rebinds visible rows from the current cursor without a new
            // query.
            timerHandler = new Handler();
            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    SimpleCursorAdapter adapter = (SimpleCursorAdapter) grid_data.getAdapter();
                    adapter.notifyDataSetChanged();

                    timerHandler.postDelayed(this, 60000);
                }
            };

            return view;
        }

        /**
         * Also shows or hides the activity's Delete and Select all items. getActivity is null once
         * detached.
         */
        private void activateDeleteOperation(boolean isDeleteState) {
            deleteOperation = isDeleteState;

            if (getActivity() != null) {
                ((Orders) getActivity()).menuItemDelete.setVisible(isDeleteState);
                ((Orders) getActivity()).menuItemSelectAll.setVisible(isDeleteState);
            }
        }

        /**
         * ArrayList<Long>.remove(id) boxes the long, so it removes by value.
         * Integer.valueOf(position) forces remove(Object) rather than remove(int index). Example:
         * with positions [5, 3], tapping position 3 removes the value 3 instead of index 3.
         */
        private void selectDeselectOrder(View v, long id, int position) {
            if (selectedOrderIDs.contains(id)) {
                v.findViewById(R.id.img_select).setVisibility(View.GONE);
                v.findViewById(R.id.ln_open).setAlpha(1);
                selectedOrderIDs.remove(id);
                selectedOrderPositions.remove(Integer.valueOf(position));
            } else {
                v.findViewById(R.id.img_select).setVisibility(View.VISIBLE);
                v.findViewById(R.id.ln_open).setAlpha(0.4f);
                selectedOrderIDs.add(id);
                selectedOrderPositions.add(position);
            }

            // An empty selection leaves selection mode, and the next tap then opens an order
            // again.
            if (selectedOrderIDs.isEmpty()) {
                activateDeleteOperation(false);

                snackbar.dismiss();
            } else
                activateDeleteOperation(true);

            mAdapter.updateSelectedPositions(selectedOrderPositions);
            displayOrderCountSnackbar();
        }

        /**
         * A visible snackbar only gets its text updated. Otherwise an indefinite one is built on
         * the fragment view with white, single-line text.
         */
        private void displayOrderCountSnackbar() {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.setText(getResources().getQuantityString(R.plurals.lbl_selected_orders, selectedOrderIDs.size(), selectedOrderIDs.size()));
            } else {
                String displayCountString = getResources().getQuantityString(R.plurals.lbl_selected_orders, selectedOrderIDs.size(), selectedOrderIDs.size());
                snackbar = Snackbar.make(getView(), displayCountString, Snackbar.LENGTH_INDEFINITE);

                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                textView.setMaxLines(1);

                snackbar.show();
            }
        }

        /**
         * The lists are cleared in place, so the adapter keeps its reference to the same position
         * list. Rows on screen are only redrawn by callers that invalidate the grid.
         */
        private void clearDeleteOperation() {
            selectedOrderIDs.clear();
            selectedOrderPositions.clear();

            activateDeleteOperation(false);

            mAdapter.updateSelectedPositions(selectedOrderPositions);

            if (snackbar != null && snackbar.isShown())
                snackbar.dismiss();
        }

        /**
         * The saved multipleDeviceSyncing and kitchen flag are read back in onCreateView.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putInt("ordersCount", ordersCount);
            outState.putString("multipleDeviceSyncing", multipleDeviceSyncing);
            outState.putBoolean("enableKitchenPrintNotification", enableKitchenPrintNotification);
        }

        @Override
        public void setRetainInstance(boolean retain) {
            super.setRetainInstance(retain);
        }

        /**
         * Launched through the activity so that request code 100 reaches Orders.onActivityResult.
         */
        private void viewOpenOrder(long id, long orderRef, long displayReference, String orderPushID) {
            Intent intent = new Intent(getActivity(), NewOrder.class);
            intent.putExtra("_id", id);
            // A zero display reference falls back to fldRef. Example: display 0 and ref 17 pass
            // 17, while display 40 passes 40.
            intent.putExtra("fldDisplayReference", displayReference != 0 ? displayReference : orderRef);
            intent.putExtra("openOrder", true);
            intent.putExtra("fldPushID", orderPushID);

            // openOrder true sets this launch apart from createNewOrder's intent, which omits it.
            getActivity().startActivityForResult(intent, 100);
        }

        /**
         * Registering here covers a restored fragment, because FragmentPagerAdapter reuses an
         * existing fragment without calling getItem again.
         */
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            ((Orders) getActivity()).openOrdersFragment = this;

            // The adapter starts with a null cursor and with the same selectedOrderPositions list
            // object, until the loader delivers rows.
            mAdapter = new MyOpenAdapter(getActivity(), R.layout.open_orders_row, null, uiBindFrom, uiBindTo, selectedOrderPositions);

            if (enableKitchenPrintNotification) {
                mAdapter.gatherLinesPrinted();
            }

            grid_data.setAdapter(mAdapter);

            // Loader ID 2 keeps this loader apart from the closed tabs' IDs 0 and 1.
            getActivity().getSupportLoaderManager().initLoader(2, null, this);

            // The child listener is only built if the device is online at this moment. When
            // offline, a snackbar is shown, and no listener exists until the fragment is created
            // again.
            if (!multipleDeviceSyncing.isEmpty()) {
                if (Shared.isOnline(getActivity())) {
                    int outletID = ((Orders) getActivity()).outletID;
                    String refChild = multipleDeviceSyncing + "/" + outletID + "/orders";
                    mDatabaseReference = FirebaseDatabase.getInstance().getReference().child(refChild);

                    mChildEventListener = new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot snapshot, String previousChild) {
                            Log.e(TAG, "ChildEventListener() - onChildAdded - " + snapshot.getKey());

                            // The push key is not part of the stored value, so it is copied from
                            // the snapshot key before MultiSync writes the order locally.
                            com.melterio.models.Order fldOrder = snapshot.getValue(com.melterio.models.Order.class);
                            fldOrder.setPushID(snapshot.getKey());

                            MultiSync multiSync = new MultiSync(getActivity(), fldOrder);
                            multiSync.updateMultiSyncOrder(false);
                        }

                        // Handled like an addition, and kitchen print state is gathered again
                        // because remote lines may have changed.
                        @Override
                        public void onChildChanged(DataSnapshot snapshot, String previousChild) {
                            Log.e(TAG, "ChildEventListener() - onChildChanged - " + snapshot.getKey());

                            final com.melterio.models.Order fldOrder = snapshot.getValue(com.melterio.models.Order.class);
                            fldOrder.setPushID(snapshot.getKey());

                            MultiSync multiSync = new MultiSync(getActivity(), fldOrder);
                            multiSync.updateMultiSyncOrder(false);

                            if (mAdapter != null && enableKitchenPrintNotification) {
                                mAdapter.gatherLinesPrinted();
                                mAdapter.notifyDataSetChanged();
                            }
                        }

                        // Only a removed order whose status is 1 or 2 is deleted locally together
                        // with its lines. Other removals leave local rows in place.
                        @Override
                        public void onChildRemoved(DataSnapshot snapshot) {
                            Log.e(TAG, "ChildEventListener() - onChildRemoved - " + snapshot.getKey() + ", exist - " + snapshot.exists());

                            if (snapshot.exists()) {
                                com.melterio.models.Order fldOrder = snapshot.getValue(com.melterio.models.Order.class);

                                if (fldOrder.getStatus() == 1 || fldOrder.getStatus() == 2) {
                                    MultiSync multiSync = new MultiSync(getActivity(), fldOrder);
                                    multiSync.deleteOrderAndLines();
                                }
                            }
                        }

                        @Override
                        public void onChildMoved(DataSnapshot snapshot, String previousChild) {
                            Log.e(TAG, "ChildEventListener() - onChildMoved - " + snapshot.getKey());
                        }

                        @Override
                        public void onCancelled(DatabaseError firebaseError) {
                            Log.w(TAG, "ChildEventListener : onCancelled - ", firebaseError.toException());
                            Toast.makeText(getContext(), getResources().getString(R.string.lbl_contact_developer), Toast.LENGTH_SHORT).show();
                        }
                    };
                } else
                    Shared.multiSyncSnackbar(getContext(), getView());
            }
        }

        /**
         * Rows inserted by createNewOrder carry fldStatus -1, so they stay out of this grid while
         * that status holds. Sorting by fldCreatedDate puts the oldest open order first.
         */
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // Returns a new CursorLoader
            return new CursorLoader(
                    requireContext(),   // Parent activity context
                    PosandroBase.Order.CONTENT_URI,        // Table to query
                    openProjections,     // Projection to return
                    "fldStatus = 0 AND fldDID > 0 AND fldRef > 0",            // Selection clause
                    null,            // No selection arguments
                    "fldCreatedDate"        // Default sort order
            );
        }

        /**
         * The row count sets the empty-state label and the first tab title, for example a count of
         * 4 formatted into lbl_open_count.
         */
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            ordersCount = cursor.getCount();

            view.findViewById(R.id.txt_no_orders).setVisibility((ordersCount > 0) ? View.INVISIBLE : View.VISIBLE);

            // The tab title is skipped when the fragment is detached, but the cursor is still
            // swapped into the adapter.
            if (getActivity() != null) {
                ((Orders) getActivity()).pagerAdapter.setOrderCountOnTitle(0, String.format(getResources().getString(R.string.lbl_open_count), ordersCount));
                ((Orders) getActivity()).pagerAdapter.notifyDataSetChanged();
            }

            // swapCursor does not close the old cursor, which the loader owns.
            mAdapter.swapCursor(cursor);
        }

        public void onLoaderReset(Loader<Cursor> loader) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Lists closed orders (fldStatus=1) for one fldSent value. That value also serves as the
     * loader ID and is kept across recreation through the saved state.
     */
    public static class ClosedFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
        private int sent;
        private ListView list_view;
        private MyClosedAdapter mAdapter;

        public static ClosedFragment newInstance(int sent) {
            ClosedFragment f = new ClosedFragment();
            f.sent = sent;

            return f;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putInt("sent", sent);
        }

        @Override
        public void setRetainInstance(boolean retain) {
            super.setRetainInstance(retain);
        }

        /**
         * Restores sent before any loader is started, so the right fldSent filter and loader ID
         * are used.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.history_closed, container, false);
            list_view = v.findViewById(android.R.id.list);

            if (savedInstanceState != null) {
                sent = savedInstanceState.getInt("sent");
            }

            list_view.setOnItemClickListener((parent, view, position, id) -> {
                // On phones a tap only shows a toast, and closed orders open only on tablets.
                if(! Common.Companion.isTablet(requireContext())) {
                    Toast.makeText(requireContext(), getResources().getString(R.string.lbl_no_mobile), Toast.LENGTH_SHORT).show();

                    return;
                }

                ListAdapter adapter = ((SimpleCursorAdapter) parent.getAdapter());
                Cursor cursor = ((SimpleCursorAdapter) adapter).getCursor();

                // The position check guards against a cursor that changed between the tap and the
                // handler.
                if (cursor.moveToPosition(position)) {
                    long orderDisplayRef = cursor.getLong(cursor.getColumnIndexOrThrow("fldDisplayReference"));

                    Intent intent = new Intent(getActivity(), Order.class);
                    intent.putExtra("_id", id);
                    intent.putExtra("fldDisplayReference", orderDisplayRef);

                    startActivity(intent);
                }
            });

            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            mAdapter = new MyClosedAdapter(getActivity(), R.layout.history_closedrow, null, uiBindFrom, uiBindTo);
            list_view.setAdapter(mAdapter);
            // Loader ID equals sent, either 0 or 1.
            getActivity().getSupportLoaderManager().initLoader(sent, null, this);
        }

        /**
         * The selection is built from the int field directly. Example: sent 1 gives "fldStatus=1
         * AND fldSent=1".
         */
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Returns a new CursorLoader
            String condition = "fldStatus=1 AND fldSent=" + sent;

            // The LIMIT rides in the sort-order argument, so the newest 2000 updated orders are
            // the most a list shows.
            return new CursorLoader(
                    getActivity(), // Parent activity context
                    PosandroBase.Order.CONTENT_URI, // Table to query
                    closed_order_projections, // Projection to return
                    condition, // Selection clause
                    null, // No selection arguments
                    "fldUpdatedDate DESC LIMIT 2000"	// Default sort order
            );
        }

        public void onLoadFinished(Loader<Cursor> loader, Cursor data){
            mAdapter.swapCursor(data);
        }

        public void onLoaderReset(Loader<Cursor> loader) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Only request code 100 with RESULT_OK is acted on. Cancelled results and other codes do
     * nothing.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    // NewOrder returning new_order = 1 chains straight into another new order,
                    // through the PIN when new_order_pin is set.
                    // A void finishes with RESULT_OK and no Intent.
                    int newOrder = data == null ? 0 : data.getIntExtra("new_order", 0);

                    if (newOrder == 1) {
                        if (newOrderPin) {
                            Bundle bundle = new Bundle();
                            bundle.putString("TYPE", "AccessNewOrder");

                            new PinHelper(context).showPinDialog(bundle);
                        } else
                            createNewOrder(0);
                    }
                }

                break;
        }
    }

    /**
     * Any selection is cleared first so the grid is not left in selection mode behind NewOrder.
     */
    private void createNewOrder(int authorizedEmployee) {
        if (openOrdersFragment != null && openOrdersFragment.deleteOperation) {
            clearSelectedOrders();
        }

        // A device's first order is 1: the open-order grid lists fldRef > 0 only.
        int oid_suffix = preferences.getInt("oid_suffix", 1);
        // The counter is advanced before the insert, so each call uses up one number. Example:
        // oid_suffix 5 gives fldRef 5 and stores 6.
        preferences.edit().putInt("oid_suffix", oid_suffix + 1).apply();

        // A PIN-authorized employee takes precedence, and 0 falls back to the stored userid. That
        // value fills both fldCreatedBy and fldCompletedBy.
        int employeeID = authorizedEmployee != 0 ? authorizedEmployee : preferences.getInt("userid", 0);

        long fldDisplayReference;

        // With originalReference false, a separate counter starting at 0 is used. Example:
        // display_reference 12 gives display 12 and stores 13, while fldRef still comes from
        // oid_suffix.
        if (originalReference) {
            fldDisplayReference = oid_suffix;
        } else {
            fldDisplayReference = preferences.getLong("display_reference", 0);

            preferences.edit().putLong("display_reference", fldDisplayReference + 1).apply();
        }

        ContentValues values = new ContentValues();
        values.put("fldOrderInfo", orderInfoStr);
        values.put("fldCreatedDate", Shared.fmt.print(new DateTime()));
        values.put("fldCreatedBy", employeeID);
        values.put("fldCompletedBy", employeeID);
        // Status -1 keeps the row out of the open grid's fldStatus = 0 filter while NewOrder edits
        // it.
        values.put("fldStatus", -1);
        values.put("fldRef", oid_suffix);
        values.put("fldDID", did);
        values.put("fldSent", 0);
        values.put("fldDisplayReference", fldDisplayReference);

        // The new row ID is parsed from the returned URI and passed as _id, and request code 100
        // lets a new_order result chain into another order.
        Uri uri = getContentResolver().insert(PosandroBase.Order.CONTENT_URI, values);
        Intent i = new Intent(getBaseContext(), NewOrder.class);
        i.putExtra("_id", ContentUris.parseId(uri));
        i.putExtra("fldDisplayReference", fldDisplayReference);
        startActivityForResult(i, 100);
    }

    /**
     * invalidateViews is needed because clearDeleteOperation only resets state, while rows on
     * screen would still show the selected look.
     */
    private void clearSelectedOrders() {
        openOrdersFragment.clearDeleteOperation();
        openOrdersFragment.grid_data.invalidateViews();
    }

    /**
     * The first back press leaves selection mode, and only a second one closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (openOrdersFragment != null && openOrdersFragment.deleteOperation)
            clearSelectedOrders();
        else
            super.onBackPressed();
    }

    /**
     * An empty message means the print succeeded and shows a toast. Any other text is shown in a
     * dialog.
     */
    @Override
    public void salesPrintUpdate(String msg) {
        if (!msg.isEmpty()) {
            Shared.MsgDialog(this, msg, getResources()
                    .getString(R.string.app_not));
        } else {
            Toast.makeText(this, getResources().getString(R.string.print_success), Toast.LENGTH_LONG)
                    .show();
        }
    }
}
