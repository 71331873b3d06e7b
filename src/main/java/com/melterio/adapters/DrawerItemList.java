package com.melterio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melterio.R;

import java.util.Locale;

/**
 * Lists one category's items in the phone drawer, in the rows DrawerCategoryList uses. The cursor
 * has no fldCategory column, which is how NewOrder tells a tapped item from a category.
 */
@SuppressWarnings({"deprecation"})
public class DrawerItemList extends SimpleCursorAdapter {

    private Context mContext;

    static class ViewHolder {
        TextView txt_item;
        TextView txt_price;
    }

    public DrawerItemList(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
        this.mContext = context;
    }

    // NewOrder reads the category's sort order, modifier group and printers again when an item
    // is tapped (getCategoryItems), so nothing is kept here.
    public void setCategoryAttributes(int sort, String modifierGroup, String printers) {
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.order_drawer_list_row, parent, false);
            holder = new ViewHolder();
            holder.txt_item = convertView.findViewById(R.id.txt_title);
            holder.txt_price = convertView.findViewById(R.id.txt_item_count);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        getCursor().moveToPosition(position);

        holder.txt_item.setText(getCursor().getString(
                getCursor().getColumnIndexOrThrow("fldItem")));
        holder.txt_price.setText(String.format(Locale.UK, "%.2f", getCursor().getDouble(
                getCursor().getColumnIndexOrThrow("fldPrice"))));

        return convertView;
    }
}
