/*
 * Runs one background thread that, about every 20 seconds while the device is online, reads unsent
 * rows from local content-provider tables and uploads them to a remote API through asynchronous
 * Retrofit calls. onCreate caches account settings from the default SharedPreferences,
 * onStartCommand starts the worker unless the lite flag is set, and onDestroy interrupts it. Each
 * pass runs eight sync steps in a fixed order, and each step's query caps the number of rows it
 * selects. For the steps whose callbacks are written here, a row leaves the pending set only when
 * a successful response names it, by setting fldSent=1 or deleting the row, so anything not
 * acknowledged is selected again on a later pass.
 */
package com.melterio.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.melterio.data.PosandroBase;
import com.melterio.events.CustomerSyncEvent;
import com.melterio.models.AuditLog;
import com.melterio.models.ClockIn;
import com.melterio.models.Line;
import com.melterio.models.Order;
import com.melterio.models.Return;
import com.melterio.models.ReturnSync;
import com.melterio.models.StockOperation;
import com.melterio.models.Stocktake;
import com.melterio.models.StocktakeSync;
import com.melterio.utils.MultiSyncEmployee;
import com.melterio.utils.Shared;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Started, unbound service that owns a single OrderUpdater. The settings the worker thread reads
 * are held in fields loaded once at creation.
 */
public class OrderService extends Service {
    /**
     * Built in onCreate and set to null in onDestroy. onStartCommand and onDestroy are
     * synchronized, so their checks of isRunning and their calls to start or interrupt cannot
     * interleave.
     */
    private OrderUpdater updater;

    /**
     * Values are read once in onCreate, so a later preference change is not seen until the service
     * is recreated. stockUpdaterSync is the exception because it reads "uid" again on each pass.
     */
    private SharedPreferences preferences;
    private int accountID;
    /**
     * Copied from the "uid" preference, defaulting to 0. It is sent with stocktake, return and
     * audit-log uploads.
     */
    private int did;
    private String email;
    private String timezone;
    private boolean liteVersion;
    private boolean automaticStocktakeEmail;
    /**
     * A pipe-separated list of addresses. stocktakeSync and returnsSync split it only when
     * automaticStocktakeEmail is true.
     */
    private String replenishEmails;

    /**
     * Column list for the customer query in customerSync. Every column read there with
     * getColumnIndexOrThrow must appear here, otherwise that call throws IllegalArgumentException.
     */
    private static final String[] projections = new String[]{
            "_id",
            "fldMySqlID",
            "fldName",
            "fldEmail",
            "fldContact",
            "fldAddress1",
            "fldAddress2",
            "fldAddress3",
            "fldAddress4",
            "fldAddress5",
            "fldPostcode",
            "fldOther",
            "fldNotes",
    };

    /**
     * Only prepares the worker and settings; the thread is started by onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // A Thread object can be started only once, so each service instance gets exactly one
        // worker.
        updater = new OrderUpdater();
        Log.e("OrderService", "Service Created");

        // Keys that are missing fall back to 0, an empty string or false, and those defaults then
        // go out in API calls unchanged.
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        accountID = preferences.getInt("accountid", 0);
        did = preferences.getInt("uid", 0);
        email = preferences.getString("email", "");
        timezone = preferences.getString("timezone", "");
        liteVersion = preferences.getBoolean("liteVersion", false);
        automaticStocktakeEmail = preferences.getBoolean("automatic_stocktake_email", false);
        replenishEmails = preferences.getString("preDefinedReplenishEmails", "");
    }

    /**
     * Runs on every startService call. isRunning is set before start() so that a second call
     * arriving before run() begins does not call start() again, which would throw
     * IllegalThreadStateException.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);

        if (!updater.isRunning) {
            // In lite mode no worker runs, yet START_STICKY is still returned, so the service
            // itself stays registered.
            if (!liteVersion) {
                updater.isRunning = true;
                updater.start();
            }
        }
        // START_STICKY lets the system recreate the service after killing it; it then calls
        // onStartCommand again, possibly with a null intent, which is only logged here.
        return Service.START_STICKY;
    }

    /**
     * Stops the worker by interrupting it rather than by clearing its flag directly.
     */
    @Override
    public synchronized void onDestroy() {
        super.onDestroy();

        // If the interrupt lands while the thread is sleeping, sleep throws at once. If it lands
        // during sync work, the interrupt flag stays set and the next Thread.sleep throws
        // immediately. Either way run() clears isRunning and exits its loop.
        if (updater.isRunning) {
            updater.interrupt();
        }
        // Drops the service's reference only; the thread ends on its own through the interrupt
        // handling in run().
        updater = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't use binding, so we don't return anything
        return null;
    }

