/*
 * Binds rows of items to return, each showing the name, current stock, return quantity and return
 * value read from the cursor at that row's position. Row views are inflated once and reused
 * through a ViewHolder tag.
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

public class MyReturnReplenishAdapter extends SimpleCursorAdapter {
	private Context mContext;

	public MyReturnReplenishAdapter(Context context, int listRow, Cursor cur,
			String[] columns, int[] textBoxes) {
		super(context, listRow, cur, columns, textBoxes, 0);
		mContext = context;
	}
	
	static class ViewHolder {
		private TextView txt_item;
		private TextView txt_stock;
		private TextView txt_return_qty;
		private TextView txt_return_value;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.replenish_return_row, parent,
					false);

			holder.txt_item = (TextView) convertView.findViewById(R.id.txt_item);
			holder.txt_stock = (TextView) convertView.findViewById(R.id.txt_stock);
			holder.txt_return_qty = (TextView) convertView.findViewById(R.id.txt_return_qty);
			holder.txt_return_value = (TextView) convertView.findViewById(R.id.txt_return_value);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		getCursor().moveToPosition(position);

		String itemName = getCursor().getString(getCursor().getColumnIndexOrThrow("fldItem"));
		// Stock, quantity and value are read as doubles, so String.valueOf always shows a decimal
		// part, such as "2.0".
		double stock = getCursor().getDouble(getCursor().getColumnIndexOrThrow("fldStock"));
		double qty = getCursor().getDouble(getCursor().getColumnIndexOrThrow("fldQty"));
		double returnValue = getCursor().getDouble(getCursor().getColumnIndexOrThrow("fldReturnValue"));

		holder.txt_item.setText(itemName);
		holder.txt_stock.setText(String.valueOf(stock));
		// The trailing " | " sets the quantity apart from the value in the next view, giving for
		// example "2.0 | " beside "7.5".
		holder.txt_return_qty.setText(String.valueOf(qty) + " | ");
		holder.txt_return_value.setText(String.valueOf(returnValue));

		return convertView;
	}

}
