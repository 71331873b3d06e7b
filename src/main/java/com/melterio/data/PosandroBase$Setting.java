package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Settings.
 *
 */
public final class PosandroBase$Setting implements BaseColumns {
    /**
     * The path is settings, and the id base adds a slash before a row id.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/settings");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/settings/");
}
