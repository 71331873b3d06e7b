/*
 * Loads the pending online orders (rows with fldStatus 1) through the content resolver, oldest
 * first, and gives them to observers as LiveData. Each order gets its line items and a summed item
 * quantity from a second query. The list is built once, when getOnlineOrders is first called.
 * After that, setNewOrder and removeOrder edit that same list object and publish it again. Both
 * dereference onlineOrders, so getOnlineOrders must have been called before either one.
 */
package com.melterio.ui.online;

import android.app.Application;
import android.database.Cursor;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.melterio.data.PosandroBase;
import com.melterio.models.OnlineOrder;
import com.melterio.models.OnlineOrderLines;

import java.util.ArrayList;
import java.util.List;

public class PendingViewModel extends AndroidViewModel {
    /**
     * Null until the first getOnlineOrders call, which creates it and fills it in one step.
     */
    private MutableLiveData<List<OnlineOrder>> onlineOrders;
    private Application context;

    /**
     * Columns read from the order table. The address and transaction columns are always fetched,
     * but they are only copied into an order when its type or payment calls for them.
     */
    private String[] projections = {
            "_id",
            "fldID",
            "fldOrderType",
            "fldSlot",
            "fldPayment",
            "fldTotal",
            "fldName",
            "fldCreated",
            "fldBuilding",
            "fldAddress1",
            "fldAddress2",
            "fldPostcode",
            "fldDistance",
            "fldTxnID"
    };

    public PendingViewModel(Application context){
        super(context);
        this.context = context;
    }

    /**
     * Only the first call queries the provider. Later calls return the same LiveData without
     * reloading, so afterwards the data changes only through setNewOrder and removeOrder.
     */
    public LiveData<List<OnlineOrder>> getOnlineOrders(){
        if (onlineOrders == null) {
            onlineOrders = new MutableLiveData<>();
            loadOnlineOrders();
        }
        return onlineOrders;
    }

    /**
     * Runs both queries on the calling thread and ends with setValue, so the caller must be on the
     * main thread.
     */
    private void loadOnlineOrders(){

        // Sorting fldCreated ascending puts the oldest pending order first in the list.
        String whereClause = "fldStatus = 1";
        String sortOrder = "fldCreated ASC";

        Cursor cursor = context.getContentResolver().query(
                PosandroBase.OnlineOrder.CONTENT_URI,
                projections,
                whereClause,
                null,
                sortOrder
        );

        List<OnlineOrder> onlineOrderList = new ArrayList<>();

        // moveToFirst returns false on an empty result, so an empty list is published instead of
        // null.
        if(cursor != null && cursor.moveToFirst()){
            while (!cursor.isAfterLast()){
                OnlineOrder order = new OnlineOrder();
                long orderID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                order.setId(orderID);
                order.setOrderID(cursor.getLong(cursor.getColumnIndexOrThrow("fldID")));
                order.setOrderType(cursor.getString(cursor.getColumnIndexOrThrow("fldOrderType")));
                order.setTotal(cursor.getDouble(cursor.getColumnIndexOrThrow("fldTotal")));
                order.setName(cursor.getString(cursor.getColumnIndexOrThrow("fldName")));
                order.setSlot(cursor.getString(cursor.getColumnIndexOrThrow("fldSlot")));
                order.setPayment(cursor.getString(cursor.getColumnIndexOrThrow("fldPayment")));
                order.setCreated(cursor.getString(cursor.getColumnIndexOrThrow("fldCreated")));
                order.setDistance(cursor.getString(cursor.getColumnIndexOrThrow("fldDistance")));

                // Address fields and formattedAddress are set only for "Delivery" orders. Example:
                // building "12", address1 "High St", address2 "Town", postcode "AB1" gives "12
                // High St, Town, AB1".
                if(order.getOrderType().equals("Delivery")){
                    order.setBuilding(cursor.getString(cursor.getColumnIndexOrThrow("fldBuilding")));
                    order.setAddress1(cursor.getString(cursor.getColumnIndexOrThrow("fldAddress1")));
                    order.setAddress2(cursor.getString(cursor.getColumnIndexOrThrow("fldAddress2")));
                    order.setPostcode(cursor.getString(cursor.getColumnIndexOrThrow("fldPostcode")));
                    String address = order.getBuilding() + " "+ order.getAddress1() + ", " + order.getAddress2() + ", " + order.getPostcode();
                    order.setFormattedAddress(address);
                }

                // The transaction ID is copied only when the payment is "Card".
                if(order.getPayment().equals("Card")){
                    order.setTxtID(cursor.getString(cursor.getColumnIndexOrThrow("fldTxnID")));
                }

                // Lines are matched on the order's row _id, not on its fldID.
                String orderClause = "fldOrderID=" + orderID;
                Cursor localCursor = context.getContentResolver().query(PosandroBase.OnlineOrderLine.CONTENT_URI, null, orderClause, null, null);
                List<OnlineOrderLines> orderLines = new ArrayList<>();
                // qty is the sum of fldQty over the order's lines. For example, lines of 2 and 3
                // give 5, and an order with no lines keeps 0.
                int qty = 0;
                if(localCursor != null && localCursor.moveToFirst()){
                    while (!localCursor.isAfterLast()){
                        OnlineOrderLines lines = new OnlineOrderLines();
                        lines.setId(localCursor.getInt(localCursor.getColumnIndexOrThrow("_id")));
                        lines.setItem(localCursor.getString(localCursor.getColumnIndexOrThrow("fldItem")));
                        int orderQty = localCursor.getInt(localCursor.getColumnIndexOrThrow("fldQty"));
                        lines.setQty(orderQty);
                        lines.setTotal(localCursor.getDouble(localCursor.getColumnIndexOrThrow("fldTotal")));
                        qty += orderQty;
                        orderLines.add(lines);
                        localCursor.moveToNext();
                    }
                }
                // Each line cursor is closed inside the loop, so only one is open at a time.
                if(localCursor != null){
                    localCursor.close();
                }

                order.setQty(qty);
                order.setLines(orderLines);
                onlineOrderList.add(order);
                cursor.moveToNext();
            }
        }
        if(cursor != null){
            cursor.close();
        }
        onlineOrders.setValue(onlineOrderList);
    }

    /**
     * Appends to the list object held by the LiveData and sets it again so observers are notified.
     * If no value is held, null is set again.
     */
    public void setNewOrder(OnlineOrder order){
        List<OnlineOrder> onlineOrderList = onlineOrders.getValue();
        if (onlineOrderList != null) {
            onlineOrderList.add(order);
        }
        onlineOrders.setValue(onlineOrderList);
    }

    /**
     * Matches on getOrderID (fldID) and removes only the first match. Observers are notified only
     * when something was removed.
     */
    public void removeOrder(OnlineOrder order){
        List<OnlineOrder> onlineOrderList = onlineOrders.getValue();
        if(onlineOrderList != null) {
            for (int i = 0; i < onlineOrderList.size(); i++) {
                if(onlineOrderList.get(i).getOrderID() == order.getOrderID()){
                    onlineOrderList.remove(i);
                    onlineOrders.setValue(onlineOrderList);
                    break;
                }
            }
        }
    }
}
