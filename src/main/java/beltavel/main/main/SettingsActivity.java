/*
 * Hosts the preference screen from R.xml.preferences and returns RESULT_OK to its caller once any
 * preference changes. The fragment listens for changes only while it is resumed, calls markChanged
 * on the activity, and reapplies the theme mode when the theme key changes. The changed flag is
 * saved in the instance state, so the result survives recreation.
 */
package beltavel.main.main;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import app.util.AppUtils;
import beltavel.main.R;

public class SettingsActivity extends AppCompatActivity {
    /**
     * True once any preference has changed on this screen; it is saved in onSaveInstanceState.
     */
    private boolean changed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the fragment manager restores the fragment
        // itself, and replacing it again would discard the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        } else if (savedInstanceState.getBoolean("changed")) {
            // A theme change recreates this screen: keep the result for PrincipalTabs.
            markChanged();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("changed", changed);
    }

    void markChanged() {
        changed = true;
        // A recreated activity instance starts with RESULT_CANCELED, so setResult must run again
        // after restore.
        setResult(RESULT_OK);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered in onResume and removed in onPause, so changes made while the screen is
            // paused are not seen.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            ((SettingsActivity) requireActivity()).markChanged();
            // The key is compared with the string resource holding the theme preference's key.
            if (getString(R.string.prefTheme).equals(key))
                AppUtils.applyThemeMode(requireContext());
        }
    }
}
