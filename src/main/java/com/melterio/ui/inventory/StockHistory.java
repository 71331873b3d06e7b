/*
 * Lists stock-control records, newest first, and sends a tapped record either to its editing
 * screen or to a read-only summary dialog. A CursorLoader on the activity's LoaderManager feeds
 * MyStockHistoryAdapter. The loader starts once the activity exists and is destroyed with the
 * view, and each result is swapped into the adapter. A click reads the tapped row from the
 * adapter's cursor and picks the target from its fldStatus and fldType.
 */
package com.melterio.ui.inventory;

import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.Fragment;

import com.melterio.R;
import com.melterio.adapters.MyStockHistoryAdapter;
import com.melterio.data.PosandroBase;

public class StockHistory extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    private ListView listView;

    private MyStockHistoryAdapter myStockHistoryAdapter;

    private View view;

    /**
     * Both mappings are empty, so no columns are bound through SimpleCursorAdapter's from/to
     * mechanism.
     */
    private String[] uiBindFrom = new String[]{};
    int[] uiBindTo = new int[]{};


    /**
     * fldUpdatedDate is replaced by a strftime day/month/year hour:minute string under the same
     * name, so onItemClick reads the formatted text rather than the stored value.
     */
    static String[] projectionsHistory = new String[]{
            "_id",
            "fldName",
            "fldCreatedDate",
            "strftime('%d/%m/%Y %H:%M',"+ "fldUpdatedDate" +") as "+"fldUpdatedDate",
            "fldStatus",
            "fldSent",
            "fldType"
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.stock_history, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(StockHistory.this);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created with no cursor; rows appear only when onLoadFinished swaps one in.
        myStockHistoryAdapter = new MyStockHistoryAdapter(getActivity(), R.layout.stock_history_row,
                null,
                uiBindFrom, uiBindTo);
        listView.setAdapter(myStockHistoryAdapter);

        // Loader id 3 lives in the activity's LoaderManager, so it must not clash with the
        // activity's other loaders; onDestroyView destroys the same id.
        getActivity().getLoaderManager().initLoader(
                3, null, this);

    }


    @Override
    public void onDestroyView() {
        // Destroying the loader here means a recreated view starts a fresh loader bound to its new
        // adapter.
        getActivity().getLoaderManager().destroyLoader(3);
        super.onDestroyView();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {

        CursorLoader marketCursorLoader = new CursorLoader(getActivity(),
                PosandroBase.StockControl.CONTENT_URI,
                projectionsHistory, null, null, "fldCreatedDate"+" DESC");

        return marketCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        myStockHistoryAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the old cursor before the loader releases it.
        myStockHistoryAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter is cast to SimpleCursorAdapter, so MyStockHistoryAdapter has to be one.
        SimpleCursorAdapter cursorAdapter = (SimpleCursorAdapter) parent
                .getAdapter();
        Cursor cursor = cursorAdapter.getCursor();
        cursor.moveToPosition(position);

        Long _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        String name = cursor.getString(cursor
                .getColumnIndexOrThrow("fldName"));
        int status = cursor.getInt(cursor
                .getColumnIndexOrThrow("fldStatus"));
        String datetime = cursor.getString(cursor
                .getColumnIndexOrThrow("fldUpdatedDate"));
        int type = cursor
                .getInt(cursor.getColumnIndexOrThrow("fldType"));
        // type 4 is a return, type 1 is a stocktake
        if (status == 0) {
            // Status 0 opens the record for editing, and any other status shows a non-cancelable
            // summary. Types other than 1 and 4 do nothing on either path.
            Intent intent = null;
            switch (type) {
                case 4:
                    intent = new Intent(getActivity(), Return.class);
                    break;
                case 1:
                    intent = new Intent(getActivity(), Stocktake.class);
                    break;
            }

            if (intent != null) {
                intent.putExtra("_id", _id);
                intent.putExtra("fldName", name);
                // The outlet name comes from a static field of Replenishing, not from this row.
                intent.putExtra("outletName", Replenishing.OUTLET_NAME);
                startActivity(intent);
            }
        }else {
            switch (type) {
                case 4:
                    DialogFragment f = Replenishing.DialogReturnSummary
                            .newInstance(_id,name,datetime);
                    f.show(getActivity().getFragmentManager(), "dialogReturnSummary");
                    f.setCancelable(false);
                    break;
                case 1:
                    DialogFragment f2 = Replenishing.DialogStocktakeSummary
                            .newInstance(_id,name, datetime);
                    f2.show(getActivity().getFragmentManager(), "dialogStocktakeSummary");
                    f2.setCancelable(false);
                    break;
            }

        }



    }
}
