package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Message.
 *
 */
public final class PosandroBase$Message implements BaseColumns {
    /**
     * The path is messages, and the id base adds a slash before a row id.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/messages");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/messages/");
}
