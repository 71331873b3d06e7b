/*
 * Lists open orders with their table or name, the people served, the last update, the item count
 * and total, the time since creation, a sync marker and a selection state. gatherLinesPrinted
 * queries orders with status 0, sorted by created date, and maps each one's position in that query
 * to a "printed/total" line count. getView colours the table label from that map, so the adapter's
 * cursor has to list the same orders in the same order. The map must be rebuilt after the data
 * changes. Selected positions come from the caller and are swapped in through
 * updateSelectedPositions.
 */
package com.melterio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melterio.R;
import com.melterio.data.PosandroBase.Line;
import com.melterio.data.PosandroBase.Order;
import com.melterio.ui.orders.Orders;
import com.melterio.utils.Shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class MyOpenAdapter extends SimpleCursorAdapter {

	private Context mContext;
	/**
	 * Held by reference, so changes the caller makes to this same list are picked up on the next
	 * bind.
	 */
	private ArrayList<Integer> selectedOrderPositions;

	/**
	 * Null until gatherLinesPrinted runs; while it is null, getView leaves the table label colour
	 * alone.
	 */
	private Map<Integer, String> linesPrintedMap;

	public MyOpenAdapter(Context context, int listRow, Cursor cur,
			String[] columns, int[] textBoxes, ArrayList<Integer> selectedOrderPositions) {
		super(context, listRow, cur, columns, textBoxes, 0);
		mContext = context;
		this.selectedOrderPositions = selectedOrderPositions;
	}

	public void updateSelectedPositions(ArrayList<Integer> selOrderPos){
		this.selectedOrderPositions = selOrderPos;
	}

	// maps each open order's position to "printed/total" line counts
	public void gatherLinesPrinted(){
		// A new map replaces the old one, so entries for orders that have since closed do not
		// linger.
		linesPrintedMap = new HashMap<>();

		Cursor orders = mContext.getContentResolver()
				.query(Order.CONTENT_URI, new String[]{"_id", "fldCreatedDate"}, "fldStatus=0", null,
						"fldCreatedDate");

		if(orders != null){
			if(orders.moveToFirst()){
				while(!orders.isAfterLast()){
					long orderID = orders.getLong(orders.getColumnIndexOrThrow("_id"));
					String whereClause = "fldOrderID=" + orderID;

					// Column 0 is the line count and column 1 the sum of fldLinePrinted; 5 lines
					// with 3 printed store "3/5".
					String[] aggregateColumns = {"count(*)", "sum(fldLinePrinted)"};

					Cursor linesPrinted = mContext.getContentResolver()
							.query(Line.CONTENT_URI, aggregateColumns, whereClause, null, null);

					if(linesPrinted != null){
						if(linesPrinted.moveToFirst()){
							// The key is the order's position in this query, not its _id.
							linesPrintedMap.put(orders.getPosition(), linesPrinted.getInt(1) + "/" + linesPrinted.getInt(0));
						}
						// Each per-order aggregate cursor is closed inside the loop, so only one
						// is open at a time.
						linesPrinted.close();
					}
					orders.moveToNext();
				}
			}
			orders.close();
		}
	}

	public static class ViewHolder {
		LinearLayout ln_open;
		ImageView img_synced_to_server;
		ImageView img_select;
		TextView txt_table_people;
		TextView txt_serves;
		TextView txt_updated_date;
		TextView txt_items_total;
		TextView txt_elapsed;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.open_orders_row, parent,
					false);

			holder = new ViewHolder();
			holder.ln_open = (LinearLayout) convertView.findViewById(R.id.ln_open);
			holder.img_synced_to_server = (ImageView) convertView.findViewById(R.id.img_synced_to_server);
			holder.img_select = (ImageView) convertView.findViewById(R.id.img_select);
			holder.txt_table_people = (TextView) convertView.findViewById(R.id.txt_table_people);
			holder.txt_serves = (TextView) convertView.findViewById(R.id.txt_serves);
			holder.txt_updated_date = (TextView) convertView.findViewById(R.id.txt_updated_date);
			holder.txt_items_total = (TextView) convertView.findViewById(R.id.txt_items_total);
			holder.txt_elapsed = (TextView) convertView.findViewById(R.id.txt_elapsed);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		getCursor().moveToPosition(position);

		String fldCreatedDate = getCursor().getString(getCursor().getColumnIndexOrThrow("fldCreatedDate"));
		String fldOrderInfo = getCursor().getString(getCursor().getColumnIndexOrThrow("fldOrderInfo"));
		String fUpdatedDate = getCursor().getString(getCursor().getColumnIndex("fUpdatedDate"));
		int fldItems = getCursor().getInt(getCursor().getColumnIndexOrThrow("fldItems"));
		double fldTotal = getCursor().getDouble(getCursor().getColumnIndexOrThrow("fldTotal"));
		int fldPeople = getCursor().getInt(getCursor().getColumnIndexOrThrow("fldPeople"));

		// With a limit of 8 the last field keeps any further pipes; index 7 is read below, so the
		// info needs at least eight fields whenever field 0 is "0".
		String[] orderinfo = fldOrderInfo.split("\\|", 8);

		DateTime orderCreated = Shared.fmt.parseDateTime(fldCreatedDate);
		DateTime now = new DateTime();

		// yearDayTime leaves out months and weeks, so 26 hours after creation reads as 1 day and 2
		// hours.
		Period period = new Period(orderCreated, now, PeriodType.yearDayTime());

		holder.txt_elapsed.setText(Shared.periodFormatter.print(period));

		String linePrintedKey = null;

		if(linesPrintedMap != null){
			linePrintedKey = linesPrintedMap.get(position);

			if(linePrintedKey != null){
				String[] linesPrintedArray = linePrintedKey.split("/");

				// The printed and total counts are compared as strings; any difference turns the
				// label red, and equal counts give the primary colour.
				if(!linesPrintedArray[0].equals(linesPrintedArray[1])){
					holder.txt_table_people.setTextColor(ContextCompat.getColor(mContext,android.R.color.holo_red_light));
				} else {
					holder.txt_table_people.setTextColor(ContextCompat.getColor(mContext,R.color.primaryColor));}
			}
		}

		// A table field of "0" means no table number, so field 7 is shown as the label, or " - "
		// when it is empty.
		if (orderinfo[0].equals("0")) {
			if (!orderinfo[7].isEmpty()) {
				holder.txt_table_people.setText(orderinfo[7]);
			} else {
				holder.txt_table_people.setText(" - ");
			}
		} else {
			holder.txt_table_people.setText(String.format(mContext
					.getResources().getString(R.string.lbl_t_number),
					orderinfo[0]));
		}

		// The four cases cover a people count of zero or not against an empty or non-empty field
		// 1; 4 people with "Smith" gives the serves text followed by " (Smith)".
		if (fldPeople == 0 && orderinfo[1].isEmpty()) {
			holder.txt_serves.setText(" - ");
		} else if (fldPeople == 0 && !orderinfo[1].isEmpty()) {
			holder.txt_serves.setText(orderinfo[1]);
		} else if (fldPeople != 0 && orderinfo[1].isEmpty()) {
			holder.txt_serves
					.setText(String.format(
							mContext.getResources()
									.getString(R.string.lbl_serves_number),
							fldPeople));
		} else {
			holder.txt_serves
					.setText(String.format(
							mContext.getResources()
									.getString(R.string.lbl_serves_number),
							fldPeople)
							+ " (" + orderinfo[1] + ")");
		}

		holder.txt_updated_date.setText(fUpdatedDate);
		// lbl_item_at receives the item count and the total formatted to two decimals in the
		// default locale.
		holder.txt_items_total.setText(String.format(mContext.getResources()
				.getString(R.string.lbl_item_at), fldItems, String.format(
				Locale.getDefault(), "%.2f", fldTotal)));

		// The context must be an Orders activity or this cast throws. The sync icon is only
		// updated when multipleDeviceSyncing is non-empty, and it is shown for orders with an
		// empty push id.
		if (!((Orders)mContext).multipleDeviceSyncing.isEmpty()) {
			if (getCursor().getString(getCursor().getColumnIndexOrThrow("fldPushID")).isEmpty())
				holder.img_synced_to_server.setVisibility(View.VISIBLE);
			else
				holder.img_synced_to_server.setVisibility(View.GONE);
		}

		// Selected rows show the tick and fade to 40% opacity; unselected rows are reset to full
		// opacity.
		if(selectedOrderPositions.contains(position)){
			holder.img_select.setVisibility(View.VISIBLE);
			holder.ln_open.setAlpha(0.4f);
		} else {
			holder.img_select.setVisibility(View.GONE);
			holder.ln_open.setAlpha(1f);
		}

		return convertView;
	}
}
