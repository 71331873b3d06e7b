/*
 * Builds the settings screen from a preference XML and attaches click handlers that edit shared
 * preferences, the local Setting content-provider row and remote state. Printer slots are filled
 * by a background Star printer search, checked by a status task, and exercised by a test print
 * that assembles raster or line-mode bytes from the stored header, footer and logo. Multi-device
 * sync signs the Firebase user in or out with credentials derived from the stored email and
 * account id, and the auth-state listener then restarts at the login screen. SumUp login, currency
 * and settings actions keep their outcome in preferences, with their results delivered through
 * sumUpResult. Deactivation calls a web service and, on success, wipes local data and returns to
 * registration.
 */
package com.melterio.ui.setting;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.melterio.R;
import com.melterio.data.PosandroBase;
import com.melterio.service.ServiceAPI;
import com.melterio.stariosdk.PrinterFunctions;
import com.melterio.stariosdk.RasterDocument;
import com.melterio.stariosdk.StarBitmap;
import com.melterio.ui.welcome.Login;
import com.melterio.ui.welcome.Register;
import com.melterio.utils.Shared;
import com.melterio.utils.Utils;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.sumup.merchant.reader.api.SumUpAPI;
import com.sumup.merchant.reader.api.SumUpLogin;
import com.sumup.merchant.reader.api.SumUpPayment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Preference screen that also receives SumUp results through the Settings.SumUpResponse callback;
 * nearly all behaviour lives in listeners created in onCreate and in the nested dialogs and
 * background tasks.
 */
public class PreferenceFragment extends android.preference.PreferenceFragment implements Settings.SumUpResponse {
    private static final String TAG = PreferenceFragment.class.getName();
    /**
     * Fragment-wide preferences, assigned in onCreate after the auth listener and the multi-device
     * click listener are built; every handler reads and writes through it only when invoked, which
     * happens after onCreate returns.
     */
    private SharedPreferences prefs;
    /**
     * Holds whichever DialogFragment was shown last (reset reference, service charge or report
     * email); each click replaces it.
     */
    private DialogFragment msgDialog;
    /**
     * Preferences whose titles or summaries change after creation, so they are kept beyond
     * onCreate.
     */
    private Preference sumupLogin, sumupCurrency, sumupLogout, sumupSettings, multipleDevices;
    /**
     * Kept as fields so the auth-state listener and the Firebase completion callbacks can dismiss
     * them once a sign-in or sign-out finishes.
     */
    private MaterialDialog dialogMultiSyncConfirm, dialogMultiSyncProgress;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Set to true only when the user confirms a multi-sync toggle; the auth listener uses it to
     * tell a user-driven change from the callback Firebase makes when the listener is registered,
     * and only then restarts at the login screen.
     */
    private boolean enteredMultiSyncPin = false;

