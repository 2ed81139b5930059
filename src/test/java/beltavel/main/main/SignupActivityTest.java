/*
 * Drives the signup screen through Robolectric against the stub server that TestServer starts, and
 * checks both outcomes of a signup. A taken name must leave the stored account and the login flag
 * untouched. A new name must create the account and mark the user logged in. The server is stopped
 * after each test so no state carries over.
 */
package beltavel.main.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import beltavel.main.R;
import beltavel.main.TestServer;
import beltavel.main.alerts.Alert;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    @After
    public void tearDown() {
        TestServer.stop();
    }

    /**
     * Fills both fields, taps the button, then waits until some activity start is queued. It
     * returns that activity's class name, so a failed signup still returns (with the alert's
     * start) instead of waiting forever.
     */
    private String signup(String user, String pass) {
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.signupUserName)).setText(user);
        ((EditText) activity.findViewById(R.id.signupPass)).setText(pass);
        activity.findViewById(R.id.signupButton).performClick();
        TestServer.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newNameCreatesAccountAndLogsInTakenNameAlerts() throws Exception {
        TestServer.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        // "anna" already exists on the stub server, so this signup has to be refused.
        signup("anna", "other1");
        // TestServer.next() hands back the alert screen that the refusal opened, so its message
        // text can be read.
        Alert alert = TestServer.next();
        assertEquals(alert.getString(R.string.core_username_taken), ((TextView) alert.findViewById(R.id.alertMessage)).getText().toString());
        // The existing account keeps its own password: the refused signup must not overwrite it
        // with "other1".
        assertEquals("anna123", TestServer.server.user("anna").password);
        assertFalse(prefs.getBoolean("isLogged", false));

        // A new name goes straight to the main tabs, and the server stores exactly the password
        // that was typed.
        assertEquals(PrincipalTabs.class.getName(), signup("zoe", "Zoe.9"));
        assertEquals("Zoe.9", TestServer.server.user("zoe").password);
        assertTrue(prefs.getBoolean("isLogged", false));
        assertEquals("zoe", prefs.getString("usernameUser", ""));
    }
}
