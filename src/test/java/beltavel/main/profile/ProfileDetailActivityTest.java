/*
 * Opens the profile detail screen in several ways and checks its two pages: the profile info page
 * and the comments page. Each test logs in as "anna" on a fresh stub server. A profile is reached
 * either through AppUtils.requestProfileInfoNoPosition, which fetches and then starts the screen,
 * or by tapping a row in the people list. Helpers find a page's view by fragment type, rebuild it
 * the way the pager does, and force a list to lay out so its rows can be inspected. The comment
 * tests also check paging, the count on the comments tab, and that a rebuilt page starts loading
 * again from the first page.
 */
package beltavel.main.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.graphics.Insets;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import org.json.JSONObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;
import beltavel.main.R;
import beltavel.main.TestServer;
import beltavel.main.chat.ChatMediaViewer;
import beltavel.main.main.PrincipalTabs;
import comments.CommentsFragment;
import comments.ProfileInfoFragment;
import people.PeopleFragment;

@RunWith(RobolectricTestRunner.class)
public class ProfileDetailActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        TestServer.login("anna");
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    /**
     * Returns the view of the first attached fragment of the given type, or null if none is
     * attached.
     */
    private static View page(ProfileDetailActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        return null;
    }

    // Destroys the page's view and builds it again, as the pager does when a page leaves and comes back.
    private static View rebuild(ProfileDetailActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) {
                // Detach destroys the fragment's view and attach creates a new one. commitNow
                // makes both happen before the new view is returned.
                a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
                a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
                return f.getView();
            }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // Lays out the list so its rows exist.
    public static RecyclerView laidOut(View root, int id) {
        RecyclerView rv = root.findViewById(id);
        // An exact 3000-pixel square gives the list room to bind many rows without scrolling.
        // Until this runs, findViewHolderForAdapterPosition and getChildAt find nothing.
        int size = View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY);
        rv.measure(size, size);
        rv.layout(0, 0, 3000, 3000);
        return rv;
    }

    private ProfileDetailActivity open(String to) throws Exception {
        // The request goes to the server first, so the test must wait for the activity start the
        // response triggers before TestServer.next() can return the screen.
        AppUtils.requestProfileInfoNoPosition(to, "anna", app);
        TestServer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return TestServer.next();
    }

    @Test
    public void rowTapOpensProfileWithInfoMentionCopyAndVideo() throws Exception {
        // The status contains an @mention and a video is set, so the info page has to show a
        // clickable username span and the video surface.
        TestServer.server.user("carla").status = "Ask @bob";
        TestServer.server.user("carla").video = "c.mp4";
        // A birthday and a finished people-list tutorial keep the tabs from opening the
        // empty-state or tutorial overlays over the list.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("birthdayUser", "1999/03/14")
                .putBoolean("isDoneTutoPeoplelist", true).commit();
        PrincipalTabs tabs = Robolectric.buildActivity(PrincipalTabs.class).setup().get();
        View people = tabs.findFragment(PeopleFragment.class).getView();
        // More than 10 items means the first page of people has loaded.
        TestServer.await(() -> laidOut(people, R.id.recyclerview).getAdapter().getItemCount() > 10);
        // Starts queued while the tabs loaded are cleared, so the next peek only sees the profile
        // opened by the row tap.
        shadowOf(app).clearNextStartedActivities();
        // Position 2 is Carla's row, since position 0 holds the ad.
        laidOut(people, R.id.recyclerview).findViewHolderForAdapterPosition(2).itemView.performClick();
        TestServer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        ProfileDetailActivity a = TestServer.next();

        View info = page(a, ProfileInfoFragment.class);
        assertEquals("Username:\n@carla", text(info, R.id.username));
        // The expected age is computed at run time with Period, so it stays right as years pass
        // and drops by one until the birthday comes round each year.
        int age = Period.between(LocalDate.of(2001, 11, 20), LocalDate.now()).getYears();
        assertEquals("I am " + age + " years old and I am from Guadalajara, Mexico", text(info, R.id.ageAndLocation));
        assertEquals(View.VISIBLE, info.findViewById(R.id.goodReputation).getVisibility());
        assertTrue(text(info, R.id.youAreFriend).endsWith("You are a friend of Carla"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.youAreFriend).getVisibility());
        assertEquals(2, laidOut(info, R.id.rvTopics).getAdapter().getItemCount());
        assertEquals("photography", text(laidOut(info, R.id.rvTopics).getChildAt(0), R.id.topics));

        TextView status = info.findViewById(R.id.status);
        assertEquals("Ask @bob", status.getText().toString());
        ((Spanned) status.getText()).getSpans(0, status.length(), ClickableSpan.class)[0].onClick(status);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("bob", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.usernameCopied), ShadowToast.getTextOfLatestToast());

        View surface = info.findViewById(R.id.videoSurface);
        assertEquals(View.VISIBLE, surface.getVisibility());
        ViewGroup anchor = (ViewGroup) surface.getParent();
        // Finds the control bar laid over the video: the first child of the surface parent's last
        // child. Its last button opens the full-screen viewer.
        ViewGroup bar = (ViewGroup) ((ViewGroup) anchor.getChildAt(anchor.getChildCount() - 1)).getChildAt(0);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatMediaViewer.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the server file path of the video, which is the "files/" prefix plus the
        // user's video name.
        assertEquals("files/c.mp4", viewer.getStringExtra("url"));

        // The player built for the surface is released when the surface goes.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener records each player shadow as it is built. The registered media info lets
        // the player accept the data source without failing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, Uri.parse("files/c.mp4")), new ShadowMediaPlayer.MediaInfo());
        SurfaceHolder holder = ((SurfaceView) surface).getHolder();
        // Calling each surface callback's created and then destroyed method makes the page build a
        // player and then drop it. The first player must end in the END state, which means it was
        // released.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceDestroyed(holder);
        }
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void badReputationStrangerShowsWarningWithoutBannerOrVideo() throws Exception {
        // Frank has a bad reputation and is not Anna's friend, so only the warning shows, and
        // without a video the surface stays gone.
        View info = page(open("frank"), ProfileInfoFragment.class);
        assertEquals(View.VISIBLE, info.findViewById(R.id.beCareful).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.goodReputation).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.youAreFriend).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.videoSurface).getVisibility());
        info.findViewById(R.id.whatIsThis).performClick();
        // The "what is this" link starts a screen whose "message" extra carries the bad-reputation
        // explanation.
        assertEquals(app.getString(R.string.badReputation), shadowOf(app).getNextStartedActivity().getStringExtra("message"));
    }

    @Test
    public void profileLackingAFieldShowsWhatCameBeforeIt() throws Exception {
        TestServer.server.user("frank").birthdate = null;
        View info = page(open("frank"), ProfileInfoFragment.class);
        // Without a birthdate the age is blank, which leaves the double space, but the location is
        // still filled in.
        assertEquals("I am  years old and I am from Boston, USA", text(info, R.id.ageAndLocation));
    }

    @Test
    public void commentsListSaveRemoveCountAndAuthorTap() throws Exception {
        ProfileDetailActivity a = open("carla");
        View root = page(a, CommentsFragment.class);
        // Two items means Carla's one comment plus one extra row, matching the count of one on the
        // tab below.
        TestServer.await(() -> laidOut(root, R.id.recyclerview).getAdapter().getItemCount() == 2);
        View row = laidOut(root, R.id.recyclerview).getChildAt(0);
        assertEquals("Anna", text(row, R.id.username));
        assertEquals("Nov 03, 2026", text(row, R.id.datetime));
        assertEquals("Lovely photos", text(row, R.id.comment));
        // The view is looked up again after the rebuild, because the old field belongs to the
        // destroyed view.
        TextView input = root.findViewById(R.id.comment);
        String one = a.getString(R.string.comments_count, 1), zero = a.getString(R.string.comments_count, 0);
        // Tab 1 carries the comment count, formatted with the plural string.
        assertEquals(one, a.tabLayout.getTabAt(1).getText());

        View emoji = root.findViewById(R.id.emoji_btn);
        emoji.performClick();
        // Bottom IME insets of 800 pixels tell the screen the keyboard is up. The emoji popup
        // waits for that, and the one-second idle lets it show.
        a.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 800)).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        emoji.performClick();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        View save = root.findViewById(R.id.b_save), remove = root.findViewById(R.id.b_remove);
        // The input is still empty, so saving must be refused with a toast.
        save.performClick();
        assertEquals(a.getString(R.string.blankComment), ShadowToast.getTextOfLatestToast());
        // Removing Anna's comment drops the tab count to zero at once, before the server has
        // deleted it.
        remove.performClick();
        assertEquals(zero, a.tabLayout.getTabAt(1).getText());
        TestServer.await(() -> TestServer.server.comment("anna", "carla") == null);
        View rebuilt = rebuild(a, CommentsFragment.class);
        input = rebuilt.findViewById(R.id.comment);
        save = rebuilt.findViewById(R.id.b_save);
        remove = rebuilt.findViewById(R.id.b_remove);
        // Removing again after the rebuild must not push the count below zero.
        remove.performClick();
        assertEquals(zero, a.tabLayout.getTabAt(1).getText());

        input.setText("   ");
        save.performClick();
        assertEquals(a.getString(R.string.blankComment), ShadowToast.getTextOfLatestToast());
        input.setText("Wow");
        save.performClick();
        assertEquals(a.getString(R.string.savedComment), ShadowToast.getTextOfLatestToast());
        // Editing an existing comment replaces it on the server without raising the count above
        // one.
        input.setText("Wow!");
        save.performClick();
        assertEquals(one, a.tabLayout.getTabAt(1).getText());
        TestServer.await(() -> "Wow!".equals(TestServer.server.comment("anna", "carla")));

        // This row comes from the view built before the rebuild, and tapping its author still
        // opens Anna's profile.
        row.performClick();
        TestServer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("Username:\n@anna", text(page(TestServer.next(), ProfileInfoFragment.class), R.id.username));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void commentsPagesLoadOnceEachAndStartOverWhenRebuilt() throws Exception {
        // Adds 25 comments to Carla's one, for 26 in all. The list shows them in pages of ten plus
        // one extra row, so the item count goes 11, then 21, then 27.
        for (int i = 0; i < 25; i++)
            TestServer.server.comments.add(new JSONObject().put("from", "bob").put("to", "carla").put("content", "c" + i).put("time", "2026/11/01"));
        ProfileDetailActivity a = open("carla");
        RecyclerView rv = page(a, CommentsFragment.class).findViewById(R.id.recyclerview);
        RecyclerView.Adapter adapter = rv.getAdapter();
        TestServer.await(() -> adapter.getItemCount() == 11);
        // The last loaded row is bound again before the next page arrives.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, 0);
        adapter.bindViewHolder(holder, 9);
        adapter.bindViewHolder(holder, 9);
        TestServer.await(() -> adapter.getItemCount() == 21);
        // Binding row 19 fetches the last six comments: 26 plus the extra row gives 27.
        adapter.bindViewHolder(holder, 19);
        TestServer.await(() -> adapter.getItemCount() == 27);

        // A rebuilt page has to start over from the first page, not keep the 27 items already
        // loaded.
        RecyclerView again = rebuild(a, CommentsFragment.class).findViewById(R.id.recyclerview);
        TestServer.await(() -> again.getAdapter().getItemCount() == 11);
    }
}
