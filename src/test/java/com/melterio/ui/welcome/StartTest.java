/*
 * Walks the app from its launcher intent through Splash, Login, Register, a real activation
 * request and Login again to Home. Each screen is built from the intent the previous one started.
 * start() builds and sets up that activity and prints the visible texts that texts() gathers.
 */
package com.melterio.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.melterio.R;
import com.melterio.TestHost;
import com.melterio.ui.Home;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app from its launcher: Splash, then Register for a device with no account, activation
 * against the backend stand-in, then Login with the owner's PIN into Home. Each screen reached is
 * printed, so this is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherLeadsThroughActivationToHome() throws Exception {
        // Called only for its effect; the returned server is not used here.
        TestHost.backend();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launch);

        // Moves the main looper's clock 2 seconds so Splash's delayed step runs and starts its
        // next screen; without it getNextStartedActivity would return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity login = start(shadowOf(splash).getNextStartedActivity());
        // On a device with no account, Login is expected to pass straight on to Register.
        Activity register = start(shadowOf(login).getNextStartedActivity());
        assertEquals(Register.class, register.getClass());

        ((TextView) register.findViewById(R.id.txt_account_email)).setText("owner@corner-cafe.example");
        ((TextView) register.findViewById(R.id.txt_password)).setText("espresso");
        register.findViewById(R.id.btn_activate).performClick();
        // Activation ends by finishing Register, so waiting for that means the reply has been
        // handled.
        TestHost.waitFor(register::isFinishing);

        login = start(shadowOf(register).getNextStartedActivity());
        // Keys 1, 2, 3, 4: PIN 1234, the owner PIN the activation is expected to have stored.
        for (int id : new int[]{R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.btnOK}) {
            login.findViewById(id).performClick();
        }
        Activity home = start(shadowOf(login).getNextStartedActivity());
        assertEquals(Home.class, home.getClass());
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component name; a null intent, when the previous
        // screen started nothing, fails here with a NullPointerException.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The intent is passed on so the new screen sees its extras.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println("Screen: " + screen.getSimpleName() + " " + texts(activity.getWindow().getDecorView()));
        return activity;
    }

    /**
     * Gathers, depth first, the texts of visible non-empty TextViews as "[text]" pieces; a title
     * "Login" followed by a button "OK" gives "[Login][OK]", and hidden or empty views add
     * nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
