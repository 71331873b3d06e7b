/*
 * Runs the screen that splits one parent order into child bill orders. Bills are rows of the order
 * table whose fldParentID is the parent id. The parent's lines load into one list, grouped by
 * fldBillID, and its bills load into a second list. The user ticks lines and either assigns them
 * to a bill chosen from a dialog or unlinks them by setting fldBillID to 0. After either change,
 * onFinishAssign recomputes the totals of open bills (status 3) and refreshes the bill list, then
 * a sync is queued. Tapping an open bill that has lines leads to the tender screen, after a PIN
 * dialog when one is required. The parent id is read from the intent extras and kept across saved
 * instance state.
 */
package com.melterio.ui.orders;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.melterio.R;
import com.melterio.adapters.MyBillAdapter;
import com.melterio.adapters.MySplitLineAdapter;
import com.melterio.data.PosandroBase;
import com.melterio.printing.SplitPrint;
import com.melterio.utils.BaseActivity;
import com.melterio.utils.MultiSync;
import com.melterio.utils.OrderHelper;
import com.melterio.utils.PinHelper;
import com.melterio.utils.Shared;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Receives the parent's lines from a CursorLoader, the result of SplitPrint through
 * billPrintUpdate, and tender access through onTenderAccess.
 */
public class Split extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, SplitPrint.BillPrintResponse, PinHelper.PinListener {

	@BindView(R.id.toolbar)
	Toolbar toolbar;
	@BindView(R.id.list_order)
	ListView list_order;
	@BindView(R.id.list_payments)
	ListView list_bills;
	@BindView(R.id.txt_bill_count)
	TextView txt_bill_count;
	@BindView(R.id.img_assign)
	ImageView img_assign;
	@BindView(R.id.img_dissociate)
	ImageView img_dissociate;

	private SharedPreferences preferences;
	/**
	 * Columns read for each bill row; the click handlers and onFinishAssign depend on _id,
	 * fldStatus, fldOrderInfo and fldDisplayReference being present.
	 */
	public static String[] projectionsSubOrder = new String[]{
			"_id",
			"fldOrderInfo",
			"fldDiscountValue",
			"fldTax",
			"fldTotal",
			"fldParentID",
			"fldDisplayReference",
			"fldStatus"
	};

