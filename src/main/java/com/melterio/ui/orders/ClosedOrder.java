/*
 * Shows a finished order in read-only form. onCreate takes the order's row id and display
 * reference from saved state or the launching intent and stores them in static fields. It then
 * fills the header, totals and payment rows from the order content provider and adds up the SumUp
 * transaction amounts whose status is SUCCESSFUL. On large and extra-large screens an embedded
 * list fragment loads the order's lines; on normal screens a menu item shows them in a dialog
 * instead. The options menu can also delete the order, behind a PIN dialog when employee_count is
 * above zero. It can email a receipt through the server API and save the recipient as a customer,
 * print through SalesPrint, or show help. The nested fragment reads the static mLiteID, so it must
 * be set before that fragment's loader is created.
 */
package com.melterio.ui.orders;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.Gson;
import com.melterio.R;
import com.melterio.adapters.MyLineAdapter;
import com.melterio.adapters.TransactionAdapter;
import com.melterio.data.PosandroBase;
import com.melterio.printing.SalesPrint;
import com.melterio.service.ServiceAPI;
import com.melterio.sumup.SumUp;
import com.melterio.ui.customers.CustomerManager;
import com.melterio.utils.BaseActivity;
import com.melterio.utils.PinHelper;
import com.melterio.utils.Shared;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ClosedOrder extends BaseActivity implements SalesPrint.SalesPrintResponse, PinHelper.PinListener {

    private static final String TAG = ClosedOrder.class.getName();
    /**
     * Set from the intent extra fldDisplayReference, which defaults to 0. It appears in the
     * toolbar title, the email request and the delete bundle. It is assigned only when the id
     * comes from the intent, not from saved state.
     */
    private static Long displayReference;
    /**
     * Local row id of the order. It is static so that OrderFragment, a static nested class with no
     * activity reference, can build its line filter from it.
     */
    private static Long mLiteID;
    @BindView(R.id.txt_created_date)
    TextView txt_created_date;
    @BindView(R.id.txt_completed_date)
    TextView txt_completed_date;
    @BindView(R.id.txt_created_by)
    TextView txt_created_by;
    @BindView(R.id.txt_completed_by)
    TextView txt_completed_by;
    @BindView(R.id.txt_items)
    TextView txt_items;
    @BindView(R.id.txt_lines)
    TextView txt_lines;
    @BindView(R.id.txt_table)
    TextView txt_table;
    @BindView(R.id.txt_people)
    TextView txt_people;
    @BindView(R.id.row_service)
    TableRow row_service;
    @BindView(R.id.txt_name)
    TextView txt_name;
    @BindView(R.id.txt_sub_total)
    TextView txt_sub_total;
    @BindView(R.id.txt_service)
    TextView txt_service;
    @BindView(R.id.txt_discount)
    TextView txt_discount;
    @BindView(R.id.txt_tax)
    TextView txt_tax;
    @BindView(R.id.lbl_discount)
    TextView lbl_discount;
    @BindView(R.id.txt_tips)
    TextView txt_tips;
    @BindView(R.id.row_tips)
    TableRow row_tips;
    @BindView(R.id.txt_total)
    TextView txt_total;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.txt_cash)
    TextView txt_cash;
    @BindView(R.id.txt_card)
    TextView txt_card;
    @BindView(R.id.txt_cheque)
    TextView txt_cheque;
    @BindView(R.id.txt_sumup)
    TextView txt_sumup;
    @BindView(R.id.row_sumup)
    TableRow row_sumup;
    @BindView(R.id.row_card)
    TableRow row_card;
    @BindView(R.id.img_sumup_details)
    ImageView img_sumup_details;
    private SharedPreferences preferences;
    private Context mContext;
    private MaterialDialog transactionListDialog;
    /**
     * did and ref are read from fldDID and fldRef in updateTotals and sent unchanged as the "did"
     * and "ref" fields of the receipt email request.
     */
    private long did;
    private long ref;
    /**
     * SumUp rows for this order, newest _id first. The transaction list adapter and its item click
     * both read this cursor, so it stays open for the activity's lifetime and is closed in
     * onDestroy.
     */
    private Cursor cTrans;
    /**
     * Screen size class only, with the other screenLayout bits masked off. It decides whether the
     * line fragment is embedded and whether menu item 1 is added.
     */
    private int screenSize;
    /**
     * Order total from fldTotal. It is passed as fldAmount in the delete bundle that reaches the
     * audit log.
     */
    private double mTotal = 0;
    private String registerName;
    /**
     * Defaults to 1, so the PIN dialog guards deletion unless the preference is stored as 0 or
     * less.
     */
    private int employeeCount;
    private boolean auditLog;
    /**
     * Holds the most recent print task so that onPause can reach its progress dialog.
     */
    private AsyncTask<String, Integer, String> salesPrintTask;
    /**
     * Chooses between hard and soft deletion in deleteOrderConfirm and sets the fldSent value
     * stored with a new customer.
     */
    private boolean liteVersion;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed here rather than after reading because the transaction dialog opened from
        // img_sumup_details keeps using the cursor while the activity lives.
        if (cTrans != null) cTrans.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (salesPrintTask != null) {
            // Only the progress dialog of a running print task is dismissed; the task itself is
            // not cancelled here.
            if (salesPrintTask.getStatus() == AsyncTask.Status.RUNNING) {
                ((SalesPrint) salesPrintTask)._progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_closed_details);
        ButterKnife.bind(this);
        mContext = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        this.employeeCount = preferences.getInt("employee_count", 1);
        registerName = preferences.getString("registerName", "");
        // Keeps just the size bits of screenLayout, so the value compares directly against
        // constants such as SCREENLAYOUT_SIZE_LARGE.
        screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        auditLog = preferences.getBoolean("audit_log", false);
        liteVersion = preferences.getBoolean("liteVersion", false);
        boolean isHonExtendedOrLarger = (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        // A saved id is used first. Only when it is absent are the intent extras read, where
        // getLong returns 0 for a missing _id.
        mLiteID = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");
        if (mLiteID == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mLiteID = extras.getLong("_id");
                displayReference = extras.getLong("fldDisplayReference", 0);
            }
        }
        // mLiteID must be known before this point. updateTotals also sets mTotal, did and ref,
        // which the menu actions read later.
        setToolbar();
        updateTotals();
        // Large and extra-large screens embed the line list. Other sizes leave orientation
        // unrestricted and reach the lines through menu item 1 when the size is normal.
        if (isHonExtendedOrLarger) {
            renderOrder();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        updateExistingOtherTransactions();
        // This assigns cTrans, which the icon click listener below relies on.
        updateExistingSumUpTransactions();
        // With a logged-in SumUp merchant the card row is replaced by the SumUp row. The SumUp row
        // may already be visible if transactions were found above.
        if (preferences.getBoolean("sumupMerchantLoggedIn", false)) {
            row_card.setVisibility(View.GONE);
            row_sumup.setVisibility(View.VISIBLE);
        }
        img_sumup_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is rebuilt on every tap, so it always lists the current contents of
                // cTrans.
                transactionListDialog = new MaterialDialog.Builder(mContext)
                        .title(getResources().getString(R.string.lbl_transactions))
                        .customView(R.layout.order_list, false)
                        .theme(Theme.DARK)
                        .autoDismiss(true)
                        .build();
                transactionListDialog.show();
                ListView lv = (ListView) transactionListDialog.findViewById(android.R.id.list);
                setTransactionListAdapter(lv);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                        // The adapter is backed by cTrans itself, so a list position equals a
                        // cursor position. Moving the cursor selects the tapped transaction in _id
                        // descending order.
                        cTrans.moveToPosition(position);
                        SumUp su = new SumUp(mContext);
                        su.showTransactionDetails(cTrans, mLiteID);
                    }
                });
            }
        });
    }

    private void setTransactionListAdapter(ListView lv) {
        String[] uiBindFrom = new String[0];
        int[] uiBindTo = new int[0];
        // The shared cTrans object is passed in, so the cursor the adapter draws from is the same
        // one the item click repositions.
        TransactionAdapter adapter = new TransactionAdapter(mContext, R.layout.order_transaction_row, cTrans, uiBindFrom, uiBindTo);
        lv.setAdapter(adapter);
    }

    private void renderOrder() {
        // replace swaps out any fragment already in frm_order, so a recreated activity holds one
        // line list, not two. TRANSIT_NONE disables the change animation.
        OrderFragment orderFragment = OrderFragment.newInstance();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frm_order, orderFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.commit();
    }

    private void setToolbar() {
        toolbar.setTitle(getResources().getString(R.string.tender));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // This replaces the "tender" title set on the toolbar above. It shows the register
            // name, or options_register when unset, followed by the display reference, for example
            // "Till 1 - 1042".
            getSupportActionBar().setTitle(preferences.getString("registerName", getResources().getString(R.string.options_register)) + " - " + displayReference);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 1 to 5 are matched in onOptionsItemSelected. The view-order item is only
        // offered on normal screens, since large screens already embed the lines.
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            menu.add(Menu.NONE, 1, 1, R.string.lbl_view_order).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        menu.add(Menu.NONE, 2, 2, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Menu.NONE, 3, 3, R.string.email).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Menu.NONE, 4, 4, R.string.print).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Menu.NONE, 5, 5, R.string.help).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                //view line items
                String filter = "fldOrderID=" + mLiteID;
                // Lines are shown in fldSortOrder order. This cursor is closed when the dialog is
                // dismissed.
                final Cursor cOrderView = getContentResolver().query(PosandroBase.Line.CONTENT_URI, Shared.lineProjections, filter, null, "fldSortOrder");
                // The adapter wraps cOrderView directly, so that cursor must stay open while the
                // dialog is showing.
                MyLineAdapter adapter = new MyLineAdapter(mContext, R.layout.order_listrow, cOrderView, new String[]{}, new int[]{});
                MaterialDialog dialog = new MaterialDialog.Builder(mContext)
                        .title(getResources().getString(R.string.lbl_view_order))
                        .customView(R.layout.order_list, false)
                        .positiveText(R.string.cancel)
                        .theme(Theme.DARK)
                        .autoDismiss(true)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                cOrderView.close();
                            }
                        })
                        .show();
                // This covers closing by back press or touching outside. The isClosed check skips
                // a second close after onPositive has already closed the cursor.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        if (!cOrderView.isClosed()) cOrderView.close();
                    }
                });
                ListView lv = (ListView) dialog.findViewById(android.R.id.list);
                if (lv != null) {
                    lv.setAdapter(adapter);
                    // Horizontal gradient from transparent through -1, which is opaque white as an
                    // ARGB int, back to transparent. It matches the 1px divider OrderFragment
                    // uses.
                    GradientDrawable colorDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0, -1, 0});
                    lv.setDivider(colorDrawable);
                    lv.setDividerHeight(1);
                }
                break;
            case 2:
                // One bundle serves the PIN check, the confirmation text and the audit log. TYPE
                // lets onPinAccess recognise it as a delete request.
                Bundle dataBundle = new Bundle();
                dataBundle.putString("TYPE", "fldAccessDelete");
                dataBundle.putLong("_id", mLiteID);
                dataBundle.putLong("fldDisplayReference", displayReference);
                dataBundle.putString("fldAction", "DELETE ORDER");
                dataBundle.putDouble("fldAmount", mTotal);
                // With any employees configured the PIN dialog comes first. onPinAccess below then
                // routes a bundle whose TYPE is fldAccessDelete to the same confirmation.
                if (employeeCount > 0) {
                    new PinHelper(this).showPinDialog(dataBundle);
                } else {
                    deleteOrderConfirm(dataBundle);
                }
                break;
            case 3:
                // autoDismiss is off so that an invalid address or an offline device leaves the
                // form open for correction. Each path dismisses the dialog explicitly.
                new MaterialDialog.Builder(this)
                        .title(getResources().getString(R.string.lbl_email_receipt))
                        .customView(R.layout.email_receipt_dialog, true)
                        .positiveText(R.string.lbl_send)
                        .negativeText(android.R.string.cancel)
                        .theme(Theme.DARK)
                        .autoDismiss(false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(final MaterialDialog dialog) {
                                final EditText txt_name = (EditText) dialog.getView().findViewById(R.id.txt_name);
                                final EditText txt_email = (EditText) dialog.getView().findViewById(R.id.txt_email);
                                if (!Shared.isValidEmail(txt_email.getText().toString())) {
                                    Toast.makeText(mContext, getResources().getString(R.string.valid_email), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (Shared.isOnline(mContext)) {
                                    // accountid defaults to 0 when never stored. Every request
                                    // value is sent as a string.
                                    int accountid = preferences.getInt("accountid", 0);
                                    //send email to server api
                                    Map<String, String> vars = new HashMap<>();
                                    vars.put("accountid", accountid + "");
                                    vars.put("email", txt_email.getText().toString());
                                    vars.put("did", did + "");
                                    vars.put("ref", ref + "");
                                    vars.put("orderDisplayReference", displayReference + "");
                                    // The progress dialog cannot be cancelled, so the user waits
                                    // for the request. It is dismissed in both onResponse and
                                    // onFailure.
                                    final MaterialDialog dialog_progr = new MaterialDialog.Builder(mContext)
                                            .content(R.string.sending_email)
                                            .progress(true, 0)
                                            .cancelable(false)
                                            .build();
                                    dialog_progr.show();
                                    // enqueue runs the request off the main thread, and Retrofit
                                    // on Android delivers the callbacks back on the main thread,
                                    // where the dialogs are touched.
                                    Call<Object> call = ServiceAPI.getServiceAPIClient(null).sendReceiptEmail(vars);
                                    call.enqueue(new Callback<Object>() {
                                        @Override
                                        public void onResponse(Call<Object> call, Response<Object> response) {
                                            Log.e(TAG, response.raw().networkResponse().toString());
                                            dialog_progr.dismiss();
                                            // The email form closes before the body is parsed, so
                                            // a failed parse still leaves it closed.
                                            dialog.dismiss();
                                            try {
                                                // Whatever object Gson produced for the body is
                                                // serialised back to JSON to read "msg". If the key
                                                // is missing, a JSONException is thrown and handled
                                                // below by showing the HTTP code and message.
                                                JSONObject jObj = new JSONObject(new Gson().toJson(response.body()));
                                                if (!jObj.getString("msg").isEmpty()) {
                                                    Shared.MsgDialog(mContext, jObj.getString("msg"), mContext.getResources().getString(R.string.app_not));
                                                }
                                                //check if exists and insert/update customer
                                                if (!txt_name.getText().toString().trim().isEmpty()) {
                                                    // Contact and address fields are blanked. fldUpdated
                                                    // is stamped with the current time formatted by
                                                    // Shared.fmt.
                                                    final ContentValues _customer = new ContentValues();
                                                    _customer.put("fldName", txt_name.getText().toString().trim());
                                                    _customer.put("fldContact", "");
                                                    _customer.put("fldEmail", txt_email.getText().toString().trim());
                                                    _customer.put("fldAddress1", "");
                                                    _customer.put("fldAddress2", "");
                                                    _customer.put("fldAddress3", "");
                                                    _customer.put("fldAddress4", "");
                                                    _customer.put("fldAddress5", "");
                                                    _customer.put("fldPostcode", "");
                                                    _customer.put("fldUpdated", Shared.fmt.print(new DateTime()));
                                                    // The lookup is by email only. A positive id means a
                                                    // matching customer already exists.
                                                    final long mySqlID = CustomerManager.INSTANCE.checkIfCustomerExists(getBaseContext(), 0L, "", txt_email.getText().toString());
                                                    if (mySqlID > 0) {
                                                        //offer to update customer
                                                        final MaterialDialog.Builder db = new MaterialDialog.Builder(mContext);
                                                        db.title(R.string.app_not).content(R.string.lbl_customer_already_exists)
                                                                .theme(Theme.DARK)
                                                                .positiveText(R.string.yes)
                                                                .negativeText(R.string.no)
                                                                .autoDismiss(false)
                                                                .cancelable(false)
                                                                .callback(new MaterialDialog.ButtonCallback() {
                                                                    @Override
                                                                    public void onPositive(MaterialDialog dialog2) {
                                                                        // fldSent is set only when the user confirms, so
                                                                        // answering No saves nothing. It is 1 in the lite
                                                                        // version and 0 otherwise.
                                                                        _customer.put("fldSent", liteVersion ? 1 : 0);
                                                                        CustomerManager.INSTANCE.insertOrUpdateCustomer(getBaseContext(), mySqlID, _customer);
                                                                        dialog2.dismiss();
                                                                        dialog.dismiss();
                                                                    }

                                                                    @Override
                                                                    public void onNegative(MaterialDialog dialog) {
                                                                        super.onNegative(dialog);
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                                    } else {
                                                        // A new customer is inserted with id 0 without
                                                        // asking, after the form is closed.
                                                        dialog.dismiss();
                                                        _customer.put("fldSent", liteVersion ? 1 : 0);
                                                        CustomerManager.INSTANCE.insertOrUpdateCustomer(getBaseContext(), 0L, _customer);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                // Reached when the body has no "msg" string. The
                                                // HTTP status code and message are shown instead.
                                                e.printStackTrace();
                                                Shared.MsgDialog(mContext, response.code() + " " + response.message(), mContext.getResources().getString(R.string.app_not));
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Object> call, Throwable t) {
                                            // On a network failure only the progress dialog
                                            // closes. The email form stays open, so the user can
                                            // retry.
                                            dialog_progr.dismiss();
                                        }
                                    });
                                } else {
                                    // Offline: nothing is sent and the form stays open.
                                    Toast.makeText(mContext, getResources().getString(R.string.msg_not_online), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        }).build().show();
                break;
            case 4:
                // The running task is kept in salesPrintTask so onPause can dismiss its progress
                // dialog.
                salesPrintTask = new SalesPrint(mContext, mLiteID, null, 0L).execute();
                break;
            case 5:
                String msg = getResources().getString(R.string.msg_closed_order);
                Shared.MsgDialog(mContext, msg, mContext.getResources().getString(R.string.app_not));
                break;
        }
        // Every branch falls through to the base handler, which is where the home/up item is left
        // to be processed.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reached directly when employeeCount is 0 or less, or through onPinAccess after a PIN. The
     * confirmation text repeats the register name and display reference.
     */
    private void deleteOrderConfirm(final Bundle dataBundle) {
        final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
        dialogBuilder.iconRes(android.R.drawable.ic_dialog_info)
                .title(getResources().getString(R.string.app_not))
                .content(getResources().getString(R.string.void_order) + "\n\n" + registerName + " - " + dataBundle.getLong("fldDisplayReference"))
                .positiveText(getResources().getString(R.string.yes))
                .negativeText(getResources().getString(R.string.no))
                .theme(Theme.DARK)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        long id = dataBundle.getLong("_id");
                        Uri orderUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, id);
                        // In the full version the order is kept and only fldStatus is set to 2, so
                        // its lines remain. In the lite version the order row is removed, and its
                        // lines are removed only if at least one order row was actually deleted.
                        if (!liteVersion) {
                            ContentValues orderValues = new ContentValues();
                            orderValues.put("fldStatus", 2);
                            getContentResolver().update(orderUri, orderValues, null, null);
                        } else {
                            // completed order delete
                            if (getContentResolver().delete(orderUri, null, null) > 0) {
                                String linefilter = "fldOrderID=" + id;
                                getContentResolver().delete(PosandroBase.Line.CONTENT_URI, linefilter, null);
                            }
                        }
                        // On either path the user sees a toast, the bundle goes to the audit log
                        // and the activity finishes, since the order it shows is no longer
                        // current.
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.order_confirm_delete), Toast.LENGTH_LONG).show();
                        //Audit log entry
                        Shared.auditLog(ClosedOrder.this, auditLog, dataBundle, dataBundle.getLong("fldDisplayReference"));
                        finish();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }
                })
                .show();
    }

    @Override
    public void salesPrintUpdate(String msg) {
        // An empty message means the print succeeded and gives a short toast. Any other text is
        // shown in a dialog.
        if (!msg.isEmpty()) {
            Shared.MsgDialog(this, msg, getResources().getString(R.string.app_not));
        } else {
            Toast.makeText(this, getResources().getString(R.string.print_success), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the order row and the names of the users who created and completed it, fills the
     * header and totals views, and sets did, ref and mTotal. It also computes a display-only
     * service charge from a preference.
     */
    private void updateTotals() {
        String[] mOrderInfo = new String[]{};
        double mSubTotal = 0, mDiscount = 0, mDiscountPerc = 0, mTax = 0, mTips = 0;
        int mPeople = 0;

        // SQLite strftime turns the stored dates into day/month/year hour:minute text. Aliasing
        // them back to their column names lets getColumnIndexOrThrow find them.
        String[] projection = new String[]{"fldDiscountPercentage", "fldOrderInfo", "fldPeople", "fldSubTotal", "fldTax", "fldDiscountValue", "fldTips", "fldTotal", "fldDID", "fldRef", "strftime('%d/%m/%Y %H:%M',fldCreatedDate) as fldCreatedDate", "strftime('%d/%m/%Y %H:%M',fldUpdatedDate) as fldUpdatedDate", "fldItems", "fldLines", "fldPayment", "fldCompletedBy", "fldCreatedBy", "fldDisplayReference"};
        Uri orderUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
        Cursor cOrderTotals = getContentResolver().query(orderUri, projection, null, null, null);
        if (cOrderTotals.moveToFirst()) {
            did = cOrderTotals.getLong(cOrderTotals.getColumnIndexOrThrow("fldDID"));
            ref = cOrderTotals.getLong(cOrderTotals.getColumnIndexOrThrow("fldRef"));
            mDiscountPerc = cOrderTotals.getDouble(cOrderTotals.getColumnIndexOrThrow("fldDiscountPercentage"));
            // fldOrderInfo is pipe-separated. The code below reads index 0 as the table number, 1
            // as the name and 6 as a take-away flag. For example, "5|Ann|a|b|c|d|1" gives table 5,
            // name Ann and take-away.
            mOrderInfo = cOrderTotals.getString(cOrderTotals.getColumnIndexOrThrow("fldOrderInfo")).split("\\|");
            mPeople = cOrderTotals.getInt(cOrderTotals.getColumnIndexOrThrow("fldPeople"));
            mSubTotal = cOrderTotals.getDouble(cOrderTotals.getColumnIndexOrThrow("fldSubTotal"));
            mDiscount = cOrderTotals.getDouble(cOrderTotals.getColumnIndexOrThrow("fldDiscountValue"));
            mTax = cOrderTotals.getDouble(cOrderTotals.getColumnIndexOrThrow("fldTax"));
            mTips = cOrderTotals.getDouble(cOrderTotals.getColumnIndexOrThrow("fldTips"));
            mTotal = cOrderTotals.getDouble(cOrderTotals.getColumnIndexOrThrow("fldTotal"));
            txt_created_date.setText(cOrderTotals.getString(cOrderTotals.getColumnIndexOrThrow("fldCreatedDate")));
            txt_completed_date.setText(cOrderTotals.getString(cOrderTotals.getColumnIndexOrThrow("fldUpdatedDate")));
            txt_items.setText(String.valueOf(cOrderTotals.getInt(cOrderTotals.getColumnIndexOrThrow("fldItems"))));
            txt_lines.setText(String.valueOf(cOrderTotals.getInt(cOrderTotals.getColumnIndexOrThrow("fldLines"))));
            // Both user lookups use the ids stored on the order. If a user row is missing, that
            // name view keeps its layout text.
            Uri personUri = ContentUris.withAppendedId(PosandroBase.User.CONTENT_ID_URI_BASE, cOrderTotals.getInt(cOrderTotals.getColumnIndex("fldCompletedBy")));
            Cursor cursor = getContentResolver().query(personUri, new String[]{"fldName"}, null, null, null);
            Uri createdByUri = ContentUris.withAppendedId(PosandroBase.User.CONTENT_ID_URI_BASE, cOrderTotals.getInt(cOrderTotals.getColumnIndexOrThrow("fldCreatedBy")));
            Cursor cursor1 = getContentResolver().query(createdByUri, new String[]{"fldName"}, null, null, null);
            if (cursor.moveToFirst()) {
                txt_completed_by.setText((cursor.getString(cursor.getColumnIndexOrThrow("fldName"))));
            }
            cursor.close();
            if (cursor1.moveToFirst()) {
                txt_created_by.setText((cursor1.getString(cursor1.getColumnIndexOrThrow("fldName"))));
            }
            cursor1.close();
        }
        cOrderTotals.close();
        // Table, people and name are filled only on large and extra-large screens.
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift
            // when there is no table or no people count.
            if (Integer.valueOf(mOrderInfo[0]) > 0) {
                txt_table.setText(mOrderInfo[0]);
                findViewById(R.id.lbl_table).setVisibility(View.VISIBLE);
                txt_table.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.lbl_table).setVisibility(View.INVISIBLE);
                txt_table.setVisibility(View.INVISIBLE);
            }
            if (mPeople > 0) {
                txt_people.setText(String.valueOf(mPeople));
                findViewById(R.id.lbl_people).setVisibility(View.VISIBLE);
                txt_people.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.lbl_people).setVisibility(View.INVISIBLE);
                txt_people.setVisibility(View.INVISIBLE);
            }
            if (mOrderInfo[1].isEmpty()) {
                txt_name.setText("");
                findViewById(R.id.lbl_name).setVisibility(View.INVISIBLE);
            } else {
                txt_name.setText(mOrderInfo[1]);
                findViewById(R.id.lbl_name).setVisibility(View.VISIBLE);
            }
        }
        // Any non-zero value at index 6 marks a take-away order, which never shows a service
        // charge.
        boolean isTakeAway = Integer.valueOf(mOrderInfo[6]) != 0;
        if (preferences != null) {
            int service_charge = preferences.getInt("service_charge", 0);
            if (service_charge != 0 && !isTakeAway) {
                // The charge is derived from the preference percentage and is not stored. For
                // example, a subtotal of 40.00 with service_charge 10 gives 40 × 0.10 = 4.00.
                // txt_total is not changed by it.
                double charge = mSubTotal * ((double) service_charge / 100d);
                // "%.2f" follows the default locale, so the decimal separator may be a comma.
                txt_service.setText(String.format("%.2f", charge));
                row_service.setVisibility(View.VISIBLE);
            } else {
                row_service.setVisibility(View.GONE);
            }
        }
        txt_sub_total.setText(String.format("%.2f", mSubTotal));
        txt_discount.setText(String.format("%.2f", mDiscount));
        // The percentage is rounded half up for the label, so 12.5 shows as "(13%)".
        lbl_discount.setText(getResources().getString(R.string.discount) + " (" + Math.round(mDiscountPerc) + "%)");
        txt_tax.setText(String.format("%.2f", mTax));
        txt_tips.setText(String.format(getResources().getString(R.string.lbl_tips_info), String.format("%.2f", mTips)));
        // The tips row is shown for any non-zero value and hidden only when tips are exactly 0.
        if (mTips == 0) {
            row_tips.setVisibility(View.GONE);
        } else {
            row_tips.setVisibility(View.VISIBLE);
        }
        txt_total.setText(String.format("%.2f", mTotal));
    }

    @Override
    public void onPinAccess(Bundle dataBundle) {
        // Only delete requests are acted on here; any other TYPE passing the PIN check is ignored.
        if (dataBundle.getString("TYPE", "").equals("fldAccessDelete")) {
            deleteOrderConfirm(dataBundle);
        }
    }

    /**
     * Left empty: this screen starts no tender action.
     */
    @Override
    public void onTenderAccess(Bundle dataBundle) {
    }

    /**
     * Reads the stored cash, card and cheque amounts for the order. Each positive amount is
     * coloured green, and zero keeps the layout's colour.
     */
    private void updateExistingOtherTransactions() {
        String[] projection = new String[]{"fldCash", "fldCard", "fldCheque"};
        Uri orderUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
        Cursor cTransactions = getContentResolver().query(orderUri, projection, null, null, null);
        if ((cTransactions != null) && cTransactions.moveToFirst()) {
            double cash = cTransactions.getDouble(cTransactions.getColumnIndexOrThrow("fldCash"));
            double card = cTransactions.getDouble(cTransactions.getColumnIndexOrThrow("fldCard"));
            double cheque = cTransactions.getDouble(cTransactions.getColumnIndexOrThrow("fldCheque"));
            //display cash, card, cheque
            txt_cash.setText(String.format("%.2f", cash));
            txt_card.setText(String.format("%.2f", card));
            txt_cheque.setText(String.format("%.2f", cheque));
            if (cash > 0) {
                txt_cash.setTextColor(mContext.getResources().getColor(android.R.color.holo_green_light));
            }
            if (card > 0) {
                txt_card.setTextColor(mContext.getResources().getColor(android.R.color.holo_green_light));
            }
            if (cheque > 0) {
                txt_cheque.setTextColor(mContext.getResources().getColor(android.R.color.holo_green_light));
            }
            cTransactions.close();
        }
    }

    private void updateExistingSumUpTransactions() {
        String sumupFilter = "fldOrderID=" + mLiteID;
        // A null projection returns every column. The cursor is kept in cTrans rather than closed,
        // for the transaction dialog.
        cTrans = getContentResolver().query(PosandroBase.SumUp.CONTENT_URI, null, sumupFilter, null, "_id DESC");
        if (cTrans != null) {
            // The details icon appears when any transaction exists, even if none succeeded.
            if (cTrans.getCount() > 0) {
                img_sumup_details.setVisibility(View.VISIBLE);
            }
            BigDecimal total = new BigDecimal(0);
            if (cTrans.moveToFirst()) {
                while (!cTrans.isAfterLast()) {
                    String status = cTrans.getString(cTrans.getColumnIndexOrThrow("fldStatus"));
                    // Only SUCCESSFUL rows count. Amounts are parsed from their string form into
                    // BigDecimal so the sum is exact, for example "10.10" + "5.20" = 15.30. The
                    // result becomes a double only for display.
                    if (status.equals("SUCCESSFUL")) {
                        BigDecimal transactionTotal = new BigDecimal(cTrans.getString(cTrans.getColumnIndexOrThrow("fldAmount")));
                        total = total.add(transactionTotal);
                    }
                    cTrans.moveToNext();
                }
                // The loop leaves cTrans after the last row. The item click repositions it before
                // each use.
                txt_sumup.setText(String.format("%.2f", total.doubleValue()));
                txt_sumup.setTextColor(getResources().getColor(android.R.color.holo_green_light));
                // The row is shown whenever any transaction rows exist, even if the successful
                // total is 0.00.
                row_sumup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Lists the order's lines in fldSortOrder order through a CursorLoader, so the query runs off
     * the main thread and the list refreshes when the loader delivers a new cursor.
     */
    public static class OrderFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
        private MyLineAdapter mLineAdapter;
        private String[] uiBindFrom = new String[]{};
        int[] uiBindTo = new int[]{};

        public static OrderFragment newInstance() {
            return new OrderFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.order_list, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The adapter starts with no cursor and receives one in onLoadFinished.
            mLineAdapter = new MyLineAdapter(getActivity(), R.layout.order_listrow, null, uiBindFrom, uiBindTo);
            setListAdapter(mLineAdapter);
            // Loader id 1 is reused if it already exists, so a restored fragment reconnects to its
            // loader instead of querying again.
            getLoaderManager().initLoader(1, null, this);
            GradientDrawable colorDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0, -1, 0});
            getListView().setDivider(colorDrawable);
            getListView().setDividerHeight(1);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Built from the activity's static mLiteID, which onCreate has set before renderOrder
            // adds this fragment.
            String filter = "fldOrderID=" + mLiteID;
            return new CursorLoader(getActivity(), PosandroBase.Line.CONTENT_URI, Shared.lineProjections, filter, null, "fldSortOrder");

        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mLineAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference before the loader closes the old cursor, so the list
            // never reads a closed cursor.
            mLineAdapter.swapCursor(null);
        }
    }
}
