/*
 * Tests the login form's input checks and the login outcomes against the stub server. The first
 * test runs without a server: input that breaks the form's rules is reverted and flagged, empty
 * fields block login without a dialog, and valid fields show a progress dialog. The second test
 * goes through login, which fills the form, submits it and waits until an activity start is
 * recorded. The started alert is then obtained through TestServer.next and read with text.
 * tearDown stops the server, and stopping it is also harmless for the first test.
 */
package beltavel.main.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import beltavel.main.R;
import beltavel.main.TestServer;
import beltavel.main.alerts.Alert;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void formRevertsInvalidInputFlagsEmptyFieldsAndShowsProgress() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = activity.findViewById(R.id.loginUserName);
        EditText pass = activity.findViewById(R.id.loginPass);

        user.setText("ab");
        // Appending "C" to "ab" is rejected: the field goes back to "ab" and shows
        // not_allowed_username.
        user.append("C");
        assertEquals("ab", user.getText().toString());
        assertEquals(activity.getString(R.string.not_allowed_username), user.getError().toString());
        // "x!" is not trimmed but cleared completely, and the field shows not_allowed_pass.
        pass.setText("x!");
        assertEquals("", pass.getText().toString());
        assertEquals(activity.getString(R.string.not_allowed_pass), pass.getError().toString());

        user.setText("");
        // With both fields empty (the password was already cleared above), each shows
        // incomplete_form and no progress dialog appears.
        activity.onLogin(null);
        assertEquals(activity.getString(R.string.incomplete_form), user.getError().toString());
        assertEquals(activity.getString(R.string.incomplete_form), pass.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        user.setText("ab");
        // These values pass the form checks, so login proceeds and the progress dialog is shown
        // even with no server running.
        pass.setText("Pass.1");
        activity.onLogin(null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress);
        assertTrue(progress.isShowing());
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    private Intent login(String user, String pass) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.loginUserName)).setText(user);
        ((EditText) activity.findViewById(R.id.loginPass)).setText(pass);
        activity.onLogin(null);
        // Peeking leaves the recorded start in place, so a later read of the next started activity
        // still finds it.
        TestServer.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    private static String text(Alert alert, int id) {
        TextView view = alert.findViewById(id);
        // A hidden view yields null, which tells a missing title apart from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void loginOpensTabsOrAlertsWrongPasswordAndBannedUser() throws Exception {
        TestServer.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        // A wrong password produces the core_wrong_login alert and leaves isLogged false.
        login("anna", "nope");
        Alert alert = TestServer.next();
        assertEquals(alert.getString(R.string.core_wrong_login), text(alert, R.id.alertMessage));
        assertFalse(prefs.getBoolean("isLogged", false));

        // gus is refused as banned: the alert shows the banned message under the notification
        // title, and isLogged stays false.
        login("gus", "gus123");
        alert = TestServer.next();
        assertEquals(alert.getString(R.string.banned), text(alert, R.id.alertMessage));
        assertEquals(alert.getString(R.string.notification), text(alert, R.id.alertTitle));
        assertFalse(prefs.getBoolean("isLogged", false));

        // Correct credentials route to PrincipalTabs and store isLogged together with the
        // username.
        assertEquals(PrincipalTabs.class.getName(), login("anna", "anna123").getComponent().getClassName());
        assertTrue(prefs.getBoolean("isLogged", false));
        assertEquals("anna", prefs.getString("usernameUser", ""));
    }
}
