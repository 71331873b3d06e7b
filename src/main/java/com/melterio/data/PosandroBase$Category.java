package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Categories.
 *
 */
public final class PosandroBase$Category implements BaseColumns {
    /**
     * The path is categories, and a row id goes after the slash, e.g. categories/7.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/categories");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/categories/");
}
