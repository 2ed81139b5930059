/*
 * Tests the people filter screen: editing topics, gender, order, country and zone, the checks made
 * when leaving it, and where saved filters go (preferences, the stub server, and the reloaded
 * people list). setUp starts the server, logs in anna and presets a birthday and the tutorial
 * flag. tearDown clears the static subscription and ad flags that tests switch on. The first test
 * reaches the filters through the tab screen's menu and hands the result back to refresh the list.
 * The second test opens the screen directly, with three topics already stored.
 */
package beltavel.main.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ads.AdState;
import beltavel.main.R;
import beltavel.main.TestServer;
import beltavel.main.profile.ProfileDetailActivityTest;
import billing.SubscriptionBilling;
import co.lujun.androidtagview.TagContainerLayout;
import people.PeopleFragment;

@RunWith(RobolectricTestRunner.class)
public class FilterPeopleActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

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
    }

    private static RecyclerView people(PrincipalTabs tabs) {
        // Finds the people RecyclerView inside PeopleFragment's view on the tab screen.
        return ProfileDetailActivityTest.laidOut(tabs.findFragment(PeopleFragment.class).getView(), R.id.recyclerview);
    }

    @Test
    public void savedFiltersAreStoredSentAndReloadPeople() throws Exception {
        PrincipalTabs tabs = Robolectric.buildActivity(PrincipalTabs.class).setup().get();
        // Waits for the unfiltered list (more than 10 people) and for the stored topics, which the
        // filter screen reads when it opens.
        TestServer.await(() -> people(tabs).getAdapter().getItemCount() > 10 && prefs.contains("topicsUser"));
        tabs.onOptionsItemSelected(shadowOf(tabs).getOptionsMenu().findItem(R.id.filterPeople));
        ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
        // Request code 2 marks the filter screen; started.intent is reused below to deliver its
        // result back to the tabs.
        assertEquals(2, started.requestCode);
        FilterPeopleActivity f = Robolectric.buildActivity(FilterPeopleActivity.class, started.intent).setup().get();

        TagContainerLayout tags = f.findViewById(R.id.tagcontainerLayout);
        assertEquals(Arrays.asList("cooking", "music", "travel"), tags.getTags());
        ((ViewGroup) tags.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(Arrays.asList("music", "travel"), tags.getTags());
        shadowOf(f).clickMenuItem(android.R.id.home);
        // With only two topics left, leaving is refused: an alert opens with incompleteTopics and
        // the screen stays. Three topics are accepted elsewhere in this file.
        assertEquals(f.getString(R.string.incompleteTopics), shadowOf(f).getNextStartedActivity().getStringExtra("message"));
        assertFalse(f.isFinishing());
        ((EditText) f.findViewById(R.id.topics)).setText("#chess");
        f.findViewById(R.id.add_topic).performClick();
        f.findViewById(R.id.women).performClick();
        f.findViewById(R.id.byReputationPeople).performClick();
        f.findViewById(R.id.matchingInterests).performClick();
        f.findViewById(R.id.country).performClick();
        // The country picker is an AlertDialog list with "All countries" at position 0; the loop
        // searches for Spain's position instead of assuming it.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("All countries", list.getAdapter().getItem(0));
        int spain = 1;
        while (!"Spain".equals(list.getAdapter().getItem(spain))) spain++;
        list.performItemClick(null, spain, 0);
        assertEquals("Spain", ((EditText) f.findViewById(R.id.country)).getText().toString());
        // With all checks passing, home saves the filters, sets RESULT_OK and finishes.
        shadowOf(f).clickMenuItem(android.R.id.home);
        assertTrue(f.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());

        Set<String> topics = new HashSet<>(Arrays.asList("#chess", "music", "travel"));
        assertEquals(topics, prefs.getStringSet("topicsUser", null));
        assertEquals("female", prefs.getString("people_list", ""));
        assertEquals("by_reputation", prefs.getString("order_people", ""));
        assertEquals("Spain", prefs.getString("filterPeopleFrom", ""));
        assertTrue(prefs.getBoolean("onlySimilarInterests", false));
        // The age bounds are never touched in this test, so they hold 18 and 30 after saving.
        assertEquals("18-30", prefs.getInt("prefMinAgeFilter", 0) + "-" + prefs.getInt("prefMaxAgeFilter", 0));
        // The filters reach the server asynchronously, so the test waits for isMatchingInterests
        // before reading the server's topics and country.
        TestServer.await(() -> TestServer.server.user("anna").prefs.optBoolean("isMatchingInterests"));
        assertEquals(topics, TestServer.server.user("anna").topics);
        assertEquals("Spain", TestServer.server.user("anna").prefs.getString("filterCountry"));

        // Delivers RESULT_OK to the tab screen as if the filter screen had returned. The list then
        // reloads with the filters, down to 3 people with Eva at position 1.
        shadowOf(tabs).receiveResult(started.intent, Activity.RESULT_OK, null);
        TestServer.await(() -> people(tabs).getAdapter().getItemCount() == 3);
        assertEquals("Eva", ((TextView) people(tabs).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.username)).getText().toString());
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void leftoverTopicAndEmptyZoneKeepTheScreenUntilConfirmed() {
        Set<String> three = new HashSet<>(Arrays.asList("art", "chess", "surf"));
        // Three topics are stored beforehand so the topic count is valid, and only the leftover
        // typed topic blocks leaving.
        prefs.edit().putStringSet("topicsUser", three).commit();
        FilterPeopleActivity f = Robolectric.buildActivity(FilterPeopleActivity.class).setup().get();
        EditText topic = f.findViewById(R.id.topics);
        topic.setText("#dance");
        // Text left in the topic box that was never added triggers the saveFiltersAnyway
        // confirmation instead of finishing.
        f.onBackPressed();
        assertEquals(f.getString(R.string.saveFiltersAnyway), message());
        assertFalse(f.isFinishing());
        // Cleared so that the next back press is blocked only by the zone rule.
        topic.setText("");

        CheckBox zone = f.findViewById(R.id.matchingZoneCB);
        // Without a subscription the zone checkbox refuses to check, as MenuTest shows, so the
        // subscription is switched on first.
        SubscriptionBilling.setSubscribedForTest(true);
        zone.performClick();
        assertTrue(zone.isChecked());
        assertEquals(View.VISIBLE, f.findViewById(R.id.tilZone).getVisibility());
        // A checked zone with an empty zone field is refused with the write_area message.
        f.onBackPressed();
        assertEquals(f.getString(R.string.write_area), message());
        assertFalse(f.isFinishing());

        ((EditText) f.findViewById(R.id.zone)).setText("Madrid");
        topic.setText("#dance");
        f.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the save and finish that run after the click complete before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(f.isFinishing());
        assertEquals(three, prefs.getStringSet("topicsUser", null));
        assertTrue(prefs.getBoolean("matchingCities", false));
        assertEquals("Madrid", prefs.getString("filterCityFrom", ""));
    }
}
