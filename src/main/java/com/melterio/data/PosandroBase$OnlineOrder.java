package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Online orders.
 *
 */
public final class PosandroBase$OnlineOrder implements BaseColumns {
    /**
     * The path is onlineorder, and its lines use the separate onlineorderline path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/onlineorder");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/onlineorder/");
}
