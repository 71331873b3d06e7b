package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Clock.
 *
 */
public final class PosandroBase$Clock implements BaseColumns {
    /**
     * The path segment is tms, not clock, despite the class name.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/tms");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/tms/");
}
