/*
 * Runs one stocktake session. It lists tracked items that are not yet counted, which the user can
 * filter by category, and the items already counted for this stocktake. A keypad dialog records a
 * count as a stocktake row. Completing the session marks the stock control record done and copies
 * each counted value into the item's quantity on hand. onCreate stores the stocktake id, name and
 * outlet in static fields, which the nested fragments and dialogs read. The item-id exclusion list
 * and category filter live on the activity and feed the uncounted query. Loader 1 drives the
 * counted list and loader 2 the uncounted list, and the two restart helpers rerun them after every
 * change.
 */
package com.melterio.ui.inventory;

import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.melterio.R;
import com.melterio.adapters.MyCountedReplenishAdapter;
import com.melterio.adapters.MyReplenishAdapter;
import com.melterio.data.PosandroBase;
import com.melterio.utils.BaseActivity;
import com.melterio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class Stocktake extends BaseActivity {

    /**
     * Display name from the launching intent's "fldName" extra. It appears in the toolbar title,
     * the delete prompt and the completion dialog.
     */
    private static String stocktakeName;
    /**
     * Extra SQL condition for the uncounted query, such as "fldCategoryID=3". Null means all
     * categories are shown.
     */
    private String mStatusFilter;
    /**
     * Outlet name from the "outletName" extra, shown only in the completion dialog.
     */
    private static String OUTLET_NAME;
    /**
     * Id of the stock control record being counted, defaulting to 0 when the extra is absent.
     * Every query, insert, update and delete here is scoped by it. Being static lets the static
     * nested classes read it without a reference to the activity.
     */
    private static long stockID;
    /**
     * Ids of items already counted in this stocktake, excluded from the uncounted list.
     * UncountedFragment seeds it from the database, ReplenishDialog adds to it after a save, and
     * CountedFragment removes from it after a long-press delete.
     */
    private ArrayList<Long> itemIDs;
    /**
     * Both bind arrays are empty, so the adapters built below get no column-to-view mapping from
     * this class.
     */
    private static String[] uiBindFrom = {};
    static int[] uiBindTo = {};
    /**
     * Maps a spinner position (1..n) to its category id. Position 0, "all categories", has no
     * entry.
     */
    private Map<Integer, Long> mapSpinner;

    /**
     * Columns of the item table loaded into the uncounted list. UncountedFragment.onItemClick
     * reads _id, fldItem, fldTrigger, fldQOH and fldPurchasePrice from them.
     */
    static String[] replenishProjections = {
            "_id",
            "fldUPC",
            "fldItem",
            "fldTrigger",
            "fldQOH",
            "fldTracked",
            "fldPurchasePrice",
    };

    /**
     * Columns of counted stocktake rows, shared by the counted loader and the completion dialog.
     * _id is qualified with s, so the provider's query for this URI must expose a table under that
     * alias.
     */
    static String[] countedProjections = {
            "s._id",
            "fldItemID",
            "fldExpectedStock",
            "fldCounted",
            "fldItem",
            "fldCostDifference",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.replenish_stocktake_layout);

        Intent intent = getIntent();
        // These extras must be read before any fragment or dialog runs, because their queries read
        // the static fields set here.
        stocktakeName = intent.getStringExtra("fldName");
        stockID = intent.getLongExtra("_id", 0);
        OUTLET_NAME = intent.getStringExtra("outletName");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        Spinner spinner = (Spinner) findViewById(R.id.spn_toolbar);

        if (toolbar != null) {
            String toolbarTitle = String.format(getResources().getString(R.string.lbl_title), stocktakeName);
            toolbar.setTitle(toolbarTitle);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Categories come back sorted by name, so the spinner lists them alphabetically after the
        // "all" entry.
        Cursor cursor = getContentResolver().query(PosandroBase.Category.CONTENT_URI,
                new String[]{"_id",
                        "fldCategory"},
                null,
                null,
                "fldCategory");

        // One slot more than the category count, because index 0 holds the "all categories" label.
        String[] categorySpinnerArray = new String[cursor.getCount() + 1];
        categorySpinnerArray[0] = getResources().getString(R.string.lbl_all_categories);
        mapSpinner = new HashMap<Integer, Long>();

        // Starts at position 1 so the array index and the map key agree. For example, categories
        // Bakery (id 7) and Drinks (id 3) give the array [all, Bakery, Drinks] and the map {1→7,
        // 2→3}.
        if (cursor.moveToFirst()) {
            int i = 1;
            while (!cursor.isAfterLast()) {
                long categoryID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                categorySpinnerArray[i] = cursor.getString(cursor.getColumnIndexOrThrow("fldCategory"));
                categorySpinnerArray[i] = categorySpinnerArray[i].trim();
                mapSpinner.put(i, categoryID);
                i++;
                cursor.moveToNext();
            }
        }
        cursor.close();

        ArrayAdapter<String> adapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item,
                categorySpinnerArray);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {

                // Position 0 clears the filter. Any other position looks up its category id, so
                // choosing Drinks above yields "fldCategoryID=3".
                if (index == 0) {
                    mStatusFilter = null;
                } else {
                    long categoryID = mapSpinner.get(index);
                    mStatusFilter = "fldCategoryID=" + categoryID;
                }
                // The new filter only takes effect when loader 2 is rebuilt, because
                // onCreateLoader reads mStatusFilter.
                restartUncounted();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // itemIDs is created here. UncountedFragment and its loader cast the activity to reach it.
        itemIDs = new ArrayList<Long>();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Menu ids 1 (complete) and 2 (delete) are the values switched on in
        // onOptionsItemSelected.
        MenuItem complete = menu.add(Menu.NONE, 1, 1, getResources().getString(R.string.complete));
        complete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        MenuItem delete = menu.add(Menu.NONE, 2, 2, getResources().getString(R.string.delete)).setIcon(getResources().getDrawable(R.drawable.ic_action_delete));
        delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            // Delete asks first. On yes it removes this stocktake's counted rows, then the stock
            // control record itself, and closes the screen.
            case 2:
                MaterialDialog mDeleteDialog = new MaterialDialog.Builder(this)
                        .iconRes(android.R.drawable.ic_dialog_info)
                        .title(getResources().getString(R.string.app_not))
                        .content(String.format(getResources().getString(R.string.lbl_delete_stocktake), stocktakeName))
                        .positiveText(getResources().getString(R.string.yes))
                        .negativeText(getResources().getString(R.string.no))
                        .theme(Theme.DARK)
                        .callback(new MaterialDialog.ButtonCallback() {

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                String where = "fldStockControlID=" + stockID;

                                getContentResolver().delete(PosandroBase.Stocktake.CONTENT_URI, where, null);
                                Uri stockControlItem = ContentUris.withAppendedId(PosandroBase.StockControl.CONTENT_ID_URI_BASE, stockID);
                                getContentResolver().delete(stockControlItem, null, null);
                                finish();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                            }
                        })
                        .build();
                mDeleteDialog.show();
                break;
            case 1:
                // Completion goes through a confirmation dialog that shows totals. Making it
                // non-cancelable means only its own buttons close it.
                DialogFragment msgDialog = MsgDialogStocktakeConfirm.newInstance();
                msgDialog.show(getFragmentManager(), "msgDialogStocktakeConfirm");
                msgDialog.setCancelable(false);
                break;

            default:
                break;
        }

        // Items 1 and 2 also fall through to the superclass's handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reruns loader 2 so the uncounted list reflects the current filter and itemIDs. If no
     * fragment carries the tag, nothing happens.
     */
    private void restartUncounted() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragmentUncounted");
        if (fragment != null) {
            getLoaderManager().restartLoader(2, null, (UncountedFragment) fragment);
        }
    }

    /**
     * Reruns loader 1 so newly saved or deleted counts show in the counted list. If no fragment
     * carries the tag, nothing happens.
     */
    private void restartCounted() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragmentCounted");
        if (fragment != null) {
            getLoaderManager().restartLoader(1, null, (CountedFragment) fragment);
        }
    }

    /**
     * Shows the rows counted so far for this stocktake through the activity's loader 1. A long
     * press deletes a count.
     */
    public static class CountedFragment extends Fragment implements
            LoaderManager.LoaderCallbacks<Cursor> {

        private ListView listView;
        public MyCountedReplenishAdapter myCountedReplenishAdapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.replenish_counted, container, false);
            listView = (ListView) rootView.findViewById(android.R.id.list);
            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The adapter starts with a null cursor and gets real data when the loader calls
            // onLoadFinished.
            myCountedReplenishAdapter = new MyCountedReplenishAdapter(getActivity(),
                    R.layout.replenish_counted_row, null, uiBindFrom, uiBindTo);

            listView.setAdapter(myCountedReplenishAdapter);
            // The loader is registered on the activity's LoaderManager under id 1, the same id
            // restartCounted uses.
            getActivity().getLoaderManager().initLoader(1, null, this);

            // Long-pressing a counted item removes its count and returns it to the uncounted list
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {

                    Cursor cursor = ((SimpleCursorAdapter) adapterView.getAdapter()).getCursor();
                    cursor.moveToPosition(index);
                    // The item id is taken from the cursor row at the pressed position, not from
                    // the id argument.
                    long itemID = cursor.getLong(cursor.getColumnIndexOrThrow("fldItemID"));

                    String where = "fldStockControlID=" + stockID + " AND " +
                            "fldItemID=" + itemID;

                    int deleted = getActivity().getContentResolver().delete(PosandroBase.Stocktake.CONTENT_URI, where, null);

                    // The lists refresh only when exactly one row was deleted. Otherwise itemIDs
                    // and both lists stay as they were.
                    if (deleted == 1) {
                        ((Stocktake) getActivity()).itemIDs.remove(new Long(itemID));
                        ((Stocktake) getActivity()).restartUncounted();
                        ((Stocktake) getActivity()).restartCounted();
                    }

                    // Returning true consumes the long press.
                    return true;
                }
            });
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // Only rows belonging to this stocktake are loaded. They are sorted newest first by
            // their own row id.
            String where = "fldStockControlID=" + stockID;

            return new CursorLoader(getActivity(),
                    PosandroBase.Stocktake_Items.CONTENT_URI,
                    countedProjections,
                    where,
                    null,
                    "s._id DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            myCountedReplenishAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            myCountedReplenishAdapter.swapCursor(null);
        }

    }

    /**
     * Lists tracked items not yet counted, narrowed by the activity's category filter. Tapping an
     * item opens the count dialog for it.
     */
    public static class UncountedFragment extends Fragment implements
            LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

        private MyReplenishAdapter myReplenishAdapter;
        private ListView listView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.replenish_uncounted, container, false);
            listView = (ListView) rootView.findViewById(android.R.id.list);
            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            myReplenishAdapter = new MyReplenishAdapter(getActivity(),
                    R.layout.stock_history_row, null, uiBindFrom, uiBindTo);

            listView.setAdapter(myReplenishAdapter);
            listView.setOnItemClickListener(this);

            // DISTINCT returns each counted item id once, even if it has several stocktake rows.
            String[] projection = {"DISTINCT(fldItemID)"};
            String where = "fldStockControlID=" + stockID;

            Cursor cursor = getActivity().getContentResolver().query(PosandroBase.Stocktake.CONTENT_URI,
                    projection,
                    where,
                    null,
                    null);

            // On an empty result the cursor is already after the last row, so the loop below adds
            // nothing.
            cursor.moveToFirst();

            // Remember items already counted in this stocktake so they are excluded from the list
            while (!cursor.isAfterLast()) {
                ((Stocktake) getActivity()).itemIDs.add(cursor.getLong(0));
                cursor.moveToNext();
            }
            cursor.close();

            // itemIDs must be filled before this call, because onCreateLoader builds the exclusion
            // from it.
            getActivity().getLoaderManager().initLoader(2, null, this);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // The base condition keeps only items with fldTracked=1. The category filter and the
            // exclusion list are ANDed onto it.
            String selection = "fldTracked=1";

            String statusFilter = ((Stocktake) getActivity()).mStatusFilter;

            if (statusFilter != null) {
                selection = selection + " AND " + statusFilter;
            }

            // The NOT IN clause is added only when some ids exist. For example, filter
            // "fldCategoryID=3" and itemIDs [12, 40] give "fldTracked=1 AND fldCategoryID=3 AND
            // _id NOT IN (12,40)". Repeated ids just repeat a value in the list.
            if (((Stocktake) getActivity()).itemIDs.size() > 0) {
                StringBuilder sb = new StringBuilder();
                String delim = "";
                for (Long i : ((Stocktake) getActivity()).itemIDs) {
                    sb.append(delim).append(i);
                    delim = ",";
                }
                selection = selection + " AND _id NOT IN (" + sb.toString() + ")";
            }

            // Results are ordered by item description.
            return new CursorLoader(getActivity(),
                    PosandroBase.Item.CONTENT_URI,
                    replenishProjections,
                    selection,
                    null,
                    "fldItem");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            myReplenishAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            myReplenishAdapter.swapCursor(null);
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {

            // Copies the tapped row's values into the dialog's arguments under the same column
            // names. ReplenishDialog reads them back from there.
            Cursor cursor = ((SimpleCursorAdapter) adapterView.getAdapter()).getCursor();
            cursor.moveToPosition(index);

            Bundle bundle = new Bundle();
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String itemDescription = cursor.getString(cursor.getColumnIndexOrThrow("fldItem"));
            int trigger = cursor.getInt(cursor.getColumnIndexOrThrow("fldTrigger"));
            int stock = cursor.getInt(cursor.getColumnIndexOrThrow("fldQOH"));
            double purchasePrice = cursor.getDouble(cursor.getColumnIndexOrThrow("fldPurchasePrice"));

            bundle.putLong("_id", id);
            bundle.putString("fldItem", itemDescription);
            bundle.putInt("fldTrigger", trigger);
            bundle.putInt("fldQOH", stock);
            bundle.putDouble("fldPurchasePrice", purchasePrice);

            DialogFragment dialog = ReplenishDialog.newInstance(bundle);
            dialog.show(getActivity().getFragmentManager(), "replenishDialog");
            // Non-cancelable so the dialog closes only through Save or Cancel.
            dialog.setCancelable(false);
        }
    }

    /**
     * Keypad dialog for entering one item's counted quantity. Save records it as a stocktake row
     * and moves the item from the uncounted to the counted list.
     */
    public static class ReplenishDialog extends DialogFragment {

        public static ReplenishDialog newInstance(Bundle bundle) {

            ReplenishDialog dialog = new ReplenishDialog();
            dialog.setArguments(bundle);
            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppBaseDialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.replenish_dialog, container, false);

            final Long itemID = getArguments().getLong("_id");
            // The item's current quantity on hand. It is stored as the expected stock and used as
            // the baseline for the difference.
            final int quantity = getArguments().getInt("fldQOH");
            int trigger = getArguments().getInt("fldTrigger");
            final double purchasePrice = getArguments().getDouble("fldPurchasePrice");

            TextView txtItem = (TextView) view.findViewById(R.id.txt_item);
            txtItem.setText(getArguments().getString("fldItem"));

            TextView txtInStock = (TextView) view.findViewById(R.id.txt_stock);
            txtInStock.setText(String.valueOf(quantity));

            TextView txtTrigger = (TextView) view.findViewById(R.id.txt_trigger);
            txtTrigger.setText(String.valueOf(trigger));

            View status = view.findViewById(R.id.stock_status);

            final EditText txtReplenish = (EditText) view.findViewById(R.id.txt_replenish);
            // The field starts with the current quantity, and the keypad buttons append digits. So
            // pressing 2 on a prefilled 12 gives 122, and Clear must be used first to type a fresh
            // number.
            txtReplenish.setText(String.valueOf(quantity));

            TextView txtLabel = (TextView) view.findViewById(R.id.txt_replenish_label);
            txtLabel.setText(getResources().getString(R.string.lbl_replenish));

            // The colour band compares stock with the trigger. With a trigger of 5, stock 0 is
            // red, stock 3 is orange and stock 9 is green.
            if (quantity <= 0) {
                status.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
            } else if (quantity > 0 && quantity <= trigger) {
                status.setBackgroundColor(getResources().getColor(android.R.color.holo_orange_light));
            } else {
                status.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));
            }

            view.findViewById(R.id.n1).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            txtReplenish.setText(txtReplenish.getText().toString() + "1");
                        }
                    }
            );

            view.findViewById(R.id.n2).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            txtReplenish.setText(txtReplenish.getText().toString() + "2");
                        }
                    }
            );

            view.findViewById(R.id.n3).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            txtReplenish.setText(txtReplenish.getText().toString() + "3");
                        }
                    }
            );

            view.findViewById(R.id.n4).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            txtReplenish.setText(txtReplenish.getText().toString() + "4");
                        }
                    }
            );

            view.findViewById(R.id.n5).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            txtReplenish.setText(txtReplenish.getText().toString() + "5");
                        }
                    }
            );

            view.findViewById(R.id.n6).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            txtReplenish.setText(txtReplenish.getText().toString() + "6");
                        }
                    }
            );

            view.findViewById(R.id.n7).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            txtReplenish.setText(txtReplenish.getText().toString() + "7");
                        }
                    }
            );

            view.findViewById(R.id.n8).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            txtReplenish.setText(txtReplenish.getText().toString() + "8");
                        }
                    }
            );

            view.findViewById(R.id.n9).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            txtReplenish.setText(txtReplenish.getText().toString() + "9");
                        }
                    }
            );

            view.findViewById(R.id.n0).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            txtReplenish.setText(txtReplenish.getText().toString() + "0");
                        }
                    }
            );

            view.findViewById(R.id.btnClear).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            txtReplenish.setText("");
                        }
                    }
            );

            Button save = (Button) view.findViewById(R.id.btn_save);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An empty field shows a toast and keeps the dialog open. Anything else is
                    // parsed as a double.
                    if (!txtReplenish.getText().toString().isEmpty()) {

                        double counted = Double.valueOf(txtReplenish.getText().toString());
                        ContentValues values = new ContentValues();
                        values.put("fldStockControlID", stockID);
                        values.put("fldItemID", itemID);
                        values.put("fldExpectedStock", quantity);
                        values.put("fldCounted", counted);
                        // The difference is counted minus expected, and the cost difference scales
                        // it by the purchase price, formatted to two decimals. For example,
                        // expected 10, counted 7 and price 2.5 give -3 and "-7.50".
                        values.put("fldDifference", counted - quantity);
                        values.put("fldCostDifference", String.format("%.2f", (counted - quantity) * purchasePrice));

                        Uri uri = getActivity().getContentResolver().insert(PosandroBase.Stocktake.CONTENT_URI, values);

                        // A null URI means nothing was inserted, so the dialog stays open and the
                        // lists are untouched.
                        if (uri != null) {
                            ((Stocktake) getActivity()).restartCounted();
                            ((Stocktake) getActivity()).itemIDs.add(itemID);
                            ((Stocktake) getActivity()).restartUncounted();
                            ReplenishDialog.this.dismiss();
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.lbl_enter_value), Toast.LENGTH_SHORT).show();
                    }
                }

            });

            Button cancel = (Button) view.findViewById(R.id.btn_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReplenishDialog.this.dismiss();
                }
            });

            return view;
        }
    }

    /**
     * Summarises the counted rows and, on confirm, closes the stocktake and writes the counts back
     * to the items.
     */
    public static class MsgDialogStocktakeConfirm extends DialogFragment {

        public static MsgDialogStocktakeConfirm newInstance() {
            MsgDialogStocktakeConfirm msg = new MsgDialogStocktakeConfirm();
            return msg;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.stocktake_confirm_dialog, container, false);
            View cancel = view.findViewById(R.id.btn_cancel);
            View confirm = view.findViewById(R.id.btn_confirm);

            TextView txtTitle = (TextView) view.findViewById(R.id.txt_confirm_msg);
            txtTitle.setText(String.format(getResources().getString(R.string.lbl_stocktake_confirm), OUTLET_NAME));

            String where = "fldStockControlID=" + stockID;

            // The cursor is final and left open because the confirm handler walks the same rows
            // again to update the items.
            final Cursor cCounted = getActivity().getContentResolver().query(
                    PosandroBase.Stocktake_Items.CONTENT_URI,
                    countedProjections,
                    where,
                    null,
                    null);

            double totalCounted = 0;
            double totalExpected = 0;
            double totalCostDiff = 0;

            if (cCounted.moveToFirst()) {
                while (!cCounted.isAfterLast()) {
                    // The loop sums counted, expected and cost difference over all rows. Rows
                    // (expected 10, counted 7, cost -7.50) and (expected 4, counted 6, cost 3.00)
                    // give counted 13, difference 3 and cost -4.5.
                    totalCounted = totalCounted +
                            cCounted.getDouble(cCounted.getColumnIndexOrThrow("fldCounted"));

                    totalExpected = totalExpected +
                            cCounted.getDouble(cCounted.getColumnIndexOrThrow("fldExpectedStock"));

                    totalCostDiff = totalCostDiff +
                            cCounted.getDouble(cCounted.getColumnIndexOrThrow("fldCostDifference"));
                    cCounted.moveToNext();
                }
            }

            TextView txtTotalCostDifference = (TextView) view.findViewById(R.id.txt_total_cost_difference);

            TextView txtStocktakeName = (TextView) view.findViewById(R.id.txt_stock_name);
            txtStocktakeName.setText(stocktakeName);

            TextView txtOutleLabel = (TextView) view.findViewById(R.id.txt_outlet_name);
            txtOutleLabel.setText(OUTLET_NAME);

            TextView txtTotalCounted = (TextView) view.findViewById(R.id.txt_total_counted_items);
            txtTotalCounted.setText(String.valueOf(totalCounted));

            TextView txtTotalDifference = (TextView) view.findViewById(R.id.txt_total_difference);
            txtTotalDifference.setText(String.valueOf(totalCounted - totalExpected));

            txtTotalCostDifference.setText(String.valueOf(totalCostDiff));

            // Negative cost totals show red and positive ones green. Exactly zero uses the default
            // dark-theme text colour.
            if (totalCostDiff < 0) {
                txtTotalCostDifference.setTextColor(getActivity().getResources().getColor(android.R.color.holo_red_light));
            } else if (totalCostDiff > 0) {
                txtTotalCostDifference.setTextColor(getActivity().getResources().getColor(android.R.color.holo_green_light));
            } else {
                txtTotalCostDifference.setTextColor(getActivity().getResources().getColor(android.R.color.primary_text_dark));
            }

            /** Set OnClickListener for the Confirm and Cancel buttons */
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ContentValues values = new ContentValues();
                    // Status 1 and the current timestamp are written to the stock control record
                    // identified by stockID.
                    values.put("fldStatus", 1);
                    values.put("fldUpdatedDate", Utils.getDateTime(new DateTime(), 1));
                    Uri stockControllerItem = ContentUris.withAppendedId(PosandroBase.StockControl.CONTENT_ID_URI_BASE, stockID);

                    int updated = getActivity().getContentResolver().update(stockControllerItem, values, null, null);

                    // Item quantities are updated only when exactly one stock control row was
                    // updated. Otherwise nothing further happens and the dialog stays open.
                    if (updated == 1) {

                        // The cursor was advanced past the end while summing, so it must be
                        // rewound before it is walked again.
                        cCounted.moveToFirst();

                        // Set each counted item's quantity on hand to the counted value
                        while (!cCounted.isAfterLast()) {

                            long itemID = cCounted.getLong(cCounted.getColumnIndexOrThrow("fldItemID"));
                            double counted = cCounted.getDouble(cCounted.getColumnIndexOrThrow("fldCounted"));

                            ContentValues itemValues = new ContentValues();
                            // The counted value replaces the quantity on hand outright rather than
                            // being added to it.
                            itemValues.put("fldQOH", counted);

                            Uri itemsItem = ContentUris.withAppendedId(PosandroBase.Item.CONTENT_ID_URI_BASE, itemID);
                            getActivity().getContentResolver().update(itemsItem, itemValues, null, null);

                            cCounted.moveToNext();
                        }
                        cCounted.close();

                        MaterialDialog mMsgDialog = new MaterialDialog.Builder(getActivity())
                                .iconRes(android.R.drawable.ic_dialog_info)
                                .title(getResources().getString(R.string.app_not))
                                .content(getResources().getString(R.string.lbl_stocktake_complete_msg))
                                .positiveText(getResources().getString(R.string.ok))
                                .theme(Theme.DARK)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        // OK closes the whole stocktake screen and then the
                                        // confirmation dialog.
                                        getActivity().finish();
                                        MsgDialogStocktakeConfirm.this.dismiss();
                                    }
                                })
                                .build();
                        mMsgDialog.show();
                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel only closes the dialog. The stocktake stays open and nothing is
                    // written.
                    MsgDialogStocktakeConfirm.this.dismiss();
                }
            });

            return view;
        }
    }
}
