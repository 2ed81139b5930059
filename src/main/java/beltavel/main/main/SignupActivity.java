/*
 * Collects a username and password, limits what can be typed in each field, and posts them to the
 * signup endpoint along with the app version code and a device id. ApiRequest handles the reply:
 * on ok it sets isLogged and opens the main tabs, otherwise it shows an alert. The username is
 * stored in the preferences before the request is sent.
 */
package beltavel.main.main;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import api.ApiRequest;
import beltavel.main.R;

public class SignupActivity extends androidx.appcompat.app.AppCompatActivity {
    private Dialog progressDialog;
    EditText userNameInput, passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        progressDialog = AppUtils.createProgressDialog(this);
        userNameInput = findViewById(R.id.signupUserName);
        passwordInput = findViewById(R.id.signupPass);

        // Same rules as the login screen: an invalid edit reverts to the text before it.
        userNameInput.addTextChangedListener(allowOnly(userNameInput, "[a-z0-9]*", R.string.not_allowed_username));
        passwordInput.addTextChangedListener(allowOnly(passwordInput, "[A-Za-z0-9.]*", R.string.not_allowed_pass));
    }

    /**
     * Builds a watcher that keeps the field's whole text matching regex, and shows errorRes when
     * an edit is rejected.
     */
    private TextWatcher allowOnly(final EditText input, final String regex, final int errorRes) {
        return new TextWatcher() {
            String previousText;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Remembers the whole text before each edit, so a rejected edit can be undone.
                previousText = s.toString();
            }

            public void afterTextChanged(Editable s) {
                // Empty text always passes; otherwise the entire text must match, e.g. typing A
                // after abc in the username gives abcA, which fails [a-z0-9]* and reverts to abc.
                if (s.length() > 0 && !s.toString().matches(regex)) {
                    // Copied to a local first because clear and append re-enter this watcher and
                    // overwrite previousText; the restored text matches, so the re-entry ends.
                    String textBeforeEdit = previousText;
                    s.clear();
                    // With no earlier text, the field is left empty.
                    if (!textBeforeEdit.isEmpty())
                        s.append(textBeforeEdit);
                    else
                        input.setText("");

                    input.setError(getResources().getString(errorRes));
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        };
    }

    // On click in the sign up button
    public void onSignup(View view) {
        String usernameTxt = userNameInput.getText().toString().trim(),
                password = passwordInput.getText().toString().trim();
        boolean isEmptyUserName = TextUtils.isEmpty(usernameTxt);
        boolean isEmptyPass = TextUtils.isEmpty(password);
        if (isEmptyUserName)
            userNameInput.setError(getResources().getString(R.string.incomplete_form));
        if (isEmptyPass)
            passwordInput.setError(getResources().getString(R.string.incomplete_form));
        // Both errors are set before returning, so an empty username and an empty password are
        // flagged together.
        if (isEmptyUserName || isEmptyPass)
            return;

        // The dialog stays up until onPause dismisses it, e.g. when the reply opens the main tabs
        // or an alert.
        progressDialog.show();
        // The username is written after the clear, as on login.
        AppUtils.clearUserPreferences(this);
        // apply writes to disk in the background, but the new value is readable in memory at once.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("usernameUser", usernameTxt);
        editor.apply();

        Map<String, Object> postParams = new HashMap<>();
        postParams.put("username", usernameTxt);
        postParams.put("passw", password);
        postParams.put("versionCode", AppUtils.getAppVersionCode(this));
        postParams.put("idAndroid", AppUtils.getDeviceId(getApplicationContext()));
        // If the request fails, no reply handling runs, and the dialog stays until the screen
        // pauses.
        ApiRequest.send(this, postParams, "signup");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from outliving the screen when ApiRequest opens the
        // next one.
        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
