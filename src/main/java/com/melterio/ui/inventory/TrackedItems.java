/*
 * Lists rows from the item table whose fldTracked flag equals "1". onCreateView keeps the list
 * view from the layout, and onActivityCreated gives it an adapter without a cursor and starts
 * loader 1 on the activity's loader manager. onLoadFinished and onLoaderReset move the loader's
 * cursor into and out of the adapter. onDestroyView destroys the loader, so a new view starts its
 * query afresh.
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
import com.melterio.adapters.MyReplenishAdapter;
import com.melterio.data.PosandroBase;

/**
 * First tab of Replenishing: the tracked items by name with their quantity on hand, each marked
 * by its stock status.
 */
public class TrackedItems extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView listView;

    private MyReplenishAdapter myReplenishAdapter;

    /**
     * _id must be present because cursor adapters take each row's id from a column of that name.
     */
    static String[] projectionsTracked = {
            "_id",
            "fldUPC",
            "fldItem",
            "fldTrigger",
            "fldQOH"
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

        // Created empty; rows appear once onLoadFinished supplies a cursor.
        myReplenishAdapter = new MyReplenishAdapter(getActivity(), R.layout.replenish_row,
                null, new String[]{}, new int[]{});
        listView.setAdapter(myReplenishAdapter);

        // Loader ids on the activity's loader manager: 1 here, 2 StockUpdateOperations, 3
        // StockHistory.
        getActivity().getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onDestroyView() {
        // Needed because the loader lives on the activity's manager and would otherwise keep
        // delivering cursors after this view is destroyed.
        getActivity().getLoaderManager().destroyLoader(1);
        super.onDestroyView();
    }

    /**
     * The flag is bound as the string "1", so rows holding any other value in fldTracked are left
     * out.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        // The item sync in Replenishing updates these rows, and the loader reloads on that change.
        return new CursorLoader(getActivity(), PosandroBase.Item.CONTENT_URI,
                projectionsTracked, "fldTracked=?", new String[]{"1"}, "fldItem");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each reload replaces the cursor; the adapter does not close the one it gives up.
        myReplenishAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor before the loader closes it, so the list stops reading it.
        myReplenishAdapter.swapCursor(null);
    }
}