    /**
     * Registers the auth listener only while the fragment is started, pairing with onStop; the
     * null check covers the case where onCreate has not yet assigned mAuth.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Add auth state listener
        if (mAuth != null)
            mAuth.addAuthStateListener(mAuthListener);
    }

    /**
     * Removes the same listener instance that onStart added, so no title updates or restarts
     * happen while the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Remove auth state listener
        if (mAuth != null)
            mAuth.removeAuthStateListener(mAuthListener);
    }

    /**
     * Creates the Firebase account used for multi-sync; a successful creation also signs the user
     * in, which fires the auth listener that updates the title and restarts. On failure the
     * progress dialog is closed and the exception text is shown as a toast; nothing is retried.
     */
    private void createFirebaseUser(String acc, String pw) {
        mAuth.createUserWithEmailAndPassword(acc, pw).addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (dialogMultiSyncProgress != null)
                    dialogMultiSyncProgress.dismiss();
                if (!task.isSuccessful())
                    Toast.makeText(getActivity(), String.valueOf(task.getException()), Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * First step of enabling multi-sync: tries to sign in, and on any failure falls back to
     * creating the account. The progress dialog is dismissed before the fallback runs, so account
     * creation proceeds without it; success on either path reaches the auth listener.
     */
    private void signInFirebase(String acc, final String pw) {
        mAuth.signInWithEmailAndPassword(acc, pw).addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (dialogMultiSyncProgress != null)
                    dialogMultiSyncProgress.dismiss();
                // Sign-in failed: create the account instead
                if (!task.isSuccessful()) {
                    // Re-reads the email and account id from preferences and rebuilds the same
                    // password form, e.g. account id 42 gives "ACC:42" and a missing id gives
                    // "ACC:0".
                    String email = getPreferenceManager().getSharedPreferences().getString("email", "");
                    int accountid = getPreferenceManager().getSharedPreferences().getInt("accountid", 0);
                    String cred = ""+accountid;
                    createFirebaseUser(email, "ACC:"+cred);
                }
            }
        });
    }

    /**
     * Inflates the preference hierarchy, looks up each preference by key and attaches its handler;
     * the real work happens later in callbacks, so the order here matters only for the fields
     * those callbacks read.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call, which returns null for keys absent from this
        // XML.
        addPreferencesFromResource(R.xml.preferences);

        Preference email_report = findPreference("edittext_preference");
        Preference deactivate = findPreference("deactivate");
        Preference service = findPreference("service_preference");
        Preference reset_ref = findPreference("reset_ref");
        Preference tender_type = findPreference("default_tender_type");
        multipleDevices = findPreference("multiple_devices");
        Preference pref_numOfTables = findPreference("number_of_tables");
        sumupLogin = findPreference("sumup_login");
        sumupLogout = findPreference("sumup_logout");
        sumupSettings = findPreference("sumup_settings");
        sumupCurrency = findPreference("sumup_currency");

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        // Updates the multi-device title and stores the user's UID (an empty string when signed
        // out) under userUID, closes both multi-sync dialogs, and after a user-confirmed toggle
        // clears back to the Login activity and finishes this one.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                // getCurrentUser decides the state on every callback, so the title follows
                // Firebase rather than any stored flag.
                if (user != null) {
                    // User is signed in
                    multipleDevices.setTitle(getResources().getString(R.string.lbl_multiple_device) + " - Enabled");
                    Log.e(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                    prefs.edit().putString("userUID", user.getUid()).apply();
                } else {
                    // User is signed out
                    multipleDevices.setTitle(getResources().getString(R.string.lbl_multiple_device) + " - Disabled");
                    Log.e(TAG, "onAuthStateChanged:signed_out");
                    prefs.edit().putString("userUID", "").apply();
                }
                // Both multi-sync dialogs use autoDismiss(false), so this is where they close once
                // the Firebase operation completes.
                if (dialogMultiSyncProgress != null)
                    dialogMultiSyncProgress.dismiss();
                if (dialogMultiSyncConfirm != null)
                    dialogMultiSyncConfirm.dismiss();
                // After multi-sync was toggled, restart at the login screen
                if (enteredMultiSyncPin) {
                    // Reached only after enableDisableMultiSync set the flag;
                    // FLAG_ACTIVITY_CLEAR_TOP together with finish leaves Login as the screen the
                    // user returns to.
                    Intent i = new Intent(getActivity(), Login.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    getActivity().finish();
                }
            }
        };
        // Multi-sync needs an outlet id above zero; otherwise a message reports it missing. The
        // confirm dialog stays open until the acknowledgement box is ticked, because autoDismiss
        // is off and onPositive neither dismisses nor proceeds while it is unchecked.
        multipleDevices.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                int outletID = prefs.getInt("outletID", 0);
                if (outletID > 0) {
                    dialogMultiSyncConfirm = new MaterialDialog.Builder(getActivity())
                            .title(getResources().getString(R.string.lbl_multi_sync))
                            .customView(R.layout.multi_sync_confirm, true)
                            .positiveText(getResources().getString(R.string.ok))
                            .negativeText(android.R.string.cancel)
                            .theme(Theme.DARK)
                            .cancelable(false)
                            .autoDismiss(false)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    CheckBox chk = (CheckBox) dialog.findViewById(R.id.chk_multi_sync);
                                    // A ticked box starts the toggle; the dialog is left open and
                                    // is dismissed later by the auth listener.
                                    if (chk.isChecked()) {
                                        enableDisableMultiSync();
                                    } else {
                                        Toast.makeText(getActivity(),getResources().getString(R.string.lbl_multi_sync_ack), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    dialog.dismiss();
                                }
                            })
                            .build();
                    // With a user already signed in, the same dialog acts as a disable
                    // confirmation, so its positive button is relabelled and coloured red.
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        dialogMultiSyncConfirm.setActionButton(DialogAction.POSITIVE, getResources().getString(R.string.lbl_disable));
                        dialogMultiSyncConfirm.getActionButton(DialogAction.POSITIVE).setTextColor(getResources().getColor(R.color.red));
                    }
                    dialogMultiSyncConfirm.show();
                } else {
                    Shared.MsgDialog(getActivity(),
                            getResources().getString(R.string.lbl_missing_outlet_id),
                            getResources().getString(R.string.app_not));
                }
                return true;
            }
        });
        // Four printer slots, each titled below with its stored address.
        Preference myIP1Pref = findPreference("ip1");
        Preference myIP2Pref = findPreference("ip2");
        Preference myIP3Pref = findPreference("ip3");
        Preference myIP4Pref = findPreference("ip4");
        Preference myStatusPref = findPreference("status");
        Preference myPrintPref = findPreference("test_print");
        Preference myClearIPPref = findPreference("clear_ips");
        Preference myBuzzIPPref = findPreference("buzz_ips");
        Preference myAutoKitchenPref = findPreference("auto_kitchen_print_ips");

        prefs = getPreferenceManager().getSharedPreferences();

        // Titles show the stored address after the label; an unset slot ends with " - " and
        // nothing after it.
        myIP1Pref.setTitle(getResources().getString(R.string.lbl_ip) + " - " + prefs.getString("ip1", ""));
        myIP2Pref.setTitle(getResources().getString(R.string.lbl_ip2) + " - " + prefs.getString("ip2", ""));
        myIP3Pref.setTitle(getResources().getString(R.string.lbl_ip3) + " - " + prefs.getString("ip3", ""));
        myIP4Pref.setTitle(getResources().getString(R.string.lbl_ip4) + " - " + prefs.getString("ip4", ""));

        // Reset-reference dialog; setCancelable(false) leaves Save or Cancel as the only ways to
        // close it.
        reset_ref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                msgDialog = MsgDialogResetRefYN.newInstance();
                msgDialog.show(getFragmentManager(), "msgDialogReset");
                msgDialog.setCancelable(false);
                return true;
            }
        });

        // Service charge dialog, shown non-cancelable the same way.
        service.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                msgDialog = ServiceDialog.newInstance();
                msgDialog.show(getFragmentManager(), "msgDialogService");
                msgDialog.setCancelable(false);
                return true;
            }
        });
        // Asks for a table count and stores it as number_of_tables. inputRangeRes allows 1 to 3
        // characters, and because alwaysCallInputCallback runs the check on every keystroke, an
        // empty field or a value over 100 (e.g. "150") disables the OK button.
        pref_numOfTables.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final int numberOfTables = prefs.getInt("number_of_tables", 0);
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.lbl_table_numbers)
                        .content(R.string.lbl_table_number_summary)
                        .inputType(InputType.TYPE_CLASS_NUMBER)
                        .inputRangeRes(1, 3, R.color.red)
                        .alwaysCallInputCallback()
                        .input("0", "" + numberOfTables, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                if (input.toString().isEmpty() || Integer.parseInt(input.toString()) > 100)
                                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                            }
                        })
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                // Reads the field text at confirmation and stores it as an int
                                // under number_of_tables.
                                prefs.edit().putInt("number_of_tables", Integer.parseInt(dialog.getInputEditText().getText().toString())).apply();
                            }
                        })
                        .show();
                return true;
            }
        });
        // Device deactivation: connectivity is checked before asking and again on confirmation,
        // since the network may drop while the question is open.
        deactivate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (Shared.isOnline(getActivity())) {
                    new MaterialDialog.Builder(getActivity())
                            .iconRes(android.R.drawable.ic_dialog_info)
                            .title(getResources().getString(R.string.app_not))
                            .content(getResources().getString(R.string.lbl_c_deactivate))
                            .positiveText(getResources().getString(R.string.yes))
                            .negativeText(getResources().getString(R.string.no))
                            .theme(Theme.DARK)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    if (Shared.isOnline(getActivity())) {
                                        final MaterialDialog progress = new MaterialDialog.Builder(getActivity())
                                                .content(R.string.deactivating_device)
                                                .progress(true, 0)
                                                .cancelable(false)
                                                .build();
                                        progress.show();
                                        // The request carries the stored uid, account id and
                                        // access token; missing ints are sent as "0" and a missing
                                        // token as an empty string.
                                        Map<String, String> parameters = new HashMap<>();
                                        parameters.put("uid", "" + prefs.getInt("uid", 0));
                                        parameters.put("account_id", "" + prefs.getInt("accountid", 0));
                                        parameters.put("token", prefs.getString("accessToken", ""));
                                        // enqueue runs the call off the main thread and delivers
                                        // onResponse or onFailure back on it, where the dialogs
                                        // are updated.
                                        Call<Object> objectCall = ServiceAPI.getServiceAPIClient(null).deactivateDevice(parameters);
                                        objectCall.enqueue(new Callback<Object>() {
                                            @Override
                                            public void onResponse(Call<Object> call, Response<Object> response) {
                                                Log.e(TAG , response.raw().networkResponse().toString());
                                                progress.dismiss();
                                                if (response.isSuccessful()) {
                                                    try {
                                                        // The body arrives as a generic Object, so it is
                                                        // serialised back to JSON with Gson and parsed with
                                                        // org.json to test for an error key; a 2xx reply
                                                        // carrying "error" shows that message and leaves the
                                                        // device untouched.
                                                        JSONObject data = new JSONObject(new Gson().toJson(response.body()));
                                                        if (data.has("error")) {
                                                            Shared.MsgDialog(getActivity(),
                                                                    data.getString("error"),
                                                                    getResources().getString(R.string.app_not));
                                                        } else {
                                                            // Success path: local data is wiped before signing
                                                            // out of Firebase and opening Register in a new
                                                            // task, which clears every activity behind it.
                                                            Utils.wipeAllData(getActivity());
                                                            //sign off multi-sync if enabled.
                                                            FirebaseAuth.getInstance().signOut();
                                                            Intent i = new Intent(getActivity() , Register.class);
                                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            getActivity().startActivity(i);
                                                        }
                                                    } catch (JSONException e) {
                                                        // A body that does not parse as a JSON object is
                                                        // only logged; the progress dialog is already closed
                                                        // and no message is shown.
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    // Non-2xx reply: shows the status code and message,
                                                    // e.g. "403 - Forbidden".
                                                    Shared.MsgDialog(getActivity(),
                                                            response.code() + " - " + response.message(),
                                                            getResources().getString(R.string.app_not));
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<Object> call, Throwable t) {
                                                // Network or conversion failure: the progress dialog
                                                // closes and the Throwable's text is shown.
                                                progress.dismiss();
                                                Shared.MsgDialog(getActivity(),
                                                        t.toString(), getResources().getString(R.string.app_not));
                                            }
                                        });
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.msg_not_online), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    super.onNegative(dialog);
                                }
                            })
                            .show();
                } else {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.msg_not_online),
                            Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        // Maps the stored tender type to its list position: CASH 1, CARD 2, CHEQUE 3, anything
        // else (including empty) 0. The selection handler applies the reverse mapping and stores
        // an empty string for position 0, so the order of array_default_payment must match these
        // numbers.
        tender_type.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String prefTenderType = prefs.getString("default_tender_type", "");
                int index = 0;
                if (prefTenderType.equals("CASH"))
                    index = 1;
                else if (prefTenderType.equals("CARD"))
                    index = 2;
                else if (prefTenderType.equals("CHEQUE"))
                    index = 3;

                new MaterialDialog.Builder(getActivity())
                        .title(R.string.lbl_please_select)
                        .items(R.array.array_default_payment)
                        .itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                String paymentType = "";
                                switch (which) {
                                    case 1:
                                        paymentType = "CASH";
                                        break;
                                    case 2:
                                        paymentType = "CARD";
                                        break;
                                    case 3:
                                        paymentType = "CHEQUE";
                                        break;
                                    default:
                                        //0 - None, default
                                        break;
                                }
                                // Saved on every selection, e.g. picking item 2 stores "CARD".
                                prefs.edit().putString("default_tender_type", paymentType).apply();
                                return true;
                            }
                        })
                        .show();
                return true;
            }
        });
        // Each IP slot launches a printer search tagged with its slot number, which decides which
        // keys and column the chosen port is written to.
        myIP1Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                new PrinterFinder(1).execute();
                return true;
            }
        });
        myIP2Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(
                    Preference arg0) {
                new PrinterFinder(2).execute();
                return true;
            }
        });
        myIP3Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                new PrinterFinder(3).execute();
                return true;
            }
        });
        myIP4Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                new PrinterFinder(4).execute();
                return true;
            }
        });
        // Buzz slots are stored as 1-based slot numbers joined by "|", while the dialog uses
        // 0-based indices. Stored "1|3" preselects items 0 and 2; choosing items 1 and 3 stores
        // "2|4"; choosing none stores an empty string, which then preselects nothing.
        myBuzzIPPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference stat) {
                String buzzIps = prefs.getString("buzz_ips", "");
                Integer[] items = null;
                if (!buzzIps.isEmpty()) {
                    String bIps[] = buzzIps.split("\\|");
                    items = new Integer[bIps.length];
                    for (int i = 0; i < bIps.length; i++) {
                        // Integer.valueOf throws on a non-numeric part, so the stored string must
                        // stay in the format written by the selection handler.
                        items[i] = Integer.valueOf(bIps[i]) - 1;
                    }
                }
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.lbl_please_select)
                        .items(R.array.array_buzz_ips)
                        .itemsCallbackMultiChoice(items,
                                new MaterialDialog.ListCallbackMultiChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                        StringBuilder stringBuilder = new StringBuilder();
                                        String buzzIP = "";
                                        // buzzIP is empty for the first index and "|" afterwards,
                                        // so a separator appears only between entries.
                                        for (int i : which) {
                                            stringBuilder.append(buzzIP).append(i + 1);
                                            buzzIP = "|";
                                        }
                                        prefs.edit().putString("buzz_ips", stringBuilder.toString()).apply();
                                        return true;
                                    }
                                })
                        .positiveText(R.string.ok)
                        .show();
                return true;
            }
        });
        // Same encoding and slot list as the buzz selection, stored under auto_kitchen_print_ips.
        myAutoKitchenPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference stat) {
                String buzzIps = prefs.getString("auto_kitchen_print_ips", "");
                Integer[] items = null;
                if (!buzzIps.isEmpty()) {
                    String bIps[] = buzzIps.split("\\|");
                    items = new Integer[bIps.length];
                    for (int i = 0; i < bIps.length; i++)
                        items[i] = Integer.valueOf(bIps[i]) - 1;
                }
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.lbl_please_select)
                        .items(R.array.array_buzz_ips)
                        .itemsCallbackMultiChoice(items,
                                new MaterialDialog.ListCallbackMultiChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                        StringBuilder stringBuilder = new StringBuilder();
                                        String buzzIP = "";
                                        for (int i : which) {
                                            stringBuilder.append(buzzIP).append(i + 1);
                                            buzzIP = "|";
                                        }
                                        prefs.edit().putString("auto_kitchen_print_ips", stringBuilder.toString()).apply();
                                        return true;
                                    }
                                })
                        .positiveText(R.string.ok)
                        .show();
                return true;
            }
        });
        // Queries all four stored addresses in slot order, empty ones included.
        myStatusPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference stat) {
                new PrinterStatusTask(prefs.getString("ip1", ""), prefs.getString("ip2", ""), prefs.getString("ip3", ""), prefs.getString("ip4", "")).execute();
                return true;
            }
        });
        // The test print always targets slot 4, using its address and the value saved as
        // ip4_model, which PrinterFinder fills with the discovered MAC address.
        myPrintPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference stat) {
                new PrintTestTask(prefs.getString("ip4", ""), prefs.getString("ip4_model", "")).execute();
                return true;
            }
        });
        // Clears all four stored addresses and the three port columns of the Setting row whose id
        // is the account id; slot 4 has no column there, so only its preference is cleared. Titles
        // are reset directly, without re-reading preferences.
        myClearIPPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference stat) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ip1", "").
                        putString("ip2", "").
                        putString("ip3", "").
                        putString("ip4", "").
                        apply();

                ContentValues values = new ContentValues();
                values.put("fldPort", "");
                values.put("fldPort2", "");
                values.put("fldPort3", "");
                // Define the part of the URI to update
                Uri settingUri = ContentUris.withAppendedId(
                        PosandroBase.Setting.CONTENT_ID_URI_BASE,
                        prefs.getInt("accountid", 0));
                getActivity().getContentResolver().update(settingUri, values, null, null);

                myIP1Pref.setTitle(getResources().getString(R.string.lbl_ip) + " - ");
                myIP2Pref.setTitle(getResources().getString(R.string.lbl_ip2) + " - ");
                myIP3Pref.setTitle(getResources().getString(R.string.lbl_ip3) + " - ");
                myIP4Pref.setTitle(getResources().getString(R.string.lbl_ip4) + " - ");
                return true;
            }
        });
        // Opens the report email dialog, non-cancelable like the other DialogFragments here.
        email_report.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                msgDialog = EmailDialogPref.newInstance();
                msgDialog.show(getFragmentManager(), "emailDialogPref");
                msgDialog.setCancelable(false);
                return true;
            }
        });
        /* Initialise SumUp actions variables */
        boolean isUserLoggedIn = prefs.getBoolean("sumupMerchantLoggedIn", false);
        // Summaries reflect stored SumUp state: the logged-in flag shows the success text, and a
        // stored currency code is shown as is.
        String merchantCurrency = prefs.getString("sumupMerchantCurrency", "");
        if (isUserLoggedIn)
            sumupLogin.setSummary(getResources().getString(R.string.lbl_login_successful));
        if (!merchantCurrency.isEmpty())
            sumupCurrency.setSummary(merchantCurrency);
        /* preference click listeners for SumUp settings */
        sumupLogin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Open the SumUp merchant login
                final SumUpLogin sumupLogin = SumUpLogin.builder("YOUR_SUMUP_AFFILIATE_KEY").build();
                // Request code 1 identifies the login result in sumUpResult.
                SumUpAPI.openLoginActivity(getActivity(), sumupLogin, 1);
                return true;
            }
        });
        // Offers a fixed list of seven SumUp currency codes; the stored code preselects its entry,
        // and index stays -1 when nothing is stored or the code is not in this list.
        sumupCurrency.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                List<String> arrayCurrencies = new ArrayList<>();
                arrayCurrencies.add(SumUpPayment.Currency.BRL.name());
                arrayCurrencies.add(SumUpPayment.Currency.CHF.name());
                arrayCurrencies.add(SumUpPayment.Currency.EUR.name());
                arrayCurrencies.add(SumUpPayment.Currency.GBP.name());
                arrayCurrencies.add(SumUpPayment.Currency.PLN.name());
                arrayCurrencies.add(SumUpPayment.Currency.SEK.name());
                arrayCurrencies.add(SumUpPayment.Currency.USD.name());
                String strMerchantCurrency = prefs.getString("sumupMerchantCurrency", "");
                int index = -1;
                if (!strMerchantCurrency.isEmpty()) {
                    index = arrayCurrencies.indexOf(strMerchantCurrency);
                }
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.lbl_please_select)
                        .items(arrayCurrencies)
                        .itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // Stores the chosen code by its displayed text, e.g. "EUR", and
                                // shows it as the summary at once.
                                prefs.edit().putString("sumupMerchantCurrency", text.toString()).apply();
                                sumupCurrency.setSummary(text.toString());
                                return true;
                            }
                        })
                        .show();
                return true;
            }
        });
        sumupSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Request code 2 routes the settings result to the toast branch of sumUpResult.
                SumUpAPI.openPaymentSettingsActivity(getActivity(), 2);
                return true;
            }
        });
        // Logs out of SumUp and clears the stored logged-in flag and the login summary; the stored
        // currency is kept.
        sumupLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SumUpAPI.logout();
                sumupLogin.setSummary("");
                prefs.edit().putBoolean("sumupMerchantLoggedIn", false).apply();
                Toast.makeText(getActivity(), getResources().getString(R.string.lbl_logged_out), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Toggles multi-sync by whether Firebase has a current user: signed in means sign out,
     * otherwise sign in (falling back to account creation) with the stored email and "ACC:" plus
     * the account id. Completion is observed by the auth listener, which dismisses the progress
     * dialog and restarts. When offline only a toast is shown and the flag stays unchanged.
     */
    private void enableDisableMultiSync() {
        if (Shared.isOnline(getActivity())) {
            dialogMultiSyncProgress = new MaterialDialog.Builder(getActivity())
                    .progress(true, 0)
                    .cancelable(false)
                    .autoDismiss(false)
                    .build();
            // Set before the Firebase call so the listener callback it triggers sees the flag.
            enteredMultiSyncPin = true;
            String email = getPreferenceManager().getSharedPreferences().getString("email", "");
            int accountid = getPreferenceManager().getSharedPreferences().getInt("accountid", 0);
            String cred = ""+accountid;
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                dialogMultiSyncProgress.setContent(getResources().getString(R.string.lbl_disabling_multi_sync));
                dialogMultiSyncProgress.show();
                // signOut has no completion callback here; the auth listener reports Disabled,
                // closes the dialogs and restarts.
                FirebaseAuth.getInstance().signOut();
            } else {
                dialogMultiSyncProgress.setContent(getResources().getString(R.string.lbl_enabling_multi_sync));
                dialogMultiSyncProgress.show();
                signInFirebase(email, "ACC:"+cred);
            }
        } else {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.msg_not_online),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Edits the service charge percentage with a seek bar; the held value follows the bar and is
     * written to service_charge only on Save.
     */
    public static class ServiceDialog extends DialogFragment {
        SharedPreferences preferences;
        /**
         * Current percentage held between seek bar moves and Save; seeded from service_charge so
         * Save without moving the bar rewrites the same value.
         */
        int discount_percentage = 0;

        public static ServiceDialog newInstance() {
            return new ServiceDialog();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppBaseDialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.order_service, container, false);
            final SeekBar seekBar = (SeekBar) root.findViewById(R.id.seek_discount);

            final TextView txt_discount = (TextView) root.findViewById(R.id.txt_discount);

            // Uses the activity's default SharedPreferences file for service_charge.
            preferences = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            int charge = preferences.getInt("service_charge", 0);
            txt_discount.setText(charge + "%");
            // The change listener is attached only after setProgress, so the held value is seeded
            // directly here rather than through the listener.
            seekBar.setProgress(charge);
            discount_percentage = charge;

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Tracks every move, user-driven or not, e.g. dragging to 12 holds 12 and
                    // shows "12%".
                    discount_percentage = progress;
                    txt_discount.setText(progress + "%");

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            Button btn = (Button) root.findViewById(R.id.btn_save);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // apply writes asynchronously; the dialog closes straight after.
                    preferences.edit()
                            .putInt("service_charge", discount_percentage).apply();
                    dismiss();

                }
            });
            Button btncancel = (Button) root.findViewById(R.id.btn_cancel);
            btncancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();

                }
            });

            return root;
        }

    }

    /**
     * Chooses how order references are displayed: keep the original reference, continue with the
     * current one, or reset the displayed counter to 1.
     */
    public static class MsgDialogResetRefYN extends DialogFragment {
        SharedPreferences preferences;

        public static MsgDialogResetRefYN newInstance() {
            return new MsgDialogResetRefYN();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppBaseDialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.msg_dialog_reset_ref, container, false);
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Defaults when unset: original reference on, display_reference 1, oid_suffix 0.
            boolean originalReference = preferences.getBoolean("original_reference", true);
            final RadioGroup radioRef = (RadioGroup) root.findViewById(R.id.radio_reference);
            RadioButton radioOriginal = (RadioButton) root.findViewById(R.id.radio_original);
            RadioButton radioCurrent = (RadioButton) root.findViewById(R.id.radio_current);

            // Option labels embed the stored values through format strings, so the current option
            // shows the stored display_reference and the original option shows oid_suffix.
            radioOriginal.setText(String.format(getResources().getString(R.string.lbl_original_reference), preferences.getInt("oid_suffix", 0)));
            radioCurrent.setText(String.format(getResources().getString(R.string.lbl_current_reference),  preferences.getLong("display_reference", 1L)));

            // Only original or current can be preselected; reset is never the starting choice.
            if (originalReference)
                radioOriginal.setChecked(true);
            else
                radioCurrent.setChecked(true);

            root.findViewById(R.id.btn_save).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Each choice changes one key: reset stores display_reference 1
                            // without touching original_reference, so the previous
                            // original/current mode stays. commit writes synchronously before
                            // dismiss; with no button checked nothing is saved.
                            switch (radioRef.getCheckedRadioButtonId()) {
                                case R.id.radio_original:
                                    preferences.edit().putBoolean("original_reference", true).commit();
                                    break;
                                case R.id.radio_reset:
                                    preferences.edit().putLong("display_reference", 1L).commit();
                                    break;
                                case R.id.radio_current:
                                    preferences.edit().putBoolean("original_reference", false).commit();
                                    break;
                                default:
                                    break;
                            }
                            dismiss();
                        }
                    });
            root.findViewById(R.id.btn_cancel).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });

            return root;
        }

    }

    /**
     * Edits the address stored under email_report.
     */
    public static class EmailDialogPref extends DialogFragment {
        private SharedPreferences preferences;

        public static EmailDialogPref newInstance() {
            return new EmailDialogPref();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppBaseDialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.msg_dialog_email, container, false);

            preferences = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());

            final TextView txt_email = (TextView) root.findViewById(R.id.txt_email);
            txt_email.setText(preferences.getString("email_report", ""));
            root.findViewById(R.id.btn_yes).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            boolean validEmail = true;
                            // Blank or whitespace-only input closes without saving, leaving the
                            // old address; non-blank invalid input shows a toast and keeps the
                            // dialog open; valid input is stored as typed, untrimmed, with commit.
                            if(txt_email.getText().toString().trim().length()>0){
                                if(!Shared.isValidEmail(txt_email.getText().toString()))
                                {
                                    validEmail = false;
                                    Toast.makeText(getActivity(), getResources().getString(R.string.valid_email), Toast.LENGTH_SHORT).show();
                                }
                            }
                            else {
                                validEmail = false;
                                dismiss();
                            }
                            if(validEmail){
                                preferences.edit().putString("email_report", txt_email.getText().toString()).commit();
                                dismiss();
                            }
                        }
                    });
            root.findViewById(R.id.btn_no).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
            return root;
        }
    }
    /**
     * Checks each of the four slots in turn on a background thread and shows one toast with a line
     * per slot.
     */
    private class PrinterStatusTask extends AsyncTask<String, Integer, String> {
        List<String> ports;
        /**
         * Created with getActivity() at construction, so the task must be built while the fragment
         * is attached.
         */
        private ProgressDialog _progressDialog = new ProgressDialog(getActivity());

        public PrinterStatusTask(String ip1, String ip2, String ip3, String ip4) {
            ports = new ArrayList<>();
            ports.add(ip1);
            ports.add(ip2);
            ports.add(ip3);
            ports.add(ip4);
        }

        @Override
        protected void onPreExecute() {
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDialog.setMessage(getResources().getString(R.string.printer_status));
            _progressDialog.setCancelable(false);
            _progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder builder = new StringBuilder();
            builder.append("\n");

            int i = 1;
            // Output lines look like "IP 2: <status>", and empty addresses are still queried. A
            // 2.5 s pause follows each port, the last included, so a run takes at least 10 s.
            for (String port: ports) {
                builder.append("IP " + i + ": " +
                        PrinterFunctions.getStatus(getActivity(), port, "") + "\n");
                i++;
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {}
            }
            return builder.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            // The toast reports the collected text whether or not individual ports failed;
            // getStatus's text is shown unchanged.
            if (_progressDialog.isShowing())
                _progressDialog.dismiss();
            Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Prints a sample receipt to slot 4: header, footer and logo are read on the main thread
     * before starting, the byte stream is built and sent in the background, and any error text is
     * returned for onPostExecute.
     */
    private class PrintTestTask extends AsyncTask<String, Integer, String> {
        private ProgressDialog _progressDialog;
        private Bitmap bitmap;
        private String mFooter;
        private String mHeader;
        private String model;
        private String tcp;
        /**
         * Byte accumulator filled by processRasterData or processLineModeData; created in
         * doInBackground before either runs.
         */
        private ArrayList<Byte> list;
        /**
         * tempList and data are scratch buffers shared by the builders; data is overwritten with
         * the final array once building ends.
         */
        Byte[] tempList;
        byte[] data;
        private StarIOPort port = null;

        public PrintTestTask(String tcp, String model) {
            this.tcp = tcp;
            this.model = model;
            _progressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDialog.setMessage(getResources().getString(R.string.printing_progress));
            _progressDialog.setCancelable(false);
            _progressDialog.show();

            // Define a projection that specifies which columns from the
            // database
            // you will actually use after this query.
            String[] projectionAccount = {
                    "_id",
                    "fldHeader",
                    "fldFooter",
                    "fldLogo"};

            // Uses only the first Setting row; with no rows, bitmap, header and footer stay null
            // and the receipt prints without them.
            Cursor cursor = getActivity().getContentResolver().query(PosandroBase.Setting.CONTENT_URI,
                    projectionAccount,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow fails if fldLogo is absent from the projection; a null
                // blob just leaves the logo out.
                byte[] f_logo = cursor.getBlob(cursor.getColumnIndexOrThrow("fldLogo"));
                if (f_logo != null)
                    bitmap = BitmapFactory.decodeByteArray(f_logo,
                        0, f_logo.length);
                mHeader = cursor.getString(cursor.getColumnIndex("fldHeader"));
                mFooter = cursor.getString(cursor.getColumnIndex("fldFooter"));
            }
            cursor.close();
        }

        @Override
        protected String doInBackground(String... strings) {
            String errStr = "";
            // Port settings depend on the address, the model value and stored macAds; the result
            // also selects the data format below.
            String portSettings = Utils.GetPortSetting(tcp, model,prefs.getString("macAds",""));
            Log.e("testing print", "portSettings: " + portSettings);
            try {
                // Opens the port with a 10000 ms timeout; if this throws, port stays null and the
                // catch reports a connection failure.
                port = StarIOPort.getPort(tcp, portSettings,
                        10000, getActivity());
                list = new ArrayList<>();

                // Empty settings or ";d127" select raster output; any other value selects line
                // mode.
                if (portSettings.isEmpty() || portSettings.equals(";d127")) {
                    processRasterData();
                } else {
                    processLineModeData();
                }

                // Unboxes the accumulated Byte list into the array sent to the printer.
                data = new byte[list.size()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = list.get(i);
                }

                // Status is read before writing so a cover, paper or offline problem yields a
                // specific message, checked in that order, instead of a failed write.
                StarPrinterStatus status = port.retreiveStatus();
                if (status.offline) {
                    if (status.coverOpen)
                        throw new StarIOPortException(
                                getResources().getString(R.string.lbl_printer_cover_open));
                    else if (status.receiptPaperEmpty)
                        throw new StarIOPortException(
                                getResources().getString(R.string.lbl_paper_not_present));
                    else
                        throw new StarIOPortException(
                                getResources().getString(R.string.lbl_printer_offline));
                }
                // The write happens inside a checked block; the status from endCheckedBlock is
                // examined for a cutter error first, then offline.
                StarPrinterStatus status2 = port.beginCheckedBlock();
                if (status2.offline) {
                    throw new StarIOPortException(
                            getResources().getString(R.string.lbl_printer_offline));
                }
                if (data != null) {
                    port.writePort(data, 0, data.length);
                }
                status2 = port.endCheckedBlock();
                if (status2.cutterError) {
                    throw new StarIOPortException(
                            getResources().getString(R.string.lbl_cutter_error));
                }
                if (status2.offline) {
                    throw new StarIOPortException(
                            getResources().getString(R.string.lbl_printer_offline));
                }
            } catch (StarIOPortException e) {
                // Messages thrown above carry the localized text; when no port was opened, a
                // generic connection-failure text replaces the library message.
                e.printStackTrace();
                if (port != null)
                    errStr = e.getMessage();
                else
                    errStr = getResources().getString(R.string.failed_to_connect);
            } finally {
                // Releases the port on every path; an exception here replaces errStr, so a release
                // failure is reported even after a successful print.
                if (port != null) {
                    try {
                        StarIOPort.releasePort(port);
                    } catch (Exception e) {
                        e.printStackTrace();
                        errStr = e.getMessage();
                    }
                }
            }
            // An empty string signals success to onPostExecute.
            return errStr;
        }

        /**
         * Builds a raster job: begin command, optional logo, header lines, timestamp, separator,
         * sample reference, separator, footer, end command, then one extra byte. Each piece goes
         * through Utils.CopyArray into a boxed array appended to list, so the append order is the
         * print order.
         */
        private void processRasterData() {
            RasterDocument rasterDocument = new RasterDocument(RasterDocument.RasSpeed.Medium,
                    RasterDocument.RasPageEndMode.FeedAndFullCut,
                    RasterDocument.RasPageEndMode.FeedAndFullCut,
                    RasterDocument.RasTopMargin.Standard, 0, 0, 0);
            byte[] beginRaster = rasterDocument.BeginDocumentCommandData();
            Utils.CopyArray(beginRaster, tempList = new Byte[beginRaster.length]);
            list.addAll(Arrays.asList(tempList));
            if (bitmap != null) {
                StarBitmap starBitmap = new StarBitmap(bitmap, false, 576);
                byte[] rasterImage = starBitmap.getImageRasterDataForPrinting(false);
                Utils.CopyArray(rasterImage, tempList = new Byte[rasterImage.length]);
                list.addAll(Arrays.asList(tempList));
            }

            if (mHeader != null) {
                // The header is split on CRLF, e.g. "Cafe\r\nMain St" gives two lines; only the
                // first is passed 1 as the third createRasterCommand argument, the rest 0, and a
                // blank line follows the header.
                String[] lines = mHeader.split("\r\n");
                for(int j = 0; j < lines.length; j++){
                    if(j == 0){
                        byte[] rasterHEADER = Utils.createRasterCommand(lines[j], 13, 1, Layout.Alignment.ALIGN_CENTER, null);
                        Utils.CopyArray(rasterHEADER, tempList = new Byte[rasterHEADER.length]);
                        list.addAll(Arrays.asList(tempList));
                    }
                    else{
                        byte[] rasterHEADER = Utils.createRasterCommand(lines[j], 13, 0, Layout.Alignment.ALIGN_CENTER, null);
                        Utils.CopyArray(rasterHEADER, tempList = new Byte[rasterHEADER.length]);
                        list.addAll(Arrays.asList(tempList));
                    }
                }
                byte[] rasterHEADER = Utils.createRasterCommand("\r\n", 13, 0, Layout.Alignment.ALIGN_NORMAL, null);
                Utils.CopyArray(rasterHEADER, tempList = new Byte[rasterHEADER.length]);
                list.addAll(Arrays.asList(tempList));
            }

            // The timestamp is formatted at print time with Shared.fmtDisplayReceipt.
            byte[] rasterDate =  Utils.createRasterCommand(Shared.fmtDisplayReceipt.print(new DateTime()), 13, 0, Layout.Alignment.ALIGN_CENTER, null);
            Utils.CopyArray(rasterDate, tempList = new Byte[rasterDate.length]);
            list.addAll(Arrays.asList(tempList));
            byte[] rasterBREAK = Utils.createRasterCommand("\r\n------------------------------------------------", 13, 0, Layout.Alignment.ALIGN_CENTER, null);
            Utils.CopyArray(rasterBREAK, tempList = new Byte[rasterBREAK.length]);
            list.addAll(Arrays.asList(tempList));

            // Fixed reference text printed on every test page.
            byte[] rasterREF = Utils.createRasterCommand("Ref: #12345", 13, 1, Layout.Alignment.ALIGN_CENTER, null);
            Utils.CopyArray(rasterREF, tempList = new Byte[rasterREF.length]);
            list.addAll(Arrays.asList(tempList));

            byte[] rasterBREAK2 = Utils.createRasterCommand("------------------------------------------------", 13, 0, Layout.Alignment.ALIGN_CENTER, null);
            Utils.CopyArray(rasterBREAK2, tempList = new Byte[rasterBREAK2.length]);
            list.addAll(Arrays.asList(tempList));

            // The footer is wrapped in CRLFs; a null footer leaves only the two line breaks.
            mFooter = "\r\n" + (mFooter != null ? mFooter : "") + "\r\n";
            byte[] rasterFOOTER = Utils.createRasterCommand(mFooter, 13, 0, Layout.Alignment.ALIGN_CENTER, null);
            Utils.CopyArray(rasterFOOTER, tempList = new Byte[rasterFOOTER.length]);
            list.addAll(Arrays.asList(tempList));

            byte[] endingRaster = rasterDocument.EndDocumentCommandData();
            Utils.CopyArray(endingRaster, tempList = new Byte[endingRaster.length]);
            list.addAll(Arrays.asList(tempList));
            list.addAll(Arrays.asList((byte) 0x07));
        }

        /**
         * Builds the line-mode job from text bytes and printer command bytes: alignment command,
         * header lines, tab stops, timestamp, separator, footer and trailing line feeds. Text uses
         * getBytes() with the platform default charset.
         */
        private void processLineModeData() {
            // set Alignment
            list.addAll(Arrays.asList((byte) 0x1b, (byte) 0x61, (byte) 0x01));

            if (mHeader != null) {
                String[] lines = mHeader.split("\r\n");
                for(int j = 0; j < lines.length; j++) {
                    // Only the first header line is surrounded by the two extra command pairs; the
                    // remaining lines are plain text ended with CRLF.
                    if (j == 0) {
                        list.addAll(Arrays.asList((byte) 0x1b, (byte) 0x45));
                        data = (lines[j] + "\r\n").getBytes();
                        Utils.CopyArray(data, tempList = new Byte[data.length]);
                        list.addAll(Arrays.asList(tempList));
                        list.addAll(Arrays.asList((byte) 0x1b, (byte) 0x46));
                    } else {
                        data = (lines[j] + "\r\n").getBytes();
                        Utils.CopyArray(data, tempList = new Byte[data.length]);
                        list.addAll(Arrays.asList(tempList));
                    }
                }
                data = ("\n").getBytes();
                Utils.CopyArray(data, tempList = new Byte[data.length]);
                list.addAll(Arrays.asList(tempList));
            }

            // Set horizontal tab positions
            list.addAll(Arrays.asList((byte) 0x1b, (byte) 0x44, (byte) 0x02,
                    (byte) 0x10, (byte) 0x22, (byte) 0x00));

            // Date & Time is here
            data = (Shared.fmtDisplayReceipt.print(new DateTime())).getBytes();
            Utils.CopyArray(data, tempList = new Byte[data.length]);
            list.addAll(Arrays.asList(tempList));

            data = ("\n\n" +
                    "------------------------------------------------\n")
                    .getBytes();
            Utils.CopyArray(data, tempList = new Byte[data.length]);
            list.addAll(Arrays.asList(tempList));

            data = ("\n" +
                    (mFooter != null ? mFooter : "") + "\r\n").getBytes();
            Utils.CopyArray(data, tempList = new Byte[data.length]);
            list.addAll(Arrays.asList(tempList));

            // Five trailing line feeds advance the paper after the footer.
            data = "\n\n\n\n\n".getBytes();
            Utils.CopyArray(data, tempList = new Byte[data.length]);
            list.addAll(Arrays.asList(tempList));
        }

        /**
         * Shows a dialog only for a non-empty error string.
         */
        @Override
        protected void onPostExecute(String s) {
            if (_progressDialog.isShowing())
                _progressDialog.dismiss();
            if (!s.isEmpty())
                Shared.MsgDialog(getActivity(), s, getResources().getString(R.string.app_not));
        }
    }

    /**
     * Searches for TCP and Bluetooth Star printers in the background, then offers them plus a
     * fixed USB entry; the chosen port is stored for the slot given at construction.
     */
    private class PrinterFinder extends AsyncTask<String, Integer, String> {
        List<PortInfo> TCPPortList, BTPortList;

        ArrayList<PortInfo> arrayDiscovery;
        ArrayList<String> arrayPortName;

        private ProgressDialog _progressDialog = new ProgressDialog(getActivity());
        int pNumber;

        public PrinterFinder(int number)
        {
            // Slot number 1 to 4; any other value makes a selection change nothing beyond an empty
            // editor apply.
            pNumber = number;

        }

        @Override
        protected void onPreExecute() {
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDialog.setMessage(getResources().getString(R.string.printer_status));
            _progressDialog.setCancelable(false);
            _progressDialog.show();

            arrayDiscovery = new ArrayList<>();
            arrayPortName = new ArrayList<>();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Each search has its own try, so a TCP failure still lets Bluetooth results
                // through and vice versa.
                TCPPortList = StarIOPort.searchPrinter("TCP:");
                for (PortInfo portInfo : TCPPortList) {
                    arrayDiscovery.add(portInfo);
                }
            } catch (StarIOPortException e) {
                e.printStackTrace();
            }
            try {
                BTPortList = StarIOPort.searchPrinter("BT:");
                for (PortInfo portInfo : BTPortList) {
                    arrayDiscovery.add(portInfo);
                }
            } catch (StarIOPortException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            if (_progressDialog != null && _progressDialog.isShowing()) {
                _progressDialog.dismiss();
            }

            arrayPortName = new ArrayList<>();

            // USB is added on the main thread after the search, always as the last entry, with
            // empty MAC and model.
            arrayDiscovery.add(new PortInfo("USB:", "", "", ""));
            // Labels are built in the same order as arrayDiscovery, so the dialog's which index
            // selects the matching PortInfo. A MAC adds a second line and a model name is added
            // only when a MAC is present, e.g. a port with both gives three lines.
            for (PortInfo discovery : arrayDiscovery) {
                String _portString = discovery.getPortName();

                if (!discovery.getMacAddress().equals("")) {
                    _portString += "\n - " + discovery.getMacAddress();

                    if (discovery.getModelName().equals("") == false) {
                        _portString += "\n - " + discovery.getModelName();
                    }
                }

                arrayPortName.add(_portString);
            }

            new AlertDialog.Builder(getActivity())
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle("Please select a printer")
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setItems(arrayPortName.toArray(new String[arrayPortName.size()]), new DialogInterface.OnClickListener() {

                        // Slots 1 to 3 update the title, the ipN and ipN_model preferences and the
                        // Setting column fldPort, fldPort2 or fldPort3 of the account row; slot 4
                        // updates title and preferences only. The ipN_model key receives the
                        // trimmed MAC address.
                        public void onClick(DialogInterface dialog, int which) {
                            ContentValues values = new ContentValues();
                            SharedPreferences.Editor editor =  getPreferenceManager().getSharedPreferences().edit();
                            if (pNumber == 1) {
                                Preference myIP1Pref = findPreference("ip1");
                                myIP1Pref.setTitle(getResources().getString(R.string.lbl_ip)
                                        + " - " + arrayDiscovery.get(which).getPortName());
                                values.put("fldPort", arrayDiscovery.get(which).getPortName());
                                editor.putString("ip1", arrayDiscovery.get(which).getPortName());
                                editor.putString("ip1_model", arrayDiscovery.get(which).getMacAddress().trim());
                                // Define the part of the URI to update
                                Uri settingUri = ContentUris.withAppendedId(PosandroBase.Setting.CONTENT_ID_URI_BASE,
                                        getPreferenceManager().getSharedPreferences().getInt("accountid", 0));
                                getActivity().getContentResolver().update(settingUri, values, null, null);
                            } else if (pNumber == 2) {
                                Preference myIP2Pref = findPreference("ip2");
                                myIP2Pref.setTitle(getResources().getString(R.string.lbl_ip2) + " - " + arrayDiscovery.get(which).getPortName());
                                values.put("fldPort2", arrayDiscovery.get(which).getPortName());
                                editor.putString("ip2", arrayDiscovery.get(which).getPortName());
                                editor.putString("ip2_model", arrayDiscovery.get(which).getMacAddress().trim());
                                // Define the part of the URI to update
                                Uri settingUri = ContentUris.withAppendedId(PosandroBase.Setting.CONTENT_ID_URI_BASE, getPreferenceManager().getSharedPreferences().getInt("accountid", 0));
                                getActivity().getContentResolver().update(settingUri, values, null, null);
                            } else if (pNumber == 3) {
                                Preference myIP3Pref = findPreference("ip3");
                                myIP3Pref.setTitle(getResources().getString(R.string.lbl_ip3) + " - " + arrayDiscovery.get(which).getPortName());
                                values.put("fldPort3", arrayDiscovery.get(which).getPortName());
                                editor.putString("ip3", arrayDiscovery.get(which).getPortName());
                                editor.putString("ip3_model", arrayDiscovery.get(which).getMacAddress().trim());
                                // Define the part of the URI to update
                                Uri settingUri = ContentUris.withAppendedId(PosandroBase.Setting.CONTENT_ID_URI_BASE,
                                        getPreferenceManager().getSharedPreferences().getInt("accountid", 0));
                                getActivity().getContentResolver().update(settingUri, values, null, null);
                            } else if (pNumber == 4) {
                                Preference myIP4Pref = findPreference("ip4");
                                myIP4Pref.setTitle(getResources().getString(R.string.lbl_ip4) + " - " + arrayDiscovery.get(which).getPortName());
                                editor.putString("ip4", arrayDiscovery.get(which).getPortName());
                                editor.putString("ip4_model", arrayDiscovery.get(which).getMacAddress().trim());
                            }
                            // Preference changes are applied once for whichever slot was handled.
                            editor.apply();
                        }
                    })
                    .show();
        }
    }

    /**
     * Receives SumUp results by the request codes used above: 1 for login, 2 for payment settings.
     * Any non-null login result sets the logged-in flag and shows the smp-message extra as the
     * summary; a settings result only shows that message. Null data leaves state unchanged.
     */
    @Override
    public void sumUpResult(int requestCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (data != null) {
                    Bundle extra = data.getExtras();
                    sumupLogin.setSummary(extra.getString("smp-message"));
                    prefs.edit().putBoolean("sumupMerchantLoggedIn", true).apply();
                }
                break;
            case 2:
                if (data != null) {
                    Bundle extra = data.getExtras();
                    Toast.makeText(getActivity(), extra.getString("smp-message"), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passes results to the base class only; no request code is handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
