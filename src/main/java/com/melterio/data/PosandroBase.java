/*
 * Holds the content URIs that PosandroProvider answers, one nested class per table or joined view,
 * all under the authority com.melterio.data.PosandroProvider. Each nested class implements
 * BaseColumns, so it also carries the _ID and _COUNT column names. CONTENT_URI addresses a whole
 * table. CONTENT_ID_URI_BASE is the same path with a trailing slash, and
 * ContentUris.withAppendedId adds a row id to it, as Home does when it marks messages read.
 * Order_Lines, Return_Items, StockUpdater_Items and Stocktake_Items carry only CONTENT_URI, so
 * none of the four has a per-row URI here.
 */
package com.melterio.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract of PosandroProvider: one nested class per table or joined view.
 */
public final class PosandroBase {

    /**
     * Audit.
     *
     */
    public static final class Audit implements BaseColumns {
        /**
         * The last path segment picks the table. Here it is audit, in the singular, while most
         * tables below use a plural segment, so copy each segment exactly rather than deriving it
         * from the class name.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/audit");
        /**
         * withAppendedId on this base gives the URI of one audit row; for id 5 the URI ends in
         * audit/5.
         */
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/audit/");
    }

    /**
     * Categories.
     *
     */
    public static final class Category implements BaseColumns {
        /**
         * The segment is categories, the plural, although the class is named Category.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/categories");
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/categories/");
    }

    /**
     * Clock.
     *
     */
    public static final class Clock implements BaseColumns {
        /**
         * The segment is tms, which shares nothing with the class name Clock, so clock records can
         * only be reached through this constant.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/tms");
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/tms/");
    }

    /**
     * Customer.
     *
     */
    public static final class Customer implements BaseColumns {
        /**
         * The segment is customers, the plural of the class name.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/customers");
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/customers/");
    }

    /**
     * Extras.
     *
     */
    public static final class Extra implements BaseColumns {
        /**
         * The segment is extras.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/extras");
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/extras/");
    }

    /**
     * Items.
     *
     */
    public static final class Item implements BaseColumns {
        /**
         * The segment is items.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/items");
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/items/");
    }

    /**
     * Lines.
     *
     */
    public static final class Line implements BaseColumns {
        /**
         * The path is lines, which is separate from orderslines used by PosandroBase.Order_Lines.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/lines");
        /**
         * Appending an id here addresses one row of lines, never a row of the orderslines view.
         */
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/lines/");
    }

    /**
     * Message.
     *
     */
    public static final class Message implements BaseColumns {
        /**
         * Home counts the unread rows under this URI with the selection fldRead=0.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/messages");
        /**
         * Home appends each message's _id to this base when it sets fldRead to 1.
         */
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/messages/");
    }

    /**
     * Offer.
     *
     */
    public static final class Offer implements BaseColumns {
        /**
         * The segment is offer, in the singular.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/offer");
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/offer/");
    }

    /**
     * Online orders.
     *
     */
    public static final class OnlineOrder implements BaseColumns {
        /**
         * The segment is onlineorder, in the singular.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/onlineorder");
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/onlineorder/");
    }

    /**
     * Online order lines.
     *
     */
    public static final class OnlineOrderLine implements BaseColumns {
        /**
         * The segment is onlineorderline, which is separate from both lines and orderslines.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/onlineorderline");
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/onlineorderline/");
    }

    /**
     * Orders.
     *
     */
    public static final class Order implements BaseColumns {
        /**
         * The segment is orders.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/orders");
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/orders/");
    }

    /**
     * Order-Lines.
     *
     */
    public static final class Order_Lines implements BaseColumns {
        /**
         * Only the whole view is addressed; this class has no CONTENT_ID_URI_BASE.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/orderslines");
    }

    /**
     * Return.
     *
     */
    public static final class Return implements BaseColumns {
        /**
         * The segment is return, in the singular.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/return");
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/return/");
    }

    /**
     * Return Items.
     *
     */
    public static final class Return_Items implements BaseColumns {
        /**
         * Like Order_Lines, this class has no per-row base.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/returnitems");
    }

    /**
     * Settings.
     *
     */
    public static final class Setting implements BaseColumns {
        /**
         * The segment is settings.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/settings");
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/settings/");
    }

    /**
     * StockControl.
     *
     */
    public static final class StockControl implements BaseColumns {
        /**
         * The segment is stockcontrol.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/stockcontrol");
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/stockcontrol/");
    }

    /**
     * StockUpdater.
     *
     */
    public static final class StockUpdater implements BaseColumns {
        /**
         * The segment is stockupdater; its item rows have their own path, stockupdateritems.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/stockupdater");
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/stockupdater/");
    }

    /**
     * StockUpdater Items.
     *
     */
    public static final class StockUpdater_Items implements BaseColumns {
        /**
         * There is no per-row base here.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/stockupdateritems");
    }

    /**
     * Stocktake.
     *
     */
    public static final class Stocktake implements BaseColumns {
        /**
         * The segment is stocktake; its item rows use stocktakeitems.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/stocktake");
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/stocktake/");
    }

    /**
     * Stocktake Items.
     *
     */
    public static final class Stocktake_Items implements BaseColumns {
        /**
         * There is no per-row base here.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/stocktakeitems");
    }

    /**
     * SumUp.
     *
     */
    public static final class SumUp implements BaseColumns {
        /**
         * The segment is sumup.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/sumup");
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/sumup/");
    }

    /**
     * Users.
     *
     */
    public static final class User implements BaseColumns {
        /**
         * The segment is users.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melterio.data.PosandroProvider/users");
        public static final Uri CONTENT_ID_URI_BASE  = Uri.parse("content://com.melterio.data.PosandroProvider/users/");
    }
}
