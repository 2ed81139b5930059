/*
 * Tests the people list tab in the main screen against the stub server. Each test starts the
 * server (or reuses one a test already set up), logs in as "anna", builds the tabs and waits for
 * the first page. Rows are reached by scrolling and idling the main looper. Menu actions go
 * straight through onMenuItemSelected. The tests cover reputation labels, paging and the
 * end-of-list dialog, topic search, friend requests by long press, the blocked list, the tutorial,
 * the ad row, pull-to-refresh, and the first-login empty state. tearDown resets the static
 * subscription and ad flags so no test inherits another's.
 */
package people;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ads.AdState;
import beltavel.main.R;
import billing.SubscriptionBilling;
import beltavel.main.TestServer;
import app.util.EmptyStateFragment;
import beltavel.main.main.FilterPeopleActivity;
import beltavel.main.main.PrincipalTabs;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PeopleFragmentTest {
    private ActivityController<PrincipalTabs> controller;
    private PrincipalTabs tabs;
    private RecyclerView list;
    private StubServer server;

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The server is only started when no test started it already. This lets a test change users on
     * the stub before the tabs first load.
     */
    private void start(boolean tutoDone) throws Exception {
        if (server == null) server = TestServer.start();
        TestServer.login("anna");
        // Anna has a birthday so the list loads, and tutoDone decides whether the tutorial overlay
        // appears.
        prefs().edit().putString("birthdayUser", "1999/03/14").putBoolean("isDoneTutoPeoplelist", tutoDone).commit();
        controller = Robolectric.buildActivity(PrincipalTabs.class).setup();
        tabs = controller.get();
        list = tabs.findFragment(PeopleFragment.class).getView().findViewById(R.id.recyclerview);
        // The first page is ten people plus the ad row at position 0 and a footer, which makes 12
        // items.
        rows(12);
    }

    /** Waits until the list holds n rows (people + ad + footer). */
    private void rows(int n) {
        TestServer.await(() -> list.getAdapter().getItemCount() == n);
    }

    private View row(int pos) {
        // The scroll only takes effect after the main looper idles. Until then the holder for an
        // off-screen position can be null.
        list.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private int vis(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    private int icon(View row) {
        // Compares the button's image by the resource id its drawable was created from.
        return shadowOf(((ImageButton) row.findViewById(R.id.btnAdd)).getDrawable()).getCreatedFromResId();
    }

    private String adText() {
        ViewGroup ad = row(0).findViewById(R.id.my_template);
        // The ad's text is the first TextView inside the first child of the ad template.
        return ((TextView) ((ViewGroup) ad.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    private void select(int id) {
        Menu menu = tabs.toolbar.getMenu();
        // Calls the handler directly with the options-panel feature, as a tap on that menu item
        // would. Idling then runs any work it posted.
        tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        SubscriptionBilling.setSubscribedForTest(false);
        AdState.adsRemoved = false;
        TestServer.stop();
    }

    @Test
    public void listShowsNamesPlacesLabelsPagesAndEndDialogOnce() throws Exception {
        start(true);
        View bob = row(1);
        assertEquals("Bob", text(bob, R.id.username));
        assertEquals("Barcelona, Spain", text(bob, R.id.location));
        assertEquals(View.VISIBLE, vis(bob, R.id.beCareful));
        assertEquals(View.VISIBLE, vis(bob, R.id.whatIsThis));
        assertEquals(View.GONE, vis(bob, R.id.goodReputation));
        View carla = row(2);
        assertEquals(View.VISIBLE, vis(carla, R.id.goodReputation));
        assertEquals(View.GONE, vis(carla, R.id.beCareful));
        View jon = row(7);
        assertEquals("jon", text(jon, R.id.username));
        // GONE is 8 and VISIBLE is 0, so the bitwise AND equals GONE only when both labels are
        // gone. For example, 8 & 0 gives 0 and fails.
        assertEquals(View.GONE, vis(jon, R.id.goodReputation) & vis(jon, R.id.beCareful));
        assertNull(ShadowDialog.getLatestDialog());

        // Showing row 10 asks for the next page. It holds one more person, so the list grows to 13
        // and Nico appears at row 11.
        row(10);
        rows(13);
        assertEquals("Nico", text(row(11), R.id.username));
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(end.isShowing());
        assertTrue(text(end.getWindow().getDecorView(), android.R.id.message).startsWith("That's everyone"));
        end.dismiss();
        int shown = ShadowDialog.getShownDialogs().size();
        // Rebinding the last row must not reopen the end dialog, so the count of shown dialogs
        // stays the same.
        list.getAdapter().notifyDataSetChanged();
        row(11);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void searchByTopicThenClear() throws Exception {
        start(true);
        // A search intent delivered to the running tabs filters by topic. Four items means two
        // people plus the ad and footer.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "chess"));
        rows(4);
        assertEquals("David", text(row(1), R.id.username));
        assertEquals("Nico", text(row(2), R.id.username));
        // Menu item 1 clears the search. The list returns to the full first page, the query
        // empties, and the item is removed from the toolbar.
        select(1);
        rows(12);
        assertEquals("", ((PeopleFragment) tabs.findFragment(PeopleFragment.class)).query);
        assertNull(tabs.toolbar.getMenu().findItem(1));
    }

    @Test
    public void requestIsSentByLongPressAndRefusedWhereNotAllowed() throws Exception {
        server = TestServer.start();
        // No likes and three dislikes are set on the server and in preferences, so Anna's own
        // reputation is bad when the list loads.
        server.user("anna").likes = 0;
        server.user("anna").dislikes = 3;
        prefs().edit().putInt("likesUser", 0).putInt("dislikesUser", 3).commit();
        start(true);

        View eva = row(4);
        // A plain tap only explains that a request needs a long press. The long press below sends
        // the invitation, confirms it with a toast, and changes the icon to done.
        eva.findViewById(R.id.btnAdd).performClick();
        assertEquals(tabs.getString(R.string.infoSendRequest), ShadowToast.getTextOfLatestToast());
        eva.findViewById(R.id.btnAdd).performLongClick();
        TestServer.await(() -> server.hasInvitation("anna", "eva"));
        assertEquals(tabs.getString(R.string.requestSent), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_done_white_24dp, icon(row(4)));
        row(6).findViewById(R.id.btnAdd).performClick();
        assertEquals(tabs.getString(R.string.alreadyRequest2), ShadowToast.getTextOfLatestToast());

        View carla = row(2), david = row(3);
        // Carla and David show the disabled icon. Their taps explain why, each with its own
        // message, and their long presses must send nothing.
        assertEquals(R.drawable.baseline_person_add_disabled_white_24, icon(carla));
        assertEquals(R.drawable.baseline_person_add_disabled_white_24, icon(david));
        carla.findViewById(R.id.btnAdd).performClick();
        assertEquals(tabs.getString(R.string.disabledInvitation), ShadowToast.getTextOfLatestToast());
        david.findViewById(R.id.btnAdd).performClick();
        assertEquals(tabs.getString(R.string.noBadRepReq), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        carla.findViewById(R.id.btnAdd).performLongClick();
        david.findViewById(R.id.btnAdd).performLongClick();
        row(5).findViewById(R.id.btnAdd).performLongClick();
        TestServer.await(() -> server.hasInvitation("anna", "frank"));
        assertFalse(server.hasInvitation("anna", "david"));
        // Of the three long presses only Frank's goes through, so exactly one toast is added.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void blockedListUnblockClearAndLeave() throws Exception {
        server = TestServer.start();
        // Kate is added to Anna's block list. With Paul that gives two blocked people, so the
        // blocked view has four items with the ad and footer.
        server.user("anna").blocked.add("kate");
        start(true);
        select(R.id.blocked_people);
        rows(4);
        assertEquals(tabs.getString(R.string.blocked_people), tabs.getSupportActionBar().getTitle());
        View paul = row(1);
        assertEquals("Paul", text(paul, R.id.username));
        assertEquals(View.VISIBLE, vis(paul, R.id.btnUnblock));
        assertEquals(View.GONE, vis(paul, R.id.btnAdd));

        // Unblocking takes a long press. The row then leaves the list, so three items remain and
        // Kate moves up to row 1.
        paul.findViewById(R.id.btnUnblock).performLongClick();
        TestServer.await(() -> !server.user("anna").blocked.contains("paul"));
        rows(3);
        assertEquals("Kate", text(row(1), R.id.username));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        select(R.id.clearBlockedList);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(tabs.getString(R.string.diag_clear_blocked_list), text(dialog.getWindow().getDecorView(), android.R.id.message));
        // Confirming the dialog empties the block list on the server, leaving only the ad and
        // footer rows.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> server.user("anna").blocked.isEmpty());
        rows(2);

        // Back leaves the blocked view for the full list, resets the only_blocked_people
        // preference, and restores the app title.
        tabs.onBackPressed();
        rows(12);
        assertFalse(prefs().getBoolean("only_blocked_people", true));
        assertEquals("TalkFi", tabs.getSupportActionBar().getTitle());

        select(R.id.blocked_people);
        rows(2);
        // The toolbar's image button, its navigation button, has to leave the blocked view the
        // same way as back does.
        for (int i = 0; i < tabs.toolbar.getChildCount(); i++) {
            if (tabs.toolbar.getChildAt(i) instanceof ImageButton) tabs.toolbar.getChildAt(i).performClick();
        }
        rows(12);
        assertFalse(prefs().getBoolean("only_blocked_people", true));
    }

    @Test
    public void tutorialStepsThroughFourTargetsAndEnds() throws Exception {
        start(false);
        shadowOf(Looper.getMainLooper()).idle();
        int[] texts = {R.string.infoMoreOptions, R.string.infoSearchButton, R.string.infoBlockedButton, R.string.infoFilterButton};
        // Each tap on next_target must show the following hint in this fixed order.
        for (int t : texts) {
            assertEquals(tabs.getString(t), text(tabs.getWindow().getDecorView(), R.id.text_tutorial));
            tabs.findViewById(R.id.next_target).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the last step the overlay closes within two seconds, and the finished flag is
        // saved so the tutorial won't return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(tabs.findViewById(R.id.text_tutorial));
        assertTrue(prefs().getBoolean("isDoneTutoPeoplelist", false));
    }

    @Test
    public void adRowAndPullToRefresh() throws Exception {
        SubscriptionBilling.setSubscribedForTest(true);
        start(true);
        // While subscribed, the ad row stays in place but shows no text.
        assertEquals("", adText());

        SubscriptionBilling.setSubscribedForTest(false);
        row(10);
        rows(13);
        // Bob is made invisible after the second page loaded. The refresh must reload from
        // scratch, so the list drops back to 12 items with Carla first.
        server.user("bob").flags.add("invisible");
        // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
        // called directly to start a refresh.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(list.getParent())).onRefresh();
        rows(12);
        assertEquals("Carla", text(row(1), R.id.username));
        assertEquals("Ad for " + tabs.getString(R.string.native_ad_people), adText());
    }

    @Test
    public void firstLoginShowsEmptyStateUntilFiltersReloadPeople() throws Exception {
        server = TestServer.start();
        TestServer.login("anna");   // first login: tutorial, and no birthday yet, so the first request asks for ages 14 to 20
        tabs = Robolectric.buildActivity(PrincipalTabs.class).setup().get();
        TestServer.await(() -> tabs.findFragment(EmptyStateFragment.class) != null && !prefs().getString("birthdayUser", "").isEmpty());
        select(R.id.filterPeople);
        FilterPeopleActivity filters = TestServer.next();
        filters.onBackPressed();
        assertTrue(filters.isFinishing());
        // The filter screen's result is delivered by hand with request code 2. It must remove the
        // empty state and bring back a people list with a full first page.
        tabs.onActivityResult(2, Activity.RESULT_OK, null);
        assertNull(tabs.findFragment(EmptyStateFragment.class));
        list = tabs.findFragment(PeopleFragment.class).getView().findViewById(R.id.recyclerview);
        rows(12);
    }
}
