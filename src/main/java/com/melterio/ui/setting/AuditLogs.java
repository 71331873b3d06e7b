/*
 * Lists audit log entries from a content provider, limited to one chosen day and optionally to one
 * action and one user. onCreate builds a filter for today and loads the first list. The options
 * menu either opens a filter dialog or deletes every entry. The filter dialog's spinners and the
 * date picker callback onDateSet write the shared fields mFilterDate, mFilter and mFilterUser.
 * getAuditsFromDB joins these fields into one selection, and refreshData re-runs that query and
 * hands the rows to the adapter. Spinner choices are kept as text so that reopening the dialog
 * shows the last selection.
 */
package com.melterio.ui.setting;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.melterio.R;
import com.melterio.adapters.AuditLogsAdapter;
import com.melterio.data.PosandroBase;
import com.melterio.models.AuditLog;
import com.melterio.utils.BaseActivity;
import com.melterio.utils.Shared;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class AuditLogs extends BaseActivity implements
		DatePickerDialog.OnDateSetListener {

	@BindView(R.id.toolbar) Toolbar toolbar;
	@BindView(R.id.recycler_view) RecyclerView recycler_view;

	/**
	 * SQLite strftime turns fldTimestamp into day/month/year hour:minute text under the alias
	 * fUpdatedDate, which getAuditsFromDB reads back by that name.
	 */
	private static String[] projections = { "_id",
			"fldName",
			"fldAction",
			"strftime('%d/%m/%Y %H:%M',"
					+ "fldTimestamp" + ") as "
					+ "fUpdatedDate",
			"fldSentBy",
			"fldAmount" };

	/**
	 * Only ids and names are needed to fill the user spinner and map its positions back to ids.
	 */
	private static String[] projectionsUser = {"_id",
		"fldName"};

	private List<AuditLog> data;
	private AuditLogsAdapter mAdapter;
	/**
	 * The day being filtered; it starts as the current moment and becomes midnight of the picked
	 * day after onDateSet.
	 */
	private DateTime dt;
	private MaterialDialog filterDialog;
	/**
	 * Set in onCreate before the first query, so getAuditsFromDB can always append to it.
	 */
	private String mFilterDate;
	/**
	 * The month is stored 1-based; the date picker is given month minus one when it opens.
	 */
	private int onDateChangedDayOfMonth, onDateChangedYear,
			onDateChangeMonthOfYear;
	private String onChangeDateDisplay;
	/**
	 * Exact fldAction text to match; null means every action.
	 */
	private String mFilter = null;
	private String spnActionSelectedItem;
	private String spnUserSelectedItem;
	/**
	 * A user id to match; 0 means every user.
	 */
	private int mFilterUser = 0;

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Updates only the displayed date and mFilterDate; the list is re-queried only when Save
		// calls refreshData.
		onDateChangedDayOfMonth = dayOfMonth;
		onDateChangedYear = year;
		// DatePicker months are 0-based, so a monthOfYear of 0 becomes 1 and is shown as "01".
		onDateChangeMonthOfYear = monthOfYear + 1;// Start from 0
		onChangeDateDisplay = String.format(Locale.UK, "%02d",
				onDateChangedDayOfMonth)
				+ "/"
				+ String.format(Locale.UK, "%02d", onDateChangeMonthOfYear)
				+ "/" + onDateChangedYear;
		((EditText) filterDialog.findViewById(R.id.txt_date))
				.setText(onChangeDateDisplay);
		dt = new DateTime(onDateChangedYear, onDateChangeMonthOfYear,
				onDateChangedDayOfMonth, 0, 0);
		// The range runs from 00:00:00 to 23:59:59 of dt's day, both ends inclusive under BETWEEN.
		mFilterDate = "fldTimestamp" + " BETWEEN '"
				+ Shared.fmtSqlDate.print(dt) + " 00:00:00'" + " AND '"
				+ Shared.fmtSqlDate.print(dt) + " 23:59:59'";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audit_layout);
		ButterKnife.bind(this);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		if (toolbar != null) {

			// The audit_log preference only adds a disabled mark to the title; entries are still
			// loaded and shown.
			if (sp.getBoolean("audit_log", false)) {
				toolbar.setTitle(getResources().getString(R.string.lbl_audit_logs));
			} else {
				toolbar.setTitle(getResources().getString(R.string.lbl_audit_logs) + " ("+ getResources().getString(R.string.lbl_disabled)+")");
			}

			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Normal-size screens are locked to portrait, while larger sizes keep free rotation.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		dt = new DateTime();
		onDateChangedDayOfMonth = dt.getDayOfMonth();
		onDateChangedYear = dt.getYear();
		onDateChangeMonthOfYear = dt.getMonthOfYear();
		onChangeDateDisplay = String.format(Locale.UK, "%02d",
				onDateChangedDayOfMonth)
				+ "/"
				+ String.format(Locale.UK, "%02d", onDateChangeMonthOfYear)
				+ "/" + onDateChangedYear;
		mFilterDate = "fldTimestamp" + " BETWEEN '"
				+ Shared.fmtSqlDate.print(dt) + " 00:00:00'" + " AND '"
				+ Shared.fmtSqlDate.print(dt) + " 23:59:59'";

		// Data is loaded before the adapter is built so that the first display already has rows.
		data = getAuditsFromDB();

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recycler_view.setLayoutManager(mLayoutManager);
		recycler_view.setItemAnimator(new DefaultItemAnimator());
		recycler_view.addItemDecoration(new DividerItemDecoration(this,
				DividerItemDecoration.VERTICAL));
		// Rows have an empty click handler, so tapping one does nothing.
		mAdapter = new AuditLogsAdapter(data, new AuditLogsAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(AuditLog item) {
			}
		});
		recycler_view.setAdapter(mAdapter);
	}

	private List<AuditLog> getAuditsFromDB() {
		Cursor cursor = null;

		// Selection
		String str = mFilterDate;
		if (mFilter != null)
			str += " AND " + "fldAction" + "='"
					+ mFilter + "'";
		if (mFilterUser != 0)
			str = str + " AND " + "fldUserID" + "="+mFilterUser;
		Log.e("AuditLog str ", "selection ... " + str);
		cursor = getContentResolver()
				.query(PosandroBase.Audit.CONTENT_URI, projections, str, null,
						"fldTimestamp" + " DESC");

		List<AuditLog> data = new ArrayList<>();
		AuditLog item = null;
		// moveToFirst returns false on an empty result, which leaves the list empty rather than
		// null.
		if (cursor != null && cursor.moveToFirst()) {

			while (cursor.isAfterLast() == false) {
				item = new AuditLog();
				item.setTimestamp(cursor.getString(cursor
						.getColumnIndexOrThrow("fUpdatedDate")));
				item.setName(cursor.getString(cursor
						.getColumnIndexOrThrow("fldName")));
				item.setAction(cursor.getString(cursor
						.getColumnIndexOrThrow("fldAction")));
				item.setReference(cursor.getLong(cursor
						.getColumnIndexOrThrow("fldSentBy")));
				item.setAmount(cursor.getDouble(cursor
						.getColumnIndexOrThrow("fldAmount")));
				// insert into List
				data.add(item);
				cursor.moveToNext();
			}// while
		}// if
		// The cursor is closed whether or not it held rows.
		if (cursor != null)
			cursor.close();

		return data;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids 1 and 2 are the values switched on in onOptionsItemSelected.
		MenuItem miFilter = menu.add(Menu.NONE, 1, 1, R.string.filter);
		miFilter.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		MenuItem miDelete = menu.add(Menu.NONE, 2, 2, R.string.lbl_clear_history);
		miDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		miDelete.setIcon(R.drawable.ic_action_delete);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Other ids, such as the home/up button, reach only the super call.
		switch (item.getItemId()) {
			case 1:
				showFilterDialog();
				break;
			case 2:
				showDeleteAuditDialog();
				break;
		}// switch

		return super.onOptionsItemSelected(item);
	}

	private void showDeleteAuditDialog() {
		new MaterialDialog.Builder(this)
				.iconRes(android.R.drawable.ic_dialog_info).title(getResources().getString(R.string.app_not))
				.content(getResources().getString(R.string.msg_delete_all_audit_logs))
				.positiveText(getResources().getString(R.string.yes)).negativeText(getResources().getString(R.string.no))
				.theme(Theme.DARK)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						// A null selection deletes every audit row; refreshData then shows the
						// resulting empty list.
						getContentResolver().delete(PosandroBase.Audit.CONTENT_URI, null, null);
						refreshData();
						dialog.dismiss();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						super.onNegative(dialog);
					}
				})
				.show();
	}

	private void showFilterDialog() {
		EditText txt_date;
		Spinner spn_action, spn_user;
		// autoDismiss is off, so each button dismisses the dialog itself, and cancelable is off so
		// that back or an outside tap cannot close it. Spinner and date choices are written to the
		// fields as they change, so Cancel skips the re-query but the next refresh still uses
		// those choices.
		filterDialog = new MaterialDialog.Builder(this)
				.title(getResources().getString(R.string.filter))
				.customView(R.layout.audit_filter_dialog, false)
				.positiveText(getResources().getString(R.string.save))
				.negativeText(android.R.string.cancel).theme(Theme.DARK)
				.cancelable(false).autoDismiss(false)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						refreshData();
						dialog.dismiss();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						dialog.dismiss();
					}
				}).build();

		txt_date = (EditText) filterDialog.findViewById(R.id.txt_date);
		spn_action = (Spinner) filterDialog.findViewById(R.id.spn_action);
		spn_user = (Spinner) filterDialog.findViewById(R.id.spn_user);

		// Show the currently chosen date
		txt_date.setText(onChangeDateDisplay);
		// Rebuilt from dt each time the dialog opens so that the query matches the date shown in
		// txt_date.
		mFilterDate = "fldTimestamp" + " BETWEEN '"
				+ Shared.fmtSqlDate.print(dt) + " 00:00:00'" + " AND '"
				+ Shared.fmtSqlDate.print(dt) + " 23:59:59'";


		//Action
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.audit_list, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_action.setAdapter(adapter);
		// Restores the previous action choice by its text.
		if(spnActionSelectedItem!=null) spn_action.setSelection(adapter.getPosition(spnActionSelectedItem));
		spn_action.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View view,
									   int position, long id) {
				// Position 0 clears the action filter; positions 1 to 6 map to fixed action
				// strings and must stay in the same order as the audit_list entries.
				spnActionSelectedItem=parentView.getSelectedItem().toString();
				switch (position) {
					case 0:
						mFilter = null;
						spnActionSelectedItem = null;
						break;
					case 1:
						mFilter = "DISCOUNT ORDER";
						break;
					case 2:
						mFilter = "DISCOUNT LINE";
						break;
					case 3:
						mFilter = "VOID ORDER";
						break;
					case 4:
						mFilter = "DELETE ORDER";
						break;
					case 5:
						mFilter = "DELETED LINE";
						break;
					case 6:
						mFilter = "OPEN DRAWER";
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		//User
		Cursor c = getContentResolver().query(PosandroBase.User.CONTENT_URI, projectionsUser, null,null,null);
		List<Integer> userIDs = new ArrayList<>();
		int i = 0, userID;
		String userName;
		// The array is one longer than the user count because index 0 holds the "please select"
		// entry.
		String[] arrayUser = new String[c.getCount()+1]; //Length +1 because we add the blank entry "Please select"
		arrayUser[0] = getResources().getString(R.string.lbl_please_select);
		if (c.moveToFirst()) {
			// populate the array "arrayUser" & the list "userIDs"
			while (c.isAfterLast() == false) {
				userID = c.getInt(c.getColumnIndexOrThrow("_id"));
				userName = c.getString(c.getColumnIndexOrThrow("fldName"));

				//---add the user to the lists---
				userIDs.add(userID);
				// arrayUser[i+1] pairs with userIDs index i, so spinner position p maps to
				// userIDs.get(p-1).
				arrayUser[i+1]=userName; //Add 1 because of the blank entry "Please select"
				i++;
				c.moveToNext();
			} //while
		} //if
		c.close(); //close cursor
		ArrayAdapter<String> adapter_user;
		//---create an ArrayAdapter---
		adapter_user = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				arrayUser);
		adapter_user.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_user.setAdapter(adapter_user);
		// getPosition returns the first matching name, so with two users of the same name the
		// first one is selected.
		if(spnUserSelectedItem!=null) spn_user.setSelection(adapter_user.getPosition(spnUserSelectedItem));
		spn_user.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
				if(position == 0) {
					mFilterUser = 0;
					spnUserSelectedItem = null;
				} else {
					mFilterUser = userIDs.get(position - 1);
					spnUserSelectedItem=parentView.getSelectedItem().toString();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}
		});

		filterDialog.findViewById(R.id.txt_date).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the stored date with the month turned back to 0-based, and
				// it reports the new date to this activity's onDateSet.
				DatePickerDialog c = new DatePickerDialog(AuditLogs.this,
						AuditLogs.this, onDateChangedYear,
						onDateChangeMonthOfYear-1, onDateChangedDayOfMonth);
				c.show();
			}
		});

		filterDialog.show();
	}

	private void refreshData() {

		// Re-runs the query with the current filters and replaces the adapter's rows before
		// notifying it.
		mAdapter.setData(getAuditsFromDB());
		mAdapter.notifyDataSetChanged();
	}

}
