package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Offer.
 *
 */
public final class PosandroBase$Offer implements BaseColumns {
    /**
     * The path is the singular offer, unlike most plural paths here.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/offer");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/offer/");
}
