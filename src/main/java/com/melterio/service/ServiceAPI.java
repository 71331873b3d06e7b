/*
 * Builds Retrofit clients for the backend and declares the HTTP endpoints the app calls.
 * getServiceAPIClient falls back to a fixed base URL when given null and passes the result through
 * AppConfig.backendUrl. It then builds a client that converts request bodies and responses with
 * Gson. Callers receive a ServiceInterface and execute the returned Call objects themselves. A new
 * Retrofit instance is built on every call, with nothing cached between calls.
 */
package com.melterio.service;

import com.melterio.models.AuditLog;
import com.melterio.models.Backup;
import com.melterio.models.Customer;
import com.melterio.models.InventoryItems;
import com.melterio.models.Item;
import com.melterio.models.ManualSync;
import com.melterio.models.Order;
import com.melterio.models.ReturnSync;
import com.melterio.models.StockOperation;
import com.melterio.models.StocktakeSync;
import com.melterio.utils.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public class ServiceAPI {

    /**
     * Retrofit's builder throws IllegalArgumentException unless the final base URL ends in '/'.
     * The relative paths declared below resolve against that URL, so "sign-up" is appended after
     * its last segment.
     */
    public static ServiceInterface getServiceAPIClient(String baseUrl) {

        if (baseUrl == null) {
            baseUrl = "http://www.vendor-backend.example/admin/";
        }
        baseUrl = AppConfig.backendUrl(baseUrl);

        return new Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ServiceInterface.class);
    }

    /**
     * Responses typed as Object are decoded by Gson into generic maps, lists, strings or doubles,
     * so callers must inspect them dynamically. List<Long> and model types are decoded directly
     * into those classes.
     */
    public interface ServiceInterface {

        @FormUrlEncoded
        @POST("sign-up")
        Call<Object> signUp(@FieldMap Map<String, String> postData);

        @FormUrlEncoded
        @POST("app-login")
        Call<Object> accountVerification(@Field("email") String email, @Field("password") String password);

        @POST("re-activate")
        Call<Object> reActivate(@Query("accountid") long accountID, @Query("email") String email);

        @POST("create-device")
        Call<Object> registerDevice(@QueryMap Map<String, String> postData);

        @POST("unregister-device")
        Call<Object> deactivateDevice(@QueryMap Map<String, String> postData);

        /**
         * Combines query parameters with a JSON array body serialized by Gson.
         */
        @POST("send-eod-email")
        Call<Object> sendEndOfDayEmail(@QueryMap Map<String, String> getData, @Body List<String> postData);

        @POST("send-email-receipt-new")
        Call<Object> sendReceiptEmail(@QueryMap Map<String, String> postData);

        @POST("send-feedback")
        Call<Object> sendFeedback(@QueryMap Map<String, String> feedback);

        // Update Order
        @POST("order-synchronisation")
        Call<List<Long>> orderSynchronisation(@Query("accountid") long accountID, @Query("email") String email, @Query("timezone") String timezone, @Body List<Order> body);

        // Void Order
        @PUT("order-void/{token}")
        Call<Object> orderVoid(@Path("token") String token, @Body Map<String, String> postData);

        // Settle Order
        @PUT("order-settlement/{token}")
        Call<Object> orderSettlement(@Path("token") String token, @Body Map<String, String> postData);

        /**
         * Sends the orders as a JSON body, with the account id and email in the query string; the
         * reply is decoded as a list of longs.
         */
        @POST("order-delete-synchronisation")
        Call<List<Long>> orderDeleteSynchronisation(@Query("accountid") long accountID, @Query("email") String email, @Body List<Order> body);

        @GET("sync-data")
        Call<ManualSync> manualSync(@QueryMap Map<String, String> postData);

        @GET("get-customers")
        Call<ArrayList<Customer>> getCustomers(@Query("accountid") long accountID, @Query("email") String email);

        /**
         * Each customer field is its own query parameter, so addresses and notes all count toward
         * the URL length; null fields are left out.
         */
        @POST("customer-sync")
        Call<Object> customerSync(@Query("accountid") long accountID, @Query("id") long serverID, @Query("name") String name, @Query("email") String email, @Query("contact") String contact, @Query("address1") String address1, @Query("address2") String address2, @Query("address3") String address3, @Query("address4") String address4, @Query("address5") String address5, @Query("postcode") String postcode, @Query("other") String other, @Query("notes") String notes);

        @POST("returns-sync")
        Call<Object> returnSync(@Body ReturnSync returnSync);

        @POST("forgot-pass")
        Call<Object> forgotPassword(@Query("email") String email);

        @GET("sync-inventory")
        Call<InventoryItems> getInventoryItems(@Query("accountid") long accountID, @Query("email") String email, @Query("did") long did);

        @POST("update-fcm-token")
        Call<Object> updateFCMToken(@QueryMap Map<String, String> postData);

        @GET("get-trackable-items")
        Call<List<Item>> getTrackedItems(@Query("accountid") long accountID, @Query("did") long did, @Query("itemid") long id, @Query("categoryid") long catid);

        /**
         * did is an int here where other methods take a long; both render as the same decimal text
         * in the query string.
         */
        @POST("update-stock-op")
        Call<List<Long>> updateStockOperations(@Query("accountid") long accountID, @Query("did") int did, @Body List<StockOperation> stockOperations);

        @POST("stocktake-sync")
        Call<Object> stocktakeSync(@Body StocktakeSync stocktakeSync);

        /**
         * These query names use the fld prefix, unlike the other endpoints, and are sent exactly
         * as written.
         */
        @POST("replenish-email")
        Call<Object> replenishEmails(@Query("fldAccountID") long accountID, @Query("fldStockID") long stockID, @Query("fldDID") long did, @Body List<String> postData);

        /**
         * A path containing a slash resolves to two segments beneath the base URL.
         */
        @POST("rds/backup-restore")
        Call<Object> backupRestore(@Query("accountid") int accountID, @Query("account_email") String email, @Query("did") int did, @Body Backup backup);

        @POST("assign-outlet-inventory")
        Call<Object> assignOutletInventory(@QueryMap Map<String, String> postData);

        @POST("audit-logs")
        Call<List<Long>> auditLogs(@Query("accountid") long accountID, @Query("did") int did, @Body List<AuditLog> postData);

        @POST("delete-customer-record")
        Call<Object> deleteCustomer(@Query("accountid") long accountID, @Query("email") String email, @Query("customerid") long serverID);

        @GET("get-closed-orders")
        Call<List<Order>> getClosedOrders(@QueryMap Map<String, String> postData);

        @POST("clock-sync")
        Call<Object> clockSync(@QueryMap Map<String, String> postData);

        @PUT("order-cash-void/{token}")
        Call<Object> orderCashVoid(@Path("token") String token, @Body Map<String, String> postData);

        @PUT("order-cash-settle/{token}")
        Call<Object> orderCashSettlement(@Path("token") String token, @Body Map<String, String> postData);

    }

}
