/*
 * Fills a list with the rows of one CursorLoader query. onCreateView inflates the layout and keeps
 * its list view, and onActivityCreated attaches an adapter with no cursor and starts loader 2 on
 * the activity's loader manager. The loader callbacks then swap each new cursor into the adapter,
 * or clear it on reset. The loader is destroyed with the view, so a recreated view runs the query
 * again.
 */
package com.melterio.ui.inventory;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melterio.R;
import com.melterio.adapters.MyStockUpdaterAdapter;
import com.melterio.data.PosandroBase;

/**
 * Second tab of Replenishing: the stock operations from sales still waiting in stockupdater to be
 * sent, newest first, with their item names.
 */
public class StockUpdateOperations extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView listView;

    private MyStockUpdaterAdapter myStockUpdaterAdapter;

    /**
     * _id is written with the alias s, the stockupdater side of the stockupdateritems join.
     */
    static String[] projectionsUpdater = {
            "s._id",
            "fldItem",
            "fldQty",
            "fldDeplete",
            "fldDateTime"
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stock_history, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no cursor yet, the list shows nothing until onLoadFinished hands one over.
        myStockUpdaterAdapter = new MyStockUpdaterAdapter(getActivity(), R.layout.stock_updater_row,
                null, new String[]{}, new int[]{});
        listView.setAdapter(myStockUpdaterAdapter);

        // The activity's loader manager is shared by every tab, so this id must differ from the
        // ones the other tabs use.
        getActivity().getLoaderManager().initLoader(2, null, this);
    }

    @Override
    public void onDestroyView() {
        // The loader belongs to the activity, not the fragment, so without this it would outlive
        // the view and keep calling back into an adapter whose list is gone.
        getActivity().getLoaderManager().destroyLoader(2);
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        // No selection is given, so every row the join returns is listed.
        return new CursorLoader(getActivity(), PosandroBase.StockUpdater_Items.CONTENT_URI,
                projectionsUpdater, null, null, "s._id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        myStockUpdaterAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The old cursor is only detached here; the loader owns and closes it.
        myStockUpdaterAdapter.swapCursor(null);
    }
}
