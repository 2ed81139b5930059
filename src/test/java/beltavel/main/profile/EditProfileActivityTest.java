/*
 * Exercises the profile editor against the stub server. Saving must first refuse incomplete input,
 * then write every field to shared preferences, finish into the main tabs, and push the same
 * profile to the server. The server update is asynchronous, so the test waits on one field before
 * checking the rest. A second test opens the screen with the incomplete-profile flag and expects
 * an explanatory dialog at once.
 */
package beltavel.main.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import beltavel.main.main.PrincipalTabs;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

    @After
    public void tearDown() {
        TestServer.stop();
    }

    @Test
    public void saveStoresPrefsAndServerProfileAfterRequiredFields() throws Exception {
        TestServer.start();
        TestServer.login("eva");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // These preferences are seeded before the activity is built, because the editor fills its
        // fields from them when it starts.
        prefs.edit().putString("nameUser", "Eva").putString("countryUser", "Spain").commit();
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.editName), birthday = activity.findViewById(R.id.editBirthday);
        assertEquals("Eva", name.getText().toString());
        // Without the incomplete flag, no dialog may open on start.
        assertNull(ShadowDialog.getLatestDialog());

        // Birthday and gender are still empty, so the save must mark both with errors and leave
        // the activity open.
        activity.findViewById(R.id.saveProfile).performClick();
        assertNotNull(birthday.getError());
        assertNotNull(((TextView) activity.findViewById(R.id.editFemale)).getError());
        assertFalse(activity.isFinishing());

        // Accented letters check that the name survives the round trip to preferences and the
        // server unchanged.
        name.setText("Éva Ñ");
        ((EditText) activity.findViewById(R.id.editCity)).setText("Toledo");
        activity.findViewById(R.id.editMale).performClick();
        birthday.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 1 is February, which gives "2001/02/03" once
        // formatted.
        picker.updateDate(2001, 1, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date listener runs through the main looper, and idling lets it write the birthday
        // text before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2001/02/03", birthday.getText().toString());
        activity.findViewById(R.id.saveProfile).performClick();

        assertEquals("2001/02/03", prefs.getString("birthdayUser", ""));
        assertEquals("Éva Ñ", prefs.getString("nameUser", ""));
        assertEquals("male", prefs.getString("genderUser", ""));
        assertEquals("Toledo", prefs.getString("cityUser", ""));
        assertTrue(activity.isFinishing());
        assertEquals(PrincipalTabs.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        StubServer.User eva = TestServer.server.user("eva");
        // The server write happens after the activity has finished, so the test waits for the
        // birthday to arrive before checking the other fields. The country is never edited and
        // comes from the seeded preference.
        TestServer.await(() -> "2001/02/03".equals(eva.birthdate));
        assertEquals("Éva Ñ", eva.name);
        assertEquals("male", eva.gender);
        assertEquals("Spain", eva.country);
        assertEquals("Toledo", eva.city);
    }

    @Test
    public void alertIncompleteShowsDialogFirst() {
        // Only the extra is set and no server is started, so the dialog must come from the intent
        // alone.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class).putExtra("alertIncomplete", true);
        Robolectric.buildActivity(EditProfileActivity.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.screens_profile_incomplete), message.getText().toString());
    }
}
