/*
 * Keeps local order rows, read and written through the content resolver, in step with a Firebase
 * list of orders stored at userUID/outletID/orders. The two constructors set different state. The
 * (Context, Order) one sets only context and order, which updateMultiSyncOrder and
 * deleteOrderAndLines read. The (Context) one reads preferences and builds the database reference,
 * which syncOperation relies on. syncOperation either pushes the order to Firebase and saves its
 * push id and status locally, or writes the status only locally. compareOpenOrdersWithSnapshot
 * deletes open local orders that the snapshot lacks, and several paths cast context to NewOrder or
 * Activity.
 */
package com.melterio.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melterio.R;
import com.melterio.data.PosandroBase;
import com.melterio.models.Line;
import com.melterio.models.Order;
import com.melterio.ui.inventory.StockHelper;
import com.melterio.ui.orders.NewOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class MultiSync {

    private static final String TAG = MultiSync.class.getCanonicalName();

    private SharedPreferences preferences;
    private String multipleDeviceSyncing; //userUID
    /**
     * Node holding this outlet's orders; only the preference constructor sets it.
     */
    private DatabaseReference mDatabaseReference;
    private Context context;
    /**
     * Set only by the two-argument constructor; null in instances made from a Context alone.
     */
    private Order order;
    /**
     * Only used on the local path: completing an order (request 9) there also sets fldSent to 1
     * when this is true.
     */
    private boolean liteVersion;
    // requests after which no value listener is activated
    private Integer activateListenerRequests[] = new Integer[]{9, 10, 11, 12};

    /**
     * Leaves preferences, the userUID and the database reference unset.
     */
    public MultiSync(Context context, Order currentOrder) {
        this.context = context;
        this.order = currentOrder;
    }

    /**
     * Reads userUID (default empty), outletID (default 0) and liteVersion from the default shared
     * preferences; for example userUID u1 with outletID 5 gives the node u1/5/orders.
     */
    public MultiSync(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        multipleDeviceSyncing = preferences.getString("userUID", "");
        int outletID = preferences.getInt("outletID", 0);
        liteVersion = preferences.getBoolean("liteVersion", false);
        mDatabaseReference = FirebaseDatabase.getInstance().getReference().child(multipleDeviceSyncing + "/" + outletID + "/orders");
    }

    /**
     * Writes order into local storage, keyed by its did and ref. If a row matches, it updates that
     * row and replaces all of its lines. Otherwise it inserts a new order row and its lines under
     * the new row's id. hasChooseItems only matters on the update path, where it makes the
     * NewOrder screen recompute totals.
     */
    public void updateMultiSyncOrder(boolean hasChooseItems) {
        // Orders without device id and reference are discarded
        if (order.did == 0 && order.ref == 0) {
            // Deletes every local row where both are zero, not just this order, and writes nothing
            // else.
            context.getContentResolver().delete(PosandroBase.Order.CONTENT_URI, "fldDID = 0 AND fldRef = 0", null);
            return;
        }

        // did and ref go straight into the selection; for example did 3 and ref 17 give fldDID=3
        // AND fldRef=17.
        String criteria = "fldDID=" + order.did + " AND fldRef=" + order.ref;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(PosandroBase.Order.CONTENT_URI, new String[]{"_id"}, criteria, null, null);
        // A null cursor skips both the update and the insert, so nothing is written.
        if (cursor != null) {

            boolean moveToFirst = cursor.moveToFirst();
            if (moveToFirst) {
                // Only the first match is used; any other rows with the same did and ref are left
                // as they are.
                long orderID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                Log.d(TAG,"--> Order exists, updating order now... ("+order.did+"-"+order.ref+")");
                Uri uri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, orderID);
                ContentValues values = getOrderValues(order);
                // The row keeps its _id, so the re-inserted lines point at the same orderID.
                context.getContentResolver().update(uri, values, null, null);

                //update all the lines
                String lineCriteria = "fldOrderID=" + orderID;
                // Removes every stored line of this order first, so afterwards the stored lines
                // are exactly order.orderedLines; a null list leaves the order with no lines.
                int result = context.getContentResolver().delete(PosandroBase.Line.CONTENT_URI, lineCriteria, null);

                // Only re-add the lines if successfully removed the old ones
                if (result >= 0) {
                    List<Line> lines = order.orderedLines;
                    if (lines != null) {
                        for (Line line : lines) {
                            ContentValues lineValues = getLineValues(line);
                            // getLineValues never sets fldOrderID, so each line is linked to the
                            // existing row here.
                            lineValues.put("fldOrderID", orderID);
                            context.getContentResolver().insert(PosandroBase.Line.CONTENT_URI, lineValues);
                        }
                    }
                }

                // Casts context to NewOrder, so this path needs that screen as its context.
                if (hasChooseItems) {
                    ((NewOrder) context).updateTotals();
                }
            } else {
                Log.d(TAG,"--> New order - ("+order.did+"-"+order.ref+")");
                ContentValues values = getOrderValues(order);
                // The returned uri ends in the new row's _id, which parseId reads for every line.
                Uri uri = context.getContentResolver().insert(PosandroBase.Order.CONTENT_URI, values);

                List<Line> lines = order.orderedLines;
                if (lines != null) {
                    for (Line line : lines) {
                        ContentValues lineValues = getLineValues(line);
                        lineValues.put("fldOrderID", ContentUris.parseId(uri));
                        context.getContentResolver().insert(PosandroBase.Line.CONTENT_URI, lineValues);
                    }
                }
            }
            // Closed on both branches, after all writes are done.
            cursor.close();
        }
    }

    /**
     * Maps each listed Order field to its matching column, fldPushID included. The map has no _id,
     * fldParentID or fldSent, so an update leaves those columns as they were.
     */
    private static ContentValues getOrderValues(Order order) {
        ContentValues values = new ContentValues();

        values.put("fldRef", order.ref);
        values.put("fldDID", order.did);
        values.put("fldStatus", order.status);
        values.put("fldOrderInfo", order.orderInfo);
        values.put("fldPeople", order.people);
        values.put("fldCustomerID", order.customerID);
        values.put("fldDiscountID", order.discountID);
        values.put("fldItems", order.items);
        values.put("fldLines", order.lines);
        values.put("fldDiscountPercentage", order.discountPercentage);
        values.put("fldDiscountValue", order.discountValue);
        values.put("fldTax", order.tax);
        values.put("fldSubTotal", order.subTotal);
        values.put("fldTotal", order.total);
        values.put("fldPayment", order.payment);
        values.put("fldCreatedBy", order.createdBy);
        values.put("fldCreatedDate", order.createdDate);
        values.put("fldUpdatedDate", order.updatedDate);
        values.put("fldCompletedBy", order.completedBy);
        values.put("fldCompletedDID", order.completedDID);
        values.put("fldCash", order.cash);
        values.put("fldCard", order.card);
        values.put("fldCheque", order.cheque);
        values.put("fldCardType", order.cardType);
        values.put("fldTips", order.tips);
        values.put("fldTax1", order.tax1);
        values.put("fldTax2", order.tax2);
        values.put("fldTax3", order.tax3);
        values.put("fldTax4", order.tax4);
        values.put("fldGrossTax1", order.grossTax1);
        values.put("fldGrossTax2", order.grossTax2);
        values.put("fldGrossTax3", order.grossTax3);
        values.put("fldGrossTax4", order.grossTax4);
        values.put("fldDisplayReference", order.displayReference);
        values.put("fldPointsEarned", order.pointsEarned);
        values.put("fldPushID", order.pushID);

        return values;
    }

    /**
     * The cooked flag is stored as 1 or 0; the caller adds fldOrderID.
     */
    private static ContentValues getLineValues(Line line) {

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("fldItemID", line.itemID);
        values.put("fldItem", line.item);
        values.put("fldQty", line.qty);
        values.put("fldExtras", line.extras);
        values.put("fldExtInfo", line.extInfo);
        values.put("fldExtraTotal", line.extraTotal);
        values.put("fldDiscountValue", line.discountValue);
        values.put("fldTaxValue", line.taxValue);
        values.put("fldUnitPrice", line.unitPrice);
        values.put("fldLineTotal", line.lineTotal);
        values.put("fldSortOrder", line.sortOrder);
        values.put("fldGroup", line.group);
        values.put("fldPrinters", line.printers);
        values.put("fldLinePrinted", line.linesPrinted);
        values.put("fldSeperator", line.seperator);
        values.put("fldForcedModifier", line.forcedModifier);
        values.put("fldCooked", (line.isCooked() ? 1 : 0));
        values.put("fldBillID", line.billID);
        values.put("fldDiscountable", line.discountable);

        return values;
    }

    /**
     * Stamps the order's fldUpdatedDate, then acts on actionRequested: 9, 7 and 12 change the
     * status, and any other code only resyncs. With a userUID it reloads the order and stops with
     * a blocking dialog if the order is already at status 1 or 2. Otherwise it pushes the order
     * and stores its push id and status locally. Without a userUID it only writes the local status
     * change.
     */
    public void syncOperation(long OrderID, int actionRequested) {
        ContentValues values = new ContentValues();
        // Written first, on every path, so even a call that ends at the dialog updates the
        // timestamp.
        values.put("fldUpdatedDate", Shared.fmt.print(new DateTime()));
        Uri ivUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, OrderID);
        context.getContentResolver().update(ivUri, values, null, null);

        Log.e(TAG, "syncOperation() - request - " + actionRequested);
        // An empty userUID means this device keeps orders only in local storage.
        if (!multipleDeviceSyncing.isEmpty()) {

            ivUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, OrderID);
            // Read after the timestamp update, so the pushed copy carries the new fldUpdatedDate.
            Cursor cursor = context.getContentResolver().query(ivUri, null, null, null, null);

            Order orderDetails = new Order();
            getOrderLineDetails(OrderID, cursor, orderDetails);

            String message = "";
            // A status above 0 other than 1 or 2, such as 3, leaves message empty and continues to
            // the sync below.
            if (orderDetails.getStatus() > 0) {
                switch (orderDetails.getStatus()) {
                    case 1:
                        message = context.getResources().getString(R.string.msg_order_completed);
                        break;
                    case 2:
                        message = context.getResources().getString(R.string.msg_order_voided);
                        break;
                }
                if (!message.isEmpty()) {
                    // The dialog cannot be cancelled or dismissed automatically, so OK is the only
                    // way out, and it closes the calling screen.
                    new MaterialDialog.Builder(context)
                            .iconRes(android.R.drawable.ic_dialog_info)
                            .title(context.getResources().getString(R.string.app_not))
                            .content(message)
                            .positiveText(context.getResources().getString(R.string.ok))
                            .theme(Theme.DARK)
                            .autoDismiss(false)
                            .cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // Dismissed by hand because autoDismiss is off; finish then
                                    // casts context to Activity.
                                    dialog.dismiss();
                                    ((Activity) context).finish();
                                }
                            })
                            .show();

                    // Returns while the dialog is still showing, so an order already at status 1
                    // or 2 is neither pushed nor changed.
                    return;
                }
            }

            //set order status based on action request
            switch (actionRequested) {
                // Request 9 sets status 1. Requests 7 and 12 set status 2 and record the uid
                // preference (default 0) as the deleting device. Any other request keeps the
                // stored status.
                case 9:
                    orderDetails.setStatus(1);
                    break;
                case 7:
                case 12:
                    orderDetails.setStatus(2);
                    orderDetails.setDeletedDID(preferences.getInt("uid", 0));
                    break;
            }

            //add firebase id if order is locally created
            if (orderDetails.getPushID().isEmpty()) {
                // push() only makes a new unique child key; the node is created by the setValue
                // below.
                orderDetails.setPushID(mDatabaseReference.push().getKey());
            }
            // Writes the whole order under its push key, replacing any value already there.
            mDatabaseReference.child(orderDetails.getPushID()).setValue(orderDetails);
            Log.e(TAG, "syncToFirebase() - pushID: " + orderDetails.getPushID());

            // For requests 9, 7 and 12, the node written just above is removed again, so the order
            // leaves the shared list; its push id is still saved locally below.
            switch (actionRequested) {
                case 9:
                    //remove when completed
                    mDatabaseReference.child(orderDetails.getPushID()).removeValue();
                    break;
                case 7:
                case 12:
                    //track stock
                    new StockHelper(context).adjustTrackedItems(OrderID);
                    mDatabaseReference.child(orderDetails.getPushID()).removeValue();
                    // Deletes this order's sub-orders at status 3, and only from local storage.
                    clearSubOrders(OrderID);
                    break;
            }

            // No request above sets -1, so this status can only come from the stored row; such an
            // order is also removed from the node.
            if (orderDetails.getStatus() == -1) {
                //remove from firebase
                mDatabaseReference.child(orderDetails.getPushID()).removeValue();
            }

            // Requests 9 to 12 skip the listener; any other code, 7 included, makes NewOrder
            // listen on the push key.
            if (!Arrays.asList(activateListenerRequests).contains(actionRequested)) {
                ((NewOrder) context).activateEventValueListener(orderDetails.getPushID());
            }

            ContentValues valuesSync = new ContentValues();
            valuesSync.put("fldPushID", orderDetails.getPushID());
            valuesSync.put("fldStatus", orderDetails.getStatus());
            ivUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, OrderID);
            // Saving the push id makes a later sync reuse the same node instead of pushing a new
            // key.
            int updateRows = context.getContentResolver().update(ivUri, valuesSync, null, null);
            // Only request 7 closes the NewOrder screen, and only if the row was updated; 9 and 12
            // leave it open.
            if (updateRows > 0 && actionRequested == 7) {
                ((NewOrder) context).finish();
            }

        } else {
            // Local-only path: no reload, no dialog check and no listener.
            ContentValues _contentMoodyV;
            _contentMoodyV = new ContentValues();
            // Request 9 sets status 1, plus fldSent 1 when liteVersion is on. Requests 7 and 12
            // set status 2, after adjusting tracked stock and clearing sub-orders.
            switch (actionRequested) {
                case 9:
                    _contentMoodyV.put("fldStatus", 1);
                    if (liteVersion) {
                        _contentMoodyV.put("fldSent", 1);
                    }
                    break;
                case 7:
                case 12:
                    _contentMoodyV.put("fldStatus", 2);
                    //stock update
                    new StockHelper(context).adjustTrackedItems(OrderID);

                    clearSubOrders(OrderID);
                    break;
            }
            // Other request codes put nothing, so no update is issued and the screen stays open.
            if (_contentMoodyV.size() > 0) {
                ivUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, OrderID);
                int updateRows = context.getContentResolver().update(ivUri, _contentMoodyV, null, null);
                if (updateRows > 0 && actionRequested == 7) {
                    ((NewOrder) context).finish();
                }
            }
        }
    }

    /**
     * Deletes the local order rows whose fldParentID is parentOrderID and whose status is 3. The
     * query only checks that such rows exist before the delete. This method issues no delete on
     * lines.
     */
    private void clearSubOrders(long parentOrderID) {
        //clear any children sub orders
        String criteria = "fldParentID=" + parentOrderID + " AND fldStatus=3";
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(PosandroBase.Order.CONTENT_URI, new String[]{"_id"}, criteria, null, "_id DESC");
        if (cursor != null && cursor.getCount() > 0) {
            cr.delete(PosandroBase.Order.CONTENT_URI, criteria, null);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Fills orderDetails from the first row of cursor, and all of its lines from orderID, the
     * local _id. It closes cursor when it is not null. A null or empty cursor leaves orderDetails
     * at its defaults.
     */
    private void getOrderLineDetails(long orderID, Cursor cursor, Order orderDetails) {
        if (cursor != null && cursor.moveToFirst()) {
            // Fields with no read here keep whatever a new Order starts with.
            orderDetails.setPushID(cursor.getString(cursor.getColumnIndexOrThrow("fldPushID")));
            orderDetails.setDid(cursor.getLong(cursor.getColumnIndexOrThrow("fldDID")));
            orderDetails.setRef(cursor.getLong(cursor.getColumnIndexOrThrow("fldRef")));
            orderDetails.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("fldStatus")));
            orderDetails.setOrderInfo(cursor.getString(cursor.getColumnIndexOrThrow("fldOrderInfo")));
            orderDetails.setPeople(cursor.getInt(cursor.getColumnIndexOrThrow("fldPeople")));
            orderDetails.setCustomerID(cursor.getInt(cursor.getColumnIndexOrThrow("fldCustomerID")));
            orderDetails.setDiscountID(cursor.getInt(cursor.getColumnIndexOrThrow("fldDiscountID")));
            orderDetails.setItems(cursor.getInt(cursor.getColumnIndexOrThrow("fldItems")));
            orderDetails.setLines(cursor.getInt(cursor.getColumnIndexOrThrow("fldLines")));
            orderDetails.setDiscountPercentage(cursor.getDouble(cursor.getColumnIndexOrThrow("fldDiscountPercentage")));
            orderDetails.setDiscountValue(cursor.getDouble(cursor.getColumnIndexOrThrow("fldDiscountValue")));
            orderDetails.setTax(cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax")));
            orderDetails.setSubTotal(cursor.getDouble(cursor.getColumnIndexOrThrow("fldSubTotal")));
            orderDetails.setTotal(cursor.getDouble(cursor.getColumnIndexOrThrow("fldTotal")));
            orderDetails.setPayment(cursor.getString(cursor.getColumnIndexOrThrow("fldPayment")));
            orderDetails.setCreatedDate(cursor.getString(cursor.getColumnIndexOrThrow("fldCreatedDate")));
            orderDetails.setUpdatedDate(cursor.getString(cursor.getColumnIndexOrThrow("fldUpdatedDate")));
            orderDetails.setCompletedBy(cursor.getLong(cursor.getColumnIndexOrThrow("fldCompletedBy")));
            orderDetails.setCompletedDID(cursor.getLong(cursor.getColumnIndexOrThrow("fldCompletedDID")));
            orderDetails.setCreatedBy(cursor.getInt(cursor.getColumnIndexOrThrow("fldCreatedBy")));
            orderDetails.setCash(cursor.getDouble(cursor.getColumnIndexOrThrow("fldCash")));
            orderDetails.setCard(cursor.getDouble(cursor.getColumnIndexOrThrow("fldCard")));
            orderDetails.setCheque(cursor.getDouble(cursor.getColumnIndexOrThrow("fldCheque")));
            orderDetails.setCardType(cursor.getString(cursor.getColumnIndexOrThrow("fldCardType")));
            orderDetails.setTips(cursor.getDouble(cursor.getColumnIndexOrThrow("fldTips")));
            orderDetails.setTax1(cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax1")));
            orderDetails.setTax2(cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax2")));
            orderDetails.setTax3(cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax3")));
            orderDetails.setTax4(cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax4")));
            orderDetails.setGrossTax1(cursor.getDouble(cursor.getColumnIndexOrThrow("fldGrossTax1")));
            orderDetails.setGrossTax2(cursor.getDouble(cursor.getColumnIndexOrThrow("fldGrossTax2")));
            orderDetails.setGrossTax3(cursor.getDouble(cursor.getColumnIndexOrThrow("fldGrossTax3")));
            orderDetails.setGrossTax4(cursor.getDouble(cursor.getColumnIndexOrThrow("fldGrossTax4")));
            orderDetails.setDisplayReference(cursor.getInt(cursor.getColumnIndexOrThrow("fldDisplayReference")));
            orderDetails.setPointsEarned(cursor.getInt(cursor.getColumnIndexOrThrow("fldPointsEarned")));

            // Lines are found by orderID, not through cursor, so the caller must pass the _id of
            // the row cursor points at.
            String criteria = "fldOrderID=" + orderID;
            ContentResolver cr = context.getContentResolver();
            Uri line_uri = PosandroBase.Line.CONTENT_URI;
            Cursor cursorLines = cr.query(line_uri, null, criteria, null, null);
            List<Line> lineList = new ArrayList<Line>();
            if (cursorLines != null && cursorLines.moveToFirst()) {
                // No sort order is requested, so the list follows whatever order the provider
                // returns rows in.
                while (!cursorLines.isAfterLast()) {
                    Line line = new Line();
                    line.itemID = cursorLines.getInt(cursorLines.getColumnIndexOrThrow("fldItemID"));
                    line.item = cursorLines.getString(cursorLines.getColumnIndexOrThrow("fldItem"));
                    line.qty = cursorLines.getInt(cursorLines.getColumnIndexOrThrow("fldQty"));
                    line.extras = cursorLines.getString(cursorLines.getColumnIndexOrThrow("fldExtras"));
                    line.extraTotal = cursorLines.getDouble(cursorLines.getColumnIndexOrThrow("fldExtraTotal"));
                    line.extInfo = cursorLines.getString(cursorLines.getColumnIndexOrThrow("fldExtInfo"));
                    line.discountValue = cursorLines.getDouble(cursorLines.getColumnIndexOrThrow("fldDiscountValue"));
                    line.taxValue = cursorLines.getString(cursorLines.getColumnIndexOrThrow("fldTaxValue"));
                    line.unitPrice = cursorLines.getDouble(cursorLines.getColumnIndexOrThrow("fldUnitPrice"));
                    line.lineTotal = cursorLines.getDouble(cursorLines.getColumnIndexOrThrow("fldLineTotal"));
                    line.sortOrder = cursorLines.getInt(cursorLines.getColumnIndexOrThrow("fldSortOrder"));
                    line.group = cursorLines.getString(cursorLines.getColumnIndexOrThrow("fldGroup"));
                    line.printers = cursorLines.getString(cursorLines.getColumnIndexOrThrow("fldPrinters"));
                    line.linesPrinted = cursorLines.getInt(cursorLines.getColumnIndexOrThrow("fldLinePrinted"));
                    line.seperator = cursorLines.getInt(cursorLines.getColumnIndexOrThrow("fldSeperator"));
                    line.forcedModifier = cursorLines.getString(cursorLines.getColumnIndexOrThrow("fldForcedModifier"));
                    int cooked_value = cursorLines.getInt(cursorLines.getColumnIndexOrThrow("fldCooked"));
                    boolean isCooked;
                    // Any value other than 1 reads as not cooked, matching the 1 or 0 that
                    // getLineValues writes.
                    if (cooked_value == 1) {
                        isCooked = true;
                    } else {
                        isCooked = false;
                    }
                    line.cooked = isCooked;
                    line.billID = cursorLines.getLong(cursorLines.getColumnIndexOrThrow("fldBillID"));
                    line.discountable = cursorLines.getInt(cursorLines.getColumnIndexOrThrow("fldDiscountable"));
                    lineList.add(line);
                    cursorLines.moveToNext();
                }
            }
            if (cursorLines != null) {
                cursorLines.close();
            }
            // Set even when no lines were found, so a matched order always gets a list, possibly
            // empty.
            orderDetails.orderedLines = lineList;
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Finds the local row for order's did and ref, deletes its lines, then deletes the row by _id.
     */
    public void deleteOrderAndLines() {
        String criteria = "fldDID = " + order.getDid() + " AND fldRef = " + order.getRef();
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(PosandroBase.Order.CONTENT_URI, new String[]{"_id"}, criteria, null, null);
        long orderID = 0;
        if (cursor != null) {
            boolean moveToFirst = cursor.moveToFirst();
            if (moveToFirst) {
                orderID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                String lineCriteria = "fldOrderID=" + orderID;
                context.getContentResolver().delete(PosandroBase.Line.CONTENT_URI, lineCriteria, null);
            }
            cursor.close();
        }

        // With no matching row, orderID is still 0 here, so the delete targets _id 0.
        Uri ivUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, orderID);
        context.getContentResolver().delete(ivUri, null, null);
    }

    /**
     * Does nothing for orderID 0 or below; otherwise removes the lines first, then the order row.
     */
    private void deleteOrderLinesByID(long orderID) {
        if (orderID > 0) {
            String lineCriteria = "fldOrderID=" + orderID;
            context.getContentResolver().delete(PosandroBase.Line.CONTENT_URI, lineCriteria, null);
            Uri ivUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, orderID);
            context.getContentResolver().delete(ivUri, null, null);
        }
    }

    /**
     * Deletes each local open order (status 0) whose did and ref pair matches no child of
     * dataSnapshot, along with its lines. Orders at other statuses, and snapshot children with no
     * local row, are left alone. Every local order is checked against every child, so the work is
     * local orders times children.
     */
    public void compareOpenOrdersWithSnapshot(DataSnapshot dataSnapshot) {
        ContentResolver cr = context.getContentResolver();
        Uri ivUri = PosandroBase.Order.CONTENT_URI;
        Cursor ordersCursor = cr.query(ivUri, new String[]{"_id", "fldDID", "fldRef"}, "fldStatus = 0", null, null);

        List<Long> idsToDelete = new ArrayList<>();

        if (ordersCursor != null && ordersCursor.moveToFirst()) {
            while (!ordersCursor.isAfterLast()) {
                //get local SQL values
                long orderID = ordersCursor.getLong(ordersCursor.getColumnIndexOrThrow("_id"));
                long did = ordersCursor.getLong(ordersCursor.getColumnIndexOrThrow("fldDID"));
                long ref = ordersCursor.getLong(ordersCursor.getColumnIndexOrThrow("fldRef"));
                //get firebase values & check if local order exists
                boolean doesOrderExist = false;
                for (DataSnapshot orderDataSnapshot : dataSnapshot.getChildren()) {
                    Order order = orderDataSnapshot.getValue(Order.class);
                    // A match needs both did and ref equal; push ids are not compared.
                    if (order.getDid() == did && order.getRef() == ref) {
                        // The loop keeps going after a match, and the flag only ever goes from
                        // false to true.
                        doesOrderExist = true;
                    }
                }
                //open order doesnt exist in firebase, so delete it locally
                if (!doesOrderExist) {
                    // Ids are collected now and deleted only after the cursor is closed, not while
                    // iterating over it.
                    idsToDelete.add(orderID);
                }

                ordersCursor.moveToNext();
            }
        }
        if (ordersCursor != null) {
            ordersCursor.close();
        }

        for (Long id : idsToDelete) {
            deleteOrderLinesByID(id);
        }
    }
}
