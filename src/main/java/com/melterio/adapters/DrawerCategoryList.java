/*
 * Fills a drawer list of categories from a cursor, each row showing the category name, an optional
 * image and a count. setItemCount must run before the list draws, because getView reads the counts
 * from the map it builds. For each category it counts items of type 0 or 2 through the content
 * resolver, then replaces that count with the number of active sub-categories when there are any.
 * getView reuses rows through a ViewHolder stored as the view's tag.
 */
package com.melterio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melterio.R;
import com.melterio.data.PosandroBase;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"deprecation"})
public class DrawerCategoryList extends SimpleCursorAdapter {

    private Context mContext;
    // Maps each category _id to the count shown in its row. It stays null until setItemCount is
    // given a cursor with at least one row.
    private Map<Long, Integer> itemCount;

    static class ViewHolder {
        TextView txt_category;
        TextView txt_item_count;
        ImageView img_category;
    }

    public DrawerCategoryList(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
        this.mContext = context;
    }

    // Runs two queries per category, so its cost grows with the cursor's size. An empty cursor
    // leaves the previous map as it was, and the given cursor is left past its last row.
    public void setItemCount(Cursor cursor) {

        if (cursor.moveToFirst()) {
            itemCount = new HashMap<>();

            while (!cursor.isAfterLast()) {
                Long categoryID = cursor
                        .getLong(cursor
                                .getColumnIndexOrThrow("_id"));

                String selection = "fldCategoryID="
                        + categoryID
                        + " AND fldType IN (0, 2)";
                Cursor item = mContext.getContentResolver().query(
                        PosandroBase.Item.CONTENT_URI, new String[]{"_id"}, selection,
                        null, null);
                if (item != null) {
                    // Example: a category with 5 matching items and 2 active sub-categories first
                    // stores 5, and the query below then overwrites it with 2. With no
                    // sub-categories, 5 stays.
                    itemCount.put(categoryID, item.getCount());
                    item.close();
                }

                // a category with sub-categories shows their count instead of its items
                selection = "fldActive = 1 AND fldParent = "
                        + categoryID;
                Cursor category = mContext.getContentResolver().query(
                        PosandroBase.Category.CONTENT_URI, new String[]{"_id"}, selection,
                        null, "fldSortOrder");
                if (category != null) {
                    if (category.getCount() > 0) {
                        itemCount.put(categoryID, category.getCount());
                    }
                    category.close();
                }

                cursor.moveToNext();
            }
        }
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.order_drawer_list_row, parent, false);
            holder = new ViewHolder();
            holder.txt_category = convertView.findViewById(R.id.txt_title);
            holder.img_category = convertView.findViewById(R.id.icon);
            holder.txt_item_count = convertView.findViewById(R.id.txt_item_count);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The adapter's single cursor holds one position for all rows, so it is moved to this row
        // before any column is read.
        getCursor().moveToPosition(position);

        Long category_id = getCursor().getLong(
                getCursor().getColumnIndexOrThrow("_id"));

        String category = getCursor().getString(
                getCursor().getColumnIndexOrThrow("fldCategory"));

        byte[] img = getCursor().getBlob(
                getCursor().getColumnIndexOrThrow("fldImage"));

        holder.txt_category.setText(category);

        Bitmap bitmap;
        // Clearing the image when the blob is null keeps a reused row from showing another
        // category's picture.
        if (img != null) {
            bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
            holder.img_category.setImageBitmap(bitmap);
        } else {
            holder.img_category.setImageDrawable(null);
        }

        // The lookup uses the boxed _id. A category with no entry in the map yields null, which
        // String.valueOf renders as the text "null".
        holder.txt_item_count.setText(String.valueOf(this.itemCount.get(category_id)));

        return convertView;
    }
}
