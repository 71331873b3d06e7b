/*
 * Shows a numeric keypad dialog that collects a four-digit PIN and, depending on the bundle's
 * "TYPE" string, uses it to clock an employee in, clock one out, authorise a tender, or check a
 * named permission column in the user table. Digit buttons append to the PIN field, and a text
 * watcher runs the matching check once exactly four characters are present. Each check looks the
 * PIN up in the user table through the content resolver. On success it updates the Home activity
 * or calls back the PinListener context, then dismisses the dialog. On failure it shows a toast
 * and clears the field so the user can try again.
 */
package com.melterio.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.melterio.R;
import com.melterio.data.PosandroBase;
import com.melterio.models.ClockIn;
import com.melterio.ui.Home;

import java.util.Arrays;

import org.joda.time.DateTime;

public class PinHelper {

    /**
     * Values of "TYPE" that are handled as permission checks. accessLevel reads the user column
     * with the same name, so a value here without a matching column always ends as access denied
     * unless the user is id 2 or the type is "AccessNewOrder".
     */
    private static final String[] ACCESS_FIELDS = new String[]{
            "fldAccessBI",
            "fldAccessDiscounts",
            "fldAccessVoid",
            "fldAccessDelete",
            "fldAccessReplenish",
            "fldAccessSplit",
            "fldAccessCash",
            "fldAccessModifyLine",
            "fldAccessDeleteLine",
            "fldAccessSync",
            "fldAccessOverrideLine",
            "fldAccessSalesPrint",
            "fldAccessOrders",
            "AccessSettings",
            "AccessAudit",
            "AccessNewOrder",
            "AccessPushMessage"
    };

    /**
     * Columns read by clockIn, clockOut and tenderRequest; accessLevel asks for all columns
     * instead because the permission column it needs varies with the request.
     */
    private final String[] projections = {
            "_id", "fldName", "fldPin", "fldAccess"
    };

    private final Context context;

    /**
     * Request data shared by the dialog and every check. It carries "TYPE" and per-type inputs
     * such as "name", "id", "uid" and "accountid", and the tender and access checks write the
     * matched user into it before handing it to the listener.
     */
    private Bundle bundle;

    private EditText txt_pin;

    private MaterialDialog dialog;

    /**
     * Assigned by casting the context only on the tender and access paths, so for those types the
     * context must implement PinListener or the cast throws ClassCastException.
     */
    private PinListener activity;

    public PinHelper(Context context) {
        this.context = context;
    }

    /**
     * Stores the request and then builds the dialog; the no-argument overload reads the bundle
     * field, so this form must be used before it.
     */
    public void showPinDialog(Bundle bundle) {
        this.bundle = bundle;
        showPinDialog();
    }

