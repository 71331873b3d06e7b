package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Order-Lines.
 *
 */
public final class PosandroBase$Order_Lines implements BaseColumns {
    /**
     * Only a table-level URI exists, with no id base for order lines.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/orderslines");
}
