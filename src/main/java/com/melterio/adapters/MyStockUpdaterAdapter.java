/*
 * Shows stock movement rows from a cursor: item name, a reformatted timestamp and a signed,
 * colored quantity. getView reuses row views through a ViewHolder tag. It moves the shared cursor
 * to the requested position before reading fldItem, fldQty, fldDateTime and fldDeplete.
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
import com.melterio.utils.Shared;

import org.joda.time.DateTime;

public class MyStockUpdaterAdapter extends SimpleCursorAdapter {

    private Context mContext;

    public MyStockUpdaterAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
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
            convertView = layoutInfl.inflate(R.layout.stock_updater_row, parent,
                    false);

            holder.txt_item = (TextView) convertView.findViewById(R.id.txt_item);
            holder.txt_created_date = (TextView) convertView.findViewById(R.id.txt_created_date);
            holder.txt_stock = (TextView) convertView.findViewById(R.id.txt_stock);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Repositioning is needed because every row reads from the same cursor object.
        getCursor().moveToPosition(position);
        String fldItem = getCursor().getString(getCursor().getColumnIndexOrThrow("fldItem"));
        double fldQty = getCursor().getDouble(getCursor().getColumnIndexOrThrow("fldQty"));
        String fldDateTime = getCursor().getString(getCursor().getColumnIndexOrThrow("fldDateTime"));
        int fldDeplete = getCursor().getInt(getCursor().getColumnIndexOrThrow("fldDeplete"));

        holder.txt_item.setText(fldItem);

        // The stored text must match the Shared.fmt pattern; Joda's parseDateTime throws
        // IllegalArgumentException otherwise, so that row cannot be built.
        DateTime cDate = Shared.fmt.parseDateTime(fldDateTime);

        holder.txt_created_date.setText(Shared.fmtDisplayKitchen.print(cDate));

        // The quantity is shown as stored and only the prefix changes: fldDeplete 1 with fldQty
        // 3.456 gives "- 3.46" in dark red, any other flag value gives "+ 3.46" in dark blue.
        if(fldDeplete == 1){
            // %.2f rounds to two decimals using the device's default locale, so the decimal
            // separator may be a comma.
            holder.txt_stock.setText("- " + String.format("%.2f", fldQty));
            holder.txt_stock.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_dark));
        }else{
            holder.txt_stock.setText("+ " + String.format("%.2f", fldQty));
            holder.txt_stock.setTextColor(mContext.getResources().getColor(android.R.color.holo_blue_dark));
        }

        return convertView;
    }

    static class ViewHolder {
        private TextView txt_item;
        private TextView txt_created_date;
        private TextView txt_stock;
    }
}