    /**
     * Inner rather than static, so it can use the service's content resolver, context and cached
     * settings. Upload callbacks also write through that same resolver.
     */
    class OrderUpdater extends Thread {
        /**
         * Loop flag. onStartCommand sets it true before start(), run() sets it again, and only an
         * interrupted sleep clears it.
         */
        private boolean isRunning = false;

        @Override
        public void run() {
            isRunning = true;

            // One pass per iteration. The sync methods only enqueue network calls, so responses
            // can arrive during the sleep or after the next pass has begun. A row still
            // unacknowledged by then is selected and uploaded again.
            while (isRunning) {
                Log.e("OrderService", "OrderUpdater Thread running....");
                // When the online check fails, the whole pass is skipped and only the 20000 ms
                // sleep runs.
                if (Shared.isOnline(getApplicationContext())) {
                    orderSynchronisation();
                    customerSync();
                    orderDeleteSync();

                    clockedSync();
                    stocktakeSync();
                    returnsSync();

                    stockUpdaterSync();
                    auditLogsSync();
                }

                try {
                    // The 20000 ms pause sets the polling interval. It is also where an interrupt
                    // from onDestroy ends the loop.
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    isRunning = false;
                }
            }
        }

        /**
         * Uploads up to 5 completed, unsent orders in one batch. The oldest fldUpdatedDate goes
         * first. "LIMIT 5" rides on the sort-order string because ContentResolver.query has no
         * limit argument, so this relies on the provider appending that string to its SQL. The
         * unary plus before fldStatus is a no-op in SQLite, so the filter reads fldSent=0 AND
         * fldStatus=1.
         */
        private void orderSynchronisation() {
            Cursor cursor = getContentResolver().query(PosandroBase.Order.CONTENT_URI,
                    null,
                    "fldSent=0 AND + fldStatus=1",
                    null,
                    "fldUpdatedDate LIMIT 5"
            );

            if (cursor != null) {
                Log.e("OrderService", "---multiple order_sync count: " + cursor.getCount());
                if (cursor.moveToFirst()) {
                    List<Order> orders = new ArrayList<>();
                    Order order;
                    while (!cursor.isAfterLast()) {
                        order = new Order();

                        // The local _id travels as the liteID. The callback treats each long the
                        // server returns as one of these local ids and passes it to completeOrder.
                        long orderID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        order.setLiteID(orderID);
                        order.setOrderInfo(cursor.getString(cursor.getColumnIndexOrThrow("fldOrderInfo")));
                        order.setPeople(cursor.getInt(cursor.getColumnIndexOrThrow("fldPeople")));
                        order.setCustomerID(cursor.getInt(cursor.getColumnIndexOrThrow("fldCustomerID")));
                        order.setDiscountID(cursor.getInt(cursor.getColumnIndexOrThrow("fldDiscountID")));
                        order.setItems(cursor.getInt(cursor.getColumnIndexOrThrow("fldItems")));
                        order.setLines(cursor.getInt(cursor.getColumnIndexOrThrow("fldLines")));
                        order.setDiscountPercentage(cursor.getDouble(cursor.getColumnIndexOrThrow("fldDiscountPercentage")));
                        order.setDiscountValue(cursor.getDouble(cursor.getColumnIndexOrThrow("fldDiscountValue")));
                        order.setTax(cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax")));
                        order.setSubTotal(cursor.getDouble(cursor.getColumnIndexOrThrow("fldSubTotal")));
                        order.setTotal(cursor.getDouble(cursor.getColumnIndexOrThrow("fldTotal")));
                        order.setPayment(cursor.getString(cursor.getColumnIndexOrThrow("fldPayment")));
                        order.setCreatedDate(cursor.getString(cursor.getColumnIndexOrThrow("fldCreatedDate")));
                        order.setUpdatedDate(cursor.getString(cursor.getColumnIndexOrThrow("fldUpdatedDate")));
                        order.setCompletedBy(cursor.getLong(cursor.getColumnIndexOrThrow("fldCompletedBy")));
                        order.setRef(cursor.getLong(cursor.getColumnIndexOrThrow("fldRef")));
                        order.setDid(cursor.getLong(cursor.getColumnIndexOrThrow("fldDID")));
                        order.setCompletedDID(cursor.getLong(cursor.getColumnIndexOrThrow("fldCompletedDID")));
                        order.setCreatedBy(cursor.getInt(cursor.getColumnIndexOrThrow("fldCreatedBy")));
                        order.setCash(cursor.getDouble(cursor.getColumnIndexOrThrow("fldCash")));
                        order.setCard(cursor.getDouble(cursor.getColumnIndexOrThrow("fldCard")));
                        order.setCheque(cursor.getDouble(cursor.getColumnIndexOrThrow("fldCheque")));
                        order.setCardType(cursor.getString(cursor.getColumnIndexOrThrow("fldCardType")));
                        order.setTips(cursor.getDouble(cursor.getColumnIndexOrThrow("fldTips")));
                        order.setTax1(cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax1")));
                        order.setTax2(cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax2")));
                        order.setTax3(cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax3")));
                        order.setTax4(cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax4")));

                        order.setGrossTax1(cursor.getDouble(cursor.getColumnIndexOrThrow("fldGrossTax1")));
                        order.setGrossTax2(cursor.getDouble(cursor.getColumnIndexOrThrow("fldGrossTax2")));
                        order.setGrossTax3(cursor.getDouble(cursor.getColumnIndexOrThrow("fldGrossTax3")));
                        order.setGrossTax4(cursor.getDouble(cursor.getColumnIndexOrThrow("fldGrossTax4")));

                        order.setDisplayReference(cursor.getInt(cursor.getColumnIndexOrThrow("fldDisplayReference")));
                        order.setPointsEarned(cursor.getInt(cursor.getColumnIndexOrThrow("fldPointsEarned")));

                        //Clone the lines
                        Line line;
                        List<Line> lines = new ArrayList<>();
                        // One extra query per order, so up to 5 per pass. It fetches the lines
                        // whose fldOrderID equals this order's _id.
                        Cursor lineCursor = getContentResolver().query(PosandroBase.Line.CONTENT_URI,
                                null,
                                "fldOrderID=" + orderID,
                                null,
                                null
                        );
                        if (lineCursor != null) {
                            if (lineCursor.moveToFirst()) {
                                while (!lineCursor.isAfterLast()) {
                                    line = new Line();
                                    line.setItemID(lineCursor.getInt(lineCursor.getColumnIndexOrThrow("fldItemID")));
                                    line.setItem(lineCursor.getString(lineCursor.getColumnIndexOrThrow("fldItem")));
                                    line.setQty(lineCursor.getInt(lineCursor.getColumnIndexOrThrow("fldQty")));
                                    line.setExtras(lineCursor.getString(lineCursor.getColumnIndexOrThrow("fldExtras")));
                                    line.setExtraTotal(lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("fldExtraTotal")));
                                    line.setExtInfo(lineCursor.getString(lineCursor.getColumnIndexOrThrow("fldExtInfo")));
                                    line.setDiscountValue(lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("fldDiscountValue")));
                                    line.setTaxValue(lineCursor.getString(lineCursor.getColumnIndexOrThrow("fldTaxValue")));
                                    line.setUnitPrice(lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("fldUnitPrice")));
                                    line.setLineTotal(lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("fldLineTotal")));
                                    line.setForcedModifier(lineCursor.getString(lineCursor.getColumnIndexOrThrow("fldForcedModifier")));
                                    line.setPoints(lineCursor.getInt(lineCursor.getColumnIndexOrThrow("fldPoints")));
                                    lines.add(line);

                                    lineCursor.moveToNext();
                                }
                            }
                            lineCursor.close();
                        }
                        // An order with no lines is sent with an empty list, not null.
                        order.setOrderedLines(lines);
                        orders.add(order);

                        cursor.moveToNext();
                    }
                    // All needed values have been copied into Order objects by now, so the cursor
                    // can be closed before the network call.
                    cursor.close();

                    ServiceAPI.getServiceAPIClient(null).orderSynchronisation(accountID, email, timezone, orders).enqueue(new Callback<List<Long>>() {
                        @Override
                        public void onResponse(Call<List<Long>> call, Response<List<Long>> response) {
                            Log.e("OrderService", response.raw().networkResponse().toString());
                            if (response.isSuccessful()) {
                                // Only the returned ids are marked sent. An order missing from the
                                // list keeps fldSent=0 and goes out again on a later pass.
                                for (long id : response.body()) {
                                    completeOrder(id);
                                }
                            } else {
                                Log.e("OrderService", response.code() + " " + response.raw().message());
                            }
                        }

                        @Override
                        public void onFailure(Call<List<Long>> call, Throwable t) {
                            Log.e("OrderService", t.toString());
                        }
                    });
                } else {
                    // The query matched nothing, so there is nothing to send; the cursor is just
                    // closed.
                    cursor.close();
                }
            }
        }

        /**
         * Setting fldSent=1 takes the order out of the fldSent=0 filter in orderSynchronisation.
         * If its fldStatus is 2, orderDeleteSync can later pick it up.
         */
        private void completeOrder(long id) {
            ContentValues values = new ContentValues();
            values.put("fldSent", 1);

            // Builds the row URI by appending the id to the base; for id 42 that is the base URI
            // followed by "/42".
            Uri orderMatchUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE,
                    id);

            getContentResolver().update(orderMatchUri, values, null, null);
        }

