/*
 * Lists the bills of a split payment from a cursor, one order_split_payment_row per bill, and
 * works out the next bill number from the same cursor. Both methods read the order info as text
 * split on "|", where the second field holds the bill label. getNewBillNo moves the adapter's
 * cursor, and getView repositions it for each row.
 */
package com.melterio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melterio.R;

import java.util.Locale;

public class MyBillAdapter extends SimpleCursorAdapter {

    private Context context;

    public MyBillAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
        this.context = context;
    }

    /**
     * Returns 1 for an empty cursor; otherwise one past the last bill number above
     * currentBillCount. E.g. currentBillCount 2 with bills 1 and 3 gives 4; bills 1 and 2 give 3.
     * The adapter's cursor stays open for the list.
     */
    public int getNewBillNo(int currentBillCount) {

        int billCount = 1;
        Cursor c = getCursor();

        // The count check together with moveToFirst selects the empty case, which returns 1
        // whatever currentBillCount is.
        if ((c.getCount() > 0) && ((c.moveToFirst()))) {

            // billCount takes the last number above currentBillCount in cursor order. For example,
            // bills 5 then 3 with currentBillCount 2 give 4.
            billCount = currentBillCount;
            while (!c.isAfterLast()) {

                String orderInfo = c.getString(
                        c.getColumnIndexOrThrow("fldOrderInfo"));
                String[] split = orderInfo.split("\\|");

                //get the bill number from the order info
                int billno = Integer.valueOf(split[1].split(" ")[1]);
                if (billno > currentBillCount) {
                    billCount = billno;
                }
                c.moveToNext();
            }
            billCount++;
        }

        return billCount;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.order_split_payment_row, parent, false);
        }

        getCursor().moveToPosition(position);

        String orderInfo = getCursor().getString(
                getCursor().getColumnIndexOrThrow("fldOrderInfo"));

        double discount = getCursor().getDouble(
                getCursor().getColumnIndexOrThrow("fldDiscountValue"));

        double tax = getCursor().getDouble(
                getCursor().getColumnIndexOrThrow("fldTax"));

        double total = getCursor().getDouble(
                getCursor().getColumnIndexOrThrow("fldTotal"));

        int status = getCursor().getInt(
                getCursor().getColumnIndexOrThrow("fldStatus"));

        TextView txtBillName = convertView.findViewById(R.id.txt_bill_name);
        TextView txtDiscount = convertView.findViewById(R.id.txt_discount);
        TextView txtTax = convertView.findViewById(R.id.txt_tax);
        TextView txtTotal = convertView.findViewById(R.id.txt_total);

        // The bill label is the whole second "|" field of the order info.
        String[] split = orderInfo.split("\\|");
        txtBillName.setText(split[1]);
        // Locale.UK keeps a decimal point whatever the device locale is.
        txtDiscount.setText(String.format(Locale.UK, "%.2f", discount));
        txtTax.setText(String.format(Locale.UK, "%.2f", tax));
        txtTotal.setText(String.format(Locale.UK, "%.2f", total));

        // Any status other than 3 checks chk_paid, and only status 3 leaves it unchecked. Both
        // branches set the box because the row view may be reused.
        if (status != 3) {
            CheckBox chkPaid = convertView.findViewById(R.id.chk_paid);
            chkPaid.setChecked(true);
        } else {
            CheckBox chkPaid = convertView.findViewById(R.id.chk_paid);
            chkPaid.setChecked(false);
        }
        return convertView;
    }
}