    public void showPinDialog() {

        String title;

        // A switch on a null string throws NullPointerException, so the bundle must carry "TYPE";
        // only the clock-out title takes the bundle's "name" as a format argument.
        switch (bundle.getString("TYPE")) {
            case "CLOCK_OUT":
                title = String.format(this.context.getResources().getString(R.string.lbl_clock_out), bundle.getString("name"));
                break;
            case "CLOCK_IN":
                title = context.getResources().getString(R.string.lbl_clock_in);
                break;
            default:
                title = context.getResources().getString(R.string.lbl_enter_pin);
        }

        dialog = new MaterialDialog.Builder(context)
                .title(title)
                .customView(R.layout.pin, true)
                .theme(Theme.DARK)
                .autoDismiss(true)
                .build();

        // The PIN field and keypad buttons come from the custom layout, so they are looked up on
        // the built dialog before it is shown.
        txt_pin = (EditText) dialog.findViewById(R.id.txt_pin);

        // Each digit button rewrites the whole text with its digit appended, which fires the
        // watcher below once per press; pressing 1, 2, 3, 4 gives "1", "12", "123", "1234" and
        // only the last runs a check.
        dialog.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_pin.setText(txt_pin.getText().toString() + "1");
            }
        });

        dialog.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_pin.setText(txt_pin.getText().toString() + "2");
            }
        });

        dialog.findViewById(R.id.btn3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_pin.setText(txt_pin.getText().toString() + "3");
            }
        });

        dialog.findViewById(R.id.btn4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_pin.setText(txt_pin.getText().toString() + "4");
            }
        });

        dialog.findViewById(R.id.btn5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_pin.setText(txt_pin.getText().toString() + "5");
            }
        });

        dialog.findViewById(R.id.btn6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_pin.setText(txt_pin.getText().toString() + "6");
            }
        });

        dialog.findViewById(R.id.btn7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_pin.setText(txt_pin.getText().toString() + "7");
            }
        });

        dialog.findViewById(R.id.btn8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_pin.setText(txt_pin.getText().toString() + "8");
            }
        });

        dialog.findViewById(R.id.btn9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_pin.setText(txt_pin.getText().toString() + "9");
            }
        });

        dialog.findViewById(R.id.btn0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_pin.setText(txt_pin.getText().toString() + "0");
            }
        });

        // Emptying the field also fires the watcher, but a length of 0 matches no branch, so
        // nothing runs.
        dialog.findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_pin.setText("");
            }
        });

        txt_pin.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                // Checks run only at exactly four characters; a fifth press gives length 5 and
                // nothing happens until the field is cleared. Failed checks call setText(""),
                // which re-enters this watcher harmlessly with an empty string.
                if (s.toString().length() == 4) {

                    // A TYPE that is not a clock type, "TENDER" or a listed access field does
                    // nothing at four digits, and the dialog stays open.
                    if (bundle.getString("TYPE").equals("CLOCK_IN"))
                        clockIn(s.toString());
                    else if (bundle.getString("TYPE").equals("CLOCK_OUT"))
                        clockOut(s.toString());
                    else if (bundle.getString("TYPE").equals("TENDER")) {
                        activity = ((PinListener) context);
                        tenderRequest(s.toString());
                    } else if (Arrays.asList(ACCESS_FIELDS).contains(bundle.getString("TYPE"))) {
                        activity = ((PinListener) context);
                        accessLevel(s.toString());
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        dialog.show();
    }

    /**
     * Finds the first user whose PIN matches and inserts an open clock row only if that user has
     * none yet. When an open row already exists, nothing is inserted and no message is shown, but
     * the dialog is still dismissed.
     */
    private void clockIn(String pin) {

        Cursor mCursor;
        String mWhereClause = "fldPin=?";
        mCursor = context.getContentResolver().query(PosandroBase.User.CONTENT_URI, projections, mWhereClause, new String[]{pin}, null);

        if (mCursor != null && mCursor.moveToFirst()) {
            int uid = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
            String name = mCursor.getString(mCursor.getColumnIndexOrThrow("fldName"));

            //Check if the employee is already clocked in...
            Cursor clkcursor;
            // An open shift is a row with a non-empty fldIn and an empty fldOut, the same shape
            // the insert below writes.
            String clockwhereClause = "fldUserID=" + uid + " AND fldIn!='' AND fldOut=''";

            clkcursor = context.getContentResolver().query(PosandroBase.Clock.CONTENT_URI, new String[]{"_id"}, clockwhereClause, null, null);

            if (clkcursor != null) {
                if (!clkcursor.moveToFirst()) {

                    //Set punch in and punch out values for the employee
                    DateTime dt = new DateTime();

                    String timein = Shared.fmt.print(dt);

                    //Store information in a contentvalues object
                    ContentValues mNewValues = new ContentValues();
                    // The ClockIn model mirrors the inserted values so it can be sent to the web
                    // service once it holds the new row id.
                    ClockIn ci = new ClockIn();

                    //Add data
                    ci.setUid(uid);
                    ci.setName(name);
                    ci.setIn(timein);
                    ci.setOut("");
                    ci.setPushID("");

                    mNewValues.put("fldUserID", uid);
                    mNewValues.put("fldName", name);
                    mNewValues.put("fldIn", timein);
                    mNewValues.put("fldOut", "");
                    mNewValues.put("fldPushID", "");

                    //Add record to device
                    Uri myRowUri = context.getContentResolver().insert(
                            PosandroBase.Clock.CONTENT_URI,
                            mNewValues
                    );

                    if (myRowUri != null) {
                        // The new row id is the last path segment of the URI returned by insert.
                        ci.setId(ContentUris.parseId(myRowUri));
                        // Online, the shift is sent at once under the bundle's "accountid", which
                        // defaults to 0 when absent. Offline, fldSent is set to 0 on the new row
                        // so it stays marked as unsent.
                        if (Shared.isOnline(context)) {
                            MultiSyncEmployee msew = new MultiSyncEmployee(context);
                            int catid = bundle.getInt("accountid", 0);
                            msew.clockSyncToWS(catid, ci);
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("fldSent", 0);
                            context.getContentResolver().update(myRowUri, values, null, null);
                        }

                        // Runs syncOperation for the new row id and passes the returned record to
                        // Home's clock adapter, so the context must be Home here or the cast
                        // fails.
                        ClockIn cii = new MultiSyncEmployee(context, ((Home) context).multipleDeviceSyncing).syncOperation(ci.getId());
                        ((Home) (context)).clockAdapter.clockInEmployee(cii);
                    }

                    // The confirmation uses the same moment dt as the stored in-time, but printed
                    // with the display formatter.
                    Shared.MsgDialog(context, String.format(context.getResources().getString(R.string.lbl_clocked_in), name, Shared.fmtDisplayKitchen.print(dt)), context.getResources().getString(R.string.app_not));
                }

                clkcursor.close();
            }

            mCursor.close();

            dialog.dismiss();

        } else {
            Toast.makeText(context, context.getResources().getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
            if (mCursor != null)
                mCursor.close();
            txt_pin.setText("");
        }
    }

    private void clockOut(String pin) {

        // The caller supplies the clock row ("id") and the user it belongs to ("uid"); getLong
        // returns 0 for a missing key.
        long clockId = bundle.getLong("id");
        long value = bundle.getLong("uid");
        String name = bundle.getString("name");

        //Compare entered pin code with employee's with same uid as the one clicked...
        Cursor mCursor;
        // The PIN must belong to that particular user, so a valid PIN from another employee is
        // rejected. The user id goes into the clause as a number, and the PIN is bound as an
        // argument.
        String mWhereClause = "fldPin=? AND _id=" + value;

        mCursor = context.getContentResolver().query(PosandroBase.User.CONTENT_URI, projections, mWhereClause, new String[]{pin}, null);

        if (mCursor != null && mCursor.moveToFirst()) {
            //set punch out time
            DateTime dt = new DateTime();
            String timeout = Shared.fmt.print(dt);

            ContentValues mNewValues = new ContentValues();
            mNewValues.put("fldOut", timeout);
            // fldSent goes back to 0 so the changed row counts as unsent again.
            mNewValues.put("fldSent", 0);

            Uri clockUri = ContentUris.withAppendedId(PosandroBase.Clock.CONTENT_ID_URI_BASE, clockId);

            // Updates by id URI. If no row changes, for example with id 0 from a missing "id",
            // nothing is synced or shown, yet the dialog still closes below.
            int rowUpdated = context.getContentResolver().update(clockUri, mNewValues, null, null);

            if (rowUpdated > 0) {

                MultiSyncEmployee me = new MultiSyncEmployee(context, ((Home) context).multipleDeviceSyncing);
                me.syncOperation(clockId);

                ((Home) (context)).clockAdapter.clockOutEmployee(value);

                Shared.MsgDialog(context, String.format(context.getResources().getString(R.string.lbl_clocked_out), name, Shared.fmtDisplayKitchen.print(dt)), context.getResources().getString(R.string.app_not));
            }

            dialog.dismiss();

            mCursor.close();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.incorrect_employee_pin), Toast.LENGTH_SHORT).show();
            if (mCursor != null)
                mCursor.close();
            txt_pin.setText("");
        }
    }

    /**
     * Accepts the PIN only if it belongs to user 2 or to a user with an open clock row. For
     * example, with users 5 and 7 clocked in, the clause becomes "_id IN (2,5,7)".
     */
    private void tenderRequest(String pin) {

        Cursor clkCursor;
        String clkWhereClause = "fldIn!='' AND fldOut=''";
        clkCursor = context.getContentResolver().query(PosandroBase.Clock.CONTENT_URI, new String[]{"fldUserID"}, clkWhereClause, null, null);
        // Seeding the list with 2 keeps the IN list from ever being empty, even when nobody is
        // clocked in; a user with two open rows is simply listed twice.
        StringBuilder uid = new StringBuilder();
        //User 2 may always tender, besides the clocked-in employees
        uid.append(2);

        if (clkCursor != null) {
            if (clkCursor.moveToFirst()) {
                while (!clkCursor.isAfterLast()) {
                    int user_id = clkCursor.getInt(clkCursor.getColumnIndexOrThrow("fldUserID"));
                    uid.append(",").append(user_id);
                    clkCursor.moveToNext();
                }
            }
            clkCursor.close();
        }

        Cursor mCursor;
        String mWhereClause = "fldPin=? AND _id IN (" + uid.toString() + ")";

        mCursor = context.getContentResolver().query(PosandroBase.User.CONTENT_URI, projections, mWhereClause, new String[]{pin}, null);

        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                long uid1 = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
                String fldName = mCursor.getString(mCursor.getColumnIndexOrThrow("fldName"));

                // The matched user's id (as a long under "_id") and name are added to the shared
                // bundle before the callback reads it.
                bundle.putLong("_id", uid1);
                bundle.putString("fldName", fldName);

                activity.onTenderAccess(bundle);
                dialog.dismiss();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.lbl_incorrect_tender_pin), Toast.LENGTH_SHORT).show();
                txt_pin.setText("");
            }

            mCursor.close();
        }
    }

    /**
     * Any user may match the PIN. Access is granted when the user's column named by TYPE holds 1,
     * when TYPE is "AccessNewOrder", or when the user id is 2.
     */
    private void accessLevel(String pin) {

        final String field = bundle.getString("TYPE");

        Cursor mCursor;
        String mWhereClause = "fldPin=?";
        mCursor = context.getContentResolver().query(PosandroBase.User.CONTENT_URI, null, mWhereClause, new String[]{pin}, null);

        if (mCursor != null && mCursor.moveToFirst()) {
            int uid = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
            String fldName = mCursor.getString(mCursor.getColumnIndexOrThrow("fldName"));

            boolean access;

            // getColumnIndex returns -1 for a missing column, so an unknown field leaves access
            // false instead of throwing.
            if (mCursor.getColumnIndex(field) > 0)
                access = mCursor.getInt(mCursor.getColumnIndexOrThrow(field)) == 1;
            else
                access = false;

            // A new order needs only a valid PIN, whatever the user's column holds.
            if (field.equals("AccessNewOrder"))
                access = true;

            //User 2 always has access
            if (!(access || uid == 2)) {
                Toast.makeText(context, context.getResources().getString(R.string.msg_access_denied), Toast.LENGTH_SHORT).show();
                txt_pin.setText("");
            } else {
                // Unlike the tender path, the user id is stored as an int under "fldUserID", so
                // listeners must read the key that matches the callback.
                bundle.putInt("fldUserID", uid);
                bundle.putString("fldName", fldName);
                activity.onPinAccess(bundle);
                dialog.dismiss();
            }

            mCursor.close();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.msg_user_not_found), Toast.LENGTH_SHORT).show();
            if (mCursor != null)
                mCursor.close();
            txt_pin.setText("");
        }
    }

    /**
     * Callbacks the hosting context implements: onTenderAccess after a successful tender PIN and
     * onPinAccess after a granted permission check. Each receives the request bundle extended with
     * the matched user.
     */
    public interface PinListener {
        void onPinAccess(Bundle bundle);

        void onTenderAccess(Bundle bundle);
    }
}
