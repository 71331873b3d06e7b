package com.melterio.ui.welcome;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.melterio.R;
import com.melterio.data.PosandroBase;
import com.melterio.service.ServiceAPI;
import com.melterio.utils.BaseActivity;
import com.melterio.utils.Common;
import com.melterio.utils.Shared;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activates this device for an account: the account's e-mail and password sign in to the backend,
 * which then registers the device. The account and the owner, whose PIN signs in on Login, are
 * stored on the device.
 */
public class Register extends BaseActivity {

    @BindView(R.id.txt_account_email)
    TextView txt_email;

    @BindView(R.id.txt_password)
    TextView txt_password;

    @BindView(R.id.btn_activate)
    Button btn_activate;

    @BindView(R.id.txt_sign_up)
    TextView txt_sign_up;

    @BindView(R.id.txt_forgot_password)
    TextView txt_forgot_password;

    @BindView(R.id.dev)
    TextView dev;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        ButterKnife.bind(this);

        dev.setText(Common.Companion.getBuildText(this));

        btn_activate.setOnClickListener(v -> {
            final String email = txt_email.getText().toString().trim();
            if (validInput(email, true)) {
                // Enabled again only when a step fails, so a second tap cannot register twice.
                btn_activate.setEnabled(false);
                ServiceAPI.getServiceAPIClient(null).accountVerification(email, txt_password.getText().toString()).enqueue(new ReplyCallback() {
                    @Override
                    void onReply(JSONObject account) throws JSONException {
                        Map<String, String> params = new HashMap<>();
                        params.put("account_id", String.valueOf(account.getInt("accountid")));
                        params.put("email", email);
                        params.put("token", account.getString("token"));

                        ServiceAPI.getServiceAPIClient(null).registerDevice(params).enqueue(new ReplyCallback() {
                            @Override
                            void onReply(JSONObject device) throws JSONException {
                                saveAccount(email, account, device.getInt("uid"));
                            }
                        });
                    }
                });
            }
        });

        txt_sign_up.setOnClickListener(v -> {
            String email = txt_email.getText().toString().trim();
            if (validInput(email, true)) {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("password", txt_password.getText().toString());
                ServiceAPI.getServiceAPIClient(null).signUp(params).enqueue(new ReplyCallback());
            }
        });

        txt_forgot_password.setOnClickListener(v -> {
            String email = txt_email.getText().toString().trim();
            if (validInput(email, false)) {
                ServiceAPI.getServiceAPIClient(null).forgotPassword(email).enqueue(new ReplyCallback());
            }
        });
    }

    /**
     * Nothing is sent without a valid e-mail, nor without a password where the request needs one.
     */
    private boolean validInput(String email, boolean needsPassword) {
        if (!Shared.isValidEmail(email)) {
            Toast.makeText(this, getResources().getString(R.string.valid_email), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (needsPassword && txt_password.getText().toString().isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.register_enter_password), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Leaves what the rest of the app reads for the account: its preferences, the settings row
     * that Sync and the settings screen update by account id, and the owner as user 2. The
     * device's push token is sent to the backend.
     */
    private void saveAccount(String email, JSONObject account, int uid) throws JSONException {
        int accountID = account.getInt("accountid");

        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt("accountid", accountID)
                .putInt("uid", uid)
                .putString("email", email)
                .putString("accessToken", account.getString("token"))
                .apply();
        // The push token FCM handed out before there was an account is registered now.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> Shared.updateFCMToken(getApplicationContext(), token));

        ContentValues settings = new ContentValues();
        settings.put("_id", accountID);
        // Sync shows the receipt header and footer before its first download fills them.
        settings.put("fldHeader", "");
        settings.put("fldFooter", "");
        getContentResolver().insert(PosandroBase.Setting.CONTENT_URI, settings);

        ContentValues owner = new ContentValues();
        owner.put("_id", 2);
        owner.put("fldName", account.getString("name"));
        owner.put("fldPin", account.getString("pin"));
        getContentResolver().insert(PosandroBase.User.CONTENT_URI, owner);

        startActivity(new Intent(this, Login.class));
        finish();
    }

    private void showMessage(String message) {
        btn_activate.setEnabled(true);
        Shared.MsgDialog(this, message, getResources().getString(R.string.app_not));
    }

    /**
     * Reads the backend's JSON reply. A refusal carries "error"; it is shown, as are HTTP and
     * network failures. Any other reply goes to onReply.
     */
    private class ReplyCallback implements Callback<Object> {

        /**
         * Shows the reply's "msg"; the activation steps override it.
         */
        void onReply(JSONObject data) throws JSONException {
            showMessage(data.getString("msg"));
        }

        @Override
        public void onResponse(Call<Object> call, Response<Object> response) {
            String message = response.code() + " - " + response.message();
            if (response.isSuccessful()) {
                try {
                    JSONObject data = new JSONObject(new Gson().toJson(response.body()));
                    if (!data.has("error")) {
                        onReply(data);
                        return;
                    }
                    message = data.getString("error");
                } catch (JSONException e) {
                    message = e.toString();
                }
            }
            showMessage(message);
        }

        @Override
        public void onFailure(Call<Object> call, Throwable t) {
            showMessage(t.toString());
        }
    }
}
