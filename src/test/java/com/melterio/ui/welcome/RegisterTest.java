/*
 * Drives Register's account form against the test backend: bad input is refused before any call, a
 * wrong password shows the server's message, and sign-up and forgot-password each produce an
 * e-mail. The backend's outbox, where its mails collect, shows whether a call reached it. Replies
 * appear in the latest MaterialDialog, which message() reads.
 */
package com.melterio.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import backend.BackendServer;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.melterio.R;
import com.melterio.TestHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private final BackendServer backend = TestHost.backend();
    /**
     * JUnit makes a new instance for each test, so every test gets a freshly set-up Register.
     */
    private final Register register = Robolectric.buildActivity(Register.class).setup().get();

    @Test
    public void badInputSendsNothing() {
        // The outbox size before the attempts; it must be the same at the end, showing neither bad
        // input was sent.
        int mails = backend.outbox.size();
        // An address without "@" is refused before any call, and the activate button stays
        // enabled.
        type("owner.corner-cafe.example", "espresso");
        register.findViewById(R.id.btn_activate).performClick();
        assertEquals("Enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        assertTrue(register.findViewById(R.id.btn_activate).isEnabled());

        type("new-till@corner-cafe.example", "");
        register.findViewById(R.id.txt_sign_up).performClick();
        assertEquals("Enter the password", ShadowToast.getTextOfLatestToast());
        assertEquals(mails, backend.outbox.size());
    }

    @Test
    public void refusedLoginShowsTheServersMessageAndAllowsAnotherTry() {
        type("owner@corner-cafe.example", "latte");
        register.findViewById(R.id.btn_activate).performClick();
        // The button is disabled while the login request runs and enabled again when the reply
        // arrives, which is what the wait below detects.
        assertFalse(register.findViewById(R.id.btn_activate).isEnabled());

        TestHost.waitFor(() -> register.findViewById(R.id.btn_activate).isEnabled());
        assertEquals("Wrong e-mail or password", message());
        assertFalse(register.isFinishing());
    }

    @Test
    public void signUpAndForgotPasswordReachTheBackend() {
        type("register-test@bakery.example", "sourdough");
        register.findViewById(R.id.txt_sign_up).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The reply reads "subject: e-mail sent to address", here with the subject Welcome.
        assertEquals("Welcome: e-mail sent to register-test@bakery.example", message());

        register.findViewById(R.id.txt_forgot_password).performClick();
        // Waits on the text, not just on a dialog being shown, because the Welcome dialog stays
        // the latest until the reset reply appears.
        TestHost.waitFor(() -> message().startsWith("Password reset"));
        // The newest outbox entry is the reset mail; the first address in its "to" list must be
        // the one typed.
        JsonObject mail = backend.outbox.get(backend.outbox.size() - 1);
        assertEquals("register-test@bakery.example", mail.getAsJsonArray("to").get(0).getAsString());
    }

    private void type(String email, String password) {
        ((TextView) register.findViewById(R.id.txt_account_email)).setText(email);
        ((TextView) register.findViewById(R.id.txt_password)).setText(password);
    }

    private static String message() {
        // Fails if no dialog has been shown or if the latest one is not a MaterialDialog.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }
}