        /**
         * Stock-operation rows carry no sent flag: a row's existence means it is pending, and the
         * server's acknowledgement deletes it. Up to 50 rows are taken per pass, oldest
         * fldDateTime first, with the limit passed in the sort string as in orderSynchronisation.
         */
        private void stockUpdaterSync() {
            Cursor cursor = getContentResolver().query(PosandroBase.StockUpdater.CONTENT_URI,
                    null,
                    null,
                    null,
                    "fldDateTime LIMIT 50"
            );

            Log.e("OrderService", "---stockupdater count: " + cursor.getCount());
            if (cursor.moveToFirst()) {
                List<StockOperation> stockOperations = new ArrayList<>();
                StockOperation stockOperation;
                while (!cursor.isAfterLast()) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    long itemId = cursor.getLong(cursor.getColumnIndexOrThrow("fldItemID"));

                    // Quantity is read as a double here, while order lines read fldQty as an int.
                    double quantity = cursor.getDouble(cursor.getColumnIndexOrThrow("fldQty"));
                    int deplete = cursor.getInt(cursor.getColumnIndexOrThrow("fldDeplete"));

                    stockOperation = new StockOperation();
                    stockOperation.setLiteID(id);
                    stockOperation.setItemID(itemId);
                    stockOperation.setQty(quantity);
                    stockOperation.setDeplete(deplete);


                    stockOperations.add(stockOperation);
                    cursor.moveToNext();
                }

                // Reads the "uid" preference again on each call instead of using the cached did,
                // which holds the same key's value from creation time.
                ServiceAPI.getServiceAPIClient(null).updateStockOperations(
                        accountID,
                        preferences.getInt("uid", 0),
                        stockOperations
                ).enqueue(new Callback<List<Long>>() {
                    @Override
                    public void onResponse(Call<List<Long>> call, Response<List<Long>> response) {
                        Log.e("OrderService", response.raw().networkResponse().toString());
                        if (response.isSuccessful()) {
                            // Deletes each acknowledged row by its local id; rows not named in the
                            // response stay and are sent again.
                            for (long id : response.body()) {
                                Uri orderMatchUri = ContentUris.withAppendedId(PosandroBase.StockUpdater.CONTENT_ID_URI_BASE,
                                        id);

                                getContentResolver().delete(orderMatchUri, null,
                                        null);
                            }
                            // Notifies observers of the StockUpdater_Items URI, not the table just
                            // changed, so anything watching that URI reloads after the deletions.
                            getContentResolver().notifyChange(PosandroBase.StockUpdater_Items.CONTENT_URI, null);
                        } else {
                            Log.e("OrderService", response.code() + " " + response.raw().message());
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Long>> call, Throwable t) {
                        Log.e("OrderService", t.toString());
                    }
                });
            }
            // Closed only after the request is enqueued; the upload list was built from it
            // earlier.
            cursor.close();
        }

