/*
 * Turns each item row of a cursor into a square button in a grid on the NewOrder screen. The
 * context passed in must be a NewOrder, since it is cast to one. A tap passes the row's fields,
 * captured at bind time, through NewOrder.getCategoryItems into checkStockItem. A long press
 * queries that item by id and category and shows its details in a non-cancelable
 * Shared.MsgDialogItem. Tracked items also show their stock, turning red at or below the trigger
 * level, and backgrounds alternate by position.
 */
package com.melterio.adapters;

import android.app.DialogFragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;

import com.melterio.R;
import com.melterio.data.PosandroBase;
import com.melterio.ui.orders.NewOrder;
import com.melterio.utils.Shared;

import java.util.Locale;

public class MyItemAdapter extends SimpleCursorAdapter {

    /**
     * The hosting NewOrder activity. It is the context for new buttons, the source of resources,
     * and the target of tap and long-press actions.
     */
    private NewOrder me;
    private int buttonSize;
    private float buttonTextSize;

    /**
     * buttonSize is used as both width and height of each new button's layout params.
     * buttonTextSize goes to setTextSize, which reads it as scaled pixels.
     */
    public MyItemAdapter(Context context, int layout, Cursor c, String[] from,
                         int[] to, int buttonSize, float buttonTextSize) {

        super(context, layout, c, from, to, 0);
        this.me = (NewOrder) context;
        this.buttonSize = buttonSize;
        this.buttonTextSize = buttonTextSize;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Button button;
        // A recycled view is cast to Button and keeps its layout params; only its content is reset
        // below.
        if (convertView == null) {
            button = new Button(me);
            button.setLayoutParams(new AbsListView.LayoutParams(buttonSize,
                    buttonSize));
        } else {
            button = (Button) convertView;
        }

        getCursor().moveToPosition(position);

        final String mItem = getCursor().getString(
                getCursor().getColumnIndexOrThrow("fldItem"));

        int itemid = getCursor().getInt(
                getCursor().getColumnIndexOrThrow("_id"));

        final int mCatId = getCursor().getInt(
                getCursor().getColumnIndexOrThrow("fldCategoryID"));

        final double mPrice = getCursor().getDouble(
                getCursor().getColumnIndexOrThrow("fldPrice"));

        final double mTax = getCursor().getDouble(
                getCursor().getColumnIndexOrThrow("fldTax"));

        final double mStock = getCursor().getDouble(
                getCursor().getColumnIndexOrThrow("fldQOH"));

        int trigger = getCursor().getInt(
                getCursor().getColumnIndexOrThrow("fldTrigger"));

        final int mTracked = getCursor().getInt(
                getCursor().getColumnIndexOrThrow("fldTracked"));

        final String forced_modifier = getCursor().getString(
                getCursor().getColumnIndexOrThrow("fldForcedModifierGroup"));

        final String mTranslation = getCursor().getString(
                getCursor().getColumnIndexOrThrow("fldTranslation"));

        final String mComposite = getCursor().getString(
                getCursor().getColumnIndexOrThrow("fldComposite"));

        final String mReportingCategory = getCursor().getString(
                getCursor().getColumnIndexOrThrow("fldReportingCategory"));

        // The button id is set to the item's _id because the tap handler reads it back through
        // v.getId().
        button.setId(itemid);
        button.setTextSize(buttonTextSize);
        button.setPadding(0, 0, 0, 0);
        // Resetting the text to white on every bind clears the red that a reused button may carry
        // from a low-stock item.
        button.setTextColor(Color.WHITE);
        button.setTransformationMethod(null);

        // Example: a tracked item with stock 3 and trigger 5 shows "name (3.00)" in red, while
        // stock 6 stays white. Untracked items show only the name.
        if (mTracked == 1) {
            button.setText(String.format("%s (%s)", mItem, String.format(Locale.UK, "%.2f", mStock)));
            if (mStock <= trigger) {
                button.setTextColor(me.getResources().getColor(android.R.color.holo_red_light));
            }
        } else {
            button.setText(mItem);
        }

        if (position % 2 == 0) {
            button.setBackgroundColor(me.getResources().getColor(R.color.item_grey));
        } else {
            button.setBackgroundColor(me.getResources()
                    .getColor(R.color.item_grey_alternate));
        }

        // The handler captures this row's values as final locals, so a tap uses the data bound to
        // this button and not the cursor's current position.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                me.checkStockItem(me.getCategoryItems(mCatId, v.getId(), mItem, mTax, mPrice, mTracked, mStock, forced_modifier, mTranslation, mComposite,
                        mReportingCategory), false);
            }

        });

        button.setOnLongClickListener(new ItemOnLongClickListener(mCatId, itemid));

        return button;
    }

    class ItemOnLongClickListener implements View.OnLongClickListener {
        private final int catid;
        private final int itemid;

        public ItemOnLongClickListener(Integer catid, Integer itemid) {
            super();
            this.catid = catid;
            this.itemid = itemid;
        }

        @Override
        public boolean onLongClick(View v) {

            String[] projection = {"_id", // 0
                    "fldItem", // 1
                    "fldDescription", //2
                    "fldTax",
                    "fldPrice",
            };

            // Both the item id and its category must match. With no matching row the bundle stays
            // empty and the dialog still opens.
            String selection = "_id=" + itemid
                    + " AND fldCategoryID=" + catid;
            Cursor myItemCursor = me.getContentResolver().query(PosandroBase.Item.CONTENT_URI, projection,
                    selection, null, null);

            Bundle data = new Bundle();
            if (myItemCursor != null) {
                if (myItemCursor.moveToFirst()) {

                    // The column indexes follow the projection order above, so reordering the
                    // projection changes which values go into the bundle.
                    data.putString("item", myItemCursor.getString(1));
                    data.putString("description", myItemCursor.getString(2));
                    data.putString("tax_rate",
                            String.valueOf(myItemCursor.getDouble(3)));
                    // The price is stored as text with two decimals in UK format, while tax_rate
                    // uses the plain double-to-string form.
                    data.putString("price",
                            String.format(Locale.UK, "%.2f", myItemCursor.getDouble(4)));
                }
                myItemCursor.close();
            }

            DialogFragment msgDialogItem = Shared.MsgDialogItem.newInstance(data);

            msgDialogItem.show(me.getFragmentManager(), "msgDialogItem");
            msgDialogItem.setCancelable(false);

            // Consumed, so the long press does not also add the item.
            return true;
        }
    }
}
