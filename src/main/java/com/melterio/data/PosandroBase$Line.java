package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Lines.
 *
 */
public final class PosandroBase$Line implements BaseColumns {
    /**
     * The path is lines, which is separate from orderslines used by PosandroBase$Order_Lines.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/lines");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/lines/");
}
