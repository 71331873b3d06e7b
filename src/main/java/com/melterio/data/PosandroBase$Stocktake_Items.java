package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Stocktake Items.
 *
 */
public final class PosandroBase$Stocktake_Items implements BaseColumns {
    /**
     * Only a table URI is defined, with no id base for stocktake items.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/stocktakeitems");
}
