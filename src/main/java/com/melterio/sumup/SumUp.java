/*
 * Stores the result of a SumUp card payment as one row linked to an order, and later shows such a
 * row in a details dialog from which a receipt can be printed. recordTransactionToDB writes the
 * row through the content resolver. showTransactionDetails reads it back from a cursor the caller
 * supplies, so the column names and the Shared.fmt date format must match between the two methods.
 * The Context given to the constructor is used for storage, resources, the dialog, the toast and
 * printing.
 */
package com.melterio.sumup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.melterio.R;
import com.melterio.data.PosandroBase;
import com.melterio.printing.SalesPrint;
import com.melterio.utils.Shared;
import com.sumup.merchant.reader.models.TransactionInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public class SumUp {

    /**
     * Used for the content resolver, string resources, the dialog and toast, and handed on to
     * SalesPrint, so it must be a UI context for the dialog to show.
     */
    private Context context;

    public SumUp(Context context) {
        this.context = context;
    }

    // save sumup transactions to db
    public Uri recordTransactionToDB(TransactionInfo info, Long mLiteID) {

        // Builds one row keyed by the order id in mLiteID and returns the Uri the provider gives
        // back for the inserted row.
        ContentValues cv = new ContentValues();
        cv.put("fldOrderID", mLiteID);
        cv.put("fldTxCode", info.getTransactionCode());
        // A missing merchant code is stored as an empty string; the other fields are stored
        // exactly as the reader returned them.
        cv.put("fldMerchantCode", info.getMerchantCode() == null ? "" : info.getMerchantCode());
        cv.put("fldAmount", info.getAmount());
        cv.put("fldStatus", info.getStatus());
        cv.put("fldType", info.getPaymentType());
        cv.put("fldCurrency", info.getCurrency());
        // getCard() is read twice, for the card type and the last digits, so the transaction info
        // must carry a card.
        cv.put("fldCardType", info.getCard().getType());
        cv.put("fldEntryMode", info.getEntryMode());
        // The stored date is the device clock at the moment of recording, not a time from the
        // reader. showTransactionDetails parses it back with the same Shared.fmt, so changing the
        // format here breaks the display.
        cv.put("fldPaymentDate", Shared.fmt.print(new DateTime()));
        cv.put("fldLastDigits", info.getCard().getLast4Digits());
        cv.put("fldFTID", info.getForeignTransactionId());

        return context.getContentResolver().insert(PosandroBase.SumUp.CONTENT_URI, cv);
    }

    // show sumup transaction details
    public void showTransactionDetails(Cursor cursor, long mLiteID) {
        // The cursor must already sit on a row. The status is compared without regard to case, and
        // only SUCCESSFUL opens the dialog; any other status only shows a short toast.
        String transactionStatus = cursor.getString(cursor.getColumnIndexOrThrow("fldStatus"));
        if (transactionStatus.equalsIgnoreCase("SUCCESSFUL")) {
            String fldPaymentDate = cursor.getString(cursor.getColumnIndexOrThrow("fldPaymentDate"));
            String fldEntryMode = cursor.getString(cursor.getColumnIndexOrThrow("fldEntryMode"));
            double fldAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("fldAmount"));
            String fldCurrency = cursor.getString(cursor.getColumnIndexOrThrow("fldCurrency"));
            String fldTxCode = cursor.getString(cursor.getColumnIndexOrThrow("fldTxCode"));
            String fldCardType = cursor.getString(cursor.getColumnIndexOrThrow("fldCardType"));
            String fldLastDigits = cursor.getString(cursor.getColumnIndexOrThrow("fldLastDigits"));
            String fldMerchantCode = cursor.getString(cursor.getColumnIndexOrThrow("fldMerchantCode"));
            String fldFTID = cursor.getString(cursor.getColumnIndexOrThrow("fldFTID"));

            // format payment date
            String payment_date = Shared.fmtDisplayReceipt.print(Shared.fmt.parseDateTime(fldPaymentDate));
            // format amount
            String format_amount = String.format(Locale.UK, "%.2f", fldAmount);

            // send data to SalesPrint -> we will print receipt if user click on Print button
            final Bundle bundleData = new Bundle();
            // The bundle keys match the TextView ids filled below, so the printed receipt carries
            // the same strings that the dialog shows.
            bundleData.putString("txt_date", payment_date);
            // The type is always shown as SALE, whatever fldType holds.
            bundleData.putString("txt_transaction_type", "SALE");
            bundleData.putString("txt_card_type", fldCardType);
            bundleData.putString("txt_entry_mode", fldEntryMode.toUpperCase());
            // Example: an amount of 12.5 in EUR gives "EUR 12.50"; Locale.UK keeps the decimal
            // separator a dot on any device locale.
            bundleData.putString("txt_amount", fldCurrency + " " + format_amount);
            bundleData.putString("txt_transaction_code", fldTxCode);
            bundleData.putString("txt_card_number", String.format(context.getResources().getString(R.string.lbl_card_number_last), fldLastDigits));
            bundleData.putString("txt_merchant_code", fldMerchantCode);
            bundleData.putString("txt_tid", fldFTID);

            // autoDismiss closes the dialog after either button. OK does nothing more, and the
            // negative button, labelled Print, starts printing.
            final MaterialDialog dialog = new MaterialDialog.Builder(context)
                    .title(context.getResources().getString(R.string.lbl_transaction_details))
                    .customView(R.layout.order_transaction_details, true)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.print)
                    .theme(Theme.DARK)
                    .autoDismiss(true)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            // Prints with the order id, the prepared bundle and 0L. bundleData is
                            // final so this anonymous callback can capture it.
                            new SalesPrint(context, mLiteID, bundleData, 0L).execute();
                        }
                    })
                    .build();

            // The views are looked up only after build(), because customView inflates
            // order_transaction_details into the dialog. Each id must exist in that layout, or
            // setText below fails on a null view.
            TextView txt_date = (TextView) dialog.findViewById(R.id.txt_date);
            TextView txt_trans_type = (TextView) dialog.findViewById(R.id.txt_transaction_type);
            TextView txt_card_type = (TextView) dialog.findViewById(R.id.txt_card_type);
            TextView txt_entry_mode = (TextView) dialog.findViewById(R.id.txt_entry_mode);
            TextView txt_amount = (TextView) dialog.findViewById(R.id.txt_amount);
            TextView txt_tx_code = (TextView) dialog.findViewById(R.id.txt_transaction_code);
            TextView txt_card_number = (TextView) dialog.findViewById(R.id.txt_card_number);
            TextView txt_merchant_code = (TextView) dialog.findViewById(R.id.txt_merchant_code);
            TextView txt_tid = (TextView) dialog.findViewById(R.id.txt_tid);

            txt_date.setText(payment_date);
            txt_trans_type.setText("SALE");
            txt_card_type.setText(fldCardType);
            txt_entry_mode.setText(fldEntryMode.toUpperCase());
            txt_amount.setText(fldCurrency + " " + format_amount);
            txt_tx_code.setText(fldTxCode);
            txt_card_number.setText(String.format(context.getResources().getString(R.string.lbl_card_number_last), fldLastDigits));
            txt_merchant_code.setText(fldMerchantCode);
            txt_tid.setText(fldFTID);

            dialog.show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.lbl_transaction_cancelled), Toast.LENGTH_SHORT).show();
        }
    }

}
