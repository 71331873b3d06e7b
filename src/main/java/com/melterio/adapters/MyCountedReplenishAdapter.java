/*
 * Lists counted stock lines from a cursor in replenish_counted_row views. Each row shows the item,
 * its expected and counted stock, and the cost difference coloured by its sign. Rows are reused
 * through a ViewHolder stored as the view's tag.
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

public class MyCountedReplenishAdapter extends SimpleCursorAdapter {

    private Context mContext;

	public MyCountedReplenishAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
        this.mContext = context;
    }

    /**
     * Holds the four text views of one row so a reused row skips findViewById.
     */
    static class ViewHolder {
        private TextView txt_item;
        private TextView txt_stock;
        private TextView txt_counted;
        private TextView txt_cost_difference;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            final LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.replenish_counted_row, parent, false);

            holder.txt_item = convertView.findViewById(R.id.txt_item);
            holder.txt_stock = convertView.findViewById(R.id.txt_stock);
            holder.txt_counted = convertView.findViewById(R.id.txt_counted);
            holder.txt_cost_difference = convertView.findViewById(R.id.txt_cost_difference);

            convertView.setTag(holder);
		} else {
            holder = (ViewHolder) convertView.getTag();
        }

		// Moves the adapter's shared cursor to this row before the column reads.
		getCursor().moveToPosition(position);

		String item = getCursor().getString(
				getCursor().getColumnIndexOrThrow("fldItem"));

		double expected_stock = getCursor().getDouble(
				getCursor().getColumnIndexOrThrow("fldExpectedStock"));

		double counted_stock = getCursor().getDouble(
				getCursor().getColumnIndexOrThrow("fldCounted"));

		double cost_difference = getCursor().getDouble(
				getCursor().getColumnIndexOrThrow("fldCostDifference"));

        holder.txt_item.setText(item);

        // Both stock values use Java's double-to-string form, so 10 expected and 8 counted appear
        // as "10.0 - " and "8.0" in two adjacent views.
        holder.txt_stock.setText(expected_stock + " - ");
        holder.txt_counted.setText(String.valueOf(counted_stock));
        holder.txt_cost_difference.setText(String.valueOf(cost_difference));

        // A negative difference is red, a positive one green, and exactly zero uses the dark
        // theme's primary text colour. Each branch sets the colour so a reused row does not keep
        // the previous one.
        if (cost_difference < 0) {
            holder.txt_cost_difference.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_light));
        } else if (cost_difference > 0) {
            holder.txt_cost_difference.setTextColor(mContext.getResources().getColor(android.R.color.holo_green_light));
        } else {
            holder.txt_cost_difference.setTextColor(mContext.getResources().getColor(android.R.color.primary_text_dark));
        }

		return convertView;
	}
}
