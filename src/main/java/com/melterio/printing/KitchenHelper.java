/*
 * Shows a kitchen-print dialog for one order and counts, for kitchen printers 1 to 3, how many of
 * the order's lines are printed and how many are unsent. getKitchenPrintCounts queries the order's
 * lines through the content resolver, splits each line's pipe-separated printer list and tallies
 * the counts into a Bundle. showKitchenPrintDialog reads that Bundle to fill the count labels and
 * to hide rows for printers that have no lines. Each button starts a KitchenPrint or
 * KitchenPrintMessage task with the order id and a printer selection, then closes the dialog. Both
 * methods share the Context given to the constructor.
 */
package com.melterio.printing;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.melterio.R;
import com.melterio.data.PosandroBase;
import com.melterio.utils.Shared;

public class KitchenHelper {


    /**
     * Used for resources, the content resolver query and as the context handed to every print task
     * and message dialog.
     */
    public Context context;

    public KitchenHelper(Context mContext){
        this.context=mContext;
    }

    /**
     * Builds, fills and shows the dialog. mLiteID is used both to count lines and as the id given
     * to every task. When hideReadyButtons is true, the three per-printer ready buttons are
     * removed from the layout.
     */
    public void showKitchenPrintDialog(long mLiteID, boolean hideReadyButtons) {
        // Final copy captured by the button callbacks and listeners below.
        final long mLiteID_p=mLiteID;
        // With autoDismiss(false) the three dialog buttons do not close the dialog by themselves,
        // so each callback calls dismiss. cancelable(false) means the dialog only closes through
        // one of its buttons.
        MaterialDialog dialogKitchen = new MaterialDialog.Builder(context)
                .customView(R.layout.kitchen_print, false)
                .theme(Theme.DARK)
                .positiveText(R.string.unprinted)
                .neutralText(R.string.cancel)
                .negativeText(R.string.print)
                .autoDismiss(false)
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Uses the same pipe-separated printer format as fldPrinters and selects
                        // all three printers. The flag is true here and on the per-printer
                        // "unprinted" buttons, and false on the "print" buttons.
                        new KitchenPrint(context,mLiteID_p,"1|2|3",true).execute();
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        // Same three-printer selection as the positive button, but with the flag
                        // false.
                        new KitchenPrint(context,mLiteID_p,"1|2|3",false).execute();
                        dialog.dismiss();
                    }
                })
                .build();
                // The toolbar lives inside the custom view, so it is looked up on the built
                // dialog. Its help item opens a message dialog that explains the numbers.
                Toolbar toolbar = (Toolbar)dialogKitchen.findViewById(R.id.toolbar);
                toolbar.setTitle(context.getResources().getString(R.string.lbl_kitchen_print));
                toolbar.inflateMenu(R.menu.kitchen_print_menu);
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.option_help) {
                            Shared.MsgDialog(context, context.getResources().getString(R.string.lbl_numbers_indicate), context.getResources().getString(R.string.help));
                        }
                        // Returns true for every menu item, so each click counts as handled even
                        // when it is not the help item.
                        return true;
                    }
                });

        //Printers
        final TextView x1Printed = (TextView) dialogKitchen.findViewById(R.id.txt_1_printed);
        final TextView x1Unsend = (TextView) dialogKitchen.findViewById(R.id.txt_1_unsent);
        final TextView x2Printed = (TextView) dialogKitchen.findViewById(R.id.txt_2_printed);
        final TextView x2Unsend = (TextView) dialogKitchen.findViewById(R.id.txt_2_unsent);
        final TextView x3Printed = (TextView) dialogKitchen.findViewById(R.id.txt_3_printed);
        final TextView x3Unsend = (TextView) dialogKitchen.findViewById(R.id.txt_3_unsent);

        //Print
        final Button btnPrinted1 = (Button) dialogKitchen.findViewById(R.id.btn_print1);
        final Button btnPrinted2 = (Button) dialogKitchen.findViewById(R.id.btn_print2);
        final Button btnPrinted3 = (Button) dialogKitchen.findViewById(R.id.btn_print3);

        //Unprinted
        final Button btnUnprinted1 = (Button) dialogKitchen.findViewById(R.id.btn_unprinted1);
        final Button btnUnprinted2= (Button) dialogKitchen.findViewById(R.id.btn_unprinted2);
        final Button btnUnprinted3 = (Button) dialogKitchen.findViewById(R.id.btn_unprinted3);

        //Ready
        final Button btnReady1 = (Button) dialogKitchen.findViewById(R.id.btn_ready1);
        final Button btnReady2 = (Button) dialogKitchen.findViewById(R.id.btn_ready2);
        final Button btnReady3 = (Button) dialogKitchen.findViewById(R.id.btn_ready3);


        // The query runs on the calling thread before the dialog is shown, so the labels already
        // hold their counts when the dialog appears.
        Bundle options = getKitchenPrintCounts(mLiteID);

        int x1Print = options.getInt("printed1",0);
        int x2Print = options.getInt("printed2",0);
        int x3Print = options.getInt("printed3",0);

        int x1Unsent = options.getInt("unsent1", 0);
        int x2Unsent = options.getInt("unsent2", 0);
        int x3Unsent = options.getInt("unsent3", 0);

        // Concatenating with an empty string turns the int into text. TextView.setText(int) would
        // treat the number as a string resource id.
        x1Printed.setText(x1Print + "");
        x2Printed.setText(x2Print + "");
        x3Printed.setText(x3Print + "");

        x1Unsend.setText(x1Unsent + "");
        x2Unsend.setText(x2Unsent + "");
        x3Unsend.setText(x3Unsent + "");

        //Print
        btnPrinted1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The per-printer print buttons pass a single printer number as the selection
                // string, with the flag false.
                new KitchenPrint(context, mLiteID_p, "1", false).execute();
                dialogKitchen.dismiss();
            }
        });
        btnPrinted2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new KitchenPrint(context, mLiteID_p, "2", false).execute();
                dialogKitchen.dismiss();
            }
        });
        btnPrinted3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new KitchenPrint(context, mLiteID_p, "3", false).execute();
                dialogKitchen.dismiss();
            }
        });

        //Unprinted
        btnUnprinted1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The per-printer unprinted buttons use the same single-printer selection, with
                // the flag true.
                new KitchenPrint(context,mLiteID_p,"1",true).execute();
                dialogKitchen.dismiss();
            }
        });

        btnUnprinted2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new KitchenPrint(context,mLiteID_p,"2",true).execute();
                dialogKitchen.dismiss();

            }
        });

        btnUnprinted3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new KitchenPrint(context,mLiteID_p,"3",true).execute();
                dialogKitchen.dismiss();
            }
        });

        //Ready
        btnReady1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ready buttons send the localized ready label to one printer, which is given as
                // an int rather than a selection string.
                new KitchenPrintMessage(context, mLiteID_p, 1, context.getResources().getString(R.string.lbl_ready)).execute();
                dialogKitchen.dismiss();
            }
        });

        btnReady2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new KitchenPrintMessage(context, mLiteID_p, 2, context.getResources().getString(R.string.lbl_ready)).execute();
                dialogKitchen.dismiss();
            }
        });

        btnReady3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new KitchenPrintMessage(context, mLiteID_p, 3, context.getResources().getString(R.string.lbl_ready)).execute();
                dialogKitchen.dismiss();
            }
        });

        // Only the visibility changes here, so the ready buttons keep their listeners even when
        // hidden.
        if (hideReadyButtons == true) {
            //Ready
            btnReady1.setVisibility(View.GONE);
            btnReady2.setVisibility(View.GONE);
            btnReady3.setVisibility(View.GONE);
        }

        final Group x1Group = (Group) dialogKitchen.findViewById(R.id.group1);
        final Group x2Group = (Group) dialogKitchen.findViewById(R.id.group2);
        final Group x3Group = (Group) dialogKitchen.findViewById(R.id.group3);

        final Flow flowOnePrinted =   (Flow) dialogKitchen.findViewById(R.id.flow1);
        final Flow flowTwoPrinted =   (Flow) dialogKitchen.findViewById(R.id.flow2);
        final Flow flowThreePrinted = (Flow) dialogKitchen.findViewById(R.id.flow3);

        final  ConstraintLayout layout = (ConstraintLayout) dialogKitchen.findViewById(R.id.constraint_print);

