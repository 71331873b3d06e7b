/*
 * Keeps each item's local fldQOH stock in step with order activity and with the server. Order code
 * calls checkDepleteAndUpdate, checkDepleteAndUpdateOnChange or adjustTrackedItems. Each one
 * rewrites an item's fldQOH, expands a pipe-separated composite list through
 * dealWithCompositeItems, and passes StockOperation records to updateStockOperation, which posts
 * them or falls back to StockUpdater rows. Separately, getTrackableItems and updateTrackedItems
 * pull server stock into the Item table, and responseTrackedItems then either adds the item to the
 * order or asks the user first when its stock changed.
 */
package com.melterio.ui.inventory;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.melterio.R;
import com.melterio.data.PosandroBase;
import com.melterio.models.CategoryItems;
import com.melterio.models.Item;
import com.melterio.models.StockOperation;
import com.melterio.service.ServiceAPI;
import com.melterio.ui.orders.NewOrder;
import com.melterio.utils.Shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StockHelper {


    private Context context;
    /**
     * These are a snapshot of default preferences taken in the constructor. did comes from the
     * "uid" key and, with accountID, identifies the caller on every service request. Preference
     * changes made later are not seen by an existing instance.
     */
    private int did,trackedItemsCount, accountID;
    private static final String TAG = StockHelper.class.getCanonicalName();
    public StockHelper(Context context) {
        this.context = context;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, and a zero trackedItemsCount makes getTrackableItems do
        // nothing.
        trackedItemsCount = sharedPreferences.getInt("trackedItemsCount",0);
        did = sharedPreferences.getInt("uid",0);
        accountID = sharedPreferences.getInt("accountid",0);

    }


    /**
     * To determine what tracked items can be sold
     * Requires a getTrackedItems call to the server
     * @param categoryID categoryID
     */
    public void getTrackableItems(long categoryID) {
        // Both the tracked-item count and connectivity gate the server round trip; when offline or
        // with no tracked items, local stock is left as it is.
        if (trackedItemsCount > 0 && Shared.isOnline(context)) {
            // categoryID is concatenated into the selection. Only whether a tracked item exists in
            // the category matters, so just _id is fetched.
            String where = "fldCategoryID" + "=" + categoryID +
                    " AND " + "fldTracked" + "=1";

            Cursor cursor = context.getContentResolver().query(PosandroBase.Item.CONTENT_URI,
                    new String[]{"_id"}, where,
                    null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0){
                    // Passing null refreshes the whole category: the request carries itemID 0 and
                    // no add-to-order decision follows.
                    updateTrackedItems(null,categoryID);
                }

                cursor.close();
            }

        }

    }


    /**
     * Method that is checking for tracked items sales
     * and updates the tracked items qoh accordingly.
     * @param c CategoryItems
     * @param categoryID  long categoryID
     */
    public void updateTrackedItems(final CategoryItems c, long categoryID){
        // The dialog is non-cancelable and has no auto-dismiss, so every exit path below (success
        // after the background write, error status, failure) must dismiss it explicitly.
        final MaterialDialog dialogProgress = new MaterialDialog.Builder(context)
                .content(R.string.msg_updated_items)
                .progress(true, 0)
                .cancelable(false)
                .autoDismiss(false).build();
        dialogProgress.show();
        long itemID = 0;
        if (c != null){
            // Only the first item of c is checked against the server, so c.items must be non-empty
            // whenever c is given.
            itemID = c.items.get(0).id;
        }
        Call<List<Item>> call = ServiceAPI.getServiceAPIClient(null)
                .getTrackedItems(accountID, did, itemID, categoryID);
        call.enqueue(new Callback<List<Item>>() {
            @Override
            public void onResponse(Call<List<Item>> call, Response<List<Item>> response) {
                Log.e(TAG, response.raw().networkResponse().toString());
                if (response.isSuccessful()){
                    final List<Item> data = response.body();
                    // The content resolver writes run off the main thread, while the dialog
                    // dismissal and the follow-up prompt run in onPostExecute on the main thread.
                    new AsyncTask<Void,Void,Void>(){
                        double latestStock = 0;
                        @Override
                        protected Void doInBackground(Void... params) {

                            for (Item item : data) {
                                ContentValues cv = new ContentValues();
                                // latestStock ends as the qoh of the last returned item, which is
                                // the checked item's stock when a single item is requested; an
                                // empty list leaves it at 0.
                                latestStock = item.qoh;
                                cv.put("fldQOH", item.qoh);
                                Uri singleUri = ContentUris.withAppendedId(PosandroBase.Item.CONTENT_ID_URI_BASE, item.id);
                                // Each returned item's fldQOH is overwritten by id with the server
                                // value.
                                context.getContentResolver().update(singleUri, cv, null, null);
                                Log.d(TAG,"--> " + singleUri.toString());
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            if (dialogProgress != null && dialogProgress.isShowing()){
                                dialogProgress.dismiss();
                            }

                            // Only a call made with CategoryItems continues to the add-to-order
                            // decision.
                            if (c != null){
                                responseTrackedItems(latestStock,c);
                            }

                        }
                    }.execute(null,null,null);


                }else{
                    dialogProgress.dismiss();
                    // Shows the HTTP code and message; no local stock is changed on this path.
                    Shared.MsgDialog(context, response.code()+" "+response.raw().message(),
                            context.getResources().getString(R.string.app_not));
                }
            }

            @Override
            public void onFailure(Call<List<Item>> call, Throwable t) {
                dialogProgress.dismiss();
                Shared.MsgDialog(context, t.toString(),
                        context.getResources().getString(R.string.app_not));
            }
        });
    }


    /**
     * addItemToOrder needs to be invoked,if the item stock on the server is the same as on the
     * device local database else prompt the user before adding.
     * @param latestStock latest item stock level
     * @param categoryItems CategoryItems c
     */
    public void responseTrackedItems(double latestStock, final CategoryItems categoryItems){

        if (categoryItems != null){
            // Only the first item is considered, matching updateTrackedItems. context must be a
            // NewOrder or the casts below throw ClassCastException.
            final Item item = categoryItems.items.get(0);
            Log.e(TAG, "responseTrackedItems: stock = " + item.qoh + ", latest stock = " + latestStock);
            // This is an exact double comparison. Example: local qoh 5 and server 5 adds the item
            // at once; server 3 shows the prompt instead.
            if (item.qoh == latestStock){
                ((NewOrder) context).addItemToOrder(categoryItems,false);
            }else {
                new MaterialDialog.Builder(context)
                        .iconRes(android.R.drawable.ic_dialog_info)
                        .title(context.getResources().getString(R.string.app_not))
                        .content(String.format(context.getResources().getString(R.string.msg_stock_value_change),
                                item.item,item.qoh,latestStock))
                        .positiveText(context.getResources().getString(R.string.yes))
                        .negativeText(context.getResources().getString(R.string.no))

                        .theme(Theme.DARK)
                        .callback(new MaterialDialog.ButtonCallback() {

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Replaces the in-memory stock with the server value before
                                // adding, so the order sees the current level; the Item row was
                                // already written in updateTrackedItems.
                                item.qoh = latestStock;
                                ((NewOrder) context).addItemToOrder(categoryItems,false);
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                // Declining leaves the item off the order.
                                super.onNegative(dialog);
                            }
                        })
                        .show();
            }

        }


    }

    /**
     * This method is checking whether a tracking item needs to be
     * depleted or accumulated.
     * And also checking whether a tracked item has a composite items.
     * @param itemID selected item id
     * @param qty  passed in order line quantity
     * @param deplete 1 to deplete and 0 to accumulate
     * @param comp  pipe separated string of composite skus
     */
    public void checkDepleteAndUpdate(long itemID, double qty, int deplete, String comp) {
        // fldTracked, qoh and composite get real values only from the branch taken. q is the
        // quantity recorded in the stock operation and passed on to composite handling.
        int fldTracked = 0;
        double qoh = 0;
        double q = qty;
        String composite = comp;
        // In deplete mode the row is not read. The passed qty is taken as the current level,
        // reduced by one and written as fldQOH, the item is treated as tracked, and the operation
        // quantity is 1. Example: qty 5 stores fldQOH 4 and logs a depletion of 1.
        if (deplete == 1) {
            qty -= 1;//reduce stock
            fldTracked = 1;
            qoh = qty;
            q = 1;
        } else {
            // Accumulate mode reads the stored row, so the tracking flag, composite list and
            // current stock all come from the database.
            Cursor c = context.getContentResolver().query(PosandroBase.Item.CONTENT_URI,
                    new String[]{"_id", "fldQOH","fldComposite",
                            "fldTracked" }, "_id" + "=" + itemID,
                    null, null);

            if (c != null) {

                // If no row matches, qoh stays 0, fldTracked stays 0 and composite keeps the
                // passed value.
                if (c.moveToFirst()) {
                    fldTracked = (c.getInt(c.getColumnIndexOrThrow("fldTracked")) == 1)? 1 : 0;
                    composite = (c.getString(c.getColumnIndexOrThrow("fldComposite")) == null)
                            ? "" : c.getString(c.getColumnIndexOrThrow("fldComposite"));

                    qty = c.getDouble(
                            c.getColumnIndexOrThrow("fldQOH"));
                    // Example: stored stock 7 with qty 2 gives fldQOH 9 and an accumulation of 2.
                    qty = qty + q;//increase stock
                    qoh = qty;
                }
                c.close();
            }
        }

        ContentValues values = new ContentValues();
        values.put("fldQOH", qoh);
        Uri singleUri = ContentUris.withAppendedId(PosandroBase.Item.CONTENT_ID_URI_BASE,
                itemID);
        // The update count gates the operation log, so an id with no row produces no operation.
        int numRowsUpdated = context.getContentResolver().update(singleUri, values, null, null);
        // Only tracked items produce an operation here. Composite components are still handled
        // afterwards whether or not the parent is tracked, and composite must be non-null at that
        // point.
        if (numRowsUpdated > 0 && fldTracked == 1){//track stock operations
            List<StockOperation> stockOperations = new ArrayList<>();
            StockOperation stockOperation = new StockOperation();
            stockOperation.setItemID(itemID);
            stockOperation.setQty(q);
            stockOperation.setDeplete(deplete);

            stockOperations.add(stockOperation);
            updateStockOperation(stockOperations);
        }
        //check for composite items
        dealWithCompositeItems(q, deplete, composite);
    }


    /**
     * If an item is composite,log stock operations
     * @param itemQty item quantity
     * @param deplete 1 for depleting items and 0 for accumulating
     * @param composite pipe separated string with skus and their quantities (SKU:QTY)
     */
    public void dealWithCompositeItems(double itemQty, int deplete, String composite){
        // An empty string means the item is not composite. Otherwise the list has the form
        // id:qty|id:qty, where each id is an Item _id.
        if (!composite.isEmpty()){
            // The pipe is escaped because split takes a regex. A segment lacking ':' or with
            // non-numeric parts throws before any row is written, since all writes happen after
            // this loop.
            String[] items = composite.split("\\|");
            // Maps component id to new stock. A repeated id keeps only its last computed value,
            // and both values are computed from the same stored stock because nothing is written
            // during the loop; each repeat still adds its own operation.
            Map<Long, Double> compositeSKUS = new HashMap<>();
            List<StockOperation> stockOperations = new ArrayList<>();
            for (String s: items){
                String[] data = s.split(":");
                /*
                 *data[0] -> SKU
                 *data[1] -> QTY
                 **/
                long skuID = Long.valueOf(data[0]);
                double skuQTY = Double.valueOf(data[1]);

                //check if the item is tracked or not

                String where = "_id" + "=" + skuID +
                        " AND " + "fldTracked" + "=1";

                // Untracked or unknown components return no row and are skipped entirely.
                Cursor cursor = context.getContentResolver().query(PosandroBase.Item.CONTENT_URI,
                        new String[]{"_id", "fldQOH"},
                        where,
                        null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()){
                        long item_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        double qty = cursor.getDouble(
                                cursor.getColumnIndexOrThrow("fldQOH"));

                        if (deplete == 1) {//deplete
                            // A component moves by its per-unit quantity times the parent
                            // quantity. Example: "12:2" with itemQty 3 and stored stock 10 gives 4
                            // when depleting, 16 when accumulating, and an operation quantity of
                            // 6.
                            qty = (qty - (skuQTY * itemQty));
                        }else {
                            qty = (qty + (skuQTY * itemQty));
                        }

                        //we have tracked item

                        compositeSKUS.put(item_id,qty);

                        StockOperation stockOperation = new StockOperation();
                        stockOperation.setItemID(item_id);
                        stockOperation.setQty((skuQTY * itemQty));
                        stockOperation.setDeplete(deplete);
                        stockOperations.add(stockOperation);
                    }

                    cursor.close();
                }

            }


            // Component rows are written, and their operations sent as one batch, only when at
            // least one tracked component was found.
            if (compositeSKUS.size() > 0){
                ContentValues contentValues;
                //update composite skus quantity
                for (Map.Entry<Long,Double> entry : compositeSKUS.entrySet()) {
                    contentValues = new ContentValues();
                    contentValues.put("fldQOH",entry.getValue());

                    //update item
                    Uri singleUri = ContentUris.withAppendedId(PosandroBase.Item.CONTENT_ID_URI_BASE,
                            entry.getKey());
                    context.getContentResolver().update(singleUri, contentValues, null, null);
                }

                //update stock operations
                updateStockOperation(stockOperations);
            }

        }
    }


    /**
     * Method to deplete or accumulate stock based on
     * newQty and oldQty.
     * @param itemID item id
     * @param oldQty old quantity
     * @param newQty new quantity
     */
    public void checkDepleteAndUpdateOnChange(long itemID, int oldQty, int newQty) {
        // Adjusts stock by the difference between an order line's old and new quantities.
        String where = "_id" + "=" + itemID;

        Cursor c = context.getContentResolver().query(PosandroBase.Item.CONTENT_URI,
                new String[]{"_id", "fldQOH",
                        "fldTracked","fldComposite"},
                where, null, null);

        if (c != null) {

            if (c.moveToFirst()) {

                int trackedItem = c.getInt(c.getColumnIndexOrThrow("fldTracked"));
                boolean tracked = trackedItem == 1;
                String composite = (c.getString(c.getColumnIndexOrThrow("fldComposite")) == null)
                        ? "" : c.getString(c.getColumnIndexOrThrow("fldComposite"));

                int deplete = 0;
                double oldQoh = c.getDouble(c.getColumnIndexOrThrow("fldQOH"));
                double qoh = oldQoh;
                // Only the size of the difference is kept; its direction goes into deplete.
                // Example: oldQty 2 and newQty 5 give q 3, stock 10 becomes 7 with deplete 1;
                // oldQty 5 and newQty 2 give 13 with deplete 0.
                double q = (Math.abs(newQty - oldQty));
                //check now if reduced or increased
                if (newQty > oldQty) {//depleted
                    qoh = (qoh - q);
                    deplete = 1;
                } else {
                    qoh = (qoh + q);
                }

                //if we have a change in qty and is tracked item
                if (qoh != oldQoh && tracked) {
                    // Reached only for a tracked item with a nonzero difference; equal quantities
                    // give q 0 and leave the row untouched.
                    ContentValues values = new ContentValues();
                    values.put("fldQOH", qoh);
                    Uri singleUri = ContentUris.withAppendedId(PosandroBase.Item.CONTENT_ID_URI_BASE,
                            itemID);
                    int numRowsUpdated = context.getContentResolver().update(singleUri, values, null, null);

                    if (numRowsUpdated > 0) {
                        //update stock operation
                        List<StockOperation> stockOperations = new ArrayList<>();
                        StockOperation stockOperation = new StockOperation();
                        stockOperation.setItemID(itemID);
                        stockOperation.setQty(q);
                        stockOperation.setDeplete(deplete);
                        stockOperations.add(stockOperation);
                        updateStockOperation(stockOperations);
                    }

                }

                //are we having a composite item,collect the quantities and save to stock operation
                dealWithCompositeItems(q,deplete,composite);

            }

            // Closed after the composite handling, which opens its own cursors.
            c.close();
        }
    }


    /**
     *If a customer does not produce an order,then we need to adjust the stock accordingly.
     * @param id order id
     */
    public void adjustTrackedItems(long id) {
        // Puts an order's quantities back: each line's quantity is added to its item's stock,
        // always recorded as an accumulation.
        String where = "fldOrderID" + "=" + id;
        Cursor cursorLine = context.getContentResolver().query(PosandroBase.Line.CONTENT_URI,
                new String[]{"fldItemID","fldQty"}, where, null, null);
        if (cursorLine != null) {
            // On a fresh cursor, moveToNext moves to the first row, so an order with no lines does
            // nothing.
            if (cursorLine.moveToNext()) {
                List<StockOperation> stockOperations = new ArrayList<>();
                while (!cursorLine.isAfterLast()) {

                    // Positions follow the projection: column 0 is fldItemID and column 1 is
                    // fldQty, read as an int.
                    long itemID = cursorLine.getLong(0);
                    int qty = cursorLine.getInt(1);

                    //check if the order line item is tracked
                    String where2 = "_id" + "=" + itemID;

                    Cursor cursorItem = context.getContentResolver().query(PosandroBase.Item.CONTENT_URI,
                            new String[]{"_id", "fldQOH",
                                    "fldTracked","fldComposite"},
                            where2, null, null);

                    if (cursorItem != null) {

                        if (cursorItem.moveToFirst()) {

                            int items_ord = cursorItem.getInt(cursorItem.getColumnIndexOrThrow("fldTracked"));
                            boolean tracked = items_ord == 1;
                            String composite = (cursorItem.getString(cursorItem.getColumnIndexOrThrow("fldComposite")) == null)
                                    ? "" : cursorItem.getString(cursorItem.getColumnIndexOrThrow("fldComposite"));


                            // Only tracked lines change the item row; composite components are
                            // processed below in either case.
                            if (tracked) {
                                // Column 1 is fldQOH read as an int, so a fractional stock is
                                // truncated before adding. Example: stored 4.5 plus line qty 2 is
                                // written as 6.
                                int qoh = cursorItem.getInt(1);
                                qoh = (qoh + qty);
                                ContentValues values = new ContentValues();
                                values.put("fldQOH", qoh);
                                Uri singleUri = ContentUris.withAppendedId(PosandroBase.Item.CONTENT_ID_URI_BASE,
                                        itemID);
                                int numRowsUpdated = context.getContentResolver().update(singleUri, values, null, null);
                                if (numRowsUpdated > 0) {
                                    StockOperation stockOperation = new StockOperation();
                                    stockOperation.setItemID(itemID);
                                    stockOperation.setQty(qty);
                                    stockOperation.setDeplete(0);
                                    stockOperations.add(stockOperation);
                                }
                            }

                            //are we having a composite item,collect the quantities and save to stock operation
                            dealWithCompositeItems(qty,0,composite);
                        }


                        cursorItem.close();
                    }

                    cursorLine.moveToNext();
                }

                // Item operations for the whole order go out in one batch, while component
                // operations were already sent per line by dealWithCompositeItems.
                if (stockOperations.size() > 0)
                    updateStockOperation(stockOperations);
            }
            cursorLine.close();
        }
    }


    /**
     * Sends stock operations to the web api when online,
     * otherwise stores them locally.
     * @param stockOperations List of stock operations.
     */
    public void updateStockOperation(final List<StockOperation> stockOperations){
        // The online check happens at call time. Operations sent online are stored locally only
        // when the request fails or the server returns an error status.
        if (Shared.isOnline(context)){
            // accountID and did identify the caller as in updateTrackedItems. The returned list of
            // ids is not used.
            Call<List<Long>> call = ServiceAPI.getServiceAPIClient(null).
                    updateStockOperations(accountID, did, stockOperations);
            call.enqueue(new Callback<List<Long>>() {
                @Override
                public void onResponse(Call<List<Long>> call, Response<List<Long>> response) {
                    Log.e(TAG, response.raw().networkResponse().toString());
                    if (!response.isSuccessful()){
                        Log.e(TAG, response.code()+" " + response.raw().message());
                        saveStockOperationsLocally(stockOperations);
                    }
                }

                @Override
                public void onFailure(Call<List<Long>> call, Throwable t) {
                    Log.e(TAG, t.toString());
                    saveStockOperationsLocally(stockOperations);
                }
            });

        }else{
            saveStockOperationsLocally(stockOperations);
        }
    }

    /**
     * Inserts one StockUpdater row per operation, holding item id, quantity and deplete flag.
     * updateStockOperation uses it when offline and after a rejected or failed request.
     */
    private void saveStockOperationsLocally(List<StockOperation> stockOperations){
        // Each operation gets its own row stamped with the current time formatted by
        // Shared.fmt.
        for (StockOperation stockOperation : stockOperations){
            ContentValues contentValues = new ContentValues();
            contentValues.put("fldItemID",stockOperation.getItemID());
            contentValues.put("fldQty",stockOperation.getQty());
            contentValues.put("fldDeplete",stockOperation.getDeplete());
            contentValues.put("fldDateTime", Shared.fmt.print(new DateTime()));

            //save locally
            context.getContentResolver().insert(PosandroBase.StockUpdater.CONTENT_URI,contentValues);

        }
    }



}