        /**
         * Uploads one stocktake header per pass: an unsent stock-control row with type 1 and
         * status 1, oldest fldUpdatedDate first. Its lines come from the Stocktake table and are
         * matched by fldStockControlID.
         */
        private void stocktakeSync() {
            StocktakeSync stocktakeSync;
            Cursor cursor = getContentResolver().query(PosandroBase.StockControl.CONTENT_URI, null,
                    "fldSent=0 AND fldStatus=1 AND fldType=1",
                    null,
                    "fldUpdatedDate LIMIT 1"
            );

            if (cursor != null) {
                Log.e("OrderService", "---stocktake_sync count: " + cursor.getCount());
                if (cursor.moveToFirst()) {
                    stocktakeSync = new StocktakeSync();
                    List<Stocktake> stocktakes = new ArrayList<>();
                    // Captured here so the callback can address this same header row once the
                    // server replies.
                    long stockID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                    // The header is tagged with the cached did and accountID rather than values
                    // from the row.
                    stocktakeSync.setFldDID(did);
                    stocktakeSync.setFldAccountID(accountID);
                    stocktakeSync.setFldName(cursor.getString(cursor.getColumnIndexOrThrow("fldName")));
                    stocktakeSync.setFldType(cursor.getInt(cursor.getColumnIndexOrThrow("fldType")));
                    stocktakeSync.setFldCreatedDate(cursor.getString(cursor.getColumnIndexOrThrow("fldCreatedDate")));
                    stocktakeSync.setFldUpdatedDate(cursor.getString(cursor.getColumnIndexOrThrow("fldUpdatedDate")));
                    stocktakeSync.setFldStatus(cursor.getInt(cursor.getColumnIndexOrThrow("fldType")));

                    // String.split takes a regular expression, and a bare "|" would match the
                    // empty string between every character. Escaped, "a@x|b@y" gives the two
                    // entries "a@x" and "b@y".
                    if (automaticStocktakeEmail) {
                        List<String> emails = new ArrayList<>();
                        String[] parts = replenishEmails.split("\\|"); // escape the pipe
                        for (String part : parts) {
                            emails.add(part);
                        }
                        stocktakeSync.setEmails(emails);
                    }

                    //Clone the stocktake lines
                    Stocktake stocktake;
                    Cursor lineCursor = getContentResolver().query(PosandroBase.Stocktake.CONTENT_URI,
                            null,
                            "fldStockControlID=" + stockID,
                            null,
                            null
                    );
                    // If the header has no lines, it is still sent, with an empty list.
                    if (lineCursor != null && lineCursor.moveToFirst()) {
                        while (!lineCursor.isAfterLast()) {
                            stocktake = new Stocktake();

                            stocktake.fldItemID = lineCursor.getLong(lineCursor.getColumnIndexOrThrow("fldItemID"));
                            stocktake.fldExpectedStock = lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("fldExpectedStock"));
                            stocktake.fldCounted = lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("fldCounted"));
                            stocktake.fldDifference = lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("fldDifference"));

                            stocktakes.add(stocktake);

                            lineCursor.moveToNext();
                        }
                    }
                    if (lineCursor != null) {
                        lineCursor.close();
                    }
                    stocktakeSync.setStocktakes(stocktakes);

