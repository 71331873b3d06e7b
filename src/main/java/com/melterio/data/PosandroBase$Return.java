package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Return.
 *
 */
public final class PosandroBase$Return implements BaseColumns {
    /**
     * The path segment return is singular, and the id base appends row ids.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/return");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/return/");
}
