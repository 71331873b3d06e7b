/*
 * Checks that Login refuses an empty or a wrong PIN without leaving the screen, on a device that
 * already holds account 7 and an owner user with PIN 1234; the PIN is keyed by clicking digit
 * buttons, then btnOK.
 */
package com.melterio.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import com.melterio.R;
import com.melterio.data.PosandroBase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void emptyOrWrongPinStaysOnLogin() {
        // What Register leaves: the account and the owner as user 2.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("accountid", 7).apply();
        ContentValues owner = new ContentValues();
        owner.put("_id", 2);
        owner.put("fldName", "Sam Owner");
        owner.put("fldPin", "1234");
        app.getContentResolver().insert(PosandroBase.User.CONTENT_URI, owner);
        // Built after the preference and the user row are written, so the screen starts against a
        // registered device.
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        login.findViewById(R.id.btnOK).performClick();
        assertEquals("Enter PIN", ShadowToast.getTextOfLatestToast());

        // The keys enter "4321", the owner's PIN reversed, so it is the PIN comparison, not the
        // empty check, that refuses it.
        for (int id : new int[]{R.id.n4, R.id.n3, R.id.n2, R.id.n1, R.id.btnOK}) {
            login.findViewById(id).performClick();
        }
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        // No next activity means Login did not move on.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