	/**
	 * Both adapters get these empty mappings, so SimpleCursorAdapter's own from/to mechanism binds
	 * no column.
	 */
	static String[] from = new String[]{};
	static int[] to = new int[]{};
	/**
	 * Points at the most recent bills query, because getUpdatedCursorBills reassigns it on every
	 * call; printBills and updateBillCount read its count, and onDestroy closes it.
	 */
	private Cursor cursorBills;
	private AsyncTask<String, Integer, String> billPrintTask;
	private MySplitLineAdapter mySplitLineAdapter;
	private boolean clocked, disablePin;
	private int serviceCharge;
	private Context context;
	/**
	 * Database ids of the ticked lines, in tick order; onFinishAssign clears it after each assign
	 * or unlink.
	 */
	private ArrayList<Integer> checkLines;
	private MyBillAdapter myBillAdapter;
	/**
	 * Parent order id; being static, it is shared by every instance of this activity.
	 */
	private static Long mLiteID;
	private static Long displayReference;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored as a Serializable because the field is a boxed Long that may be null.
		outState.putSerializable("_id", mLiteID);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mLiteID = (Long) savedInstanceState.getSerializable("_id");
	}

	/**
	 * Builds a new bill adapter over a fresh query, then closes the old adapter's cursor only
	 * after the list has switched away from it.
	 */
	protected void onResume() {
		super.onResume();
		Cursor oldBills = myBillAdapter != null ? myBillAdapter.getCursor() : null;
		this.cursorBills = getUpdatedCursorBills();
		setBillListData();
		if (oldBills != null) {
			oldBills.close();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A print task still running has its progress dialog dismissed so it is not left showing
		// while the screen is paused.
		if (billPrintTask != null && this.billPrintTask.getStatus() == AsyncTask.Status.RUNNING) {
			((SplitPrint) this.billPrintTask)._progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.split);
		ButterKnife.bind(this);

		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		clocked = preferences.getBoolean("clocked", false);
		disablePin = preferences.getBoolean("disable_pin", false);
		serviceCharge = preferences.getInt("service_charge", 0);
		this.context = this;
		checkLines = new ArrayList<>();
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// getLong returns 0 when the "_id" extra is absent.
			mLiteID = extras.getLong("_id");
			displayReference = extras.getLong("fldDisplayReference", 0l);
		}

		// Creates the bill adapter before any bills query has run, so its cursor is still null
		// here; onFinishAssign, which swaps in real data, needs this adapter to exist.
		setBillListData();
		onFinishAssign();
		updateBillCount();

		// --- Line list ---
		mySplitLineAdapter =
				new MySplitLineAdapter(
						this,
						R.layout.order_split_lines_row,
						null,
						from,
						to
				);
		list_order.setAdapter(mySplitLineAdapter);
		// Loader 1 loads the parent's lines asynchronously; the rows reach the adapter in
		// onLoadFinished.
		getLoaderManager().initLoader(1, null, this);
		list_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The row id is the line's _id, so the selection is kept as line ids rather than list
			// positions and stays valid when rows are regrouped.
			public void onItemClick(AdapterView<?> parent, View view, int position, long idInDB) {
				SimpleCursorAdapter adapter = (SimpleCursorAdapter) parent.getAdapter();
				Cursor cursor = adapter.getCursor();
				cursor.moveToPosition(position);
				CheckBox chk_line = view.findViewById(R.id.chk_line);

				if (chk_line.isChecked()) {
					chk_line.setChecked(false);
					// The explicit boxing makes remove delete by value; remove(int) would treat
					// the id as a list index.
					checkLines.remove(Integer.valueOf((int) idInDB));
				} else {
					chk_line.setChecked(true);
					checkLines.add(Integer.valueOf((int) idInDB));
				}

				mySplitLineAdapter.updateCheckedLines(checkLines);
			}
		});

		// Bill delete
		list_bills.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
				SimpleCursorAdapter adapter = (SimpleCursorAdapter) parent.getAdapter();
				Cursor cursor = adapter.getCursor();
				cursor.moveToPosition(position);
				int status = cursor.getInt(cursor.getColumnIndexOrThrow("fldStatus"));
				final String orderInfo = cursor.getString(cursor.getColumnIndexOrThrow("fldOrderInfo"));

				// Only bills with status 3, the status createBillOrder gives a new bill, can be
				// deleted; any other status gets the paid-bill toast.
				if (status != 3) {
					Toast.makeText(context, getResources().getString(R.string.lbl_paid_bill), Toast.LENGTH_SHORT).show();
				} else {
					new MaterialDialog.Builder(context)
							.iconRes(android.R.drawable.ic_dialog_info)
							.title(getResources().getString(R.string.app_not))
							.content(getResources().getString(R.string.lbl_bill_delete_confirmation, orderInfo.split("\\|")[1]))
							.positiveText(getResources().getString(R.string.yes))
							.negativeText(getResources().getString(R.string.no))
							.theme(Theme.DARK)
							.callback(new MaterialDialog.ButtonCallback() {
								@Override
								public void onPositive(MaterialDialog dialog) {
									Uri uri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, id);
									int deleteRes = getContentResolver().delete(uri, null, null);

									// Unlink lines
									if (deleteRes > 0) {
										String where = "fldOrderID=" + String.valueOf(mLiteID) +
												" AND fldBillID=" + String.valueOf(id);
										ContentValues cv = new ContentValues();
										cv.put("fldBillID", 0);
										getContentResolver().update(
												PosandroBase.Line.CONTENT_URI,
												cv,
												where,
												null
										);
									}

									// swapCursor returns the previous cursor, which is closed only
									// after the new one is installed.
									Cursor oldBills = myBillAdapter.swapCursor(getUpdatedCursorBills());
									if (oldBills != null) {
										oldBills.close();
									}
									updateBillCount();
								}

								@Override
								public void onNegative(MaterialDialog dialog) {
									super.onNegative(dialog);
								}
							}).show();
				}

				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}
		});

		// Bill list
		list_bills.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SimpleCursorAdapter adapter = (SimpleCursorAdapter) parent.getAdapter();
				Cursor cursor = adapter.getCursor();
				cursor.moveToPosition(position);
				int status = cursor.getInt(cursor.getColumnIndexOrThrow("fldStatus"));
				long displayRef = cursor.getLong(cursor.getColumnIndexOrThrow("fldDisplayReference"));
				Intent newIntent;
				// A bill with a status other than 3 opens in the order screen under its own id and
				// display reference.
				if (status != 3) {
					newIntent = new Intent(context, Order.class);
					newIntent.putExtra("_id", id);
					newIntent.putExtra("fldDisplayReference", displayRef);
					startActivity(newIntent);
				} else {
					// An open bill is tendered only if at least one line carries its id; an empty
					// bill only gets a toast.
					String where = "fldBillID=" + id;
					Cursor cur = getContentResolver().query(
							PosandroBase.Line.CONTENT_URI,
							new String[]{"_id"},
							where,
							null,
							null
					);
					if (cur != null) {
						if (cur.getCount() == 0) {
							Toast.makeText(context, getResources().getString(R.string.lbl_assign_line_to_a_bill), Toast.LENGTH_SHORT).show();
						} else {
							SimpleCursorAdapter _adapter = (SimpleCursorAdapter) parent.getAdapter();
							Cursor _cursor = _adapter.getCursor();
							_cursor.moveToPosition(position);
							long _displayRef = _cursor.getLong(_cursor.getColumnIndexOrThrow("fldDisplayReference"));
							Bundle bundle = new Bundle();
							bundle.putLong("billID", id);
							bundle.putLong("fldDisplayReference", _displayRef);
							// A PIN dialog is shown only when the user is clocked in and the PIN
							// is not disabled; the bundle is tagged "TENDER". Otherwise the tender
							// screen opens directly.
							if (clocked && !disablePin) { // Show pin dialog
								bundle.putString("TYPE", "TENDER");
								new PinHelper(context).showPinDialog(bundle);
							} else {
								onTenderAccess(bundle);
							}

						}
						cur.close();
					}
				}
			}
		});

		img_assign.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				assignLines();
			}
		});

		img_dissociate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dissociateLines();
			}
		});

		setToolbar();
	}

	/**
	 * Replaces the adapter instead of swapping its cursor, so the caller must close the previous
	 * adapter's cursor itself, as onResume does.
	 */
	private void setBillListData() {
		myBillAdapter =
				new MyBillAdapter(
						this,
						R.layout.order_split_payment_row, // bill layout
						cursorBills,
						from,
						to
				);

		list_bills.setAdapter(myBillAdapter);
	}

	/*
	 * ----------------------------------------------------------------------------
	 * Use new data after assigning lines to bill
	 * ----------------------------------------------------------------------------
	 */
	public void onFinishAssign() {
		// Clears the selection first, because the lines it refers to have just been moved.
		this.checkLines.clear();
		// Update sub orders
		OrderHelper oh = new OrderHelper(this.context);
		// Tax rates and the service charge preference are set on the helper before any totals are
		// computed.
		oh.setTaxRates();
		oh.setServiceCharge(this.serviceCharge);

		Cursor curBills = getUpdatedCursorBills();
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop body
		// never runs.
		curBills.moveToFirst();

		while (!curBills.isAfterLast()) {
			int order_id = curBills.getInt(curBills.getColumnIndexOrThrow("_id"));
			int fld_status = curBills.getInt(curBills.getColumnIndexOrThrow("fldStatus"));
			// Only open bills (status 3) get recomputed totals, so tendered bills keep their
			// stored amounts.
			if (fld_status == 3) {
				oh.updateTotals(
						mLiteID,
						order_id
				);
			}
			curBills.moveToNext();
		}
		curBills.close();

		// A second query is needed because the cursor above has been closed; this call also leaves
		// cursorBills pointing at an open cursor, which the count and print code rely on.
		Cursor orderCursor = getUpdatedCursorBills();
		Cursor oldBills = myBillAdapter.swapCursor(orderCursor);
		if (oldBills != null) {
			oldBills.close();
		}
	}

	private void setToolbar() {
		toolbar.setTitle(getResources().getString(R.string.tender));
		setSupportActionBar((Toolbar) toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The title argument joins the register name and the display reference, for example
			// "Bar - 17"; the register name falls back to a string resource.
			String registerName = preferences.getString("registerName", getResources().getString(R.string.options_register));
			actionBar.setTitle(
					String.format(
							getResources().getString(R.string.lbl_split_bill_title),
							registerName + " - " + displayReference
					)
			);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, R.string.lbl_create)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, Menu.FIRST + 1, Menu.FIRST + 1, R.string.print)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, Menu.FIRST + 2, Menu.FIRST + 2, R.string.help)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case Menu.FIRST:
				// No more than 10 bills can be created; at that count only a toast is shown.
				if (myBillAdapter.getCount() == 10) {
					Toast.makeText(context, getResources().getString(R.string.lbl_max_bills), Toast.LENGTH_SHORT).show();
				} else {
					createBillOrder();
					Cursor oldBills = this.myBillAdapter.swapCursor(getUpdatedCursorBills());
					if (oldBills != null) {
						oldBills.close();
					}
					updateBillCount();
				}
				break;
			case Menu.FIRST + 1:
				printBills();
				break;
			case Menu.FIRST + 2:
				Shared.MsgDialog(context, getResources().getString(R.string.help_split), getResources().getString(R.string.app_not));
				break;
		}
		// Defers to the base class, so items not handled here, such as home/up, still get their
		// default handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Uses the same selection and fldBillID ordering as getLinesCursor, so header indices computed
	 * from that cursor match the loaded rows.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String where = "fldOrderID=" + mLiteID;
		return new CursorLoader(
				this,
				PosandroBase.Line.CONTENT_URI,
				Shared.lineProjections,
				where,
				null,
				"fldBillID" // sort
		);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Header positions are computed from separate fresh lines and bills queries before the
		// loaded cursor is swapped in. The bills query also replaces cursorBills.
		this.mySplitLineAdapter.addHeaderIndices(getLinesCursor(), getUpdatedCursorBills());
		mySplitLineAdapter.swapCursor(cursor);
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		mySplitLineAdapter.swapCursor(null);
	}

	/**
	 * Side effect: cursorBills now refers to the returned cursor. Sorting by _id lists bills in
	 * creation order.
	 */
	private Cursor getUpdatedCursorBills() {
		String where = "fldParentID=" + mLiteID;
		cursorBills = getContentResolver().query(
				PosandroBase.Order.CONTENT_URI,
				projectionsSubOrder,
				where,
				null,
				"_id" // sort
		);
		return cursorBills;
	}

	private Cursor getLinesCursor() {
		String where = "fldOrderID=" + mLiteID;
		return getContentResolver().query(
				PosandroBase.Line.CONTENT_URI,
				Shared.lineProjections,
				where,
				null,
				"fldBillID" // sort
		);
	}

	private void createBillOrder() {
		// oid_suffix supplies fldRef and, when original_reference is true, the display reference.
		// For example, with suffix 41 the new bill gets ref 41 and display 41, and the suffix
		// becomes 42.
		int ref = this.preferences.getInt("oid_suffix", 0);
		boolean globalTaxON = this.preferences.getBoolean("add_tax", true);
		int globalTaxON_int = globalTaxON ? 1 : 0;
		int userID = this.preferences.getInt("userid", 0);
		int uid = this.preferences.getInt("uid", 0);
		boolean originalRef = this.preferences.getBoolean("original_reference", true);
		// orderInfo sample : table|order refID|guestName|1,2,3,4|Time-Stamp|tableID|taxON|guestTag
		String[] orderInfo = getOrderInformation();
		// Table and table id are parsed from fields 0 and 5 of the parent's order info.
		// getOrderInformation returns null when the parent row is not found.
		int table = Integer.valueOf(orderInfo[0]);
		int tableID = Integer.valueOf(orderInfo[5]);
		// The guest tag is an optional eighth field.
		String guestTag = orderInfo.length > 7 ? orderInfo[7] : "";
		long displayRef = originalRef ? ref : this.preferences.getLong("display_reference", 0);
		ContentValues values = new ContentValues();
		int bills = this.myBillAdapter.getCount();
		int newBillNo = this.myBillAdapter.getNewBillNo(bills);
		// Writes the order-info layout with an empty guest name, ",,,," guest field and empty
		// timestamp. For example, table 4, tableID 12, tax on and no tag give
		// "4|<label>||,,,,||12|1|". Java's split drops the trailing empty field, so a later read
		// finds seven fields and an empty tag.
		String strOrderInfo = table + "|" +
				String.format(getString(R.string.lbl_bill_number), newBillNo) +
				"||,,,,||" + tableID + "|" + globalTaxON_int + "|" + guestTag;
		values.put("fldOrderInfo", strOrderInfo);
		values.put("fldPeople", 0);
		String currentDateTime = Shared.fmt.print(new DateTime());
		values.put("fldCreatedDate", currentDateTime);
		values.put("fldCreatedBy", userID);
		values.put("fldRef", ref);
		values.put("fldDID", uid);
		values.put("fldSent", 0);

		values.put("fldDisplayReference", displayRef);
		// Money columns start as "0.00" strings; OrderHelper.updateTotals fills them in once lines
		// are assigned.
		values.put("fldSubTotal", "0.00");
		values.put("fldDiscountValue", "0.00");
		values.put("fldTax", "0.00");
		values.put("fldCash", "0.00");
		values.put("fldCard", "0.00");
		values.put("fldCheque", "0.00");
		values.put("fldTotal", "0.00");

		values.put("fldStatus", 3);
		values.put("fldParentID", mLiteID);
		Uri newUri = getContentResolver().insert(PosandroBase.Order.CONTENT_URI, values);
		if (newUri != null) {
			// Counters advance only when the insert returned a URI. Without original_reference,
			// display_reference also advances, for example from 7 to 8 after a bill shown as 7.
			this.preferences.edit().putInt("oid_suffix", ref + 1).apply();
			if (!originalRef) { // Local global display ref
				this.preferences.edit().putLong("display_reference", displayRef + 1).apply();
			}
		}
	}

	/**
	 * Returns the parent's fldOrderInfo split on '|', or null when the query fails or finds no
	 * row.
	 */
	private String[] getOrderInformation() {
		String[] projection = new String[]{"fldOrderInfo"};
		Uri uri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
		Cursor orderCursor = getContentResolver().query(
				uri,
				projection,
				null,
				null,
				null
		);
		String[] order_info = null;
		if (orderCursor != null) {
			if (orderCursor.moveToFirst()) {
				// 0table 1refID 2guestName 3guesCount 4date 5tableID
				order_info = orderCursor.getString(0).split("\\|");
			}
			orderCursor.close();
		}
		return order_info;
	}

	private void assignLines() {
		String[] projections = new String[]{"_id", "fldOrderInfo"};
		// Only open bills are offered as targets. Ids and labels are added in the same order, so
		// the dialog's index selects the matching id.
		String where = "fldParentID=" + mLiteID +
				" AND fldStatus=3";
		Cursor cur = getContentResolver().query(
				PosandroBase.Order.CONTENT_URI,
				projections,
				where,
				null,
				"_id"
		);
		final List<Long> listBillsIds = new ArrayList<>();
		List<String> listBillsNames = new ArrayList<>();

		if (cur != null) {
			if (cur.moveToFirst()) {
				while (cur.isAfterLast() == false) {
					long billID = cur.getLong(cur.getColumnIndexOrThrow("_id"));
					String fld_order_info = cur.getString(cur.getColumnIndexOrThrow("fldOrderInfo"));
					listBillsIds.add(billID);
					listBillsNames.add(fld_order_info.split("\\|")[1]);
					cur.moveToNext();
				}
			}
			cur.close();
		}

		// Aliases the same list, not a copy, so the callback sees the selection as it is when a
		// bill is chosen.
		final ArrayList<Integer> checkedLines = this.checkLines;
		final int numLines = checkedLines.size();
		if (numLines > 0) {
			MaterialDialog materialDialog = new MaterialDialog.Builder(this.context)
					.title(this.getResources().getQuantityString(R.plurals.lbl_acc_lines, numLines, numLines))
					.items(listBillsNames)
					.cancelable(true)
					.autoDismiss(true)
					.itemsCallback(new MaterialDialog.ListCallback() {
						@Override
						public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
							// Each ticked line is updated through its own id URI, pointing its
							// fldBillID at the chosen bill.
							for (int lineID : checkedLines) {
								int LineIndex = lineID;
								ContentValues values = new ContentValues();
								values.put("fldBillID", listBillsIds.get(which));
								Uri uri = ContentUris.withAppendedId(PosandroBase.Line.CONTENT_ID_URI_BASE, LineIndex);
								getContentResolver().update(
										uri,
										values,
										null,
										null
								);
							}

							// Update sub orders
							onFinishAssign();

							final MultiSync multiSync = new MultiSync(context);
							// Queues a sync of the parent order with operation code 11, the same
							// code dissociateLines uses.
							multiSync.syncOperation(mLiteID, 11);
						}
					}).build();
			materialDialog.show();
		} else {
			Toast.makeText(context, this.getResources().getString(R.string.lbl_select_line_to_assign), Toast.LENGTH_SHORT).show();
		}
	}

	private void dissociateLines() {
		int numLines = this.checkLines.size();
		if (numLines > 0) {
			// A fldBillID of 0 marks a line as belonging to no bill.
			for (int lineID : this.checkLines) {
				int lineIndex = lineID;
				ContentValues cv = new ContentValues();
				cv.put("fldBillID", 0);
				Uri uri = ContentUris.withAppendedId(PosandroBase.Line.CONTENT_ID_URI_BASE, lineIndex);
				getContentResolver().update(
						uri,
						cv,
						null,
						null
				);
			}

			// Update sub orders
			onFinishAssign();
			// Queue operation
			final MultiSync multiSync = new MultiSync(context);
			multiSync.syncOperation(mLiteID, 11);
		} else {
			Toast.makeText(context, getResources().getString(R.string.lbl_select_line_to_dissociate), Toast.LENGTH_SHORT).show();
		}
	}

	private void printBills() {
		// The count comes from cursorBills, the latest bills query, rather than from the adapter.
		int bill_count = this.cursorBills.getCount();
		if (bill_count > 0) {
			// The task is kept so onPause can reach its progress dialog; its outcome arrives in
			// billPrintUpdate.
			this.billPrintTask = new SplitPrint(this, mLiteID);
			this.billPrintTask.execute();
		} else {
			Toast.makeText(context, getResources().getString(R.string.lbl_no_bill_to_print), Toast.LENGTH_SHORT).show();
		}
	}

	public void billPrintUpdate(String value) {
		// An empty string reports success; any other value is shown as the error message.
		if (!value.isEmpty()) {
			Shared.MsgDialog(this, value, getResources().getString(R.string.app_not));
		} else {
			Toast.makeText(this, getResources().getString(R.string.print_success), Toast.LENGTH_SHORT).show();
		}
	}

	private void updateBillCount() {
		// The same count is passed as the plural quantity and as the format argument.
		this.txt_bill_count.setText(getResources().getQuantityString(R.plurals.lbl_bills_count, this.cursorBills.getCount(), this.cursorBills.getCount()));
	}

	@Override
	public void onPinAccess(Bundle bundle) {

	}

	/*
	 * ---------------------------------------------------------------------------
	 * Tender Activity
	 * ---------------------------------------------------------------------------
	 */
	@Override
	public void onTenderAccess(Bundle bundle) {
		// Opens Tender for the chosen bill with request code 1, which onActivityResult handles.
		Intent newIntent = new Intent(context, Tender.class);
		newIntent.putExtra("_id", bundle.getLong("billID"));
		newIntent.putExtra("fldDisplayReference", bundle.getLong("fldDisplayReference"));
		newIntent.putExtra("parentOrderID", mLiteID);
		newIntent.putExtra("fldPushID", "");
		// Employee extras are added only when the bundle carries fldName; a direct call from the
		// bill list does not set it.
		if (bundle.getString("fldName") != null) {
			newIntent.putExtra("employeeUserID", bundle.getLong("_id"));
			newIntent.putExtra("fldName", bundle.getString("fldName"));
		}
		startActivityForResult(newIntent, 1);
	}

	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				// When Tender returns data, it is passed up and this screen closes. Without data,
				// the parent's remaining lines are counted.
				if (resultCode == RESULT_OK) {
					if (data != null) {
						setResult(RESULT_OK, data);
						finish();
					} else {
						Cursor linesCursor = getLinesCursor();
						int linesCount = linesCursor.getCount();
						linesCursor.close();
						// When the parent has no lines left, a dialog that cannot be dismissed
						// asks for confirmation. A yes answer queues sync code 12 for the parent
						// and closes this screen with RESULT_OK.
						if (linesCount == 0) {
							new MaterialDialog.Builder(this.context)
									.iconRes(android.R.drawable.ic_dialog_info)
									.title(getResources().getString(R.string.app_not))
									.content(getResources().getString(R.string.lbl_split_original_delete_confirmation))
									.positiveText(getResources().getString(R.string.yes))
									.negativeText(getResources().getString(R.string.no))
									.theme(Theme.DARK)
									.cancelable(false)
									.callback(new MaterialDialog.ButtonCallback() {
										@Override
										public void onPositive(MaterialDialog dialog) {
											MultiSync multiSync = new MultiSync(context);
											multiSync.syncOperation(mLiteID, 12);
											setResult(RESULT_OK, null);
											finish();
										}

										@Override
										public void onNegative(MaterialDialog dialog) {
											super.onNegative(dialog);
										}
									}).show();
						}
					}
				}
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes only the cursor cursorBills currently refers to.
		cursorBills.close();
	}
}
