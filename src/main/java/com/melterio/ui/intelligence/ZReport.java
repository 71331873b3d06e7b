/*
 * Shows an end-of-day sales summary for one device on a chosen date, optionally narrowed to one
 * employee, and lets the user print it, email it, enter counted amounts or delete the summarised
 * orders. onCreateView reads preferences and loads trading hours, employees and tax settings from
 * content providers, then calls renderScreen. renderScreen builds a trading window and the shared
 * selection endOfDaySelection, runs aggregate queries, fills the views and the summary fields, and
 * finally rebuilds the reporting-category rows. The summary fields, and the actual* amounts
 * entered through the actuals dialog, feed the print bundle, the email request and the on-screen
 * text. The reporting rows, the SumUp totals and deletion all reuse the selection that
 * renderScreen last built, so renderScreen must run before any of them.
 */
package com.melterio.ui.intelligence;

import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.Gson;
import com.melterio.R;
import com.melterio.data.PosandroBase;
import com.melterio.models.Order;
import com.melterio.printing.ZPrint;
import com.melterio.service.ServiceAPI;
import com.melterio.utils.Shared;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A date picker opened from txt_date reports back through onDateSet on this fragment. Every other
 * user action comes from the spinner listener or the floating action menu.
 */
public class ZReport extends Fragment implements
        DatePickerDialog.OnDateSetListener {

    /**
     * Log tag used for the selection log and for the email request logs.
     */
    private static final String TAG = Fragment.class.getName();

    @BindView(R.id.multiple_actions) FloatingActionsMenu action_menu;

    /**
     * Default shared preferences, read in onCreateView and read again later for printer settings,
     * the account id and the email address to prefill.
     */
    private SharedPreferences preferences;
    /**
     * When true, the SumUp group is shown and renderScreen also totals successful SumUp rows
     * linked to the summarised orders.
     */
    private boolean sumUpLoggedIn = false;
    /**
     * Register name shown in the header and passed on to printing and email.
     */
    private String register = "";
    /**
     * Read from the "uid" preference and matched against fldCompletedDID, so only orders completed
     * on this device are summarised.
     */
    private int did;
    /**
     * Semicolon-separated list of category names. Each name becomes one label and value row under
     * the SumUp total.
     */
    private String reportingCategories;
    /**
     * Preference switch for the reporting-category rows and for sending them on when printing or
     * emailing. It defaults to true when the key is absent.
     */
    private boolean reportingCategoriesPref;

    // Layout elements
    @BindView(R.id.constraint_layout) ConstraintLayout constraintLayout;
    /**
     * Vertical guide that right-aligns the dynamic category values.
     */
    @BindView(R.id.guideline5) Guideline guideline5;
    /**
     * Vertical guide that left-aligns the dynamic category labels.
     */
    @BindView(R.id.guideline6) Guideline guideline6;
    @BindView(R.id.group_sumup) Group group_sumup;
    @BindView(R.id.spn_employee) Spinner spn_employee;
    @BindView(R.id.txt_date) EditText txt_date;
    @BindView(R.id.txt_device) TextView txt_device;
    @BindView(R.id.txt_start) TextView txt_start;
    @BindView(R.id.txt_end) TextView txt_end;
    @BindView(R.id.txt_transactions) TextView txt_transactions;
    @BindView(R.id.txt_sold) TextView txt_sold;
    @BindView(R.id.txt_average) TextView txt_average;
    @BindView(R.id.txt_total) TextView txt_total;
    @BindView(R.id.txt_discounts) TextView txt_discounts;
    @BindView(R.id.txt_cash) TextView txt_cash;
    @BindView(R.id.txt_card) TextView txt_card;
    @BindView(R.id.txt_cheque) TextView txt_cheque;
    @BindView(R.id.txt_tax1) TextView txt_tax1;
    @BindView(R.id.txt_tax2) TextView txt_tax2;
    @BindView(R.id.txt_tax3) TextView txt_tax3;
    @BindView(R.id.txt_tax4) TextView txt_tax4;
    @BindView(R.id.lbl_tax1) TextView lbl_tax1;
    @BindView(R.id.lbl_tax2) TextView lbl_tax2;
    @BindView(R.id.lbl_tax3) TextView lbl_tax3;
    @BindView(R.id.lbl_tax4) TextView lbl_tax4;
    @BindView(R.id.txt_tips) TextView txt_tips;
    @BindView(R.id.txt_expenses) TextView txt_expenses;
    @BindView(R.id.lbl_sumup_total) TextView lbl_sumup_total;
    @BindView(R.id.txt_sumup_transactions) TextView txt_sumup_transactions;
    @BindView(R.id.txt_sumup_total) TextView txt_sumup_total;

    /**
     * Swallows the first position-0 selection event, which the spinner delivers once its adapter
     * is set. Without it the first render would be repeated.
     */
    private boolean spnChange = true;
    /**
     * Selected date as dd/MM/yyyy. It is shown in txt_date and sent with prints and emails.
     */
    private String onChangeDateDisplay;
    /**
     * Selected date parts. The month is 1-based here, while DatePicker uses 0-based months.
     */
    private int onDateChangedYear;
    private int onDateChangeMonthOfYear;
    private int onDateChangedDayOfMonth;
    /**
     * Window bounds as "yyyy-MM-dd HH:mm:ss", embedded in SQL by renderScreen and again by
     * showZeroDialog.
     */
    private String strOpeningTime;
    private String strClosingTime;
    /**
     * The same bounds as "dd/MM/yyyy HH:mm:ss", used for display and in the delete confirmation
     * text.
     */
    private String startFormatted;
    private String endFormatted;
    /**
     * The moment the fragment was created. setupStartEndTimes uses it for the initial start and
     * end labels.
     */
    private DateTime dt;
    /**
     * Trading hours from the settings row. Either can become null if the stored column is null,
     * and both renderScreen and setupStartEndTimes branch on that.
     */
    private String openingTime = "00:00:00";
    private String closingTime = "00:00:00";
    // End of Day Summary Data
    private int sumOrders;
    /**
     * Aggregates from the last renderScreen query. They keep their previous values if that query
     * returns no cursor.
     */
    private int sumItems;
    private double sumTotal;
    private double sumAverage;
    private double sumCash;
    private double sumCard;
    private double sumCheque;
    private double sumDiscount;
    /**
     * Tax amounts charged on the summarised orders, one per tax slot.
     */
    private double tax1_total = 0.00;
    private double tax2_total = 0.00;
    private double tax3_total = 0.00;
    private double tax4_total = 0.00;
    /**
     * Counted amounts entered by the user. renderScreen resets them to the queried sums, or to
     * zero when there are no orders, so any manual entry lasts only until the next render.
     */
    private double actualCash = 0.00;
    private double actualCard = 0.00;
    private double actualCheque = 0.00;
    private double actualTips = 0.00;
    /**
     * Only the actuals dialog sets this to a non-zero value, and renderScreen clears it to zero
     * only when there are no orders.
     */
    private double actualExpenses = 0.00;

    /**
     * Rates and labels for the four tax slots, read from the first settings row. A rate of zero
     * hides that slot's row.
     */
    private double taxRate1 = 0.0;
    private double taxRate2 = 0.0;
    private double taxRate3 = 0.0;
    private double taxRate4 = 0.0;
    private String taxLabel1 = "";
    private String taxLabel2 = "";
    private String taxLabel3 = "";
    private String taxLabel4 = "";

    /**
     * Ids of the users listed in the spinner. Spinner position p (p >= 1) maps to
     * employeeIDs.get(p - 1), because position 0 is the "All" entry.
     */
    private List<Long> employeeIDs;
    /**
     * WHERE clause for completed orders in the current window, device and employee filter.
     * renderScreen rebuilds it, and other methods reuse it.
     */
    private String endOfDaySelection;

    // Screen size and preferred text size
    private int screenSize;
    /**
     * Style resources for the dynamic category views: the small styles on normal-size screens, the
     * normal styles otherwise.
     */
    private int textStyling;
    private int textStylingColor;


    /**
     * One aggregate row per query. The average is computed in SQL as the total divided by the row
     * count; for example, three orders totalling 60 give 20.
     */
    private String[] projections = new String[] {
            "count(*) AS sumOrders",
            "sum(fldItems) AS sumItems",
            "sum(fldTotal) AS sumTotal",
            "sum(fldTotal)/count(*) AS sumAverage",
            "sum(fldCash) AS sumCash",
            "sum(fldCard) AS sumCard",
            "sum(fldCheque) AS sumCheque",
            "sum(fldDiscountValue) AS sumDiscount",
            "sum(fldTax1) AS sumTax1",
            "sum(fldTax2) AS sumTax2",
            "sum(fldTax3) AS sumTax3",
            "sum(fldTax4) AS sumTax4",
            "sum(fldTips) AS sumTips"
    };

    /**
     * Columns of the settings row that hold the four tax rates and their custom labels.
     */
    private static String[] taxRateProjections = new String[] {
            "fldTax1",
            "fldTax2",
            "fldTax3",
            "fldTax4",
            "fldTaxLabel1",
            "fldTaxLabel2",
            "fldTaxLabel3",
            "fldTaxLabel4",
    };

    /**
     * Summed line totals for one reporting category within the current order selection.
     */
    private String[] reportingCategoryProjections = new String[] {
            "sum(fldLineTotal) AS lineTotal"
    };
    /**
     * Formatted total per category, in the same order as the semicolon list. It is rebuilt on
     * every render and sent with prints and emails.
     */
    private String[] reportingCategoryValues = {};

    /**
     * Reads preferences, fills the header and date, loads trading hours, employees and tax
     * settings, then renders today's summary. The trading hours must be loaded before renderScreen
     * because it reads openingTime and closingTime.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.z_report, container, false);
        // Binds the @BindView fields and the @OnClick handler. Any later view access depends on
        // this having run.
        ButterKnife.bind(this, rootView);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sumUpLoggedIn = preferences.getBoolean("sumupMerchantLoggedIn", false);
        register = preferences.getString("registerName", "");
        String outlet = preferences.getString("outletName", "");
        did = preferences.getInt("uid", 0);
        reportingCategories = preferences.getString("reportingCategories", "");
        Configuration config = getResources().getConfiguration();
        // Keeps only the screen-size bits of screenLayout, so the result can be compared with
        // SCREENLAYOUT_SIZE_NORMAL.
        screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        reportingCategoriesPref = preferences.getBoolean("reporting_categories", true);

        // Show SumUp section
        if (sumUpLoggedIn) {
            // SumUp figures are shown only for a logged-in merchant, and renderScreen fills them
            // under the same condition.
            group_sumup.setVisibility(View.VISIBLE);
        }

        txt_device.setText(String.format(getResources().getString(R.string.lbl_outlet_register), outlet, register));

        // Today's date is the initial selection. Its day, month and year seed the date picker and
        // the first render.
        dt = new DateTime();
        onDateChangedDayOfMonth = dt.getDayOfMonth();
        onDateChangedYear = dt.getYear();
        onDateChangeMonthOfYear = dt.getMonthOfYear();

        // Builds the date as zero-padded dd/MM/yyyy; for example, day 5 of month 3 gives "05/03/"
        // followed by the year.
        onChangeDateDisplay = String.format(Locale.UK, "%02d", onDateChangedDayOfMonth) + "/"
                + String.format(Locale.UK, "%02d", onDateChangeMonthOfYear) + "/" + onDateChangedYear;
        txt_date.setText(onChangeDateDisplay);

        // Normal-size screens get the small text styles for the dynamic rows, and every other size
        // gets the normal ones.
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            textStyling = R.style.textSmallMaterial;
            textStylingColor = R.style.textSmallMaterialColor;
        } else {
            textStyling = R.style.textNormalMaterial;
            textStylingColor = R.style.textNormalMaterialColor;
        }

        setupStartEndTimes();
        // Attaches the spinner listener before the first render. Its initial position-0 callback
        // arrives later and is ignored through spnChange.
        setupEmployeeFilter();
        setupTaxRates();

        // Render text fields
        renderScreen(onDateChangedDayOfMonth, onDateChangeMonthOfYear, onDateChangedYear, 0L);

        txt_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker takes a 0-based month, so 1 is subtracted here and added back in
                // onDateSet.
                new DatePickerDialog(getActivity(), ZReport.this, onDateChangedYear,
                        onDateChangeMonthOfYear - 1, onDateChangedDayOfMonth).show();
            }
        });

        return rootView;
    }

    /**
     * Rebuilds one label and value row per reporting category and fills each value with that
     * category's summed line totals under endOfDaySelection. It must run after renderScreen has
     * set the selection.
     */
    private void setupReportingCategories(){
        // The first row hangs below the SumUp total label and value. Each later row hangs below
        // the row before it, through topId and topId2.
        int topId = lbl_sumup_total.getId();
        int topId2 = txt_sumup_total.getId();
        float density = getResources().getDisplayMetrics().density;
        // Converts 16dp to pixels for the gap above the first row. Later rows use 8dp.
        int margin = (int)(16 * density);
        // Removes the rows from the previous render by tag. Without this, every date or employee
        // change would stack another set of rows.
        if (constraintLayout.findViewWithTag("reporting_category_labels") != null) {
            removeExistingViews("reporting_category_labels");
            removeExistingViews("reporting_category_values");
        }
        // Builds no rows when the list is empty or the preference is off. reportingCategoryValues
        // then keeps its previous contents.
        if (!reportingCategories.isEmpty() && reportingCategoriesPref) {
            // For example, "Food;Drinks" produces two rows, labelled Food and Drinks.
            String[] temp = reportingCategories.split(";");
            reportingCategoryValues = new String[temp.length];
            for (int i = 0; i < temp.length; i++) {
                // The theme wrapper applies the chosen style to the new view, since the default
                // style argument is 0.
                TextView textViewLbl = new TextView(new ContextThemeWrapper(getContext(), textStylingColor), null, 0);
                TextView textViewTxt = new TextView(new ContextThemeWrapper(getContext(), textStyling), null, 0);
                // Generated ids are needed for the ConstraintSet connections below and for
                // chaining the next row to this one.
                textViewLbl.setId(View.generateViewId());
                textViewLbl.setTag("reporting_category_labels");
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintSet.WRAP_CONTENT, ConstraintSet.WRAP_CONTENT);
                textViewLbl.setLayoutParams(layoutParams);
                textViewLbl.setText(temp[i]);
                textViewTxt.setId(View.generateViewId());
                textViewTxt.setTag("reporting_category_values");
                ConstraintLayout.LayoutParams layoutParams2 = new ConstraintLayout.LayoutParams(ConstraintSet.WRAP_CONTENT, ConstraintSet.WRAP_CONTENT);
                textViewTxt.setLayoutParams(layoutParams2);
                // Shows 0.00 until the query below replaces it.
                textViewTxt.setText(String.format(Locale.getDefault(), "%.2f", 0.0));
                // Add TextViews to ConstraintLayout
                constraintLayout.addView(textViewLbl);
                constraintLayout.addView(textViewTxt);

                // Connect Views using ConstraintSet
                ConstraintSet constraintSet = new ConstraintSet();
                // Clones the current constraints, including the views just added, so connecting
                // the new ids does not drop the existing layout. The result is applied once per
                // row.
                constraintSet.clone(constraintLayout);

                // Labels start at guideline6, and values end at guideline5.
                constraintSet.connect(
                        textViewLbl.getId(), ConstraintSet.LEFT,
                        guideline6.getId(), ConstraintSet.RIGHT);
                constraintSet.connect(
                        textViewLbl.getId(), ConstraintSet.TOP,
                        topId, ConstraintSet.BOTTOM, margin);
                constraintSet.connect(
                        textViewTxt.getId(), ConstraintSet.RIGHT,
                        guideline5.getId(), ConstraintSet.LEFT);
                constraintSet.connect(
                        textViewTxt.getId(), ConstraintSet.TOP,
                        topId2, ConstraintSet.BOTTOM, margin);
                constraintSet.applyTo(constraintLayout);

                // Narrows the shared order selection to one category. The category name is bound
                // as an argument, not joined into the SQL.
                String selectionOrders = endOfDaySelection + " AND fldReportingCategory=?";
                Cursor cursor = getActivity().getContentResolver().query(
                        PosandroBase.Order_Lines.CONTENT_URI,
                        reportingCategoryProjections,
                        selectionOrders,
                        new String[] {temp[i]},
                        null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    int lineTotalIndex = cursor.getColumnIndexOrThrow("lineTotal");
                    double lineTotal = cursor.getDouble(lineTotalIndex);
                    String lineTotalText = String.format(Locale.getDefault(), "%.2f", lineTotal);
                    textViewTxt.setText(lineTotalText);
                    // Stores the same formatted text that is shown on screen, for printing and
                    // email.
                    reportingCategoryValues[i] = lineTotalText;
                    cursor.close();
                }

                // Only the first row gets the 16dp gap, and every later row gets 8dp.
                margin = (int)(8 * density);
                // The next row's label and value attach below this row's views.
                topId = textViewLbl.getId();
                topId2 = textViewTxt.getId();
            }
        }
    }

    /**
     * Removes every direct child of the constraint layout whose tag equals columnTag. It is public
     * and is called twice per rebuild, once for labels and once for values.
     */
    public void removeExistingViews(String columnTag) {
        // Collect the views to remove
        ArrayList<View> viewsToRemove = new ArrayList<>();
        int childCount = constraintLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = constraintLayout.getChildAt(i);
            Object tag = child.getTag();
            if (tag != null && tag.equals(columnTag)) {
                viewsToRemove.add(child);
            }
        }
        // Now remove the collected views
        for (View view : viewsToRemove) {
            constraintLayout.removeView(view);
        }
    }

    /**
     * Loads the four tax rates and labels from the first settings row, then labels or hides the
     * matching rows. It runs once, so a settings change shows only when the fragment view is
     * recreated.
     */
    private void setupTaxRates() {
        Cursor cursor = getActivity().getContentResolver().query(PosandroBase.Setting.CONTENT_URI,
                taxRateProjections, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                taxRate1 = cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax1"));
                taxRate2 = cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax2"));
                taxRate3 = cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax3"));
                taxRate4 = cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax4"));
                taxLabel1 = cursor.getString(cursor.getColumnIndexOrThrow("fldTaxLabel1"));
                taxLabel2 = cursor.getString(cursor.getColumnIndexOrThrow("fldTaxLabel2"));
                taxLabel3 = cursor.getString(cursor.getColumnIndexOrThrow("fldTaxLabel3"));
                taxLabel4 = cursor.getString(cursor.getColumnIndexOrThrow("fldTaxLabel4"));
                // Set tax labels from settings and rates
                if (taxRate1 > 0) {
                    // The resource text receives the formatted rate, and "%)" is appended to close
                    // it.
                    String str = getResources().getString(R.string.lbl_tax1_total, Shared.formatCurrency(Locale.UK, taxRate1)) + "%)";
                    if (taxLabel1 != null && !taxLabel1.isEmpty()) {
                        str = taxLabel1 + " (" + Shared.formatCurrency(Locale.UK, taxRate1) + "%)";
                    }
                    lbl_tax1.setText(str);
                } else {
                    lbl_tax1.setVisibility(View.GONE);
                    txt_tax1.setVisibility(View.GONE);
                }
                if (taxRate2 > 0) {
                    String str = getResources().getString(R.string.lbl_tax2_total, Shared.formatCurrency(Locale.UK, taxRate2)) + "%)";
                    if (taxLabel2 != null && !taxLabel2.isEmpty()) {
                        str = taxLabel2 + " (" + Shared.formatCurrency(Locale.UK, taxRate2) + "%)";
                    }
                    lbl_tax2.setText(str);
                } else {
                    lbl_tax2.setVisibility(View.GONE);
                    txt_tax2.setVisibility(View.GONE);
                }
                if (taxRate3 > 0) {
                    String str = getResources().getString(R.string.lbl_tax3_total, Shared.formatCurrency(Locale.UK, taxRate3)) + "%)";
                    if (taxLabel3 != null && !taxLabel3.isEmpty()) {
                        str = taxLabel3 + " (" + Shared.formatCurrency(Locale.UK, taxRate3) + "%)";
                    }
                    lbl_tax3.setText(str);
                } else {
                    lbl_tax3.setVisibility(View.GONE);
                    txt_tax3.setVisibility(View.GONE);
                }
                if (taxRate4 > 0) {
                    String str = getResources().getString(R.string.lbl_tax4_total, Shared.formatCurrency(Locale.UK, taxRate4)) + "%)";
                    if (taxLabel4 != null && !taxLabel4.isEmpty()) {
                        str = taxLabel4 + " (" + Shared.formatCurrency(Locale.UK, taxRate4) + "%)";
                    }
                    lbl_tax4.setText(str);
                } else {
                    lbl_tax4.setVisibility(View.GONE);
                    txt_tax4.setVisibility(View.GONE);
                }
            }
            // The cursor is closed whether or not a row was found. With no row, the rates stay 0.0
            // and all four rows stay visible.
            cursor.close();
        }
    }

    /**
     * Reads the opening and closing times from settings and shows the initial window for today.
     * Every render later rewrites both labels for the selected date.
     */
    private void setupStartEndTimes() {
        String[] projection = new String[]{
                "fldOpeningTime",
                "fldClosingTime"
        };
        Cursor cursor = getActivity().getContentResolver().query(
                PosandroBase.Setting.CONTENT_URI, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex;
            columnIndex = cursor.getColumnIndex("fldOpeningTime");
            // A null column value sets the field to null, and the null branches below then fall
            // back to a midnight start and a 23:59:59 end.
            openingTime = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex("fldClosingTime");
            closingTime = cursor.getString(columnIndex);
        }
        if (cursor != null) {
            cursor.close();
        }
        String start;
        String end;
        if (openingTime != null) {
            // The start is today at the opening time, for example today's date followed by
            // "09:00:00".
            start = String.format(Locale.UK, "%02d", dt.getDayOfMonth()) + "/"
                    + String.format(Locale.UK, "%02d", dt.getMonthOfYear()) + "/"
                    + dt.getYear() + " " + openingTime;
        } else {
            start = onChangeDateDisplay + " 00:00:00";
        }

        if (closingTime != null) {
            // A closing time of "00:00:00" means the day ends at 23:59:59 on the same date. Any
            // other closing time is taken to fall on the following day; for example, opening at
            // 09:00:00 and closing at 02:00:00 gives a window ending at 02:00:00 tomorrow.
            if (closingTime.equals("00:00:00")) {
                end = onChangeDateDisplay + " 23:59:59";
            } else {
                // Joda's plusDays moves across month and year ends, so the last day of a month
                // rolls over to the first day of the next month.
                DateTime nextDay = dt.plusDays(1);
                end = String.format(Locale.UK, "%02d", nextDay.getDayOfMonth()) + "/"
                        + String.format(Locale.UK, "%02d", nextDay.getMonthOfYear()) + "/"
                        + nextDay.getYear() + " " + closingTime;
            }
        } else {
            end = onChangeDateDisplay + " 23:59:59";
        }
        txt_start.setText(start);
        txt_end.setText(end);
    }

    /**
     * Fills the employee spinner with "All" followed by every user name, records the ids in
     * employeeIDs, and re-renders when the selection changes.
     */
    private void setupEmployeeFilter() {
        // Spinner Elements
        employeeIDs = new ArrayList<>();

        String[] projection = {
                "_id",
                "fldName",
        };

        Cursor cursor = getActivity().getContentResolver().query(
                PosandroBase.User.CONTENT_URI,
                projection,
                null,
                null,
                null
        );

        // One slot more than the number of users, for the "All" entry at index 0.
        String [] users = new String[cursor.getCount() + 1];

        // The "All" entry is always set, even when no user row exists.
        users[0] = getResources().getString(R.string.lbl_all);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()){
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("fldName"));

                employeeIDs.add(id);
                // Cursor row n goes to spinner slot n + 1, so it matches employeeIDs index n.
                users[cursor.getPosition() + 1] = name;

                cursor.moveToNext();
            }
        }

        cursor.close();

        // Spinner Drop down elements
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item,
                users);
        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spn_employee.setAdapter(dataAdapter);
        // Positions above 0 re-render for the chosen employee's id. Position 0 re-renders
        // unfiltered, except for the first time it is delivered.
        spn_employee.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Re-selecting the same position does not call this listener, so switching back to
                // "All" after choosing an employee is the case that reaches the else branch.
                if (i > 0) {
                    long userID = employeeIDs.get(i - 1);
                    renderScreen(onDateChangedDayOfMonth, onDateChangeMonthOfYear, onDateChangedYear, userID);
                } else {
                    if (spnChange) {
                        spnChange = false;
                    } else {
                        renderScreen(onDateChangedDayOfMonth, onDateChangeMonthOfYear, onDateChangedYear, 0L);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    /**
     * Builds the trading window for the given date, queries the summary for this device and the
     * optional employee, fills the views, resets the actuals, and rebuilds the category rows. An
     * employeeID of 0 means all employees.
     */
    private void renderScreen(int dayOfMonth, int month, int year, long employeeID) {
        // The SQL date is yyyy-MM-dd; for example, day 5 of month 3 gives the year followed by
        // "-03-05".
        String dateCreated = year + "-" + String.format(Locale.UK, "%02d", month) + "-"
                + String.format(Locale.UK, "%02d", dayOfMonth);

        if (openingTime != null) {
            // strOpeningTime goes into SQL, and startFormatted is the same instant written
            // dd/MM/yyyy for display.
            strOpeningTime = dateCreated + " " + openingTime;
            startFormatted = String.format(Locale.UK, "%02d", dayOfMonth) + "/"
                    + String.format(Locale.UK, "%02d", month) + "/" + year + " " + openingTime;
        } else {
            strOpeningTime = dateCreated + " 00:00:00";
            startFormatted = String.format(Locale.UK, "%02d", dayOfMonth) + "/"
                    + String.format(Locale.UK, "%02d", month) + "/" + year + " 00:00:00";
        }

        if (closingTime != null) {
            // "00:00:00" closes the window at 23:59:59 on the same day. Any other closing time
            // moves the end to the next calendar day.
            if (closingTime.equals("00:00:00")) {
                strClosingTime = dateCreated + " 23:59:59";
                endFormatted = String.format(Locale.UK, "%02d", dayOfMonth) + "/"
                        + String.format(Locale.UK, "%02d", month) + "/" + year + " 23:59:59";
            } else {
                // Builds midnight of the selected date in the default time zone so that plusDays
                // can roll into the next month or year.
                DateTime closing = new DateTime(year, month, dayOfMonth, 0, 0);
                closing = closing.plusDays(1);
                strClosingTime = closing.getYear() + "-"
                        + String.format(Locale.UK, "%02d", closing.getMonthOfYear()) + "-"
                        + String.format(Locale.UK, "%02d", closing.getDayOfMonth()) + " "
                        + closingTime;
                endFormatted = String.format(Locale.UK, "%02d", closing.getDayOfMonth()) + "/"
                        + String.format(Locale.UK, "%02d", closing.getMonthOfYear()) + "/"
                        + closing.getYear() + " " + closingTime;
            }
        } else {
            strClosingTime = dateCreated + " 23:59:59";
            endFormatted = String.format(Locale.UK, "%02d", dayOfMonth) + "/"
                    + String.format(Locale.UK, "%02d", month) + "/" + year + " 23:59:59";
        }

        // Both bounds are strict, so an order updated exactly at the opening or closing instant
        // falls outside the window.
        String selectionDate = " AND DATETIME(fldUpdatedDate) > '" + strOpeningTime + "'"
                + " AND DATETIME(fldUpdatedDate) < '" + strClosingTime + "'";
        // Only orders with fldStatus=1 that were completed on this device are counted.
        endOfDaySelection = "fldStatus=1 AND fldCompletedDID=" + did + selectionDate;
        if (employeeID > 0L) {
            // The employee filter narrows the same selection, so the category rows, the SumUp
            // totals and deletion follow it too.
            endOfDaySelection += " AND fldCompletedBy=" + employeeID;
        }
        Log.i(TAG, "onDateChanged selection: " + endOfDaySelection);
        Cursor cursor = getActivity().getContentResolver().query(
                PosandroBase.Order.CONTENT_URI,
                projections,
                endOfDaySelection,
                null,
                null
        );

        // An aggregate query without GROUP BY returns one row even when no order matches. The
        // branch is therefore chosen by sumOrders, not by whether a row exists.
        if (cursor != null && cursor.moveToFirst()){
            int cursorIndex;
            cursorIndex = cursor.getColumnIndexOrThrow("sumOrders");sumOrders = cursor.getInt(cursorIndex);
            cursorIndex = cursor.getColumnIndexOrThrow("sumItems");sumItems = cursor.getInt(cursorIndex);
            cursorIndex = cursor.getColumnIndexOrThrow("sumTotal");sumTotal = cursor.getDouble(cursorIndex);
            cursorIndex = cursor.getColumnIndexOrThrow("sumAverage");sumAverage = cursor.getDouble(cursorIndex);
            cursorIndex = cursor.getColumnIndexOrThrow("sumCash");sumCash = cursor.getDouble(cursorIndex);
            cursorIndex = cursor.getColumnIndexOrThrow("sumCard");sumCard = cursor.getDouble(cursorIndex);
            cursorIndex = cursor.getColumnIndexOrThrow("sumCheque");sumCheque = cursor.getDouble(cursorIndex);
            cursorIndex = cursor.getColumnIndexOrThrow("sumDiscount");sumDiscount = cursor.getDouble(cursorIndex);
            cursorIndex = cursor.getColumnIndexOrThrow("sumTax1");double sumTax1 = cursor.getDouble(cursorIndex);
            cursorIndex = cursor.getColumnIndexOrThrow("sumTax2");double sumTax2 = cursor.getDouble(cursorIndex);
            cursorIndex = cursor.getColumnIndexOrThrow("sumTax3");double sumTax3 = cursor.getDouble(cursorIndex);
            cursorIndex = cursor.getColumnIndexOrThrow("sumTax4");double sumTax4 = cursor.getDouble(cursorIndex);
            cursorIndex = cursor.getColumnIndexOrThrow("sumTips");double sumTips = cursor.getDouble(cursorIndex);
            // Orders found: the actuals start equal to the queried sums, so the print and email
            // output shows plain sums until the user enters counted amounts.
            if(sumOrders > 0) {
                actualCash = sumCash;
                actualCard = sumCard;
                actualCheque = sumCheque;
                actualTips = sumTips;
                // The tax the orders were charged
                tax1_total = sumTax1;
                tax2_total = sumTax2;
                tax3_total = sumTax3;
                tax4_total = sumTax4;
                // Send values to relevant text view
                txt_transactions.setText(String.valueOf(sumOrders));
                txt_sold.setText(String.valueOf(sumItems));
                txt_average.setText(Shared.formatCurrency(null, sumAverage));
                txt_cash.setText(Shared.formatCurrency(null, sumCash));
                txt_card.setText(Shared.formatCurrency(null, sumCard));
                txt_cheque.setText(Shared.formatCurrency(null, sumCheque));
                // SumUp totals are gathered order by order. Each order contributes the count and
                // the amount sum of its SUCCESSFUL SumUp rows.
                if (sumUpLoggedIn) {
                    int sumUpTransactions = 0;
                    // BigDecimal keeps the added amounts exact; for example, rows of 5.00, 2.50
                    // and 2.50 over two orders give 3 transactions and 10.00.
                    BigDecimal sumUpTotal = new BigDecimal(0);
                    String[] sumUpProjections = new String[] {
                            "count(*)",
                            "sum(fldAmount)"
                    };
                    // Look up order IDs to get SumUp data
                    Cursor toastOrderCursor = getActivity().getContentResolver().query(
                            PosandroBase.Order.CONTENT_URI,
                            new String[] {"_id"},
                            endOfDaySelection,
                            null,
                            null
                    );
                    // Lists the ids of the same orders that the aggregate query summarised, then
                    // queries SumUp once per id.
                    if (toastOrderCursor != null) {
                        if (toastOrderCursor.moveToFirst()) {
                            while(!toastOrderCursor.isAfterLast()) {
                                long orderID = toastOrderCursor.getLong(
                                        toastOrderCursor.getColumnIndexOrThrow("_id"));

                                String selectionSum = "fldStatus='SUCCESSFUL' AND fldOrderID=" + orderID;
                                Cursor cursorSumUp = getActivity().getContentResolver().query(
                                        PosandroBase.SumUp.CONTENT_URI, sumUpProjections, selectionSum, null, null);
                                if (cursorSumUp != null) {
                                    if(cursorSumUp.moveToFirst()) {
                                        int count = cursorSumUp.getInt(0);
                                        // The sum is read only when a matching row exists. An
                                        // order without successful SumUp rows adds nothing.
                                        if (count > 0) {
                                            // The amount sum is read as a string and parsed into
                                            // BigDecimal, not read as a double, so the SQL sum
                                            // keeps its exact digits.
                                            String value = cursorSumUp.getString(1);
                                            BigDecimal temp = new BigDecimal(value);
                                            sumUpTransactions += count;
                                            sumUpTotal = sumUpTotal.add(temp);
                                        }
                                    }
                                    cursorSumUp.close();
                                }

                                toastOrderCursor.moveToNext();
                            }
                        }
                        toastOrderCursor.close();
                    }
                    txt_sumup_transactions.setText(String.valueOf(sumUpTransactions));
                    // The total is converted to double only at the end, for formatting.
                    txt_sumup_total.setText(Shared.formatCurrency(null, sumUpTotal.doubleValue()));
                }
                txt_discounts.setText(Shared.formatCurrency(null, sumDiscount));
                txt_tax1.setText(Shared.formatCurrency(null, tax1_total));
                txt_tax2.setText(Shared.formatCurrency(null, tax2_total));
                txt_tax3.setText(Shared.formatCurrency(null, tax3_total));
                txt_tax4.setText(Shared.formatCurrency(null, tax4_total));
                // Expenses always display as zero after a render, because the queried summary has
                // no expenses column.
                txt_expenses.setText(Shared.formatCurrency(null, 0.00));
                // Tips show the queried sum here. The printed and emailed tips use actualTips,
                // which equals this sum until the actuals dialog changes it.
                txt_tips.setText(Shared.formatCurrency(null, sumTips));
                txt_total.setText(Shared.formatCurrency(null, sumTotal));
            } else {
                // No matching orders: every figure displays as zero, and the actuals are cleared.
                // sumOrders is 0 here, which blocks email and deletion.
                txt_transactions.setText("0");
                txt_sold.setText("0");
                txt_average.setText(Shared.formatCurrency(null, 0.00));
                txt_total.setText(Shared.formatCurrency(null, 0.00));
                txt_discounts.setText(Shared.formatCurrency(null, 0.00));
                txt_cash.setText(Shared.formatCurrency(null, 0.00));
                txt_card.setText(Shared.formatCurrency(null, 0.00));
                txt_cheque.setText(Shared.formatCurrency(null, 0.00));
                txt_tax1.setText(Shared.formatCurrency(null, 0.00));
                txt_tax2.setText(Shared.formatCurrency(null, 0.00));
                txt_tax3.setText(Shared.formatCurrency(null, 0.00));
                txt_tax4.setText(Shared.formatCurrency(null, 0.00));
                txt_expenses.setText(Shared.formatCurrency(null, 0.00));
                txt_tips.setText(Shared.formatCurrency(null, 0.00));
                // Actuals
                actualCash = 0.00;
                // actualExpenses is cleared only in this branch. A render that finds orders leaves
                // any previously entered expenses in place.
                actualCard = 0.00;
                actualCheque = 0.00;
                actualTips = 0.00;
                actualExpenses = 0.00;
                if (sumUpLoggedIn) {
                    txt_sumup_transactions.setText(String.valueOf(0));
                    txt_sumup_total.setText(Shared.formatCurrency(null, 0.00));
                }
            }
            // The cursor is closed only when a row was read. With a null cursor the summary fields
            // keep their previous values.
            cursor.close();
        }

        // Send values to relevant text view
        txt_start.setText(startFormatted);
        // These labels overwrite the ones from setupStartEndTimes with the window for the selected
        // date.
        txt_end.setText(endFormatted);

        // Runs last because it reads the endOfDaySelection just built above.
        setupReportingCategories();
    }

    /**
     * Stores the picked date with a 1-based month, updates the date field and re-renders, keeping
     * the current employee filter.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        onDateChangedDayOfMonth = dayOfMonth;
        onDateChangedYear = year;
        // DatePicker reports a 0-based month; for example, 2 means March and is stored as 3.
        onDateChangeMonthOfYear = monthOfYear + 1;
        onChangeDateDisplay = String.format(Locale.UK, "%02d", onDateChangedDayOfMonth) + "/"
                + String.format(Locale.UK, "%02d", onDateChangeMonthOfYear) + "/" + onDateChangedYear;
        txt_date.setText(onChangeDateDisplay);

        // Load data from local database
        renderScreen(onDateChangedDayOfMonth, onDateChangeMonthOfYear, onDateChangedYear, selectedEmployeeID());
    }

    /**
     * Converts the spinner position into an employee id: position 0 ("All") gives 0L, and position
     * p gives employeeIDs.get(p - 1).
     */
    private long selectedEmployeeID() {
        int position = spn_employee.getSelectedItemPosition();
        return position > 0 ? employeeIDs.get(position - 1) : 0L;
    }

    // Handle floating actions
    @OnClick({R.id.action_print, R.id.action_delete, R.id.action_email, R.id.action_actual})
    public void actionOnClick(View v) {
        // Each action collapses the floating menu first, then prints, deletes, emails or opens the
        // actuals dialog.
        switch (v.getId()) {
            case R.id.action_print:
                action_menu.collapse();
                // Prints whatever the fields currently hold, including a summary with zero orders.
                new ZPrint(getActivity(), getEodValues()).execute();
                break;
            case R.id.action_delete:
                action_menu.collapse();
                showZeroDialog();
                break;
            case R.id.action_email:
                action_menu.collapse();
                // Email needs at least one order in the current selection. Otherwise a toast asks
                // the user to take an order.
                if (sumOrders > 0) {
                    showEmailDialog();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.lbl_eod_take_order), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_actual:
                action_menu.collapse();
                showActualsDialog();
                break;
        }

    }

    /**
     * Gets all EOD values.
     *
     * @return A bundle containing EOD values to print
     */
    private Bundle getEodValues() {
        // The keys in this bundle are the contract with ZPrint. Renaming one here changes what the
        // printer receives.
        Bundle bundle = new Bundle();
        String employee = "";
        // Position 0 is "All", so the employee name stays empty unless a single employee is
        // selected.
        if (spn_employee.getSelectedItemPosition() > 0) {
            employee = spn_employee.getSelectedItem().toString();
        }
        bundle.putString("employee", employee);
        bundle.putString("register", register);
        bundle.putString("ip4", preferences.getString("ip4", ""));
        bundle.putString("ip4_model", preferences.getString("ip4_model", ""));
        bundle.putString("mac_ads", preferences.getString("macAds", ""));
        bundle.putBoolean("sumupMerchantLoggedIn", sumUpLoggedIn);
        bundle.putString("on_change_date_display", onChangeDateDisplay);

        // EOD data
        bundle.putInt("txt_orders", sumOrders);
        bundle.putInt("txt_items", sumItems);
        bundle.putString("txt_average", Shared.formatCurrency(Locale.UK, sumAverage));
        bundle.putString("txt_discounts", Shared.formatCurrency(Locale.UK, sumDiscount));
        // When the counted amount differs from the queried sum, the lbl_actual_amount text carries
        // both; for example, a cash sum of 50 with 48.50 counted fills that format with both
        // formatted values.
        if(sumCash != actualCash) {
            bundle.putString("txt_cash", String.format(getResources().getString(R.string.lbl_actual_amount),
                    Shared.formatCurrency(null, sumCash), Shared.formatCurrency(null, actualCash)));
        } else {
            bundle.putString("txt_cash", Shared.formatCurrency(Locale.UK, sumCash));
        }
        if(sumCard != actualCard) {
            bundle.putString("txt_card", String.format(getResources().getString(R.string.lbl_actual_amount),
                    Shared.formatCurrency(null, sumCard), Shared.formatCurrency(null, actualCard)));
        } else {
            bundle.putString("txt_card", Shared.formatCurrency(Locale.UK, sumCard));
        }
        if(sumCheque != actualCheque) {
            bundle.putString("txt_cheque", String.format(getResources().getString(R.string.lbl_actual_amount),
                    Shared.formatCurrency(null, sumCheque), Shared.formatCurrency(null, actualCheque)));
        } else {
            bundle.putString("txt_cheque", Shared.formatCurrency(Locale.UK, sumCheque));
        }
        // The SumUp figures are copied from the views. They hold whatever the last render wrote
        // there, which is set only while logged in to SumUp.
        bundle.putString("txt_sumup_transactions", txt_sumup_transactions.getText().toString());
        bundle.putString("txt_sumup_total", txt_sumup_total.getText().toString());
        bundle.putString("txt_tax1", Shared.formatCurrency(Locale.UK, tax1_total));
        bundle.putString("txt_tax2", Shared.formatCurrency(Locale.UK, tax2_total));
        bundle.putString("txt_tax3", Shared.formatCurrency(Locale.UK, tax3_total));
        bundle.putString("txt_tax4", Shared.formatCurrency(Locale.UK, tax4_total));
        bundle.putDouble("tax_rate_1", taxRate1);
        bundle.putDouble("tax_rate_2", taxRate2);
        bundle.putDouble("tax_rate_3", taxRate3);
        bundle.putDouble("tax_rate_4", taxRate4);
        // Null labels become empty strings, so the receiver always gets a string for every slot.
        bundle.putString("tax_label_1", taxLabel1 == null ? "" : taxLabel1);
        bundle.putString("tax_label_2", taxLabel2 == null ? "" : taxLabel2);
        bundle.putString("tax_label_3", taxLabel3 == null ? "" : taxLabel3);
        bundle.putString("tax_label_4", taxLabel4 == null ? "" : taxLabel4);
        // Tips and expenses use the actual values, because only those reflect manual entry.
        bundle.putString("txt_tips", Shared.formatCurrency(Locale.UK, actualTips));
        bundle.putString("txt_expenses", Shared.formatCurrency(Locale.UK, actualExpenses));
        bundle.putString("txt_total", Shared.formatCurrency(Locale.UK, sumTotal));
        // The category names and their formatted totals are sent only when the preference is on.
        // Both come from the last setupReportingCategories run.
        if(reportingCategoriesPref) {
            bundle.putString("reporting_categories", reportingCategories);
            bundle.putStringArray("reporting_category_values", reportingCategoryValues);
        }

        return bundle;
    }

    /**
     * Opens a dialog prefilled with the current actuals and, on Save, stores the new values and
     * redraws the cash, card, cheque, tips, expenses and total fields. autoDismiss(false) keeps
     * the dialog open until a button handler dismisses it.
     */
    private void showActualsDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(getResources().getString(R.string.lbl_actual_values))
                .customView(R.layout.z_report_update, true)
                .positiveText(getResources().getString(R.string.save))
                .negativeText(android.R.string.cancel)
                .theme(Theme.DARK)
                .cancelable(false)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        // The local EditText names shadow the double fields, so the fields are
                        // reached through ZReport.this.
                        EditText actualCash = (EditText) dialog.findViewById(R.id.txt_cash);
                        EditText actualCard = (EditText) dialog.findViewById(R.id.txt_card);
                        EditText actualCheque = (EditText) dialog.findViewById(R.id.txt_cheque);
                        EditText actualTips = (EditText) dialog.findViewById(R.id.txt_tips);
                        EditText actualExpenses = (EditText) dialog.findViewById(R.id.txt_expenses);
                        // Each value starts from the stored actual, so a field left empty keeps
                        // its previous amount.
                        BigDecimal tempActualCash = BigDecimal.valueOf(ZReport.this.actualCash);
                        BigDecimal tempActualCard = BigDecimal.valueOf(ZReport.this.actualCard);
                        BigDecimal tempActualCheque = BigDecimal.valueOf(ZReport.this.actualCheque);
                        BigDecimal tempActualTips = BigDecimal.valueOf(ZReport.this.actualTips);
                        BigDecimal tempActualExpenses = BigDecimal.valueOf(ZReport.this.actualExpenses);
                        if(!actualCash.getText().toString().isEmpty()) {
                            // A non-empty field replaces the stored value with its exact decimal
                            // text.
                            tempActualCash = new BigDecimal(actualCash.getText().toString());
                        }
                        if(!actualCard.getText().toString().isEmpty()) {
                            tempActualCard = new BigDecimal(actualCard.getText().toString());
                        }
                        if(!actualCheque.getText().toString().isEmpty()) {
                            tempActualCheque = new BigDecimal(actualCheque.getText().toString());
                        }
                        if(!actualTips.getText().toString().isEmpty()) {
                            tempActualTips = new BigDecimal(actualTips.getText().toString());
                        }
                        if(!actualExpenses.getText().toString().isEmpty()) {
                            tempActualExpenses = new BigDecimal(actualExpenses.getText().toString());
                        }
                        // Truncates to two places with FLOOR; for example, 12.349 becomes 12.34
                        // and -1.005 becomes -1.01, since FLOOR rounds toward negative infinity.
                        ZReport.this.actualCash = tempActualCash.setScale(2, RoundingMode.FLOOR).doubleValue();
                        ZReport.this.actualCard = tempActualCard.setScale(2, RoundingMode.FLOOR).doubleValue();
                        ZReport.this.actualCheque = tempActualCheque.setScale(2, RoundingMode.FLOOR).doubleValue();
                        ZReport.this.actualTips = tempActualTips.setScale(2, RoundingMode.FLOOR).doubleValue();
                        ZReport.this.actualExpenses = tempActualExpenses.setScale(2, RoundingMode.FLOOR).doubleValue();
                        // A differing actual shows the combined text; an equal value shows the
                        // plain sum.
                        if(sumCash != ZReport.this.actualCash) {
                            txt_cash.setText(String.format(getResources().getString(R.string.lbl_actual_amount),
                                    Shared.formatCurrency(null, sumCash), Shared.formatCurrency(null, ZReport.this.actualCash)));
                        } else {
                            txt_cash.setText(Shared.formatCurrency(null, sumCash));
                        }
                        if(sumCard != ZReport.this.actualCard) {
                            txt_card.setText(String.format(getResources().getString(R.string.lbl_actual_amount),
                                    Shared.formatCurrency(null, sumCard), Shared.formatCurrency(null, ZReport.this.actualCard)));
                        } else {
                            txt_card.setText(Shared.formatCurrency(null, sumCard));
                        }
                        if(sumCheque != ZReport.this.actualCheque) {
                            txt_cheque.setText(String.format(getResources().getString(R.string.lbl_actual_amount),
                                    Shared.formatCurrency(null, sumCheque), Shared.formatCurrency(null, ZReport.this.actualCheque)));
                        } else {
                            txt_cheque.setText(Shared.formatCurrency(null, sumCheque));
                        }
                        txt_tips.setText(Shared.formatCurrency(null, ZReport.this.actualTips));
                        // The counted total covers cash, card and cheque only. Tips and expenses
                        // are not included.
                        double totalActuals = ZReport.this.actualCash + ZReport.this.actualCard + ZReport.this.actualCheque;
                        // Shows both totals when they differ; for example, a sum of 100 against
                        // actuals of 40, 50 and 9.50 (99.50 in all).
                        if(sumTotal != totalActuals) {
                            txt_total.setText(String.format(getResources().getString(R.string.lbl_actual_amount),
                                    Shared.formatCurrency(null, sumTotal), Shared.formatCurrency(null, totalActuals)));
                        } else {
                            txt_total.setText(Shared.formatCurrency(null, sumTotal));
                        }
                        txt_expenses.setText(Shared.formatCurrency(null, ZReport.this.actualExpenses));

                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(final MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .build();

        // Attach previous actuals if present
        EditText actualCash = (EditText) dialog.findViewById(R.id.txt_cash);
        EditText actualCard = (EditText) dialog.findViewById(R.id.txt_card);
        EditText actualCheque = (EditText) dialog.findViewById(R.id.txt_cheque);
        EditText actualTips = (EditText) dialog.findViewById(R.id.txt_tips);
        EditText actualExpenses = (EditText) dialog.findViewById(R.id.txt_expenses);
        // Prefills with the UK-formatted actuals, so the first Save without edits reparses these
        // strings.
        actualCash.setText(Shared.formatCurrency(Locale.UK, ZReport.this.actualCash));
        actualCard.setText(Shared.formatCurrency(Locale.UK, ZReport.this.actualCard));
        actualCheque.setText(Shared.formatCurrency(Locale.UK, ZReport.this.actualCheque));
        actualTips.setText(Shared.formatCurrency(Locale.UK, ZReport.this.actualTips));
        actualExpenses.setText(Shared.formatCurrency(Locale.UK, ZReport.this.actualExpenses));

        dialog.show();
    }

    /**
     * Asks for an address, then sends the summary through the end-of-day email endpoint while a
     * progress dialog is shown. The address field is prefilled from the "email_report" preference.
     */
    private void showEmailDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(getResources().getString(R.string.email))
                .customView(R.layout.email_prompt_dialog, true)
                .positiveText(getResources().getString(R.string.lbl_send))
                .negativeText(android.R.string.cancel)
                .theme(Theme.DARK)
                .cancelable(false)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        EditText email = (EditText) dialog.findViewById(R.id.txt_email);

                        // An invalid address shows a toast, and the dialog is still dismissed
                        // below, so the user has to reopen it to retry.
                        if(!Shared.isValidEmail(email.getText().toString())) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.valid_email), Toast.LENGTH_SHORT).show();
                        } else {
                            Map<String, String> params = new HashMap<>();
                            params.put("email", email.getText().toString());
                            // The account id comes from preferences and is 0 when the key is
                            // absent.
                            params.put("accountid", String.valueOf(preferences.getInt("accountid", 0)));
                            params.put("register_name", register);
                            params.put("date", onChangeDateDisplay);
                            params.put("txt_no_of_order", sumOrders + "");
                            params.put("txt_items_sold", sumItems + "");
                            params.put("txt_average_order", Shared.formatCurrency(Locale.UK, sumAverage));
                            params.put("txt_discounts", Shared.formatCurrency(Locale.UK, sumDiscount));
                            // Cash, card, cheque and the total follow the same rule as on screen:
                            // a combined text when the actual differs, otherwise the plain
                            // UK-formatted sum.
                            if(sumCash != actualCash) {
                                params.put("txt_cash", String.format(getResources().getString(R.string.lbl_actual_amount),
                                        Shared.formatCurrency(null, sumCash), Shared.formatCurrency(null, actualCash)));
                            } else {
                                params.put("txt_cash", Shared.formatCurrency(Locale.UK, sumCash));
                            }
                            if(sumCard != actualCard) {
                                params.put("txt_card", String.format(getResources().getString(R.string.lbl_actual_amount),
                                        Shared.formatCurrency(null, sumCard), Shared.formatCurrency(null, actualCard)));
                            } else {
                                params.put("txt_card", Shared.formatCurrency(Locale.UK, sumCard));
                            }
                            if(sumCheque != actualCheque) {
                                params.put("txt_cheque", String.format(getResources().getString(R.string.lbl_actual_amount),
                                        Shared.formatCurrency(null, sumCheque), Shared.formatCurrency(null, actualCheque)));
                            } else {
                                params.put("txt_cheque", Shared.formatCurrency(Locale.UK, sumCheque));
                            }
                            params.put("txt_sumup_transactions", txt_sumup_transactions.getText().toString());
                            params.put("txt_sumup_total", txt_sumup_total.getText().toString());
                            params.put("txt_tax1", Shared.formatCurrency(Locale.UK, tax1_total));
                            params.put("txt_tax2", Shared.formatCurrency(Locale.UK, tax2_total));
                            params.put("txt_tax3", Shared.formatCurrency(Locale.UK, tax3_total));
                            params.put("txt_tax4", Shared.formatCurrency(Locale.UK, tax4_total));
                            params.put("txt_expenses", Shared.formatCurrency(Locale.UK, actualExpenses));
                            params.put("txt_tips", Shared.formatCurrency(Locale.UK, actualTips));
                            // The counted total is cash + card + cheque, matching the total shown
                            // after Save in the actuals dialog.
                            double totalActuals = actualCash + actualCard + actualCheque;
                            if(sumTotal != totalActuals) {
                                params.put("txt_total_sales", String.format(getResources().getString(R.string.lbl_actual_amount),
                                        Shared.formatCurrency(null, sumTotal), Shared.formatCurrency(null, totalActuals)));
                            } else {
                                params.put("txt_total_sales", Shared.formatCurrency(Locale.UK, sumTotal));
                            }
                            // The employee name is added only when one employee is selected. The
                            // "All" entry adds no key.
                            if (spn_employee.getSelectedItemPosition() > 0) {
                                params.put("txt_employee", spn_employee.getSelectedItem().toString());
                            }
                            if(reportingCategoriesPref) {
                                // Semicolons are replaced with underscores in the category list;
                                // for example, "Food;Drinks" is sent as "Food_Drinks". The totals
                                // go separately, in the same order.
                                params.put("reporting_categories", reportingCategories.replaceAll(";", "_"));
                            }

                            // Get Endpoint
                            Call<Object> call = ServiceAPI.getServiceAPIClient(null)
                                    .sendEndOfDayEmail(params, Arrays.asList(reportingCategoryValues));

                            // A non-cancelable spinner blocks input until the request completes or
                            // fails.
                            final MaterialDialog dialogProgress = new MaterialDialog.Builder(getActivity())
                                    .content(R.string.sending_email)
                                    .progress(true, 0)
                                    .cancelable(false)
                                    .build();
                            dialogProgress.show();

                            // enqueue runs the request asynchronously. Retrofit on Android
                            // delivers both callbacks on the main thread, so they can touch
                            // dialogs.
                            call.enqueue(new Callback<Object>() {
                                @Override
                                public void onResponse(Call<Object> call, Response<Object> response) {
                                    // Logs the raw network response.
                                    Log.e(TAG, response.raw().networkResponse().toString());

                                    dialogProgress.dismiss();

                                    try {
                                        Gson gson = new Gson();
                                        // The untyped body is serialised back to JSON with Gson so
                                        // that its "msg" field can be read with JSONObject.
                                        String json = gson.toJson(response.body());

                                        JSONObject jsonObject = new JSONObject(json);

                                        // A non-empty "msg" from the server is shown in a message
                                        // dialog. A missing key throws JSONException, which is
                                        // caught and printed.
                                        if(!jsonObject.getString("msg").isEmpty()){
                                            Shared.MsgDialog(getActivity(),jsonObject.getString("msg"),
                                                    getActivity().getResources().getString(R.string.app_not));
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(Call<Object> call, Throwable t) {
                                    dialogProgress.dismiss();
                                    Log.e(TAG, "Sending end of day email failed", t);
                                    // Failure shows the throwable's text to the user after it is
                                    // logged.
                                    Shared.MsgDialog(getActivity(), t.toString(),
                                            getActivity().getResources().getString(R.string.app_not));
                                }
                            });
                        }
                        // Runs for both outcomes of the address check, which closes the prompt
                        // whether or not a request was sent.
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(final MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .build();

        EditText email = (EditText) dialog.findViewById(R.id.txt_email);

        email.setText(preferences.getString("email_report", ""));

        dialog.show();
    }

    /**
     * Deletes every order in the current selection after two checks: the summary has orders, and
     * no unsent order lies in the window. The user then confirms the deletion in a dialog.
     */
    private void showZeroDialog() {
        // With zero orders, deletion is refused with a toast.
        if(sumOrders > 0) {
            // This window check uses the same bounds but not the device or employee filter, so an
            // unsent order from any device or employee blocks deletion.
            String selectionDate = "AND DATETIME(fldUpdatedDate) > '" + strOpeningTime + "'"
                    + " AND DATETIME(fldUpdatedDate) < '" + strClosingTime + "'";
            // Unsent means fldSent=0 with status 0 or 1.
            String ordersNotSent = "fldSent=0 AND + fldStatus IN (0, 1) " + selectionDate;

            // Query outstanding unsent orders
            Cursor cursor = getActivity().getContentResolver().query(
                    PosandroBase.Order.CONTENT_URI,
                    null,
                    ordersNotSent,
                    null,
                    "fldUpdatedDate LIMIT 1"
            );
            // The appended LIMIT 1 caps the result at one row, so any count above zero means at
            // least one unsent order exists.
            boolean hasUnsent = cursor != null && cursor.getCount() > 0;
            if (cursor != null) {
                cursor.close();
            }
            if (hasUnsent) {
                Shared.MsgDialog(getActivity(), getResources().getString(R.string.lbl_outstanding_orders),
                        getResources().getString(R.string.app_not));
            } else {
                // The plural form follows sumOrders, and the message is also formatted with the
                // count and the displayed start and end of the window.
                String message = getResources().getQuantityString(R.plurals.msg_delete_orders,
                        sumOrders, sumOrders, startFormatted, endFormatted);

                new MaterialDialog.Builder(getActivity())
                        .iconRes(android.R.drawable.ic_dialog_info)
                        .title(getResources().getString(R.string.app_not))
                        .content(message)
                        .positiveText(getResources().getString(R.string.yes))
                        .negativeText(getResources().getString(R.string.no))
                        .theme(Theme.DARK)
                        .callback(new MaterialDialog.ButtonCallback() {
                            // Collects the ids under endOfDaySelection, deletes each order by its
                            // id URI, deletes that order's lines only when the order row was
                            // removed, then reports and re-renders.
                            @Override
                            public void onPositive(MaterialDialog dialog) {

                                // Look up order IDs
                                Cursor cursor = getActivity().getContentResolver().query(
                                        PosandroBase.Order.CONTENT_URI,
                                        new String[] {"_id"},
                                        endOfDaySelection,
                                        null,
                                        null
                                );

                                // Orders are wrapped only so that they can carry their id into the
                                // delete loop.
                                List<Order> allOrders = new ArrayList<>();

                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        while (!cursor.isAfterLast()) {
                                            // Get Order ID
                                            long orderID = cursor.getLong(
                                                    cursor.getColumnIndexOrThrow("_id"));

                                            // Add to ArrayList
                                            Order newOrder = new Order();
                                            newOrder.setLiteID(orderID);
                                            allOrders.add(newOrder);

                                            // Move cursor to next row
                                            cursor.moveToNext();
                                        }
                                    }

                                    // Close cursor
                                    cursor.close();
                                }

                                // Delete by order ID
                                for(Order order : allOrders) {
                                    // Deletes a single order through the content provider's id
                                    // URI.
                                    Uri uri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, order.getLiteID());
                                    int i = getActivity().getContentResolver().delete(uri, null, null);

                                    // A zero result means the order was not removed, and its lines
                                    // are then left in place.
                                    if(i > 0) {
                                        String selectionLines = "fldOrderID=" + order.getLiteID();
                                        getActivity().getContentResolver().delete(
                                                PosandroBase.Line.CONTENT_URI,
                                                selectionLines,
                                                null);
                                    }
                                }

                                // The reported count is the number of ids found, not the number of
                                // rows the deletes actually removed.
                                String message = getResources().getQuantityString(
                                        R.plurals.msg_orders_confirm_delete,
                                        allOrders.size(),
                                        allOrders.size()
                                );
                                // After the message, the summary is re-rendered for the same date
                                // and employee. Normally this shows zero orders.
                                Shared.MsgDialog(getActivity(), message, getResources().getString(R.string.app_not));
                                // Load data from local database
                                renderScreen(onDateChangedDayOfMonth, onDateChangeMonthOfYear, onDateChangedYear, selectedEmployeeID());
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                // No shows nothing further.
                                super.onNegative(dialog);
                            }
                        })
                        .show();
            }
        } else {
            // Reached when the current summary has no orders, so there is nothing to delete.
            Toast.makeText(getActivity(), getResources().getString(R.string.msg_take_one_order_delete), Toast.LENGTH_LONG).show();
        }
    }

}
