/*
 * Binds each row of a stock-history list to a database cursor, showing a name and two colored
 * labels derived from integer flag columns. getView inflates its row views once and caches them in
 * a ViewHolder tag. It then moves the shared cursor to the requested row and reads fldName,
 * fldStatus and fldSent by column name.
 */
package com.melterio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melterio.R;

public class MyStockHistoryAdapter extends SimpleCursorAdapter {

    /**
     * Kept so getView can reach the inflater service and resources; getView inflates a fixed row
     * layout, not the layout argument.
     */
    private Context mContext;

    public MyStockHistoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        // Flags 0 means the base adapter neither auto-requeries nor registers a content observer,
        // so new data appears only when another cursor is swapped in.
        super(context, layout, c, from, to, 0);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater layoutInfl = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInfl.inflate(R.layout.stock_history_row, parent,
                    false);

            holder.txt_stock_name = (TextView) convertView.findViewById(R.id.txt_stock_name);
            holder.txt_synced = (TextView) convertView.findViewById(R.id.txt_synced);
            holder.txt_stock_status = (TextView) convertView.findViewById(R.id.txt_stock_status);

            // Storing the holder on the view lets a recycled row skip the three findViewById
            // lookups on later calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // All rows share this one cursor, so it must sit on this row before any column is read, or
        // values from the previously bound row would show.
        getCursor().moveToPosition(position);
        // getColumnIndexOrThrow raises IllegalArgumentException if the query did not select this
        // column.
        String fldName = getCursor().getString(getCursor().getColumnIndexOrThrow("fldName"));
        int fldStatus = getCursor().getInt(getCursor().getColumnIndexOrThrow("fldStatus"));
        int fldSent = getCursor().getInt(getCursor().getColumnIndexOrThrow("fldSent"));

        holder.txt_stock_name.setText(fldName);

        // Only exactly 1 counts as completed; 0, 2 or any other value shows the incomplete text in
        // red.
        if (fldStatus == 1) {
            holder.txt_stock_status.setText(mContext.getResources().getString(R.string.completed));
            holder.txt_stock_status.setTextColor(mContext.getResources().getColor(android.R.color.holo_green_light));
        } else {
            holder.txt_stock_status.setText(mContext.getResources().getString(R.string.incomplete));
            holder.txt_stock_status.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_light));
        }

        // The same rule applies to fldSent: 1 shows the yes text in green, anything else the no
        // text in red.
        if (fldSent == 1) {
            holder.txt_synced.setText(mContext.getResources().getString(R.string.yes));
            holder.txt_synced.setTextColor(mContext.getResources().getColor(android.R.color.holo_green_light));
        } else {
            holder.txt_synced.setText(mContext.getResources().getString(R.string.no));
            holder.txt_synced.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_light));
        }

        return convertView;
    }

    static class ViewHolder {
        private TextView txt_stock_name;
        private TextView txt_stock_status;
        private TextView txt_synced;
    }
}