                    // The body is typed as Object, so it is re-serialized with Gson and parsed as
                    // a JSONObject to read the server's id.
                    ServiceAPI.getServiceAPIClient(null).stocktakeSync(stocktakeSync).enqueue(new Callback<Object>() {
                        @Override
                        public void onResponse(Call<Object> call, Response<Object> response) {
                            Log.e("OrderService", response.raw().networkResponse().toString());
                            if (response.isSuccessful()) {
                                try {
                                    Gson gson = new Gson();
                                    JSONObject json = new JSONObject(gson.toJson(response.body()));

                                    // getLong throws JSONException when the key is missing or not
                                    // numeric. That is only printed, and the header stays unsent
                                    // for a later retry.
                                    long msSqlId = json.getLong("mysql_stock_id");

                                    // Only a positive server id marks the header sent. The id is
                                    // stored in fldMysqlID; zero or less leaves the row to be
                                    // selected again.
                                    if (msSqlId > 0) {
                                        ContentValues values = new ContentValues();
                                        values.put("fldMysqlID", msSqlId);
                                        values.put("fldSent", 1);

                                        Uri orderMatchUri = ContentUris.withAppendedId(PosandroBase.StockControl.CONTENT_ID_URI_BASE,
                                                stockID);

                                        getContentResolver().update(orderMatchUri, values, null, null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.e("OrderService", response.code() + " " + response.raw().message());
                            }
                        }

                        @Override
                        public void onFailure(Call<Object> call, Throwable t) {
                            Log.e("OrderService", t.toString());
                        }
                    });
                }
                cursor.close();
            }
        }

