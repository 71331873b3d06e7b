package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * SumUp.
 *
 */
public final class PosandroBase$SumUp implements BaseColumns {
    /**
     * The path is sumup, and the id base adds the slash before a row id.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/sumup");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/sumup/");
}
