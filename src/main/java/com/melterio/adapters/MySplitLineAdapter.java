/*
 * Shows order lines with checkboxes for splitting a bill, and puts a header on the first row of
 * each bill group. addHeaderIndices walks a bill cursor, looks up each bill's order, and maps the
 * position where a new fldBillID starts to a table name. getItemViewType and getView use that map
 * to show or hide the header. Header keys are positions in the bill cursor, so its rows must
 * follow the same order as the adapter's cursor. Checkboxes follow a caller-supplied list of line
 * _ids swapped in through updateCheckedLines.
 */
package com.melterio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melterio.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySplitLineAdapter extends SimpleCursorAdapter {

	private LayoutInflater inflater;
	private Context context;
	/**
	 * A position found here is a header row, and its value is the header text.
	 */
	private Map<Integer,String> mapHeader = new HashMap<>();
	/**
	 * Holds line _id values, not list positions.
	 */
	private ArrayList<Integer> checkLines = new ArrayList<>();

	public MySplitLineAdapter(Context context, int listRow, Cursor cur, String[] columns, int[] textBoxes) {
		super(context, listRow, cur, columns, textBoxes, 0);
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * For each bill row the whole order cursor is scanned, and the second pipe field of the
	 * matching order's info is taken; if several orders match, the last one wins. A header is only
	 * recorded when fldBillID differs from the previous row, so bill ids 5, 5, 7 put headers at
	 * positions 0 and 2.
	 */
	public void addHeaderIndices(Cursor billCursor, Cursor orderCursor){
		mapHeader.clear();

		billCursor.moveToFirst();

		int prevTableId = -1;

		while(!billCursor.isAfterLast()){
			int tableId = billCursor.getInt(billCursor.getColumnIndexOrThrow("fldBillID"));

			orderCursor.moveToFirst();

			String tableName = "";

			while(!orderCursor.isAfterLast()){
				if(tableId == orderCursor.getInt(orderCursor.getColumnIndexOrThrow("_id")) ) {
					tableName = orderCursor.getString(orderCursor.getColumnIndexOrThrow("fldOrderInfo")).split("\\|")[1];
				}
				orderCursor.moveToNext();
			}

			if(prevTableId != tableId){
				// Only the group at position 0 gets the default label when its name is empty;
				// later groups with empty names keep empty headers.
				if(billCursor.getPosition() == 0 && tableName.isEmpty()){
					tableName = context.getResources().getString(R.string.lbl_default);
				}

				mapHeader.put(billCursor.getPosition(), tableName);

				prevTableId = tableId;
			}

			billCursor.moveToNext();
		}
	}

	public void updateCheckedLines(ArrayList<Integer> checkLines){
		this.checkLines = checkLines;
	}

	@Override
	public int getItemViewType(int position) {
		// Header rows report type 1 and all others type 0; both use the same layout, so the type
		// only decides whether the header is visible.
		return mapHeader.containsKey(position) ? 1 : 0;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	static class ViewHolder{
		private CheckBox chk_line;
		private TextView txt_linetotal, txt_header, txt_item, txt_extras, txt_extratotal;
		private RelativeLayout rl_extras;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;

		int type = getItemViewType(pos);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.order_split_lines_row, parent, false);

			holder.chk_line = (CheckBox) convertView.findViewById(R.id.chk_line);
			holder.txt_item = (TextView) convertView.findViewById(R.id.txt_item);
			holder.txt_linetotal = (TextView) convertView.findViewById(R.id.txt_linetotal);
			holder.txt_extras = (TextView) convertView.findViewById(R.id.txt_extras);
			holder.txt_extratotal = (TextView) convertView.findViewById(R.id.txt_extratotal);
			holder.txt_header = (TextView) convertView.findViewById(R.id.txt_header);
			holder.rl_extras = (RelativeLayout) convertView.findViewById(R.id.rl_extras);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The shared cursor is moved before any read, so the columns come from this row.
		getCursor().moveToPosition(pos);

		int _ID = getCursor().getInt(getCursor().getColumnIndexOrThrow("_id"));
		int qty = getCursor().getInt(getCursor().getColumnIndexOrThrow("fldQty"));
		String item = getCursor().getString(getCursor().getColumnIndexOrThrow("fldItem"));
		Double linetotal = getCursor().getDouble(getCursor().getColumnIndexOrThrow("fldLineTotal"));
		String modifiers = getCursor().getString(getCursor().getColumnIndexOrThrow("fldExtras"));
		Double extra_total = getCursor().getDouble(getCursor().getColumnIndexOrThrow("fldExtraTotal"));
		String extra_info = getCursor().getString(getCursor().getColumnIndexOrThrow("fldExtInfo"));
		String forced_modifier = getCursor().getString(getCursor().getColumnIndexOrThrow("fldForcedModifier"));

		holder.txt_linetotal.setText(String.format("%.2f", linetotal));

		if (modifiers.isEmpty() && extra_info.isEmpty()) {
			holder.txt_extras.setVisibility(View.GONE);
			holder.txt_extratotal.setVisibility(View.GONE);
			// The extras container is hidden as well, so a line without modifiers takes no space
			// for it.
			holder.rl_extras.setVisibility(View.GONE);
		} else {
			List<String> pairs = new ArrayList<>();

			if (!extra_info.isEmpty()) {
				String[] tmpext = extra_info.split(",");
				pairs.addAll(Arrays.asList(tmpext));
			}

			if (!modifiers.isEmpty()) {
				String[] tmp = modifiers.split(",");
				pairs.addAll(Arrays.asList(tmp));
			}

			// create string to display modifiers using + sign as multi-line
			StringBuilder mods = new StringBuilder();
			String sep = "+ ";
			for (String pair : pairs) {
				// Each entry needs at least one pipe; only its second field is listed, one "+ "
				// line per entry.
				String[] parts = pair.split("\\|");
				mods.append(sep);
				mods.append(parts[1]);
				sep = "\n+ ";
			}
			holder.txt_extras.setText(mods.toString());
			holder.txt_extratotal.setText(String.format("%.2f", extra_total));
			holder.txt_extras.setVisibility(View.VISIBLE);
			holder.txt_extratotal.setVisibility(View.VISIBLE);
			holder.rl_extras.setVisibility(View.VISIBLE);
		}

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
				// Forced modifiers are prefixed to the item, and the quantity is added next,
				// giving for example "2 x Large, Iced Latte".
				item = fmods.toString() + " " + item;
			}
		}

		holder.txt_item.setText(qty + " x " + item);

		if(type == 0) holder.txt_header.setVisibility(View.GONE);
		else{
			String tableName = mapHeader.get(pos);

			holder.txt_header.setText(tableName);
			holder.txt_header.setVisibility(View.VISIBLE);

			// The header is coloured red by comparing its text with the default label, so a table
			// whose name equals that label is also shown in red.
			if(holder.txt_header.getText().equals(context.getResources().getString(R.string.lbl_default))){
				holder.txt_header.setBackgroundColor(context.getResources().getColor(R.color.red));
			} else {
				holder.txt_header.setBackgroundColor(context.getResources().getColor(R.color.primaryColor));
			}
		}

		// The checkbox is matched by line _id and set in both branches, so a recycled row never
		// keeps an old tick.
		if(checkLines.contains(_ID))
			holder.chk_line.setChecked(true);
		else
			holder.chk_line.setChecked(false);

		return convertView;
	}
}
