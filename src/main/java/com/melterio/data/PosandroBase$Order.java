package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Orders.
 *
 */
public final class PosandroBase$Order implements BaseColumns {
    /**
     * The path is orders, and its lines live under the separate orderslines URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/orders");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/orders/");
}
