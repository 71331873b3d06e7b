package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Items.
 *
 */
public final class PosandroBase$Item implements BaseColumns {
    /**
     * The path is items, and the id base differs only by its trailing slash.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/items");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/items/");
}
