/*
 * Binds message rows from a cursor into messages_row views, showing subject, message text and
 * updated date. The icon is dimmed for read messages. Inflated rows are reused, and their child
 * views are cached in a ViewHolder kept as the view's tag.
 */
package com.melterio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melterio.R;

public class MessageAdapter extends SimpleCursorAdapter {

    private Context mContext;

    /**
     * Caches a row's child views so a reused row skips the findViewById calls.
     */
    private static class ViewHolder {
        TextView txt_subject;
        TextView txt_date;
        TextView txt_message;
        ImageView img_message;
    }

    public MessageAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
        this.mContext = context;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.messages_row, parent, false);
            holder = new ViewHolder();
            holder.img_message = convertView.findViewById(R.id.icon);
            holder.txt_subject = convertView.findViewById(R.id.txt_subject);
            holder.txt_message = convertView.findViewById(R.id.txt_message);
            holder.txt_date = convertView.findViewById(R.id.txt_date);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Positions the adapter's shared cursor on this row before the column reads below.
        getCursor().moveToPosition(position);

        String subject = getCursor().getString(
                getCursor().getColumnIndexOrThrow("fldSubject"));

        String message = getCursor().getString(
                getCursor().getColumnIndexOrThrow("fldMessage"));

        String date = getCursor().getString(
                getCursor().getColumnIndexOrThrow("fUpdatedDate"));

        int read = getCursor().getInt(
                getCursor().getColumnIndexOrThrow("fldRead"));

        holder.txt_subject.setText(subject);
        holder.txt_message.setText(message);
        holder.txt_date.setText(date);

        // An fldRead value of 1 dims the icon to 20% opacity, and any other value, including 0,
        // shows it fully. Both branches set the alpha because a reused row keeps the alpha of the
        // last message it showed.
        if (read == 1) {
            holder.img_message.setAlpha(0.2f);
        } else {
            holder.img_message.setAlpha(1f);
        }

        return convertView;
    }
}
