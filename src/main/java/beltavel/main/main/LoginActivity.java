/*
 * Runs the login screen. Watchers limit the username to lowercase letters and digits and the
 * password to letters, digits and dots. onLogin checks that neither is empty, resets stored user
 * preferences, saves the username, shows a progress dialog and posts the credentials with the app
 * version code and device id as "check_login". onPause dismisses the dialog. onStop finishes the
 * activity, so once it is hidden it is not kept to return to.
 */
package beltavel.main.main;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import api.ApiRequest;
import beltavel.main.R;

public class LoginActivity extends androidx.appcompat.app.AppCompatActivity {
    private Dialog progressDialog;
    EditText userNameInput, passwordInput;

    /**
     * Both fields are tested before returning, so each empty field shows its error at the same
     * time.
     */
    private boolean validateInputs(CharSequence userName, CharSequence password) {
        boolean isEmptyUserName = TextUtils.isEmpty(userName);
        boolean isEmptyPass = TextUtils.isEmpty(password);
        if (isEmptyUserName)
            userNameInput.setError(getResources().getString(R.string.incomplete_form));
        if (isEmptyPass)
            passwordInput.setError(getResources().getString(R.string.incomplete_form));

        return !(isEmptyUserName || isEmptyPass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        progressDialog = AppUtils.createProgressDialog(this);
        TextView tvForgottenPass = findViewById(R.id.forgottenPass);
        tvForgottenPass.setMovementMethod(LinkMovementMethod.getInstance());
        userNameInput = findViewById(R.id.loginUserName);
        passwordInput = findViewById(R.id.loginPass);


        userNameInput.addTextChangedListener(new TextWatcher() {
            String previousText;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            public void afterTextChanged(Editable s) {
                // An empty box passes, and any disallowed character restores the text from before
                // the edit.
                if (s.length() > 0 && !s.toString().matches("[a-z0-9]*")) {
                    // Copied first because s.clear() runs this watcher again, and its
                    // beforeTextChanged overwrites previousText.
                    String textBeforeEdit = previousText;
                    s.clear();
                    if (!textBeforeEdit.isEmpty())
                        s.append(textBeforeEdit);
                    else
                        userNameInput.setText("");

                    userNameInput.setError(LoginActivity.this.getResources().getString(R.string.not_allowed_username));
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            String previousText;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            public void afterTextChanged(Editable s) {
                // Unlike the username rule, this one also allows uppercase letters and '.'.
                if (s.length() > 0 && !s.toString().matches("[A-Za-z0-9.]*")) {
                    String textBeforeEdit = previousText;
                    s.clear();
                    if (!textBeforeEdit.isEmpty())
                        s.append(textBeforeEdit);
                    else
                        passwordInput.setText("");

                    passwordInput.setError(LoginActivity.this.getResources().getString(R.string.not_allowed_pass));
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    // On click in the button login
    public void onLogin(View view) {
        String usernameTxt = userNameInput.getText().toString().trim(),
                password = passwordInput.getText().toString().trim();

        if (validateInputs(usernameTxt, password)) {
            progressDialog.show();
            String idDevice = AppUtils.getDeviceId(getApplicationContext());
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // clearUserPreferences runs before the username is put and applied, so the new
            // username is the last write.
            AppUtils.clearUserPreferences(this);
            editor.putString("usernameUser", usernameTxt);
            editor.apply();

            Map<String, Object> postParams = new HashMap<>();
            postParams.put("username", usernameTxt);
            postParams.put("passw", password);
            // The version code and device id go along with the credentials in the same request.
            postParams.put("versionCode", AppUtils.getAppVersionCode(this)); // Send the versionCode in the app
            postParams.put("idAndroid", idDevice);  // Send the android Id
            ApiRequest.send(this, postParams, "check_login");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The dialog is hidden whenever the screen pauses, such as while another screen covers it.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on every stop means opening signup closes this screen, and going back from
        // signup does not return here.
        finish();
    }

    public void openSigup(View view) {
        // Opens signup with a slide-left transition.
        startActivity(new Intent(this, SignupActivity.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
