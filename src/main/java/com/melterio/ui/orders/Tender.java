/*
 * Runs the tender (payment) screen for one stored order, identified by the "_id" extra. onCreate
 * reads preferences and intent extras, loads totals and any amounts already saved, and can
 * pre-fill a default payment method. Cash, card and cheque amounts are entered through the nested
 * AmountDialog, and card-reader payments through a keypad dialog followed by a SumUp checkout.
 * Each entry is written straight to the order row, and the remaining amount is worked out again
 * from the on-screen values. completeTenderProcess checks that the total is covered, splits off
 * change, records the payment mix, syncs, and shows a completion dialog that can start kitchen and
 * sales printing. When multi-device syncing is set up, a Firebase listener refreshes the screen,
 * or closes it once another device completes or voids the same order.
 */
package com.melterio.ui.orders;

import android.app.Activity;
import android.app.DialogFragment;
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
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.Group;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melterio.R;
import com.melterio.adapters.MyLineAdapter;
import com.melterio.adapters.TransactionAdapter;
import com.melterio.data.PosandroBase;
import com.melterio.printing.KitchenHelper;
import com.melterio.printing.KitchenPrint;
import com.melterio.printing.SalesPrint;
import com.melterio.sumup.SumUp;
import com.melterio.utils.BaseActivity;
import com.melterio.utils.Common;
import com.melterio.utils.MultiSync;
import com.melterio.utils.OpenCashDrawer;
import com.melterio.utils.OrderHelper;
import com.melterio.utils.Shared;
import com.sumup.merchant.reader.api.SumUpAPI;
import com.sumup.merchant.reader.api.SumUpPayment;
import com.sumup.merchant.reader.models.TransactionInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Order Tendering Class
 */
