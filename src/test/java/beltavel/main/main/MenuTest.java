/*
 * Tests the main screen's toolbar menu actions: own profile and logout, settings, premium, screen
 * lock, account deletion, recommending the app, and the rating prompt. Every test starts the stub
 * server with anna logged in and a birthday stored, opens PrincipalTabs with open, and fires items
 * through select. select idles the main looper before and after each item so posted work settles.
 * Tests change static and global state (subscription, ads flag, contacts count, pending permission
 * action, default locale, night mode), so tearDown restores each one. started consumes the next
 * recorded activity start, so each call sees a new start or null.
 */
package beltavel.main.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import ads.AdState;
import app.util.AppUtils;
import beltavel.main.R;
import beltavel.main.TestServer;
import beltavel.main.alerts.Alert;
import beltavel.main.common.ScreenLockedActivity;
import beltavel.main.profile.ProfileDetailActivity;
import billing.SubscriptionBilling;
import people.ContactsFragment;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Captured when the test instance is created, so tearDown can undo the locale change made by
     * the delete-account test.
     */
    private final Locale locale = Locale.getDefault();
    private PrincipalTabs tabs;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        TestServer.login("anna");
        prefs.edit().putString("birthdayUser", "1999/03/14").putBoolean("isDoneTutoPeoplelist", true).commit();
    }

    @After
    public void tearDown() {
        TestServer.stop();
        SubscriptionBilling.setSubscribedForTest(false);
        AdState.adsRemoved = false;
        ContactsFragment.listCount = 0;
        AppUtils.pendingPermissionAction = null;
        Locale.setDefault(locale);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Starts the main screen and waits for the account info to be stored. */
    private void open() {
        tabs = Robolectric.buildActivity(PrincipalTabs.class).setup().get();
        TestServer.await(() -> !prefs.getString("nameUser", "").isEmpty());
    }

    private void select(int id) {
        idle();
        // Items are looked up in the activity's own toolbar menu, not in a shadow options menu.
        tabs.onOptionsItemSelected(tabs.toolbar.getMenu().findItem(id));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    @Test
    public void ownProfileShowsStoredInfoAndLogsOut() throws Exception {
        open();
        select(R.id.profile);
        ProfileDetailActivity profile = TestServer.next();
        // The profile screen opens in account mode, showing anna's stored status and a username
        // ending in "@anna".
        assertTrue(profile.getIntent().getBooleanExtra("isAccountProfile", false));
        assertEquals("Always travelling", ((TextView) profile.findViewById(R.id.status)).getText().toString());
        assertTrue(((TextView) profile.findViewById(R.id.username)).getText().toString().endsWith("@anna"));

        profile.onOptionsItemSelected(((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().findItem(R.id.logout));
        Intent main = started();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Logout restarts the launcher with FLAG_ACTIVITY_CLEAR_TASK, clears isLogged and
        // nameUser, and closes the profile screen.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(prefs.getBoolean("isLogged", true));
        assertEquals("", prefs.getString("nameUser", null));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void settingsApplyThemeRebuildTabsAndSendInvisible() throws Exception {
        open();
        select(R.id.preferences);
        ShadowActivity.IntentForResult request = shadowOf(tabs).getNextStartedActivityForResult();
        // Request code 1 marks settings, and the same code is passed to onActivityResult below.
        assertEquals(1, request.requestCode);
        // Consumes the recorded start so it does not surface in a later started() call.
        started();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((SwitchPreferenceCompat) fragment.findPreference(settings.getString(R.string.prefBeInvisible))).performClick();
        assertTrue(prefs.getBoolean(settings.getString(R.string.prefBeInvisible), false));
        ((ListPreference) fragment.findPreference(settings.getString(R.string.prefTheme))).setValue(settings.getString(R.string.darkPref));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        settings.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // The tab titles are rebuilt only on RESULT_OK.
        ContactsFragment.listCount = 7;
        tabs.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(tabs.getString(R.string.contacts_count, 7).equals(tabs.tabLayout.getTabAt(1).getText().toString()));
        tabs.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(tabs.getString(R.string.contacts_count, 7), tabs.tabLayout.getTabAt(1).getText().toString());

        // The invisible preference reaches the server when the people list is refreshed, where it
        // appears as the "invisible" flag.
        tabs.refreshPeopleFragment();
        TestServer.await(() -> TestServer.server.user("anna").flags.contains("invisible"));
    }

    @Test
    public void premiumOffersSubscriptionAndLocksCityFilterUntilSubscribed() throws Exception {
        open();
        select(R.id.premium);
        // Without a subscription, premium offers the subscription dialog and ads stay on.
        assertEquals(tabs.getString(R.string.titleDiagSuscription), text(dialog(), androidx.appcompat.R.id.alertTitle));
        assertFalse(AdState.adsRemoved);

        select(R.id.filterPeople);
        FilterPeopleActivity filters = TestServer.next();
        CheckBox zone = filters.findViewById(R.id.matchingZoneCB);
        // The zone checkbox on the filter screen refuses to check while the user is not
        // subscribed.
        zone.performClick();
        idle();
        assertFalse(zone.isChecked());

        // Once subscribed, premium only shows the alreadyVIPMember toast and removes ads. The same
        // checkbox now checks, because the subscription is read at click time.
        SubscriptionBilling.setSubscribedForTest(true);
        select(R.id.premium);
        assertEquals(tabs.getString(R.string.alreadyVIPMember), ShadowToast.getTextOfLatestToast());
        assertTrue(AdState.adsRemoved);
        zone.performClick();
        assertTrue(zone.isChecked());
    }

    @Test
    public void lockScreenNeedsDeviceLockAndHoldsTheLauncherUntilUnlocked() throws Exception {
        open();
        ShadowBiometricManager biometrics = Shadow.extract(tabs.getSystemService(BiometricManager.class));
        // Without biometric support, the lock item opens an Alert with notHardwareBiometric and
        // leaves isBlockedScreen unset.
        biometrics.setCanAuthenticate(false);
        select(R.id.lockScreen);
        Intent alert = started();
        assertEquals(Alert.class.getName(), alert.getComponent().getClassName());
        assertEquals(tabs.getString(R.string.notHardwareBiometric), alert.getStringExtra("message"));
        assertFalse(prefs.getBoolean("isBlockedScreen", false));

        // With a secure device lock the request is accepted: the flag is set, the tabs finish, and
        // ScreenLockedActivity opens.
        shadowOf(tabs.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        select(R.id.lockScreen);
        assertTrue(prefs.getBoolean("isBlockedScreen", false));
        assertTrue(tabs.isFinishing());
        ScreenLockedActivity locked = TestServer.next();
        assertNotNull(locked);

        // A new launch with the flag set routes to the locked screen. A successful biometric check
        // then clears the flag, closes that screen and opens the tabs.
        Robolectric.buildActivity(MainActivity.class).setup();
        locked = TestServer.next();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertFalse(prefs.getBoolean("isBlockedScreen", true));
        assertTrue(locked.isFinishing());
        assertEquals(PrincipalTabs.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void deleteAccountNeedsTenCharsInAnyLanguage() throws Exception {
        open();
        select(R.id.delete_account);
        AlertDialog d = dialog();
        EditText input = (EditText) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // "too short" has only 9 characters, so an atLeast10chars alert opens and the dialog stays
        // up.
        input.setText("too short");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(tabs.getString(R.string.atLeast10chars), started().getStringExtra("message"));
        assertTrue(d.isShowing());

        Locale.setDefault(Locale.ENGLISH);
        input.setText("I want to leave");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertFalse(prefs.getBoolean("isLogged", true));
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        // The stub server drops only anna; bob's account remains.
        TestServer.await(() -> TestServer.server.user("anna") == null);
        assertNotNull(TestServer.server.user("bob"));
    }

    @Test
    public void recommendAsksForPermissionsThenShares() throws Exception {
        // The system's media store, where the shared picture is put.
        ShadowContentResolver media = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Output streams are registered for image ids 0 to 3 so the shared picture can be written
        // into the media store under Robolectric.
        for (int i = 0; i < 4; i++)
            media.registerOutputStreamSupplier(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i), ByteArrayOutputStream::new);
        open();
        select(R.id.recommend);
        AlertDialog d = dialog();
        assertEquals(tabs.getString(R.string.msg_permissions), text(d, android.R.id.message));
        // Accepting the explanation dialog requests the permissions with request code 1.
        click(d, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(tabs).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        started();

        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        // Only the first permission is denied; the rest stay 0, which equals PERMISSION_GRANTED. A
        // single denial shows disabledFeature and starts nothing.
        results[0] = PackageManager.PERMISSION_DENIED;
        tabs.onRequestPermissionsResult(1, permissions, results);
        assertEquals(tabs.getString(R.string.disabledFeature), text(dialog(), android.R.id.message));
        idle();
        assertNull(started());

        // Granting the permissions in the shadow application lets the second recommend share
        // directly, without asking again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        results[0] = PackageManager.PERMISSION_GRANTED;
        tabs.onRequestPermissionsResult(1, permissions, results);
        idle();
        assertShare(started());
        select(R.id.recommend);
        assertShare(started());
    }

    private void assertShare(Intent chooser) {
        // The share goes through a chooser that wraps an ACTION_SEND carrying the recommendation
        // text and a picture stream.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(tabs.getString(R.string.recommendation), send.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void rateDialogOnTheFifthOpening() {
        // With timesOpenedApp at 5, opening the tabs shows the rate dialog. Declining leaves the
        // count at 6.
        prefs.edit().putInt("timesOpenedApp", 5).commit();
        open();
        AlertDialog d = dialog();
        assertEquals(tabs.getString(R.string.titleRateApp), text(d, androidx.appcompat.R.id.alertTitle));
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(6, prefs.getInt("timesOpenedApp", 0));

        prefs.edit().putInt("timesOpenedApp", 5).commit();
        open();
        // The neutral button sets the count to -3 instead.
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(-3, prefs.getInt("timesOpenedApp", 0));
    }
}
