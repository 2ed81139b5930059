/*
 * Tests MainActivity as a launcher that always finishes and starts one next screen, chosen by the
 * stored login and screen-lock flags, and counts every launch. The first test's three launches
 * share one preferences file, so the flags build on each other and the count reaches 3. The second
 * test checks that the tab screen opens without a network, takes a new tab intent, and leaves on
 * back.
 */
package beltavel.main.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import beltavel.main.common.ScreenLockedActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private Intent launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // Returns the intent of the screen the launcher chose.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void routesByLoginAndLockAndCountsOpenings() {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());

        prefs.edit().putBoolean("isLogged", true).commit();
        assertEquals(PrincipalTabs.class.getName(), launch().getComponent().getClassName());

        prefs.edit().putBoolean("isBlockedScreen", true).commit();
        Intent locked = launch();
        assertEquals(ScreenLockedActivity.class.getName(), locked.getComponent().getClassName());
        // The locked screen is asked to show the biometric prompt.
        assertTrue(locked.getBooleanExtra("showBiometric", false));

        // Each of the three launches counted, whichever screen it routed to.
        assertEquals(3, prefs.getInt("timesOpenedApp", 0));
    }

    @Test
    public void tabsWithoutNetworkTakeATabIntentAndBackLeaves() {
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<PrincipalTabs> tabs = Robolectric.buildActivity(PrincipalTabs.class).setup();
        // Delivers a tab position to the running activity through onNewIntent; the test only
        // checks that back still finishes afterwards.
        tabs.newIntent(new Intent().putExtra("mCurPosition", 2));
        tabs.get().onBackPressed();
        assertTrue(tabs.get().isFinishing());
    }
}
