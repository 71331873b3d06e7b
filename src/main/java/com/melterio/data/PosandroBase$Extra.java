package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Extras.
 *
 */
public final class PosandroBase$Extra implements BaseColumns {
    /**
     * The path is extras, and both URIs share the PosandroProvider authority.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/extras");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/extras/");
}
