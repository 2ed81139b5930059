package beltavel.main.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import beltavel.main.R;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void formRevertsInvalidInputFlagsEmptyFieldsAndShowsProgress() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = activity.findViewById(R.id.loginUserName);
        EditText pass = activity.findViewById(R.id.loginPass);

        user.setText("ab");
        user.append("C");
        assertEquals("ab", user.getText().toString());
        assertEquals(activity.getString(R.string.not_allowed_username), user.getError().toString());
        pass.setText("x!");
        assertEquals("", pass.getText().toString());
        assertEquals(activity.getString(R.string.not_allowed_pass), pass.getError().toString());

        user.setText("");
        activity.onLogin(null);
        assertEquals(activity.getString(R.string.incomplete_form), user.getError().toString());
        assertEquals(activity.getString(R.string.incomplete_form), pass.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        user.setText("ab");
        pass.setText("Pass.1");
        activity.onLogin(null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress);
        assertTrue(progress.isShowing());
    }
}