//HIDE WHERE NO PRINT CURRENTLY
        if (x1Print == 0 && x1Unsent == 0) {
            x1Group.setVisibility(View.GONE);
            flowOnePrinted.setVisibility(View.GONE);
        }

        if (x2Print== 0 && x2Unsent == 0) {
            x2Group.setVisibility(View.GONE);
            flowTwoPrinted.setVisibility(View.GONE);
            // Hiding printer 2 leaves a gap, so the top of txt_printer3 is reattached to the
            // bottom of btn_print1 and printer 3's row moves up. clone copies the layout's current
            // constraints, and applyTo writes the changed set back.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(layout);
            constraintSet.connect(R.id.txt_printer3,ConstraintSet.TOP,R.id.btn_print1,ConstraintSet.BOTTOM,0);
            constraintSet.applyTo(layout);
        }
        if (x3Print== 0 && x3Unsent == 0) {
            x3Group.setVisibility(View.GONE);
            flowThreePrinted.setVisibility(View.GONE);
        }
        // Shown only after all counts, listeners and visibility changes are in place.
        dialogKitchen.show();

    }

    /**
     * Returns a Bundle with the keys printed1 to printed3 and unsent1 to unsent3, read by
     * showKitchenPrintDialog. Every count stays 0 when the cursor is null or the order has no
     * lines.
     */
    public Bundle getKitchenPrintCounts(long mLiteID){
        //KITCHEN PRINT
        int x1Printed = 0;
        int x1Unsent = 0;
        int x2Printed = 0;
        int x2Unsent = 0;
        int x3Printed = 0;
        int x3Unsent = 0;
        String[] columns={"fldPrinters","fldLinePrinted"};
        // The order id is concatenated straight into the selection string, and no selection args
        // are used.
        String where="fldOrderID" + "=" + mLiteID;
        Cursor cursor = context.getContentResolver().query(PosandroBase.Line.CONTENT_URI, columns, where, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                // A value of exactly 1 counts as printed. Any other value counts the line as
                // unsent for each printer it lists.
                int linePrinted = cursor.getInt(cursor.getColumnIndex("fldLinePrinted"));
                String printsTo = cursor.getString(cursor.getColumnIndexOrThrow("fldPrinters"));
                // A line sent to several printers is counted once for each of them. For example,
                // fldPrinters "1|3" with fldLinePrinted 0 adds one to unsent1 and one to unsent3.
                // Numbers other than 1 to 3 are ignored by the default case, and an item that is
                // not a number makes Integer.valueOf throw NumberFormatException.
                String[] items = printsTo.split("\\|");
                for (String item : items) {
                    switch (Integer.valueOf(item)) {
                        case 1:
                            if (linePrinted == 1) x1Printed++; else x1Unsent++;
                            break;
                        case 2:
                            if (linePrinted == 1) x2Printed++; else x2Unsent++;
                            break;
                        case 3:
                            if (linePrinted == 1) x3Printed++; else x3Unsent++;
                            break;
                        default: break;
                    }
                }
                cursor.moveToNext();
            }
        }
        // The cursor is closed whether or not it had rows.
        if (cursor != null) cursor.close();
        // These key names must match the ones read in showKitchenPrintDialog, which falls back to
        // 0 for any missing key.
        Bundle bundle = new Bundle();
        bundle.putInt("printed1",x1Printed);
        bundle.putInt("printed2",x2Printed);
        bundle.putInt("printed3",x3Printed);
        bundle.putInt("unsent1",x1Unsent);
        bundle.putInt("unsent2",x2Unsent);
        bundle.putInt("unsent3",x3Unsent);
        return bundle;
    }

}
