/*
 * Binds payment transaction rows from a cursor, showing the payment date, the amount with its
 * currency and a status whose text decides the colors. getView inflates a fixed row layout once
 * per recycled view and caches its text views in a ViewHolder tag. It then moves the shared cursor
 * to the requested position and reads four columns by name.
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

public class TransactionAdapter extends SimpleCursorAdapter {

    private Context mContext;

    public TransactionAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater layoutInfl = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInfl.inflate(R.layout.order_transaction_row, parent,
                    false);

            holder = new ViewHolder();
            holder.txt_date = (TextView) convertView.findViewById(R.id.txt_date);
            holder.txt_status  = (TextView) convertView.findViewById(R.id.txt_status);
            holder.txt_amount = (TextView) convertView.findViewById(R.id.txt_amount);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // All rows share one cursor, so it must sit on this position before the four reads below.
        getCursor().moveToPosition(position);
        String fldPaymentDate = getCursor().getString(getCursor().getColumnIndexOrThrow("fldPaymentDate"));
        double fldAmount = getCursor().getDouble(getCursor().getColumnIndexOrThrow("fldAmount"));
        String fldCurrency = getCursor().getString(getCursor().getColumnIndexOrThrow("fldCurrency"));
        String fldStatus = getCursor().getString(getCursor().getColumnIndexOrThrow("fldStatus"));

        // Parsing with Shared.fmt and printing with Shared.fmtDisplayKitchen turns the stored date
        // text into display form; text not matching Shared.fmt makes parseDateTime throw.
        DateTime date = Shared.fmt.parseDateTime(fldPaymentDate);

        holder.txt_date.setText(Shared.fmtDisplayKitchen.print(date));
        // For example fldAmount 12.5 and fldCurrency "EUR" show "12.50 EUR", with the decimal
        // separator taken from the default locale.
        holder.txt_amount.setText(String.format("%.2f", fldAmount) + " " + fldCurrency);
        holder.txt_status.setText(fldStatus);

        // The comparison is exact and case-sensitive: only "SUCCESSFUL" gets a green status and
        // blue amount, while any other status, such as "successful" or "PENDING", turns both dark
        // red.
        if(fldStatus.equals("SUCCESSFUL")){
            holder.txt_status.setTextColor(mContext.getResources().getColor(android.R.color.holo_green_light));
            holder.txt_amount.setTextColor(mContext.getResources().getColor(android.R.color.holo_blue_dark));
        }else{
            holder.txt_status.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_dark));
            holder.txt_amount.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_dark));
        }

        return convertView;
    }

    static class ViewHolder {
        TextView txt_date;
        TextView txt_status;
        TextView txt_amount;
    }
}
