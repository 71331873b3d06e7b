package com.melterio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melterio.ui.Home;
import com.melterio.ui.Sync;
import com.melterio.ui.welcome.Login;
import com.melterio.ui.welcome.Register;
import com.squareup.picasso.PicassoProvider;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * A till as the earlier jobs leave it: activated against the backend stand-in (Register), given
 * the first outlet and inventory and synced (Sync), with the owner signed in (Login) on Home.
 */
public final class Till {

    public static Home home() {
        TestHost.backend();
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        ((TextView) register.findViewById(R.id.txt_account_email)).setText("owner@corner-cafe.example");
        ((TextView) register.findViewById(R.id.txt_password)).setText("espresso");
        register.findViewById(R.id.btn_activate).performClick();
        TestHost.waitFor(register::isFinishing);

        // Android creates the manifest's providers as the app starts; Robolectric only on first use.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Sync sync = Robolectric.buildActivity(Sync.class).setup().get();
        sync.findViewById(R.id.action_generate).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.spn_outlet) != null);
        MaterialDialog outlet = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) outlet.findViewById(R.id.txt_device_name)).setText("Till 1");
        outlet.getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(sync).getInt("trackedItemsCount", 0) > 0);

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        for (int id : new int[]{R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.btnOK}) {
            login.findViewById(id).performClick();
        }
        return Robolectric.buildActivity(Home.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** Starts the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
