package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * StockUpdater.
 *
 */
public final class PosandroBase$StockUpdater implements BaseColumns {
    /**
     * The path is stockupdater, and its items use the separate stockupdateritems path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/stockupdater");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/stockupdater/");
}
