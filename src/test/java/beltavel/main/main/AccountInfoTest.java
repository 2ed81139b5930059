/*
 * Tests that the main tab screen copies the logged-in user's account record from the stub server
 * into default shared preferences, and sends an incomplete profile to editing. open logs in, marks
 * the people tutorial as done, builds PrincipalTabs and waits for likesUser, which serves as the
 * sign that the account info has been stored. Fields a test does not set (status, topics, city,
 * video, likes) keep whatever the stub server holds for that user.
 */
package beltavel.main.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import app.util.AppUtils;
import beltavel.main.TestServer;
import beltavel.main.profile.EditProfileActivity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        TestServer.stop();
    }

    private PrincipalTabs open(String user) {
        TestServer.login(user);
        prefs.edit().putBoolean("isDoneTutoPeoplelist", true).commit();
        PrincipalTabs tabs = Robolectric.buildActivity(PrincipalTabs.class).setup().get();
        // likesUser is written along with the rest of the account info, so once it exists the
        // other keys can be asserted.
        TestServer.await(() -> prefs.contains("likesUser"));
        return tabs;
    }

    @Test
    public void accountInfoIsStoredInPreferences() throws Exception {
        StubServer.User anna = TestServer.start().user("anna");
        anna.name = "Ana María";
        anna.dislikes = 4;
        // The server sends filterCity base64-encoded and the app stores it decoded as
        // filterCityFrom. The isMatchingInterests server preference becomes the local
        // onlySimilarInterests flag.
        anna.prefs = new JSONObject().put("isMatchingInterests", true).put("filterCity", AppUtils.base64Encode("Móstoles"));
        PrincipalTabs tabs = open("anna");

        assertEquals("Ana María", prefs.getString("nameUser", ""));
        assertEquals("Always travelling", prefs.getString("statusUser", ""));
        assertEquals(new HashSet<>(Arrays.asList("music", "travel", "cooking")), prefs.getStringSet("topicsUser", null));
        assertEquals("Madrid", prefs.getString("cityUser", ""));
        assertEquals("1999/03/14", prefs.getString("birthdayUser", ""));
        assertEquals("files/anna.mp4", prefs.getString("videoUser", ""));
        assertEquals(6, prefs.getInt("likesUser", 0));
        assertEquals(4, prefs.getInt("dislikesUser", 0));
        // anna, with 6 likes and 4 dislikes, is stored as trustworthy; eva, with 2 likes and 1
        // dislike, is not.
        assertTrue(prefs.getBoolean("isTrustworthy", false));
        assertTrue(prefs.getBoolean("onlySimilarInterests", false));
        assertEquals("Móstoles", prefs.getString("filterCityFrom", ""));
        // A complete profile keeps the tab screen open and starts no other activity.
        assertFalse(tabs.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void emptyBirthdayOpensIncompleteProfile() throws Exception {
        StubServer.User eva = TestServer.start().user("eva");
        // An empty birthdate is stored as "". The tab screen then finishes and opens
        // EditProfileActivity with alertIncomplete set.
        eva.birthdate = "";
        eva.likes = 2;
        eva.dislikes = 1;
        PrincipalTabs tabs = open("eva");

        assertEquals("", prefs.getString("birthdayUser", null));
        assertFalse(prefs.getBoolean("isTrustworthy", true));
        assertTrue(tabs.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("alertIncomplete", false));
    }
}
