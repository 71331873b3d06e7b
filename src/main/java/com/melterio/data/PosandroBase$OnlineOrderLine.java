package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Online order lines.
 *
 */
public final class PosandroBase$OnlineOrderLine implements BaseColumns {
    /**
     * The path is onlineorderline, and a row id is appended after the trailing slash.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/onlineorderline");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/onlineorderline/");
}
