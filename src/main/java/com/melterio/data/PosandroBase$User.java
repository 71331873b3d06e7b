package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Users.
 *
 */
public final class PosandroBase$User implements BaseColumns {
    /**
     * The path is users, and a row id is appended after the trailing slash.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/users");
    public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/users/");
}
