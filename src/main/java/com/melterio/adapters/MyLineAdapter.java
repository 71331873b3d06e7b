/*
 * Shows one order line per list row from a cursor: quantity, item name, line total, modifiers with
 * their total, a separator, a discount and a points colour. getView inflates order_listrow only
 * when no recycled row is passed in, and caches the row's views in a ViewHolder stored as the
 * view's tag. It then moves the shared cursor to the row's position and reads each column by name.
 * Every visibility and colour is set in both branches, so a recycled row keeps nothing from the
 * item it showed before.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyLineAdapter extends SimpleCursorAdapter {
	/**
	 * Used to get the layout inflater and to resolve colours while binding rows.
	 */
	private Context mContext;

	public MyLineAdapter(Context context, int listRow, Cursor cur,
			String[] columns, int[] textBoxes) {
		super(context, listRow, cur, columns, textBoxes, 0);
		mContext = context;
	}

	/**
	 * Holding the looked-up views here means findViewById runs only once, when a row is first
	 * inflated.
	 */
	static class ViewHolder {
		TextView txt_qty;
		TextView txt_item;
		TextView txt_linetotal;
		TextView txt_extras;
		TextView txt_extratotal;
		TextView txt_seperator;
		TextView txt_discount_value;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to reuse, so a new one is inflated with
		// attachToRoot false and left for the list to attach.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.order_listrow, parent,
					false);

			holder = new ViewHolder();
			holder.txt_qty = (TextView) convertView.findViewById(R.id.txt_qty);
			holder.txt_item = (TextView) convertView.findViewById(R.id.txt_item);
			holder.txt_linetotal = (TextView) convertView.findViewById(R.id.txt_linetotal);
			holder.txt_extras = (TextView) convertView.findViewById(R.id.txt_extras);
			holder.txt_extratotal = (TextView) convertView.findViewById(R.id.txt_extratotal);
			holder.txt_seperator = (TextView) convertView.findViewById(R.id.txt_seperator);
			holder.txt_discount_value = (TextView) convertView.findViewById(R.id.txt_discount_value);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// All rows share one cursor, so it must be moved before any read; otherwise the values
		// would come from whichever row last positioned it.
		getCursor().moveToPosition(position);

		int qty = getCursor().getInt(getCursor().getColumnIndexOrThrow("fldQty"));
		String itemName = getCursor().getString(getCursor().getColumnIndexOrThrow("fldItem"));
		double lineTotal = getCursor().getDouble(getCursor().getColumnIndexOrThrow("fldLineTotal"));
		String modName = getCursor().getString(getCursor().getColumnIndexOrThrow("fldExtras"));
		String modName_ext = getCursor().getString(getCursor().getColumnIndexOrThrow("fldExtInfo"));
		double extraTotal = getCursor().getDouble(getCursor().getColumnIndexOrThrow("fldExtraTotal"));
		double discountVal = getCursor().getDouble(getCursor().getColumnIndexOrThrow("fldDiscountValue"));
		int seperator = getCursor().getInt(getCursor().getColumnIndexOrThrow("fldSeperator"));
		String forced_modifier = getCursor().getString(getCursor().getColumnIndexOrThrow("fldForcedModifier"));
		int fldPoints = getCursor().getInt(getCursor().getColumnIndexOrThrow("fldPoints"));

		holder.txt_qty.setText(String.valueOf(qty));
		holder.txt_linetotal.setText(String.format("%.2f", lineTotal));

		// Both modifier columns are read as strings and compared with empty; when both are empty,
		// the extras text and its total are hidden.
		if (modName.isEmpty() && modName_ext.isEmpty()) {
			holder.txt_extras.setVisibility(View.GONE);
			holder.txt_extratotal.setVisibility(View.GONE);
		} else {
			List<String> pairs = new ArrayList<>();

			// Ext-info entries are added first, so they are listed above the plain extras.
			if (!modName_ext.isEmpty()) {
				String[] tmpext = modName_ext.split(",");
				pairs.addAll(Arrays.asList(tmpext));
			}
			if (!modName.isEmpty()) {
				String[] tmp = modName.split(",");
				pairs.addAll(Arrays.asList(tmp));
			}

			// create string to display modifiers using + sign as multi-line
			StringBuilder mods = new StringBuilder();
			String sep = "+ ";
			for (String pair : pairs) {
				// Each comma-separated entry is split on a literal pipe and only its second field
				// is shown, so every entry needs at least one pipe; "5|Bacon,7|Egg" becomes "+
				// Bacon" and "+ Egg" on two lines.
				String[] parts = pair.split("\\|");
				mods.append(sep);
				mods.append(parts[1]);
				sep = "\n+ ";
			}
			holder.txt_extras.setText(mods.toString());
			// One extras total covers all listed modifiers and is shown with two decimals in the
			// default locale.
			holder.txt_extratotal.setText(String.format("%.2f", extraTotal));
			holder.txt_extras.setVisibility(View.VISIBLE);
			holder.txt_extratotal.setVisibility(View.VISIBLE);
		}

		// Forced modifiers go in front of the item name, comma-joined; "3|Large,4|Iced" with item
		// "Latte" gives "Large, Iced Latte".
		if (forced_modifier != null) {
			if (!forced_modifier.isEmpty()) {
				String[] tmp4 = forced_modifier.split(",");
				StringBuilder fmods = new StringBuilder();
				String fsep = "";
				for (String fpair : tmp4) {
					String[] fparts = fpair.split("\\|");
					fmods.append(fsep);
					fmods.append(fparts[1]);
					fsep = ", ";
				}
				itemName = fmods.toString() + " " + itemName;
			}
		}

		holder.txt_item.setText(itemName);
		// Only the value 1 shows the separator; any other value hides it.
		if (seperator == 1) holder.txt_seperator.setVisibility(View.VISIBLE);
		else holder.txt_seperator.setVisibility(View.GONE);

		// A positive discount is shown as a negative amount, so 1.5 becomes "-1.50"; zero or below
		// hides the view.
		if (discountVal > 0) {
			holder.txt_discount_value.setText("-" + String.format("%.2f", discountVal));
			holder.txt_discount_value.setVisibility(View.VISIBLE);
		} else {
			holder.txt_discount_value.setVisibility(View.GONE);
		}

		// Lines with positive points get dark blue item text; all others are reset to white.
		if (fldPoints > 0) {
			holder.txt_item.setTextColor(mContext.getResources().getColor(android.R.color.holo_blue_dark));
		} else {
			holder.txt_item.setTextColor(mContext.getResources().getColor(android.R.color.white));
		}

		return convertView;
	}
}
