/*
 * Shows no screen of its own. It reads isBlockedScreen, which the lock screen clears on unlock,
 * and isLogged, which is set when a login or signup reply is ok. It then picks the next screen and
 * finishes.
 */
package beltavel.main.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import beltavel.main.common.ScreenLockedActivity;

/**
 * Launcher: counts the app openings, then opens the lock screen, the main screen or the login.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing count starts at 0, so the first launch stores 1.
        prefs.edit().putInt("timesOpenedApp", prefs.getInt("timesOpenedApp", 0) + 1).apply();

        Intent next;
        // The lock takes precedence over the login state, so a locked, logged-in user still sees
        // the lock screen first.
        if (prefs.getBoolean("isBlockedScreen", false)) {
            next = new Intent(this, ScreenLockedActivity.class);
            next.putExtra("showBiometric", true);
        } else if (prefs.getBoolean("isLogged", false)) {
            next = new Intent(this, PrincipalTabs.class);
        } else {
            next = new Intent(this, LoginActivity.class);
        }
        startActivity(next);
        // Finishing keeps this launcher out of the back stack.
        finish();
    }
}
