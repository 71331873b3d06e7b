package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Audit.
 *
 */
public final class PosandroBase$Audit implements BaseColumns {
    /**
     * The table URI has path audit, and the id base only adds a trailing slash.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/audit");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/audit/");
}
