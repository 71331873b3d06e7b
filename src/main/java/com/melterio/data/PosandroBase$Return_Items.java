package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Return Items.
 *
 */
public final class PosandroBase$Return_Items implements BaseColumns {
    /**
     * Only a table URI is defined, with no per-row id base here.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/returnitems");
}