        /**
         * Works like stocktakeSync, but selects stock-control rows with fldType=4 and reads their
         * lines from the Return table. Here the status field is filled from fldStatus.
         */
        private void returnsSync() {
            ReturnSync returnSync;
            Cursor cursor = getContentResolver().query(PosandroBase.StockControl.CONTENT_URI,
                    null,
                    "fldSent=0 AND fldStatus=1 AND fldType=4",
                    null,
                    "fldUpdatedDate LIMIT 1"
            );
            Log.e("OrderService", "---return count: " + cursor.getCount());
            // At most one header is processed, because the query's sort string carries LIMIT 1.
            if (cursor.moveToFirst()) {
                returnSync = new ReturnSync();
                List<Return> returns = new ArrayList<>();
                long stockID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                returnSync.setFldName(cursor.getString(cursor.getColumnIndexOrThrow("fldName")));
                returnSync.setFldType(cursor.getInt(cursor.getColumnIndexOrThrow("fldType")));
                returnSync.setFldCreatedDate(cursor.getString(cursor.getColumnIndexOrThrow("fldCreatedDate")));
                returnSync.setFldUpdatedDate(cursor.getString(cursor.getColumnIndexOrThrow("fldUpdatedDate")));
                returnSync.setFldStatus(cursor.getInt(cursor.getColumnIndexOrThrow("fldStatus")));
                returnSync.setFldDID(did);
                returnSync.setFldAccountID(accountID);

                // Uses the same pipe split and the same flag as stocktakeSync, so both uploads
                // carry the same address list.
                if (automaticStocktakeEmail) {
                    List<String> emails = new ArrayList<>();
                    String[] parts = replenishEmails.split("\\|"); // escape the pipe
                    for (String part : parts) {
                        emails.add(part);
                    }
                    returnSync.setEmails(emails);
                }

                Return aReturn;
                // Lines are matched to the header by fldStockControlID, the header's local _id.
                Cursor lineCursor = getContentResolver().query(PosandroBase.Return.CONTENT_URI,
                        null,
                        "fldStockControlID=" + stockID,
                        null,
                        null
                );

                // Each line copies the item id, stock, quantity and return value as stored;
                // nothing is recalculated here.
                if (lineCursor != null && lineCursor.moveToFirst()) {
                    while (!lineCursor.isAfterLast()) {
                        aReturn = new Return();

                        aReturn.fldItemID = lineCursor.getLong(lineCursor.getColumnIndexOrThrow("fldItemID"));
                        aReturn.fldStock = lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("fldStock"));
                        aReturn.fldQty = lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("fldQty"));
                        aReturn.fldReturnValue = lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("fldReturnValue"));

                        returns.add(aReturn);

                        lineCursor.moveToNext();
                    }
                }
                if (lineCursor != null) {
                    lineCursor.close();
                }
                returnSync.setReturnSyncs(returns);

