/*
 * Static helpers used across the point-of-sale screens: connectivity and GPS checks, push-token
 * registration with the backend, tax and currency arithmetic, shared date, period and number
 * formatters, several dialogs, and audit rows written through a content provider. Most methods
 * take a Context and act at once. updateFCMToken sends its request asynchronously and stores the
 * token in default shared preferences only after a successful response. The percentage dialog and
 * AmountDialog pass their results straight to the hosting NewOrder or Tender activity, or to a
 * target fragment, by casting, so they must be shown from those hosts. AmountDialog keeps the
 * typed amount as a string and reformats the field as digits arrive.
 */
package com.melterio.utils;

import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.material.snackbar.Snackbar;
import com.melterio.R;
import com.melterio.data.PosandroBase;
import com.melterio.service.ServiceAPI;
import com.melterio.ui.orders.NewOrder;
import com.melterio.ui.orders.Tender;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds only static members and nested dialog fragments; shared formatters are static mutable
 * objects used by every caller.
 */
public class Shared {

    /**
     * Fixed two-decimal pattern with at least one integer digit, so 5 prints as 5.00; the decimal
     * symbol comes from the device's default locale.
     */
    public static final DecimalFormat formated = new DecimalFormat("####0.00");

    /**
     * Column names kept in one fixed order; any caller that reads a cursor by position depends on
     * this order staying the same.
     */
    public static String[] lineProjections = new String[]{"_id", "fldItemID", "fldQty", "fldItem", "fldUnitPrice", "fldTaxValue", "fldLineTotal", "fldExtras", "fldExtInfo", "fldExtraTotal", "fldDiscountValue", "fldGroup", "fldSortOrder", "fldBillID", "fldSeperator", "fldForcedModifier", "fldOverride", "fldPoints"};
    /**
     * Number format for the default locale, used by AmountDialog to parse the entered tip, so a
     * comma decimal separator is accepted where the locale uses one.
     */
    public static NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());

    //Date Time Formatting
    public static DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Long receipt form such as weekday, day, month name, year and 24-hour time, with names in the
     * default locale.
     */
    public static DateTimeFormatter fmtDisplayReceipt = DateTimeFormat.forPattern("EEEE dd MMMM yyyy, HH:mm");
    public static DateTimeFormatter fmtDisplayKitchen = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
    public static DateTimeFormatter fmtHM = DateTimeFormat.forPattern("HH:mm");
    public static DateTimeFormatter fmtDisplayDate = DateTimeFormat.forPattern("dd/MM/yyyy");
    public static DateTimeFormatter fmtSqlDate = DateTimeFormat.forPattern("yyyy-MM-dd");
    /**
     * Prints at least two digits per field, and always prints hours and minutes, so 1 hour 5
     * minutes gives 01:05. Days follow the builder's default zero rule.
     */
    public static PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
            .minimumPrintedDigits(2).appendDays().appendSeparatorIfFieldsBefore(":").printZeroAlways()
            .appendHours()      // hours here
            .appendLiteral(":") // separator
            .appendMinutes()    // minutes here
            .toFormatter();     // new formatter
    /**
     * Same as periodFormatter, but printZeroNever drops days when they are zero. The colon after
     * days is added only if days were printed, so 1 hour 5 minutes gives 01:05.
     */
    public static PeriodFormatter periodFormatterClock = new PeriodFormatterBuilder()
            .minimumPrintedDigits(2).appendDays().printZeroNever().appendSeparatorIfFieldsBefore(":").printZeroAlways()
            .appendHours()      // hours here
            .appendLiteral(":") // separator
            .appendMinutes()    // minutes here
            .toFormatter();     // new formatter

    /**
     * Adds seconds to the clock form, so 1 hour 5 minutes 9 seconds gives 01:05:09.
     */
    public static PeriodFormatter periodOnline = new PeriodFormatterBuilder()
            .minimumPrintedDigits(2).appendDays().printZeroNever().appendSeparatorIfFieldsBefore(":").printZeroAlways()
            .appendHours()      // hours here
            .appendLiteral(":") // separator
            .appendMinutes()    // minutes here
            .printZeroAlways()
            .appendLiteral(":") // separator
            .appendSeconds()    // seconds here
            .toFormatter();     // new formatter

    /**
     * Months and days with singular or plural suffixes joined by the ampersand separator, so 1
     * month and 1 day prints as "1 month & 1 day ".
     */
    public static final PeriodFormatter formatterExpires = new PeriodFormatterBuilder()
            .appendMonths().appendSuffix(" month ", " months ")
            .appendSeparator("& ").printZeroAlways()
            .appendDays().appendSuffix(" day ", " days ")
            .toFormatter();

    static final String TAG = Shared.class.getCanonicalName();

    /**
     * Returns false when there is no active network, and when the active network exists but is not
     * connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Any exception from the provider check is logged and treated as GPS off, so the method never
     * throws for that check.
     */
    public static final boolean isGPSEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return gps_enabled;
    }

    /**
     * Does nothing unless regId is non-null, the device is online and a positive account id is
     * stored under "accountid". The request carries uid, account_id, the stored access token and
     * the new regID.
     */
    public static void updateFCMToken(final Context context, final String regId) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final int account_id = preferences.getInt("accountid", 0);
        if (regId != null && Shared.isOnline(context) && account_id > 0) {
            Map<String, String> params = new HashMap<>();

            params.put("uid", preferences.getInt("uid", 0) + "");
            params.put("account_id", account_id + "");
            params.put("token", preferences.getString("accessToken", ""));
            params.put("regID", regId);

            // enqueue runs the call off the calling thread and reports back through the callback,
            // so this method returns before the server answers.
            Call<Object> result = ServiceAPI.getServiceAPIClient(null).updateFCMToken(params);

            result.enqueue(new Callback<Object>() {

                @Override
                public void onResponse(Call<Object> call, Response<Object> response) {

                    Log.e(TAG, response.raw().networkResponse().toString());

                    if (response.isSuccessful()) {
                        // The token is saved only on a successful response, so after a failed
                        // attempt the stored regID keeps its previous value.
                        preferences.edit().putString("regID", regId).apply();

                    } else {
                        Log.e(TAG, response.code() + " - " + response.message());
                    }

                }

                @Override
                public void onFailure(Call<Object> call, Throwable t) {
                    Log.e(TAG, t.toString());

                }
            });

        }
    }

    /**
     * tax_type 1 adds tax on top of total; any other value treats total as tax-inclusive.
     * Exclusive example: rate 20, total 10.00 gives 0.20 times 10 = 2.00. Inclusive example: rate
     * 20, total 12.00 gives net 12 / 1.2 = 10.00 and tax 12.00 - 10.00 = 2.00.
     */
    public static double taxValue(int tax_type, double tax_rate, double total) {
        BigDecimal tax;
        BigDecimal net;
        if (tax_type == 1) {
            // new BigDecimal(double) keeps the exact binary value of the product, so HALF_DOWN
            // rounds that exact value to two places, not its decimal spelling.
            tax = new BigDecimal((tax_rate / 100) * total).setScale(2, RoundingMode.HALF_DOWN); //EXCLUSIVE (multiply by rate)
        } else {
            // The net is rounded first and the tax is the remainder, so the rounded net plus the
            // tax adds back to total.
            net = new BigDecimal(total / (1 + tax_rate / 100)).setScale(2, RoundingMode.HALF_EVEN); //NET
            tax = new BigDecimal(total - net.doubleValue()).setScale(2, RoundingMode.HALF_EVEN); //TAX INC
        }
        return tax.doubleValue();
    }

    /**
     * Works on the whole line: qty times unit total, less the discount. Example with rate 20, qty
     * 2, total 6.00 and discount 2.00, so the line is 10.00: exclusive gives 0.20 times 10 = 2.00;
     * inclusive gives 10 - 10 / 1.2 = 1.666..., rounded to 1.67.
     */
    public static double taxValueExtra(int tax_type, double tax_rate, int qty, double total, double discount_value) {
        BigDecimal tax;
        if (tax_type == 1) {
            tax = new BigDecimal((tax_rate / 100) * (qty * total - discount_value)).setScale(2, RoundingMode.HALF_DOWN); //EXCLUSIVE
        } else {
            // The line total is rounded to two places before the tax is taken out, so the tax
            // comes from the rounded amount.
            BigDecimal newline_total = new BigDecimal(qty * total - discount_value).setScale(2, RoundingMode.HALF_EVEN);
            tax = new BigDecimal(newline_total.doubleValue() - newline_total.doubleValue() / (1 + (tax_rate / 100))).setScale(2, RoundingMode.HALF_EVEN);
        }
        return tax.doubleValue();
    }

    /**
     * Null or empty input returns false before the platform email pattern is tried.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * A null locale falls back to the device default. The decimal separator follows the locale, so
     * 3.5 prints as 3.50, or 3,50 under a German locale.
     */
    public static String formatCurrency(Locale locale, double value) {
        if (locale == null) locale = Locale.getDefault();
        return String.format(locale, "%.2f", value);
    }

    /**
     * type is shown as the title. The dialog cannot be cancelled by back or outside taps, so only
     * the OK button closes it.
     */
    public static void MsgDialog(Context aContext, String message, final String type) {
        MaterialDialog.Builder mDialog = new MaterialDialog.Builder(aContext).iconRes(android.R.drawable.ic_dialog_info)
                .title(type)
                .content(message)
                .positiveText(aContext.getResources().getString(android.R.string.ok))
                .theme(Theme.DARK)
                .cancelable(false);
        mDialog.show();
    }


    /**
     * type "DISCOUNT_PERCENTAGE" needs context to be a NewOrder that shows a fragment tagged
     * "dialogDiscount". type "SUMUP_TIP_PERCENTAGE" needs context to be a Tender. A zero value
     * leaves the field empty.
     */
    public static void showPercentageDialog(final Context context, final String type, int value) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(context.getResources().getString(R.string.lbl_enter_discount_percentage))
                .customView(R.layout.amount_percentage, false)
                .theme(Theme.DARK)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(context.getResources().getString(R.string.ok))
                .negativeText(context.getResources().getString(R.string.cancel))
                .callback(new MaterialDialog.ButtonCallback() {
                    // Because autoDismiss is off, the dialog stays open when the input is empty or
                    // above 100 and a toast is shown. It closes only after a value up to 100 has
                    // been applied.
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        super.onPositive(materialDialog);
                        EditText txt_amount = (EditText) materialDialog.findViewById(R.id.txt_amount);

                        if (!txt_amount.getText().toString().isEmpty()) {
                            if (Double.valueOf(txt_amount.getText().toString()) <= 100) {

                                if (type.equals("DISCOUNT_PERCENTAGE")) {
                                    // Writes the percentage, with a percent sign, into the
                                    // discount dialog's field, sets discountPercentage,
                                    // recalculates the discount value, and resets the
                                    // named-discount spinner to its first entry. The spinner reset
                                    // makes the typed percentage take the place of any named
                                    // discount.
                                    DialogFragment fragment = (DialogFragment) ((NewOrder) context).getFragmentManager().findFragmentByTag("dialogDiscount");
                                    EditText discount = (EditText) fragment.getView().findViewById(R.id.txt_discount);
                                    discount.setText(txt_amount.getText().toString() + "%");
                                    NewOrder.DiscountDialog frag = (NewOrder.DiscountDialog) fragment;
                                    frag.discountPercentage = Double.valueOf(txt_amount.getText().toString());
                                    frag.workOutDiscountValue();
                                    frag.spn_named_discount.setSelection(0);
                                } else if (type.equals("SUMUP_TIP_PERCENTAGE")) {
                                    ((Tender) context).workoutTipValueByPercentage(Double.valueOf(txt_amount.getText().toString()));
                                }
                                // Any other type passes the checks and closes the dialog without
                                // applying the value.
                                materialDialog.dismiss();
                            } else
                                Toast.makeText(context, context.getResources().getString(R.string.lbl_enter_value_100), Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(context, context.getResources().getString(R.string.lbl_enter_value_100), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        super.onNegative(materialDialog);
                        materialDialog.dismiss();
                    }
                })
                .build();

        Button n1 = (Button) dialog.findViewById(R.id.btn1);
        Button n2 = (Button) dialog.findViewById(R.id.btn2);
        Button n3 = (Button) dialog.findViewById(R.id.btn3);
        Button n4 = (Button) dialog.findViewById(R.id.btn4);
        Button n5 = (Button) dialog.findViewById(R.id.btn5);
        Button n6 = (Button) dialog.findViewById(R.id.btn6);
        Button n7 = (Button) dialog.findViewById(R.id.btn7);
        Button n8 = (Button) dialog.findViewById(R.id.btn8);
        Button n9 = (Button) dialog.findViewById(R.id.btn9);
        Button n0 = (Button) dialog.findViewById(R.id.btn0);
        Button btnClear = (Button) dialog.findViewById(R.id.btn_clear);
        final EditText txt_amount = (EditText) dialog.findViewById(R.id.txt_amount);
        // Text is prefilled only for non-zero values, so the first digit pressed becomes the whole
        // entry when value is 0.
        if (value != 0) {
            txt_amount.setText(value + "");
        }
        // The dialog is shown before the keypad listeners are attached; each digit button appends
        // its digit to the field's current text.
        dialog.show();

        n1.setOnClickListener(v -> txt_amount.setText(txt_amount.getText().toString() + "1"));

        n2.setOnClickListener(v -> txt_amount.setText(txt_amount.getText().toString() + "2"));

        n3.setOnClickListener(v -> txt_amount.setText(txt_amount.getText().toString() + "3"));

        n4.setOnClickListener(v -> txt_amount.setText(txt_amount.getText().toString() + "4"));

        n5.setOnClickListener(v -> txt_amount.setText(txt_amount.getText().toString() + "5"));

        n6.setOnClickListener(v -> txt_amount.setText(txt_amount.getText().toString() + "6"));

        n7.setOnClickListener(v -> txt_amount.setText(txt_amount.getText().toString() + "7"));

        n8.setOnClickListener(v -> txt_amount.setText(txt_amount.getText().toString() + "8"));

        n9.setOnClickListener(v -> txt_amount.setText(txt_amount.getText().toString() + "9"));

        n0.setOnClickListener(v -> txt_amount.setText(txt_amount.getText().toString() + "0"));

        // Clear empties the field, and the positive button then treats the empty field as invalid.
        btnClear.setOnClickListener(v -> txt_amount.setText(""));
    }

    /**
     * Reads the bundled asset changelog.txt line by line into one string with each line ended by a
     * newline. The custom view is wrapped in a scroll view so long logs can be scrolled.
     */
    public static void showChangeLog(final Context context) {
        MaterialDialog dialog = new MaterialDialog.Builder(context).title(context.getResources().getString(R.string.lbl_change_log))
                .customView(R.layout.message, true)
                .theme(Theme.DARK)
                .positiveText(context.getResources().getString(android.R.string.ok))
                .autoDismiss(true)
                .build();

        TextView txt_message = (TextView) dialog.getView().findViewById(R.id.txt_message);

        String message;

        String line;
        StringBuilder contents = new StringBuilder();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("changelog.txt")));

            // If reading fails partway, the lines read so far are still shown after the error
            // toast; if the file cannot be opened, the dialog shows empty text.
            while ((line = reader.readLine()) != null) {
                contents.append(line);
                contents.append('\n');
            }
        } catch (IOException e) {
            Toast.makeText(context, "Error reading file!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } finally {
            // Errors while closing the reader are ignored, so they never replace the result or
            // show a second message.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        message = contents.toString();

        txt_message.setText(message);

        dialog.show();
    }

    public static void multiSyncSnackbar(Context context, View layout) {

        // The snackbar stays until its action is pressed; the action listener is empty because
        // pressing an action dismisses a Snackbar by itself.
        Snackbar snackbar = Snackbar
                .make(layout, context.getString(R.string.msg_not_online_multiple), Snackbar.LENGTH_INDEFINITE)
                .setAction(context.getResources().getString(R.string.dismiss), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
// Changing message text color
        TextView txt_message = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        // The message view is found by the library's snackbar_text id. It is set to white and
        // allowed up to five lines so the longer offline message is not cut to the default limit.
        txt_message.setTextColor(Color.WHITE);
        txt_message.setMaxLines(5);
// Showing the Snackbar
        snackbar.show();
    }

    /**
     * Writes nothing when isAuditOn is false. The bundle supplies fldAmount, fldName, fldAction,
     * fldUserID and, for voids, orderID; sentBy is stored as fldSentBy.
     */
    public static void auditLog(Context context, boolean isAuditOn, Bundle bundle, long sentBy) {

        if (isAuditOn) {
            Uri uri;
            //get values from bundle
            double value = bundle.getDouble("fldAmount");
            // An empty or missing fldName falls back to the user name stored in default
            // preferences under "user".
            String name = !bundle.getString("fldName", "").isEmpty() ? bundle.getString("fldName", "") : PreferenceManager.getDefaultSharedPreferences(context).getString("user", "");
            String what = bundle.getString("fldAction", "");

            // For a void with sentBy 0, the order row found by orderID supplies its display
            // reference as sentBy and its total as the amount. If no row matches, the caller's
            // values are kept.
            if (what.equals("VOID ORDER") && sentBy == 0) {// if order void and we don't know displayReference
                uri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, bundle.getLong("orderID", 0));
                Cursor returnCursor = context.getContentResolver().query(uri, new String[]{"fldDisplayReference", "fldTotal"}, null, null, null);
                if (returnCursor != null) {
                    if (returnCursor.moveToFirst()) {
                        sentBy = returnCursor.getLong(returnCursor.getColumnIndexOrThrow("fldDisplayReference"));
                        value = returnCursor.getDouble(returnCursor.getColumnIndexOrThrow("fldTotal"));
                    }
                    returnCursor.close();
                }
            }

            DateTime dt = new DateTime();
            ContentValues cv = new ContentValues();
            // A missing fldUserID is stored as 2.
            cv.put("fldUserID", bundle.getInt("fldUserID", 2));
            cv.put("fldName", name);
            cv.put("fldAction", what);
            cv.put("fldSentBy", sentBy);
            cv.put("fldAmount", value);
            // The timestamp is the current local time in yyyy-MM-dd HH:mm:ss form from the shared
            // fmt formatter.
            cv.put("fldTimestamp", Shared.fmt.print(dt));
            context.getContentResolver().insert(PosandroBase.Audit.CONTENT_URI, cv);
        }
    }

    //---------------------------------------------MyDialog Fragments--------------------------------------------------------//

    public static class MsgDialogItem extends DialogFragment {

        /**
         * The framework recreates fragments through a public no-argument constructor, so any data
         * must travel in the arguments bundle, not in constructor parameters.
         */
        public MsgDialogItem() {

        }

        /**
         * The bundle must hold string values under item, description, tax_rate and price, which
         * onCreateView reads back.
         */
        public static MsgDialogItem newInstance(Bundle bundle) {
            MsgDialogItem fragment = new MsgDialogItem();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // STYLE_NO_TITLE removes the dialog's title bar, so the inflated layout fills the
            // window.
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.msg_dialog_item, container, false);
            Button btn_ok = (Button) v.findViewById(R.id.btn_ok);
            TextView item = (TextView) v.findViewById(R.id.txt_item);
            TextView description = (TextView) v.findViewById(R.id.txt_description);
            TextView tax_rate = (TextView) v.findViewById(R.id.txt_tax_rate);
            TextView price = (TextView) v.findViewById(R.id.txt_price);

            item.setText(getArguments().getString("item"));
            description.setText(getArguments().getString("description"));
            // The stored rate is a string; a percent sign is appended for display, so "20" shows
            // as 20%.
            tax_rate.setText(getArguments().getString("tax_rate") + "%");
            price.setText(getArguments().getString("price"));

            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MsgDialogItem.this.dismiss();
                }
            });
            return v;
        }
    }

    /**
     * Keypad dialog for entering a money amount. Typed digits build up from the right as cents,
     * and Save sends the value to a Tender, to NewOrder's order fragment, or to a target fragment,
     * depending on requestType.
     */
    public static class AmountDialog extends DialogFragment {

        // Our widgets
        private EditText txt_amount;
        /**
         * Keypad buttons bound in onCreateView; padDot adds two zeros and padClear resets the
         * entry.
         */
        private Button padNumber1, padNumber2, padNumber3, padNumber4, padNumber5, padNumber6, padNumber7, padNumber8, padNumber9, padNumber0, padDot, padClear;
        /**
         * Chooses where Save sends the value: 3 goes to NewOrder's order fragment, 1 to the target
         * fragment, and any other value to Tender as a tip.
         */
        private int requestType;
        /**
         * Shown in the field when the view is built; it is not copied into myAmount.
         */
        private double preValue;
        /**
         * Running amount as text. The watcher strips its separators, reads the digits as cents and
         * writes it back with two decimals.
         */
        private String myAmount = "0.00";

        /**
         * Create a new instance of AmountDialog for the given request type,
         * prefilled with the given value.
         */
        public static AmountDialog newInstance(int requestType, double value) {
            // requestType and preValue are stored in fields and in the arguments bundle, so a
            // recreated fragment reads them back in onCreate.
            AmountDialog f = new AmountDialog();
            f.requestType = requestType;
            f.preValue = value;
            Bundle args = new Bundle();
            args.putInt("requestType", requestType);
            args.putDouble("preValue", value);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppBaseDialog);
            // Reading back from the arguments keeps requestType and preValue after the fragment is
            // recreated, when the fields set in newInstance are lost; the current field values act
            // as defaults.
            Bundle args = getArguments();
            if (args != null) {
                requestType = args.getInt("requestType", requestType);
                preValue = args.getDouble("preValue", preValue);
            }

        }

        /**
         * Appends to both myAmount and the field. Changing the field fires the watcher, which then
         * rebuilds the text from myAmount alone.
         */
        private void setMyAmount(String num) {

            myAmount += num;
            txt_amount.setText(txt_amount.getText().toString() + num);

        }

        /**
         * The system calls this to get the DialogFragment's layout, regardless
         * of whether it's being displayed as a dialog or an embedded fragment.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout to use as dialog or embedded fragment

            View view = inflater.inflate(R.layout.amount_dialog, container, false);
            txt_amount = (EditText) view.findViewById(R.id.txt_amount);
            // Set before the watcher is added, so this prefill is not reformatted. The first key
            // press replaces it with text built from myAmount, which starts at 0.00.
            txt_amount.setText(formatCurrency(null, preValue));
            padNumber0 = (Button) view.findViewById(R.id.n0);
            padNumber1 = (Button) view.findViewById(R.id.n1);
            padNumber2 = (Button) view.findViewById(R.id.n2);
            padNumber3 = (Button) view.findViewById(R.id.n3);
            padNumber4 = (Button) view.findViewById(R.id.n4);
            padNumber5 = (Button) view.findViewById(R.id.n5);
            padNumber6 = (Button) view.findViewById(R.id.n6);
            padNumber7 = (Button) view.findViewById(R.id.n7);
            padNumber8 = (Button) view.findViewById(R.id.n8);
            padNumber9 = (Button) view.findViewById(R.id.n9);
            padDot = (Button) view.findViewById(R.id.nDot);
            padClear = (Button) view.findViewById(R.id.btnClear);

            padNumber1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setMyAmount("1");

                }
            });


            padNumber2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setMyAmount("2");

                }
            });


            padNumber3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setMyAmount("3");

                }
            });


            padNumber4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setMyAmount("4");

                }
            });


            padNumber5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setMyAmount("5");

                }
            });


            padNumber6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setMyAmount("6");

                }
            });


            padNumber7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setMyAmount("7");

                }
            });


            padNumber8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setMyAmount("8");

                }
            });


            padNumber9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setMyAmount("9");

                }
            });


            padNumber0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setMyAmount("0");

                }
            });


            padDot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Appending two zeros moves the amount up by two digit places, so 0.12 becomes
                    // 0.1200, which is read as 1200 cents, giving 12.00.
                    setMyAmount("00");
                }
            });


            padClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets the running amount first, so the watcher, fired by the setText below,
                    // rebuilds 0.00 from it.
                    myAmount = "0.00";

                    // The text comes from String.format with the default locale, but the watcher
                    // rebuilds the field from myAmount.
                    txt_amount.setText(String.format("%.2f", 0.00));

                }
            });
            txt_amount.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                // Builds the field from myAmount, not from the typed text. Example: myAmount 0.00,
                // press 1 gives 0.001; stripping gives 0001, which is 1 cent, so 0.01. Press 2
                // gives 0.012, then 12 cents, so 0.12.
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                    // The listener is removed while the field is rewritten below; otherwise
                    // setText would call onTextChanged again and keep reformatting.
                    txt_amount.removeTextChangedListener(this);

                    // Removes dollar signs, commas and dots, leaving only digits, which are then
                    // read as a count of cents.
                    String amount = myAmount.toString().replaceAll("[$,.]", "");
                    double parsed = Double.parseDouble(amount);
                    // UK symbols fix the dot as the decimal separator, so the next round of
                    // stripping still finds the separator it removes.
                    DecimalFormat formatter = new DecimalFormat("####0.00", new DecimalFormatSymbols(Locale.UK));
                    String formatted = formatter.format((parsed / 100));

                    myAmount = formatted;

                    // The field gets the locale-formatted form of the amount and the cursor is
                    // placed at the length of the stored text.
                    txt_amount.setText(String.format("%.2f", Double.valueOf(formatted)));
                    txt_amount.setSelection(formatted.length());

                    // Re-added last so later key presses trigger the reformatting again.
                    txt_amount.addTextChangedListener(this);

                }
            });
            final Button btnSave = (Button) view.findViewById(R.id.btn_save);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // requestType 1 and 3 pass the field text as it is. Every other type is parsed
                    // as a tip for Tender.
                    if (requestType != 1 && requestType != 3) {
                        double tipAmount = 0.00d;
                        try {
                            // A parse failure is only logged, and the tip is sent as 0.00.
                            tipAmount = nf.parse(txt_amount.getText().toString()).doubleValue();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        ((Tender) getActivity()).updateTips(tipAmount, true);
                    } else if (requestType == 3) {
                        ((NewOrder) getActivity()).frgOrder.overrideDialogResults(txt_amount.getText().toString());
                    } else {
                        // The target fragment receives result code 1 and an intent holding the
                        // request type and the amount text, so it must have been set with
                        // setTargetFragment before showing.
                        Intent intent = new Intent();
                        intent.putExtra("request", requestType);
                        intent.putExtra("amount", txt_amount.getText().toString());

                        getTargetFragment().onActivityResult(getTargetRequestCode(), 1, intent);
                    }
                    AmountDialog.this.dismiss();
                }
            });

            final Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling a price override (type 3) before any override was applied turns
                    // the override switch back off.
                    AmountDialog.this.dismiss();
                    if (requestType == 3 && !((NewOrder) getActivity()).frgOrder.priceOverrideSet) {
                        ((NewOrder) getActivity()).frgOrder.switch_override.setChecked(false);
                    }
                }
            });

            return view;
        }


    }
}
