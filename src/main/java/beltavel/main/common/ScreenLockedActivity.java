/*
 * A lock screen that lets the user in after biometric or device-credential authentication. On
 * success it clears the isBlockedScreen preference, which MainActivity checks at launch, and
 * restarts the main tabs in a fresh task. The prompt opens at once when the screen is started with
 * showBiometric, and otherwise from the unlock button.
 */
package beltavel.main.common;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import beltavel.main.R;
import beltavel.main.main.PrincipalTabs;

public class ScreenLockedActivity extends AppCompatActivity {
    private BiometricPrompt biometricPrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_locked);

        // The main executor delivers the callback on the main thread; only success is handled, so
        // a failure or cancel leaves the user on this screen.
        biometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        // The flag is cleared before leaving, so the next launch through
                        // MainActivity skips the lock screen.
                        PreferenceManager.getDefaultSharedPreferences(ScreenLockedActivity.this).edit()
                                .putBoolean("isBlockedScreen", false).apply();

                        Intent intent = new Intent(ScreenLockedActivity.this, PrincipalTabs.class);
                        // CLEAR_TASK removes this screen from the stack, so Back can't return to
                        // it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                });

        // MainActivity sets this extra, so the prompt appears without a tap; the null view is fine
        // because onUnlock doesn't read it.
        if (getIntent().getBooleanExtra("showBiometric", false))
            onUnlock(null);
    }

    // On click in the unlock button. With DEVICE_CREDENTIAL allowed the prompt has no negative button.
    public void onUnlock(View view) {
        // Allowing DEVICE_CREDENTIAL as well lets the device PIN, pattern or password unlock when
        // no biometric is enrolled.
        biometricPrompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.screens_unlock))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build());
    }
}
