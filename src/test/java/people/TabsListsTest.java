/*
 * Robolectric tests of the contacts and invitations tabs of PrincipalTabs, run against TestServer
 * with anna logged in. open() dates two chats so the default contacts order is known, builds the
 * activity on tab 1 and waits for "Eva Bob"; close() tears it down and zeroes static counters.
 * Helpers read the screen: list() lays a fragment's RecyclerView out so its view holders exist,
 * rows() joins the shown names and title() reads a tab label. Actions reach the activity as it
 * would receive them: toolbar items through onOptionsItemSelected, popup items through
 * onMenuItemClick, searches as new ACTION_SEARCH intents. Reloaded lists are checked by polling
 * with await or afterUpdate, and server state is then read through server.user and
 * server.hasInvitation.
 */
package people;

import static beltavel.main.TestServer.await;
import static beltavel.main.TestServer.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.EmptyStateFragment;
import beltavel.main.R;
import beltavel.main.TestServer;
import beltavel.main.main.PrincipalTabs;

@RunWith(RobolectricTestRunner.class)
public class TabsListsTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<PrincipalTabs> controller;
    private PrincipalTabs tabs;

    @Before
    public void open() throws Exception {
        TestServer.start();
        long now = System.currentTimeMillis();
        // Eva's chat is dated a minute ahead and Carla's half a minute, so by last update Eva
        // leads and Carla follows, both ahead of Bob: hence "Eva Bob" here and later "Eva Carla
        // Bob".
        server.chat("anna", "eva").updated = now + 60000;
        server.chat("anna", "carla").updated = now + 30000;
        TestServer.login("anna");
        // commit(), not apply(), so the values are stored before the activity is built on the next
        // line.
        prefs.edit().putString("birthdayUser", "1999/03/14").putBoolean("isDoneTutoPeoplelist", true).commit();
        // setup() runs create through resume and makes the activity visible, so tabs and fragments
        // exist before the checks.
        controller = Robolectric.buildActivity(PrincipalTabs.class).setup();
        tabs = controller.get();
        tabs.viewPager.setCurrentItem(1);
        await(() -> "Eva Bob".equals(rows(ContactsFragment.class)) && title(1).equals("Contacts (2)"));
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        TestServer.stop();
        // Static fields outlive the destroyed activity, so they are zeroed here for the next test.
        ContactsFragment.listCount = 0;
        InvitationsFragment.invitationCount = 0;
    }

    private String title(int tab) {
        return tabs.tabLayout.getTabAt(tab).getText().toString();
    }

    private RecyclerView list(Class<? extends Fragment> type) {
        Fragment f = tabs.findFragment(type);
        // Null while the fragment is absent or has no view yet, so await conditions can poll
        // before it appears.
        if (f == null || f.getView() == null) return null;
        RecyclerView rv = f.getView().findViewById(R.id.recyclerview);
        // A layout pass at 600 by 3000 pixels is forced because findViewHolderForAdapterPosition
        // only finds laid-out rows; the tall height lets every row of these short lists fit.
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 3000);
        return rv;
    }

    /** The names shown by the rows of the list (the loading footer left out). */
    private String rows(Class<? extends Fragment> type) {
        RecyclerView rv = list(type);
        if (rv == null) return null;
        StringBuilder s = new StringBuilder();
        // Stops before the last adapter item; a list holding only the footer, or nothing, gives an
        // empty string, and trim() drops the leading space, so two rows read "Eva Bob".
        for (int i = 0; i < rv.getAdapter().getItemCount() - 1; i++) {
            s.append(' ').append(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.username)).getText());
        }
        return s.toString().trim();
    }

    private View row(Class<? extends Fragment> type, int i) {
        // No null checks, unlike rows(): the fragment must be shown and row i laid out, or this
        // throws.
        return list(type).findViewHolderForAdapterPosition(i).itemView;
    }

    private void menu(int id) {
        // Runs 100 ms of posted main-thread work first, so the toolbar menu is current when the
        // item is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tabs.onOptionsItemSelected(tabs.toolbar.getMenu().findItem(id));
    }

    /** Picks an item of a popup menu as PrincipalTabs receives it. */
    private void popup(int menu, int id) {
        // Never shown; built only to inflate the menu resource into real MenuItems with the wanted
        // ids.
        PopupMenu p = new PopupMenu(tabs, tabs.toolbar);
        p.inflate(menu);
        tabs.onMenuItemClick(p.getMenu().findItem(id));
    }

    private void search(String text) {
        // newIntent hands the intent to the running activity through onNewIntent instead of
        // starting another.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text));
    }

    /** Awaits cond while the clock moves on, so the delayed reload that follows "updateListContacts" runs. */
    private void afterUpdate(BooleanSupplier cond) {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cond.getAsBoolean();
        });
    }

    private String emptyText() {
        EmptyStateFragment f = (EmptyStateFragment) tabs.findFragment(EmptyStateFragment.class);
        return f == null ? null : ((TextView) f.getView().findViewById(R.id.emptyMessage)).getText().toString();
    }

    @Test
    public void contactsSwitchOrderAndSearch() {
        menu(R.id.changeList);
        // Friends holds only Carla, and the tab label follows the list shown.
        popup(R.menu.change_list_chat, R.id.friends);
        await(() -> "Carla".equals(rows(ContactsFragment.class)) && title(1).equals("Friends (1)"));
        // Back first undoes the list switch rather than leaving the activity.
        tabs.onBackPressed();
        await(() -> "Eva Bob".equals(rows(ContactsFragment.class)) && title(1).equals("Contacts (2)"));

        menu(R.id.byUnreadMsgs);
        // Bob before Eva, though Eva's chat is newer, means Bob's chat has more messages unread by
        // anna.
        await(() -> "Bob Eva".equals(rows(ContactsFragment.class)));
        assertTrue(tabs.toolbar.getMenu().findItem(R.id.byUnreadMsgs).isChecked());
        // Back also restores the last-update order, and that choice is saved to order_chats.
        tabs.onBackPressed();
        await(() -> "Eva Bob".equals(rows(ContactsFragment.class)));
        assertEquals("by_last_update", prefs.getString("order_chats", ""));

        search("bo");
        await(() -> "Bob".equals(rows(ContactsFragment.class)));
        tabs.toolbar.getMenu().performIdentifierAction(1, 0);
        await(() -> "Eva Bob".equals(rows(ContactsFragment.class)));

        // No match leaves the list empty and shows a toast instead of the empty-state fragment.
        search("zzz");
        await(() -> "".equals(rows(ContactsFragment.class)) && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(tabs.getString(R.string.tabs_searchEmpty), ShadowToast.getTextOfLatestToast());
        assertNull(tabs.findFragment(EmptyStateFragment.class));
        tabs.onBackPressed();
        await(() -> "Eva Bob".equals(rows(ContactsFragment.class)));
    }

    @Test
    public void contactsSelectMoveBlockRemoveAllAndEmptyStates() {
        // A long click starts selection on Eva and the plain click adds Bob, so both contacts are
        // moved.
        row(ContactsFragment.class, 0).performLongClick();
        row(ContactsFragment.class, 1).performClick();
        tabs.findViewById(R.id.movePersonBtn).performClick();
        popup(R.menu.move_chat, R.id.moveToFriends);
        afterUpdate(() -> tabs.getString(R.string.youHaveNotContacts, "\uD83E\uDD14").equals(emptyText()));
        assertTrue(server.user("anna").contacts.isEmpty());
        assertEquals("Contacts (0)", title(1));

        menu(R.id.changeList);
        popup(R.menu.change_list_chat, R.id.friends);
        // Carla plus the two moved people, in the chat order set in open(): Eva, Carla, Bob.
        await(() -> "Eva Carla Bob".equals(rows(ContactsFragment.class)) && title(1).equals("Friends (3)"));
        assertNull(tabs.findFragment(EmptyStateFragment.class));

        row(ContactsFragment.class, 0).performLongClick();
        row(ContactsFragment.class, 2).performClick();
        tabs.findViewById(R.id.blockPeopleBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Block these people?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The block goes through once the confirmation's positive button is clicked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        afterUpdate(() -> "Carla".equals(rows(ContactsFragment.class)));
        assertTrue(server.user("anna").blocked.contains("eva") && server.user("anna").blocked.contains("bob"));
        assertEquals("Friends (1)", title(1));

        // No confirmation is clicked here, yet the friends list ends empty on the server.
        menu(R.id.removeAll);
        afterUpdate(() -> tabs.getString(R.string.youHaveNotFriends, "\uD83E\uDD14").equals(emptyText()));
        assertTrue(server.user("anna").friends.isEmpty());
        // On the empty friends list back finishes the activity, unlike the first test, where it
        // returned to contacts.
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void invitationsSortAcceptDeclineSearchAndBack() {
        tabs.viewPager.setCurrentItem(2);
        await(() -> "Frank David".equals(rows(InvitationsFragment.class)) && title(2).equals("Invitations (2)"));

        menu(R.id.sortRequests);
        // Idling shows the sort dialog; the next line clicks its item at position 1, oldest first,
        // as the saved preference confirms.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        await(() -> "David Frank".equals(rows(InvitationsFragment.class)));
        assertEquals("oldest", prefs.getString("order_invitations", ""));

        search("fra");
        await(() -> "Frank".equals(rows(InvitationsFragment.class)));
        tabs.onBackPressed();
        await(() -> "David Frank".equals(rows(InvitationsFragment.class)));

        // Under oldest-first order row 1 is Frank; accepting him updates both tabs and their
        // counts.
        row(InvitationsFragment.class, 1).findViewById(R.id.btnAdd).performClick();
        // Frank lands between Eva, dated a minute ahead, and Bob, so his new chat is expected to
        // be dated between theirs.
        afterUpdate(() -> "Eva Frank Bob".equals(rows(ContactsFragment.class)));
        assertEquals("David", rows(InvitationsFragment.class));
        assertEquals("Invitations (1)", title(2));
        assertEquals("Contacts (3)", title(1));
        assertTrue(server.user("anna").contacts.contains("frank") && !server.hasInvitation("frank", "anna"));

        menu(R.id.declineInvitations);
        // Checked with no waiting: declining empties the list and title at once, and only the
        // server change is awaited.
        assertEquals("", rows(InvitationsFragment.class));
        assertEquals("Invitations (0)", title(2));
        await(() -> !server.hasInvitation("david", "anna"));

        // Back on the invitations tab returns to tab 1 instead of finishing.
        tabs.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tabs.viewPager.getCurrentItem());
        assertFalse(tabs.isFinishing());
    }
}
