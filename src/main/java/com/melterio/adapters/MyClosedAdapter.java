/*
 * Lists closed orders from a cursor in history_closedrow views. Each row shows a customer line,
 * the payment total and the updated date, coloured by the fldSent flag. A given row view is
 * reused, but its child views are looked up on every call.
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

public class MyClosedAdapter extends SimpleCursorAdapter {

    private Context mContext;

    public MyClosedAdapter(Context context, int layout, Cursor c,
                           String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
        this.mContext = context;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.history_closedrow, parent, false);
        }

        getCursor().moveToPosition(position);

        String updateDate = getCursor().getString(
                getCursor().getColumnIndexOrThrow(
                        "fUpdatedDate"));

        String orderInfo = getCursor().getString(
                getCursor().getColumnIndexOrThrow("fldOrderInfo"));

        String people = getCursor().getString(
                getCursor().getColumnIndexOrThrow("fldPeople"));

        int sent = getCursor().getInt(
                getCursor().getColumnIndexOrThrow("fldSent"));

        double total = getCursor().getDouble(
                getCursor().getColumnIndexOrThrow("fldTotal"));

        TextView txtCustomer = (TextView) convertView.findViewById(R.id.txt_customer);
        TextView txtUpdated_Date = (TextView) convertView.findViewById(R.id.txt_updated_date);

        TextView txtTotal = (TextView) convertView.findViewById(R.id.txt_payment_total);
        // Formats with the default locale, so the decimal separator follows the device settings.
        txtTotal.setText(String.format("%.2f", total));

        // Puts the people value between the first two "|" fields of the order info. For example,
        // order info "A|B" with people 4 shows "A|4|B"; anything after a second "|" is dropped.
        String[] split = orderInfo.split("\\|");
        txtCustomer.setText(split[0] + "|" + people + "|" + split[1]);

        // An fldSent value of 0 colours the date red and any other value green. Setting the colour
        // on every bind keeps a reused row from keeping a stale colour.
        if (sent == 0) {
            txtUpdated_Date
                    .setTextColor(mContext.getResources().getColor(R.color.red));
        } else {
            txtUpdated_Date
                    .setTextColor(mContext.getResources().getColor(R.color.green));
        }

        txtUpdated_Date.setText(updateDate);

        return convertView;
    }
}