                // The response is handled as in stocktakeSync. A positive mysql_stock_id marks the
                // header sent and records the server id against stockID.
                ServiceAPI.getServiceAPIClient(null).returnSync(returnSync).enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        Log.e("OrderService", response.raw().networkResponse().toString());
                        if (response.isSuccessful()) {
                            try {
                                Gson gson = new Gson();
                                JSONObject json = new JSONObject(gson.toJson(response.body()));

                                long msSqlId = json.getLong("mysql_stock_id");

                                if (msSqlId > 0) {
                                    ContentValues values = new ContentValues();
                                    values.put("fldMysqlID", msSqlId);
                                    values.put("fldSent", 1);

                                    Uri orderMatchUri = ContentUris.withAppendedId(PosandroBase.StockControl.CONTENT_ID_URI_BASE,
                                            stockID);

                                    getContentResolver().update(orderMatchUri, values, null, null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.e("OrderService", response.code() + " " + response.raw().message());
                        }
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                        Log.e("OrderService", t.toString());
                    }
                });
            }
            cursor.close();
        }

        /**
         * Sends up to 3 unsent customers, oldest fldUpdated first. Unlike orders, each customer is
         * a separate API call. The stored fldMySqlID is sent along, and the id the server returns
         * is written back into that column.
         */
        private void customerSync() {
            Cursor cursor = getContentResolver().query(PosandroBase.Customer.CONTENT_URI,
                    projections,
                    "fldSent=0",
                    null,
                    "fldUpdated LIMIT 3"
            );

            if (cursor != null) {
                Log.e("OrderService", "---customer_sync count: " + cursor.getCount());
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // Declared inside the loop body, so each anonymous callback captures this
                        // iteration's local id, not the cursor.
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        long mySqlId = cursor.getLong(cursor.getColumnIndexOrThrow("fldMySqlID"));
                        final String name = cursor.getString(cursor.getColumnIndexOrThrow("fldName"));
                        final String address1 = cursor.getString(cursor.getColumnIndexOrThrow("fldAddress1"));
                        String address2 = cursor.getString(cursor.getColumnIndexOrThrow("fldAddress2"));
                        final String address3 = cursor.getString(cursor.getColumnIndexOrThrow("fldAddress3"));
                        final String address4 = cursor.getString(cursor.getColumnIndexOrThrow("fldAddress4"));
                        final String address5 = cursor.getString(cursor.getColumnIndexOrThrow("fldAddress5"));
                        final String e_mail_address = cursor.getString(cursor.getColumnIndexOrThrow("fldEmail"));
                        final String contact = cursor.getString(cursor.getColumnIndexOrThrow("fldContact"));
                        final String postcode = cursor.getString(cursor.getColumnIndexOrThrow("fldPostcode"));
                        final String other = cursor.getString(cursor.getColumnIndexOrThrow("fldOther"));
                        String notes = cursor.getString(cursor.getColumnIndexOrThrow("fldNotes"));

                        ServiceAPI.getServiceAPIClient(null).customerSync(
                                accountID,
                                mySqlId, name, e_mail_address, contact, address1,
                                address2, address3, address4, address5,
                                postcode, other, notes
                        ).enqueue(new Callback<Object>() {
                            @Override
                            public void onResponse(Call<Object> call, Response<Object> response) {
                                Log.e("OrderService", response.raw().networkResponse().toString());
                                if (response.isSuccessful()) {
                                    try {
                                        // Parses the body's string form as JSON to read "id". A
                                        // JSONException is printed, and the customer stays unsent.
                                        final JSONObject jsonObject = new JSONObject(response.body().toString());
                                        long mysqlCustomerId = jsonObject.getLong("id");

                                        // Only a positive server id counts as success. Otherwise
                                        // fldSent stays 0, and the customer is sent again on a
                                        // later pass.
                                        if (mysqlCustomerId > 0) {
                                            ContentValues values = new ContentValues();
                                            values.put("fldSent", 1);
                                            values.put("fldMySqlID", mysqlCustomerId);

                                            Uri orderMatchUri = ContentUris.withAppendedId(PosandroBase.Customer.CONTENT_ID_URI_BASE,
                                                    id);

                                            int count = getContentResolver().update(orderMatchUri, values, null, null);
                                            // The event is posted only when the update actually
                                            // changed a row. It carries the server id, so
                                            // subscribers learn the customer's remote id.
                                            if (count > 0) {
                                                //Notify activities
                                                EventBus.getDefault().post(new CustomerSyncEvent(mysqlCustomerId));
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Log.e("OrderService", response.code() + " " + response.raw().message());
                                }
                            }

                            @Override
                            public void onFailure(Call<Object> call, Throwable t) {
                                Log.e("OrderService", t.toString());
                            }
                        });

                        // The request has been enqueued with copies of this row's values, so the
                        // cursor can move on while the reply is pending.
                        cursor.moveToNext();
                    }
                }
                // Closing is safe once the loop ends, because every callback holds its own copied
                // values.
                cursor.close();
            }
        }

        /**
         * Reports deletions to the server: up to 50 orders that were already sent (fldSent=1) and
         * have fldStatus=2. Only _id, fldDID and fldRef are read, since the payload needs nothing
         * more.
         */
        private void orderDeleteSync() {
            String[] projection = new String[]{"_id", "fldDID", "fldRef"};

            Cursor cursor = getContentResolver().query(PosandroBase.Order.CONTENT_URI,
                    projection,
                    "fldSent=1 AND + fldStatus=2",
                    null,
                    "fldUpdatedDate LIMIT 50"
            );

            if (cursor != null) {
                Log.e("OrderService", "---order_delete_sync count: " + cursor.getCount());
                if (cursor.moveToFirst()) {
                    Order order;
                    List<Order> orders = new ArrayList<>();
                    while (!cursor.isAfterLast()) {
                        long orderID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        order = new Order();
                        order.setLiteID(orderID);
                        order.setRef(cursor.getLong(cursor.getColumnIndexOrThrow("fldRef")));
                        order.setDid(cursor.getLong(cursor.getColumnIndexOrThrow("fldDID")));
                        orders.add(order);

                        cursor.moveToNext();
                    }
                    cursor.close();

                    // The server replies with the local ids it processed. Each of those orders is
                    // then removed locally along with its lines.
                    ServiceAPI.getServiceAPIClient(null).orderDeleteSynchronisation(accountID, email, orders).enqueue(new Callback<List<Long>>() {
                        @Override
                        public void onResponse(Call<List<Long>> call, Response<List<Long>> response) {
                            Log.e("OrderService", response.raw().networkResponse().toString());
                            if (response.isSuccessful()) {
                                for (long id : response.body()) {
                                    int count;
                                    Uri orderMatchUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE,
                                            id);

                                    // Removes the order row by its local id; count tells whether a
                                    // row existed.
                                    count = getContentResolver().delete(orderMatchUri, null,
                                            null);

                                    // Lines are deleted only when the order row was actually
                                    // removed, so an unknown or repeated id leaves line data
                                    // untouched.
                                    if (count > 0) {
                                        getContentResolver().delete(PosandroBase.Line.CONTENT_URI, "fldOrderID=" + id,
                                                null);
                                    }
                                }
                            } else {
                                Log.e("OrderService", response.code() + " " + response.raw().message());
                            }
                        }

                        @Override
                        public void onFailure(Call<List<Long>> call, Throwable t) {
                            Log.e("OrderService", t.toString());
                        }
                    });
                } else {
                    cursor.close();
                }
            }
        }

        /**
         * Takes up to 5 unsent clock records in _id order and hands each to
         * MultiSyncEmployee.clockSyncToWS with the account id. No upload callback or fldSent
         * update appears in this method.
         */
        private void clockedSync() {
            String[] projection = new String[]{"_id", "fldUserID", "fldName",
                    "fldIn", "fldOut"
            };

            Cursor cursor = getContentResolver().query(PosandroBase.Clock.CONTENT_URI,
                    projection,
                    "fldSent=0",
                    null,
                    "_id LIMIT 5"
            );

            // The count is logged only when at least one row exists; an empty cursor falls through
            // to the close below.
            if (cursor != null && cursor.moveToFirst()) {
                ClockIn clockIn;
                Log.e("OrderService", "---clocked count: " + cursor.getCount());
                while (!cursor.isAfterLast()) {
                    clockIn = new ClockIn();

                    clockIn.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                    clockIn.setUid(cursor.getLong(cursor.getColumnIndexOrThrow("fldUserID")));
                    clockIn.setName(cursor.getString(cursor.getColumnIndexOrThrow("fldName")));
                    clockIn.setIn(cursor.getString(cursor.getColumnIndexOrThrow("fldIn")));
                    clockIn.setOut(cursor.getString(cursor.getColumnIndexOrThrow("fldOut")));

                    // A new MultiSyncEmployee is created for every record, using the service's
                    // base context.
                    new MultiSyncEmployee(getBaseContext()).clockSyncToWS(accountID, clockIn);

                    cursor.moveToNext();
                }
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        }

        /**
         * Uploads up to 5 unsent audit rows in _id order as one batch, along with accountID and
         * the cached did.
         */
        private void auditLogsSync() {
            String[] projection = new String[]{"_id", "fldName", "fldAction", "fldTimestamp",
                    "fldSentBy", "fldAmount"
            };

            Cursor cursor = getContentResolver().query(PosandroBase.Audit.CONTENT_URI,
                    projection,
                    "fldSent=0",
                    null,
                    "_id LIMIT 5"
            );

            if (cursor != null && cursor.moveToFirst()) {
                AuditLog auditLog;
                List<AuditLog> auditLogs = new ArrayList<>();
                Log.e("OrderService", "---audit count: " + cursor.getCount());
                while (!cursor.isAfterLast()) {
                    auditLog = new AuditLog();

                    auditLog.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                    auditLog.setTimestamp(cursor.getString(cursor.getColumnIndexOrThrow("fldTimestamp")));
                    auditLog.setName(cursor.getString(cursor.getColumnIndexOrThrow("fldName")));
                    auditLog.setAction(cursor.getString(cursor.getColumnIndexOrThrow("fldAction")));
                    // The fldSentBy column fills the log's reference field.
                    auditLog.setReference(cursor.getLong(cursor.getColumnIndexOrThrow("fldSentBy")));
                    auditLog.setAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("fldAmount")));

                    auditLogs.add(auditLog);

                    cursor.moveToNext();
                }

                cursor.close();

                // The cursor is already closed, so the request depends only on the copied AuditLog
                // list.
                ServiceAPI.getServiceAPIClient(null).auditLogs(accountID, did, auditLogs).enqueue(new Callback<List<Long>>() {
                    @Override
                    public void onResponse(Call<List<Long>> call, Response<List<Long>> response) {
                        Log.e("OrderService", response.raw().networkResponse().toString());
                        if (response.isSuccessful()) {
                            // Each returned id is a local audit _id and gets fldSent=1. Rows not
                            // listed stay unsent and are sent again on a later pass.
                            for (long id : response.body()) {
                                ContentValues values = new ContentValues();
                                values.put("fldSent", 1);

                                Uri auditMatchUri = ContentUris.withAppendedId(PosandroBase.Audit.CONTENT_ID_URI_BASE,
                                        id);

                                getContentResolver().update(auditMatchUri, values,
                                        null, null);
                            }
                        } else {
                            Log.e("OrderService", response.code() + " " + response.raw().message());
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Long>> call, Throwable t) {
                        Log.e("OrderService", t.toString());
                    }
                });
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }
}
