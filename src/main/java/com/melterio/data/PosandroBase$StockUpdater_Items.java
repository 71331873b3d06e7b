package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * StockUpdater Items.
 *
 */
public final class PosandroBase$StockUpdater_Items implements BaseColumns {
    /**
     * Only a table URI is defined, with no id base for updater items.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/stockupdateritems");
}
