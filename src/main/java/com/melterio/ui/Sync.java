/*
 * An Android screen that shows a summary of this device's locally stored account data and
 * refreshes that data from the server. A manual sync posts the account, device and token, pauses
 * OrderService, and rewrites categories, items, modifiers, employees, customers, offers and
 * settings on a background task. If the server answers with an error string instead, the user
 * picks an outlet and an inventory and names the device; after that assignment succeeds, the sync
 * runs again. A menu action replaces the local orders and lines with closed orders from the
 * server. setSyncScreen refills the view from shared preferences and the content provider tables,
 * at creation and after each settings save.
 */
package com.melterio.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.melterio.R;
import com.melterio.data.PosandroBase;
import com.melterio.databinding.SyncBinding;
import com.melterio.models.CategoryItems;
import com.melterio.models.Dictionary;
import com.melterio.models.Employee;
import com.melterio.models.Item;
import com.melterio.models.Line;
import com.melterio.models.ManualSync;
import com.melterio.models.Modifier;
import com.melterio.models.Offer;
import com.melterio.models.Order;
import com.melterio.service.OrderService;
import com.melterio.service.ServiceAPI;
import com.melterio.ui.customers.CustomerManager;
import com.melterio.ui.setting.Backup;
import com.melterio.utils.AppConfig;
import com.melterio.utils.BaseActivity;
import com.melterio.utils.Common;
import com.melterio.utils.Shared;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Sync extends BaseActivity {
  /**
   * Log tag for the raw network responses written by the callbacks below.
   */
  public static final String TAG = Sync.class.getCanonicalName();

  /**
   * Holds the activity itself, so the anonymous callbacks can build dialogs, toasts and service
   * intents from it.
   */
  private Context context;
  /**
   * Default shared preferences: they supply the account fields below, and saveSettings and
   * setSyncScreen read and write them.
   */
  private SharedPreferences preferences;
  /**
   * Read in onCreate, then replaced by the token from each manual sync response, so a later outlet
   * assignment request sends the newest token.
   */
  private String accessToken;
  private int accountID, deviceID;
  /**
   * Read only in onCreate, so a lite flag written by saveSettings takes effect on this screen's
   * menu only after the activity is created again.
   */
  private boolean liteVersion;

  private SyncBinding binding;
  /**
   * Columns for the settings query in setSyncScreen. Each column read there with
   * getColumnIndexOrThrow must be listed here, or that call throws IllegalArgumentException.
   */
  private final String[] settingsProjections = new String[]{
          "_id",
          "fldAddress1",
          "fldAddress2",
          "fldAddress3",
          "fldAddress4",
          "fldAddress5",
          "fldPostcode",
          "fldContact",
          "fldEmail",
          "fldImage",
          "fldLogo",
          "fldHeader",
          "fldFooter",
          "fldTax1",
          "fldTax2",
          "fldTax3",
          "fldTax4",
          "fldTaxLabel1",
          "fldTaxLabel2",
          "fldTaxLabel3",
          "fldTaxLabel4"
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout is inflated and set before setupToolbar runs, because the toolbar lookup needs
    // the content view in place.
    binding = SyncBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());

    context = this;
    preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    // When no value has been stored yet, the account and device ids default to 0 and the token to
    // an empty string. They are sent as they are.
    accountID = preferences.getInt("accountid",0);
    deviceID = preferences.getInt("uid",0);
    accessToken = preferences.getString("accessToken","");
    liteVersion = preferences.getBoolean("liteVersion",false);

    setupToolbar();

    // First draw, built from what is already stored locally, before any network call.
    setSyncScreen();

    binding.actionGenerate.setOnClickListener(v -> manualSyncRequest());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuItem addItem = menu.add(Menu.NONE, 1, 1, R.string.lbl_orders_sync);
    addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    if(liteVersion) addItem.setVisible(false);

    MenuItem backupItem = menu.add(Menu.NONE, 2, 2, R.string.lbl_backup_restore);
    backupItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

    MenuItem helpItem = menu.add(Menu.NONE, 3, 3, R.string.help);
    helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 1:
        ordersSyncRequest();
        break;

      case 2:
        startActivity(new Intent(this, Backup.class));
        break;

      case 3:
        Shared.MsgDialog(this, getResources().getString(R.string.help_sync), getResources().getString(R.string.help));
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Runs the full data sync. The network call and its callbacks run asynchronously. Table writes
   * happen on an AsyncTask, and every response or failure path dismisses the progress dialog and
   * restarts OrderService, except the assignment branch, which restarts it at once.
   */
  private void manualSyncRequest() {
    // When offline, only a toast is shown; the service is not stopped and nothing is sent.
    if (Shared.isOnline(context)) {
      // A non-cancelable indeterminate dialog, so the user cannot leave while tables are half
      // rewritten; each callback branch dismisses it.
      final MaterialDialog dialogProgress = new MaterialDialog.Builder(context)
              .content(R.string.lbl_sync_msg)
              .cancelable(false)
              .progress(true, 0)
              .build();

      dialogProgress.show();

      final Map<String, String> map = new HashMap<>();
      map.put("accountid", String.valueOf(accountID));
      map.put("email", preferences.getString("email", ""));
      map.put("did", String.valueOf(deviceID));
      map.put("token", accessToken);

      // OrderService is stopped while the local tables are rewritten. In this method it is started
      // again after the background write finishes, or when the request fails or returns an error.
      stopService();

      // Retrofit on Android delivers these callbacks on the main thread, so the dialogs can be
      // used directly here. The heavy writes are moved to an AsyncTask.
      ServiceAPI.getServiceAPIClient(null).manualSync(map).enqueue(new Callback<ManualSync>() {
        @Override
        public void onResponse(@NonNull Call<ManualSync> call, @NonNull Response<ManualSync> response) {
          Log.e(TAG, response.raw().networkResponse().toString());

          if (response.isSuccessful()) {
            final ManualSync manualSync = response.body();
            final String requestError = manualSync.error;

            // The token is stored in the field before the branch, so both the data write and the
            // assignment request below use it.
            accessToken = manualSync.getToken();

            // An empty error string means the body carries the account data. Any other value sends
            // the user to outlet and inventory assignment.
            if (requestError.isEmpty()) {

              new AsyncTask<Void, Void, Void>() {
                // The save steps run in a fixed order, with saveSettings last, because it ends by
                // calling setSyncScreen, which then counts the rows the earlier steps wrote.
                @Override
                protected Void doInBackground(Void... params) {
                  // Update Category & Items
                  saveCategoryItems(manualSync.categoryItems);

                  // Update Modifiers
                  saveModifiers(manualSync.modifiers);

                  // Update Employees
                  saveEmployees(manualSync.employees);

                  // Update Customers
                  CustomerManager.INSTANCE.saveCustomers(context, manualSync.customers);

                  // Update Offers
                  saveOffers(manualSync.offers);

                  // Update Settings
                  saveSettings(manualSync);

                  return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                  dialogProgress.dismiss();
                  Shared.MsgDialog(context, getResources().getString(R.string.lbl_sync_success), getResources().getString(R.string.app_not));
                  startService();
                }
              }.execute(null, null, null);
            } else {
              // Nothing was written in this branch, so the service is restarted before the
              // assignment dialog opens.
              dialogProgress.dismiss();
              startService();

              // autoDismiss(false) keeps the dialog open when the device name is empty; onPositive
              // closes it itself once the assignment request gets a response.
              final MaterialDialog outletDialog = new MaterialDialog.Builder(context)
                      .title(R.string.lbl_please_confirm)
                      .customView(R.layout.select_outlet_inventory_dialog, true)
                      .positiveText(R.string.save)
                      .negativeText(R.string.cancel)
                      .theme(Theme.DARK)
                      .autoDismiss(false)
                      .cancelable(false)
                      .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(final MaterialDialog dialog) {
                          Spinner outletSpinner = (Spinner) dialog.findViewById(R.id.spn_outlet);
                          Spinner inventorySpinner = (Spinner) dialog.findViewById(R.id.spn_inventory);
                          EditText deviceName = (EditText) dialog.findViewById(R.id.txt_device_name);

                          if(deviceName.getText().toString().isEmpty()) {
                            Toast.makeText(context, getResources().getString(R.string.lbl_invalid_name_name), Toast.LENGTH_SHORT).show();
                          } else {
                            // Spinner positions index straight into getOutlets() and
                            // getInventories(), because the name lists below are filled in the
                            // same order. Choosing the second outlet gives index 1 and
                            // getOutlets().get(1).
                            int outletIndex = outletSpinner.getSelectedItemPosition();
                            int inventoryIndex = inventorySpinner.getSelectedItemPosition();
                            final Dictionary outlet = manualSync.getOutlets().get(outletIndex);
                            final Dictionary inventory = manualSync.getInventories().get(inventoryIndex);

                            // The online check is repeated here, since time may pass between the
                            // first sync and pressing save.
                            if(Shared.isOnline(context)) {
                              final MaterialDialog requestDialog = new MaterialDialog.Builder(context)
                                      .content(R.string.lbl_sending_request)
                                      .progress(true, 0)
                                      .cancelable(false)
                                      .build();

                              requestDialog.show();

                              // Sent with the fresh token and the ids of the chosen outlet and
                              // inventory; the account id goes under account_id here, not
                              // accountid.
                              Map<String, String> map = new HashMap<>();
                              map.put("outlet_id", "" + outlet.getId());
                              map.put("inventory_id", "" + inventory.getId());
                              map.put("did", "" + deviceID);
                              map.put("token", accessToken);
                              map.put("account_id", "" + accountID);
                              map.put("device_name", deviceName.getText().toString());

                              ServiceAPI.getServiceAPIClient(null).assignOutletInventory(map).enqueue(new Callback<Object>() {
                                @Override
                                public void onResponse(@NonNull Call<Object> call, @NonNull Response<Object> response) {
                                  Log.e(TAG, response.raw().networkResponse().toString());
                                  // The assignment dialog closes on any HTTP response. A network
                                  // failure leaves it open, so the user can press save again.
                                  dialog.dismiss();

                                  if(response.isSuccessful()) {
                                    // After a successful assignment the whole manual sync starts
                                    // again: a new progress dialog opens, the service is stopped
                                    // again, and the data is requested once more.
                                    manualSyncRequest();
                                  } else {
                                    Shared.MsgDialog(context, response.code() + " - " + response.message(), getResources().getString(R.string.app_not));
                                  }
                                  requestDialog.dismiss();
                                }

                                @Override
                                public void onFailure(@NonNull Call<Object> call, @NonNull Throwable t) {
                                  requestDialog.dismiss();
                                  Shared.MsgDialog(context, t.toString(), getResources().getString(R.string.app_not));
                                }
                              });

                            } else {
                              Toast.makeText(context, getResources().getString(R.string.msg_not_online), Toast.LENGTH_SHORT).show();
                            }
                          }
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                          super.onNegative(dialog);
                          dialog.dismiss();
                        }
                      })
                      .build();

              // The names are collected in list order, which keeps spinner positions aligned with
              // the lists used in onPositive.
              List<String> inventoryNames = new ArrayList<>();
              List<String> outletNames = new ArrayList<>();

              for (Dictionary inventory : manualSync.getInventories()) {
                inventoryNames.add(inventory.getName());
              }

              for(Dictionary outlet : manualSync.getOutlets()) {
                outletNames.add(outlet.getName());
              }

              // The custom view is inflated when the dialog is built, so its spinners can be
              // filled here before show().
              Spinner outletSpinner = (Spinner) outletDialog.findViewById(R.id.spn_outlet);
              Spinner inventorySpinner = (Spinner) outletDialog.findViewById(R.id.spn_inventory);

              ArrayAdapter<String> adapterInventory = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, inventoryNames);
              adapterInventory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
              inventorySpinner.setAdapter(adapterInventory);

              ArrayAdapter<String> adapterOutlet = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, outletNames);
              adapterOutlet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
              outletSpinner.setAdapter(adapterOutlet);

              EditText deviceName = (EditText) outletDialog.findViewById(R.id.txt_device_name);
              // Prefills the device name sent by the server; the user may change it before saving.
              deviceName.setText(manualSync.deviceName);

              outletDialog.show();
            }
          } else {
            // A non-2xx status: the code and the raw HTTP message are shown, and the service
            // resumes with the tables untouched.
            dialogProgress.dismiss();
            Shared.MsgDialog(context, response.code() + " " + response.raw().message(), getResources().getString(R.string.app_not));
            startService();
          }
        }

        @Override
        public void onFailure(@NonNull Call<ManualSync> call, @NonNull Throwable t) {
          dialogProgress.dismiss();
          Shared.MsgDialog(context, t.getMessage(), getResources().getString(R.string.app_not));
          startService();
        }
      });
    } else {
      Toast.makeText(context, getResources().getString(R.string.msg_not_online), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Asks for confirmation, then replaces the local orders and order lines with the closed orders
   * the server returns. OrderService is paused during the replacement, as in the manual sync.
   */
  private void ordersSyncRequest() {
    //show sync confirmation
    new MaterialDialog.Builder(context).iconRes(android.R.drawable.ic_dialog_info)
            .title(getResources().getString(R.string.app_not))
            .content(getResources().getString(R.string.sync_note_msg))
            .positiveText(getResources().getString(R.string.yes))
            .negativeText(getResources().getString(R.string.no))
            .theme(Theme.DARK)
            .callback(new MaterialDialog.ButtonCallback() {
              @Override
              public void onPositive(MaterialDialog dialog) {
                // The online check runs only after the user confirms, so going offline in between
                // shows the toast.
                if(Shared.isOnline(context)) {

                  final MaterialDialog dialogProgress = new MaterialDialog.Builder(context)
                          .content(R.string.lbl_sync_msg)
                          .cancelable(false)
                          .progress(true, 0)
                          .build();

                  dialogProgress.show();

                  // This request carries the account id, email and device id but no token.
                  Map<String, String> map = new HashMap<>();
                  map.put("accountid", String.valueOf(accountID));
                  map.put("email", preferences.getString("email", ""));
                  map.put("did", String.valueOf(deviceID));

                  //Stop Order Sending from OrderService
                  stopService();

                  // The response body is a plain list of orders, each with its own ordered lines.
                  ServiceAPI.getServiceAPIClient(null).getClosedOrders(map).enqueue(new Callback<List<Order>>() {
                    @Override
                    public void onResponse(@NonNull Call<List<Order>> call, @NonNull final Response<List<Order>> response) {
                      Log.e(TAG, response.raw().networkResponse().toString());

                      if (response.isSuccessful()) {

                        new AsyncTask<Void, Void, Void>() {
                          // Captured once, when the task is built on the main thread; both
                          // doInBackground and onPostExecute read this same list.
                          final List<Order> orders = response.body();

                          @Override
                          protected Void doInBackground(Void... params) {
                            // An empty list leaves the existing orders and lines in place; the
                            // dialog and the orders counter then show 0.
                            if(orders.size() > 0) {
                              // All orders and all lines are deleted before inserting, so the
                              // local tables hold exactly the server list. Order ids are not
                              // copied; each order gets a new row id.
                              getContentResolver().delete(PosandroBase.Order.CONTENT_URI, null, null);
                              getContentResolver().delete(PosandroBase.Line.CONTENT_URI, null, null);

                              for(Order order: orders) {
                                ContentValues orderValues = new ContentValues();

                                orderValues.put("fldRef", order.ref);
                                orderValues.put("fldDID", order.did);
                                orderValues.put("fldOrderInfo", order.orderInfo);
                                orderValues.put("fldPeople", order.people);
                                orderValues.put("fldItems", order.items);
                                orderValues.put("fldLines", order.lines);
                                orderValues.put("fldDiscountPercentage", order.discountPercentage);
                                orderValues.put("fldDiscountValue", order.discountValue);
                                orderValues.put("fldTax", order.tax);
                                orderValues.put("fldSubTotal", order.subTotal);
                                orderValues.put("fldTotal", order.total);
                                orderValues.put("fldPayment", order.payment);
                                orderValues.put("fldCash", order.cash);
                                orderValues.put("fldCard", order.card);
                                orderValues.put("fldCheque", order.cheque);
                                orderValues.put("fldCreatedBy", order.createdBy);
                                orderValues.put("fldCreatedDate", order.createdDate);
                                orderValues.put("fldCompletedBy", order.completedBy);
                                orderValues.put("fldUpdatedDate", order.updatedDate);
                                orderValues.put("fldCompletedDID", order.completedDID);
                                orderValues.put("fldStatus", order.status);
                                orderValues.put("fldSent", order.sent);
                                orderValues.put("fldDisplayReference", order.displayReference);

                                //Create order
                                Uri newOrder = getContentResolver().insert(PosandroBase.Order.CONTENT_URI, orderValues);

                                for(Line orderLine: order.orderedLines) {
                                  //orderID is the id from the Uri of the new order
                                  ContentValues lineValues = new ContentValues();
                                  // parseId reads the numeric id at the end of the Uri returned by
                                  // insert; a Uri ending in /57 gives 57. Each line is linked to
                                  // its order through that id.
                                  lineValues.put("fldOrderID", ContentUris.parseId(newOrder));
                                  lineValues.put("fldItemID", orderLine.itemID);
                                  lineValues.put("fldItem", orderLine.item);
                                  lineValues.put("fldQty", orderLine.qty);
                                  lineValues.put("fldExtras", orderLine.extras);
                                  lineValues.put("fldExtInfo", orderLine.extInfo);
                                  lineValues.put("fldForcedModifier", orderLine.forcedModifier);
                                  lineValues.put("fldExtraTotal", orderLine.extraTotal);
                                  lineValues.put("fldDiscountValue", orderLine.discountValue);
                                  lineValues.put("fldTaxValue", orderLine.taxValue);
                                  lineValues.put("fldUnitPrice", orderLine.unitPrice);
                                  lineValues.put("fldLineTotal", orderLine.lineTotal);

                                  getContentResolver().insert(PosandroBase.Line.CONTENT_URI, lineValues);
                                }
                              }
                            }
                            return null;
                          }

                          @Override
                          protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            dialogProgress.dismiss();

                            // The message format is filled with the number of orders received, not
                            // the number of rows inserted.
                            Shared.MsgDialog(context, String.format(getResources().getString(R.string.msg_orders_sync_count), orders.size()), getResources().getString(R.string.app_not));

                            TextView txtOrders = (TextView) findViewById(R.id.txt_orders);
                            // Shows the size of the received list here. setSyncScreen instead
                            // counts only orders with status 1 from this device.
                            txtOrders.setText(String.valueOf(orders.size()));
                            startService();
                          }
                        }.execute(null, null, null);
                      } else {
                        dialogProgress.dismiss();
                        Shared.MsgDialog(context, response.code() + " " + response.raw().message(), getResources().getString(R.string.app_not));
                        startService();
                      }
                    }

                    @Override
                    public void onFailure(@NonNull Call<List<Order>> call, @NonNull Throwable t) {
                      dialogProgress.dismiss();
                      Shared.MsgDialog(context, t.getMessage(), getResources().getString(R.string.app_not));
                      startService();
                    }
                  });
                } else {
                  Toast.makeText(context, getResources().getString(R.string.msg_not_online), Toast.LENGTH_SHORT).show();
                }
              }

              @Override
              public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
              }
            })
            .show();
  }

  /**
   * An empty list keeps the current offers. Otherwise every offer row is deleted and the server
   * rows are inserted under their own ids.
   */
  private void saveOffers(List<Offer> offers) {
    if(offers.size() > 0) {
      getContentResolver().delete(PosandroBase.Offer.CONTENT_URI, null, null);

      for(Offer offer: offers) {
        ContentValues item = new ContentValues();
        item.put("_id", offer.getId());
        item.put("fldItemID", offer.getItemID());
        item.put("fldTitle", offer.getTitle());
        item.put("fldDescription", offer.getDescription());
        item.put("fldStartDate", offer.getStartDate());
        item.put("fldEndDate", offer.getEndDate());
        item.put("fldPoints", offer.getPoints());
        item.put("fldImage", offer.getImage());

        getContentResolver().insert(PosandroBase.Offer.CONTENT_URI, item);
      }
    }
  }

  /**
   * Both helpers address OrderService through an explicit intent, so the sync flows can pause and
   * resume it around table rewrites.
   */
  private void startService() {
    startService(new Intent(context, OrderService.class));
  }

  private void stopService() {
    stopService(new Intent(context, OrderService.class));
  }

  /**
   * Stores the toolbar into the inherited toolbar field and enables the up arrow when an action
   * bar is present.
   */
  private void setupToolbar() {
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  /**
   * Runs on the AsyncTask thread. It writes account values to preferences, then updates the
   * settings row whose id is accountID, downloading the receipt logo when one is named.
   */
  private void saveSettings(ManualSync manualSync) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("inventoryName", manualSync.inventoryName);
    editor.putString("registerName", manualSync.deviceName);
    editor.putString("outletName", manualSync.outletName);
    editor.putString("email", manualSync.accountEmail);
    editor.putInt("outletID", manualSync.outletID);
    editor.putString("accessToken", manualSync.getToken());
    editor.putString("onlineToken", manualSync.getOnlineToken());

    // Joins the MAC list with commas; the delimiter is empty before the first entry. ["a","b"]
    // gives "a,b" and an empty list gives "".
    String delimiter = "";
    StringBuilder macAds = new StringBuilder();

    for(String macAd: manualSync.macAds) {
      macAds.append(delimiter);
      macAds.append(macAd);
      delimiter = ",";
    }

    editor.putString("macAds", macAds.toString());
    editor.putString("namedDiscounts", manualSync.namedDiscounts);
    editor.putString("timezone", manualSync.timezone);
    editor.putInt("accountStatus", manualSync.status);
    editor.putInt("loyaltyPoints", manualSync.pointsRate);
    // Only the value 1 turns the lite flag on; any other value turns it off.
    editor.putBoolean("liteVersion", manualSync.lite == 1);

    // Reporting categories are joined with semicolons, so ["Food","Drink"] gives "Food;Drink". The
    // else branch appends nothing, leaving "".
    String categoryDelimeter = "";
    StringBuilder reportingCategories = new StringBuilder();

    if(!manualSync.reportingCategories.isEmpty()) {
      for(String categories: manualSync.reportingCategories) {
        reportingCategories.append(categoryDelimeter);
        reportingCategories.append(categories);
        categoryDelimeter = ";";
      }
    } else {
      reportingCategories.append("");
    }

    editor.putString("reportingCategories", reportingCategories.toString());
    // apply updates the in-memory preferences at once and writes to disk later, so the
    // setSyncScreen call below already sees the new values.
    editor.apply();

    // The opening and closing times are stored in the row but are not among the columns
    // setSyncScreen shows.
    ContentValues values = new ContentValues();
    values.put("fldTax1", manualSync.tax1);
    values.put("fldTax2", manualSync.tax2);
    values.put("fldTax3", manualSync.tax3);
    values.put("fldTax4", manualSync.tax4);
    values.put("fldTaxLabel1", manualSync.taxLabel1);
    values.put("fldTaxLabel2", manualSync.taxLabel2);
    values.put("fldTaxLabel3", manualSync.taxLabel3);
    values.put("fldTaxLabel4", manualSync.taxLabel4);
    values.put("fldHeader", manualSync.receiptHeader);
    values.put("fldFooter", manualSync.receiptFooter);
    values.put("fldOpeningTime", manualSync.openingTime);
    values.put("fldClosingTime", manualSync.closingTime);
    values.put("fldAddress1", manualSync.address1);
    values.put("fldAddress2", manualSync.address2);
    values.put("fldAddress3", manualSync.address3);
    values.put("fldAddress4", manualSync.address4);
    values.put("fldAddress5", manualSync.address5);
    values.put("fldPostcode", manualSync.postcode);
    values.put("fldEmail", manualSync.email);
    values.put("fldContact", manualSync.contact);
    values.put("fldImage", manualSync.outletImage);

    // The settings row is addressed by the account id appended to the row base Uri.
    final Uri mUri = ContentUris.withAppendedId(PosandroBase.Setting.CONTENT_ID_URI_BASE, accountID);

    // With a logo name, the download runs asynchronously and the update below does not wait for
    // it. The callback adds fldLogo to the same values and updates the row a second time.
    if(!manualSync.receiptLogo.isEmpty()) {
      OkHttpClient client = new OkHttpClient();
      Request request = new Request.Builder()
              .url(AppConfig.getServerHost() + "/images/outlets/" + accountID + "/" + manualSync.receiptLogo)
              .build();

      client.newCall(request).enqueue(new okhttp3.Callback() {
        @Override
        public void onFailure(okhttp3.Call call, IOException e) { }

        @Override
        public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
          Log.e(TAG, response.networkResponse().toString());

          // The logo is scaled to a fixed 560 by 290 pixels whatever its aspect ratio, without
          // filtering, then re-encoded as PNG.
          int targetW = 560;
          int targetH = 290;

          // Starts empty: when decoding returns null or throws, the stored logo is a zero-length
          // array, which setSyncScreen treats as no logo.
          ByteArrayOutputStream outStream = new ByteArrayOutputStream();

          try {
            Bitmap originalBitmap = BitmapFactory.decodeStream(response.body().byteStream());

            if(originalBitmap != null) {
              Bitmap bmp = Bitmap.createScaledBitmap(originalBitmap, targetW, targetH, false);
              outStream = new ByteArrayOutputStream();
              bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            }
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            // Closes the response body whether or not decoding succeeded.
            response.close();
          }

          values.put("fldLogo", outStream.toByteArray());
          getContentResolver().update(mUri, values, null, null);
          // setSyncScreen posts its work with runOnUiThread, so it can be called from this network
          // thread.
          setSyncScreen();
        }
      });
    } else {
      // An empty logo name clears the stored logo.
      values.put("fldLogo", (byte[])null);
    }

    // Written at once with the text and tax fields; when a logo is being downloaded, its callback
    // repeats this update later with the image.
    getContentResolver().update(mUri, values, null, null);
    setSyncScreen();
  }

  /**
   * Unlike offers and employees, categories and items are deleted even when the list is empty,
   * which leaves both tables empty.
   */
  private void saveCategoryItems(final List<CategoryItems> categories) {
    getContentResolver().delete(PosandroBase.Category.CONTENT_URI, null, null);
    getContentResolver().delete(PosandroBase.Item.CONTENT_URI, null, null);

    // Category images are square, with a side of 100 density-independent pixels converted to
    // pixels: a density of 2.0 gives 200 by 200.
    final float imgSize = getResources().getDisplayMetrics().density * 100;

    for(final CategoryItems category: categories) {
      // Final because the download callback captures it and inserts it later from another thread.
      final ContentValues values = new ContentValues();
      values.put("_id", category.id);
      values.put("fldCategory", category.category);
      values.put("fldSortOrder", category.sort);
      values.put("fldActive", 1);
      values.put("fldModifierGroup", category.group);
      values.put("fldPrinters", category.printers);
      values.put("fldParent", category.parent);
      values.put("fldDiscountable", category.discountable);

      // With an image name, the category row is inserted from the download callback, after the
      // items below it. A failed request inserts the row without an image. Its items are
      // inserted either way.
      if(!category.image.isEmpty()) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(AppConfig.getServerHost() + "/images/categories/" + accountID + "/" + category.image)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
          @Override
          public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
            getContentResolver().insert(PosandroBase.Category.CONTENT_URI, values);
          }

          @Override
          public void onResponse(@NonNull okhttp3.Call call, @NonNull okhttp3.Response response) throws IOException {
            Log.e(TAG, response.networkResponse().toString());
            // The cast drops the fraction, so a density of 2.625 gives 262.5 and then a 262-pixel
            // side.
            int targetW = (int) imgSize;
            int targetH = (int) imgSize;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            try {
              Bitmap originalBitmap = BitmapFactory.decodeStream(response.body().byteStream());

              if(originalBitmap != null) {
                Bitmap bmp = Bitmap.createScaledBitmap(originalBitmap, targetW, targetH, false);
                outStream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
              }
            } catch (Exception e) {
              e.printStackTrace();
            } finally {
              response.close();
            }

            // Empty array when the image could not be decoded; the row is inserted either way.
            values.put("fldImage", outStream.toByteArray());
            getContentResolver().insert(PosandroBase.Category.CONTENT_URI, values);
          }
        });
      } else {
        getContentResolver().insert(PosandroBase.Category.CONTENT_URI, values);
      }

      // Each item row takes the category id from the loop, whether or not the category row itself
      // has been inserted yet.
      for(Item item: category.items) {
        ContentValues item_values = new ContentValues();
        item_values.put("_id", item.id);
        item_values.put("fldCategoryID", category.id);
        item_values.put("fldItem", item.item);
        item_values.put("fldDescription", item.description);
        item_values.put("fldPrice", item.price);
        item_values.put("fldPurchasePrice", item.purchasePrice);
        item_values.put("fldTax", item.tax);
        item_values.put("fldUPC", item.upc);
        item_values.put("fldQOH", item.qoh);
        item_values.put("fldTrigger", item.trigger);
        item_values.put("fldTracked", item.tracked);
        item_values.put("fldType", item.type);
        item_values.put("fldForcedModifierGroup", item.forcedModifierGroup);
        item_values.put("fldTranslation", item.translation);
        item_values.put("fldComposite", item.composite);
        item_values.put("fldReportingCategory", item.reportingCategory);

        //Save items
        getContentResolver().insert(PosandroBase.Item.CONTENT_URI, item_values);
      }
    }
  }

  /**
   * Deletes every modifier row, even for an empty list, then inserts the server rows under their
   * own ids.
   */
  private void saveModifiers(List<Modifier> modifiers) {
    getContentResolver().delete(PosandroBase.Extra.CONTENT_URI, null, null);

    for(Modifier modifier: modifiers) {
      ContentValues item = new ContentValues();
      item.put("_id", modifier.id);
      item.put("fldExtra", modifier.modifier);
      item.put("fldPrice", modifier.price);
      item.put("fldType", modifier.type);
      item.put("fldGroup", modifier.group);

      //Save modifiers
      getContentResolver().insert(PosandroBase.Extra.CONTENT_URI, item);
    }
  }

  /**
   * An empty list keeps the current users. Otherwise every user except _id 1 is deleted and the
   * server employees are inserted under their own ids.
   */
  private void saveEmployees(List<Employee> staff) {
    if(staff.size() > 0) {
      getContentResolver().delete(PosandroBase.User.CONTENT_URI, "_id!=1", null);

      for(Employee employee: staff) {
        ContentValues item = new ContentValues();

        item.put("_id", employee.id);
        item.put("fldName", employee.name);
        item.put("fldPin", employee.pin);
        item.put("fldAccessBI", employee.access_bi);
        item.put("fldAccessReplenish", employee.access_replenish);
        item.put("fldAccessDiscounts", employee.access_discounts);
        item.put("fldAccessVoid", employee.access_void);
        item.put("fldAccessDelete", employee.access_delete);
        item.put("fldAccessSplit", employee.access_split);
        item.put("fldAccessCash", employee.access_cash);
        item.put("fldAccessModifyLine", employee.access_modify_line);
        item.put("fldAccessDeleteLine", employee.access_delete_line);
        item.put("fldAccessSync", employee.access_sync);
        item.put("fldAccessOverrideLine", employee.access_override_line);
        item.put("fldAccessSalesPrint", employee.access_sales_print);
        item.put("fldAccessOrders", employee.access_orders);

        getContentResolver().insert(PosandroBase.User.CONTENT_URI, item);
      }
    }
  }

  /**
   * Refills every summary field. The whole body is posted with runOnUiThread, which runs it at
   * once when called on the main thread and queues it when called from the AsyncTask or network
   * threads.
   */
  private void setSyncScreen() {
    runOnUiThread(() -> {
      String email = preferences.getString("email", "");
      String outletName = preferences.getString("outletName", "");
      String registerName = preferences.getString("registerName", "");
      String inventoryName = preferences.getString("inventoryName", "");
      String discounts = preferences.getString("namedDiscounts", "");
      int loyaltyPoints = preferences.getInt("loyaltyPoints", 0);
      String userName = "";

      // No selection is given, so whichever row moveToFirst reaches supplies the values; no row
      // leaves the settings part of the screen as it was.
      Cursor settingCursor = getContentResolver().query(PosandroBase.Setting.CONTENT_URI, settingsProjections, null, null, null);

      if(settingCursor != null) {
        if(settingCursor.moveToFirst()) {
          String address1 = settingCursor.getString(settingCursor.getColumnIndexOrThrow("fldAddress1"));
          String address2 = settingCursor.getString(settingCursor.getColumnIndexOrThrow("fldAddress2"));
          String address3 = settingCursor.getString(settingCursor.getColumnIndexOrThrow("fldAddress3"));
          String address4 = settingCursor.getString(settingCursor.getColumnIndexOrThrow("fldAddress4"));
          String address5 = settingCursor.getString(settingCursor.getColumnIndexOrThrow("fldAddress5"));
          String postcode = settingCursor.getString(settingCursor.getColumnIndexOrThrow("fldPostcode"));
          String image = settingCursor.getString(settingCursor.getColumnIndexOrThrow("fldImage"));
          byte[] receiptLogo = settingCursor.getBlob(settingCursor.getColumnIndexOrThrow("fldLogo"));
          String header = settingCursor.getString(settingCursor.getColumnIndexOrThrow("fldHeader"));
          String footer = settingCursor.getString(settingCursor.getColumnIndexOrThrow("fldFooter"));
          double tax1 = settingCursor.getDouble(settingCursor.getColumnIndexOrThrow("fldTax1"));
          double tax2 = settingCursor.getDouble(settingCursor.getColumnIndexOrThrow("fldTax2"));
          double tax3 = settingCursor.getDouble(settingCursor.getColumnIndexOrThrow("fldTax3"));
          double tax4 = settingCursor.getDouble(settingCursor.getColumnIndexOrThrow("fldTax4"));
          String taxLabel1 = settingCursor.getString(settingCursor.getColumnIndexOrThrow("fldTaxLabel1"));
          String taxLabel2 = settingCursor.getString(settingCursor.getColumnIndexOrThrow("fldTaxLabel2"));
          String taxLabel3 = settingCursor.getString(settingCursor.getColumnIndexOrThrow("fldTaxLabel3"));
          String taxLabel4 = settingCursor.getString(settingCursor.getColumnIndexOrThrow("fldTaxLabel4"));

          // The logo group is shown only for a non-empty blob, so the zero-length array stored
          // after a failed decode hides it.
          if(receiptLogo != null && receiptLogo.length > 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(receiptLogo, 0, receiptLogo.length);
            binding.imgReceiptLogo.setImageBitmap(bitmap);
            binding.imgReceiptLogo.setVisibility(View.VISIBLE);
            binding.groupLogo.setVisibility(View.VISIBLE);
          } else {
            binding.imgReceiptLogo.setImageDrawable(null);
            binding.imgReceiptLogo.setVisibility(View.GONE);
            binding.groupLogo.setVisibility(View.GONE);
          }

          if(image == null) {
            image = "";
          }

          // A null or empty image name loads a default image path; any other name loads from the
          // account's outlet folder. Picasso loads it asynchronously into the view.
          image = image.isEmpty() ? "setup/default-outlet-image.png" : "outlets/" + accountID + "/" +image;

          Picasso.get()
                  .load(AppConfig.getServerHost() + "/images/" + image)
                  .into(binding.imgOutlet);

          binding.txtHeader.setText(header);
          binding.txtFooter.setText(footer);
          binding.txtAddress.setText(Common.Companion.formatAddress(address1, address2, address3, address4, address5, postcode));
          // Locale.UK fixes the decimal separator as a point, so a rate of 7.5 shows as "7.50%".
          binding.txtTax1.setText(String.format(Locale.UK, "%.2f", tax1) + "%");
          binding.txtTax2.setText(String.format(Locale.UK, "%.2f", tax2) + "%");
          binding.txtTax3.setText(String.format(Locale.UK, "%.2f", tax3) + "%");
          binding.txtTax4.setText(String.format(Locale.UK, "%.2f", tax4) + "%");

          // A label is replaced only by a non-empty value; otherwise the text already in the view
          // stays.
          if(taxLabel1 != null && !taxLabel1.isEmpty()) {
            binding.lblTax1.setText(taxLabel1);
          }

          if(taxLabel2 != null && !taxLabel2.isEmpty()) {
            binding.lblTax2.setText(taxLabel2);
          }

          if(taxLabel3 != null && !taxLabel3.isEmpty()) {
            binding.lblTax3.setText(taxLabel3);
          }

          if(taxLabel4 != null && !taxLabel4.isEmpty()) {
            binding.lblTax4.setText(taxLabel4);
          }

          // A tax row is shown only for a rate above zero.
          binding.groupTax1.setVisibility(tax1 > 0 ? View.VISIBLE: View.GONE);
          binding.groupTax2.setVisibility(tax2 > 0 ? View.VISIBLE: View.GONE);
          binding.groupTax3.setVisibility(tax3 > 0 ? View.VISIBLE: View.GONE);
          binding.groupTax4.setVisibility(tax4 > 0 ? View.VISIBLE: View.GONE);

          binding.groupHeader.setVisibility(!header.isEmpty() ? View.VISIBLE: View.GONE);
          binding.groupFooter.setVisibility(!footer.isEmpty() ? View.VISIBLE: View.GONE);
        }

        settingCursor.close();
      }

      binding.txtOutlet.setText(outletName);
      binding.txtRegister.setText(registerName);
      binding.txtInventory.setText(inventoryName);

      // The item counts are computed only when the category query returns a cursor.
      Cursor categoryCursor = getContentResolver().query(PosandroBase.Category.CONTENT_URI, new String[]{ "_id"}, null, null, null);
      int categories = 0;
      int items = 0;
      int compositeItems = 0;
      int trackedItems = 0;

      if(categoryCursor != null) {
        categories = categoryCursor.getCount();
        categoryCursor.close();

        Cursor itemCursor = getContentResolver().query(PosandroBase.Item.CONTENT_URI, new String[]{"_id", "fldType", "fldTracked"}, null, null, null);

        if(itemCursor != null) {
          if(itemCursor.moveToFirst()) {
            while (!itemCursor.isAfterLast()) {
              int type = itemCursor.getInt(itemCursor.getColumnIndexOrThrow("fldType"));
              int tracked = itemCursor.getInt(itemCursor.getColumnIndexOrThrow("fldTracked"));

              // Type 0 counts as a plain item and any other type as composite. Types 0, 0 and 3
              // show as "2 (1)". Tracked items are those with the value 1.
              if(type == 0) {
                items++;
              } else {
                compositeItems++;
              }

              if(tracked == 1) {
                trackedItems++;
              }

              itemCursor.moveToNext();
            }
          }
          itemCursor.close();
        }
      }

      Cursor modifierCursor = getContentResolver().query(PosandroBase.Extra.CONTENT_URI, new String[]{ "_id"}, null, null, null);
      int modifiers = 0;

      if(modifierCursor != null) {
        modifiers = modifierCursor.getCount();
        modifierCursor.close();
      }

      binding.txtCategories.setText(String.valueOf(categories));
      binding.txtItemsComposite.setText(items + " (" + compositeItems + ")");
      binding.txtModifiers.setText(String.valueOf(modifiers));

      // Users with id 2 or higher are read. Id 2 supplies the name shown and is not counted; every
      // other row counts as an employee. Ids 1, 2, 5 and 6 give the name from 2 and a count of 2.
      Cursor employeeCursor = getContentResolver().query(PosandroBase.User.CONTENT_URI, new String[]{ "_id", "fldName"}, "_id>=2", null, null);
      int employees = 0;

      if(employeeCursor != null) {
        // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
        // runs.
        employeeCursor.moveToFirst();

        while(!employeeCursor.isAfterLast()) {
          int id = employeeCursor.getInt(employeeCursor.getColumnIndexOrThrow("_id"));

          if (id == 2) {
            userName = employeeCursor.getString(employeeCursor.getColumnIndexOrThrow("fldName"));
          } else {
            employees++;
          }

          employeeCursor.moveToNext();
        }
        employeeCursor.close();
      }

      // The employee and tracked item counts are also saved to preferences, under employee_count
      // and trackedItemsCount.
      preferences.edit().putInt("employee_count", employees).apply();

      binding.txtEmail.setText(email);
      binding.txtName.setText(userName);
      binding.txtEmployees.setText(String.valueOf(employees));

      Cursor cCustomer = getContentResolver().query(PosandroBase.Customer.CONTENT_URI, new String[]{"_id"}, null, null, null);

      if(cCustomer != null) {
        int customers = cCustomer.getCount();
        binding.txtCustomers.setText(String.valueOf(customers));
        cCustomer.close();
      }

      // The count is the number of semicolon-separated parts. "A;B;C" gives 3, and because split
      // drops trailing empty strings, "A;B;" gives 2.
      if(!discounts.isEmpty()) {
        String[] splitArray = discounts.split(";");
        binding.txtDiscounts.setText(String.valueOf(splitArray.length));
      } else {
        binding.txtDiscounts.setText("0");
      }

      // Counts only orders with status 1 created on this device; the device id is placed directly
      // into the selection text.
      String selection = "fldStatus=1 AND fldDID=" + deviceID;
      Cursor cOrders = getContentResolver().query(PosandroBase.Order.CONTENT_URI, new String[]{"_id"}, selection, null, null);

      if(cOrders != null) {
        int orders = cOrders.getCount();
        binding.txtOrders.setText(String.valueOf(orders));
        cOrders.close();
      }

      preferences.edit().putInt("trackedItemsCount", trackedItems).apply();

      Cursor cOffers = getContentResolver().query(PosandroBase.Offer.CONTENT_URI, new String[]{"_id"}, null, null, null);
      int offers = 0;

      if(cOffers != null) {
        offers = cOffers.getCount();
        cOffers.close();
      }

      binding.txtOffers.setText(String.valueOf(offers));
      // The loyalty section is shown only when the points rate is above zero.
      binding.groupLoyalty.setVisibility(loyaltyPoints > 0 ? View.VISIBLE: View.GONE);
    });
  }
}
