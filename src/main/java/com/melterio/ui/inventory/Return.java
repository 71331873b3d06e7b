/*
 * Builds a screen for entering a stock return against one stock-control record. It shows a list of
 * tracked items that can still be returned, filtered by a category spinner, and a list of the
 * return lines already saved for that record. Tapping an item opens a keypad dialog that inserts a
 * return line; the item's ID then joins itemIDs and both list loaders restart, so the item moves
 * from one list to the other, and a long press on a return line reverses this. The record ID, its
 * name and the outlet name are copied from the intent into static fields that the static nested
 * fragments and dialogs read. Completing the return marks the record as done and lowers each
 * item's on-hand quantity by its returned quantity, while deleting removes the return lines and
 * then the record.
 */
package com.melterio.ui.inventory;

import android.app.DialogFragment;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.melterio.R;
import com.melterio.adapters.MyReplenishAdapter;
import com.melterio.adapters.MyReturnReplenishAdapter;
import com.melterio.data.PosandroBase;
import com.melterio.utils.BaseActivity;
import com.melterio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class Return extends BaseActivity {

    /**
     * Static so that the static nested dialog classes can read it; it is overwritten each time the
     * activity is created from an intent.
     */
    private static String OUTLET_NAME ;
    /**
     * ID of the stock-control record this return belongs to, read with a default of 0 when the
     * intent lacks "_id". Every return-line query, insert and delete in this class is scoped to it
     * through fldStockControlID.
     */
    private static long stockID ;
    private static String stocktakeName ;
    /**
     * Extra SQL condition on category appended to the stock list query, or null when "all
     * categories" is chosen.
     */
    private String mStatusFilter ;
    /**
     * Maps a spinner position (1 and up) to a category _id; position 0 is the "all categories"
     * entry and has no key.
     */
    private Map<Integer, Long> mapSpinner ;
    /**
     * StockFragment.onCreateLoader turns this list into a NOT IN clause, so it must already exist
     * before any stock loader is created; it is filled from the database in
     * StockFragment.onActivityCreated and updated on each save and long-press delete.
     */
    private ArrayList<Long> itemIDs ; //captures each item already added to the return

    /**
     * Empty, so the SimpleCursorAdapter base class maps no columns to views by itself for either
     * list adapter.
     */
    private static String[] uiBindFrom = {} ;
    static int[] uiBindTo = {} ;
    /**
     * Columns read by StockFragment.onListItemClick and passed to ReplenishDialog; renaming one
     * breaks the getColumnIndexOrThrow calls there.
     */
    static String[] replenishProjections = new String[] {
            "_id",
            "fldUPC",
            "fldItem",
            "fldTrigger",
            "fldQOH",
            "fldTracked",
            "fldPurchasePrice"
    } ;

    /**
     * _id carries the r. prefix, so it is resolved against the source that the Return_Items query
     * names r. fldStock, fldQty and fldReturnValue feed the totals and the on-hand update in
     * MsgDialogConfirm.
     */
    static String[] returnProjections = new String[] {
            "r._id",
            "fldItemID",
            "fldStock",
            "fldQty",
            "fldReturnValue",
            "fldItem"
    } ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.replenish_returns_layout);

        //get intent data
        Intent i = getIntent();
        // The title and the delete prompt both format this name into their strings.
        stocktakeName = i.getStringExtra("fldName") ;
        stockID = i.getLongExtra("_id",0) ;
        OUTLET_NAME = i.getStringExtra("outletName") ;

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The toolbar spinner is the category filter for the stock list.
        Spinner projectsSpn = (Spinner)findViewById(R.id.spn_toolbar) ;

        if(toolbar!=null) {
            toolbar.setTitle(String.format(getResources().getString(R.string.lbl_title),stocktakeName));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //get category list
        Cursor cCategory = getContentResolver().query(
                PosandroBase.Category.CONTENT_URI,
                new String[] {
                        "_id",
                        "fldCategory"
                },
                null,
                null,
                "fldCategory"
        ) ;

        // Index 0 of spinnerItems is reserved for "all categories", so categories fill indices
        // from 1 and the array is one longer than the row count.
        int i1=1 ;
        String[] spinnerItems = new String[cCategory.getCount()+1];
        spinnerItems[0] = getResources().getString(R.string.lbl_all_categories) ;
        mapSpinner = new HashMap<>() ;

        // Worked example: categories Drinks (_id 7) and Food (_id 3), sorted by fldCategory, give
        // spinnerItems [all, Drinks, Food] and mapSpinner {1→7, 2→3}.
        if(cCategory.moveToFirst()) {
            while (!cCategory.isAfterLast()) {
                long id = cCategory.getLong(cCategory.getColumnIndexOrThrow("_id")) ;
                spinnerItems[i1] = cCategory.getString(cCategory.getColumnIndexOrThrow("fldCategory")).trim();
                mapSpinner.put(i1, id) ;
                i1++ ;
                cCategory.moveToNext() ;
            }
        }
        // The cursor is only needed to build the array and map, so it is closed before the adapter
        // is set.
        cCategory.close();
        projectsSpn.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, spinnerItems));
        projectsSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 clears the filter. Any other position looks up its category ID, so
                // choosing Food in the example above yields "fldCategoryID=3".
                if(position==0) {
                    mStatusFilter = null ;
                } else {
                    long catID = mapSpinner.get(position) ;
                    mStatusFilter = "fldCategoryID=" + catID ;
                }

                // The stock loader is rebuilt so that onCreateLoader picks up the new
                // mStatusFilter; if the stock fragment isn't found, restartStock does nothing.
                restartStock();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //items already added to this return
        itemIDs = new ArrayList<>();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Menu item ID 1 ("complete") and ID 2 ("delete") are the values matched by the switch in
        // onOptionsItemSelected.
        menu.add(0, 1, 1, getResources().getString(R.string.complete)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem delete = menu.add(0, 2, 2, getResources().getString(R.string.delete));
        delete.setIcon(getResources().getDrawable(R.drawable.ic_action_delete));
        delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 1:
                // The dialog is not cancelable, so it closes only through its own cancel or
                // confirm path.
                MsgDialogConfirm msgDialogConfirm = MsgDialogConfirm.newInstance() ;
                msgDialogConfirm.show(getFragmentManager(), "msgDialogStocktakeConfirm");
                msgDialogConfirm.setCancelable(false);
                break;
            case 2:
                new MaterialDialog.Builder(this)
                        .iconRes(android.R.drawable.ic_dialog_info)
                        .title(getResources().getString(R.string.app_not))
                        .content(String.format(getResources().getString(R.string.lbl_delete_stocktake),stocktakeName))
                        .positiveText(getResources().getString(R.string.yes))
                        .negativeText(getResources().getString(R.string.no))
                        .theme(Theme.DARK)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {

                                //delete return entries
                                String selection = "fldStockControlID=" + stockID ;
                                // Return lines for this record are removed first, and then the
                                // stock-control record itself by its ID.
                                getContentResolver().delete(PosandroBase.Return.CONTENT_URI, selection, null) ;

                                //delete stock control record
                                Uri deleteUri = ContentUris.withAppendedId(PosandroBase.StockControl.CONTENT_ID_URI_BASE, stockID);
                                getContentResolver().delete(deleteUri, null, null);

                                //close activity
                                finish();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                            }

                        })
                        .show();
                break ;
        }

        // Falls through to the superclass for every item, including 1 and 2.
        return super.onOptionsItemSelected(item);
    }

    //confirmation dialog for completing the return
    public static class MsgDialogConfirm extends DialogFragment {

        public MsgDialogConfirm() {

        }

        public static MsgDialogConfirm newInstance() {

            MsgDialogConfirm f = new MsgDialogConfirm();

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Shown without a title in the Holo dialog theme.
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.returns_confirm_dialog, container, false);
            Button btn_cancel = (Button)v.findViewById(R.id.btn_cancel);
            Button btn_confirm = (Button)v.findViewById(R.id.btn_confirm);
            TextView txt_confirm_msg = (TextView)v.findViewById(R.id.txt_confirm_msg);

            //dialog message
            txt_confirm_msg.setText(String.format(getResources().getString(R.string.lbl_stocktake_confirm),OUTLET_NAME));

            //get list of returned items entered
            //get listfragment handle
            ReturnFragment fragmentReturns = (ReturnFragment) getFragmentManager().findFragmentByTag("fragmentReturns");
            ListView lsv = fragmentReturns.getListView();
            final Cursor cCounted = ((SimpleCursorAdapter)lsv.getAdapter()).getCursor() ;

            // With no return lines, the summary text views keep their layout defaults and no
            // totals are shown.
            if(cCounted.moveToFirst()) {
                double totalQty = 0 ;
                double totalValue = 0 ;

                while(!cCounted.isAfterLast()) {
                    // fldQty and fldReturnValue are summed over every row. For example, lines (3,
                    // 7.50) and (2, 4.00) show 5.00 and 11.50.
                    totalQty += cCounted.getDouble(cCounted.getColumnIndexOrThrow("fldQty")) ;
                    totalValue += cCounted.getDouble(cCounted.getColumnIndexOrThrow("fldReturnValue")) ;
                    cCounted.moveToNext() ;
                }

                ((TextView) v.findViewById(R.id.txt_stock_name)).setText(stocktakeName) ;
                ((TextView) v.findViewById(R.id.txt_outlet_name)).setText(OUTLET_NAME) ;
                ((TextView) v.findViewById(R.id.txt_total_return_qty)).setText(String.format("%.2f", totalQty)) ;
                ((TextView) v.findViewById(R.id.txt_total_return_value)).setText(String.format("%.2f", totalValue)) ;
            }

            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //change stocktake record status
                    ContentValues values = new ContentValues() ;
                    // fldStatus 1 marks the stock-control record as completed.
                    values.put("fldStatus", 1) ;
                    values.put("fldUpdatedDate", Utils.getDateTime(new DateTime(),1));

                    Uri updateUri = ContentUris.withAppendedId(PosandroBase.StockControl.CONTENT_ID_URI_BASE, stockID);

                    int updateCount = getActivity().getContentResolver().update(updateUri, values, null, null);

                    // The per-item on-hand updates run only when exactly one stock-control row was
                    // updated. Otherwise the dialog stays open and nothing else changes.
                    if(updateCount==1) {
                        //update item QOH
                        if(cCounted.moveToFirst()) {
                            while(!cCounted.isAfterLast()) {
                                long itemID = cCounted.getLong(cCounted.getColumnIndexOrThrow("fldItemID"));
                                // fldStock is the on-hand figure stored on the return line when it
                                // was saved, not a fresh read of the item. New QOH = fldStock −
                                // fldQty, so a line saved at stock 10 with qty 3 sets the item's
                                // fldQOH to 7.
                                double qoh = cCounted.getDouble(cCounted.getColumnIndexOrThrow("fldStock"));
                                double counted = cCounted.getDouble(cCounted.getColumnIndexOrThrow("fldQty")) ;

                                values = new ContentValues() ;

                                //deduct returned quantity from stock
                                values.put("fldQOH", qoh-counted);
                                updateUri = ContentUris.withAppendedId(PosandroBase.Item.CONTENT_ID_URI_BASE, itemID);
                                // The update count is not checked, so a failed item update leaves
                                // the record completed.
                                getActivity().getContentResolver().update(updateUri, values, null, null);

                                cCounted.moveToNext();
                            }
                        }

                        new MaterialDialog.Builder(getActivity())
                                .iconRes(android.R.drawable.ic_dialog_info)
                                .title(getResources().getString(R.string.app_not))
                                .content(getResources().getString(R.string.lbl_return_complete_msg))
                                .positiveText(getResources().getString(R.string.ok))
                                .theme(Theme.DARK)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        // The activity is finished first and this dialog is then
                                        // dismissed.
                                        getActivity().finish() ;
                                        dismiss() ;
                                    }
                                })
                                .show();
                    }
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return v;
        }

    }

    /**
     * Lists the return lines saved for the current stock-control record, newest first, and deletes
     * a line on long press.
     */
    public static class ReturnFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
        private MyReturnReplenishAdapter myReturnReplenishAdapter ;
        private View view ;

        public ReturnFragment() {
            // Mandatory empty constructor
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.replenish_return, null);

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            //initiate adapter for returns
            myReturnReplenishAdapter = new MyReturnReplenishAdapter(
                    getActivity(),
                    R.layout.replenish_counted_row,
                    null,uiBindFrom,uiBindTo);
            // The adapter starts with no cursor; onLoadFinished supplies one.
            setListAdapter(myReturnReplenishAdapter);

            //initiate loader
            getLoaderManager().initLoader(1, null, this);

            //event handler for longclick
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(final AdapterView<?> parent, final View view, int position, final long id) {
                    // Moves the adapter's cursor to the pressed row to read fldItemID, while the
                    // delete uses the row ID that the adapter supplies.
                    Cursor row = ((SimpleCursorAdapter)parent.getAdapter()).getCursor() ;
                    row.moveToPosition(position) ;

                    long itemID = row.getLong(row.getColumnIndexOrThrow("fldItemID")) ;

                    //delete trx
                    Uri deleteUri = ContentUris.withAppendedId(PosandroBase.Return.CONTENT_URI, id);
                    // Deletes the single return line by its ID appended to the Return URI.
                    int deleteCount = getActivity().getContentResolver().delete(deleteUri, null, null);

                    if(deleteCount==1) {
                        //remove from returned items
                        ((Return) getActivity()).itemIDs.remove(new Long(itemID)) ;
                        //restart list
                        ((Return) getActivity()).restartStock();
                        ((Return) getActivity()).restartReturn();
                    }

                    return true;
                }
            });
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Only return lines for the current stock-control record are loaded.
            String selection = "fldStockControlID=" + stockID;

            return new CursorLoader(
                    getActivity(),
                    PosandroBase.Return_Items.CONTENT_URI,
                    returnProjections,
                    selection,
                    null,
                    "r._id DESC"
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            myReturnReplenishAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            myReturnReplenishAdapter.swapCursor(null);
        }
    }

    /**
     * Lists tracked items that have no return line on this record yet, optionally narrowed to one
     * category; a tap opens ReplenishDialog for the item.
     */
    public static class StockFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
        private MyReplenishAdapter myReplenishAdapter ;
        private View view ;

        public StockFragment() {
            // Mandatory empty constructor
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.replenish_stock, null);

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            //initiate adapter for stock
            myReplenishAdapter = new MyReplenishAdapter(
                    getActivity(),
                    R.layout.stock_history_row,
                    null,
                    uiBindFrom,
                    uiBindTo);
            setListAdapter(myReplenishAdapter);

            //get items that have already been returned
            String[] itemReturnsProjections = new String[] {
                    "DISTINCT(fldItemID)"
            } ;

            // Seeds itemIDs from the database so that items returned in an earlier session of this
            // record are hidden from the stock list.
            String selection = "fldStockControlID=" + stockID ;

            Cursor cItemReturn = getActivity().getContentResolver().query(
                    PosandroBase.Return.CONTENT_URI,
                    itemReturnsProjections,
                    selection,
                    null,
                    null
            ) ;

            // moveToFirst on an empty cursor leaves it after the last row, so the loop then runs
            // zero times.
            cItemReturn.moveToFirst() ;
            while(!cItemReturn.isAfterLast()) {
                ((Return) getActivity()).itemIDs.add(cItemReturn.getLong(0)) ;
                cItemReturn.moveToNext() ;
            }
            cItemReturn.close();

            //initiate loader
            getLoaderManager().initLoader(1, null, this);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            Cursor row = ((SimpleCursorAdapter)l.getAdapter()).getCursor() ;
            // Row values are copied into a Bundle so that the dialog can rebuild them from its
            // arguments.
            row.moveToPosition(position) ;

            //pass data
            Bundle data = new Bundle() ;
            data.putLong("_id",row.getLong(row.getColumnIndexOrThrow("_id"))) ;
            data.putString("fldItem",row.getString(row.getColumnIndexOrThrow("fldItem"))) ;
            data.putInt("fldTrigger", row.getInt(row.getColumnIndexOrThrow("fldTrigger")));
            // QOH and the trigger level travel as ints, so ReplenishDialog works with whole-number
            // stock values.
            data.putInt("fldQOH",row.getInt(row.getColumnIndexOrThrow("fldQOH"))) ;
            data.putDouble("fldPurchasePrice", row.getDouble(row.getColumnIndexOrThrow("fldPurchasePrice"))) ;

            //show dialog
            DialogFragment itemDialog = ReplenishDialog.newInstance(data) ;
            itemDialog.show(getFragmentManager(), "replenishDialog");
            // Not cancelable, so the dialog closes only through save or cancel.
            itemDialog.setCancelable(false);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Builds the WHERE clause in steps. For example, category 3 with itemIDs [5, 9] gives
            // "fldTracked=1 AND fldCategoryID=3 AND _id NOT IN (5,9)".
            String selection = "fldTracked=1" ;

            String statusFilter = ((Return) getActivity()).mStatusFilter ;
            if(statusFilter != null) {
                selection = selection + " AND " + statusFilter ;
            }

            // The NOT IN clause is added only when the list is non-empty, since an empty "IN ()"
            // would be invalid SQL. Duplicate IDs in the list do not change the result.
            if(((Return) getActivity()).itemIDs.size()>0) {
                StringBuilder cond = new StringBuilder();
                String delimiter = "";
                for (Long p : ((Return) getActivity()).itemIDs) {
                    cond.append(delimiter).append(p);
                    delimiter = ",";
                }

                selection += " AND _id NOT IN (" + cond.toString() + ")";
            }

            return new CursorLoader(
                    getActivity(),
                    PosandroBase.Item.CONTENT_URI,
                    replenishProjections,
                    selection,
                    null,
                    "fldItem"
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            myReplenishAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            myReplenishAdapter.swapCursor(null);
        }
    }

    /**
     * Keypad dialog for entering the quantity of one item to return; saving inserts a return line
     * and moves the item from the stock list to the return list.
     */
    public static class ReplenishDialog extends DialogFragment {

        public ReplenishDialog() {

        }

        public static ReplenishDialog newInstance(Bundle data) {

            ReplenishDialog f = new ReplenishDialog();

            // Supply parameters as arguments.
            f.setArguments(data);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppBaseDialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.replenish_dialog, container, false);

            final Long itemID = getArguments().getLong("_id") ;
            // Captured as final so that the click listeners below can use these values after
            // onCreateView returns.
            final int stock = getArguments().getInt("fldQOH") ;
            final int trigger = getArguments().getInt("fldTrigger") ;
            final double purchasePrice = getArguments().getDouble("fldPurchasePrice");
            ((TextView)v.findViewById(R.id.txt_item)).setText(getArguments().getString("fldItem")) ;
            ((TextView)v.findViewById(R.id.txt_stock)).setText(String.valueOf(stock)) ;
            ((TextView)v.findViewById(R.id.txt_trigger)).setText(String.valueOf(trigger)) ;
            View  status = v.findViewById(R.id.stock_status) ;
            final EditText txt_replenish = (EditText)v.findViewById(R.id.txt_replenish) ;
            // The quantity starts pre-filled with the current stock. The digit keys append to it,
            // so pressing 2 on "10" gives "102"; clear first to enter a new number.
            txt_replenish.setText(String.valueOf(stock)) ;
            ((TextView)v.findViewById(R.id.txt_replenish_label)).setText(getResources().getString(R.string.lbl_return_qty)) ;

            //set stock warning
            if(stock<=0) {
                //out of stock
                status.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light)) ;
            } else if(stock>0 && stock<=trigger) {
                //warning
                status.setBackgroundColor(getResources().getColor(android.R.color.holo_orange_light)) ;
            } else {
                //safe
                status.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light)) ;
            }

            // Each digit key appends its digit to the text. Only these keys and clear are wired up
            // here, so text typed into the field directly is also accepted when saving.
            v.findViewById(R.id.n1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txt_replenish.setText(txt_replenish.getText().toString() + "1");
                }
            });

            v.findViewById(R.id.n2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txt_replenish.setText(txt_replenish.getText().toString() + "2");
                }
            });

            v.findViewById(R.id.n3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txt_replenish.setText(txt_replenish.getText().toString() + "3");
                }
            });

            v.findViewById(R.id.n4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txt_replenish.setText(txt_replenish.getText().toString() + "4");
                }
            });

            v.findViewById(R.id.n5).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txt_replenish.setText(txt_replenish.getText().toString() + "5");
                }
            });

            v.findViewById(R.id.n6).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txt_replenish.setText(txt_replenish.getText().toString() + "6");
                }
            });

            v.findViewById(R.id.n7).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txt_replenish.setText(txt_replenish.getText().toString() + "7");
                }
            });

            v.findViewById(R.id.n8).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txt_replenish.setText(txt_replenish.getText().toString() + "8");
                }
            });

            v.findViewById(R.id.n9).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txt_replenish.setText(txt_replenish.getText().toString() + "9");
                }
            });

            v.findViewById(R.id.n0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txt_replenish.setText(txt_replenish.getText().toString() + "0");
                }
            });

            v.findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txt_replenish.setText("");
                }
            });

            Button btn_save = (Button)v.findViewById(R.id.btn_save);
            btn_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty input shows a toast and saves nothing.
                    if(!txt_replenish.getText().toString().isEmpty()) {
                        // Double.valueOf throws on text that isn't a number.
                        double counted = Double.valueOf(txt_replenish.getText().toString());

                        ContentValues values = new ContentValues() ;
                        values.put("fldStockControlID", stockID);
                        values.put("fldItemID", itemID);
                        // The on-hand figure captured now is what MsgDialogConfirm later reduces
                        // by fldQty.
                        values.put("fldStock", stock);
                        values.put("fldQty", counted);
                        // The return value is quantity × purchase price formatted to two decimals.
                        // For example, 3 at 2.5 is stored as "7.50".
                        values.put("fldReturnValue", String.format("%.2f", counted * purchasePrice));

                        Uri inserted = getActivity().getContentResolver()
                                .insert(PosandroBase.Return.CONTENT_URI, values);

                        // A null URI means the insert failed; the dialog then stays open and the
                        // lists are unchanged.
                        if(inserted!=null) {
                            ((Return) getActivity()).restartReturn();
                            ((Return) getActivity()).itemIDs.add(itemID) ;
                            ((Return) getActivity()).restartStock();
                            // Dismissed only after both lists have been asked to reload.
                            dismiss();
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.lbl_enter_value), Toast.LENGTH_SHORT).show();
                    }

                }
            });

            Button btn_cancel = (Button)v.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return v;
        }
    }

    /**
     * Re-runs StockFragment.onCreateLoader so that the current mStatusFilter and itemIDs are
     * applied. If no fragment has the tag "fragmentStock", nothing happens.
     */
    private void restartStock() {
        StockFragment fragmentStock = (StockFragment)getFragmentManager().findFragmentByTag("fragmentStock");
        if(fragmentStock!=null) {
            fragmentStock.getLoaderManager().restartLoader(1, null, fragmentStock);
        }
    }

    /**
     * Reloads the return lines for the current record. If no fragment has the tag
     * "fragmentReturns", nothing happens.
     */
    private void restartReturn() {
        ReturnFragment fragmentReturns = (ReturnFragment)getFragmentManager().findFragmentByTag("fragmentReturns");
        if(fragmentReturns!=null) {
            fragmentReturns.getLoaderManager().restartLoader(1, null, fragmentReturns);
        }
    }
}
