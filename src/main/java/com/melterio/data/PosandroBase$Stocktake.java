package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Stocktake.
 *
 */
public final class PosandroBase$Stocktake implements BaseColumns {
    /**
     * The path is stocktake, and its items use the separate stocktakeitems path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/stocktake");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/stocktake/");
}
