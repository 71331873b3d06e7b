package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Customer.
 *
 */
public final class PosandroBase$Customer implements BaseColumns {
    /**
     * The table URI is customers, and a row id is appended to the base, e.g. customers/3.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/customers");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/customers/");
}
