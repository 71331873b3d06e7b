/*
 * Runs the order-entry screen for one order, whose local row id is held in the static mLiteID and
 * shared with the nested fragments and dialogs. Items come from a category grid on tablets or a
 * navigation drawer on phones, from a barcode scan, or from a keyed-in manual item, and each is
 * inserted as a Line row. After such writes, updateTotals recomputes the order through
 * OrderHelper, refreshes the summary views and stores the result in the order field, and MultiSync
 * is called with an operation code. Protected actions go through PinHelper, whose onPinAccess
 * callback dispatches on the bundle's TYPE string. When a sync account and push id are present, a
 * Firebase listener merges remote changes or closes the screen.
 */
package com.melterio.ui.orders;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melterio.R;
import com.melterio.adapters.CustomerAdapter;
import com.melterio.adapters.DrawerCategoryList;
import com.melterio.adapters.DrawerItemList;
import com.melterio.adapters.MyItemAdapter;
import com.melterio.adapters.MyLineAdapter;
import com.melterio.data.PosandroBase;
import com.melterio.models.CategoryItems;
import com.melterio.models.Customer;
import com.melterio.models.Item;
import com.melterio.models.Line;
import com.melterio.models.Modifier;
import com.melterio.models.Order;
import com.melterio.printing.KitchenHelper;
import com.melterio.printing.KitchenPrint;
import com.melterio.printing.KitchenPrintMessage;
import com.melterio.printing.SalesPrint;
import com.melterio.ui.customers.CustomerManager;
import com.melterio.ui.inventory.StockHelper;
import com.melterio.utils.AppConfig;
import com.melterio.utils.BaseActivity;
import com.melterio.utils.Common;
import com.melterio.utils.MultiSync;
import com.melterio.utils.OrderHelper;
import com.melterio.utils.PinHelper;
import com.melterio.utils.Shared;
import com.melterio.zbar.SimpleScannerActivity;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Hosts the order summary views bound by ButterKnife, an OrderFragment for the line list and, on
 * tablets, a CategoryFragment. It also receives the results of kitchen printing, sales printing
 * and PIN checks through the implemented listener interfaces.
 */
