package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * StockControl.
 *
 */
public final class PosandroBase$StockControl implements BaseColumns {
    /**
     * The path is stockcontrol, and the id base differs only by its trailing slash.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/stockcontrol");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/stockcontrol/");
}
