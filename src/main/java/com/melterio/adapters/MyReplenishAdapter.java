/*
 * Binds stock rows from a cursor: UPC/EAN code, item name, quantity on hand, and a status block
 * whose colour depends on stock level. Recycled rows reuse the views cached in a ViewHolder tag,
 * and the shared cursor is moved to each row's position before its columns are read.
 */
package com.melterio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melterio.R;

public class MyReplenishAdapter extends SimpleCursorAdapter {
	private Context mContext;

	public MyReplenishAdapter(Context context, int listRow, Cursor cur,
			String[] columns, int[] textBoxes) {
		super(context, listRow, cur, columns, textBoxes, 0);
		mContext = context;
	}
	
	static class ViewHolder {
		private TextView txt_upc_ean;
		private TextView txt_item;
		private TextView txt_stock;
		private ImageView stock_status;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.replenish_row, parent,
					false);

			holder.stock_status = (ImageView) convertView.findViewById(R.id.stock_status);
			holder.txt_upc_ean = (TextView) convertView.findViewById(R.id.txt_upc_ean);
			holder.txt_item = (TextView) convertView.findViewById(R.id.txt_item);
			holder.txt_stock = (TextView) convertView.findViewById(R.id.txt_stock);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		getCursor().moveToPosition(position);

		String itemName = getCursor().getString(getCursor().getColumnIndexOrThrow("fldItem"));
		String upcean = getCursor().getString(getCursor().getColumnIndexOrThrow("fldUPC"));
		int stockTrigger = getCursor().getInt(getCursor().getColumnIndexOrThrow("fldTrigger"));
		double qoh = getCursor().getDouble(getCursor().getColumnIndexOrThrow("fldQOH"));
				
		// A null code clears the text, so a recycled row does not keep the previous item's code.
		if (upcean != null) holder.txt_upc_ean.setText(upcean);
		else holder.txt_upc_ean.setText("");
		
		holder.txt_item.setText(itemName);
		// The quantity is a double, so 5 displays as "5.0".
		holder.txt_stock.setText(String.valueOf(qoh));
		
		// Thresholds against the trigger: zero or less is red, above zero up to the trigger is
		// orange, and above it is green; with a trigger of 3, 3 is orange and 4 is green.
		if (qoh <= 0) {
			holder.stock_status.setBackgroundColor(mContext.getResources().getColor(android.R.color.holo_red_light));
		} else if (qoh > 0 && qoh<=stockTrigger) {
			holder.stock_status.setBackgroundColor(mContext.getResources().getColor(android.R.color.holo_orange_light));
		} else {
			holder.stock_status.setBackgroundColor(mContext.getResources().getColor(android.R.color.holo_green_light));
		}

		return convertView;
	}

}