public class NewOrder extends BaseActivity implements SearchView.OnQueryTextListener, KitchenPrint.KitchenResponse,
        KitchenPrintMessage.KitchenResponse, SalesPrint.SalesPrintResponse, PinHelper.PinListener {
    private static final String TAG = NewOrder.class
            .getName();
    /**
     * Read from the category_line_sort preference. When true, saveItemToDB gives a new line its
     * category's sort value so lines group by category; otherwise it uses one past the highest
     * existing sort value.
     */
    private boolean categoryLineSort;
    /**
     * Plays the beep after a scanned item is saved. Any previous player is released before a new
     * one is created, and onDestroy releases the last one.
     */
    private MediaPlayer mp;

    /**
     * Local id of the order being edited. It is static so the nested static fragments and dialogs
     * can build their queries from NewOrder.mLiteID, which means one value is shared by every
     * instance of this screen. It is set from the launching intent and restored in
     * onRestoreInstanceState.
     */
    private static long mLiteID;
    /**
     * Order number shown in the toolbar title and the void message. It is also passed on to Tender
     * and Split and written into audit log entries.
     */
    private static long displayReference;

    /**
     * Device id from the uid preference. The remote listener compares it with the completing and
     * deleting device ids of the synced order to tell whether the change came from another device.
     */
    public long did;

    /**
     * Does the stock work: fetching trackable items, depleting quantity on hand when lines are
     * added or deleted, and adjusting composite items.
     */
    private StockHelper stockHelper;
    /**
     * Computes order totals and holds the configured tax rates. onCreate loads those rates before
     * the first updateTotals call, and OrderMItemDialog reads its tax rate array.
     */
    private OrderHelper orderHelper;
    /**
     * Chooses between the tablet layout (category grid, search and split menu items) and the phone
     * layout (navigation drawer, portrait lock).
     */
    private boolean isTablet;
    private Context context;
    /**
     * Last snapshot returned by updateTotals. Dialogs and fragments read its taxIncExc flag,
     * discountable subtotal, totals and parsed order info, so it has to be refreshed after any
     * write to the order or its lines.
     */
    private Order order;

    // Navigation drawer
    private ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * Set only on phones whose configuration is already portrait when onCreate runs. onBackPressed
     * checks it for null before closing the drawer.
     */
    private DrawerLayout drawerLayout;

    private FirebaseDatabase mFirebaseDatabase;
    /**
     * Points at userUID/outletID/orders/pushID once activateEventValueListener has run. It stays
     * null otherwise, which the lifecycle methods check before adding or removing the listener.
     */
    private DatabaseReference mDatabaseReference;
    /**
     * Applies remote order changes. It is removed in onStop and onDestroy and added back in
     * onRestart.
     */
    private ValueEventListener mValueEventListener;
    /**
     * Key of this order in the remote database. An empty value means no remote listener is
     * attached at start-up. It is saved and restored with the instance state and forwarded to
     * Tender.
     */
    private String pushID;
    /**
     * Loyalty points rate preference. A value above zero adds the offer menu item, shows the QR
     * scan button in the order info toolbar, and shows the redeem switch in the line modifier.
     */
    private int loyaltyPointsRate;
    /**
     * Service charge percentage preference. A value of 0 hides the service total row and
     * pre-checks the disable-service box in the order info dialog.
     */
    private int serviceChargePercentage;
    /**
     * Value of the audit_log preference, handed to each Shared.auditLog call.
     */
    private boolean auditLog;
    /**
     * Category columns copied into CategoryItems by getCategoryItems.
     */
    private String[] catProjections = new String[]{"fldPrinters", "fldSortOrder",
            "fldModifierGroup", "fldDiscountable"};
    /**
     * Columns read by CategoryFragment when it builds its category buttons.
     */
    private static String[] category_projections = new String[]{"_id", "fldCategory",
            "fldImage", "fldSortOrder", "fldParent"};
    /**
     * Item columns shared by the drawer item list, the barcode lookup and CategoryFragment's item
     * loader. The drawer click handler tells item rows from category rows because this list has no
     * fldCategory column.
     */
    private static String[] item_projections = new String[]{"_id", "fldItem", "fldPrice", "fldTax",
            "fldCategoryID", "fldUPC", "fldQOH", "fldTrigger", "fldTracked",
            "fldForcedModifierGroup", "fldTranslation", "fldComposite", "fldReportingCategory"};
    /**
     * Kept so onPause can reach the running task and dismiss its progress dialog.
     */
    private AsyncTask<String, Integer, String> salesPrintTask;
    /**
     * Empty binding arrays; the drawer and grid adapters receive no column-to-view mapping from
     * here.
     */
    static String[] from = {};
    static int[] to = {};
    /**
     * The userUID preference. An empty string turns remote syncing off; otherwise it is the first
     * segment of the remote database path.
     */
    private String multipleDeviceSyncing;
    /**
     * Offer entry dialog opened from the menu. It is kept so a successful offer lookup can dismiss
     * it.
     */
    private MaterialDialog dialogEnterOffer;
    /**
     * Table or people number picker built from the order info dialog. It is public so
     * buttonOnClick can look up the pressed button and close the picker.
     */
    public MaterialDialog dialogNumber;
    private SharedPreferences preferences;
    /**
     * Shows the PIN prompt for protected actions. The bundles it receives carry a TYPE string that
     * onPinAccess switches on.
     */
    private PinHelper pinHelper;

    /**
     * Kept in a field because the number pickers, buttonOnClick and customerLookUpDialog write
     * into its fields after it is shown.
     */
    public MaterialDialog orderInfoDialog;
    /**
     * When clocked is set, the tender button asks for a PIN on tablets unless PINs are disabled.
     */
    private boolean clocked;
    private boolean disablePin;
    /**
     * Whether protected actions ask for a PIN first. onCreate computes it with
     * OrderHelper.showPinAuthentication from the employee count and the disable_pin preference.
     */
    private boolean showPinAuthentication = false;
    /**
     * Columns for the phone drawer's category list. fldCategory is present here and absent from
     * item_projections, which is how drawer clicks tell the two kinds of row apart.
     */
    private static final String[] CATEGORY_PROJECTION = new String[]{"_id",
            "fldCategory", "fldSortOrder",
            "fldModifierGroup", "fldPrinters",
            "fldImage"};
    /**
     * Stored on customers saved from the order info dialog, as fldSent 1 when true and 0
     * otherwise.
     */
    private boolean liteVersion;
    /**
     * Set from the openOrder extra. When true, the order info dialog is not shown automatically on
     * start.
     */
    private boolean openOrder;
    /**
     * Tells buttonOnClick whether the open number picker belongs to the table field (true) or the
     * people field (false).
     */
    private boolean tableSelected = false;
    /**
     * Extra customer text, edited in the notes dialog or filled from a customer lookup. It is
     * saved with the customer on Save and cleared when the info dialog is saved, cancelled or
     * cleared.
     */
    private String customerOther = "";
    private String customerNotes = "";
    /**
     * Customer id written to fldCustomerID on Save. It is set from CustomerManager when a customer
     * record is written and reset to 0 by the Clear button.
     */
    private long customerID;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mp != null) {
            mp.release();
            mp = null;
        }
        // The remote listener exists only when a sync account is set, so removal is skipped
        // otherwise; multipleDeviceSyncing is assigned in onCreate.
        if (!multipleDeviceSyncing.isEmpty()) {
            if (mDatabaseReference != null) {
                mDatabaseReference.removeEventListener(mValueEventListener);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // addValueEventListener delivers the current remote value straight away, so changes made
        // while the screen was stopped are applied on return.
        if (mDatabaseReference != null) {
            mDatabaseReference.addValueEventListener(mValueEventListener);
        }
    }

    /**
     * The remote listener is removed while stopped and added again in onRestart. Remote updates are
     * applied only while this screen is visible.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the progress dialog of a sales print that is still running, so it is not left
        // on the paused window. The task itself is not cancelled.
        if (salesPrintTask != null) {
            if (salesPrintTask.getStatus() == AsyncTask.Status.RUNNING) {
                ((SalesPrint) salesPrintTask)._progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mDatabaseReference != null) {
            mDatabaseReference.removeEventListener(mValueEventListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // mLiteID is static and pushID lives in the instance, so both are written out here and put
        // back by onRestoreInstanceState after the activity is recreated.
        outState.putSerializable(BaseColumns._ID, NewOrder.mLiteID);
        outState.putSerializable("fldPushID", pushID);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the values taken from the intent extras there are replaced by
        // the saved ones.
        mLiteID = (Long) savedInstanceState.getSerializable(BaseColumns._ID);
        pushID = (String) savedInstanceState.getSerializable("fldPushID");
    }

    /**
     * Public because onPinAccess and DiscountDialog call into the line list and its modifier
     * dialog.
     */
    public OrderFragment frgOrder;
    /**
     * Created only on tablets and null on phones, where the search menu item that drives
     * onQueryTextChange is never added.
     */
    private CategoryFragment frgCategory;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.list_slidermenu)
    ListView list_slidermenu;

    @BindView(R.id.img_profile_icon)
    ImageView img_profile_icon;
    @BindView(R.id.txt_current_category)
    TextView txt_current_category;
    @BindView(R.id.txt_inventory_name)
    TextView txt_inventory_name;
    @BindView(R.id.txt_name)
    TextView txt_name;
    @BindView(R.id.lbl_name)
    TextView lbl_name;
    @BindView(R.id.txt_service)
    TextView txt_service;
    @BindView(R.id.txt_table)
    TextView txt_table;
    @BindView(R.id.lbl_table)
    TextView lbl_table;
    @BindView(R.id.txt_people)
    TextView txt_people;
    @BindView(R.id.lbl_people)
    TextView lbl_people;
    @BindView(R.id.txt_sub_total)
    TextView txt_sub_total;
    @BindView(R.id.txt_discount)
    TextView txt_discount;
    @BindView(R.id.lbl_discount)
    TextView lbl_discount;
    @BindView(R.id.txt_tax)
    TextView txt_tax;
    @BindView(R.id.lbl_tax)
    TextView lbl_tax;
    @BindView(R.id.txt_total)
    TextView txt_total;
    @BindView(R.id.row_service)
    TableRow row_service;

    @BindView(R.id.btn_print)
    Button btn_print;
    @BindView(R.id.btn_tender)
    Button btn_tender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order);
        ButterKnife.bind(this);

        // All preferences are read once here; later changes take effect only when the screen is
        // created again.
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        categoryLineSort = preferences.getBoolean("category_line_sort", false);
        multipleDeviceSyncing = preferences.getString("userUID",
                "");
        clocked = preferences.getBoolean("clocked", false);
        serviceChargePercentage = preferences.getInt("service_charge", 0);
        loyaltyPointsRate = preferences.getInt("loyaltyPoints", 0);
        // The uid preference is read as an int and widened into the long device id.
        did = preferences.getInt("uid", 0);
        auditLog = preferences.getBoolean("audit_log", false);
        boolean showInfoDialog = preferences.getBoolean("info_dialog", false);
        liteVersion = preferences.getBoolean("liteVersion", false);
        // Defaults to one employee when unset. Together with the disable_pin flag it decides
        // showPinAuthentication below.
        int employeeCount = preferences.getInt("employee_count", 1);
        disablePin = preferences.getBoolean("disable_pin", false);
        context = this;

        // Without extras, mLiteID and displayReference keep their previous static values.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mLiteID = extras.getLong(BaseColumns._ID);
            displayReference = extras.getLong("fldDisplayReference", 0);
            pushID = extras.getString("fldPushID", "");
            openOrder = getIntent().getExtras().getBoolean("openOrder", false);
        }

        // setupToolbar uses the preferences and displayReference read above, so it must run after
        // them.
        setupToolbar();
        stockHelper = new StockHelper(context);
        orderHelper = new OrderHelper(context);
        pinHelper = new PinHelper(context);
        // Tax rates and the service charge must be loaded into OrderHelper before the first
        // updateTotals call below.
        orderHelper.setTaxRates();
        orderHelper.setServiceCharge(serviceChargePercentage);
        showPinAuthentication = OrderHelper.showPinAuthentication(employeeCount, disablePin);

        // device type check for tablet/phone
        isTablet = Common.Companion.isTablet(context);
        // Needs the ButterKnife-bound summary views and orderHelper, so it comes after both. The
        // first snapshot fills the totals panel.
        order = updateTotals();

        // Tablets get the category button strip and item grid in frm_category; phones get the
        // drawer instead.
        if (isTablet) {
            frgCategory = CategoryFragment.newInstance();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            fragmentTransaction.replace(R.id.frm_category, frgCategory,
                    "category_fragment");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragmentTransaction.commit();
        } else {
            // Phones are locked to portrait. The drawer is wired only if the configuration is
            // already portrait at this point; otherwise drawerLayout and actionBarDrawerToggle
            // stay unset.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Navigation Drawer
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {

                String invName = preferences.getString("inventoryName", "");
                txt_inventory_name.setText(invName);

                drawerLayout = (DrawerLayout) findViewById(R.id.rootLayout);
                actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                        R.string.drawer_open, R.string.drawer_close);
                drawerLayout.setDrawerListener(actionBarDrawerToggle);
                actionBarDrawerToggle.syncState();
                drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
                // Opening the drawer at start shows the top-level categories loaded by the next
                // call.
                drawerLayout.openDrawer(GravityCompat.START);
                // Parent id 0 selects the top-level categories.
                setCategoryAdapter(0);

                // The profile icon acts as a home button: it reloads the top-level categories and
                // resets the heading and icon.
                img_profile_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setCategoryAdapter(0);
                        txt_current_category.setText(getResources().getString(R.string.lbl_all_categories));
                        img_profile_icon.setBackgroundResource(R.drawable.ic_home_05);
                    }
                });

                list_slidermenu.setOnItemClickListener(new ListView.OnItemClickListener() {
                    // The same list shows either categories or items. A cursor without a
                    // fldCategory column holds items, so the click adds that item; otherwise the
                    // click opens the category.
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        SimpleCursorAdapter adapter = (SimpleCursorAdapter) parent.getAdapter();
                        Cursor cursor = adapter.getCursor();
                        cursor.moveToPosition(position);
                        long ID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        int idx_drawer_text = cursor.getColumnIndex("fldCategory");

                        if (idx_drawer_text == -1) {
                            img_profile_icon.setBackgroundResource(R.drawable.ic_arrow_back_white_48dp);
                            int catID = cursor.getInt(cursor.getColumnIndexOrThrow("fldCategoryID"));
                            String item = cursor.getString(cursor.getColumnIndexOrThrow("fldItem"));
                            double price = cursor.getDouble(cursor.getColumnIndexOrThrow("fldPrice"));
                            double tax = cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax"));
                            int tracked = cursor.getInt(cursor.getColumnIndexOrThrow("fldTracked"));
                            double qoh = cursor.getDouble(cursor.getColumnIndexOrThrow("fldQOH"));
                            String forcedModifier = cursor.getString(cursor.getColumnIndexOrThrow("fldForcedModifierGroup"));
                            String translation = cursor.getString(cursor.getColumnIndexOrThrow("fldTranslation"));
                            String composite = cursor.getString(cursor.getColumnIndexOrThrow("fldComposite"));
                            String reportingCategory = cursor.getString(cursor.getColumnIndexOrThrow("fldReportingCategory"));

                            // The item goes through the stock check with scan false, so no beep
                            // plays.
                            CategoryItems categoryItems = getCategoryItems(catID, ID, item, tax, price, tracked, qoh, forcedModifier, translation, composite, reportingCategory);
                            checkStockItem(categoryItems, false);
                        } else {
                            String names = cursor.getString(idx_drawer_text);
                            int sort = cursor.getInt(cursor.getColumnIndexOrThrow("fldSortOrder"));
                            String modifyerGroup = cursor.getString(cursor.getColumnIndexOrThrow("fldModifierGroup"));
                            String printers = cursor.getString(cursor.getColumnIndexOrThrow("fldPrinters"));
                            txt_current_category.setText(String.format(getResources().getString(R.string.lbl_selected), names));
                            txt_current_category.setVisibility(View.VISIBLE);
                            // setCategoryAdapter returns 0 when the category has no active
                            // children. Only then is the drawer switched to the category's items;
                            // otherwise its child categories are already showing.
                            if (setCategoryAdapter(ID) == 0) {
                                setDrawerItemAdapter(ID, sort, modifyerGroup, printers);
                                stockHelper.getTrackableItems(ID);
                            }
                            img_profile_icon.setBackgroundResource(R.drawable.ic_arrow_back_white_48dp);
                        }
                    }
                });
            }
        }

        // The line list fragment is added into frm_order on both layouts.
        frgOrder = OrderFragment.newInstance();
        FragmentManager fragmentManager2 = getFragmentManager();
        FragmentTransaction fragmentTransaction2 = fragmentManager2
                .beginTransaction();
        fragmentTransaction2.replace(R.id.frm_order, frgOrder);
        fragmentTransaction2.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction2.commit();

        // A tap opens the kitchen print dialog for this order through KitchenHelper.
        btn_print.setOnClickListener(v -> {
            KitchenHelper kitchenHelper = new KitchenHelper(context);
            kitchenHelper.showKitchenPrintDialog(mLiteID, false);
        });

        // A long press prints the sales receipt, behind a PIN with TYPE fldAccessSalesPrint when
        // PIN authentication is on. Returning true consumes the press so no click follows.
        btn_print.setOnLongClickListener(v -> {
            if (showPinAuthentication) {
                Bundle bundle = new Bundle();
                bundle.putString("TYPE", "fldAccessSalesPrint");
                bundle.putString("fldAction", "SALES PRINT");
                pinHelper.showPinDialog(bundle);
            } else {
                executeSalesPrint();
            }
            return true;
        });

        // Tender needs at least one line in the list. The PIN check here uses clocked, tablet and
        // disable_pin rather than showPinAuthentication. Without a PIN, onTenderAccess gets null
        // and sends no employee extras.
        btn_tender.setOnClickListener(v -> {
            if (frgOrder.getListView().getAdapter().getCount() > 0) {
                if (clocked && isTablet && !disablePin) {
                    Bundle bundle = new Bundle();
                    bundle.putString("TYPE", "TENDER");
                    pinHelper.showPinDialog(bundle);
                } else {
                    onTenderAccess(null);
                }
            } else {
                Toast.makeText(getBaseContext(),
                        getResources().getString(R.string.minimum_order), Toast.LENGTH_LONG).show();
            }
        });

        // The remote listener needs both a sync account and a push id for this order.
        if (!multipleDeviceSyncing.isEmpty()) {
            if (!pushID.isEmpty()) {
                activateEventValueListener(pushID);
            }
        }

        // The info dialog opens automatically only for orders started fresh, not when an existing
        // order is reopened.
        if (showInfoDialog) {
            if (!openOrder) {
                showOrderInformationDialog();
            }
        }
    }

    /**
     * The task is kept in salesPrintTask so onPause can close its progress dialog; this activity
     * is handed in as the task's context.
     */
    private void executeSalesPrint() {
        salesPrintTask = new SalesPrint(this, mLiteID, null, 0);
        salesPrintTask.execute();
    }

    /**
     * Public so other code can attach the listener once a push id exists. The push id is stored on
     * each call, but the reference and listener are built only on the first call, while
     * mFirebaseDatabase is null; later calls keep listening to the first id.
     */
    public void activateEventValueListener(String pushID) {
        this.pushID = pushID;
        if (mFirebaseDatabase == null) {
            int outletID = preferences.getInt("outletID", 0);
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            // The path is userUID/outletID/orders/pushID, with outletID taken from preferences and
            // 0 when unset.
            mDatabaseReference = mFirebaseDatabase.getReference().
                    child(multipleDeviceSyncing + "/" + outletID + "/orders").child(this.pushID);

            mValueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.e(TAG, "ValueEventListener() - onDataChange - " + mDatabaseReference.toString() + ", key: " + dataSnapshot.getKey());
                    // A snapshot that does not exist, such as one for a removed node, is ignored.
                    if (dataSnapshot.exists()) {
                        com.melterio.models.Order orderRemote = dataSnapshot.getValue(com.melterio.models.Order.class);
                        Log.e(TAG, "ValueEventListener() - onDataChange, (status, sent) : " + orderRemote.getStatus() + ", " + orderRemote.getSent());
                        String msg = "";
                        // Status 1 with another device's completing id, or status 2 with another
                        // device's deleting id, means the order was closed elsewhere. Changes this
                        // device made itself fall through to the merge branch.
                        if (orderRemote.getStatus() == 1 && orderRemote.getCompletedDID() != did) {
                            msg = context.getResources().getString(R.string.msg_order_completed);
                        }
                        if (orderRemote.getStatus() == 2 && orderRemote.getDeletedDID() != did) {
                            msg = context.getResources().getString(R.string.msg_order_voided);
                        }
                        // The local order and its lines are removed and a non-cancelable notice is
                        // shown. Pressing OK closes this screen, so nothing more is added to the
                        // removed order.
                        if (!msg.isEmpty()) {
                            new MultiSync(context, orderRemote).deleteOrderAndLines();
                            new MaterialDialog.Builder(context)
                                    .iconRes(android.R.drawable.ic_dialog_info)
                                    .title(context.getResources().getString(R.string.app_not))
                                    .content(msg)
                                    .positiveText(context.getResources().getString(R.string.ok))
                                    .theme(Theme.DARK)
                                    .autoDismiss(false)
                                    .cancelable(false)
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })
                                    .show();
                        } else {
                            // Any other remote change is merged into the local tables with its
                            // push key, and then the totals are re-read.
                            orderRemote.setPushID(dataSnapshot.getKey());
                            new MultiSync(context, orderRemote).updateMultiSyncOrder(false);
                            order = updateTotals();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.w(TAG, "ValueEventListener() - onCancelled", databaseError.toException());
                }
            };
            mDatabaseReference.addValueEventListener(mValueEventListener);
        }
    }

    private void setupToolbar() {
        // The title is the register name and order number, for example "Bar - 42"; the register
        // name falls back to the options_register string.
        String registerName = preferences.getString("registerName", getResources().getString(R.string.options_register));
        toolbar.setTitle(registerName + " - " + displayReference);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow; pressing it (android.R.id.home) finishes the screen in
            // onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Builds a CategoryItems holding one Item from item columns already read, adding the
     * category's printers, sort order, modifier group and discountable flag from the Category
     * table. If the category row is missing, those four keep the defaults of CategoryItems. A null
     * forced modifier group or composite becomes an empty string, because addItemToOrder calls
     * isEmpty on the group and the composite is passed on to StockHelper.
     */
    public CategoryItems getCategoryItems(long catID, long itemID, String itemName, double tax, double price, int tracked, double qoh, String forcedModifier, String translation, String composite, String reportingCategory) {
        CategoryItems categoryItems = new CategoryItems();
        categoryItems.id = catID;
        Uri categoryUri = ContentUris.withAppendedId(PosandroBase.Category.CONTENT_ID_URI_BASE, catID);
        Cursor cursorCat = getContentResolver().query(categoryUri, catProjections, null, null, null);
        if (cursorCat != null) {
            if (cursorCat.moveToFirst()) {
                categoryItems.printers = cursorCat.getString(cursorCat.getColumnIndexOrThrow("fldPrinters"));
                categoryItems.sort = cursorCat.getInt(cursorCat.getColumnIndexOrThrow("fldSortOrder"));
                categoryItems.group = cursorCat.getString(cursorCat.getColumnIndexOrThrow("fldModifierGroup"));
                categoryItems.discountable = cursorCat.getInt(cursorCat.getColumnIndexOrThrow("fldDiscountable"));
            }
            cursorCat.close();
        }

        List<Item> items = new ArrayList<>();
        Item item = new Item();
        item.id = itemID;
        item.item = itemName;
        item.tax = tax;
        item.price = price;
        item.tracked = tracked;
        item.qoh = qoh;
        item.forcedModifierGroup = (forcedModifier == null) ? "" : forcedModifier;
        item.translation = translation;
        item.composite = (composite != null) ? composite : "";
        item.reportingCategory = reportingCategory;
        items.add(item);
        categoryItems.items = items;
        return categoryItems;
    }

    /**
     * Fills the drawer with the active child categories of catID, ordered by fldSortOrder, and
     * returns how many there are. With rows, the cursor is handed to the adapter and stays open.
     * With none, the cursor is closed, the drawer keeps its current adapter, and 0 is returned.
     */
    private int setCategoryAdapter(long catID) {
        String selection = "fldActive = 1 AND fldParent = " + catID;
        Cursor cursor = getContentResolver().query(PosandroBase.Category.CONTENT_URI, CATEGORY_PROJECTION, selection, null, "fldSortOrder");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                DrawerCategoryList categoryList = new DrawerCategoryList(NewOrder.this, R.layout.order_drawer_list_row, cursor, from, to);
                categoryList.setItemCount(cursor);
                list_slidermenu.setAdapter(categoryList);
                return cursor.getCount();
            }
            cursor.close();
        }
        return 0;
    }

    /**
     * Shows the items of one category in the drawer, sorted by name and limited to fldType 0 and 2
     * as in CategoryFragment's loader. The category's sort, modifier group and printers are handed
     * to the adapter.
     */
    private void setDrawerItemAdapter(long catID, int sort, String modifyerGroup, String printers) {
        final String selection = "fldCategoryID=" + catID +
                " AND fldType IN (0, 2)";
        Cursor cursor = getContentResolver().query(PosandroBase.Item.CONTENT_URI, item_projections, selection, null, "fldItem");
        DrawerItemList itemList = new DrawerItemList(NewOrder.this, R.layout.order_drawer_list_row, cursor, from, to);
        itemList.setCategoryAttributes(sort, modifyerGroup, printers);
        list_slidermenu.setAdapter(itemList);
    }

    /**
     * Returns one past the highest line sort value in this order, so a new line lands at the
     * bottom; for example, lines sorted 0, 3 and 5 give 6. It returns 0 when the cursor has no
     * row.
     */
    public int getNewSortOrder() {
        final String[] sortProjection = new String[]{"MAX(fldSortOrder)"};
        final String selection = "fldOrderID=" + NewOrder.mLiteID;

        Cursor cursor = getContentResolver().query(PosandroBase.Line.CONTENT_URI, sortProjection, selection, null, null);
        int new_sort_order = 0;
        if (cursor.moveToFirst()) {
            new_sort_order = cursor.getInt(0);
            new_sort_order++;
        }
        cursor.close();
        return new_sort_order;
    }

    /**
     * Shows a kitchen print message in an auto-dismissing dialog whose OK button does nothing
     * more.
     */
    @Override
    public void kitchenMessageUpdate(String result) {
        new MaterialDialog.Builder(this)
                .iconRes(android.R.drawable.ic_dialog_info)
                .title(getResources().getString(R.string.app_not))
                .content(result)
                .positiveText(getResources().getString(R.string.ok))
                .theme(Theme.DARK)
                .autoDismiss(true)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                    }
                })
                .show();
    }

    @Override
    public void kitchenUpdate(String type) {
        MultiSync mSync = new MultiSync(context);
        mSync.syncOperation(NewOrder.mLiteID, 6);
        if (!type.isEmpty()) {
            new MaterialDialog.Builder(this)
                    .iconRes(android.R.drawable.ic_dialog_info)
                    .title(getResources().getString(R.string.lbl_kitchen))
                    .content(type)
                    .positiveText(getResources().getString(R.string.ok))
                    .theme(Theme.DARK)
                    .autoDismiss(true)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                        }
                    })
                    .show();
        }
    }

    @Override
    public void salesPrintUpdate(String output) {
        if (!output.isEmpty()) {
            Shared.MsgDialog(this, output, getResources().getString(R.string.app_not));
        } else {
            Toast.makeText(this, getResources().getString(R.string.print_success), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs once a PIN is accepted, carrying the bundle given to showPinDialog; its TYPE picks the
     * action that was held back. Types not listed here are ignored.
     */
    @Override
    public void onPinAccess(Bundle bundle) {
        DialogFragment amountDialog;
        String action = bundle.getString("TYPE", "");
        switch (action) {
            // Void order confirmation, with the bundle's MSG_ID 100.
            case "fldAccessVoid":
                showMessageDialog(bundle);
                break;
            case "fldAccessModifyLine":
                // Line discount: the dialog starts at the line's current percentage and targets
                // the fragment tagged dialogLineModifier with request code 2.
                DialogFragment discountDialogLine = DiscountDialog.newInstance(1, bundle.getDouble("currentDiscount", 0), bundle);
                discountDialogLine.setTargetFragment((DialogFragment) getFragmentManager().findFragmentByTag("dialogLineModifier"), 2);
                discountDialogLine.show(getFragmentManager(), "dialogDiscount");
                discountDialogLine.setCancelable(false);
                break;
            case "fldAccessSplit":
                // Same as the unprotected split path in onOptionsItemSelected; request code 4 is
                // handled in onActivityResult.
                Intent intent = new Intent(NewOrder.this, Split.class);
                intent.putExtra(BaseColumns._ID, mLiteID);
                intent.putExtra("fldDisplayReference", displayReference);
                startActivityForResult(intent, 4);
                break;
            case "fldAccessSalesPrint":
                executeSalesPrint();
                break;
            case "fldAccessDiscounts":
                DialogFragment discountDialogOrder = DiscountDialog.newInstance(2, 0, bundle);
                discountDialogOrder.show(getFragmentManager(), "dialogDiscount");
                discountDialogOrder.setCancelable(false);
                break;
            case "fldAccessOverrideLine":
                // CHECKED true means the override switch was being turned on, so the amount dialog
                // (type 3) asks for the new price. Otherwise the override is removed.
                if (bundle.getBoolean("CHECKED", false)) {
                    amountDialog = Shared.AmountDialog.newInstance(3, 0);
                    amountDialog.show(getFragmentManager(), "dialogGetAmount");
                    amountDialog.setCancelable(false);
                } else {
                    frgOrder.uncheckOverride();
                }
                break;
            case "fldAccessDeleteLine":
                // This flag is set when a quantity was lowered in the line modifier, so the edit
                // is saved and audited directly. Otherwise the request came from a long-press
                // delete and still needs its confirmation dialog.
                if (bundle.getBoolean("deletingLineByModification", false)) {
                    frgOrder.saveLineModification();
                    Shared.auditLog(this, auditLog, bundle, displayReference);
                } else {
                    showMessageDialog(bundle);
                }
                break;
        }
    }

    @Override
    public void onTenderAccess(Bundle bundle) {
        Intent intent = new Intent(NewOrder.this, Tender.class);
        intent.putExtra(BaseColumns._ID, mLiteID);
        intent.putExtra("fldDisplayReference", displayReference);
        intent.putExtra("fldPushID", pushID);
        if (bundle != null) {
            intent.putExtra("employeeUserID", bundle.getLong(BaseColumns._ID));
            intent.putExtra("fldName", bundle.getString("fldName"));
        }
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isTablet == true) {
            MenuItem searchViewItem = menu.add(0, 1, 1, "Search");
            searchViewItem.setIcon(R.drawable.ic_search_white_24dp);
            searchViewItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            SearchView searchView = new SearchView(this);
            searchView.setQueryHint(getResources().getString(R.string.lbl_enter_item_name));
            searchView.setOnQueryTextListener(this);

            // Looks up the platform's search_plate view by name to blacken its background; the
            // null check covers platforms where the view is not found.
            int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
            View searchPlateView = searchView.findViewById(searchPlateId);
            if (searchPlateView != null) {
                searchPlateView.setBackgroundColor(Color.BLACK);
            }
            searchViewItem.setActionView(searchView);
            menu.add(0, 7, 7, getResources().getString(R.string.lbl_split_bill));
        }

        MenuItem mItem = menu.add(0, 2, 2, getResources().getString(R.string.lbl_info));
        mItem.setIcon(R.drawable.about);
        mItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem mItemHelp = menu.add(0, 3, 3, getResources().getString(R.string.lbl_m_item));
        mItemHelp.setIcon(R.drawable.ic_question);
        mItemHelp.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem mItemBarCode = menu.add(0, 4, 4, getResources().getString(R.string.lbl_barcode_scan));
        mItemBarCode.setIcon(R.drawable.ic_action_view_as_list);
        mItemBarCode.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem mVoid = menu.add(0, 5, 5, getResources().getString(R.string.voida));
        mVoid.setIcon(R.drawable.ic_action_delete);
        mVoid.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(0, 6, 6, getResources().getString(R.string.lbl_order_discount));
        if (loyaltyPointsRate > 0) {
            menu.add(0, 8, 8, getResources().getString(R.string.lbl_offer_scan));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On phones the drawer toggle gets the first chance to consume the home button press.
        if (!isTablet) {
            if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }
        switch (item.getItemId()) {
            case 2:
                showOrderInformationDialog();
                return true;
            case 3:
                // Opens the manual item entry dialog.
                DialogFragment oDialog = NewOrder.OrderMItemDialog.newInstance();
                oDialog.show(getFragmentManager(), "OrderMItemDialog");
                oDialog.setCancelable(false);
                return true;
            case 4:
                // Request code 0 routes the scan result to scannerRequest.
                if (isCameraAvailable()) {
                    requestCamera(0);
                } else {
                    Toast.makeText(getBaseContext(),
                            getResources().getString(R.string.lbl_camera_available), Toast.LENGTH_SHORT).show();
                }
                return true;
            case 5:
                // MSG_ID 100 selects the void text in showMessageDialog and the void branch of its
                // Yes button. The order total goes into the bundle for the audit log.
                Bundle voidBundle = new Bundle();
                voidBundle.putString("TYPE", "fldAccessVoid");
                voidBundle.putInt("MSG_ID", 100);
                voidBundle.putString("fldAction", "VOID ORDER");
                voidBundle.putDouble("fldAmount", order.getTotal());
                if (showPinAuthentication) {
                    pinHelper.showPinDialog(voidBundle);
                } else {
                    showMessageDialog(voidBundle);
                }
                return true;
            case 6:
                Bundle bundle = new Bundle();
                bundle.putString("TYPE", "fldAccessDiscounts");
                bundle.putString("fldAction", "DISCOUNT ORDER");
                if (showPinAuthentication) {
                    pinHelper.showPinDialog(bundle);
                } else {
                    // Order-level discount dialog (type 2), the same one onPinAccess opens after a
                    // PIN.
                    DialogFragment discountDialogOrder = DiscountDialog.newInstance(2, 0, bundle);
                    discountDialogOrder.show(getFragmentManager(), "dialogDiscount");
                    discountDialogOrder.setCancelable(false);
                }
                return true;
            case 7:
                if (showPinAuthentication) {
                    Bundle splitBundle = new Bundle();
                    splitBundle.putString("TYPE", "fldAccessSplit");
                    pinHelper.showPinDialog(splitBundle);
                } else {
                    // Request code 4 brings the Split result back to onActivityResult.
                    Intent intent = new Intent(NewOrder.this, Split.class);
                    intent.putExtra(BaseColumns._ID, mLiteID);
                    intent.putExtra("fldDisplayReference", displayReference);
                    startActivityForResult(intent, 4);
                }
                return true;
            case 8:
                // Offer entry: the two numbers are joined as customer-offer, so 120 and 35 give
                // "120-35", the form scannerRequestOfferLookup expects. The negative button scans
                // a code instead (request code 3). Dismissal is manual because autoDismiss is off.
                dialogEnterOffer = new MaterialDialog.Builder(context)
                        .title(getResources().getString(R.string.lbl_redeem_offer))
                        .customView(R.layout.offer_enter_scan, true)
                        .positiveText(R.string.lbl_redeem)
                        .neutralText(R.string.cancel)
                        .negativeText(R.string.lbl_scan)
                        .theme(Theme.DARK)
                        .autoDismiss(false)
                        .cancelable(false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                EditText txt_offer_number = (EditText) dialog.findViewById(R.id.txt_offer_number);
                                EditText txt_customer_number = (EditText) dialog.findViewById(R.id.txt_customer_number);
                                scannerRequestOfferLookup(txt_customer_number.getText().toString() + "-" + txt_offer_number.getText().toString());
                            }

                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                super.onNeutral(dialog);
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                if (isCameraAvailable()) {
                                    requestCamera(3);
                                } else {
                                    Toast.makeText(getBaseContext(), getResources().getString(R.string.lbl_camera_available), Toast.LENGTH_SHORT).show();
                                }
                                dialog.dismiss();
                            }
                        })
                        .build();
                dialogEnterOffer.show();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
        }
        return false;
    }

    /**
     * Checks for the device's camera feature, not the permission, which requestCamera handles.
     */
    public boolean isCameraAvailable() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 0: {
                if (resultCode == Activity.RESULT_OK) {
                    String result = intent.getStringExtra("result");
                    scannerRequest(result);
                }
                break;
            }
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // A tender result that carries data is passed up to this screen's caller
                    // before the screen closes.
                    if (intent != null) {
                        setResult(RESULT_OK, intent);
                    }
                    finish();
                }
                break;
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    String result = intent.getStringExtra("result");
                    // Type 4 looks the customer up by its fldMySqlID.
                    customerLookUpDialog(4, result);
                }
                break;
            }
            case 3: {
                if (resultCode == Activity.RESULT_OK) {
                    String result = intent.getStringExtra("result");
                    scannerRequestOfferLookup(result);
                }
                break;
            }
            case 4:
                // A completed split closes the order screen; otherwise the totals are re-read from
                // the database.
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                } else {
                    order = updateTotals();
                }
                break;
        }
    }

    /**
     * Accepts only codes of the form digits-digits, with the customer id before the dash and the
     * offer id after it, such as "120-35". The customer must give non-empty order info from
     * CustomerManager and the offer id must exist. A dialog then shows the offer, and Apply marks
     * the offered item's first line in this order as redeemed.
     */
    private void scannerRequestOfferLookup(String result) {
        Pattern p = Pattern.compile("^\\d+-\\d+$");
        Matcher m = p.matcher(result);
        if (m.find()) {
            String[] extractElements = result.split("-");
            String orderInfo = CustomerManager.INSTANCE.lookupCustomerForOrderInfo(
                    context, Long.parseLong(extractElements[0]));
            if (!orderInfo.isEmpty()) {
                Uri offerUri = ContentUris.withAppendedId(PosandroBase.Offer.CONTENT_ID_URI_BASE, Long.parseLong(extractElements[1]));
                Cursor cursor = getContentResolver().query(offerUri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        long offerID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        long itemID = cursor.getLong(cursor.getColumnIndexOrThrow("fldItemID"));
                        String title = cursor.getString(cursor.getColumnIndexOrThrow("fldTitle"));
                        String description = cursor.getString(cursor.getColumnIndexOrThrow("fldDescription"));
                        String imageLocation = cursor.getString(cursor.getColumnIndexOrThrow("fldImage"));
                        String startDate = cursor.getString(cursor.getColumnIndexOrThrow("fldStartDate"));
                        String endDate = cursor.getString(cursor.getColumnIndexOrThrow("fldEndDate"));
                        final int points = cursor.getInt(cursor.getColumnIndexOrThrow("fldPoints"));

                        MaterialDialog dialogOffer = new MaterialDialog.Builder(context)
                                .title(R.string.lbl_redeem_offer)
                                .customView(R.layout.offer_dialog, true)
                                .positiveText(R.string.lbl_apply)
                                .negativeText(R.string.cancel)
                                .theme(Theme.DARK)
                                .autoDismiss(false)
                                .cancelable(false)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        // Only the first line of the offered item in this order is
                                        // redeemed.
                                        String selection = "fldItemID=" + itemID + " AND fldOrderID=" + mLiteID;
                                        Cursor cursorPoints = getContentResolver().query(PosandroBase.Line.CONTENT_URI, null, selection, null, null);
                                        if (cursorPoints != null) {
                                            if (cursorPoints.moveToFirst()) {
                                                long lineID = cursorPoints.getLong(cursorPoints.getColumnIndexOrThrow("_id"));
                                                ContentValues values = new ContentValues();
                                                // The line keeps the offer's points and its total is
                                                // set to 0, so the order total drops by that line's
                                                // amount.
                                                values.put("fldPoints", points);
                                                values.put("fldLineTotal", 0);
                                                Uri updateLine = ContentUris.withAppendedId(PosandroBase.Line.CONTENT_ID_URI_BASE, lineID);
                                                if (getContentResolver().update(updateLine, values, null, null) > 0) {
                                                    String[] projection = new String[]{"fldOrderInfo"};
                                                    Uri uri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
                                                    Cursor cursorOrder = getContentResolver().query(uri, projection, null, null, null);
                                                    if (cursorOrder != null) {
                                                        if (cursorOrder.moveToFirst()) {
                                                            // fldOrderInfo has eight pipe-separated fields:
                                                            // table, customer, contact, address, postcode,
                                                            // service, tax and type. Field 0 is kept, the
                                                            // customer's order info string takes the place of
                                                            // fields 1 to 4, and fields 5 to 7 are kept. The
                                                            // split limit of 8 keeps any pipes in the last field
                                                            // inside it.
                                                            String[] output = cursorOrder.getString(cursorOrder.getColumnIndexOrThrow("fldOrderInfo")).split("\\|", 8);
                                                            String newOrderInfo = output[0] + "|" + orderInfo + "|" + output[5] + "|" + output[6] + "|" + output[7];
                                                            values = new ContentValues();
                                                            values.put("fldOrderInfo", newOrderInfo);
                                                            values.put("fldCustomerID", Long.parseLong(extractElements[0]));
                                                        }
                                                        cursorOrder.close();
                                                    }
                                                    Uri orderUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
                                                    getContentResolver().update(orderUri, values, null, null);
                                                    // updateTotals stores the new snapshot in order
                                                    // itself, so its return value is not needed here.
                                                    updateTotals();
                                                }
                                                dialogEnterOffer.dismiss();
                                                dialog.dismiss();
                                                Shared.MsgDialog(context, getResources().getString(R.string.lbl_item_marked), getResources().getString(R.string.app_not));
                                            } else {
                                                Shared.MsgDialog(context, getResources().getString(R.string.lbl_item_not_found), getResources().getString(R.string.app_not));
                                            }
                                            cursorPoints.close();
                                        }
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        super.onNegative(dialog);
                                        dialog.dismiss();
                                    }
                                }).build();

                        TextView txt_points = (TextView) dialogOffer.findViewById(R.id.txt_points);
                        txt_points.setText(String.format(getResources().getString(R.string.lbl_points_amount), points));

                        TextView txt_title = (TextView) dialogOffer.findViewById(R.id.txt_title);
                        txt_title.setText(title);

                        TextView txt_description = (TextView) dialogOffer.findViewById(R.id.txt_description);
                        txt_description.setText(description);

                        // Days left come from a day-and-time period, so months and weeks are not
                        // split out; an offer ending 40 days and 3 hours from now gives getDays
                        // 40. Zero or fewer days, including an offer ending in a few hours, shows
                        // as expired.
                        DateTime dateNow = DateTime.now();
                        DateTime dateExpires = new DateTime(Shared.fmt.parseDateTime(endDate));
                        Period period = new Period(dateNow, dateExpires, PeriodType.dayTime());


                        TextView txt_date = (TextView) dialogOffer.findViewById(R.id.txt_date);
                        if (period.getDays() <= 0) {
                            txt_date.setText(getResources().getString(R.string.lbl_expired));
                        } else {
                            txt_date.setText(String.format(Locale.getDefault(), getResources().getString(R.string.lbl_expired_in), Shared.formatterExpires.print(period)));
                        }

                        TextView txt_apply = (TextView) dialogOffer.findViewById(R.id.txt_apply_redeem);
                        txt_apply.setText(String.format(Locale.getDefault(), getResources().getString(R.string.lbl_apply_offer), points));

                        ImageView imageView = (ImageView) dialogOffer.findViewById(R.id.thumbnail);
                        // The offer image is loaded from the server host under /images/loyalty/.
                        Picasso.get().load(AppConfig.getServerHost() + "/images/loyalty/" + imageLocation).into(imageView);

                        dialogOffer.show();

                        // The entry dialog is closed once the offer dialog is up.
                        dialogEnterOffer.dismiss();
                    } else {
                        Shared.MsgDialog(context, getResources().getString(R.string.lbl_offer_not_found), getResources().getString(R.string.app_not));
                    }
                    cursor.close();
                }
            } else {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.lbl_invalid_offer_number), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.lbl_invalid_offer_number), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds an item by UPC, with values quoted by sqlEscapeString. A 13-digit code is also tried
     * without its first digit, so "0123456789012" also matches a stored "123456789012". Only the
     * first matching item is used, and scan true makes saveItemToDB beep; no match does nothing.
     */
    private void scannerRequest(String result) {
        String selection = "fldUPC=" + DatabaseUtils.sqlEscapeString(result);
        if (result.length() == 13) {
            selection += " OR fldUPC=" + DatabaseUtils.sqlEscapeString(result.substring(1));
        }
        Cursor cursor = getContentResolver().query(PosandroBase.Item.CONTENT_URI, item_projections, selection, null, null);
        Log.e(TAG, "onActivityResult = selection: " + selection);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int itemID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                String item = cursor.getString(cursor.getColumnIndexOrThrow("fldItem"));
                double price = cursor.getDouble(cursor.getColumnIndexOrThrow("fldPrice"));
                double tax = cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax"));
                int catID = cursor.getInt(cursor.getColumnIndexOrThrow("fldCategoryID"));
                int qoh = cursor.getInt(cursor.getColumnIndexOrThrow("fldQOH"));
                int tracked = cursor.getInt(cursor.getColumnIndexOrThrow("fldTracked"));
                String forcedModifier = cursor.getString(cursor.getColumnIndexOrThrow("fldForcedModifierGroup"));
                String translation = cursor.getString(cursor.getColumnIndexOrThrow("fldTranslation"));
                String composite = cursor.getString(cursor.getColumnIndexOrThrow("fldComposite"));
                String reportingCategory = cursor.getString(cursor.getColumnIndexOrThrow("fldReportingCategory"));

                CategoryItems categoryItems = getCategoryItems(catID, itemID, item, tax, price, tracked, qoh, forcedModifier, translation, composite, reportingCategory);
                checkStockItem(categoryItems, true);
            }
            cursor.close();
        }
    }

    /**
     * Starts the scanner with code as its request code. Without the camera permission, the code is
     * stored and the permission is requested; onRequestPermissionsResult then starts the scanner
     * with the stored code.
     */
    @TargetApi(23)
    private void requestCamera(int code) {
        if (canAccessCamera()) {
            startActivityForResult(new Intent(this, SimpleScannerActivity.class), code);
        } else {
            cameraRequestCode = code;
            requestPermissions(INITIAL_PERMS, 1);
        }
    }

    private static final String[] INITIAL_PERMS = {Manifest.permission.CAMERA};

    /**
     * Scanner request code remembered across the permission prompt.
     */
    private int cameraRequestCode;

    private boolean canAccessCamera() {
        return (hasPermission(Manifest.permission.CAMERA));
    }

    @TargetApi(23)
    private boolean hasPermission(String perm) {
        if (isMarshmallow()) {
            return (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
        } else {
            return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (canAccessCamera()) {
                startActivityForResult(new Intent(this, SimpleScannerActivity.class), cameraRequestCode);
            } else {
                Shared.MsgDialog(this,
                        getResources().getString(R.string.lbl_give_camera_permission), getResources().getString(R.string.app_not));
            }
        }
    }

    /**
     * Builds the order info dialog, fills it from the current order, and wires its lookups, number
     * pickers and toolbar. Save validates the entries, may store the customer, and recomputes line
     * tax when the tax-exempt box changed. It then writes fldOrderInfo, fldCustomerID and
     * fldPeople, refreshes the totals and syncs with operation 2.
     */
    private void showOrderInformationDialog() {
        // The custom view is wrapped in a scroll view only on phones, since wrapInScrollView is
        // !isTablet.
        orderInfoDialog = new MaterialDialog.Builder(this)
                .customView(R.layout.order_info, !isTablet)
                .theme(Theme.DARK)
                .positiveText(R.string.save)
                .neutralText(R.string.clear)
                .negativeText(R.string.cancel)
                .autoDismiss(false)
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        EditText tableNumber = (EditText) dialog.findViewById(R.id.txt_table);
                        EditText peopleNumber = (EditText) dialog.findViewById(R.id.txt_people);
                        EditText txt_customer = (EditText) dialog.findViewById(R.id.txt_customer);
                        EditText txt_email = (EditText) dialog.findViewById(R.id.txt_email);
                        EditText txt_contact = (EditText) dialog.findViewById(R.id.txt_contact);
                        EditText txt_postcode = (EditText) dialog.findViewById(R.id.txt_postcode);
                        EditText txt_address1 = (EditText) dialog.findViewById(R.id.txt_address1);
                        EditText txt_address2 = (EditText) dialog.findViewById(R.id.txt_address2);
                        EditText txt_address3 = (EditText) dialog.findViewById(R.id.txt_address3);
                        EditText txt_address4 = (EditText) dialog.findViewById(R.id.txt_address4);
                        EditText txt_address5 = (EditText) dialog.findViewById(R.id.txt_address5);
                        CheckBox chk_service = (CheckBox) dialog.findViewById(R.id.disable_service);
                        CheckBox chk_tax = (CheckBox) dialog.findViewById(R.id.tax_exempt);
                        Spinner spn_order_type = (Spinner) dialog.findViewById(R.id.spn_type);

                        // Each failed check adds a message; they are shown together and the dialog
                        // stays open.
                        ArrayList<String> messages = new ArrayList<>();
                        StringBuilder customerMessage = new StringBuilder();
                        // Names allow letters, digits, the À to ž range and spaces, 2 to 50
                        // characters after trimming; an empty field passes.
                        final Pattern validInputs = Pattern.compile("^[a-zA-Z0-9À-ž\\s]{2,50}$");
                        int contactLength = txt_contact.getText().toString().trim().length();
                        if (!txt_customer.getText().toString().isEmpty() && !validInputs.matcher(txt_customer.getText().toString().trim()).matches()) {
                            messages.add(getResources().getString(R.string.invalid_name));
                        }
                        // Contact numbers must be 8 to 11 digits, such as 07123456789; an empty
                        // field passes.
                        final Pattern contactInputs = Pattern.compile("^[0-9]{8,11}$");
                        if (contactLength > 0 && !contactInputs.matcher(txt_contact.getText().toString().trim()).matches()) {
                            messages.add(getResources().getString(R.string.lbl_invalid_contact_number));
                        }
                        if (!txt_email.getText().toString().isEmpty() && !Shared.isValidEmail(txt_email.getText().toString())) {
                            messages.add(getResources().getString(R.string.valid_email));
                        }
                        // Address lines also allow hyphens, commas and dots, 2 to 50 characters
                        // each.
                        final Pattern addressInputs = Pattern.compile("^[a-zA-Z0-9À-ž\\s\\-,.]{2,50}$");
                        if (!txt_address1.getText().toString().isEmpty() && !addressInputs.matcher(txt_address1.getText().toString().trim()).matches()) {
                            messages.add(String.format(getResources().getString(R.string.invalid_address), 1));
                        }
                        if (!txt_address2.getText().toString().isEmpty() && !addressInputs.matcher(txt_address2.getText().toString().trim()).matches()) {
                            messages.add(String.format(getResources().getString(R.string.invalid_address), 2));
                        }
                        if (!txt_address3.getText().toString().isEmpty() && !addressInputs.matcher(txt_address3.getText().toString().trim()).matches()) {
                            messages.add(String.format(getResources().getString(R.string.invalid_address), 3));
                        }
                        if (!txt_address4.getText().toString().isEmpty() && !addressInputs.matcher(txt_address4.getText().toString().trim()).matches()) {
                            messages.add(String.format(getResources().getString(R.string.invalid_address), 4));
                        }
                        if (!txt_address5.getText().toString().isEmpty() && !addressInputs.matcher(txt_address5.getText().toString().trim()).matches()) {
                            messages.add(String.format(getResources().getString(R.string.invalid_address), 5));
                        }
                        // Postcodes must be 2 to 8 letters, digits or spaces.
                        if (!txt_postcode.getText().toString().isEmpty() && !Pattern.matches("^[a-zA-Z0-9À-ž\\s]{2,8}$", txt_postcode.getText().toString().trim())) {
                            messages.add(getResources().getString(R.string.invalid_postcode));
                        }
                        if (!messages.isEmpty()) {
                            String separator = "";
                            for (String output : messages) {
                                customerMessage.append(separator).append(output);
                                separator = "\n";
                            }
                            Shared.MsgDialog(context, customerMessage.toString(), getResources().getString(R.string.app_not));
                        } else {
                            // A customer record is written only when a name is given together with
                            // a contact number or an email.
                            if ((contactLength > 0 || !txt_email.getText().toString().trim().isEmpty()) && !txt_customer.getText().toString().isEmpty()) {
                                ContentValues customer = new ContentValues();
                                customer.put("fldName", txt_customer.getText().toString().trim());
                                customer.put("fldContact", txt_contact.getText().toString().trim());
                                customer.put("fldEmail", txt_email.getText().toString().trim());
                                customer.put("fldAddress1", txt_address1.getText().toString().trim());
                                customer.put("fldAddress2", txt_address2.getText().toString().trim());
                                customer.put("fldAddress3", txt_address3.getText().toString().trim());
                                customer.put("fldAddress4", txt_address4.getText().toString().trim());
                                customer.put("fldAddress5", txt_address5.getText().toString().trim());
                                customer.put("fldPostcode", txt_postcode.getText().toString().trim());
                                customer.put("fldUpdated", Shared.fmt.print(new DateTime()));
                                customer.put("fldOther", customerOther.trim());
                                customer.put("fldNotes", customerNotes.trim());
                                customer.put("fldSent", (liteVersion) ? 1 : 0);

                                CustomerManager customerManager = CustomerManager.INSTANCE;
                                // The id returned for a matching contact or email is used for the
                                // insert-or-update and stored as fldCustomerID below.
                                customerID = customerManager.checkIfCustomerExists(context, 0, txt_contact.getText().toString(), txt_email.getText().toString());
                                customerManager.insertOrUpdateCustomer(context, customerID, customer);
                            }
                            // Joins the five address lines with commas, for example "1 High
                            // St,,Town,,"; empty lines keep their place so the prefill can split
                            // them apart again.
                            String address = txt_address1.getText().toString().trim()
                                    + "," + txt_address2.getText().toString().trim()
                                    + "," + txt_address3.getText().toString().trim()
                                    + "," + txt_address4.getText().toString().trim()
                                    + "," + txt_address5.getText().toString().trim();
                            String tblNumber = tableNumber.getText().toString();
                            // An empty people field becomes 0. The table field falls back to "0"
                            // so that Integer.valueOf below can parse it.
                            int peopleNum = (peopleNumber.getText().toString().isEmpty()) ? 0 : Integer.valueOf(peopleNumber.getText().toString());
                            if (tblNumber.equals("")) {
                                tblNumber = "0";
                            }
                            // The box disables the service charge, so checked stores 1;
                            // updateTotals shows the service row only when this flag is 0.
                            int service = (chk_service.isChecked()) ? 1 : 0;
                            // Tax-exempt checked stores 0 and unchecked stores 1, the same coding
                            // as order.taxIncExc.
                            int taxing = (!chk_tax.isChecked()) ? 1 : 0;
                            // When the tax mode changes, each line's stored tax is recomputed from
                            // its own rate and line total and kept in the "rate|value" form, for
                            // example "20.0|1.67".
                            if (taxing != order.taxIncExc) {
                                final String[] projecttaxOrder = {"_id", "fldTaxValue", "fldLineTotal"};
                                String selection = "fldOrderID=" + NewOrder.mLiteID;
                                Cursor cursor = context.getContentResolver().query(PosandroBase.Line.CONTENT_URI, projecttaxOrder, selection, null, null);
                                if (cursor != null) {
                                    cursor.moveToFirst();
                                    while (!cursor.isAfterLast()) {
                                        String[] taxValue = cursor.getString(1).split("\\|");
                                        double taxRate = Double.valueOf(taxValue[0]);
                                        double lineTotalNew = cursor.getDouble(2);
                                        double newTaxValue = Shared.taxValue(taxing, taxRate, lineTotalNew);
                                        ContentValues values = new ContentValues();
                                        values.put("fldTaxValue", taxRate + "|" + newTaxValue);
                                        Uri updateLine = ContentUris.withAppendedId(PosandroBase.Line.CONTENT_ID_URI_BASE, cursor.getLong(0));
                                        context.getContentResolver().update(updateLine, values, null, null);
                                        cursor.moveToNext();
                                    }
                                    cursor.close();
                                }
                            }
                            // Position 0 of the order type spinner means none and is stored as an
                            // empty string.
                            String orderType = (spn_order_type.getSelectedItemPosition() > 0) ? spn_order_type.getSelectedItem().toString() : "";
                            // Eight pipe-separated fields:
                            // table|customer|contact|address|postcode|service|tax|type. The
                            // prefill below and the offer redemption read them by position, so
                            // this order must be kept.
                            String orderInfo = Integer.valueOf(tblNumber) + "|" + txt_customer.getText().toString().trim()
                                    + "|" + txt_contact.getText().toString().trim()
                                    + "|" + address.trim()
                                    + "|" + txt_postcode.getText().toString().trim()
                                    + "|" + service
                                    + "|" + taxing
                                    + "|" + orderType;
                            ContentValues values = new ContentValues();
                            values.put("fldOrderInfo", orderInfo);
                            values.put("fldCustomerID", customerID);
                            values.put("fldPeople", peopleNum);
                            Uri updateOrder = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
                            // The totals refresh and MultiSync operation 2 happen only when the
                            // order row was updated.
                            if (context.getContentResolver().update(updateOrder, values, null, null) > 0) {
                                order = updateTotals();
                                MultiSync mSync = new MultiSync(context);
                                mSync.syncOperation(NewOrder.mLiteID, 2);
                            }
                            // The customer extras are cleared so the next dialog starts empty
                            // unless a customer is loaded.
                            customerOther = "";
                            customerNotes = "";
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                        ((EditText) dialog.findViewById(R.id.txt_customer)).setText("");
                        ((EditText) dialog.findViewById(R.id.txt_table)).setText("0");
                        ((EditText) dialog.findViewById(R.id.txt_people)).setText("0");
                        ((EditText) dialog.findViewById(R.id.txt_contact)).setText("");
                        ((EditText) dialog.findViewById(R.id.txt_email)).setText("");
                        ((EditText) dialog.findViewById(R.id.txt_address1)).setText("");
                        ((EditText) dialog.findViewById(R.id.txt_address2)).setText("");
                        ((EditText) dialog.findViewById(R.id.txt_address3)).setText("");
                        ((EditText) dialog.findViewById(R.id.txt_address4)).setText("");
                        ((EditText) dialog.findViewById(R.id.txt_address5)).setText("");
                        ((EditText) dialog.findViewById(R.id.txt_postcode)).setText("");
                        ((Spinner) dialog.findViewById(R.id.spn_type)).setSelection(0);
                        customerOther = "";
                        customerNotes = "";
                        customerID = 0;
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        customerOther = "";
                        customerNotes = "";
                        dialog.dismiss();
                    }
                }).build();

        Toolbar toolbar = (Toolbar) orderInfoDialog.findViewById(R.id.toolbar);

        EditText tableNumber = (EditText) orderInfoDialog.findViewById(R.id.txt_table);
        final EditText peopleNumber = (EditText) orderInfoDialog.findViewById(R.id.txt_people);
        final EditText txt_customer = (EditText) orderInfoDialog.findViewById(R.id.txt_customer);
        final EditText txt_email = (EditText) orderInfoDialog.findViewById(R.id.txt_email);
        final EditText txt_contact = (EditText) orderInfoDialog.findViewById(R.id.txt_contact);
        final EditText txt_postcode = (EditText) orderInfoDialog.findViewById(R.id.txt_postcode);
        final EditText txt_address1 = (EditText) orderInfoDialog.findViewById(R.id.txt_address1);
        final EditText txt_address2 = (EditText) orderInfoDialog.findViewById(R.id.txt_address2);
        final EditText txt_address3 = (EditText) orderInfoDialog.findViewById(R.id.txt_address3);
        final EditText txt_address4 = (EditText) orderInfoDialog.findViewById(R.id.txt_address4);
        final EditText txt_address5 = (EditText) orderInfoDialog.findViewById(R.id.txt_address5);
        CheckBox chk_service = (CheckBox) orderInfoDialog.findViewById(R.id.disable_service);
        CheckBox chk_tax = (CheckBox) orderInfoDialog.findViewById(R.id.tax_exempt);
        final Spinner spn_order_type = (Spinner) orderInfoDialog.findViewById(R.id.spn_type);

        // The dialog toolbar, with scan, notes and help, is hidden on phones.
        if (!isTablet) {
            toolbar.setVisibility(View.GONE);
        }

        ArrayAdapter orderTypeAdapter = ArrayAdapter.createFromResource(this, R.array.order_type, android.R.layout.simple_spinner_item);
        orderTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn_order_type.setAdapter(orderTypeAdapter);

        // Contact, address and postcode come from fields 2, 3 and 4 of the stored order info;
        // table, people and customer come from the Order snapshot.
        String[] orderInfo = order.orderInfo.split("\\|");
        tableNumber.setText("" + order.table);
        peopleNumber.setText("" + order.people);
        txt_customer.setText(order.customer);
        txt_contact.setText(orderInfo[2]);

        // Fills up to five address lines in order. String.split drops trailing empty parts, so "1
        // High St,,Town,," yields three parts and fills only the first three lines, the second one
        // blank.
        String[] parseAddress = orderInfo[3].split(",");
        for (int x = 0; x < parseAddress.length; x++) {
            switch (x) {
                case 0:
                    txt_address1.setText(parseAddress[0].trim());
                    break;
                case 1:
                    txt_address2.setText(parseAddress[1].trim());
                    break;
                case 2:
                    txt_address3.setText(parseAddress[2].trim());
                    break;
                case 3:
                    txt_address4.setText(parseAddress[3].trim());
                    break;
                case 4:
                    txt_address5.setText(parseAddress[4].trim());
                    break;
            }
        }
        txt_postcode.setText(orderInfo[4]);

        // The box starts checked when no service charge is configured, and also when the order
        // already has the charge turned off.
        if (serviceChargePercentage == 0 || order.serviceCharge == 1) {
            chk_service.setChecked(true);
        }
        if (order.taxIncExc == 0) {
            chk_tax.setChecked(true);
        } else {
            chk_tax.setChecked(false);
        }
        // Email, other details and notes are stored only on the customer record, so they are
        // fetched by fldMySqlID when the order has a customer.
        if (order.customerID > 0) {
            final String[] projectionCustomer = {"fldEmail", "fldOther", "fldNotes"};
            String selection = "fldMySqlID=" + order.customerID;

            Cursor cursor = getContentResolver().query(PosandroBase.Customer.CONTENT_URI, projectionCustomer, selection, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    txt_email.setText(cursor.getString(cursor.getColumnIndexOrThrow("fldEmail")));
                    customerOther = cursor.getString(cursor.getColumnIndexOrThrow("fldOther"));
                    customerNotes = cursor.getString(cursor.getColumnIndexOrThrow("fldNotes"));
                }
                cursor.close();
            }
        }

        // getPosition gives -1 for an unknown type and 0 is the none entry, so only real types are
        // selected.
        int orderTypePosition = orderTypeAdapter.getPosition(order.orderType);
        if (orderTypePosition > 0) {
            spn_order_type.setSelection(orderTypePosition);
        }

        // The three search buttons look customers up by name (1), contact (2) or postcode (3), and
        // each needs its field filled.
        View customerLookup = orderInfoDialog.findViewById(R.id.img_customer_search);
        customerLookup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txt_customer.getText().toString().isEmpty()) {
                    Toast.makeText(context, getResources().getString(R.string.msg_customer_invalid), Toast.LENGTH_SHORT).show();
                } else {
                    customerLookUpDialog(1, txt_customer.getText().toString());
                }
            }
        });
        View customerLookupContact = orderInfoDialog.findViewById(R.id.img_customer_search_contact);
        customerLookupContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txt_contact.getText().toString().isEmpty()) {
                    Toast.makeText(context, getResources().getString(R.string.msg_customer_invalid_contact), Toast.LENGTH_SHORT).show();
                } else {
                    customerLookUpDialog(2, txt_contact.getText().toString());
                }
            }
        });
        View customerLookupPostcode = orderInfoDialog.findViewById(R.id.img_customer_search_postcode);
        customerLookupPostcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txt_postcode.getText().toString().isEmpty()) {
                    Toast.makeText(context, getResources().getString(R.string.msg_customer_invalid_postcode), Toast.LENGTH_SHORT).show();
                } else {
                    customerLookUpDialog(3, txt_postcode.getText().toString());
                }
            }
        });

        // Opens the table picker. Only the first number_of_tables buttons (default 10) are made
        // visible, row by row; with 7 tables and rows of 5, the whole first row and two buttons of
        // the second show. The labelled break leaves both loops once the count is reached.
        tableNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int nr_tables = preferences.getInt("number_of_tables", 10);
                // Marks the picker as belonging to the table field for buttonOnClick.
                tableSelected = true;
                dialogNumber = new MaterialDialog.Builder(context)
                        .title(getResources().getString(R.string.lbl_table_no))
                        .customView(R.layout.order_table_dialog, true)
                        .theme(Theme.DARK)
                        .negativeText(R.string.cancel)
                        .positiveText(getResources().getString(R.string.ok))
                        .autoDismiss(true)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // A typed number overrides the buttons; an empty entry stores "0".
                                EditText inputTable = (EditText) dialog.findViewById(R.id.txt_number);
                                EditText txt_table_number = (EditText) orderInfoDialog.findViewById(R.id.txt_table);
                                if (inputTable.getText().toString().isEmpty()) {
                                    txt_table_number.setText("0");
                                } else {
                                    txt_table_number.setText(inputTable.getText().toString());
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                            }
                        })
                        .build();
                EditText inputTable = (EditText) dialogNumber.findViewById(R.id.txt_number);
                // The current table number is copied into the picker's input when it is above 0.
                if (Integer.parseInt(tableNumber.getText().toString()) > 0) {
                    inputTable.setText(tableNumber.getText().toString());
                }

                if (nr_tables > 0) {
                    TableLayout tblTables = (TableLayout) dialogNumber.findViewById(R.id.tbl_tables);
                    int count = 0;
                    shutforloop:
                    for (int row = 0; row < tblTables.getChildCount(); row++) {
                        TableRow tableRow = (TableRow) tblTables.getChildAt(row);
                        for (int column = 0; column < tableRow.getChildCount(); column++) {
                            Button button = (Button) tableRow.getChildAt(column);
                            button.setVisibility(View.VISIBLE);
                            count++;
                            if (count == nr_tables) {
                                break shutforloop;
                            }
                        }
                    }
                }
                dialogNumber.show();
            }
        });

        peopleNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The people picker shows all of its buttons and writes to the people field.
                tableSelected = false;
                dialogNumber = new MaterialDialog.Builder(context)
                        .title(getResources().getString(R.string.lbl_people))
                        .customView(R.layout.order_table_dialog, true)
                        .theme(Theme.DARK)
                        .negativeText(R.string.cancel)
                        .positiveText(getResources().getString(R.string.ok))
                        .autoDismiss(true)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                EditText inputTable = (EditText) dialog.findViewById(R.id.txt_number);
                                EditText tableNumber = (EditText) orderInfoDialog.findViewById(R.id.txt_people);
                                if (inputTable.getText().toString().isEmpty()) {
                                    tableNumber.setText("0");
                                } else {
                                    tableNumber.setText(inputTable.getText().toString());
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                            }
                        })
                        .build();
                EditText inputTable = (EditText) dialogNumber.findViewById(R.id.txt_number);
                if (Integer.parseInt(peopleNumber.getText().toString()) > 0) {
                    inputTable.setText(peopleNumber.getText().toString());
                }

                TableLayout tblTables = (TableLayout) dialogNumber.findViewById(R.id.tbl_tables);
                for (int row = 0; row < tblTables.getChildCount(); row++) {
                    TableRow tableRow = (TableRow) tblTables.getChildAt(row);
                    for (int column = 0; column < tableRow.getChildCount(); column++) {
                        Button button = (Button) tableRow.getChildAt(column);
                        button.setVisibility(View.VISIBLE);
                    }
                }
                dialogNumber.show();
            }
        });
        toolbar.setTitle(getResources().getString(R.string.lbl_order_info));
        toolbar.inflateMenu(R.menu.order_info_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // QR scan uses request code 2, which onActivityResult turns into a customer
                    // lookup by id.
                    case R.id.scan_qr:
                        if (isCameraAvailable()) {
                            requestCamera(2);
                        } else {
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.lbl_camera_available), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.option_notes:
                        // Edits the customer's other details and notes. Save only updates the
                        // in-memory fields; they reach the customer record when the info dialog is
                        // saved.
                        MaterialDialog customerInfoDialog = new MaterialDialog.Builder(context)
                                .title(getResources().getString(R.string.lbl_other_customer_details))
                                .customView(R.layout.customer_notes, true)
                                .theme(Theme.DARK)
                                .neutralText(R.string.clear)
                                .negativeText(R.string.cancel)
                                .positiveText(getResources().getString(R.string.ok))
                                .autoDismiss(false)
                                .cancelable(false)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        ArrayList<String> messages = new ArrayList<>();
                                        StringBuilder customerMessage = new StringBuilder();
                                        EditText txt_other = (EditText) dialog.findViewById(R.id.txt_other);
                                        EditText txt_notes = (EditText) dialog.findViewById(R.id.txt_notes);
                                        // Other details allow up to 45 and notes up to 500
                                        // letters, digits and spaces.
                                        if (!txt_other.getText().toString().isEmpty() && !Pattern.matches("^[a-zA-Z0-9À-ž\\s]{0,45}$", txt_other.getText().toString().trim())) {
                                            messages.add(getResources().getString(R.string.invalid_other));
                                        }
                                        if (!txt_notes.getText().toString().isEmpty() && !Pattern.matches("^[a-zA-Z0-9À-ž\\s]{0,500}$", txt_notes.getText().toString().trim())) {
                                            messages.add(getResources().getString(R.string.invalid_notes));
                                        }
                                        if (!messages.isEmpty()) {
                                            String separator = "";
                                            for (String output : messages) {
                                                customerMessage.append(separator).append(output);
                                                separator = "\n";
                                            }
                                            Shared.MsgDialog(context, customerMessage.toString(), getResources().getString(R.string.app_not));
                                        } else {
                                            customerOther = txt_other.getText().toString();
                                            customerNotes = txt_notes.getText().toString();
                                            dialog.dismiss();
                                        }
                                    }

                                    @Override
                                    public void onNeutral(MaterialDialog dialog) {
                                        super.onNeutral(dialog);
                                        ((EditText) dialog.findViewById(R.id.txt_other)).setText("");
                                        ((EditText) dialog.findViewById(R.id.txt_notes)).setText("");
                                        customerOther = "";
                                        customerNotes = "";
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        super.onNegative(dialog);
                                        dialog.dismiss();
                                    }
                                })
                                .build();
                        EditText et_other = (EditText) customerInfoDialog.findViewById(R.id.txt_other);
                        EditText et_notes = (EditText) customerInfoDialog.findViewById(R.id.txt_notes);
                        et_other.setText(customerOther);
                        et_notes.setText(customerNotes);
                        customerInfoDialog.show();
                        break;
                    case R.id.option_help:
                        Shared.MsgDialog(NewOrder.this, getResources().getString(R.string.help_order_info), getResources().getString(R.string.help));
                        break;
                }
                return true;
            }
        });

        // Without loyalty points the QR scan button is hidden.
        if (loyaltyPointsRate == 0) {
            toolbar.findViewById(R.id.scan_qr).setVisibility(View.GONE);
        }

        orderInfoDialog.show();
    }

    /**
     * Click handler for the number picker buttons. It finds the pressed button in dialogNumber by
     * id, copies its label into the table or people field depending on tableSelected, and closes
     * the picker.
     */
    public void buttonOnClick(View v) {
        Button button = (Button) dialogNumber.findViewById(v.getId());
        if (tableSelected) {
            EditText tableNumber = (EditText) orderInfoDialog.findViewById(R.id.txt_table);
            tableNumber.setText(button.getText().toString());
        } else {
            EditText peopleNumber = (EditText) orderInfoDialog.findViewById(R.id.txt_people);
            peopleNumber.setText(button.getText().toString());
        }
        dialogNumber.dismiss();
    }

    /**
     * Shows matching customers in a list dialog. Types 1, 2 and 3 search name, contact or postcode
     * with a LIKE pattern, so "smi" becomes fldName LIKE '%smi%'; type 4 matches fldMySqlID
     * exactly. Picking a customer copies its details into the open order info dialog and the
     * customer extras.
     */
    private void customerLookUpDialog(int type, String customerInput) {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.lbl_customers))
                .customView(R.layout.recycler, false)
                .theme(Theme.DARK)
                .negativeText(R.string.cancel)
                .autoDismiss(true)
                .build();
        dialog.show();

        String selection = null;
        switch (type) {
            case 1:
                selection = "fldName LIKE " + DatabaseUtils.sqlEscapeString("%" + customerInput + "%");
                break;
            case 2:
                selection = "fldContact LIKE " + DatabaseUtils.sqlEscapeString("%" + customerInput + "%");
                break;
            case 3:
                selection = "fldPostcode LIKE " + DatabaseUtils.sqlEscapeString("%" + customerInput + "%");
                break;
            case 4:
                selection = "fldMySqlID=" + DatabaseUtils.sqlEscapeString(customerInput);
                break;
        }

        CustomerAdapter adapter = new CustomerAdapter(new CustomerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Customer item) {
                EditText txt_customer = (EditText) orderInfoDialog.findViewById(R.id.txt_customer);
                txt_customer.setText(item.getName());
                EditText txt_contact = (EditText) orderInfoDialog.findViewById(R.id.txt_contact);
                txt_contact.setText(item.getContact());
                EditText txt_email = (EditText) orderInfoDialog.findViewById(R.id.txt_email);
                txt_email.setText(item.getEmail());
                EditText txt_address1 = (EditText) orderInfoDialog.findViewById(R.id.txt_address1);
                txt_address1.setText(item.getAddress1());
                EditText txt_address2 = (EditText) orderInfoDialog.findViewById(R.id.txt_address2);
                txt_address2.setText(item.getAddress2());
                EditText txt_address3 = (EditText) orderInfoDialog.findViewById(R.id.txt_address3);
                txt_address3.setText(item.getAddress3());
                EditText txt_address4 = (EditText) orderInfoDialog.findViewById(R.id.txt_address4);
                txt_address4.setText(item.getAddress4());
                EditText txt_address5 = (EditText) orderInfoDialog.findViewById(R.id.txt_address5);
                txt_address5.setText(item.getAddress5());
                EditText txt_postcode = (EditText) orderInfoDialog.findViewById(R.id.txt_postcode);
                txt_postcode.setText(item.getPostcode());
                customerOther = item.getOther();
                customerNotes = item.getNotes();
                dialog.dismiss();
            }

            @Override
            public void onItemLongClick(Customer item) {
            }
        });

        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.recycler);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setCustomers(CustomerManager.INSTANCE.customerLookup(context, selection));
        adapter.notifyDataSetChanged();
    }

    /**
     * Confirms a void (MSG_ID 100) or a line delete (111). A 101 branch on Yes finishes with
     * RESULT_OK, and its message stays empty.
     */
    private void showMessageDialog(final Bundle bundle) {
        int msgID = bundle.getInt("MSG_ID");
        String msg = "";
        switch (msgID) {
            case 100:
                String tableName = preferences.getString("registerName", "");
                // Shows the register name and the order number being voided.
                msg = getResources().getString(R.string.void_order) + "\n\n" + tableName + " - " + displayReference;
                break;
            case 111:
                String line_details = bundle.getString("line_details");
                msg = getResources().getString(R.string.msg_delete_line) + "\n\n" + line_details;
                break;
        }

        MaterialDialog VoidOrderDialog = new MaterialDialog.Builder(this)
                .iconRes(android.R.drawable.ic_dialog_info)
                .title(getResources().getString(R.string.app_not))
                .content(msg)
                .positiveText(getResources().getString(R.string.yes))
                .negativeText(getResources().getString(R.string.no))
                .theme(Theme.DARK)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        switch (bundle.getInt("MSG_ID")) {
                            case 101:
                                setResult(RESULT_OK);
                                finish();
                                break;
                            case 100:
                                // The void is handed to MultiSync as operation 7 and audited; the
                                // screen stays open.
                                MultiSync mSync = new MultiSync(context);
                                mSync.syncOperation(NewOrder.mLiteID, 7);
                                Shared.auditLog(getBaseContext(), auditLog, bundle, displayReference);
                                break;
                            case 111:
                                // Deletes the line whose id is in the bundle. Only when exactly
                                // one row was removed does the screen refresh, sync with operation
                                // 8, audit, and pass the line's item and quantity to StockHelper.
                                Uri deleteLine = ContentUris.withAppendedId(PosandroBase.Line.CONTENT_ID_URI_BASE, bundle.getLong(BaseColumns._ID));
                                if (getContentResolver().delete(deleteLine, null, null) == 1) {
                                    order = updateTotals();
                                    MultiSync mSync2 = new MultiSync(context);
                                    mSync2.syncOperation(NewOrder.mLiteID, 8);
                                    Shared.auditLog(getBaseContext(), auditLog, bundle, displayReference);
                                    stockHelper.checkDepleteAndUpdate(bundle.getLong("fldItemID"), bundle.getInt("fldQty"), 0, "");
                                }
                                break;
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
     * Recomputes the order through OrderHelper, stores the result in order, refreshes the totals
     * panel and returns the same object, so callers that assign the result store the same value
     * again.
     */
    public Order updateTotals() {
        order = orderHelper.updateTotals(mLiteID, 0);

        // The service row shows only when a percentage is configured and the order's
        // disable-service flag is 0.
        if (serviceChargePercentage != 0 && order.serviceCharge == 0) {
            txt_service.setText(String.format("%.2f", order.serviceTotal));
            row_service.setVisibility(View.VISIBLE);
        } else {
            row_service.setVisibility(View.GONE);
        }

        // taxIncExc 1 shows the tax in green with a white label; 0, meaning tax exempt, turns both
        // red.
        if (order.taxIncExc == 1) {
            txt_tax.setTextColor(getResources().getColor(R.color.green));
            lbl_tax.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            txt_tax.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            lbl_tax.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        }

        // Table and people use INVISIBLE, so their space stays reserved when the value is zero.
        if (order.table > 0) {
            txt_table.setText("" + order.table);
            lbl_table.setVisibility(View.VISIBLE);
            txt_table.setVisibility(View.VISIBLE);
        } else {
            lbl_table.setVisibility(View.INVISIBLE);
            txt_table.setVisibility(View.INVISIBLE);
        }

        if (order.people > 0) {
            txt_people.setText("" + order.people);
            lbl_people.setVisibility(View.VISIBLE);
            txt_people.setVisibility(View.VISIBLE);
        } else {
            lbl_people.setVisibility(View.INVISIBLE);
            txt_people.setVisibility(View.INVISIBLE);
        }

        if (order.customer.isEmpty()) {
            txt_name.setText("");
            lbl_name.setVisibility(View.INVISIBLE);
        } else {
            txt_name.setText(order.customer);
            lbl_name.setVisibility(View.VISIBLE);
        }

        txt_sub_total.setText(String.format("%.2f", order.subTotal));
        txt_discount.setText(String.format("%.2f", order.discountValue));
        // The percentage is rounded for the label, so 12.5 shows as 13%.
        lbl_discount.setText(getResources().getString(R.string.discount) + " (" + Math.round(order.discountPercentage) + "%)");
        txt_tax.setText(String.format("%.2f", order.tax));
        txt_total.setText(String.format("%.2f", order.total));
        return order;
    }

    @Override
    public boolean onQueryTextChange(String changeText) {
        frgCategory.mItemFilter = TextUtils.isEmpty(changeText) ? null : changeText;
        if (frgCategory.categoryOnClickID != 0) {
            frgCategory.getLoaderManager().restartLoader(frgCategory.categoryOnClickID, null, frgCategory);
        }
        return false;
    }

    /**
     * Tracked items are handed to StockHelper while the device is online; otherwise the item is
     * added straight away. The scan flag is used only on the direct path.
     */
    public void checkStockItem(CategoryItems categoryItems, boolean scan) {
        Item item = categoryItems.items.get(0);
        if (item.tracked == 1 && Shared.isOnline(this)) {
            stockHelper.updateTrackedItems(categoryItems, 0);
        } else {
            addItemToOrder(categoryItems, scan);
        }
    }

    /**
     * Adds one unit of the item. With a forced modifier group, a multi-choice list of that group's
     * extras, sorted by price, is shown first. The chosen extras are stored as "id|name|price"
     * entries joined by commas, and their prices are added to the line.
     */
    public void addItemToOrder(final CategoryItems categoryItems, final boolean scan) {
        final Item item = categoryItems.items.get(0);
        if (!item.forcedModifierGroup.isEmpty()) {
            final String[] projectModifier = new String[]{"_id", "fldExtra", "fldPrice"};
            String selection = "fldGroup='" + item.forcedModifierGroup + "'";
            Cursor cursorModifier = getContentResolver().query(PosandroBase.Extra.CONTENT_URI, projectModifier, selection, null, "fldPrice");

            // The array index and the map key are both the cursor position, so the indices
            // returned by the dialog map straight back to Modifier objects.
            final String[] extras = new String[cursorModifier.getCount()];
            final Map<Integer, Modifier> mapExtra = new HashMap<>();
            if (cursorModifier.moveToFirst()) {
                while (!cursorModifier.isAfterLast()) {
                    long extraID = cursorModifier.getLong(cursorModifier.getColumnIndexOrThrow("_id"));
                    String modifier = cursorModifier.getString(cursorModifier.getColumnIndexOrThrow("fldExtra"));
                    double extraPrice = cursorModifier.getDouble(cursorModifier.getColumnIndexOrThrow("fldPrice"));
                    // Labels read like "Cheese (+1.50)".
                    extras[cursorModifier.getPosition()] = modifier + " (+" + String.format("%.2f", extraPrice) + ")";
                    mapExtra.put(cursorModifier.getPosition(), new Modifier(extraID, modifier, extraPrice));
                    cursorModifier.moveToNext();
                }
            }
            cursorModifier.close();

            new MaterialDialog.Builder(this)
                    .title(String.format(getResources().getString(R.string.lbl_please_select_type), item.item))
                    .items(extras)
                    .cancelable(false)
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .autoDismiss(false)
                    .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                            // With forced_modifier_select on, an empty choice is refused and
                            // returning false keeps the dialog open; otherwise the item is added
                            // with no modifiers.
                            if (which.length == 0) {
                                if (preferences.getBoolean("forced_modifier_select", false)) {
                                    Toast.makeText(context, getResources().getString(R.string.lbl_forced_modifier_select), Toast.LENGTH_SHORT).show();
                                    return false;
                                }
                            }
                            double extraTotal = 0;
                            StringBuilder sb = new StringBuilder();
                            String separator = "";
                            for (Integer w : which) {
                                Modifier mod = mapExtra.get(w);
                                sb.append(separator).append(mod.id + "|" + mod.modifier + "|" + mod.price);
                                extraTotal += mod.price;
                                separator = ",";
                            }
                            // Worked example: a price of 8.00 with Cheese 1.50 (id 4) and Bacon
                            // 2.00 (id 9) gives "4|Cheese|1.5,9|Bacon|2.0" and a line total of
                            // 11.50.
                            double lineTotal = item.price + extraTotal;
                            saveItemToDB(categoryItems, item, sb.toString(), lineTotal, scan);
                            dialog.dismiss();
                            return true;
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Cancel drops the item, and nothing is saved.
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            // With no forced group, the item is saved at its base price.
            saveItemToDB(categoryItems, item, "", item.price, scan);
        }
    }

    /**
     * Inserts a line with quantity 1 for the item, then refreshes the totals, scrolls the list,
     * syncs and adjusts stock. The tax value comes from Shared.taxValue using the order's
     * inclusive/exclusive flag and is stored with the item's rate as "rate|value".
     */
    private void saveItemToDB(final CategoryItems categoryItems, final Item item, final String forcedModifier, final double lineTotal, final boolean scan) {
        double newTaxValue = Shared.taxValue(order.taxIncExc, item.tax, lineTotal);
        // Category sort groups lines by category; otherwise the line goes after the current last
        // one.
        int sortOrder = (categoryLineSort) ? categoryItems.sort : getNewSortOrder();

        ContentValues values = new ContentValues();
        values.put("fldOrderID", mLiteID);
        values.put("fldItemID", item.id);
        values.put("fldItem", item.item);
        values.put("fldUnitPrice", item.price);
        values.put("fldQty", 1);
        values.put("fldExtras", "");
        values.put("fldExtInfo", "");
        values.put("fldExtraTotal", 0);
        values.put("fldTaxValue", item.tax + "|" + newTaxValue);
        values.put("fldLineTotal", lineTotal);
        values.put("fldSortOrder", sortOrder);
        values.put("fldGroup", categoryItems.group);
        values.put("fldForcedModifier", forcedModifier);
        values.put("fldTranslation", item.translation);
        values.put("fldPrinters", categoryItems.printers);
        values.put("fldLinePrinted", 0);
        values.put("fldBillID", 0);
        values.put("fldDiscountable", categoryItems.discountable);
        values.put("fldReportingCategory", item.reportingCategory);
        // Everything after the insert runs only when the provider returns a row uri.
        if (getContentResolver().insert(PosandroBase.Line.CONTENT_URI, values) != null) {
            order = updateTotals();
            ListView listView = frgOrder.getListView();
            // Selects the last row of the list to bring the end of the order into view.
            int newScrollPosition = listView.getAdapter().getCount() - 1;
            listView.setSelection(newScrollPosition);
            MultiSync mSync = new MultiSync(context);
            mSync.syncOperation(NewOrder.mLiteID, 1);
            // Tracked items deplete stock with their quantity on hand, a quantity of 1 and their
            // composite; untracked ones only have their composite parts adjusted.
            if (item.tracked == 1) {
                stockHelper.checkDepleteAndUpdate(item.id, item.qoh, 1, item.composite);
            } else {
                stockHelper.dealWithCompositeItems(1, 1, item.composite);
            }

            // Scanned items beep. The previous player is released first, so only one is held at a
            // time.
            if (scan) {
                if (mp != null) {
                    mp.release();
                }
                mp = MediaPlayer.create(this, R.raw.beep);
                mp.start();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it leaves the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fixed to true, so hasPermission uses Activity.checkSelfPermission.
     */
    private boolean isMarshmallow() {
        return true;
    }

    /**
     * Submitting does nothing, because filtering already happens on each text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Dialog for a keyed-in item: name, an amount from an on-screen keypad, a kitchen printer and
     * a tax rate. Save inserts a line with item id 0 into the current order, refreshes the totals
     * and syncs with operation 1.
     */
    public static class OrderMItemDialog extends DialogFragment {
        private TextView txt_item;
        private EditText txt_amount;
        /**
         * Raw amount text; the text watcher normalises it back to two decimals after each key.
         */
        private String myAmount = "0.00";
        private Button padNumber0;
        private Button padNumber1;
        private Button padNumber2;
        private Button padNumber3;
        private Button padNumber4;
        private Button padNumber5;
        private Button padNumber6;
        private Button padNumber7;
        private Button padNumber8;
        private Button padNumber9;
        private Button padDot;
        private Button padClear;
        private Spinner spn_printers, spn_taxes;
        private ArrayAdapter adpPrinters, adpTaxes;
        private View view;

        public static OrderMItemDialog newInstance() {
            return new OrderMItemDialog();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, R.style.AppBaseDialog);
        }

        /**
         * Appends a digit while the shown amount is under 10 characters. The text change then
         * triggers the watcher, which shifts the value.
         */
        private void setMyAmount(String newAmount) {
            String digit = newAmount;
            if (txt_amount.length() < 10) {
                myAmount = myAmount + digit;
                txt_amount.setText(txt_amount.getText().toString() + digit);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.order_m_item, container, false);
            txt_item = (TextView) view.findViewById(R.id.txt_item);
            txt_amount = (EditText) view.findViewById(R.id.txt_amount);
            txt_amount.setText(String.format("%.2f", 0.00));
            spn_printers = (Spinner) view.findViewById(R.id.spn_printers);
            spn_taxes = (Spinner) view.findViewById(R.id.spn_taxes);

            adpPrinters = ArrayAdapter.createFromResource(
                    getActivity(), R.array.printer_list, android.R.layout.simple_spinner_item);
            adpPrinters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spn_printers.setAdapter(adpPrinters);

            adpTaxes = ArrayAdapter.createFromResource(
                    getActivity(), R.array.tax_list, android.R.layout.simple_spinner_item);
            adpTaxes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spn_taxes.setAdapter(adpTaxes);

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
                public void onClick(View v) {
                    setMyAmount("1");
                }
            });
            padNumber2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setMyAmount("2");
                }
            });
            padNumber3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setMyAmount("3");
                }
            });
            padNumber4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setMyAmount("4");
                }
            });
            padNumber5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setMyAmount("5");
                }
            });
            padNumber6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setMyAmount("6");
                }
            });
            padNumber7.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setMyAmount("7");
                }
            });
            padNumber8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setMyAmount("8");
                }
            });
            padNumber9.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setMyAmount("9");
                }
            });
            padNumber0.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setMyAmount("0");
                }
            });
            // The dot key adds two zeros, which multiplies the amount by 100: 0.52 becomes 52.00.
            padDot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setMyAmount("00");
                }
            });

            padClear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    myAmount = "0.00";
                    txt_amount.setText(String.format("%.2f", 0.00));
                }
            });
            txt_amount.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // The listener removes itself while it rewrites the text, so its own setText
                    // does not call it again, and adds itself back at the end.
                    txt_amount.removeTextChangedListener(this);

                    // Treats the typed digits as pence: dots, commas and dollar signs are stripped
                    // and the number is divided by 100. From 0.00, pressing 5 gives "0.005",
                    // digits 0005, value 0.05; pressing 2 then gives "0.052", 52, value 0.52.
                    double origValue = Double.parseDouble(myAmount.toString().replaceAll("[$,.]", ""));
                    // UK symbols keep a dot as the decimal separator, so Double.valueOf can read
                    // myAmount later.
                    DecimalFormat nf = new DecimalFormat("####0.00",
                            new DecimalFormatSymbols(Locale.UK));
                    String formatted;
                    double wixes = (double) origValue / 100;
                    formatted = nf.format(wixes);
                    myAmount = formatted;
                    txt_amount.setText(String.format("%.2f", Double.valueOf(formatted)));
                    // Places the cursor at the end of the text.
                    txt_amount.setSelection(formatted.length());
                    txt_amount.addTextChangedListener(this);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

            });

            Button save = (Button) view.findViewById(R.id.btn_save);
            save.setOnClickListener(view -> {
                ArrayList<String> messages = new ArrayList<>();
                // The printer number is the spinner position plus one.
                int printer = spn_printers.getSelectedItemPosition() + 1;
                // The tax rate is looked up in OrderHelper's rate array at the spinner position,
                // so the tax_list entries and that array have to be in the same order.
                double taxRate = ((NewOrder) getActivity()).orderHelper.getArrayTaxes()[spn_taxes.getSelectedItemPosition()];
                double lineValue = Double.valueOf(myAmount);
                double taxValue = Shared.taxValue(((NewOrder) getActivity()).order.taxIncExc, taxRate, lineValue);

                ContentValues values = new ContentValues();
                values.put("fldOrderID", mLiteID);
                // Item id 0 marks a line with no catalogue item behind it.
                values.put("fldItemID", 0);
                values.put("fldItem", txt_item.getText().toString());
                values.put("fldUnitPrice", lineValue);
                values.put("fldQty", 1);
                values.put("fldExtras", "");
                values.put("fldExtInfo", "");
                values.put("fldExtraTotal", 0);
                values.put("fldTaxValue", taxRate + "|" + taxValue);
                values.put("fldLineTotal", lineValue);
                // Manual items go after the current last line.
                values.put("fldSortOrder", ((NewOrder) getActivity()).getNewSortOrder());
                values.put("fldGroup", "");
                values.put("fldPrinters", printer);
                values.put("fldLinePrinted", 0);
                values.put("fldForcedModifier", "");
                getActivity().getContentResolver().insert(PosandroBase.Line.CONTENT_URI, values);
                ((NewOrder) getActivity()).order = ((NewOrder) getActivity()).updateTotals();
                MultiSync mSync2 = new MultiSync(getActivity());
                mSync2.syncOperation(NewOrder.mLiteID, 1);
                dismiss();
            });

            Button cancel = (Button) view.findViewById(R.id.btn_cancel);
            cancel.setOnClickListener(v1 -> dismiss());
            return view;
        }

    }

    /**
     * Discount editor for an order (type 2) or a line (type 1). For an order, it stores the
     * percentage and the chosen named discount on the Order row. For a line, it only hands the
     * percentage back to OrderFragment.discountDialogResults. workOutDiscountValue and
     * workOutPercentageValue keep the amount and percentage fields in step.
     */
    public static class DiscountDialog extends DialogFragment {
        private int discountType;
        /**
         * Starting percentage for a line discount.
         */
        private double currentDiscount;
        /**
         * Bundle from the caller, reused for the audit log entry on save.
         */
        private Bundle bundleAudit;
        /**
         * Spinner labels: a prompt at index 0, then each named discount's name.
         */
        private String[] arrayDiscounts;
        /**
         * Raw "id|name|type|value" entries; entry i is spinner position i + 1.
         */
        private List<String> discountContainer;
        @BindView(R.id.spn_named_discount)
        public Spinner spn_named_discount;
        @BindView(R.id.txt_discount)
        TextView txt_discount;
        @BindView(R.id.img_edit_discount_value)
        ImageView img_edit_discount_value;
        @BindView(R.id.img_edit_discount_percentage)
        ImageView img_edit_discount_percentage;
        @BindView(R.id.txt_discount_value)
        TextView txt_discount_value;

        @BindView(R.id.btn_5)
        Button btn_5;
        @BindView(R.id.btn_10)
        Button btn_10;
        @BindView(R.id.btn_15)
        Button btn_15;
        @BindView(R.id.btn_20)
        Button btn_20;
        @BindView(R.id.btn_25)
        Button btn_25;
        @BindView(R.id.btn_30)
        Button btn_30;
        @BindView(R.id.btn_50)
        Button btn_50;
        @BindView(R.id.btn_100)
        Button btn_100;

        @BindView(R.id.row_named_discount)
        TableRow row_named_discount;
        @BindView(R.id.row_discount_value)
        TableRow row_discount_value;

        @BindView(R.id.btn_save)
        Button btn_save;
        @BindView(R.id.btn_reset)
        Button btn_reset;
        @BindView(R.id.btn_cancel)
        Button btn_cancel;
        /**
         * subTotal is the order's discountable subtotal and is set only for order discounts.
         */
        public double subTotal, discountPercentage = 0;
        private int discountID = 0;
        /**
         * The spinner reports a first selection of position 0 when it is laid out; this flag keeps
         * that first call from clearing the loaded discount.
         */
        private boolean initialDialogOpen = true;

        /**
         * Type 1 is a line discount and type 2 an order discount; discount is the starting line
         * percentage and bundle is the caller's audit data.
         */
        public static DiscountDialog newInstance(int type, double discount, Bundle bundle) {
            DiscountDialog discountDialog = new DiscountDialog();
            discountDialog.discountType = type;
            discountDialog.currentDiscount = discount;
            discountDialog.bundleAudit = bundle;
            return discountDialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, R.style.AppBaseDialog);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            double discountValue = 0;
            if (requestCode == 1) {
                String result = data.getStringExtra("amount");
                try {
                    // A parse failure leaves the amount at 0.
                    discountValue = Shared.nf.parse(result).doubleValue();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (discountType != 1) {
                    if (discountValue <= ((NewOrder) getActivity()).order.discountableSubTotal) {
                        txt_discount_value.setText(String.format("%.2f", discountValue));
                        workOutPercentageValue();
                        // The named discount is deselected because a typed amount replaces it.
                        spn_named_discount.setSelection(0);
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.lbl_discount_value_less), Toast.LENGTH_SHORT).show();
                    }
                    Log.i("DiscountDialog", "onActivityResult(), " + requestCode + "---" + result);
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.order_discount, container, false);
            ButterKnife.bind(this, view);

            // Named discounts come from one preference, with entries separated by semicolons.
            String namedDiscounts = ((NewOrder) getActivity()).preferences.getString("namedDiscounts", ""); // id|name|type|value;
            String[] discountList = namedDiscounts.split(";");

            // Splitting an empty string yields one empty entry, so an empty preference gives only
            // the prompt; otherwise there is one slot per entry plus the prompt.
            // "3|Staff|0|10;4|Voucher|1|5.00" gives three labels.
            int list_length_counter = (discountList.length == 1 && namedDiscounts.isEmpty()) ? 1 : discountList.length + 1;
            arrayDiscounts = new String[list_length_counter];
            arrayDiscounts[0] = getResources().getString(R.string.lbl_please_select);
            discountContainer = new ArrayList<>();
            if (!namedDiscounts.isEmpty()) {
                for (int i = 0; i < discountList.length; i++) {
                    String[] value = discountList[i].split("\\|");
                    arrayDiscounts[i + 1] = value[1].toString();
                    discountContainer.add(discountList[i].toString());
                }
            }

            ArrayAdapter discountAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, arrayDiscounts);
            discountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spn_named_discount.setAdapter(discountAdapter);

            // The order's saved named discount id preselects the matching spinner entry.
            Uri orderUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
            Cursor cursor = getActivity().getContentResolver().query(orderUri, new String[]{"fldDiscountID"}, null, null, null);
            if (cursor.moveToFirst()) {
                discountID = cursor.getInt(0);
            }
            cursor.close();

            if (discountID > 0) {
                for (int i = 0; i < discountContainer.size(); i++) {
                    String[] value = discountContainer.get(i).split("\\|");
                    if (Integer.valueOf(value[0]) == discountID) {
                        spn_named_discount.setSelection(i + 1);
                    }
                }
            }

            // Order discount: starts from the saved percentage and the current discountable
            // subtotal, and derives the amount from them.
            if (discountType == 2) {
                final String[] projection = {"fldDiscountPercentage"};
                Uri orderUriPercentage = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
                Cursor cursorPercentage = getActivity().getContentResolver().query(orderUriPercentage, projection, null, null, null);
                cursorPercentage.moveToFirst();
                double discountSaved = cursorPercentage.getDouble(0);
                txt_discount.setText(String.format("%.2f", discountSaved) + "%");
                discountPercentage = discountSaved;

                subTotal = ((NewOrder) getActivity()).order.discountableSubTotal;
                workOutDiscountValue();
            } else if (discountType == 1) {
                row_named_discount.setVisibility(View.GONE);
                row_discount_value.setVisibility(View.GONE);
                TextView textView = (TextView) view.findViewById(R.id.lbl_app_not);
                textView.setText(getResources().getString(R.string.lbl_line_discount));
                txt_discount.setText(String.format("%.2f", currentDiscount) + "%");
                discountPercentage = currentDiscount;
            }

            spn_named_discount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing the prompt clears the discount, except on the spinner's first
                    // automatic call.
                    if (position == 0) {
                        if (!initialDialogOpen) {
                            discountPercentage = 0;
                            workOutDiscountValue();
                            workOutPercentageValue();
                        }
                    } else {
                        String[] discountList = discountContainer.get(position - 1).split("\\|");
                        // Type 0 entries are percentages and set the amount from the subtotal.
                        // Other types are fixed amounts, accepted only up to the subtotal, from
                        // which the percentage is derived; a rejected amount sends the spinner
                        // back to the prompt.
                        if (Integer.valueOf(discountList[2]) == 0) {
                            txt_discount.setText(discountList[3] + "%");
                            discountPercentage = Double.valueOf(discountList[3]);
                            workOutDiscountValue();
                        } else {
                            if (Double.valueOf(discountList[3]) <= subTotal) {
                                txt_discount_value.setText(discountList[3]);
                                workOutPercentageValue();
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.lbl_discount_value_less), Toast.LENGTH_SHORT).show();
                                spn_named_discount.setSelection(0);
                            }
                        }
                    }
                    initialDialogOpen = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            img_edit_discount_value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The amount dialog reports back to onActivityResult here with request code 1.
                    DialogFragment amountDialog = Shared.AmountDialog.newInstance(1, 0);
                    amountDialog.setTargetFragment(DiscountDialog.this, 1);
                    amountDialog.show(getFragmentManager(), "dialogGetAmount");
                    amountDialog.setCancelable(false);
                }
            });

            img_edit_discount_percentage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for a percentage through Shared, with the DISCOUNT_PERCENTAGE tag.
                    Shared.showPercentageDialog(getActivity(), "DISCOUNT_PERCENTAGE", 0);
                }
            });

            btn_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Order discount: writes fldDiscountPercentage and the named discount id (0
                    // when none is chosen), refreshes the totals, syncs with operation 5, and
                    // audits the resulting discount value.
                    if (discountType == 2) {
                        ContentValues values = new ContentValues();
                        values.put("fldDiscountPercentage", discountPercentage);
                        int spinnerPosition = spn_named_discount.getSelectedItemPosition();
                        values.put("fldDiscountID", (spinnerPosition > 0) ? Long.valueOf(discountContainer.get(spinnerPosition - 1).split("\\|")[0]) : 0L);
                        Uri updateOrder = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
                        getActivity().getContentResolver().update(updateOrder, values, null, null);

                        ((NewOrder) getActivity()).order = ((NewOrder) getActivity()).updateTotals();
                        MultiSync mSync2 = new MultiSync(getActivity());
                        mSync2.syncOperation(NewOrder.mLiteID, 5);
                        // Audit Log
                        bundleAudit.putDouble("fldAmount", ((NewOrder) getActivity()).order.getDiscountValue());
                        Shared.auditLog(getActivity(), ((NewOrder) getActivity()).auditLog, bundleAudit, displayReference);
                    } else if (discountType == 1) {
                        ((NewOrder) getActivity()).frgOrder.discountDialogResults(discountPercentage);
                        dismiss();
                    }
                    dismiss();
                }
            });


            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            btn_reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reset sets the percentage and amount to zero and returns the spinner to the
                    // prompt.
                    discountPercentage = 0;
                    workOutDiscountValue();
                    workOutPercentageValue();
                    if (discountType == 1) {
                        txt_discount.setText(discountPercentage + "%");
                    }
                    spn_named_discount.setSelection(0);
                }
            });
            btn_5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    quickKeySelect(5);
                }
            });
            btn_10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    quickKeySelect(10);
                }
            });
            btn_15.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    quickKeySelect(15);
                }
            });
            btn_20.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    quickKeySelect(20);
                }
            });
            btn_25.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    quickKeySelect(25);
                }
            });
            btn_30.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    quickKeySelect(30);
                }
            });
            btn_50.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    quickKeySelect(50);
                }
            });
            btn_100.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    quickKeySelect(100);
                }
            });

            return view;
        }

        /**
         * Quick buttons set a whole percentage, deselect any named discount and recompute the
         * amount; 15 on a 40.00 subtotal gives 6.00.
         */
        private void quickKeySelect(int discount) {
            spn_named_discount.setSelection(0);
            txt_discount.setText(discount + "%");
            discountPercentage = discount;
            workOutDiscountValue();
            setPercentage();
        }

        private void setPercentage() {
            txt_discount.setText(String.format("%.2f", discountPercentage) + "%");
        }

        /**
         * For order discounts, amount = percentage / 100 × subtotal, formatted with
         * Shared.formated and parsed back with Shared.nf so it carries that format's precision;
         * 12.5% of 40.00 gives 5.00.
         */
        public void workOutDiscountValue() {
            if (discountType == 2) {
                double value = 0;
                String commaValue = Shared.formated.format((double) (discountPercentage / 100) * subTotal);
                try {
                    value = Shared.nf.parse(commaValue).doubleValue();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                txt_discount_value.setText(String.format("%.2f", value));
            }
        }

        /**
         * For order discounts, percentage = amount × 100 / subtotal, so 6.00 of 40.00 gives
         * 15.00%. An amount of 0 or an unreadable amount gives 0.
         */
        private void workOutPercentageValue() {
            double value = 0;
            try {
                value = Shared.nf.parse(txt_discount_value.getText().toString()).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (discountType == 2) {
                if (value > 0) {
                    discountPercentage = (double) (value * 100) / subTotal;
                } else {
                    discountPercentage = 0;
                }
                txt_discount.setText(String.format("%.2f", discountPercentage) + "%");
            }
        }
    }

    /**
     * Lists this order's lines through loader 1, sorted by fldSortOrder. A tap opens the line
     * modifier dialog for quantity, extras, notes, sort order, separator, discount, price
     * override, point redemption and transfer; a long press starts line deletion.
     */
    public static class OrderFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {
        private MyLineAdapter mLineAdapter;
        private String[] uiBindFrom = {};
        int[] uiBindTo = {};
        private Switch switch_redeem;
        public Switch switch_override;
        private TextView txt_amount_notification, txt_line_total;
        private MaterialDialog lineModifierDialog;
        /**
         * Priced extras selected while the modifier is open: extra id to "name:price".
         */
        private Map<Integer, String> extraMap = new HashMap<Integer, String>();
        /**
         * Info extras selected while the modifier is open: extra id to name.
         */
        private Map<Integer, String> extInfoMap = new HashMap<Integer, String>();
        /**
         * Set just before code changes switch_override itself, so its listener skips the PIN and
         * amount flow once and then clears the flag.
         */
        private boolean overrideResults = false;

        /**
         * Line being edited, read from the tapped row.
         */
        private Line line;

        /*
         * LineModifier
         */
        private int addSeperator = 0;
        /**
         * unitPrice includes the forced modifier prices; discountPercentage is the line's
         * percentage while it is being edited.
         */
        private double discountPercentage = 0, unitPrice = 0;
        private int currentQty = 0, currentSortOrder = 0;
        /**
         * New line total chosen by an override; used when priceOverrideSet is true.
         */
        private double priceOverride = 0;
        public boolean priceOverrideSet = false;
        /**
         * Rounding mode DOWN is set when the modifier opens, so discounts are truncated: 10% of
         * 3.99 is 0.399, kept as 0.39.
         */
        final DecimalFormat formated = new DecimalFormat("####0.00");
        /**
         * Discount amount from the last get_line_total call.
         */
        double discountValue = 0;

        public static OrderFragment newInstance() {
            return new OrderFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.order_list, container,
                    false);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            mLineAdapter = new MyLineAdapter(getActivity(),
                    R.layout.order_listrow, null, uiBindFrom, uiBindTo);
            setListAdapter(mLineAdapter);
            // Loader 1 reads the lines of NewOrder.mLiteID; the adapter has no cursor until the
            // loader finishes.
            getLoaderManager().initLoader(1, null, this);
            // One-pixel divider that fades from transparent to white and back.
            getListView().setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                    new int[]{0x00000000, 0xFFFFFFFF, 0x00000000}));
            getListView().setDividerHeight(1);
            getListView().setOnItemLongClickListener(this);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Copies the tapped row into a new Line so the dialog can edit it without holding the
            // cursor.
            Cursor cursor = ((SimpleCursorAdapter) l.getAdapter()).getCursor();
            cursor.moveToPosition(position);

            line = new Line();
            line.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            line.itemID = cursor.getInt(cursor.getColumnIndexOrThrow("fldItemID"));
            line.item = cursor.getString(cursor.getColumnIndexOrThrow("fldItem"));
            line.qty = cursor.getInt(cursor.getColumnIndexOrThrow("fldQty"));
            line.extras = cursor.getString(cursor.getColumnIndexOrThrow("fldExtras"));
            line.extInfo = cursor.getString(cursor.getColumnIndexOrThrow("fldExtInfo"));
            line.forcedModifier = cursor.getString(cursor.getColumnIndexOrThrow("fldForcedModifier"));
            line.discountValue = cursor.getDouble(cursor.getColumnIndexOrThrow("fldDiscountValue"));
            line.taxValue = cursor.getString(cursor.getColumnIndexOrThrow("fldTaxValue"));
            line.unitPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("fldUnitPrice"));
            line.lineTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("fldLineTotal"));
            line.group = cursor.getString(cursor.getColumnIndexOrThrow("fldGroup"));
            line.sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("fldSortOrder"));
            line.seperator = cursor.getInt(cursor.getColumnIndexOrThrow("fldSeperator"));
            line.lineOverride = cursor.getDouble(cursor.getColumnIndexOrThrow("fldOverride"));
            line.points = cursor.getInt(cursor.getColumnIndexOrThrow("fldPoints"));
            Log.e(TAG, "onItemLongClick - Line details....- " + line.item);
            showLineModifierDialog();
        }

        private void showLineModifierDialog() {
            // Fields carry over from the previous line, so they are cleared before this one is
            // loaded.
            resetGlobals();

            unitPrice = line.unitPrice;
            currentQty = line.qty;
            currentSortOrder = line.sortOrder;
            addSeperator = line.seperator;
            priceOverrideSet = (line.lineOverride == 1) ? true : false;

            lineModifierDialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.order_line_modifier, false)
                    .theme(Theme.DARK)
                    .positiveText(R.string.save)
                    .neutralText(R.string.cancel)
                    .autoDismiss(false)
                    .cancelable(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            EditText extraRequirement = (EditText) dialog.findViewById(R.id.extra_requirement);
                            EditText txtQty = (EditText) dialog.findViewById(R.id.edit_qty);
                            final Pattern validInputs = Pattern.compile("^[a-zA-Z0-9\\s\\.]*$");
                            if (!validInputs.matcher(extraRequirement.getText().toString()).matches()) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_input), Toast.LENGTH_SHORT).show();
                            } else {
                                int newQty = Integer.valueOf(txtQty.getText().toString());
                                if (newQty < line.qty) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("TYPE", "fldAccessDeleteLine");
                                    bundle.putString("fldAction", "DELETED LINE");
                                    bundle.putBoolean("deletingLineByModification", true);
                                    if (((NewOrder) getActivity()).showPinAuthentication) {
                                        bundle.putDouble("fldAmount", line.unitPrice * (line.qty - newQty));
                                        ((NewOrder) getActivity()).pinHelper.showPinDialog(bundle);
                                    } else {
                                        saveLineModification();
                                    }
                                } else {
                                    saveLineModification();
                                }
                            }
                        }

                        @Override
                        public void onNeutral(MaterialDialog dialog) {
                            super.onNeutral(dialog);
                            dialog.dismiss();
                        }
                    })
                    .build();

            txt_line_total = (TextView) lineModifierDialog.findViewById(R.id.txt_line_total);
            ListView listExtra = (ListView) lineModifierDialog.findViewById(R.id.list_extra);
            ListView listExtInfo = (ListView) lineModifierDialog.findViewById(R.id.list_ext_info);
            final EditText extraRequirement = (EditText) lineModifierDialog.findViewById(R.id.extra_requirement);
            final Button btn_up = (Button) lineModifierDialog.findViewById(R.id.btn_up);
            final Button btn_down = (Button) lineModifierDialog.findViewById(R.id.btn_down);
            final EditText edit_qty = (EditText) lineModifierDialog.findViewById(R.id.edit_qty);
            final EditText edit_sort = (EditText) lineModifierDialog.findViewById(R.id.edit_sort);

            final Button btn_up_line = (Button) lineModifierDialog.findViewById(R.id.btn_up_line);
            final Button btn_down_line = (Button) lineModifierDialog.findViewById(R.id.btn_down_line);
            txt_amount_notification = (TextView) lineModifierDialog.findViewById(R.id.txt_amount_notification);
            Switch chk_seperator = (Switch) lineModifierDialog.findViewById(R.id.switch_seperator);
            switch_override = (Switch) lineModifierDialog.findViewById(R.id.switch_override);
            switch_redeem = (Switch) lineModifierDialog.findViewById(R.id.switch_redeem);

            formated.setRoundingMode(RoundingMode.DOWN);
            txt_line_total.setText(String.format("%.2f", line.lineTotal));
            edit_qty.setText("" + line.qty);
            edit_sort.setText("" + line.sortOrder);

            // Forced modifier prices are added to unitPrice, so quantity changes scale them too:
            // 8.00 with 1.50 and 2.00 gives 11.50. Their names are put before the item name for
            // the dialog title.
            if (!line.forcedModifier.isEmpty()) {
                String[] extras = line.forcedModifier.split(",");
                StringBuilder sb = new StringBuilder();
                String separator = "";
                for (String extra : extras) {
                    String[] mod = extra.split("\\|");
                    sb.append(separator).append(mod[1]);
                    unitPrice += Double.valueOf(mod[2]);
                    separator = ", ";
                }
                line.item = sb.toString() + " " + line.item; // Forced modifiers before item
            }

            if (addSeperator == 1) {
                chk_seperator.setChecked(true);
            } else {
                chk_seperator.setChecked(false);
            }
            if (priceOverrideSet) {
                switch_override.setChecked(true);
            } else {
                switch_override.setChecked(false);
            }

            // Rebuilds the percentage from the stored amount and the pre-discount total, rounded
            // to a whole number: 1.00 off a 9.00 line gives 1 / 10 × 100 = 10%.
            discountPercentage = (int) Math.round(line.discountValue / (line.lineTotal + line.discountValue) * 100);
            txt_amount_notification.setText(String.format("%.2f", discountPercentage) + "% Discount");
            if (discountPercentage > 0) {
                txt_amount_notification.setVisibility(View.VISIBLE);
            } else {
                txt_amount_notification.setVisibility(View.GONE);
            }

            // An override replaces the discount label and keeps the current total as the override
            // price.
            if (line.lineOverride == 1) {
                txt_amount_notification.setText(getResources().getString(R.string.lbl_override));
                txt_amount_notification.setVisibility(View.VISIBLE);
                priceOverride = line.lineTotal;
                switch_override.setChecked(true);
            }

            // The redeem switch exists only with loyalty points on; it starts on when the line
            // already holds points.
            if (((NewOrder) getActivity()).loyaltyPointsRate > 0) {
                if (line.getPoints() > 0) {
                    txt_amount_notification.setText(String.format(getResources().getString(R.string.lbl_redeemed), line.getPoints()));
                    txt_amount_notification.setVisibility(View.VISIBLE);
                    switch_redeem.setChecked(true);
                } else {
                    switch_redeem.setChecked(false);
                }
            } else {
                switch_redeem.setVisibility(View.GONE);
            }

            // Changing the quantity cancels any override and redemption, since both fix the total,
            // and shows the recomputed total.
            btn_up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetOverride();
                    resetRedemption();
                    currentQty = Integer.valueOf(edit_qty.getText().toString());
                    currentQty++;
                    edit_qty.setText(String.valueOf(currentQty));
                    txt_line_total.setText(String.format(Locale.UK, "%.2f", get_line_total()));
                }
            });

            btn_down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The quantity cannot go below 1 here.
                    if (Integer.valueOf(edit_qty.getText().toString()) != 1) {
                        resetOverride();
                        resetRedemption();
                        currentQty = Integer.valueOf(edit_qty.getText().toString());
                        currentQty--;
                        edit_qty.setText(String.valueOf(currentQty));
                        txt_line_total.setText(String.format(Locale.UK, "%.2f", get_line_total()));
                    }
                }
            });

            btn_up_line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tempUpSortOrder = Integer.valueOf(edit_sort.getText().toString());
                    tempUpSortOrder++;
                    currentSortOrder = tempUpSortOrder;
                    edit_sort.setText(String.valueOf(currentSortOrder));
                }
            });

            btn_down_line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sort order cannot go below 0.
                    if (Integer.valueOf(edit_sort.getText().toString()) != 0) {
                        int tempUpSortOrder = Integer.valueOf(edit_sort.getText().toString());
                        tempUpSortOrder--;
                        currentSortOrder = tempUpSortOrder;
                        edit_sort.setText(String.valueOf(currentSortOrder));
                    }
                }
            });
            Toolbar toolbar = (Toolbar) lineModifierDialog.findViewById(R.id.toolbar);
            toolbar.setTitle(line.item);
            toolbar.inflateMenu(R.menu.line_modifer_menu);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        // The line discount opens DiscountDialog type 1 at the current percentage,
                        // behind a PIN when one is required; the result comes back through
                        // discountDialogResults.
                        case R.id.option_discount:
                            Bundle bundle = new Bundle();
                            bundle.putString("TYPE", "fldAccessModifyLine");
                            bundle.putDouble("currentDiscount", discountPercentage);
                            bundle.putString("fldAction", "DISCOUNT LINE");
                            if (((NewOrder) getActivity()).showPinAuthentication) {
                                ((NewOrder) getActivity()).pinHelper.showPinDialog(bundle);
                            } else {
                                DialogFragment discountDialogLine = DiscountDialog.newInstance(1, discountPercentage, bundle);
                                discountDialogLine.show(getFragmentManager(), "dialogDiscount");
                                discountDialogLine.setCancelable(false);
                            }
                            break;
                        case R.id.option_transfer:
                            // Label such as "2 x Cheese Burger" for the transfer title.
                            String itemNameTransfer = line.qty + " x " + line.item;
                            showTransferLineDialog(line.getId(), itemNameTransfer);
                            break;
                        case R.id.option_help:
                            Shared.MsgDialog(getActivity(), getResources().getString(R.string.help_line_mod), getResources().getString(R.string.help));
                            break;
                    }
                    return true;
                }
            });

            switch_override.setOnCheckedChangeListener(
                    (buttonView, isChecked) -> {
                        // Skipped when the change came from code; see overrideResults.
                        if (!overrideResults) {
                            if (isChecked) {
                                // An override cannot be combined with a discount, which has to be
                                // reset first. Otherwise an amount is requested, after a PIN when
                                // required. The switch is put back off here, and
                                // overrideDialogResults turns it on once an amount arrives.
                                if (discountPercentage > 0) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.lbl_reset_before_override), Toast.LENGTH_SHORT).show();
                                } else {
                                    if (((NewOrder) getActivity()).showPinAuthentication) {
                                        Bundle bundleOverride = new Bundle();
                                        bundleOverride.putString("TYPE", "fldAccessOverrideLine");
                                        bundleOverride.putString("fldAction", "OVERRIDE LINE");
                                        bundleOverride.putBoolean("CHECKED", true);
                                        ((NewOrder) getActivity()).pinHelper.showPinDialog(bundleOverride);
                                    } else {
                                        DialogFragment amountDialog = Shared.AmountDialog.newInstance(3, 0);
                                        amountDialog.show(getFragmentManager(), "dialogGetAmount");
                                        amountDialog.setCancelable(false);
                                    }
                                }
                                buttonView.setChecked(false);
                            } else {
                                // With PINs on, turning the override off keeps the switch on until
                                // the PIN is accepted; onPinAccess then calls uncheckOverride.
                                if (((NewOrder) getActivity()).showPinAuthentication) {
                                    Bundle pinBundle = new Bundle();
                                    pinBundle.putString("TYPE", "fldAccessOverrideLine");
                                    pinBundle.putString("fldAction", "OVERRIDE LINE");
                                    ((NewOrder) getActivity()).pinHelper.showPinDialog(pinBundle);
                                    buttonView.setChecked(true);
                                } else {
                                    uncheckOverride();
                                }
                            }
                        }
                        overrideResults = false;
                    }
            );

            switch_redeem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                    // Turning redemption on asks for up to five digits of points. Accepting sets
                    // the line's points, clears any override and discount, and shows a total of 0;
                    // Cancel turns the switch back off.
                    if (isChecked) {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.lbl_redeem_offer)
                                .content(R.string.lbl_enter_points)
                                .positiveText(R.string.lbl_redeem)
                                .negativeText(R.string.cancel)
                                .cancelable(false)
                                .autoDismiss(false)
                                .inputType(InputType.TYPE_CLASS_NUMBER)
                                .input("100", "", new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        if (!input.toString().isEmpty() && input.length() <= 5) {
                                            line.setPoints(Integer.valueOf(input.toString()));
                                            if (priceOverrideSet || discountPercentage > 0) {
                                                switch_override.setChecked(false);
                                                discountPercentage = 0;
                                                priceOverride = 0;
                                            }
                                            txt_line_total.setText(String.format(Locale.UK, "%.2f", 0.0));
                                            txt_amount_notification.setText(String.format(getResources().getString(R.string.lbl_redeemed), line.getPoints()));
                                            txt_amount_notification.setVisibility(View.VISIBLE);
                                            dialog.dismiss();
                                        } else {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.lbl_enter_points_max), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        super.onNegative(dialog);
                                        buttonView.setChecked(false);
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        // Turning redemption off clears the points and shows the recomputed total.
                        resetRedemption();
                        txt_line_total.setText(String.format(Locale.UK, "%.2f", get_line_total()));
                    }
                }
            });

            // Builds the IN list from the line's pipe-separated modifier groups, skipping empty
            // ones: "Sauce|Sides" becomes 'Sauce','Sides'.
            StringBuilder groupID = new StringBuilder();
            if (line.group != null) {
                String[] groups = line.group.split("\\|");
                String separatorGroups = "";
                for (String group : groups) {
                    if (!group.isEmpty()) {
                        groupID.append(separatorGroups).append("'").append(group).append("'");
                        separatorGroups = ",";
                    }
                }
            }

            final String[] projectionExtras = {"_id", "fldExtra", "fldPrice", "fldGroup"};
            // fldType 1 extras carry a price and fill the first list; fldType 0 extras are
            // informational and fill the second.
            String selection = "fldType=1 AND fldGroup IN (" + groupID.toString() + ")";
            Cursor cursor = getActivity().getContentResolver().query(PosandroBase.Extra.CONTENT_URI, projectionExtras, selection, null, "fldExtra asc");

            // Stored extras "4|Cheese|1.5,9|Bacon|2.0" become map entries 4 to "Cheese:1.5" and 9
            // to "Bacon:2.0", which the adapter uses to tick them.
            if (line.extras != null && !line.extras.isEmpty()) {
                String[] extras = line.extras.split(",");
                for (String split : extras) {
                    String[] pieces = split.split("\\|");
                    extraMap.put(Integer.parseInt(pieces[0]), pieces[1] + ":" + pieces[2]);
                }
            }

            String[] desc = new String[]{};
            int[] eID = new int[]{};
            MyOrderExtraAdapter adapter = new MyOrderExtraAdapter(getActivity(), R.layout.order_extrarow, cursor, desc, eID);
            listExtra.setAdapter(adapter);
            listExtra.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Toggling the checkbox lets its listener update extraMap. Overrides and
                    // redemptions are dropped because the price basis has changed.
                    ViewHolder holder = (ViewHolder) view.getTag();
                    holder.chk_extra.toggle();
                    resetOverride();
                    resetRedemption();
                    txt_line_total.setText(String.format("%.2f", get_line_total()));
                }
            });

            String selectionInfo = "fldType=0 AND fldGroup IN (" + groupID.toString() + ")";
            Cursor mCursorInfo = getActivity().getContentResolver().query(PosandroBase.Extra.CONTENT_URI, projectionExtras, selectionInfo, null, "fldExtra asc");
            if (line.extInfo != null && !line.extInfo.isEmpty()) {
                String[] extrasInfo = line.extInfo.split(",");
                for (String split : extrasInfo) {
                    String[] pieces = split.split("\\|");
                    // Entry id 0 holds the free-text requirement; other ids are ticked info
                    // extras.
                    if (Integer.parseInt(pieces[0]) == 0) {
                        extraRequirement.setText(pieces[1]);
                    } else {
                        extInfoMap.put(Integer.parseInt(pieces[0]), pieces[1]);
                    }
                }
            }
            MyOrderExtInfoAdapter extInfoAdapter = new MyOrderExtInfoAdapter(getActivity(), R.layout.order_extrarow, mCursorInfo, desc, eID);
            listExtInfo.setAdapter(extInfoAdapter);
            listExtInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    holder.chk_extra.toggle();
                }
            });
            lineModifierDialog.show();
        }

        /**
         * Writes the edited line. Extras are rebuilt sorted by name, free text goes under id 0,
         * and the discount is taken separately from the base and the extras, each truncated. With
         * unitPrice 11.50, quantity 2, extras 1.00 and 10%: discount 2.30, line total 20.70, extra
         * total 2.00 − 0.20 = 1.80. An override replaces the line total and points set it to 0.
         * Stock moves from the old quantity to the new one.
         */
        private void saveLineModification() {
            Switch switch_seperator = (Switch) lineModifierDialog.findViewById(R.id.switch_seperator);
            EditText extraRequirement = (EditText) lineModifierDialog.findViewById(R.id.extra_requirement);
            EditText txtQty = (EditText) lineModifierDialog.findViewById(R.id.edit_qty);
            int newQty = Integer.valueOf(txtQty.getText().toString());
            StringBuilder sb = new StringBuilder();
            double extraTotal = 0;
            ArrayList<String> extraArray = new ArrayList<>();
            // Iterates a sorted copy, so removing its entries leaves extraMap itself unchanged.
            Iterator<Map.Entry<Integer, String>> extraIterator = sortByComparator(extraMap).entrySet().iterator();
            while (extraIterator.hasNext()) {
                Map.Entry<Integer, String> entry = extraIterator.next();
                String[] priceAdd = entry.getValue().split(":");
                String value = entry.getKey() + "|" + priceAdd[0] + "|" + priceAdd[1];
                extraTotal += Double.valueOf(priceAdd[1]);
                extraArray.add(value);
                extraIterator.remove();
            }
            String separator = "";
            for (String extra : extraArray) {
                sb.append(separator).append(extra);
                separator = ",";
            }

            StringBuilder sbInfo = new StringBuilder();
            ArrayList<String> extraInfoArray = new ArrayList<>();
            Iterator<Map.Entry<Integer, String>> extInfoIterator = sortByComparator(extInfoMap).entrySet().iterator();
            while (extInfoIterator.hasNext()) {
                Map.Entry<Integer, String> entry = extInfoIterator.next();
                String extraInfo = entry.getKey() + "|" + entry.getValue();
                extraInfoArray.add(extraInfo);
                extInfoIterator.remove();
            }
            if (!extraRequirement.getText().toString().isEmpty()) {
                // The free-text requirement is added last, under id 0.
                extraInfoArray.add("0" + "|" + extraRequirement.getText().toString());
            }
            separator = "";
            for (String extra : extraInfoArray) {
                sbInfo.append(separator).append(extra);
                separator = ",";
            }

            String[] taxValue = line.taxValue.split("\\|");
            double taxRate = Double.valueOf(taxValue[0]);
            // Discount on the base and on the extras, each truncated to two places by formated.
            String commaValue = formated.format((double) (discountPercentage / 100) * (unitPrice * newQty));
            String extraCommaValue = formated.format((double) (discountPercentage / 100) * (extraTotal * newQty));
            double value = 0;
            double extraValue = 0;
            try {
                value = Shared.nf.parse(commaValue).doubleValue();
                extraValue = Shared.nf.parse(extraCommaValue).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            double lineTotalNew = (double) ((newQty * unitPrice) - value);
            ContentValues values = new ContentValues();
            if (priceOverrideSet) {
                lineTotalNew = priceOverride;
                values.put("fldOverride", 1);
            } else {
                values.put("fldOverride", 0);
            }
            // The line tax and the extras tax are added and rounded to two places, half-even.
            double newTaxValue = Shared.taxValue(((NewOrder) getActivity()).order.taxIncExc, taxRate, lineTotalNew);
            double taxValueExtra = Shared.taxValueExtra(((NewOrder) getActivity()).order.taxIncExc, taxRate, newQty, extraTotal, extraValue);
            String lineTax = new BigDecimal(newTaxValue + taxValueExtra).setScale(2, RoundingMode.HALF_EVEN).toString();

            addSeperator = (switch_seperator.isChecked()) ? 1 : 0;

            // Line points
            double updatedLineTotal = (line.getPoints() > 0) ? 0 : lineTotalNew;

            values.put("fldQty", newQty);
            values.put("fldExtras", sb.toString());
            values.put("fldExtInfo", sbInfo.toString());
            values.put("fldExtraTotal", newQty * extraTotal - extraValue);
            values.put("fldDiscountValue", value);
            values.put("fldTaxValue", taxRate + "|" + lineTax);
            values.put("fldSortOrder", currentSortOrder);
            values.put("fldSeperator", addSeperator);
            values.put("fldPoints", line.getPoints());
            values.put("fldLineTotal", updatedLineTotal);
            // fldCooked is reset to 0 on each save.
            values.put("fldCooked", 0);

            Uri updateLine = ContentUris.withAppendedId(PosandroBase.Line.CONTENT_ID_URI_BASE, line.id);
            if (getActivity().getContentResolver().update(updateLine, values, null, null) > 0) {
                ((NewOrder) getActivity()).order = ((NewOrder) getActivity()).updateTotals();
                MultiSync mSync = new MultiSync(getActivity());
                mSync.syncOperation(NewOrder.mLiteID, 3);
            }
            ((NewOrder) getActivity()).stockHelper.checkDepleteAndUpdateOnChange(line.itemID, line.qty, newQty);

            // Only a positive line discount is audited, with its amount.
            if (discountPercentage > 0) {
                // Audit Log
                Bundle bundleAudit2 = new Bundle();
                bundleAudit2.putString("TYPE", "fldAccessDiscounts");
                bundleAudit2.putString("fldAction", "DISCOUNT LINE");
                bundleAudit2.putDouble("fldAmount", value);
                Shared.auditLog(getActivity(), ((NewOrder) getActivity()).auditLog, bundleAudit2, displayReference);
            }
            lineModifierDialog.dismiss();
        }

        /**
         * Moves a line to another open order (fldStatus 0), picked from a spinner that starts on
         * this order. On success, both orders' totals are recomputed and synced with operation 4,
         * and both dialogs close.
         */
        private void showTransferLineDialog(final long lineID, final String itemNameTransfer) {
            final List<Long> orderIDs = new ArrayList<>();
            List<String> tableNumbers = new ArrayList<>();

            MaterialDialog transferLine = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.order_transfer_line, false)
                    .title(String.format(getResources().getString(R.string.lbl_transfer_line), itemNameTransfer))
                    .theme(Theme.DARK)
                    .positiveText(R.string.lbl_transfer)
                    .neutralText(R.string.cancel)
                    .autoDismiss(false)
                    .cancelable(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            Spinner spn_orders = (Spinner) dialog.findViewById(R.id.spn_orders);
                            // orderIDs and the spinner labels are filled in the same loop, so a
                            // position maps straight to an order id.
                            long orderID = orderIDs.get(spn_orders.getSelectedItemPosition());
                            ContentValues values = new ContentValues();
                            values.put("fldOrderID", orderID);
                            Uri updateLine = ContentUris.withAppendedId(PosandroBase.Line.CONTENT_ID_URI_BASE, lineID);
                            if (getActivity().getContentResolver().update(updateLine, values, null, null) > 0) {
                                ((NewOrder) getActivity()).orderHelper.updateTotals(orderID, 0);
                                MultiSync mSync = new MultiSync(getActivity());
                                mSync.syncOperation(orderID, 4);
                                Toast.makeText(getActivity(), String.format(getResources().getString(R.string.lbl_transferred_line), itemNameTransfer), Toast.LENGTH_LONG).show();
                                ((NewOrder) getActivity()).order = ((NewOrder) getActivity()).updateTotals();
                                MultiSync mSync2 = new MultiSync(getActivity());
                                mSync2.syncOperation(NewOrder.mLiteID, 4);
                                dialog.dismiss();
                                lineModifierDialog.dismiss();
                            }
                        }

                        @Override
                        public void onNeutral(MaterialDialog dialog) {
                            super.onNeutral(dialog);
                            dialog.dismiss();
                        }
                    })
                    .build();

            Spinner spinner = (Spinner) transferLine.findViewById(R.id.spn_orders);
            String[] projection = {"_id", "fldOrderInfo", "fldPeople"};
            Cursor cursor = getActivity().getContentResolver().query(PosandroBase.Order.CONTENT_URI, projection, "fldStatus=0", null, "_id");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        long _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        String orderInfo = cursor.getString(cursor.getColumnIndexOrThrow("fldOrderInfo"));
                        int people = cursor.getInt(cursor.getColumnIndexOrThrow("fldPeople"));
                        String[] orderInfo2 = orderInfo.split("\\|");
                        // Orders with no table and no people show "0 | 0 - name"; the others use
                        // the msg_table_people_serves format with table, people and customer.
                        if (orderInfo2[0].equals("0") && people == 0) {
                            tableNumbers.add("0 | 0" + " - " + orderInfo2[1]);
                        } else {
                            tableNumbers.add(String.format(getResources().getString(R.string.msg_table_people_serves), orderInfo2[0], people, orderInfo2[1]));
                        }
                        orderIDs.add(_id);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            ArrayAdapter orderAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, tableNumbers);
            orderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner.setAdapter(orderAdapter);
            for (int i = 0; i < orderIDs.size(); i++) {
                if (orderIDs.get(i).equals(mLiteID)) {
                    spinner.setSelection(i);
                    break;
                }
            }
            transferLine.show();
        }

        /**
         * Receives the line percentage from DiscountDialog. A positive value drops any redemption
         * and override, since they cannot be combined with it, and labels the discount; zero hides
         * the label. The total is then recomputed.
         */
        public void discountDialogResults(double discountValue) {
            if (discountValue > 0) {
                resetRedemption();
                resetOverride();
                txt_amount_notification.setText(String.format("%.2f", discountValue) + "% " + getResources().getString(R.string.discount));
                txt_amount_notification.setVisibility(View.VISIBLE);
            } else {
                txt_amount_notification.setVisibility(View.GONE);
            }
            discountPercentage = discountValue;
            double lineValue = get_line_total();
            txt_line_total.setText(String.format("%.2f", lineValue));
        }

        /**
         * Receives the override amount as text. On a parse failure the override stays unset, but
         * the text is still shown. overrideResults is set so that turning the switch on here does
         * not start the override flow again.
         */
        public void overrideDialogResults(String result) {
            resetRedemption();
            try {
                priceOverride = Shared.nf.parse(result).doubleValue();
                priceOverrideSet = true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            txt_line_total.setText(result);
            txt_amount_notification.setText(getResources().getString(R.string.lbl_override));
            txt_amount_notification.setVisibility(View.VISIBLE);
            overrideResults = true;
            switch_override.setChecked(true);
        }

        private void resetGlobals() {
            extraMap.clear();
            extInfoMap.clear();
            addSeperator = 0;
            discountPercentage = 0;
            unitPrice = 0;
            currentQty = 0;
            currentSortOrder = 0;
            priceOverride = 0;
            priceOverrideSet = false;
        }

        /**
         * Drops the override. When the switch is on, overrideResults is set first so that
         * unchecking it here does not ask for a PIN.
         */
        private void resetOverride() {
            if (priceOverrideSet) {
                txt_amount_notification.setVisibility(View.GONE);
            }
            priceOverrideSet = false;
            priceOverride = 0;
            if (switch_override.isEnabled() && switch_override.isChecked()) {
                overrideResults = true;
            }
            switch_override.setChecked(false);
        }

        /**
         * Clears the override and shows the computed total; NewOrder.onPinAccess also calls it.
         */
        private void uncheckOverride() {
            resetOverride();
            txt_line_total.setText(String.format(Locale.UK, "%.2f", get_line_total()));
        }

        /**
         * Clears any redeemed points from the in-memory line and turns the switch off.
         */
        private void resetRedemption() {
            if (line.getPoints() > 0) {
                txt_amount_notification.setVisibility(View.GONE);
            }
            line.setPoints(0);
            switch_redeem.setChecked(false);
        }

        /**
         * Computes the line total shown while editing: (unitPrice + extras) × quantity, less the
         * truncated discount. With 11.50, extras 1.00, quantity 2 and 10%, that is 25.00 − 2.50 =
         * 22.50. With an override or points, the stored line total is returned instead.
         */
        private double get_line_total() {
            double total = 0;
            discountValue = 0;
            for (Map.Entry<Integer, String> entry : extraMap.entrySet()) {
                String[] priceAdd = entry.getValue().toString().split(":");
                total += Double.valueOf(priceAdd[1]);
            }
            total = (unitPrice * currentQty) + (total * currentQty);
            String commaValue = formated.format((double) (discountPercentage / 100) * total);
            try {
                discountValue = Shared.nf.parse(commaValue).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            total = total - discountValue;
            Log.e(TAG, "total after modifiers - discounts = " + total + ", priceOverrideSet = " + priceOverrideSet + ", lineTotal = " + line.lineTotal);
            total = (priceOverrideSet || line.getPoints() > 0) ? line.lineTotal : total;
            return total;
        }

        /**
         * Returns a new insertion-ordered map sorted by value text, so extras end up ordered by
         * name: 9 "Bacon:2.0" comes before 4 "Cheese:1.5". The input map is not changed.
         */
        private static Map<Integer, String> sortByComparator(Map<Integer, String> unsortMap) {
            List<Map.Entry<Integer, String>> list = new LinkedList<Map.Entry<Integer, String>>(unsortMap.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<Integer, String>>() {
                public int compare(Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) {
                    return (o1.getValue()).compareTo(o2.getValue());
                }
            });
            Map<Integer, String> sortedMap = new LinkedHashMap<Integer, String>();
            for (Iterator<Map.Entry<Integer, String>> it = list.iterator(); it.hasNext(); ) {
                Map.Entry<Integer, String> entry = it.next();
                sortedMap.put(entry.getKey(), entry.getValue());
            }
            return sortedMap;
        }

        /**
         * Prepares a delete-line request (MSG_ID 111) with the line id, item id, quantity, a label
         * such as "2 x Cheese, Bacon Burger" and the line total for the audit log. It then asks
         * for a PIN or shows the confirmation.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> l, View v, int position,
                                       long id) {

            Cursor cursor = (Cursor) l.getItemAtPosition(position);
            int itemQTY = cursor.getInt(cursor.getColumnIndexOrThrow("fldQty"));
            String itemName = cursor.getString(cursor.getColumnIndexOrThrow("fldItem"));
            String forcedModifiers = cursor.getString(cursor.getColumnIndexOrThrow("fldForcedModifier"));
            double lineTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("fldLineTotal"));
            long itemID = cursor.getInt(cursor.getColumnIndex("fldItemID"));
            if (!forcedModifiers.isEmpty()) {
                String[] modifiers = forcedModifiers.split(",");
                StringBuilder sb = new StringBuilder();
                String separatorForced = "";
                for (String modifier : modifiers) {
                    String[] mod = modifier.split("\\|");
                    sb.append(separatorForced).append(mod[1]);
                    separatorForced = ", ";
                }
                itemName = sb.toString() + " " + itemName;
            }
            String line_details = itemQTY + " x " + itemName;
            Bundle bundle = new Bundle();
            bundle.putInt("MSG_ID", 111);
            bundle.putLong(BaseColumns._ID, id);
            bundle.putLong("fldItemID", itemID);
            bundle.putInt("fldQty", itemQTY);
            bundle.putString("line_details", line_details);
            bundle.putString("TYPE", "fldAccessDeleteLine");
            bundle.putString("fldAction", "DELETED LINE");
            bundle.putDouble("fldAmount", lineTotal);
            if (((NewOrder) getActivity()).showPinAuthentication) {
                ((NewOrder) getActivity()).pinHelper.showPinDialog(bundle);
            } else {
                ((NewOrder) getActivity()).showMessageDialog(bundle);
            }

            return true;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
            // The order id is read when the loader is created.
            final String selection = "fldOrderID=" + NewOrder.mLiteID;
            return new CursorLoader(getActivity(), PosandroBase.Line.CONTENT_URI,
                    Shared.lineProjections, selection, null, "fldSortOrder");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
            mLineAdapter.swapCursor(arg1);

        }

        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {
            mLineAdapter.swapCursor(null);
        }

        /**
         * Row views reused by both extras adapters; info rows leave txt_name_cost unset.
         */
        private static class ViewHolder {
            TextView txt_name_cost;
            CheckBox chk_extra;
        }

        /**
         * Lists priced extras, each with a checkbox. The checked state comes from extraMap, and
         * changes write back to it and refresh the total.
         */
        public class MyOrderExtraAdapter extends SimpleCursorAdapter {
            private Context mContext = null;

            public MyOrderExtraAdapter(Context context, int layout, Cursor c,
                                       String[] from, int[] to) {
                super(context, layout, c, from, to, 0);
                mContext = context;
            }

            @Override
            public View getView(final int position, View convertView,
                                ViewGroup parent) {
                ViewHolder holder = null;
                if (convertView == null) {
                    LayoutInflater li = (LayoutInflater) mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = li.inflate(R.layout.order_extrarow, parent,
                            false);
                    holder = new ViewHolder();
                    holder.txt_name_cost = (TextView) convertView.findViewById(R.id.txt_extra_cost);
                    holder.chk_extra = (CheckBox) convertView.findViewById(R.id.chk_extra);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                getCursor().moveToPosition(position);
                final int mId = getCursor().getInt(getCursor().getColumnIndexOrThrow("_id"));
                final String mName = getCursor().getString(getCursor().getColumnIndexOrThrow("fldExtra"));
                final double mPrice = getCursor().getDouble(getCursor().getColumnIndexOrThrow("fldPrice"));
                // The checkbox takes the extra's id as its view id.
                holder.chk_extra.setId(mId);
                // The listener is replaced before the checked state is set, so a recycled row
                // never fires the previous extra's listener. Setting the state then re-puts or
                // removes this extra's own entry and recomputes the total.
                holder.chk_extra
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton v,
                                                         boolean isChecked) {
                                if (v.isChecked()) {
                                    extraMap.put(mId, mName + ":" + mPrice);
                                    TextView txt_line_total = (TextView) lineModifierDialog
                                            .findViewById(R.id.txt_line_total);
                                    txt_line_total
                                            .setText(String.format(Locale.UK,
                                                    "%.2f", get_line_total()));
                                } else {
                                    extraMap.remove(mId);
                                    TextView txt_line_total = (TextView) lineModifierDialog
                                            .findViewById(R.id.txt_line_total);
                                    txt_line_total
                                            .setText(String.format(Locale.UK,
                                                    "%.2f", get_line_total()));
                                }
                            }
                        });
                if (extraMap.get(mId) != null) {
                    holder.chk_extra.setChecked(true);
                } else {
                    holder.chk_extra.setChecked(false);
                }
                holder.chk_extra.setText(mName);
                holder.txt_name_cost.setText(String.format(Locale.UK, "%.2f", mPrice));

                return convertView;
            }
        }

        /**
         * Same pattern for info extras, without prices or totals.
         */
        public class MyOrderExtInfoAdapter extends SimpleCursorAdapter {
            private Context mContext = null;

            public MyOrderExtInfoAdapter(Context context, int layout, Cursor c,
                                         String[] from, int[] to) {
                super(context, layout, c, from, to, 0);
                mContext = context;
            }

            @Override
            public View getView(final int position, View convertView,
                                ViewGroup parent) {
                ViewHolder holder = null;
                if (convertView == null) {
                    LayoutInflater li = (LayoutInflater) mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = li.inflate(R.layout.order_extrarow, parent,
                            false);
                    holder = new ViewHolder();
                    holder.chk_extra = (CheckBox) convertView.findViewById(R.id.chk_extra);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                getCursor().moveToPosition(position);
                final int mId = getCursor().getInt(getCursor().getColumnIndexOrThrow("_id"));
                final String mName = getCursor().getString(getCursor().getColumnIndexOrThrow("fldExtra"));
                holder.chk_extra.setId(mId);
                holder.chk_extra
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton v,
                                                         boolean isChecked) {
                                if (v.isChecked()) {
                                    extInfoMap.put(mId, mName);
                                } else {
                                    extInfoMap.remove(mId);
                                }
                            }
                        });
                if (extInfoMap.get(mId) != null) {
                    holder.chk_extra.setChecked(true);
                } else {
                    holder.chk_extra.setChecked(false);
                }
                holder.chk_extra.setText(mName);

                return convertView;
            }
        }
    }

    /**
     * Tablet category browser: a strip of category buttons in ln_categories and the item grid
     * grd_items, which lives in the activity's layout. A button's view id is its category id, and
     * that id is also the loader id for the category's items.
     */
    public static class CategoryFragment extends Fragment implements
            View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
        private MyItemAdapter adp_items;
        private GridView gridview;
        /**
         * Button box size in pixels, and the right margin between buttons.
         */
        private int catBox, CATBOX_MARGIN_LARGE;
        private float density;
        /**
         * Category whose items are shown. It is 0 until one is chosen, and again after the back
         * button.
         */
        private int categoryOnClickID = 0;
        private LinearLayout ln_categories;
        /**
         * Item name filter from the search view; null means no filter.
         */
        private String mItemFilter;
        boolean item_button_size;
        private int buttonSize;
        private float buttonTextSize;
        private View view;

        public static CategoryFragment newInstance() {
            return new CategoryFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.order_category, container,
                    false);
            // The grid is looked up in the activity, not in this fragment's view.
            gridview = (GridView) getActivity().findViewById(R.id.grd_items);
            ln_categories = (LinearLayout) view.findViewById(R.id.ln_categories);
            item_button_size = ((NewOrder) getActivity()).preferences.getBoolean("item_button_size", false);
            density = getResources().getDisplayMetrics().density;
            // Sizes are in dp scaled by density: at density 2.0, category boxes are 200 px and
            // item buttons are 200 px, or 300 px with item_button_size.
            catBox = (int) (100 * density);
            if (item_button_size) {
                gridview.setColumnWidth((int) (150 * density));
                buttonSize = (int) (150 * density);
                buttonTextSize = 18;
            } else {
                gridview.setColumnWidth((int) (100 * density));
                buttonSize = (int) (100 * density);
                buttonTextSize = 16;
            }
            renderCategories(0);
            return view;
        }

        @Override
        public void onClick(View v) {
            // A fresh adapter with no cursor is set on each click until the loader delivers. The
            // back button, tagged backButton, maps to category 0.
            categoryOnClickID = v.getId();
            adp_items = new MyItemAdapter(getActivity(),
                    android.R.layout.simple_list_item_1, null, NewOrder.from, NewOrder.to, buttonSize, buttonTextSize);
            gridview.setAdapter(adp_items);
            if (v.getTag() != null) {
                categoryOnClickID = 0;
            }
            // initLoader reuses an existing loader with the same id, so returning to a category
            // shows its earlier results; onLoadFinished swaps in only the chosen category's
            // cursor.
            getLoaderManager().initLoader(categoryOnClickID, null, this);
            ((NewOrder) getActivity()).stockHelper.getTrackableItems(categoryOnClickID);
            // Shows the clicked category's children, or the top level after back. A category with
            // no children leaves the current strip in place, because renderCategories rebuilds
            // only when there are rows.
            renderCategories((v.getTag() == null) ? categoryOnClickID : 0);
        }

        /**
         * Rebuilds the strip with the active children of catID in sort order. Inside a category, a
         * back button goes first, with an id one more than the largest child id so it does not
         * clash with them: children 4, 7 and 12 give a back id of 13.
         */
        private void renderCategories(int catID) {
            String selection = "fldActive=1"
                    + " AND fldParent=" + catID;
            Cursor mCatCursor = getActivity().getContentResolver().query(
                    PosandroBase.Category.CONTENT_URI, category_projections, selection, null,
                    "fldSortOrder");
            // Buttons get a 30 dp right margin, and the last one gets 0.
            CATBOX_MARGIN_LARGE = (int)(30 * density);

            if (mCatCursor != null) {
                if (mCatCursor.getCount() > 0) {
                    ln_categories.removeAllViews();
                    mCatCursor.moveToFirst();
                    if (catID > 0) {
                        mCatCursor.moveToFirst();
                        int maxID = 0;
                        while (!mCatCursor.isAfterLast()) {
                            int id = mCatCursor.getInt(mCatCursor.getColumnIndexOrThrow("_id"));
                            if (id > maxID) {
                                maxID = id;
                            }
                            mCatCursor.moveToNext();
                        }
                        addCategoryButton(null, getResources().getString(R.string.lbl_go_back), maxID + 1, true);
                    }
                    mCatCursor.moveToFirst();
                    while (!mCatCursor.isAfterLast()) {
                        int id = mCatCursor.getInt(mCatCursor.getColumnIndexOrThrow("_id"));
                        String name = mCatCursor.getString(mCatCursor.getColumnIndex("fldCategory"));
                        byte[] imgByte = mCatCursor.getBlob(mCatCursor.getColumnIndexOrThrow("fldImage"));
                        if (mCatCursor.getPosition() == mCatCursor.getCount() - 1) {
                            CATBOX_MARGIN_LARGE = 0;
                        }
                        addCategoryButton(imgByte, name, id, false);
                        mCatCursor.moveToNext();
                    }
                    if (catID > 0) {
                        // Scrolls back to the start when a subcategory is entered.
                        view.scrollTo(0, 0);
                    }
                }
                mCatCursor.close();
            }
        }

        /**
         * Adds one button: a square image of catBox pixels with the name below it. A blob that
         * fails to decode, or a missing blob, shows noimage; a back button without an image shows
         * the arrow. The image needs its id for the BELOW rule and for onClick.
         */
        private void addCategoryButton(byte[] imageByte, String name, int id, boolean back) {
            RelativeLayout rl = new RelativeLayout(getActivity());
            ImageView img = new ImageView(getActivity());
            img.setScaleType(ImageView.ScaleType.CENTER);
            img.setId(id);
            if (back) {
                img.setTag("backButton");
            }
            img.setOnClickListener(this);
            if (imageByte != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                if (bitmap != null) {
                   img.setImageBitmap(bitmap);
                } else {
                   img.setBackgroundResource(R.drawable.noimage);
                }
            } else {
                if (back) {
                    img.setBackgroundResource(R.drawable.ic_arrow_back_white_48dp);
                } else {
                    img.setBackgroundResource(R.drawable.noimage);
                }
            }

            TextView txt = new TextView(getActivity());
            txt.setText(name);
            txt.setTextSize(16);
            txt.setTextColor(Color.WHITE);
            txt.setPadding(0, 10, 0, 0);
            txt.setGravity(Gravity.CENTER);
            // Two text lines keep every name the same height.
            txt.setLines(2);

            RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(catBox, catBox);
            param1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            param1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl.addView(img, param1);

            RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(catBox, RelativeLayout.LayoutParams.WRAP_CONTENT);
            param2.addRule(RelativeLayout.BELOW, img.getId());
            param2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl.addView(txt, param2);

            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llParams.setMargins(0, 0, CATBOX_MARGIN_LARGE, 0);
            ln_categories.addView(rl, llParams);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
            // The loader id is the category id. Items of type 0 and 2 are matched, and the search
            // text becomes an escaped LIKE '%text%' filter.
            String selection = "fldCategoryID=" + arg0
                    + " AND fldType IN (0, 2)";
            if (mItemFilter != null) {
                selection += " AND fldItem like " + DatabaseUtils.sqlEscapeString("%" + mItemFilter + "%");
            }
            return new CursorLoader(getActivity(), PosandroBase.Item.CONTENT_URI,
                    item_projections, selection, null, "fldItem ASC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
            // Results from loaders of other categories are ignored.
            if (arg0.getId() == categoryOnClickID) {
                adp_items.swapCursor(arg1);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {
            adp_items.swapCursor(null);
        }
    }
}
