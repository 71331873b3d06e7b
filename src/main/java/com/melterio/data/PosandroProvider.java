/*
 * Exposes the app's SQLite tables through Android's ContentProvider interface, so other components
 * read and write rows by URI instead of holding a database handle. A static UriMatcher turns each
 * URI path into an integer code. query, insert, delete and update each switch on that code to pick
 * a table, and for "/#" paths they limit the work to the row whose _id is the URI's last segment.
 * Every operation gets its database from the PosandroDatabase helper built in onCreate, so
 * onCreate must run before any of them. Query results are registered on their URI, and writes call
 * notifyChange, so observers of those URIs learn of changes.
 */
package com.melterio.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class PosandroProvider extends ContentProvider {

    /**
     * Created once in onCreate and shared by all four operations. Each call asks it for a readable
     * or writable database, so no connection is held in a field here.
     */
    private PosandroDatabase mDB;

    /**
     * With NO_MATCH as the root code, any URI not registered below makes match() return -1. No
     * switch lists -1, so such a URI reaches each operation's default branch and throws
     * IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "categories", 100);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "categories/#", 101);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "items", 102);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "items/#", 103);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "orders", 104);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "orders/#", 105);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "lines", 106);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "lines/#", 107);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "settings", 108);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "settings/#", 109);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "extras", 110);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "extras/#", 111);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "users", 112);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "users/#", 113);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "orderslines", 114);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "customers", 115);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "customers/#", 116);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "tms", 117);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "tms/#", 118);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "stockcontrol", 121);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "stockcontrol/#", 122);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "stocktake", 123);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "stocktake/#", 124);
        // The join paths (stocktakeitems, returnitems, stockupdateritems) have no "/#" form, so
        // they are reached only as collections.
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "stocktakeitems", 125);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "return", 126);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "return/#", 127);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "returnitems", 128);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "audit", 129);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "stockupdater", 130);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "stockupdater/#", 131);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "stockupdateritems", 132);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "messages", 133);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "messages/#", 134);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "sumup", 135);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "sumup/#", 136);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "offer", 137);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "offer/#", 138);
        // Registers "audit" again with the same code 129 as the earlier entry, so the collection
        // path resolves to 129 either way. The single-row audit path uses 143, outside the N/N+1
        // pattern the other tables follow.
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "audit", 129);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "audit/#", 143);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "onlineorder", 139);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "onlineorder/#", 140);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "onlineorderline", 141);
        sURIMatcher.addURI("com.melterio.data.PosandroProvider", "onlineorderline/#", 142);
    }

    /**
     * Android creates providers through a public no-argument constructor. All setup that needs a
     * Context waits for onCreate.
     */
    public PosandroProvider() {
    }

    @Override
    public boolean onCreate() {
        // getContext() is available by the time onCreate runs. Returning true tells the platform
        // the provider loaded; the database itself is fetched lazily inside each operation.
        mDB = new PosandroDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // The builder holds the table expression and any per-row restriction. query() later ANDs
        // the caller's selection onto the appended where text. For example, items/7 with selection
        // "fldName=?" ends up roughly as WHERE (_id=7) AND (fldName=?), with selectionArgs bound
        // to the "?".
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        switch (sURIMatcher.match(uri)) {
            case 100:
                query.setTables("categories");
                break;
            case 101:
                query.setTables("categories");
                // The last path segment is the digits the "#" pattern accepted, so categories/12
                // adds "_id=12" to the WHERE clause before the caller's selection is applied.
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case 115:
                query.setTables("customers");
                break;
            case 116:
                query.setTables("customers");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case 110:
                query.setTables("extras");
                break;
            case 102:
                query.setTables("items");
                break;
            case 103:
                query.setTables("items");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case 106:
                query.setTables("lines");
                break;
            case 107:
                query.setTables("lines");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case 104:
                query.setTables("orders");
                break;
            case 105:
                query.setTables("orders");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case 114:
                // LEFT JOIN keeps orders that have no lines; for those, the line columns come back
                // null. Both tables have an _id column, so a projection or selection that needs
                // one must qualify it, for example o._id or lines._id.
                query.setTables("orders as o LEFT JOIN lines ON (o._id = lines.fldOrderId)");
                break;
            case 112:
                query.setTables("users");
                break;
            case 113:
                query.setTables("users");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case 117:
                query.setTables("tms");
                break;
            case 118:
                query.setTables("tms");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case 108:
                query.setTables("settings");
                break;
            case 121:
                query.setTables("stockcontrol");
                break;
            case 122:
                query.setTables("stockcontrol");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case 123:
                query.setTables("stocktake");
                break;
            case 124:
                query.setTables("stocktake");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case 125:
                // This is an inner join, so stocktake rows whose fldItemID matches no item _id are
                // left out of the result. Columns shared by both tables need the s. or items.
                // prefix.
                query.setTables("stocktake AS s JOIN items ON (s.fldItemID = items._id)");
                break;
            case 126:
                query.setTables("return");
                break;
            case 127:
                query.setTables("return");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case 128:
                // Same inner-join rule as stocktake: return rows whose fldItemID has no matching
                // item are dropped, and shared column names need the r. or items. prefix.
                query.setTables("return AS r JOIN items ON (r.fldItemID = items._id)");
                break;
            case 129:
                query.setTables("audit");
                break;
            case 130:
                query.setTables("stockupdater");
                break;
            case 132:
                // The alias s is reused here for stockupdater. Only rows with a matching item
                // appear.
                query.setTables("stockupdater AS s JOIN items ON (s.fldItemID = items._id)");
                break;
            case 133:
                query.setTables("messages");
                break;
            case 135:
                query.setTables("sumup");
                break;
            case 136:
                query.setTables("sumup");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case 137:
                query.setTables("offer");
                break;
            case 138:
                query.setTables("offer");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case 139:
                query.setTables("onlineorder");
                break;
            case 140:
                query.setTables("onlineorder");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case 141:
                query.setTables("onlineorderline");
                break;
            case 142:
                query.setTables("onlineorderline");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            // Registered codes with no case in this switch also land here: 109, 111, 131, 134 and
            // 143 throw just as an unregistered URI does.
            default:
                throw new IllegalArgumentException("Unknown URI - " + uri);
        }

        // No GROUP BY or HAVING is applied. The builder combines its table, the appended where and
        // the caller's selection into one SELECT on the readable database.
        Cursor cursor = query.query(mDB.getReadableDatabase(),
                projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the cursor on the request URI lets it be told when notifyChange fires for
        // that URI. The write methods below call notifyChange after they change data.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, so a ContentResolver asking for a MIME type gets none from
        // this provider.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only collection codes are accepted for inserts. A "/#" URI such as items/7 matches 103,
        // which has no case here, and throws.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDB.getWritableDatabase();
        // Starts at 0 and is overwritten by the insert in whichever case runs, so the id > 0 test
        // below sees the real result.
        long id = 0;
        Uri _uri;
        switch (uriType) {
            case 100:
                // SQLiteDatabase.insert returns the new row id, or -1 on failure. With a null
                // nullColumnHack, passing empty values fails and gives -1.
                id = sqlDB.insert("categories", null, values);
                // The returned URI is built from the contract's base constant for this table with
                // the new id appended, not from the incoming URI.
                _uri = ContentUris.withAppendedId(PosandroBase.Category.CONTENT_ID_URI_BASE, id);
                break;
            case 115:
                id = sqlDB.insert("customers", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.Customer.CONTENT_ID_URI_BASE, id);
                break;
            case 110:
                id = sqlDB.insert("extras", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.Extra.CONTENT_ID_URI_BASE, id);
                break;
            case 102:
                id = sqlDB.insert("items", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.Item.CONTENT_ID_URI_BASE, id);
                break;
            case 106:
                id = sqlDB.insert("lines", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.Line.CONTENT_ID_URI_BASE, id);
                break;
            case 104:
                id = sqlDB.insert("orders", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, id);
                break;
            case 108:
                id = sqlDB.insert("settings", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.Setting.CONTENT_ID_URI_BASE, id);
                break;
            case 112:
                id = sqlDB.insert("users", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.User.CONTENT_ID_URI_BASE, id);
                break;
            case 117:
                id = sqlDB.insert("tms", null, values);
                // The tms table pairs with the Clock contract class, so its new-row URI comes from
                // Clock's base constant.
                _uri = ContentUris.withAppendedId(PosandroBase.Clock.CONTENT_ID_URI_BASE, id);
                break;
            case 121:
                id = sqlDB.insert("stockcontrol", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.StockControl.CONTENT_ID_URI_BASE, id);
                break;
            case 123:
                id = sqlDB.insert("stocktake", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.Stocktake.CONTENT_ID_URI_BASE, id);
                break;
            case 126:
                id = sqlDB.insert("return", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.Return.CONTENT_ID_URI_BASE, id);
                break;
            case 129:
                id = sqlDB.insert("audit", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.Audit.CONTENT_ID_URI_BASE, id);
                break;
            case 130:
                id = sqlDB.insert("stockupdater", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.StockUpdater.CONTENT_ID_URI_BASE, id);
                break;
            case 133:
                id = sqlDB.insert("messages", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.Message.CONTENT_ID_URI_BASE, id);
                break;
            case 135:
                id = sqlDB.insert("sumup", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.SumUp.CONTENT_ID_URI_BASE, id);
                break;
            case 137:
                id = sqlDB.insert("offer", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.Offer.CONTENT_ID_URI_BASE, id);
                break;
            case 139:
                id = sqlDB.insert("onlineorder", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.OnlineOrder.CONTENT_ID_URI_BASE, id);
                break;
            case 141:
                id = sqlDB.insert("onlineorderline", null, values);
                _uri = ContentUris.withAppendedId(PosandroBase.OnlineOrderLine.CONTENT_ID_URI_BASE, id);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }
        // A failed insert returns -1 and skips this branch. On success, observers are notified on
        // the new row's URI rather than on the collection URI the caller passed.
        if (id > 0) {
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }
        // Turns the -1 failure result into an exception, so callers never get back a URI for a row
        // that was not written.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        // Read before the switch for all codes. Only the "/#" cases use it; for a collection URI
        // it is just the table name and is ignored.
        String id = uri.getLastPathSegment();
        SQLiteDatabase sqlDB = mDB.getWritableDatabase();
        int rowsDeleted = 0;

        switch (uriType) {
            case 100:
                // For collection URIs the caller's where and args pass straight through. A null
                // where deletes every row in the table, and the count returned is the number
                // removed.
                rowsDeleted = sqlDB.delete("categories", where, selectionArgs);
                break;
            case 101:
                // With no caller where, the row is picked by id alone and the args are dropped as
                // null. Otherwise the caller's clause is wrapped in parentheses before the id test
                // is added.
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = sqlDB.delete("categories",
                            "_id=" + id, null);
                } else {
                    // The parentheses keep an OR in the caller's clause inside the id restriction.
                    // For example, where "a=1 OR b=2" on categories/5 becomes "(a=1 OR b=2) and
                    // _id=5".
                    rowsDeleted = sqlDB.delete("categories",
                            "(" + where + ") and _id=" + id, selectionArgs);
                }
                break;
            case 115:
                rowsDeleted = sqlDB.delete("customers", where, selectionArgs);
                break;
            case 116:
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = sqlDB.delete("customers",
                            "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("customers",
                            "(" + where + ") and _id=" + id, selectionArgs);
                }
                break;
            case 110:
                rowsDeleted = sqlDB.delete("extras", where, selectionArgs);
                break;
            case 111:
                // a selection on a single extra is combined with the id
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = sqlDB.delete("extras",
                            "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("extras",
                            "(" + where + ") and _id=" + id, selectionArgs);
                }
                break;
            case 102:
                rowsDeleted = sqlDB.delete("items", where, selectionArgs);
                break;
            case 103:
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = sqlDB.delete("items",
                            "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("items",
                            "(" + where + ") and _id=" + id, selectionArgs);
                }
                break;
            case 106:
                rowsDeleted = sqlDB.delete("lines", where, selectionArgs);
                break;
            case 107:
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = sqlDB.delete("lines",
                            "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("lines",
                            "(" + where + ") and _id=" + id, selectionArgs);
                }
                break;
            case 104:
                rowsDeleted = sqlDB.delete("orders", where, selectionArgs);
                break;
            case 105:
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = sqlDB.delete("orders",
                            "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("orders",
                            "(" + where + ") and _id=" + id, selectionArgs);
                }
                break;
            case 108:
                rowsDeleted = sqlDB.delete("settings", where, selectionArgs);
                break;
            case 112:
                rowsDeleted = sqlDB.delete("users", where, selectionArgs);
                break;
            case 113:
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = sqlDB.delete("users",
                            "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("users",
                            "(" + where + ") and _id=" + id, selectionArgs);
                }
                break;
            case 117:
                rowsDeleted = sqlDB.delete("tms", where, selectionArgs);
                break;
            case 118:
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = sqlDB.delete("tms",
                            "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("tms",
                            "(" + where + ") and _id=" + id, selectionArgs);
                }
                break;
            case 121:
                rowsDeleted = sqlDB.delete("stockcontrol", where, selectionArgs);
                break;
            case 122:
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = sqlDB.delete("stockcontrol",
                            "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("stockcontrol",
                            "(" + where + ") and _id=" + id, selectionArgs);
                }
                break;
            case 123:
                rowsDeleted = sqlDB.delete("stocktake", where, selectionArgs);
                break;
            case 124:
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = sqlDB.delete("stocktake",
                            "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("stocktake",
                            "(" + where + ") and _id=" + id, selectionArgs);
                }
                break;
            case 126:
                rowsDeleted = sqlDB.delete("return", where, selectionArgs);
                break;
            case 127:
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = sqlDB.delete("return",
                            "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("return",
                            "(" + where + ") and _id=" + id, selectionArgs);
                }
                break;
            case 129:
                rowsDeleted = sqlDB.delete("audit", where, selectionArgs);
                break;
            case 130:
                rowsDeleted = sqlDB.delete("stockupdater", where, selectionArgs);
                break;
            case 131:
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = sqlDB.delete("stockupdater",
                            "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("stockupdater",
                            "(" + where + ") and _id=" + id, selectionArgs);
                }
                break;
            case 133:
                rowsDeleted = sqlDB.delete("messages", where, selectionArgs);
                break;
            case 135:
                rowsDeleted = sqlDB.delete("sumup", where, selectionArgs);
                break;
            case 137:
                rowsDeleted = sqlDB.delete("offer", where, selectionArgs);
                break;
            case 139:
                rowsDeleted = sqlDB.delete("onlineorder", where, selectionArgs);
                break;
            case 140:
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = sqlDB.delete("onlineorder",
                            "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("onlineorder",
                            "(" + where + ") and _id=" + id, selectionArgs);
                }
                break;
            case 141:
                rowsDeleted = sqlDB.delete("onlineorderline", where, selectionArgs);
                break;
            case 142:
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = sqlDB.delete("onlineorderline",
                            "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("onlineorderline",
                            "(" + where + ") and _id=" + id, selectionArgs);
                }
                break;
            default:
                // Besides unregistered URIs, any registered code without a case here also throws,
                // for example 109, 134 and the join-only codes 114 and 125.
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }

        // Notifies on the request URI even when zero rows matched. Cursors registered on that URI
        // are told of a change either way.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        // Like the id in delete, this is read for every code but used only by the "/#" branches.
        String ID = uri.getLastPathSegment();
        SQLiteDatabase sqlDB = mDB.getWritableDatabase();
        int rowsUpdated = 0;

        switch (uriType) {
            case 100:
                // A null selection here updates every row in categories. The return value is the
                // number of rows SQLite reports as changed.
                rowsUpdated = sqlDB.update("categories", values, selection, selectionArgs);
                break;
            case 101:
                // For a single row, the id comes first and the caller's selection follows. For
                // example, categories/4 with selection S becomes "_id=4 AND S", bound with the
                // caller's selectionArgs.
                StringBuilder rawCategoryQuery = new StringBuilder("_id=" + ID);
                // When the caller's selection is empty, the clause stays "_id=" plus the id and
                // selectionArgs is still passed through. The args should then be null or empty, or
                // binding finds no placeholders to fill.
                if (!TextUtils.isEmpty(selection)) {
                    rawCategoryQuery.append(" AND " + selection);
                }
                rowsUpdated = sqlDB.update("categories", values,
                        rawCategoryQuery.toString(), selectionArgs);
                break;
            case 115:
                rowsUpdated = sqlDB.update("customers", values, selection, selectionArgs);
                break;
            case 116:
                StringBuilder rawCustomerQuery = new StringBuilder("_id=" + ID);
                if (!TextUtils.isEmpty(selection)) {
                    rawCustomerQuery.append(" AND " + selection);
                }
                rowsUpdated = sqlDB.update("customers", values,
                        rawCustomerQuery.toString(), selectionArgs);
                break;
            case 111:
                StringBuilder rawExtraQuery = new StringBuilder("_id=" + ID);
                if (!TextUtils.isEmpty(selection)) {
                    rawExtraQuery.append(" AND " + selection);
                }
                rowsUpdated = sqlDB.update("extras", values,
                        rawExtraQuery.toString(), selectionArgs);
                break;
            case 103:
                StringBuilder rawItemQuery = new StringBuilder("_id=" + ID);
                if (!TextUtils.isEmpty(selection)) {
                    rawItemQuery.append(" AND " + selection);
                }
                rowsUpdated = sqlDB.update("items", values,
                        rawItemQuery.toString(), selectionArgs);
                break;
            case 106:
                rowsUpdated = sqlDB.update("lines", values, selection, selectionArgs);
                break;
            case 107:
                StringBuilder rawLineQuery = new StringBuilder("_id=" + ID);
                if (!TextUtils.isEmpty(selection)) {
                    rawLineQuery.append(" AND " + selection);
                }
                rowsUpdated = sqlDB.update("lines", values,
                        rawLineQuery.toString(), selectionArgs);
                break;
            case 104:
                rowsUpdated = sqlDB.update("orders", values, selection, selectionArgs);
                break;
            case 105:
                StringBuilder rawOrderQuery = new StringBuilder("_id=" + ID);
                if (!TextUtils.isEmpty(selection)) {
                    rawOrderQuery.append(" AND " + selection);
                }
                rowsUpdated = sqlDB.update("orders", values,
                        rawOrderQuery.toString(), selectionArgs);
                break;
            // Settings are updated only through the single-row path. A URI for the whole settings
            // collection, code 108, has no case and reaches the default.
            case 109:
                StringBuilder rawSettingQuery = new StringBuilder("_id=" + ID);
                if (!TextUtils.isEmpty(selection)) {
                    rawSettingQuery.append(" AND " + selection);
                }
                rowsUpdated = sqlDB.update("settings", values,
                        rawSettingQuery.toString(), selectionArgs);
                break;
            case 113:
                StringBuilder rawUserQuery = new StringBuilder("_id=" + ID);
                if (!TextUtils.isEmpty(selection)) {
                    rawUserQuery.append(" AND " + selection);
                }
                rowsUpdated = sqlDB.update("users", values,
                        rawUserQuery.toString(), selectionArgs);
                break;
            case 117:
                rowsUpdated = sqlDB.update("tms", values, selection, selectionArgs);
                break;
            case 118:
                StringBuilder rawTMQuery = new StringBuilder("_id=" + ID);
                if (!TextUtils.isEmpty(selection)) {
                    rawTMQuery.append(" AND " + selection);
                }
                rowsUpdated = sqlDB.update("tms", values,
                        rawTMQuery.toString(), selectionArgs);
                break;
            case 121:
                rowsUpdated = sqlDB.update("stockcontrol", values, selection, selectionArgs);
                break;
            case 122:
                StringBuilder rawStockControlQuery = new StringBuilder("_id=" + ID);
                if (!TextUtils.isEmpty(selection)) {
                    rawStockControlQuery.append(" AND " + selection);
                }
                rowsUpdated = sqlDB.update("stockcontrol", values,
                        rawStockControlQuery.toString(), selectionArgs);
                break;
            case 123:
                rowsUpdated = sqlDB.update("stocktake", values, selection, selectionArgs);
                break;
            case 124:
                StringBuilder rawStocktakeQuery = new StringBuilder("_id=" + ID);
                if (!TextUtils.isEmpty(selection)) {
                    rawStocktakeQuery.append(" AND " + selection);
                }
                rowsUpdated = sqlDB.update("stocktake", values,
                        rawStocktakeQuery.toString(), selectionArgs);
                break;
            case 126:
                rowsUpdated = sqlDB.update("return", values, selection, selectionArgs);
                break;
            case 127:
                StringBuilder rawReturnQuery = new StringBuilder("_id=" + ID);
                if (!TextUtils.isEmpty(selection)) {
                    rawReturnQuery.append(" AND " + selection);
                }
                rowsUpdated = sqlDB.update("return", values,
                        rawReturnQuery.toString(), selectionArgs);
                break;
            case 129:
                // Audit rows can be updated by selection on the collection URI or by id through
                // code 143, the separate single-row code registered for "audit/#".
                rowsUpdated = sqlDB.update("audit", values, selection, selectionArgs);
                break;
            case 143:
                StringBuilder rawAuditQuery = new StringBuilder("_id=" + ID);
                if (!TextUtils.isEmpty(selection)) {
                    rawAuditQuery.append(" AND " + selection);
                }
                rowsUpdated = sqlDB.update("audit", values,
                        rawAuditQuery.toString(), selectionArgs);
                break;
            case 134:
                StringBuilder rawMessageQuery = new StringBuilder("_id=" + ID);
                if (!TextUtils.isEmpty(selection)) {
                    rawMessageQuery.append(" AND " + selection);
                }
                rowsUpdated = sqlDB.update("messages", values,
                        rawMessageQuery.toString(), selectionArgs);
                break;
            // Only the single-row online order path is updated here. Online order lines and the
            // other codes not listed fall to the default.
            case 140:
                StringBuilder rawOnlineOrderQuery = new StringBuilder("_id=" + ID);
                if (!TextUtils.isEmpty(selection)) {
                    rawOnlineOrderQuery.append(" AND " + selection);
                }
                rowsUpdated = sqlDB.update("onlineorder", values,
                        rawOnlineOrderQuery.toString(), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        // Runs after any branch that did not throw, whether or not rows changed, and then returns
        // the count SQLite reported.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

}