public class Tender extends BaseActivity implements SalesPrint.SalesPrintResponse, KitchenPrint.KitchenResponse,
		OpenCashDrawer.DrawerResponse
{
	/**
	 * Views injected by ButterKnife.bind in onCreate. The cash, card, cheque and SumUp text views
	 * also act as the working store of tendered amounts: other methods read them back through
	 * Shared.nf.parse instead of keeping separate numeric fields, so their text must stay a
	 * parseable two-decimal number.
	 */
	@BindView(R.id.toolbar)
	Toolbar toolbar;
	@BindView(R.id.img_cash)
	ImageView img_cash;
	@BindView(R.id.img_card_type)
	ImageView img_card_type;
	@BindView(R.id.img_cheque)
	ImageView img_cheque;
	@BindView(R.id.img_sumup_details)
	ImageView img_sumup_details;
	@BindView(R.id.img_sumup)
	ImageView img_sumup;
	@BindView(R.id.txt_name)
	TextView txt_name;
	@BindView(R.id.txt_table)
	TextView txt_table;
	@BindView(R.id.txt_people)
	TextView txt_people;
	@BindView(R.id.txt_cash)
	TextView txt_cash;
	@BindView(R.id.txt_card)
	TextView txt_card;
	@BindView(R.id.txt_cheque)
	TextView txt_cheque;
	@BindView(R.id.txt_sumup)
	TextView txt_sumup;
	@BindView(R.id.txt_remaining)
	TextView txt_remaining;
	@BindView(R.id.txt_service)
	TextView txt_service;
	@BindView(R.id.txt_total)
	TextView txt_total;
	@BindView(R.id.txt_discount)
	TextView txt_discount;
	@BindView(R.id.txt_sub_total)
	TextView txt_sub_total;
	@BindView(R.id.txt_tax)
	TextView txt_tax;
	@BindView(R.id.txt_tips)
	TextView txt_tips;
	@BindView(R.id.lbl_discount)
	TextView lbl_discount;
	/**
	 * Shown only when a service charge applies and the order has none of its own, as decided in
	 * renderData.
	 */
	@BindView(R.id.row_service)
	TableRow row_service;
	/**
	 * Row for card-reader takings. onCreate makes it visible and hides row_card when the SumUp
	 * merchant preference says a merchant is logged in.
	 */
	@BindView(R.id.row_sumup)
	TableRow row_sumup;
	@BindView(R.id.row_card)
	TableRow row_card;
	/**
	 * Hidden whenever the stored or entered tip is zero, shown otherwise, by updateTips,
	 * updateExistingOtherTransactions and resetPayment.
	 */
	@BindView(R.id.row_tips)
	TableRow row_tips;
	/**
	 * btn_complete and btn_reset get listeners only on phones. On tablets the floating btn_done
	 * completes the tender, and reset moves to the options menu.
	 */
	@BindView(R.id.btn_complete)
	Button btn_complete;
	@BindView(R.id.btn_reset)
	Button btn_reset;
	@BindView(R.id.btn_done)
	FloatingActionButton btn_done;

	/**
	 * Static, so the nested static OrderFragment can read mLiteID directly. mLiteID is the local
	 * order row id that every order and line URI in this class is built from. It is also saved and
	 * restored with the instance state.
	 */
	private static Long displayReference;
	private static Long mLiteID;

	/**
	 * Configured with tax rates and the service charge in onCreate before renderData asks it for
	 * the order's tender totals.
	 */
	private OrderHelper orderHelper;
	/**
	 * Assigned only in renderData. order.total is the figure that remaining, change and loyalty
	 * points are measured against.
	 */
	private com.melterio.models.Order order;
	private SharedPreferences preferences;
	private Context context;

	/**
	 * SumUp transaction rows for this order, newest first. It stays open after summing because the
	 * transaction-details dialog adapter pages through it. It is closed before each requery and in
	 * onDestroy.
	 */
	private Cursor cTrans;
	/**
	 * Read from the "uid" preference and compared with the completing or deleting device id in
	 * synced order snapshots, so this device's own changes do not close the screen.
	 */
	private long did;
	/**
	 * Key of this order under the synced orders node. Saved across instance state and used as the
	 * child of the Firebase reference.
	 */
	private String pushID;
	private FirebaseDatabase mFirebaseDatabase;
	private DatabaseReference mDatabaseReference;
	private ValueEventListener mValueEventListener;
	/**
	 * The "userUID" preference. When empty, no Firebase listener is attached or removed, and
	 * completion skips the online check.
	 */
	private String multipleDeviceSyncing;

	/**
	 * Kept as a field because workoutTipValueByPercentage, which runs from a button, finds the
	 * keypad's amount field through it.
	 */
	private MaterialDialog amountDialog;
	/**
	 * Kept as a field so the keypad's OK handler for a tip (type 1001) can write the chosen tip
	 * and new total back into the open tip dialog.
	 */
	private MaterialDialog sumupTipDialog;

	private long employeeTenderID;
	private String employeeTenderName;
	/**
	 * Card type name chosen in AmountDialog, or loaded from fldCardType. It is written back as
	 * fldCardType on every payment-method store and on completion.
	 */
	public String cardType = "";
	/**
	 * Amount still unpaid, never negative. It is set by updateUIWithRemaining and forced to zero
	 * after a full pre-fill or a long-press fill. It is passed to AmountDialog as "topay" and
	 * pre-fills the SumUp keypad.
	 */
	private BigDecimal amountDue = new BigDecimal(0);
	/**
	 * Tip currently recorded on the order. A non-zero value is stored again through updateTips
	 * after each successful SumUp checkout.
	 */
	private double tips;
	/**
	 * False after tips come from the card AmountDialog path (updateTips with false).
	 * completeTenderProcess then subtracts the tip from the cash balance when a card amount is
	 * present.
	 */
	private boolean manualTips = true;
	private String titleName;
	private boolean isTablet;
	/**
	 * Set when a post-tender sales print starts. salesPrintUpdate then prints one extra copy if
	 * the duplicate preference is on, and clears the flag so the chain stops after two copies.
	 */
	private boolean duplicatePrint = false;
	/**
	 * Non-zero when this order is a bill split from a parent order. This changes which lines are
	 * listed, whether payment updates are synced, and how completion moves lines and sets status.
	 */
	private long parentOrderID = 0;
	private String ip4;
	private boolean cashOnTender;
	private boolean cardOnTender;
	private boolean sumUpLoggedIn;
	private String sumUpCurrency;
	private int serviceCharge;
	private int loyaltyPointsRate;

	/**
	 * Set when the completion dialog starts the automatic kitchen print, so kitchenUpdate then
	 * starts the sales print.
	 */
	private boolean kitchenAutoPrint = false;
	/**
	 * The "auto_kitchen_print_ips" preference. Non-empty triggers a kitchen print at completion;
	 * answering No to the split-bill prompt clears it.
	 */
	private String tenderAutoKitchenPrint;
	private boolean tenderSalesPrint;
	private boolean tenderSalesDuplicatePrint;
	private boolean tenderKitchenPrintMsg;
	private boolean tenderSound;
	private boolean sumUpTips;
	/**
	 * Raw keypad string for the SumUp dialog. Digits are appended, and the text watcher reformats
	 * it so the last two digits are always the pence.
	 */
	private String strAmount = "";
	/**
	 * tipAmount is the tip confirmed in the tip dialog. enteredAmount is the current keypad value.
	 * sumupAmount is the amount to charge on the reader. All three are reset to zero after a
	 * checkout is started or the tip dialog is cancelled.
	 */
	private BigDecimal tipAmount = new BigDecimal(0);
	private BigDecimal enteredAmount = new BigDecimal(0);
	private BigDecimal sumupAmount = new BigDecimal(0);
	private MediaPlayer mp;

	/**
	 * The most recent sales print task, kept so onPause can dismiss its progress dialog while it
	 * is running.
	 */
	private AsyncTask<String, Integer, String> salesPrintTask;
	private static final String TAG = Tender.class.getName();

	/**
	 * Dismiss the running sales print when activity is paused
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// A running sales print has its progress dialog dismissed so it is not left attached to a
		// paused activity.
		if (salesPrintTask != null)
		{
			if (salesPrintTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				((SalesPrint) salesPrintTask)._progressDialog.dismiss();
			}
		}
	}

	/**
	 * Stop listening when activity is stopped
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// The listener removed here is re-attached in onRestart, so the order is not watched while
		// the screen is stopped.
		removeValueEventListener();
	}

	/**
	 * Event Listener to refresh when activity is loaded again
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// The same listener object built in activateEventValueListener is reused. If syncing never
		// started, the reference is null and nothing is attached.
		if (mDatabaseReference != null)
		{
			mDatabaseReference.addValueEventListener(mValueEventListener);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Written as serializable values so the order id and sync key can be read back in
		// onRestoreInstanceState after the activity is recreated.
		savedInstanceState.putSerializable("_id", mLiteID);
		savedInstanceState.putSerializable("fldPushID", pushID);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		mLiteID = (Long) savedInstanceState.getSerializable("_id");
		pushID = (String) savedInstanceState.getSerializable("fldPushID");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_tender);
		ButterKnife.bind(this);

		context = Tender.this;

		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// A zero employeeUserID means no completing employee is written in processOrder. A null
		// fldName leaves the employee out of the toolbar title.
		employeeTenderID = getIntent().getLongExtra("employeeUserID", 0);
		employeeTenderName = getIntent().getStringExtra("fldName");
		pushID = getIntent().getStringExtra("fldPushID");
		parentOrderID = getIntent().getLongExtra("parentOrderID", 0);
		loyaltyPointsRate = preferences.getInt("loyaltyPoints", 0);
		// This local holds the preferred default tender method ("CASH", "CARD", "CHEQUE" or
		// empty). It shadows the cardType field, which holds the card type name; the field is not
		// changed here.
		String cardType = preferences.getString("default_tender_type", "");
		sumUpLoggedIn = preferences.getBoolean("sumupMerchantLoggedIn", false);
		sumUpCurrency = preferences.getString("sumupMerchantCurrency", "");
		multipleDeviceSyncing = preferences.getString("userUID", "");
		// The device id is read with getInt and widened to long. processOrder reads the same
		// preference again for fldCompletedDID.
		did = preferences.getInt("uid", 0);
		ip4 = preferences.getString("ip4", "");
		cashOnTender = preferences.getBoolean("cash_on_tender", false);
		cardOnTender = preferences.getBoolean("card_on_tender", false);
		tenderAutoKitchenPrint = preferences.getString("auto_kitchen_print_ips", "");
		tenderSalesPrint = preferences.getBoolean("tender_sales_print", false);
		tenderSalesDuplicatePrint = preferences.getBoolean("tender_sales_print_duplicate", false);
		tenderKitchenPrintMsg = preferences.getBoolean("tender_kitchen_print", false);
		tenderSound = preferences.getBoolean("tender_sound", true);
		serviceCharge = preferences.getInt("service_charge", 0);
		sumUpTips = preferences.getBoolean("sumup_tips", false);

		this.isTablet = Common.Companion.isTablet(this.context);

		// "_id" becomes the order row id. fldDisplayReference defaults to 0 and is appended to the
		// register name to form titleName, which is reused as the SumUp checkout title and as the
		// receipt reference in the completion dialog.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			mLiteID = extras.getLong("_id");
			displayReference = extras.getLong("fldDisplayReference", 0);
		}

		titleName = preferences.getString("registerName",
				getResources().getString(R.string.options_register)) + " - " + displayReference;

		// Tablets show the order lines in a fragment and use the floating button. Phones are
		// locked to portrait and use the reset and complete buttons.
		if (this.isTablet)
		{
			renderOrder();
			btn_done.setOnClickListener(v -> completeTenderProcess());
		} else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			btn_reset.setOnClickListener(v -> resetPayment());
			btn_complete.setOnClickListener(v -> completeTenderProcess());
		}

		// Every amount view starts as 0.00 so the parses in the methods below succeed before any
		// stored values are loaded.
		txt_remaining.setText(String.format(Locale.getDefault(), "%.2f", 0.0));
		txt_cash.setText(String.format(Locale.getDefault(), "%.2f", 0.0));
		txt_card.setText(String.format(Locale.getDefault(), "%.2f", 0.0));
		txt_cheque.setText(String.format(Locale.getDefault(), "%.2f", 0.0));
		txt_sumup.setText(String.format(Locale.getDefault(), "%.2f", 0.0));
		setToolbar();

		// The helper needs tax rates and the service charge before renderData calls tenderTotals.
		// renderData assigns order, so amountDue can only be read after it.
		orderHelper = new OrderHelper(Tender.this);
		orderHelper.setTaxRates();
		orderHelper.setServiceCharge(serviceCharge);
		renderData();

		amountDue = BigDecimal.valueOf(order.total);
		tips = 0;

		// With a logged-in SumUp merchant, card money goes through the reader: the manual card row
		// is hidden and past reader payments for this order are summed into txt_sumup.
		if (sumUpLoggedIn)
		{
			row_card.setVisibility(View.GONE);
			row_sumup.setVisibility(View.VISIBLE);

			updateExistingSumUpTransactions();
		}
		// Loads the cash, card, cheque, tips and card type already saved on the order row, so
		// re-opening the screen keeps earlier partial payments.
		updateExistingOtherTransactions();

		// Pre-fills the whole order total into the preferred method, saves it to the order row,
		// sets amountDue to zero and greys out the used method. For example, a total of 12.40 with
		// "CASH" shows 12.40 cash and 0.00 remaining. Any other value leaves the amounts as
		// loaded.
		switch (cardType)
		{
			case "CASH":
				txt_cash.setText(String.format("%.2f", order.total));
				txt_cash.setTextColor(getResources().getColor(android.R.color.holo_green_light));
				txt_remaining.setText(String.format("%.2f", 0.0));
				storePaymentMethodAmount(String.format("%.2f", order.total), 1);
				amountDue = new BigDecimal(0);
				enableDisablePaymentMethods();
				break;
			case "CARD":
				// When SumUp is logged in the manual card row is hidden, so a "CARD" default
				// pre-fills nothing and the amount has to be taken on the reader.
				if (!sumUpLoggedIn)
				{
					txt_card.setText(String.format("%.2f", order.total));
					txt_card.setTextColor(getResources().getColor(android.R.color.holo_green_light));
					txt_remaining.setText(String.format("%.2f", 0.0));
					storePaymentMethodAmount(String.format("%.2f", order.total), 2);
					amountDue = new BigDecimal(0);
					enableDisablePaymentMethods();
				}
				break;
			case "CHEQUE":
				txt_cheque.setText(String.format("%.2f", order.total));
				txt_cheque.setTextColor(getResources().getColor(android.R.color.holo_green_light));
				txt_remaining.setText(String.format("%.2f", 0.0));
				storePaymentMethodAmount(String.format("%.2f", order.total), 3);
				amountDue = new BigDecimal(0);
				enableDisablePaymentMethods();
				break;
		}

		// Recomputes remaining and amountDue from the views. After a pre-fill this gives 0.00, and
		// otherwise it gives the order total minus the loaded payments.
		updateUIWithRemaining();

		// A long press on a method icon puts the full remaining amount on that method in one step.
		// Types 1, 2 and 3 mean cash, card and cheque throughout this class.
		img_cash.setOnLongClickListener(view ->
		{
			longTouchPayment(1);
			return true;
		});

		img_card_type.setOnLongClickListener(view ->
		{
			longTouchPayment(2);
			return true;
		});

		img_cheque.setOnLongClickListener(view ->
		{
			longTouchPayment(3);
			return true;
		});

		// Lists this order's SumUp transactions from cTrans. Tapping a row moves the shared cursor
		// to that position before the details are shown, so the cursor's position follows the last
		// tap.
		img_sumup_details.setOnClickListener(v ->
		{
			MaterialDialog orderDialog = new MaterialDialog.Builder(context)
					.title(getResources().getString(R.string.lbl_transactions))
					.customView(R.layout.order_list, false)
					.theme(Theme.DARK)
					.autoDismiss(true)
					.build();

			orderDialog.show();

			ListView simpleList = (ListView) orderDialog.findViewById(android.R.id.list);

			simpleList.setAdapter(new TransactionAdapter(context, R.layout.order_transaction_row,
					cTrans,
					new String[]{},
					new int[]{}));

			simpleList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
				{
					cTrans.moveToPosition(position);
					new SumUp(context).showTransactionDetails(cTrans, mLiteID);
				}
			});
		});

		// The sync listener is attached only when syncing is configured and this order has a sync
		// key. An empty pushID keeps the screen local only.
		if (!multipleDeviceSyncing.isEmpty() && !pushID.isEmpty())
		{
			activateEventValueListener(pushID);
		}

		// Opens the keypad in SumUp-amount mode (1002), pre-filled with the current amount due.
		img_sumup.setOnClickListener(v ->
		{
			showAmountDialog(1002, getResources()
					.getString(R.string.lbl_sumup_amount));
		});

		// For a split bill the user is asked about the kitchen print. Yes keeps the auto-print
		// setting, and No clears tenderAutoKitchenPrint so showTenderCompleteDialog skips the
		// automatic kitchen print.
		if (parentOrderID > 0)
		{
			new MaterialDialog.Builder(Tender.this)
					.iconRes(android.R.drawable.ic_dialog_info)
					.title(getResources().getString(R.string.app_not))
					.content(getResources().getString(R.string.lbl_confirm_kitchen_print))
					.positiveText(getResources().getString(R.string.yes))
					.negativeText(getResources().getString(R.string.no))
					.theme(Theme.DARK)
					.autoDismiss(false)
					.cancelable(false)
					.callback(new MaterialDialog.ButtonCallback()
					{
						@Override
						public void onPositive(MaterialDialog dialog)
						{
							dialog.dismiss();
						}

						@Override
						public void onNegative(MaterialDialog dialog)
						{
							super.onNegative(dialog);
							dialog.dismiss();
							tenderAutoKitchenPrint = "";
						}
					})
					.show();
		}

		// The till sound is loaded up front so showTenderCompleteDialog can start it at once. Any
		// failure here is only logged and leaves the player as it is.
		if (tenderSound)
		{
			try
			{
				mp = MediaPlayer.create(this, R.raw.tillsound);
				mp.prepare();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the Firebase reference and listener once per activity; the null check on
	 * mFirebaseDatabase stops a second call from adding a duplicate. The listener is detached in
	 * onStop and onDestroy and re-attached in onRestart.
	 */
	public void activateEventValueListener(String pushID)
	{
		if (mFirebaseDatabase == null)
		{
			int outletID = preferences.getInt("outletID", 0);

			mFirebaseDatabase = FirebaseDatabase.getInstance();
			// The path is "<userUID>/<outletID>/orders/<pushID>", with outletID read from
			// preferences and 0 when missing.
			mDatabaseReference = mFirebaseDatabase.getReference().child(
					multipleDeviceSyncing + "/" + outletID + "/orders")
					.child(pushID);

			mValueEventListener = new ValueEventListener()
			{
				@Override
				public void onDataChange(DataSnapshot snapshot)
				{
					Log.e(TAG, "ValueEventListener() - onDataChange - " + mDatabaseReference.toString() + ", key: " + snapshot.getKey());

					// Close the tender if another device completed or voided the order, otherwise refresh it
					if (snapshot.exists())
					{
						String messageText = "";

						com.melterio.models.Order order = snapshot.getValue(com.melterio.models.Order.class);

						// Status 1 with a completing device other than this one, or status 2 with
						// a deleting device other than this one, means the order was finished
						// elsewhere. Changes this device made itself fall through to a refresh.
						if (order.getStatus() == 1 &&
								order.getCompletedDID() != did)
						{
							messageText = context.getResources().getString(R.string.msg_order_completed);
						} else if (order.getStatus() == 2 &&
								order.getDeletedDID() != did)
						{
							messageText = context.getResources().getString(R.string.msg_order_voided);
						}

						if (!messageText.isEmpty())
						{
							// The local order and its lines are removed before the dialog appears.
							// Its only button returns RESULT_OK and finishes, because there is
							// nothing left to tender.
							new MultiSync(context, order).deleteOrderAndLines();

							new MaterialDialog.Builder(context)
									.iconRes(android.R.drawable.ic_dialog_info)
									.title(context.getResources().getString(R.string.app_not))
									.content(messageText)
									.positiveText(context.getResources().getString(R.string.ok))
									.theme(Theme.DARK)
									.autoDismiss(false)
									.cancelable(false)
									.callback(new MaterialDialog.ButtonCallback()
									{
										@Override
										public void onPositive(MaterialDialog dialog)
										{
											dialog.dismiss();
											setResult(Activity.RESULT_OK, null);
											finish();
										}
									})
									.show();
						} else
						{
							// For any other change, the snapshot is tagged with its key and
							// written locally, and the screen is then refreshed in order: totals
							// first, then stored amounts, then remaining, which depends on both.
							order.setPushID(snapshot.getKey());
							new MultiSync(Tender.this, order).updateMultiSyncOrder(false);

							renderData();
							updateExistingOtherTransactions();
							updateUIWithRemaining();
						}
					}
				}

				@Override
				public void onCancelled(DatabaseError databaseError)
				{
					// Listening failed, log a message
					Log.w(TAG, "ValueEventListener() - onCancelled", databaseError.toException());
				}
			};
			// A value listener fires once at once with the current data, and then on each change
			// under this order's node.
			mDatabaseReference.addValueEventListener(mValueEventListener);
		}
	}

	/**
	 * Method to display the toolbar at the top of the screen
	 */
	private void setToolbar()
	{
		// When an employee name was passed, it is appended as "By <name>" after the register and
		// reference.
		toolbar.setTitle(getResources().getString(R.string.tender));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (employeeTenderName != null)
			{
				actionBar.setTitle(getResources().getString(R.string.lbl_tender) + " (" + titleName + ") By " + employeeTenderName);
			} else
			{
				actionBar.setTitle(getResources().getString(R.string.lbl_tender) + " (" + titleName + ")");
			}

			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Sums only rows whose fldStatus equals "SUCCESSFUL", ignoring case, into txt_sumup. For
	 * example, successful rows of 10.00 and 5.50 plus one failed row show 15.50. txt_sumup is left
	 * unchanged when the order has no rows.
	 */
	private void updateExistingSumUpTransactions()
	{
		String whereClause = "fldOrderID=" + mLiteID;
		// The previous cursor is closed before requerying, because the field is reassigned here
		// and after each checkout.
		if (cTrans != null)
		{
			cTrans.close();
		}
		cTrans = getContentResolver().query(PosandroBase.SumUp.CONTENT_URI,
				null,
				whereClause,
				null,
				"_id DESC");

		if (cTrans != null && cTrans.getCount() > 0)
		{
			img_sumup_details.setVisibility(View.VISIBLE);
		}

		BigDecimal amount = new BigDecimal(0);
		double totalSumUp;
		if (cTrans.moveToFirst())
		{
			while (!cTrans.isAfterLast())
			{
				String status = cTrans.getString(cTrans.getColumnIndexOrThrow(
						"fldStatus"));

				if (status.equalsIgnoreCase("SUCCESSFUL"))
				{
					String totalAmount = cTrans.getString(cTrans.getColumnIndexOrThrow(
							"fldAmount"));
					// Amounts are read as strings into BigDecimal, so the running total adds
					// exactly without double rounding.
					amount = amount.add(new BigDecimal(totalAmount));
				}

				cTrans.moveToNext();
			}

			totalSumUp = amount.doubleValue();

			txt_sumup.setText(String.format("%.2f", totalSumUp));
			txt_sumup.setTextColor(getResources().getColor(android.R.color.holo_green_light));
		}
	}

	/**
	 * Long Key Press Event to assign the full amount to the relevant payment method
	 *
	 * @param paymentType - Type of payment to which the full amount to be assigned
	 */
	private void longTouchPayment(int paymentType)
	{
		double topay = 0;
		try
		{
			// The remaining text is the source of truth here. If it cannot be parsed, topay stays
			// 0 and nothing is filled in.
			topay = Shared.nf.parse(txt_remaining.getText().toString()).doubleValue();
		} catch (ParseException e)
		{
			e.printStackTrace();
		}

		// Only a positive remaining is copied into the chosen method, with remaining then shown as
		// 0.00. Example: remaining 7.25 with a long press on cheque shows 7.25 cheque.
		if (topay > 0)
		{
			switch (paymentType)
			{
				case 1:
					txt_cash.setTextColor(getResources().getColor(android.R.color.holo_green_light));
					txt_cash.setText(String.format("%.2f", topay));
					break;
				case 2:
					txt_card.setTextColor(getResources().getColor(android.R.color.holo_green_light));
					txt_card.setText(String.format("%.2f", topay));
					break;
				case 3:
					txt_cheque.setTextColor(getResources().getColor(android.R.color.holo_green_light));
					txt_cheque.setText(String.format("%.2f", topay));
					break;
			}

			enableDisablePaymentMethods();
			txt_remaining.setText(String.format("%.2f", 0.0));
		}

		// Runs even when nothing was due, in which case it stores 0.00 for that method. amountDue
		// is zeroed in both cases.
		storePaymentMethodAmount(String.format("%.2f", topay), paymentType);
		amountDue = new BigDecimal(0);
	}

	/**
	 * Method to determine whether a payment mode should be enabled/disabled
	 */
	private void enableDisablePaymentMethods()
	{
		BigDecimal cashAmount = new BigDecimal(0.0);
		BigDecimal cardAmount = new BigDecimal(0.0);
		BigDecimal chequeAmount = new BigDecimal(0.0);

		try
		{
			// If one parse fails, that amount and every later one in this block stay at zero.
			cashAmount = BigDecimal.valueOf(Shared.nf.parse(txt_cash.getText().toString()).doubleValue());
			cardAmount = BigDecimal.valueOf(Shared.nf.parse(txt_card.getText().toString()).doubleValue());
			chequeAmount = BigDecimal.valueOf(Shared.nf.parse(txt_cheque.getText().toString()).doubleValue());
		} catch (ParseException e)
		{
			e.printStackTrace();
		}

		// A method that already holds an amount is disabled and dimmed to 30% opacity, so each of
		// cash, card and cheque can take one entry until reset brings it back to zero.
		float cAlpha = cashAmount.doubleValue() == 0 ? 1.0f : 0.3f;
		img_cash.setEnabled(cashAmount.doubleValue() == 0);
		img_cash.setAlpha(cAlpha);

		float cardAlpha = cardAmount.doubleValue() == 0 ? 1.0f : 0.3f;
		img_card_type.setEnabled(cardAmount.doubleValue() == 0);
		img_card_type.setAlpha(cardAlpha);

		float cheqAlpha = chequeAmount.doubleValue() == 0 ? 1.0f : 0.3f;
		img_cheque.setEnabled(chequeAmount.doubleValue() == 0);
		img_cheque.setAlpha(cheqAlpha);
	}

	/**
	 * Method to display the order to be tendered
	 */
	private void renderOrder()
	{

		final FragmentManager fragmentManager = getFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		final OrderFragment fragment = OrderFragment.newInstance();
		fragmentTransaction.replace(R.id.frm_order, fragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
		fragmentTransaction.commit();
	}

	@OnClick({R.id.img_cash, R.id.img_card_type, R.id.img_cheque})
	public void paymentOnClick(View view)
	{
		Bundle bundle = new Bundle();
		// The dialog is given the current amountDue. AmountDialog uses it to cap cheques and to
		// work out card tips.
		bundle.putDouble("topay", this.amountDue.doubleValue());

		switch (view.getId())
		{
			case R.id.img_cash:
				bundle.putInt("payment_type", 1);
				break;
			case R.id.img_card_type:
				bundle.putInt("payment_type", 2);
				bundle.putBoolean("isCard", true);
				break;
			case R.id.img_cheque:
				bundle.putInt("payment_type", 3);
				break;
			default:
				break;
		}

		// Made non-cancelable so the dialog can only close through its own save, quick-amount or
		// cancel buttons.
		final AmountDialog amountDialog = AmountDialog.newInstance(bundle);
		amountDialog.show(getFragmentManager(), "dialogAmount");
		amountDialog.setCancelable(false);
	}

	/**
	 * Method to display the tip dialog popup when Tip Options is enabled in SumUp_Tips section in Settings
	 */
	private void showSumUpTipDialog()
	{
		MaterialDialog.Builder sumupTipDialogBuilder;
		// The Cancel button discards both the chosen tip and the keypad value, so the next tip
		// dialog starts from zero.
		sumupTipDialogBuilder = new MaterialDialog.Builder(this)
				.customView(R.layout.sumup_tip, false)
				.theme(Theme.DARK)
				.autoDismiss(false)
				.cancelable(false)
				.neutralText(getResources().getString(R.string.cancel))
				.callback(new MaterialDialog.ButtonCallback()
				{
					@Override
					public void onNeutral(MaterialDialog dialog)
					{
						super.onNeutral(dialog);
						tipAmount = new BigDecimal(0);
						enteredAmount = new BigDecimal(0);
						dialog.dismiss();
					}
				});

		sumupTipDialog = sumupTipDialogBuilder.build();
		// The total and amount due both start as the SumUp amount. Total later becomes amount plus
		// tip once a tip is entered through the keypad.
		TextView txt_total = (TextView) sumupTipDialog.findViewById(R.id.txt_total);
		txt_total.setText(String.format(Locale.getDefault(), "%.2f", sumupAmount));
		TextView txt_amount_due = (TextView) sumupTipDialog.findViewById(R.id.txt_amount_due);
		txt_amount_due.setText(String.format(Locale.getDefault(), "%.2f", sumupAmount));
		Button btn_yes_tip = (Button) sumupTipDialog.findViewById(R.id.btn_yes_tip);
		Button btn_no_tip = (Button) sumupTipDialog.findViewById(R.id.btn_no_tip);
		TextView txt_tip = (TextView) sumupTipDialog.findViewById(R.id.txt_tip);
		TextView txt_tip_instruction = (TextView) sumupTipDialog.findViewById(R.id.txt_tip_instruction);
		// Two-step confirm: the first press with no tip opens the tip keypad (1001). Once a tip is
		// set, the next press charges amount and tip and clears both fields.
		btn_yes_tip.setOnClickListener(v ->
		{
			if (tipAmount.doubleValue() > 0)
			{
				startSumUpPayment(sumupAmount.setScale(2, RoundingMode.HALF_UP), tipAmount);
				tipAmount = new BigDecimal(0);
				enteredAmount = new BigDecimal(0);
				sumupTipDialog.dismiss();
			} else
			{
				showAmountDialog(1001, getResources().getString(R.string.lbl_enter_tip));
			}
		});

		// With a tip set, No removes it and restores the original total and instruction. With no
		// tip, it charges just the amount, where tipAmount is zero.
		btn_no_tip.setOnClickListener(v ->
		{
			if (tipAmount.doubleValue() > 0)
			{
				tipAmount = new BigDecimal(0);
				txt_total.setText(String.format(Locale.getDefault(), "%.2f",
						sumupAmount));
				txt_tip.setText(String.format(Locale.getDefault(), "%.2f", 0.0));
				txt_tip_instruction.setText(getResources().getString(R.string.lbl_leave_tip));
			} else
			{
				startSumUpPayment(sumupAmount.setScale(2, RoundingMode.HALF_UP), tipAmount);
				sumupTipDialog.dismiss();
			}
		});

		sumupTipDialog.show();
	}

	/**
	 * Keypad dialog for the SumUp amount (1002) or the SumUp tip (1001)
	 */
	private void showAmountDialog(int amountType, String title)
	{
		MaterialDialog.Builder amountDialogBuilder = new MaterialDialog.Builder(this)
				.title(title)
				.customView(R.layout.amount, false)
				.theme(Theme.DARK)
				.autoDismiss(false)
				.cancelable(false)
				.positiveText(getResources().getString(R.string.ok))
				.negativeText(getResources().getString(R.string.cancel))
				.callback(new MaterialDialog.ButtonCallback()
				{
					@Override
					public void onPositive(MaterialDialog dialog)
					{
						super.onPositive(dialog);

						switch (amountType)
						{
							// Copies the keypad's text and value into the tip dialog and shows
							// amount plus tip as the total. Example: 25.00 with a 2.50 tip shows
							// 27.50. The value is then moved into tipAmount so the tip dialog's
							// Yes button can charge it.
							case 1001:
								TextView txt_tip = (TextView) sumupTipDialog.findViewById(R.id.txt_tip);
								txt_tip.setText(strAmount);
								TextView txt_total = (TextView) sumupTipDialog.findViewById(R.id.txt_total);
								txt_total.setText(String.format(Locale.getDefault(), "%.2f",
										sumupAmount.add(enteredAmount)));
								if (enteredAmount.doubleValue() > 0)
								{
									TextView txt_tip_instruction = (TextView) sumupTipDialog.findViewById(R.id.txt_tip_instruction);
									txt_tip_instruction.setText(getResources().getString(R.string.lbl_please_confirm));
								}
								tipAmount = enteredAmount;
								enteredAmount = new BigDecimal(0);
								strAmount = "0.00";
								dialog.dismiss();
								break;
							// A zero entry is refused. An entry above sumupAmount, which was set
							// to amountDue when the keypad opened, is refused with a message.
							// Otherwise the entry becomes the amount to charge.
							case 1002:
								if (enteredAmount.doubleValue() == 0)
								{
									Toast.makeText(context, getResources().getString(R.string.lbl_enter_amount), Toast.LENGTH_SHORT).show();
								} else if (enteredAmount.doubleValue() > sumupAmount.doubleValue())
								{
									BigDecimal remaining = enteredAmount.subtract(amountDue);
									Toast.makeText(context, String.format(getResources().getString(R.string.lbl_exceeded_amount), remaining.setScale(2, RoundingMode.HALF_UP)), Toast.LENGTH_SHORT).show();
								} else
								{
									sumupAmount = enteredAmount;

									// With the SumUp tips preference on, the tip dialog comes
									// between the amount and the checkout. Without it, the reader
									// is charged at once with the current tipAmount.
									if (sumUpTips)
									{
										showSumUpTipDialog();
									} else
									{
										startSumUpPayment(sumupAmount.setScale(2, RoundingMode.HALF_UP), tipAmount);
									}
									enteredAmount = new BigDecimal(0);
									strAmount = "0.00";
									dialog.dismiss();
								}

								break;
						}
					}

					@Override
					public void onNegative(MaterialDialog dialog)
					{
						super.onNegative(dialog);
						dialog.dismiss();
					}
				});

		this.amountDialog = amountDialogBuilder.build();

		// The keypad layout is shared by both modes. The percentage keys are shown only for tips.
		Button btn1 = (Button) this.amountDialog.findViewById(R.id.btn1);
		Button btn2 = (Button) this.amountDialog.findViewById(R.id.btn2);
		Button btn3 = (Button) this.amountDialog.findViewById(R.id.btn3);
		Button btn4 = (Button) this.amountDialog.findViewById(R.id.btn4);
		Button btn5 = (Button) this.amountDialog.findViewById(R.id.btn5);
		Button btn6 = (Button) this.amountDialog.findViewById(R.id.btn6);
		Button btn7 = (Button) this.amountDialog.findViewById(R.id.btn7);
		Button btn8 = (Button) this.amountDialog.findViewById(R.id.btn8);
		Button btn9 = (Button) this.amountDialog.findViewById(R.id.btn9);
		Button btn0 = (Button) this.amountDialog.findViewById(R.id.btn0);
		Button btn00 = (Button) this.amountDialog.findViewById(R.id.btn00);
		Button btn_reset = (Button) this.amountDialog.findViewById(R.id.btn_reset);
		EditText txt_amount = (EditText) this.amountDialog.findViewById(R.id.txt_amount);
		Button btn_10 = (Button) this.amountDialog.findViewById(R.id.btn_10);
		Button btn_15 = (Button) this.amountDialog.findViewById(R.id.btn_15);
		Button btn_20 = (Button) this.amountDialog.findViewById(R.id.btn_20);
		Button btn_other = (Button) this.amountDialog.findViewById(R.id.btn_other);
		Group grp_percentages = (Group) this.amountDialog.findViewById(R.id.grp_quick_percentage_keys);
		Flow flow = (Flow) this.amountDialog.findViewById(R.id.flow);

		switch (amountType)
		{
			// Tip mode starts at 0.00 and shows the 10, 15, 20 and other percentage keys, with the
			// flow wrapped at four per row.
			case 1001:
				grp_percentages.setVisibility(View.VISIBLE);
				flow.setMaxElementsWrap(4);
				txt_amount.setText(String.format(Locale.UK, "%.2f", 0.0));
				strAmount = "0.00";
				break;
			case 1002:
				// SumUp mode pre-fills the amount due and sets both enteredAmount and sumupAmount
				// to it. Accepting without typing therefore charges the full balance, and a typed
				// amount can only be lower or equal.
				txt_amount.setText(String.format(Locale.UK, "%.2f", amountDue));
				enteredAmount = sumupAmount = amountDue;
				strAmount = txt_amount.getText().toString();
				// Lets the SumUp library prepare for a checkout while the amount is still being
				// entered.
				SumUpAPI.prepareForCheckout();
				break;
			default:
				txt_amount.setText(String.format(Locale.UK, "%.2f", 0.0));
				strAmount = "0.00";
				break;
		}

		this.amountDialog.show();

		btn1.setOnClickListener(view -> setTipAmount(txt_amount, "1"));
		btn2.setOnClickListener(view -> setTipAmount(txt_amount, "2"));
		btn3.setOnClickListener(view -> setTipAmount(txt_amount, "3"));
		btn4.setOnClickListener(view -> setTipAmount(txt_amount, "4"));
		btn5.setOnClickListener(view -> setTipAmount(txt_amount, "5"));
		btn6.setOnClickListener(view -> setTipAmount(txt_amount, "6"));
		btn7.setOnClickListener(view -> setTipAmount(txt_amount, "7"));
		btn8.setOnClickListener(view -> setTipAmount(txt_amount, "8"));
		btn9.setOnClickListener(view -> setTipAmount(txt_amount, "9"));
		btn0.setOnClickListener(view -> setTipAmount(txt_amount, "0"));
		btn00.setOnClickListener(view -> setTipAmount(txt_amount, "00"));

		// Percentage keys work out the tip from sumupAmount. Example: 20% of 30.00 gives 6.00.
		btn_10.setOnClickListener(view -> workoutTipValueByPercentage(10));
		btn_15.setOnClickListener(view -> workoutTipValueByPercentage(15));
		btn_20.setOnClickListener(view -> workoutTipValueByPercentage(20));

		// Opens a shared percentage dialog with the key "SUMUP_TIP_PERCENTAGE".
		btn_other.setOnClickListener(view -> Shared.showPercentageDialog(context, "SUMUP_TIP_PERCENTAGE", 0));

		txt_amount.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// The watcher detaches itself before calling setText and re-attaches afterwards.
				// Without this, its own setText would call onTextChanged again without end.
				txt_amount.removeTextChangedListener(this);

				// Strips "$", "," and "." from strAmount and reads the digits as a count of pence.
				// Example: "0.00" plus key 5 is "0.005", giving 5 and then 0.05; adding key 2
				// gives "0.052", then 52 and 0.52.
				double input = Double.parseDouble(strAmount.replaceAll("[$,.]", ""));
				DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.UK);
				// Formats with UK symbols so the decimal point is always "." and new BigDecimal
				// can parse strAmount.
				DecimalFormat df = new DecimalFormat("####0.00", symbols);
				String inputAmount = df.format((input / 100));
				strAmount = inputAmount;
				enteredAmount = new BigDecimal(strAmount);
				txt_amount.setText(String.format(Locale.UK, "%.2f", Double.valueOf(inputAmount)));
				txt_amount.setSelection(inputAmount.length());
				txt_amount.addTextChangedListener(this);
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		// Clears the keypad. The amount set by setText is then passed through the watcher again
		// from strAmount "0.00".
		btn_reset.setOnClickListener(view ->
		{
			enteredAmount = new BigDecimal(0);
			strAmount = "0.00";
			txt_amount.setText(String.format(Locale.getDefault(), "%.2f", 0.0));
		});
	}

	/**
	 * Method to assign the entered values on the keys pressed to EditText field
	 *
	 * @param txt_amount - EditText field where the amount is displayed
	 * @param amt        - Value to be stored in EditText field
	 */
	private void setTipAmount(EditText txt_amount, String amt)
	{
		// Appends to both the raw string and the field. The field change fires the watcher, which
		// rebuilds the shown value from strAmount, so the field length limit of 10 caps how many
		// digits can be typed.
		if (txt_amount.length() < 10)
		{
			strAmount = strAmount + amt;
			txt_amount.setText(txt_amount.getText().toString() + amt);
		}
	}

	/**
	 * Method to set the value in the textbox entered on the number keypad or percentage buttons
	 *
	 * @param percentage - Entered percentage or percentage button that was clicked
	 */
	public void workoutTipValueByPercentage(double percentage)
	{
		EditText txt_amount = (EditText) this.amountDialog.findViewById(R.id.txt_amount);
		// Works out percentage of sumupAmount. Setting the text runs the keypad watcher, which
		// strips the separators and divides by 100. For example "4.50" becomes 450 and then 4.50
		// again, with enteredAmount following.
		double percentageAmount = (percentage / 100) * sumupAmount.doubleValue();
		strAmount = String.format(Locale.getDefault(), "%.2f", percentageAmount);
		txt_amount.setText(strAmount);
	}

	private void startSumUpPayment(BigDecimal amt, BigDecimal tipAmount)
	{
		// Without a configured currency the checkout is not started and a message is shown
		// instead.
		if (sumUpCurrency.isEmpty())
		{
			Shared.MsgDialog(this,
					getResources().getString(R.string.lbl_sumup_currency_not_set),
					getResources().getString(R.string.lbl_sumup));
			return;
		}

		// The currency string must match a SumUpPayment.Currency constant name, because
		// Enum.valueOf throws IllegalArgumentException for any other text. Each attempt gets a new
		// random foreign transaction id, and the result comes back to onActivityResult under
		// request code 100.
		SumUpAPI.checkout(
				this,
				SumUpPayment.builder()
						.total(amt)
						.currency(SumUpPayment.Currency.valueOf(sumUpCurrency))
						.title(titleName)
						.tip(tipAmount)
						.foreignTransactionId(UUID.randomUUID().toString())
						.build(),
				100); // request code for result
	}

	// called after the checkout process
	@Override
	protected void onActivityResult(int requestcode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestcode, resultCode, intent);
		// Only SumUp checkout results (request 100) that carry an intent are handled. Any other
		// result is passed to the superclass only.
		if (requestcode == 100 && intent != null)
		{
			Bundle extra = intent.getExtras();
			int resultCodeSumUp = extra.getInt("smp-result-code");

			TransactionInfo info = extra.getParcelable("tx-info");
			String txCode = extra.getString("smp-tx-code");
			String message = extra.getString("smp-message");

			// Result codes 1 or 2 with a transaction code and transaction info are recorded
			// against this order. Any other outcome only shows the library's message as a toast.
			if ((resultCodeSumUp == 1 || resultCodeSumUp == 2)
					&& txCode != null && info != null)
			{
				Uri uri = new SumUp(context).recordTransactionToDB(info, mLiteID);

				if (uri != null)
				{
					if (img_sumup.getVisibility() == View.GONE)
					{
						img_sumup_details.setVisibility(View.VISIBLE);
					}
				}

				// After recording, the SumUp total is summed again from the database and remaining
				// is recomputed, so a reader payment reduces amountDue like any other method.
				updateExistingSumUpTransactions();
				updateUIWithRemaining();

				// A tip already on the order is stored again through updateTips, which also sets
				// manualTips to false.
				if (tips > 0)
				{
					updateTips(tips, false);
				}
			} else
			{
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void resetPayment()
	{
		new MaterialDialog.Builder(context)
				.iconRes(android.R.drawable.ic_dialog_info)
				.title(getResources().getString(R.string.app_not))
				.content(getResources().getString(R.string.msg_reset_amounts))
				.positiveText(getResources().getString(R.string.yes))
				.negativeText(getResources().getString(R.string.no))
				.theme(Theme.DARK)
				.callback(new MaterialDialog.ButtonCallback()
				{
					@Override
					public void onPositive(MaterialDialog dialog)
					{
						// Clears cash, card and cheque in the views and on the order row, and
						// clears the card type and tips. txt_sumup is not touched, so reader
						// payments already recorded still count toward the remaining amount.
						txt_cash.setText(String.format("%.2f", 0.0));
						txt_card.setText(String.format("%.2f", 0.0));
						txt_cheque.setText(String.format("%.2f", 0.0));
						txt_cash.setTextColor(getResources().getColor(android.R.color.darker_gray));
						txt_card.setTextColor(getResources().getColor(android.R.color.darker_gray));
						txt_cheque.setTextColor(getResources().getColor(android.R.color.darker_gray));
						enableDisablePaymentMethods();
						img_card_type.setImageResource(R.drawable.blank_card);
						cardType = "";
						tips = 0.0;
						storeTipsAmount(0.0);
						row_tips.setVisibility(View.GONE);
						txt_tips.setText(String.format("%.2f", 0.0));
						// amountDue is reset to the full total before updateUIWithRemaining, which
						// then lowers it by any SumUp amount still shown.
						amountDue = BigDecimal.valueOf(order.total);
						updateUIWithRemaining();
						// Passing type 0 reaches the default branch of storePaymentMethodAmount,
						// which zeroes all three amount columns in one update.
						storePaymentMethodAmount(null, 0);
					}

					@Override
					public void onNegative(MaterialDialog dialog)
					{
						super.onNegative(dialog);
					}
				})
				.show();
	}

	/* Options Menu - default */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Reset appears in the menu only on tablets, because phones have their own reset button.
		if (this.isTablet)
		{
			menu.add(0, 1, 1, R.string.reset)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		menu.add(0, 2, 2, R.string.print)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		menu.add(0, 3, 3, R.string.lbl_tips)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		menu.add(0, 4, 4, R.string.help)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Item 2 prints the sales receipt with the parent order id. Item 3 opens a shared amount
		// dialog (mode 2, starting at 0.0) for tips. Item 4 shows the help text.
		switch (item.getItemId())
		{
			case 1:
				resetPayment();
				break;
			case 2:
				salesPrintTask = new SalesPrint(this, mLiteID, null, parentOrderID).execute();
				break;
			case 3:
				DialogFragment newFragmentAmount = Shared.AmountDialog.newInstance(2, 0.0);
				newFragmentAmount.show(getFragmentManager(), "dialogGetAmount");
				newFragmentAmount.setCancelable(false);
				break;
			case 4:
				Shared.MsgDialog(context, getResources().getString(R.string.msg_tender_help),
						getResources().getString(R.string.app_not));
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Method to validate the entered payments and complete the tender
	 */
	private void completeTenderProcess()
	{
		// This local receives the payment-mix label such as "CASH|CARD". The field this.cardType,
		// passed separately to processOrder, is the card type name.
		String cardType = null;

		ArrayList<String> errorList = new ArrayList<>();
		StringBuilder messageText = new StringBuilder();
		BigDecimal cashAmount = new BigDecimal(0.0);
		BigDecimal cardAmount = new BigDecimal(0.0);
		BigDecimal chequeAmount = new BigDecimal(0.0);
		BigDecimal sumupAmount = new BigDecimal(0.0);
		BigDecimal tipsAmount = new BigDecimal(0.0);
		boolean errorFound;

		try
		{
			cashAmount = BigDecimal.valueOf(Shared.nf.parse(txt_cash.getText().toString()).doubleValue());
			cardAmount = BigDecimal.valueOf(Shared.nf.parse(txt_card.getText().toString()).doubleValue());
			sumupAmount = BigDecimal.valueOf(Shared.nf.parse(txt_sumup.getText().toString()).doubleValue());
			chequeAmount = BigDecimal.valueOf(Shared.nf.parse(txt_cheque.getText().toString()).doubleValue());
			tipsAmount = BigDecimal.valueOf(Shared.nf.parse(txt_tips.getText().toString()).doubleValue());
		} catch (ParseException e)
		{
			e.printStackTrace();
		}

		BigDecimal orderTotal = BigDecimal.valueOf(order.total);
		// Non-cash methods are totalled apart from cash because only cash can give change. FLOOR
		// rounding truncates to whole pence.
		BigDecimal totalTendered = cardAmount.add(chequeAmount).add(sumupAmount).setScale(2, RoundingMode.FLOOR);
		BigDecimal totalAmount = cashAmount.add(totalTendered).setScale(2, RoundingMode.FLOOR);

		// The tender is refused while cash plus other methods is below the order total. Example: a
		// total of 20.00 with 15.00 card and 4.99 cash shows the shortfall message and saves
		// nothing.
		errorFound = totalAmount.doubleValue() < orderTotal.doubleValue();
		if (errorFound)
			errorList.add(getResources().getString(R.string.tender_amount_less));

		if (errorFound)
		{
			String separator = "";
			for (String error : errorList)
			{
				messageText.append(separator).append(error);
				separator = "\n";
			}

			Toast.makeText(this, messageText.toString(), Toast.LENGTH_SHORT).show();
		} else
		{
			// The part of the total that non-cash methods leave for cash to cover.
			BigDecimal remaining = orderTotal.subtract(totalTendered).setScale(2, RoundingMode.FLOOR);

			BigDecimal change = new BigDecimal(0);
			if (remaining.doubleValue() > 0)
			{
				// Cash beyond that part is the change. Example: total 20.00, card 15.00, cash
				// 10.00 gives remaining 5.00 and change 5.00.
				BigDecimal cashBalance = cashAmount.subtract(remaining).setScale(2, RoundingMode.FLOOR);
				// When a card tip came from the AmountDialog path (manualTips false), the tip is
				// taken off the change. Example: total 30.00, card 21.50 including a 1.50 tip,
				// cash 10.00 gives remaining 8.50, balance 1.50, and change 0.00.
				if (cardAmount.doubleValue() > 0 && !manualTips)
				{
					cashBalance = cashBalance.subtract(tipsAmount).setScale(2, RoundingMode.FLOOR);
				}

				// When non-cash methods cover the whole total, every bit of cash is change.
				change = cashBalance;
			} else if (remaining.doubleValue() <= 0)
			{
				change = cashAmount;
			}

			// The cash actually kept toward the order, which is cash minus change. In the 20.00
			// example it is 5.00, and that value replaces the stored fldCash.
			BigDecimal changeAmount = cashAmount.subtract(change).setScale(2, RoundingMode.FLOOR);

			String cashAmt = changeAmount.toString();
			storePaymentMethodAmount(cashAmt, 1);

			// The label depends only on which methods are non-zero, with card and SumUp treated as
			// one "CARD" method. If all kept amounts are zero, no branch matches and the label
			// stays null.
			if (changeAmount.doubleValue() > 0 && cardAmount.doubleValue() == 0 && sumupAmount.doubleValue() == 0 && chequeAmount.doubleValue() == 0)
			{
				cardType = "CASH";
			} else if (changeAmount.doubleValue() == 0 && (cardAmount.doubleValue() > 0 || sumupAmount.doubleValue() > 0) && chequeAmount.doubleValue() == 0)
			{
				cardType = "CARD";
			} else if (changeAmount.doubleValue() == 0 && cardAmount.doubleValue() == 0 && sumupAmount.doubleValue() == 0 && chequeAmount.doubleValue() > 0)
			{
				cardType = "CHEQUE";
			} else if (changeAmount.doubleValue() > 0 && (cardAmount.doubleValue() > 0 || sumupAmount.doubleValue() > 0) && chequeAmount.doubleValue() == 0)
			{
				cardType = "CASH|CARD";
			} else if (changeAmount.doubleValue() > 0 && cardAmount.doubleValue() == 0 && sumupAmount.doubleValue() == 0 && chequeAmount.doubleValue() > 0)
			{
				cardType = "CASH|CHEQUE";
			} else if (changeAmount.doubleValue() == 0 && (cardAmount.doubleValue() > 0 || sumupAmount.doubleValue() > 0) && chequeAmount.doubleValue() > 0)
			{
				cardType = "CARD|CHEQUE";
			} else if (changeAmount.doubleValue() > 0 && (cardAmount.doubleValue() > 0 || sumupAmount.doubleValue() > 0) && chequeAmount.doubleValue() > 0)
			{
				cardType = "CASH|CARD|CHEQUE";
			}

			boolean tenderProceed = true;
			// With syncing set up, completion needs a network connection. Offline, a message is
			// shown and nothing is written.
			if (!multipleDeviceSyncing.isEmpty() && !Shared.isOnline(this))
			{
				Shared.MsgDialog(this, getResources().getString(
						R.string.lbl_cannot_perform_action),
						getResources().getString(R.string.app_not));
				tenderProceed = false;
			}

			if (tenderProceed)
			{
				MultiSync multiSyncIDs = new MultiSync(this);

				// For a split bill, lines billed to this order are moved from the parent to this
				// order, the parent's totals are recalculated, and the parent is synced with
				// operation code 11.
				if (parentOrderID > 0)
				{
					String whereClause = "fldOrderID=" + parentOrderID + " AND " +
							"fldBillID=" + mLiteID;

					ContentValues conInvoice = new ContentValues();
					conInvoice.put("fldOrderID", mLiteID);
					getContentResolver().update(PosandroBase.Line.CONTENT_URI, conInvoice, whereClause, null);

					orderHelper.updateTotals(parentOrderID, 0L);

					multiSyncIDs.syncOperation(parentOrderID, 11);
				}

				// totalAmount is the full amount handed over including change, stored as
				// fldTendered. sumupAmount is stored as fldCard only when positive.
				int ret = processOrder(cardType, totalAmount.doubleValue(), this.cardType, sumupAmount);
				// A split bill is marked status 1 directly in the local table. Other orders go
				// through a sync operation with code 9.
				if (parentOrderID > 0)
				{
					ContentValues conInvoice = new ContentValues();
					conInvoice.put("fldStatus", 1);
					Uri updUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
					getContentResolver().update(updUri, conInvoice, null, null);
				} else
				{
					multiSyncIDs.syncOperation(mLiteID, 9);
				}

				// The completion dialog and drawer opening run only when the order row was
				// updated. Cash kept opens the drawer when cash_on_tender is set; otherwise a card
				// amount opens it when card_on_tender is set.
				if (ret > 0)
				{
					showTenderCompleteDialog(totalAmount.doubleValue(), change.doubleValue(), orderTotal.doubleValue());

					if (cashOnTender && changeAmount.doubleValue() > 0)
					{
						new OpenCashDrawer(this.ip4, this, null).execute();
					} else if (cardOnTender && cardAmount.doubleValue() > 0)
					{
						new OpenCashDrawer(this.ip4, this, null).execute();
					}
				}
			}
		}
	}

	@Override
	public void salesPrintUpdate(String output)
	{
		// A non-empty output is an error message from the printer task. An empty output counts as
		// success.
		if (!output.isEmpty())
		{
			Shared.MsgDialog(this, output, getResources().getString(R.string.lbl_sales));
		} else
		{
			Toast.makeText(this, getResources().getString(R.string.print_success), Toast.LENGTH_SHORT).show();

			// After a successful post-tender print with the duplicate preference on, one more copy
			// is printed. Clearing the flag stops that copy from triggering a third.
			if (tenderSalesDuplicatePrint && duplicatePrint)
			{
				new SalesPrint(this, mLiteID, null, 0L).execute();
				duplicatePrint = false;
			}
		}
	}

	@Override
	public void drawerUpdate(String msg, Bundle data)
	{
	}

	@Override
	public void kitchenUpdate(String output)
	{
		// When the kitchen print was the automatic one started at completion, the sales receipt
		// follows it. This sets duplicatePrint so the duplicate rule can apply after that receipt.
		if (kitchenAutoPrint && tenderSalesPrint)
		{
			salesPrintTask = new SalesPrint(this, mLiteID, null, 0L).execute();
			duplicatePrint = true;
			kitchenAutoPrint = false;
		}

		if (!output.isEmpty())
		{
			Toast toast = Toast.makeText(this, output, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Dialog to be displayed when order was successfully tendered
	 *
	 * @param paid   - Amount tendered
	 * @param change - Change amount
	 * @param total  - Order total
	 */
	private void showTenderCompleteDialog(double paid, double change, double total)
	{
		// The sound is played only if the player was created in onCreate, which happens only when
		// the sound preference is on.
		if (mp != null)
		{
			if (tenderSound)
			{
				mp.start();
			}
		}

		MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(getResources().getString(R.string.lbl_tender_complete))
				.customView(R.layout.order_tendercomp, false)
				.theme(Theme.DARK)
				.positiveText(R.string.lbl_new)
				.negativeText(R.string.lbl_done)
				.neutralText(R.string.print)
				.autoDismiss(false)
				.cancelable(false)
				.callback(new MaterialDialog.ButtonCallback()
				{
					// New returns RESULT_OK with "new_order" set to 1. Done returns RESULT_OK with
					// no data. Both finish this screen.
					@Override
					public void onPositive(MaterialDialog dialog)
					{
						Intent resultIntent = new Intent();
						resultIntent.putExtra("new_order", 1);

						setResult(Activity.RESULT_OK, resultIntent);
						dialog.dismiss();
						finish();
					}

					@Override
					public void onNegative(MaterialDialog dialog)
					{
						super.onNegative(dialog);
						setResult(Activity.RESULT_OK, null);
						dialog.dismiss();
						finish();
					}

					// Print asks for kitchen (0) or sales (1). Picking kitchen hides the
					// unprinted-items notice before the kitchen dialog opens.
					@Override
					public void onNeutral(MaterialDialog dialog)
					{
						super.onNeutral(dialog);
						new MaterialDialog.Builder(context)
								.title(R.string.lbl_please_select)
								.items(R.array.array_print_type)
								.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice()
								{
									@Override
									public boolean onSelection(MaterialDialog selectDialog, View itemView, int which, CharSequence text)
									{
										switch (which)
										{
											case 0:
												dialog.getView().findViewById(R.id.ln_unprinted_notification)
														.setVisibility(View.GONE);
												new KitchenHelper(context).showKitchenPrintDialog(mLiteID, true);
												break;
											case 1:
												salesPrintTask = new SalesPrint(context, mLiteID, null, 0L).execute();
												break;
										}
										return true;
									}
								})
								.show();
					}
				})
				.build();

		dialog.show();

		// SQLite's strftime formats the stored fldUpdatedDate, which processOrder has just set, as
		// day/month/year hour:minute for the completion time shown.
		String[] finalTimeProjections =
				{
						"strftime('%d/%m/%Y %H:%M',fldUpdatedDate) AS CompletedDate"
				};

		Uri updateUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
		Cursor completedDate = getContentResolver().query(updateUri, finalTimeProjections, null, null, null);

		if (completedDate != null)
		{
			if (completedDate.moveToFirst())
			{
				TextView txt_completed_date = dialog.getView().findViewById(R.id.txt_completed_date);
				txt_completed_date.setText(completedDate.getString(completedDate.getColumnIndexOrThrow("CompletedDate")));
			}
			completedDate.close();
		}
		TextView txt_amount = dialog.getView().findViewById(R.id.txt_amount);
		txt_amount.setText(String.format(Locale.getDefault(), "%.2f", total));
		TextView txt_tendered = dialog.getView().findViewById(R.id.txt_tendered);
		txt_tendered.setText(String.format(Locale.getDefault(), "%.2f", paid));
		TextView txt_change = dialog.getView().findViewById(R.id.txt_change);
		txt_change.setText(String.format(Locale.getDefault(), "%.2f", change));
		TextView txt_orderref = dialog.getView().findViewById(R.id.txt_orderref);
		txt_orderref.setText(titleName);

		// The automatic kitchen print comes first when IPs are configured, and kitchenUpdate then
		// chains the sales print. Otherwise the sales print starts here if enabled. Either way no
		// more than one print chain starts.
		if (!tenderAutoKitchenPrint.isEmpty())
		{
			new KitchenPrint(this, mLiteID, tenderAutoKitchenPrint, true).execute();
			kitchenAutoPrint = true;
		} else
		{
			if (tenderSalesPrint)
			{
				salesPrintTask = new SalesPrint(this, mLiteID, null, 0L).execute();
				duplicatePrint = true;
			}
		}

		if (tenderKitchenPrintMsg)
		{
			// Adds the three unsent counts from the kitchen helper into the number shown in the
			// unprinted notice.
			Bundle unprintedCounts = new KitchenHelper(this).getKitchenPrintCounts(mLiteID);
			int unsentTotal = unprintedCounts.getInt("unsent1", 0) + unprintedCounts.getInt("unsent2", 0) + unprintedCounts.getInt("unsent3", 0);
			dialog.getView().findViewById(R.id.ln_unprinted_notification).setVisibility(View.VISIBLE);
			TextView txt_unprinted_msg = dialog.getView().findViewById(R.id.txt_unprinted_msg);
			txt_unprinted_msg.setText(String.format(getResources().getString(R.string.msg_unprinted_notification), unsentTotal));
		}
	}

	/**
	 * Method to store the payment details into the order to complete tender
	 *
	 * @param cardType2  - Payment methods used (e.g. CASH|CARD)
	 * @param tendered   - Amount paid
	 * @param cardType   - Card type used for making the payment
	 * @param cardAmount - SumUp card amount
	 * @return Number of orders updated
	 */
	protected int processOrder(String cardType2, double tendered, String cardType, BigDecimal cardAmount)
	{
		ContentValues conInvoice = new ContentValues();

		// count lines, items and loyalty points
		String[] linesProjections =
				{
						"count(*)",
						"sum(fldQty)",
						"sum(fldPoints)"
				};
		// One aggregate row gives the line count, the total quantity and the points already given
		// on lines.
		final String lineWhereClause = "fldOrderID=" + mLiteID;
		Cursor lineDetails = getContentResolver().query(PosandroBase.Line.CONTENT_URI, linesProjections,
				lineWhereClause, null, null);

		if (lineDetails != null)
		{
			if (lineDetails.moveToFirst())
			{
				conInvoice.put("fldLines", lineDetails.getInt(0));
				conInvoice.put("fldItems", lineDetails.getInt(1));

				if (loyaltyPointsRate > 0)
				{
					// The cast binds before the multiplication, so the total is floored to a whole
					// number and then multiplied by the rate. Example: 23.75 at rate 2 with 10
					// line points gives 23 × 2 − 10 = 36.
					int points = (int) Math.floor(order.total) * loyaltyPointsRate;
					conInvoice.put("fldPointsEarned",
							points - lineDetails.getInt(2));
				}
			}
			lineDetails.close();
		}

		// The card column is overwritten only when SumUp took money. Otherwise the manual card
		// amount already stored stays.
		if (cardAmount.doubleValue() > 0)
			conInvoice.put("fldCard", cardAmount.doubleValue());

		conInvoice.put("fldPayment", cardType2);
		conInvoice.put("fldTendered", tendered);
		conInvoice.put("fldCardType", cardType);
		conInvoice.put("fldUpdatedDate", Shared.fmt.print(new DateTime()));
		if (employeeTenderID != 0)
		{
			conInvoice.put("fldCompletedBy", employeeTenderID);
		}
		// The completing device comes from the "uid" preference. The returned row count tells
		// completeTenderProcess whether to show the completion dialog.
		conInvoice.put("fldCompletedDID",
				preferences.getInt("uid", 0));

		Uri updUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
		return getContentResolver().update(updUri, conInvoice, null, null);

	}

	/**
	 * Render all sections of the Screen
	 */
	private void renderData()
	{
		// Refreshes order from the helper. Every total shown below and every later use of
		// order.total reads this object.
		order = orderHelper.tenderTotals(mLiteID);

		// Table, people and customer are shown only on tablets. A zero table or people count, or
		// an empty customer, hides the label as well as the value.
		if (this.isTablet)
		{
			if (order.table > 0)
			{
				txt_table.setText(String.valueOf(order.table));
				findViewById(R.id.lbl_table).setVisibility(View.VISIBLE);
				txt_table.setVisibility(View.VISIBLE);
			} else
			{
				findViewById(R.id.lbl_table).setVisibility(View.INVISIBLE);
				txt_table.setVisibility(View.INVISIBLE);
			}

			if (order.people > 0)
			{
				txt_people.setText(String.valueOf(order.people));
				findViewById(R.id.lbl_people).setVisibility(View.VISIBLE);
				txt_people.setVisibility(View.VISIBLE);
			} else
			{
				findViewById(R.id.lbl_people).setVisibility(View.INVISIBLE);
				txt_people.setVisibility(View.INVISIBLE);
			}

			if (order.customer.isEmpty())
			{
				txt_name.setText("");
				findViewById(R.id.lbl_name).setVisibility(View.INVISIBLE);
			} else
			{
				txt_name.setText(order.customer);
				findViewById(R.id.lbl_name).setVisibility(View.VISIBLE);
			}
		}

		// The service line appears when a service charge is configured and the order carries none
		// of its own.
		if (serviceCharge > 0 && order.serviceCharge == 0)
		{
			txt_service.setText(String.format("%.2f", order.serviceTotal));
			row_service.setVisibility(View.VISIBLE);
		} else
		{
			row_service.setVisibility(View.GONE);
		}

		txt_sub_total.setText(String.format("%.2f", order.subTotal));
		txt_discount.setText(String.format("%.2f", order.discountValue));
		// The discount percentage is rounded to a whole number for the label, so 12.5 shows as
		// 13%.
		lbl_discount.setText(getResources().getString(R.string.discount) + " (" + Math.round(order.discountPercentage) + "%)");
		txt_tax.setText(String.format("%.2f", order.tax));
		txt_total.setText(String.format("%.2f", order.total));
	}

	/**
	 * Method to display the paid amount in relevant text box above the number keypad for easy readability
	 *
	 * @param paymentType - Type of payment by which the amount is to be stored
	 * @param amount      - Amount to be stored
	 */
	private void updateUIWithAmount(int paymentType, String amount)
	{
		// The incoming amount uses a "." decimal, from BigDecimal.toString, and is formatted again
		// in the default locale so Shared.nf.parse can read it back.
		String newAmount = String.format(Locale.getDefault(), "%.2f", Double.valueOf(amount));
		switch (paymentType)
		{
			case 1:
				txt_cash.setText(newAmount);
				break;
			case 2:
				txt_card.setText(newAmount);
				break;
			case 3:
				txt_cheque.setText(newAmount);
				break;
		}
	}

	/**
	 * Method to display the remaining unpaid amount from the order total
	 */
	private void updateUIWithRemaining()
	{
		double remaining = 0;
		BigDecimal b;

		BigDecimal cashAmount = new BigDecimal(0.0);
		BigDecimal cardAmount = new BigDecimal(0.0);
		BigDecimal chequeAmount = new BigDecimal(0.0);
		BigDecimal sumupAmount = new BigDecimal(0.0);

		try
		{
			cashAmount = BigDecimal.valueOf(Shared.nf.parse(txt_cash.getText().toString()).doubleValue());
			cardAmount = BigDecimal.valueOf(Shared.nf.parse(txt_card.getText().toString()).doubleValue());
			chequeAmount = BigDecimal.valueOf(Shared.nf.parse(txt_cheque.getText().toString()).doubleValue());
			sumupAmount = BigDecimal.valueOf(Shared.nf.parse(txt_sumup.getText().toString()).doubleValue());
		} catch (ParseException e)
		{
			e.printStackTrace();
		}

		// Adds cash, card, cheque and SumUp, then subtracts them from the total. Example: total
		// 30.00 with cash 10.00 and SumUp 5.00 leaves 15.00.
		BigDecimal moneyReceived = cashAmount.add(cardAmount).add(chequeAmount).add(sumupAmount).setScale(2, RoundingMode.FLOOR);
		BigDecimal moneyLeft = BigDecimal.valueOf(order.total).subtract(moneyReceived).setScale(2, RoundingMode.FLOOR);
		// Overpayment shows 0.00 remaining instead of a negative number. Change is only worked out
		// at completion.
		if (moneyLeft.doubleValue() < 0)
		{
			txt_remaining.setText(String.format("%.2f", 0.0));
		} else
		{
			txt_remaining.setText(String.format("%.2f", moneyLeft));
		}

		remaining = moneyLeft.doubleValue();

		if (cashAmount.doubleValue() > 0)
		{
			txt_cash.setTextColor(getResources().getColor(android.R.color.holo_green_light));
		} else
		{
			txt_cash.setTextColor(getResources().getColor(android.R.color.darker_gray));
		}

		if (cardAmount.doubleValue() > 0)
		{
			txt_card.setTextColor(getResources().getColor(android.R.color.holo_green_light));
		} else
		{
			txt_card.setTextColor(getResources().getColor(android.R.color.darker_gray));
		}

		if (chequeAmount.doubleValue() > 0)
		{
			txt_cheque.setTextColor(getResources().getColor(android.R.color.holo_green_light));
		} else
		{
			txt_cheque.setTextColor(getResources().getColor(android.R.color.darker_gray));
		}

		// A positive SumUp amount also makes the SumUp icon visible. The icon is not hidden again
		// here when the amount is zero.
		if (sumupAmount.doubleValue() > 0)
		{
			txt_sumup.setTextColor(getResources().getColor(android.R.color.holo_green_light));
			img_sumup.setVisibility(View.VISIBLE);
		} else
		{
			txt_sumup.setTextColor(getResources().getColor(android.R.color.darker_gray));
		}

		// amountDue is clamped at zero, so the AmountDialog cap and the SumUp pre-fill never go
		// negative.
		if (remaining <= 0)
		{
			b = new BigDecimal(0);
		} else
		{
			b = new BigDecimal(remaining);
		}

		amountDue = b;
	}

	/**
	 * Method to store the amount for the relevant payment method (Cash/Card/Cheque) into the order to complete tender
	 *
	 * @param value       - Amount to be stored
	 * @param paymentType - Type of payment into which the amount is to be stored
	 */
	private void storePaymentMethodAmount(String value, int paymentType)
	{
		ContentValues conInvoice = new ContentValues();

		// Writes just the one column for types 1 to 3. Any other type, including the 0 used by
		// reset, zeroes cash, card and cheque together.
		switch (paymentType)
		{
			case 1:
				conInvoice.put("fldCash", value);
				break;
			case 2:
				conInvoice.put("fldCard", value);
				break;
			case 3:
				conInvoice.put("fldCheque", value);
				break;
			default:
				conInvoice.put("fldCash", 0.00);
				conInvoice.put("fldCard", 0.00);
				conInvoice.put("fldCheque", 0.00);
				break;
		}

		// The current card type name and an update time are written on every store, so a reset
		// that clears cardType also clears the column.
		conInvoice.put("fldCardType", this.cardType);
		conInvoice.put("fldUpdatedDate", Shared.fmt.print(new DateTime()));
		Uri updUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
		getContentResolver().update(updUri, conInvoice, null, null);

		// Split bills are not synced from here. Other orders are synced with operation code 10
		// after each change to an amount.
		if (parentOrderID == 0)
		{
			new MultiSync(this).syncOperation(mLiteID, 10);
		}
	}

	/**
	 * Amount Dialog to display calculator in order to enter the cash/card/cheque amount
	 * to be stored in the order to be tendered
	 */
	public static class AmountDialog extends DialogFragment
	{
		/**
		 * img_card_type belongs to the host activity and is looked up from it, so a chosen card
		 * type changes the icon on the tender screen.
		 */
		private EditText txt_amount;
		private TextView lbl_app_not;
		private LinearLayout ln_quick_cash_keys;
		private HorizontalScrollView ln_quick_card_keys;
		private ImageView img_card_type;
		/**
		 * Payment type from the "payment_type" argument: 1 cash, 2 card, 3 cheque. It chooses
		 * which quick keys appear and how saveAmount checks the amount.
		 */
		private int paymentType;
		/**
		 * The host's amountDue at the moment the dialog opened, passed as "topay". It caps cheques
		 * and is the base for working out card tips.
		 */
		private BigDecimal amountDue;
		/**
		 * Empty until a card icon is tapped. saveAmount refuses card payments while it is empty.
		 */
		private String cardSelected = "";

		private Button padDot, padClear, padNumber0, padNumber1, padNumber2, padNumber3, padNumber4, padNumber5, padNumber6, padNumber7, padNumber8, padNumber9;

		/**
		 * Raw keypad string. Like strAmount in the host, it gains one digit per press and is
		 * reformatted by the watcher as pence.
		 */
		private String myAmount = "0.00";

		/**
		 * Arguments must include "payment_type" and "topay", as sent by paymentOnClick.
		 */
		public static AmountDialog newInstance(Bundle args)
		{
			AmountDialog amountDialog = new AmountDialog();
			amountDialog.setArguments(args);
			return amountDialog;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// dialog without a title
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppBaseDialog);
		}

		/**
		 * Appending to the field fires the watcher, which rebuilds the value from myAmount. The
		 * field length limit of 10 therefore limits the digits.
		 */
		private void setMyAmount(String n)
		{
			if (txt_amount.length() < 10)
			{
				myAmount = myAmount + n;
				txt_amount.setText(txt_amount.getText().toString() + n);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View v = inflater.inflate(R.layout.amount_dialog, container, false);
			txt_amount = v.findViewById(R.id.txt_amount);
			lbl_app_not = v.findViewById(R.id.lbl_app_not);
			ln_quick_cash_keys = v.findViewById(R.id.ln_quick_cash_keys);
			ln_quick_card_keys = v.findViewById(R.id.ln_quick_card_keys);
			img_card_type = getActivity().findViewById(R.id.img_card_type);
			paymentType = getArguments().getInt("payment_type", 0);
			// Built from a double, so the cap holds the double's exact binary value. The checks in
			// saveAmount compare doubles, not BigDecimals.
			amountDue = new BigDecimal(getArguments().getDouble("topay", 0.0));
			txt_amount.setText(String.format("%.2f", 0.0));
			// Cash shows quick cash keys and card shows card type icons. Cheque leaves both
			// containers as the layout set them; any other type hides both.
			switch (paymentType)
			{
				case 1:
					ln_quick_card_keys.setVisibility(View.GONE);
					ln_quick_cash_keys.setVisibility(View.VISIBLE);
					lbl_app_not.setText(getResources().getString(R.string.lbl_enter_cash_amount));

					break;
				case 2:
					ln_quick_cash_keys.setVisibility(View.GONE);
					ln_quick_card_keys.setVisibility(View.VISIBLE);
					lbl_app_not.setText(getResources().getString(R.string.lbl_enter_card_amount));
					break;
				case 3:
					lbl_app_not.setText(getResources().getString(R.string.lbl_enter_cheque_amount));
					break;
				default:
					ln_quick_card_keys.setVisibility(View.GONE);
					ln_quick_cash_keys.setVisibility(View.GONE);
					break;
			}

			// Each card icon only records its name and shows it in the prompt. Nothing is saved
			// until the save button is pressed.
			v.findViewById(R.id.img_visa).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					cardSelected = "Visa";
					lbl_app_not.setText(cardSelected);
				}
			});

			v.findViewById(R.id.img_visa_electron).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					cardSelected = "Visa Electron";
					lbl_app_not.setText(cardSelected);
				}
			});

			v.findViewById(R.id.img_debit).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					cardSelected = "Debit";
					lbl_app_not.setText(cardSelected);
				}
			});

			v.findViewById(R.id.img_mastercard).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					cardSelected = "Mastercard";
					lbl_app_not.setText(cardSelected);
				}
			});

			v.findViewById(R.id.img_maestro).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					cardSelected = "Maestro";
					lbl_app_not.setText(cardSelected);
				}
			});

			v.findViewById(R.id.img_amex).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					cardSelected = "Amex";
					lbl_app_not.setText(cardSelected);
				}
			});

			v.findViewById(R.id.img_solo).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					cardSelected = "Solo";
					lbl_app_not.setText(cardSelected);
				}
			});

			v.findViewById(R.id.img_discover).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					cardSelected = "Discover";
					lbl_app_not.setText(cardSelected);
				}
			});

			padNumber0 = v.findViewById(R.id.n0);
			padNumber1 = v.findViewById(R.id.n1);
			padNumber2 = v.findViewById(R.id.n2);
			padNumber3 = v.findViewById(R.id.n3);
			padNumber4 = v.findViewById(R.id.n4);
			padNumber5 = v.findViewById(R.id.n5);
			padNumber6 = v.findViewById(R.id.n6);
			padNumber7 = v.findViewById(R.id.n7);
			padNumber8 = v.findViewById(R.id.n8);
			padNumber9 = v.findViewById(R.id.n9);
			padDot = v.findViewById(R.id.nDot);

			padClear = v.findViewById(R.id.btnClear);

			padNumber1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					setMyAmount("1");
				}
			});

			padNumber2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					setMyAmount("2");
				}
			});

			padNumber3.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					setMyAmount("3");
				}
			});

			padNumber4.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					setMyAmount("4");
				}
			});

			padNumber5.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					setMyAmount("5");
				}
			});

			padNumber6.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					setMyAmount("6");
				}
			});

			padNumber7.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					setMyAmount("7");
				}
			});

			padNumber8.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					setMyAmount("8");
				}
			});

			padNumber9.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					setMyAmount("9");
				}
			});

			padNumber0.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					setMyAmount("0");
				}
			});

			// This key appends "00", so on the pence-based keypad it multiplies the amount by 100.
			// Example: 0.12 becomes 12.00.
			padDot.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					setMyAmount("00");
				}
			});

			padClear.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					myAmount = "0.00";
					txt_amount.setText(String.format("%.2f", 0.0));

				}
			});

			txt_amount.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					txt_amount.removeTextChangedListener(this);

					// Same pence shift as the host keypad. Example: "0.00" plus key 1 gives
					// "0.001", then 1 and 0.01. Key 5 then gives "0.015", 15, and 0.15.
					double input = Double.parseDouble(myAmount.replaceAll("[$,.]", ""));
					DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.UK);
					DecimalFormat df = new DecimalFormat("####0.00", symbols);
					String inputAmount = df.format((input / 100));

					// Logs each reformatted amount at info level.
					Log.i(TAG, "amount dialog - ---" + inputAmount + "--- " + inputAmount.length() + " count: " + count);
					myAmount = inputAmount;
					txt_amount.setText(String.format("%.2f", Double.valueOf(inputAmount)));
					txt_amount.setSelection(inputAmount.length());
					txt_amount.addTextChangedListener(this);
				}

				@Override
				public void afterTextChanged(Editable s)
				{

				}
			});

			// Saving does not dismiss by itself. updateAmounts dismisses on success, so a refused
			// amount leaves the dialog open for a correction.
			Button btn_save = v.findViewById(R.id.btn_save);
			btn_save.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					saveAmount(myAmount);
				}
			});

			// The fixed-amount keys set the value, save it and dismiss in one tap.
			Button btn5 = v.findViewById(R.id.btn_5);
			btn5.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					myAmount = "5.00";
					txt_amount.setText(String.format("%.2f", 5.0));
					saveAmount(myAmount);
					dismiss();
				}
			});

			Button btn10 = v.findViewById(R.id.btn_10);
			btn10.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					myAmount = "10.00";
					txt_amount.setText(String.format("%.2f", 10.0));
					saveAmount(myAmount);
					dismiss();
				}
			});

			Button btn20 = v.findViewById(R.id.btn_20);
			btn20.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					myAmount = "20.00";
					txt_amount.setText(String.format("%.2f", 20.0));
					saveAmount(myAmount);
					dismiss();
				}
			});

			Button btn50 = v.findViewById(R.id.btn_50);
			btn50.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					myAmount = "50.00";
					txt_amount.setText(String.format("%.2f", 50.0));
					saveAmount(myAmount);
					dismiss();
				}
			});

			Button btn_cancel = v.findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					dismiss();
				}
			});

			return v;
		}

		/**
		 * Method to update payment details into Tender Screen
		 *
		 * @param number - Payment amount
		 */
		private void saveAmount(String number)
		{
			// myAmount always holds a "."-decimal string from the UK-format watcher, so BigDecimal
			// can parse it.
			BigDecimal amount = new BigDecimal(number);

			if (paymentType == 2)
			{
				// A card payment needs a chosen card type. Without one, a toast is shown and
				// nothing is stored.
				if (cardSelected.isEmpty())
				{
					Toast.makeText(getActivity(), getResources().getString(R.string.msg_select_card_type), Toast.LENGTH_SHORT).show();
					return;
				} else
				{
					// The drawable name is the card type in lower case with spaces turned into
					// underscores. If no drawable has that name, getIdentifier returns 0 and the
					// icon is not changed, but the name is still stored.
					String mDrawableName = cardSelected.replace(" ", "_").toLowerCase();
					int resID = getResources().getIdentifier(mDrawableName, "drawable", getActivity().getPackageName());
					if (resID > 0)
					{
						img_card_type.setImageResource(resID);
					}

					((Tender) getActivity()).cardType = cardSelected;
				}

				// A card amount above what is due offers the excess as a tip. Example: 18.50 due
				// and 20.00 entered gives a 1.50 tip. Yes stores 20.00 with the tip, and No stores
				// just 18.50.
				if (amount.doubleValue() > amountDue.doubleValue())
				{
					BigDecimal tips = amount.subtract(amountDue);
					new MaterialDialog.Builder(getActivity())
							.iconRes(android.R.drawable.ic_dialog_info)
							.title(getResources().getString(R.string.app_not))
							.content(String.format(getResources().getString(R.string.msg_wish_to_add_tips), String.format("%.2f", tips.doubleValue())))
							.positiveText(getResources().getString(R.string.yes))
							.negativeText(getResources().getString(R.string.no))
							.theme(Theme.DARK)
							.callback(new MaterialDialog.ButtonCallback()
							{
								@Override
								public void onPositive(MaterialDialog dialog)
								{
									updateAmounts(amount.toString(), tips.doubleValue());
								}

								@Override
								public void onNegative(MaterialDialog dialog)
								{
									super.onNegative(dialog);
									updateAmounts(amountDue.toString(), 0.0);
								}
							})
							.show();
				} else
				{
					updateAmounts(amount.toString(), 0);
				}
			} else if (paymentType == 3)
			{
				// A cheque must be above zero and no more than what is due, so cheques never give
				// change.
				if (amount.doubleValue() > amountDue.doubleValue() || amount.doubleValue() == 0)
				{
					Toast.makeText(getActivity(), getResources().getString(R.string.cheque_amount_less), Toast.LENGTH_SHORT).show();
				} else
				{
					updateAmounts(amount.toString(), 0);
				}
			} else
			{
				// Cash takes any amount. Overpayment is handled as change in
				// completeTenderProcess.
				updateAmounts(amount.toString(), 0);
			}
		}

		/**
		 * Method to update amount details into Tender Screen
		 *
		 * @param amount   - Payment amount to be stored
		 * @param tipValue - Tip amount to be stored
		 */
		private void updateAmounts(String amount, double tipValue)
		{
			((Tender) getActivity()).updateUIWithAmount(paymentType, amount);
			((Tender) getActivity()).updateUIWithRemaining();
			((Tender) getActivity()).storePaymentMethodAmount(amount, paymentType);

			// The calls above must stay in this order: updateUIWithAmount writes the text view
			// that updateUIWithRemaining parses, and the stored value goes to the order before any
			// tip is added. A tip from this path is recorded as not manual, which changes how
			// completeTenderProcess works out change.
			if (tipValue > 0)
			{
				((Tender) getActivity()).updateTips(tipValue, false);
			}

			((Tender) getActivity()).enableDisablePaymentMethods();
			// The dialog closes only after the host screen and the order row are both updated.
			dismiss();
		}

	}

	/**
	 * Getting methods used for displaying the order
	 */
	public static class OrderFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
	{
		/**
		 * Created without a cursor. The loader callbacks swap cursors in and out as the line query
		 * finishes or resets.
		 */
		private MyLineAdapter mLineAdapter;
		private String[] uiBindFrom =
				{
				};
		int[] uiBindTo =
				{
				};

		/**
		 * Carries no arguments. The order id is read from the host's static mLiteID, and the
		 * split-bill check casts the host activity to Tender.
		 */
		public static OrderFragment newInstance()
		{
			return new OrderFragment();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState)
		{
			inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			return inflater.inflate(R.layout.order_list, container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{

			super.onActivityCreated(savedInstanceState);

			mLineAdapter = new MyLineAdapter(getActivity(), R.layout.order_listrow,
					null, uiBindFrom, uiBindTo);
			setListAdapter(mLineAdapter);
			// Loader id 1 starts the line query through onCreateLoader.
			getLoaderManager().initLoader(1, null, this);
			// A one-pixel divider whose gradient fades from clear at the edges to white in the
			// middle.
			getListView().setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0, 0xFFFFFFFF, 0}));
			getListView().setDividerHeight(1);

		}

		// *****************************************
		// LoaderManager.LoaderCallback<Cursor> methods
		// *****************************************
		// Create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed.
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle data)
		{
			final String whereClause;

			// A split bill lists lines billed to it (fldBillID), because until completion they
			// still belong to the parent order. Other orders list their own lines, in fldSortOrder
			// order.
			if (((Tender) getActivity()).parentOrderID > 0)
			{
				whereClause = "fldBillID=" + mLiteID;
			} else
			{
				whereClause = "fldOrderID=" + mLiteID;
			}

			return new CursorLoader(getActivity(), PosandroBase.Line.CONTENT_URI,
					Shared.lineProjections, whereClause, null, "fldSortOrder");
		}

		// Swap the new cursor in. (The framework will take care of closing the
		// old cursor once we return.)
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data)
		{
			mLineAdapter.swapCursor(data);
		}

		// This is called when the last Cursor provided to onLoadFinished() 
		// above is about to be closed. We need to make sure we are no 
		// longer using it. 
		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
			mLineAdapter.swapCursor(null);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Detaches the Firebase listener, closes the SumUp cursor kept open for the details
		// dialog, and releases the media player. Each step checks first that its resource was
		// created.
		removeValueEventListener();

		if (cTrans != null)
		{
			cTrans.close();
		}

		if (mp != null)
		{
			mp.release();
		}
	}

	private void removeValueEventListener()
	{
		// Does nothing when syncing is not configured or the reference was never built, so it is
		// harmless both from onStop and again from onDestroy.
		if (!multipleDeviceSyncing.isEmpty())
		{
			if (mDatabaseReference != null)
			{
				mDatabaseReference.removeEventListener(mValueEventListener);
			}
		}
	}

	/**
	 * Method to store the tip amount into the order to complete tender
	 *
	 * @param tipsValue - Tip amount to be stored
	 * @param manual    - Method to determine if tip amount was manually entered or suggested.
	 */
	public void updateTips(double tipsValue, boolean manual)
	{
		// The value is shown through Shared.formatCurrency in the tips label. A zero value hides
		// the row.
		tips = tipsValue;
		txt_tips.setText(String.format(getResources().getString(R.string.lbl_tips_info), Shared.formatCurrency(null, tipsValue)));
		if (tipsValue == 0)
		{
			row_tips.setVisibility(View.GONE);
		} else
		{
			row_tips.setVisibility(View.VISIBLE);
		}
		// Saves the tip before recording the manual flag that completeTenderProcess reads.
		storeTipsAmount(tipsValue);
		manualTips = manual;
	}

	/**
	 * Method to store the suggested tip amount into the order to complete tender
	 *
	 * @param tipsValue - Tip amount to be stored
	 */
	private void storeTipsAmount(double tipsValue)
	{
		// Writes only fldTips and the update time, so the payment amounts on the order row are
		// left as they are.
		ContentValues conInvoice = new ContentValues();
		conInvoice.put("fldTips", tipsValue);
		conInvoice.put("fldUpdatedDate", Shared.fmt.print(new DateTime()));

		Uri updUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
		getContentResolver().update(updUri, conInvoice, null, null);

		// As with payment amounts, only orders that are not split bills are synced, with code 10.
		if (parentOrderID == 0)
		{
			new MultiSync(this).syncOperation(mLiteID, 10);
		}
	}

	private void updateExistingOtherTransactions()
	{
		String[] orderProjection =
				{
						"fldCash",
						"fldCard",
						"fldCheque",
						"fldTips",
						"fldCardType",
				};

		// Reads back what storePaymentMethodAmount and storeTipsAmount wrote. This is called at
		// start-up and after each remote change so the screen matches the stored order.
		Uri updateUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
		Cursor cOrder = getContentResolver().query(updateUri,
				orderProjection,
				null,
				null,
				null);

		if (cOrder != null)
		{
			if (cOrder.moveToFirst())
			{
				double cashAmount = cOrder.getDouble(cOrder.getColumnIndexOrThrow("fldCash"));
				double cardAmount = cOrder.getDouble(cOrder.getColumnIndexOrThrow("fldCard"));
				double chequeAmount = cOrder.getDouble(cOrder.getColumnIndexOrThrow("fldCheque"));

				// The card type name is restored into the field, so later stores write it back
				// unchanged.
				this.cardType = cOrder.getString(cOrder.getColumnIndexOrThrow("fldCardType"));

				txt_cash.setText(String.format("%.2f", cashAmount));
				txt_cheque.setText(String.format("%.2f", chequeAmount));

				this.tips = cOrder.getDouble(cOrder.getColumnIndexOrThrow("fldTips"));
				txt_tips.setText(String.format(getResources().getString(R.string.lbl_tips_info), Shared.formatCurrency(null, this.tips)));

				if (this.tips == 0)
				{
					row_tips.setVisibility(View.GONE);
				} else
				{
					row_tips.setVisibility(View.VISIBLE);
				}

				// Dims the methods that already hold amounts. It runs before the card amount is
				// written into txt_card just below.
				enableDisablePaymentMethods();

				// The manual card amount and its icon are shown only when SumUp is not logged in.
				// A stored type name picks its icon when a drawable with that name exists, and an
				// empty or null name shows the blank card.
				if (!sumUpLoggedIn)
				{
					txt_card.setText(String.format("%.2f", cardAmount));
					if (this.cardType != null && !this.cardType.isEmpty())
					{
						String mDrawableName = this.cardType.replace(" ", "_").toLowerCase();
						int resID = getResources().getIdentifier(mDrawableName, "drawable", getPackageName());
						if (resID > 0)
						{
							img_card_type.setImageResource(resID);
						}
					} else
					{
						img_card_type.setImageResource(R.drawable.blank_card);
					}
				}

				cOrder.close();
			}
		}
	}
}
