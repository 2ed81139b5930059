/*
 * Hosts the main screen: a three-page pager of people, contacts and invitations lists, where the
 * people and contacts pages can be swapped for an empty-state page. It also handles the toolbar
 * menu, back presses, the consent form and several local broadcast receivers. The hasNo* flags
 * decide in TabsPagerAdapter which fragment each page gets, and refreshTabs() makes the pager ask
 * again, so a flag change takes effect only after refreshTabs(). Other methods reach the live list
 * fragments through findFragment(), which returns null while a page shows its empty state.
 * currentPosition, kept current by setPrimaryItem(), routes search intents and back presses to the
 * visible tab.
 */
package beltavel.main.main;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.messaging.FirebaseMessaging;

import api.ApiRequest;

import app.util.AppUtils;
import app.util.EmptyStateFragment;

import people.ContactsFragment;
import people.InvitationsFragment;
import people.PeopleFragment;
import dialogs.SortInvitationsDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.chat.ChatActivity;
import beltavel.main.common.ScreenLockedActivity;
import beltavel.main.profile.ProfileDetailActivity;

/**
 * Also acts as the click listener for both popup menus it opens, the list switcher and the move
 * menu, both handled in onMenuItemClick().
 */
public class PrincipalTabs extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    private final String tag = "PrincipalActivity";

    public Toolbar toolbar;

    /**
     * When set, getItem() returns an empty-state page for the contacts or people tab, with
     * hasNoContacts checked before hasNoFriends; getItemId() and getItemPosition() read them too,
     * so a change needs refreshTabs() before the pager shows it.
     */
    public boolean hasNoContacts = false;
    public boolean hasNoFriends = false;
    public boolean hasNoPeople = false;

    public ViewPager viewPager;
    public TabsPagerAdapter pagerAdapter;
    public TabLayout tabLayout;

    private SharedPreferences prefs;

    boolean refreshing = false;

    private ConsentInformation consentInfo;

    /**
     * Index of the visible tab: 0 people, 1 contacts, 2 invitations. It is seeded from the
     * mCurPosition extra and then overwritten by setPrimaryItem() whenever the pager settles on a
     * page.
     */
    private int currentPosition = 0;

    /**
     * Static, so it is shared across instances and readable from other classes; true from onCreate
     * until onDestroy.
     */
    public static boolean isActivityAlive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        setContentView(R.layout.activity_principal);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("TalkFi");

        // Consent is requested before the network check, so it runs even when the rest of the
        // setup is skipped.
        requestConsentInfo();

        isActivityAlive = true;

        // Without a network the method stops here: no receivers are registered and viewPager,
        // pagerAdapter and tabLayout stay null, which is why onNewIntent checks viewPager for
        // null.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetSnackbar(this, this);
            return;
        }

        // These receivers are unregistered in onDestroy; accountInfoReceiver also unregisters
        // itself after its first successful parse.
        LocalBroadcastManager.getInstance(this).registerReceiver(accountInfoReceiver, new IntentFilter("getInfoAccount"));
        LocalBroadcastManager.getInstance(this).registerReceiver(contactsReceiver, new IntentFilter("updateListContacts"));
        LocalBroadcastManager.getInstance(this).registerReceiver(suspensionReceiver, new IntentFilter("updateBecauseSus")); // update tabs

        // The dialog appears only when the open counter is exactly 5; see showRateAppDialog().
        showRateAppDialog();

        viewPager = findViewById(R.id.containerPrincipal);
        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        // With three pages, a limit of 3 keeps every page instantiated whichever tab is visible,
        // so findFragment() can find each list fragment unless its page shows an empty state.
        viewPager.setOffscreenPageLimit(3);

        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The values 0, 1 and 2 match the fragment order used by getItem() in the adapter. Each
                // fragment is null-checked because its tab may be showing an EmptyStateFragment
                // instead.
                switch (tab.getPosition()) {
                    case 0:
                        PeopleFragment peopleFragment = (PeopleFragment) findFragment(PeopleFragment.class);
                        if (peopleFragment != null) {
                            peopleFragment.onTabShown();
                        }
                        break;
                    case 1:
                        ContactsFragment contactsFragment = (ContactsFragment) findFragment(ContactsFragment.class);
                        if (contactsFragment != null) {
                            contactsFragment.onTabShown();
                        }
                        break;
                    case 2:
                        InvitationsFragment invitationsFragment = (InvitationsFragment) findFragment(InvitationsFragment.class);
                        if (invitationsFragment != null)
                            invitationsFragment.onTabShown();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ContactsFragment contactsFragment = (ContactsFragment) findFragment(ContactsFragment.class);

                // Leaving the contacts tab (1) closes its action mode. The app bar is collapsed in
                // every case.
                if (tab.getPosition() == 1) {
                    if (contactsFragment != null) {
                        contactsFragment.closeActionMode();
                    }
                }
                collapseAppBar();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        // The starting tab comes from the mCurPosition extra, defaulting to 0.
        if (getIntent().getExtras() != null) {
            currentPosition = getIntent().getExtras().getInt("mCurPosition", 0);
        }

        viewPager.setCurrentItem(currentPosition);

        // Fetches the messaging token asynchronously and sends it with the device info; see
        // sendTokenToServer().
        sendTokenToServer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the five-hour window is checked each time the screen comes to
        // the front.
        resetBadBehaviourCounter();

        ChatActivity.currentChatId = "";
    }

    @Override
    public void onDestroy() {
        isActivityAlive = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contactsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(suspensionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountInfoReceiver);
        super.onDestroy();
    }

    /**
     * Collapses the app bar.
     */
    public void collapseAppBar() {
        // Any exception, such as a missing view or a layout without a behavior, is swallowed and
        // the bar is left as it was.
        try {
            CoordinatorLayout coordinatorLayout = findViewById(R.id.main_content);
            AppBarLayout mAppBarLayout = findViewById(R.id.appbar);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
            behavior.onNestedPreScroll(coordinatorLayout, mAppBarLayout, null, 0, -1000/*some high value*/, new int[2], 0);
        } catch (Exception e) { }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(getIntent());

        // Only a present extra changes the tab; an intent without it keeps the current
        // currentPosition.
        if (intent.hasExtra("mCurPosition")) {
            currentPosition = intent.getExtras().getInt("mCurPosition", 0);
            if (viewPager != null)
                viewPager.setCurrentItem(currentPosition);
        }

        // Search goes to the tab in currentPosition, which setPrimaryItem() keeps in step with the
        // pager.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            /* Pass the search to the fragment of the current tab. */
            switch (currentPosition) {
                case 0:
                    PeopleFragment peopleFragment = (PeopleFragment) findFragment(PeopleFragment.class);
                    peopleFragment.handleSearch(intent);
                    break;
                case 1:
                    ContactsFragment contactsFragment = (ContactsFragment) findFragment(ContactsFragment.class);
                    contactsFragment.handleSearch(intent);
                    break;
                case 2:
                    InvitationsFragment invitationsFragment = (InvitationsFragment) findFragment(InvitationsFragment.class);
                    invitationsFragment.handleSearch(intent);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        /*
         * If current fragment has anything being searched/filtered, remove the search/filter to avoid closing the app.
         * Else, if the fragment is able to get back to chats, do so.
         * If none of the previous conditions are true, call default implementation (exit).
         */
        try {
            // All three lookups run first; only the one for the visible tab is used below.
            ContactsFragment contactsFragment = (ContactsFragment) findFragment(ContactsFragment.class);
            PeopleFragment peopleFragment = (PeopleFragment) findFragment(PeopleFragment.class);
            InvitationsFragment invitationsFragment = (InvitationsFragment) findFragment(InvitationsFragment.class);

            // Each tab is handled only when its real fragment is loaded. When the current tab
            // shows an empty state, the default implementation runs.
            if (peopleFragment != null && currentPosition == 0) {
                if (!peopleFragment.query.isEmpty()) {
                    peopleFragment.clearSearch();
                    return;
                } else if (peopleFragment.query.isEmpty() && prefs.getBoolean("only_blocked_people", false)) {
                    peopleFragment.exitBlockedMode();
                    return;
                } else if (peopleFragment.canReturnToChats()) {
                    peopleFragment.returnToChats();
                    return;
                }
            } else if (contactsFragment != null && currentPosition == 1) {
                if (!contactsFragment.query.isEmpty()) {
                    contactsFragment.clearSearch();
                    return;
                } else if (contactsFragment.isFilterActive()) {
                    contactsFragment.clearFilter();
                    return;
                } else if (contactsFragment.canReturnToChats()) {
                    contactsFragment.returnToChats();
                    return;
                }
            } else if (invitationsFragment != null && currentPosition == 2) {
                if (!invitationsFragment.query.isEmpty()) {
                    invitationsFragment.clearSearch();
                    return;
                } else if (invitationsFragment.canReturnToChats()) {
                    invitationsFragment.returnToChats();
                    return;
                }
            }
            super.onBackPressed();
        } catch (Exception ex) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        SharedPreferences.Editor editor = prefs.edit();

        InvitationsFragment invitationsFragment = (InvitationsFragment) findFragment(InvitationsFragment.class);
        PeopleFragment peopleFragment = (PeopleFragment) findFragment(PeopleFragment.class);

        // Branches that return true consume the item; the others fall through to
        // super.onOptionsItemSelected() at the end.
        if (id == R.id.filterPeople) {
            openFilterPeople();

            return true;
        } else if (id == R.id.sortRequests) {
            SortInvitationsDialog sortInvitationsDialog = new SortInvitationsDialog();
            sortInvitationsDialog.show(getSupportFragmentManager(), "filterInvitations");

            return true;
        } else if (id == R.id.lockScreen) {
            // With a device lock, the flag is saved, ScreenLockedActivity starts in a cleared task
            // with showBiometric false, and this activity finishes; without one, an Alert screen
            // shows the notHardwareBiometric message.
            if (hasDeviceLock()) {
                editor.putBoolean("isBlockedScreen", true);
                editor.apply();

                Intent intent = new Intent(this, ScreenLockedActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("showBiometric", false);
                startActivity(intent);

                finish();
            } else {
                Intent intent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("message", getString(R.string.notHardwareBiometric));
                startActivity(intent);
            }

            return true;
        } else if (id == R.id.delete_account) {
            showDeleteAccountDialog();

            return true;
        } else if (id == R.id.premium) {
            // The already-member toast is shown only when showSubscriptionDialog returns true.
            if (AppUtils.showSubscriptionDialog(true, this)) {
                Toast toast = Toast.makeText(this, getString(R.string.alreadyVIPMember), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (id == R.id.profile) {
            Intent intent = new Intent(this, ProfileDetailActivity.class);
            intent.putExtra("isAccountProfile", true);
            startActivity(intent);
        } else if (id == R.id.preferences) {
            // Request code 1 is handled in onActivityResult by refreshing the tabs when the result
            // is OK.
            startActivityForResult(new Intent(this, SettingsActivity.class), 1);
        } else if (id == R.id.search) {
            onSearchRequested();
        } else if (id == R.id.blocked_people) {
            // The flag switches the people tab to the blocked list. onBackPressed leaves that list
            // via exitBlockedMode.
            editor.putBoolean("only_blocked_people", true);
            editor.commit();
            resetPeopleTab();
        } else if (id == R.id.changeList) {
            // Anchored on the view with the same id as the menu item; the popup's choices come
            // back to onMenuItemClick().
            PopupMenu popup = new PopupMenu(this, findViewById(id));
            popup.setOnMenuItemClickListener(this);
            popup.inflate(R.menu.change_list_chat);
            popup.show();
        } else if (id == R.id.byUnreadMsgs) {
            // Both ordering items store order_chats synchronously with commit() and then call
            // refreshList(true, false): with reload false, a loaded contacts fragment gets
            // updateList(), otherwise the empty flags are cleared and the tabs refreshed.
            item.setChecked(true);
            editor.putString("order_chats", "by_unread_msgs");
            editor.commit();
            refreshList(true, false);
        } else if (id == R.id.byLastUpdate) {
            item.setChecked(true);
            editor.putString("order_chats", "by_last_update");
            editor.commit();
            refreshList(true, false);
        } else if (id == R.id.clearBlockedList) {
            peopleFragment.showClearBlockedDialog();
        } else if (id == R.id.declineInvitations) {
            invitationsFragment.declineAllInvitations();
        } else if (id == R.id.removeAll) {
            removeAllFromList();
        } else if (id == R.id.recommend) {
            // AppUtils decides whether to run the share now; the grant path in
            // onRequestPermissionsResult runs AppUtils.pendingPermissionAction.
            AppUtils.checkPermissionsThenRun(this, new Runnable() {
                @Override
                public void run() {
                    AppUtils.shareRecommendation(PrincipalTabs.this);
                }
            }, false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*
         * Refresh data from settings to reflect changes if some exist.
         */
        if (1 == requestCode) {
            // refreshing is true only around this refreshTabs() call. While it is set,
            // getItemPosition() keeps ContactsFragment in place instead of dropping it.
            if(resultCode == Activity.RESULT_OK){
                refreshing = true;

                pagerAdapter.refreshTabs();

                refreshing = false;
            }
        } else if (2 == requestCode) {
            if(resultCode == Activity.RESULT_OK){
                // Clearing the people empty flag first lets refreshPeopleFragment() bring the list
                // back in place of the empty page.
                hasNoPeople = false;
                refreshPeopleFragment();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // This code 1 belongs to a permission request and is separate from activity request code 1
        // in onActivityResult.
        if (requestCode == 1) {
            int firstResults = 0;
            int lastResult = 0;
            boolean complete;

            // An interrupted request delivers empty results.
            if (Build.VERSION.SDK_INT >= 33) {
                complete = grantResults.length >= 4;
                if (complete) {
                    firstResults = grantResults[0] + grantResults[1] + grantResults[2];
                    lastResult = grantResults[3];
                }
            } else {
                complete = grantResults.length >= 2;
                if (complete) {
                    firstResults = grantResults[0];
                    lastResult = grantResults[1];
                }
            }

            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when every
            // counted result is granted; for example, results {0, 0, -1, 0} sum to -1 and open the
            // settings dialog.
            if (complete && firstResults + lastResult == PackageManager.PERMISSION_GRANTED) {
                Runnable pendingAction = AppUtils.pendingPermissionAction;
                if (pendingAction != null) {
                    pendingAction.run();
                }
                // Cleared after a grant, so a later grant does not run the same action again.
                AppUtils.pendingPermissionAction = null;
            } else {
                AppUtils.showSettingsDialog(this);
            }
        }
    }

    /**
     * Shows the delete account dialog and handles its confirmation.
     */
    private void showDeleteAccountDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        input.setHint(R.string.typeHere);
        alertDialogBuilder.setView(input);

        // A shared listener that does nothing: the negative button just closes the dialog, and the
        // positive button's real handling is installed in onShow.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        alertDialogBuilder.setMessage(getString(R.string.areYouSureDelAccount))
                .setPositiveButton(getString(R.string.accept), dialogClickListener)
                .setNegativeButton(getString(R.string.cancel), dialogClickListener);
        alertDialogBuilder.setTitle(R.string.deleteAccount);

        final AlertDialog dialog = alertDialogBuilder.create();

        // The positive button's listener is replaced once the dialog is shown, so a tap no longer
        // dismisses it by default; only the valid path below calls dismiss().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Fewer than 10 characters shows an Alert and leaves the dialog open: a
                        // 9-character entry is refused, while a 10-character one goes on.
                        if (input.getText().toString().length() < 10) {
                            Intent intent = new Intent(PrincipalTabs.this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("title", "");
                            intent.putExtra("message", getString(R.string.atLeast10chars));
                            startActivity(intent);
                        } else {
                            String username = prefs.getString("usernameUser", "");
                            String gender = prefs.getString("genderUser", "");
                            int age = Integer.parseInt(AppUtils.getAgeFromBirthday(prefs.getString("birthdayUser", "")));
                            dialog.dismiss();

                            // For a fixed set of usernames the account is not deleted and only
                            // logout runs; for every other user isLogged is cleared and the
                            // deletion request is made before logout.
                            if (!(username.equals("admin") || username.equals("tester_one") || username.equals("googleuser") || username.equals("tester_two"))) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("isLogged", false);
                                editor.apply();

                                AppUtils.deleteAccount(PrincipalTabs.this);
                            }

                            AppUtils.logout(PrincipalTabs.this);
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    private BroadcastReceiver accountInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The info extra holds the account response as JSON text, with the fields read below
            // under its data object.
            String message = intent.getStringExtra("info");

            try {
                /*
                 * Reads the account info response and stores its values in the preferences.
                 */
                JSONObject json = new JSONObject(message).getJSONObject("data");
                int likes = json.getInt("devices__likes");
                int dislikes = json.getInt("devices__dislikes");

                /* Verification for users with null birthdate. */
                String birthday = "";
                // A missing birthday arrives as the text null and is stored as an empty string.
                if (!json.getString("birthdate_str").equals("null")) {
                    birthday = json.getString("birthdate_str");
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("nameUser", AppUtils.base64Decode(json.getString("name")));
                editor.putString("statusUser", AppUtils.base64Decode(json.getString("status")));

                // optString falls back to an empty string, which the JSONArray parser rejects with
                // JSONException, ending the handler before anything staged on the editor is
                // applied.
                JSONArray jsonArray = new JSONArray(json.optString("topics", ""));

                List<String> topicsStr = AppUtils.extractStringField(jsonArray, "name");
                // Topic names are base64-decoded and stored as a set, so duplicates collapse.
                HashSet<String> topicsHs = new HashSet<>(AppUtils.base64DecodeAll(topicsStr));
                editor.putStringSet("topicsUser", topicsHs);

                editor.putString("countryUser", AppUtils.base64Decode(json.getString("country")));
                editor.putString("cityUser", AppUtils.base64Decode(json.getString("city")));
                editor.putString("genderUser", json.getString("gender"));
                editor.putString("emailUser", json.getString("user__email"));
                // An empty profile_video stores an empty string; otherwise the name is prefixed
                // with files/.
                editor.putString("videoUser", (!json.getString("profile_video").isEmpty()) ? "files/" + json.getString("profile_video") : "");

                // When the activity was started with isFirstEdit, the stored picture is left
                // unchanged.
                if (!getIntent().hasExtra("isFirstEdit")) {
                    editor.putString("pictureUser", json.getString("profile_picture"));
                }

                editor.putString("birthdayUser", birthday);
                editor.putString("tCommentsUser", json.getString("totalComments"));

                /* Configuration of people filter. */
                editor.putBoolean("onlySimilarInterests", json.getBoolean("matching_interests"));

                editor.putBoolean("matchingCities", json.getBoolean("matching_city"));

                String filterCityFrom = json.getString("city_filter");

                /* If city is empty, store an empty string. */
                if (!filterCityFrom.isEmpty()) {
                    filterCityFrom = AppUtils.base64Decode(filterCityFrom);
                }
                editor.putString("filterCityFrom", filterCityFrom);

                // apply() writes everything staged on this editor so far, not just the removal;
                // the later puts and the final apply() then write the new counts.
                editor.remove("likesUser").apply();
                editor.remove("dislikesUser").apply();

                editor.putInt("likesUser", likes);
                editor.putInt("dislikesUser", dislikes);

                editor.putString("localTimeZone", AppUtils.base64Decode(json.getString("id_timeZone")));

                // Trustworthy means at least two more likes than dislikes: 5 likes and 3 dislikes
                // give 2 and true, while 4 and 3 give 1 and false.
                editor.putBoolean("isTrustworthy", likes - dislikes >= 2);

                editor.apply();

                // Passed the parsed birthday, which is empty when the server had none.
                AppUtils.redirectIfProfileIncomplete(birthday, PrincipalTabs.this);

                // The receiver removes itself after a successful parse, so later getInfoAccount
                // broadcasts are ignored until the activity is created again; a JSONException
                // leaves it registered.
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(accountInfoReceiver);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Refreshes the contacts list, or the tabs when the contacts fragment is not loaded.
     */
    public void refreshList(boolean reset, boolean reload) {
        // reload false calls updateList(), and reload true calls loadList(reset, true). While the
        // contacts page shows an empty state, both empty flags are cleared and the tabs refreshed,
        // so getItem() hands back the list fragment and getItemPosition() drops the empty page.
        if (findFragment(ContactsFragment.class) != null) {
            ContactsFragment fragment = (ContactsFragment) findFragment(ContactsFragment.class);

            if (!reload) {
                fragment.updateList();
            } else {
                fragment.loadList(reset, true);
            }
        } else {
            hasNoContacts = false;
            hasNoFriends = false;

            pagerAdapter.refreshTabs();
        }
    }

    public void refreshPeopleFragment() {
        PeopleFragment fragment = (PeopleFragment) findFragment(PeopleFragment.class);

        if (fragment != null) {
            fragment.reloadPeople();
        } else {
            pagerAdapter.refreshTabs();
            // The list comes back in place of the empty state with its view re-created: load it again.
            ((PeopleFragment) findFragment(PeopleFragment.class)).reloadPeople();
        }
    }

    /**
     * Asks for confirmation before blocking; the plural message is picked by the number of
     * selected contacts, and confirmBlockListener acts on the answer.
     */
    public void blockPeople(View view) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        final ContactsFragment contactsFragment = (ContactsFragment) findFragment(ContactsFragment.class);

        adb.setMessage(getResources().getQuantityString(R.plurals.areYouSureBlockPeople, contactsFragment.adapter.getSelectedItems().size()))
                .setPositiveButton(getString(R.string.yes), confirmBlockListener).setNegativeButton("No", confirmBlockListener).show();
    }

    private DialogInterface.OnClickListener confirmBlockListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // Only the positive button blocks the selected contacts; No reaches the default case
            // and the dialog just closes.
            switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    ContactsFragment fragment = (ContactsFragment) findFragment(ContactsFragment.class);
                    fragment.blockSelected();

                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver suspensionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-creating runs onCreate on a new instance, so the tabs are rebuilt with every
            // empty-state flag back to false.
            recreate();
        }
    };

    private BroadcastReceiver contactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The refresh runs 800 ms after the broadcast, on the thread that received it, and
            // reloads the list without resetting it (reset false, reload true).
            new Handler().postDelayed(this::refresh, 800);
        }

        private void refresh() {
            refreshList(false, true);
        }
    };

    /**
     * Opens the move menu at the given view; its items are handled by onMenuItemClick().
     */
    public void movePerson(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.move_chat);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // current_list is either contact or friend, defaulting to contact.
        String list = prefs.getString("current_list", "contact");
        ContactsFragment contactsFragment = (ContactsFragment) findFragment(ContactsFragment.class);

        SharedPreferences.Editor editor = prefs.edit();

        switch (item.getItemId()) {
            case R.id.contacts:
                if (list.equals("friend")) {
                    editor.putString("current_list", "contact");
                    editor.commit();

                    // The contacts tab title reads listCount, so it is zeroed before the list is
                    // refreshed for the newly chosen list.
                    ContactsFragment.listCount = 0;
                    refreshList(true, false);
                }

                return true;
            case R.id.friends:
                if (list.equals("contact")) {
                    editor.putString("current_list", "friend");
                    editor.commit();

                    ContactsFragment.listCount = 0;
                    refreshList(true, false);
                }

                return true;
            case R.id.moveToContacts:
                // Entries are moved only when the current list differs from the target; the action
                // mode closes in both cases.
                if (list.equals("friend")) {
                    contactsFragment.moveSelected();
                }

                contactsFragment.closeActionMode();

                return true;
            case R.id.moveToFriends:
                if (list.equals("contact")) {
                    contactsFragment.moveSelected();
                }

                contactsFragment.closeActionMode();

                return true;
        }

        return false;
    }

    /**
     * Shows the rate-app dialog when the app has been opened five times.
     */
    private void showRateAppDialog() {
        int openedApp = prefs.getInt("timesOpenedApp", 0);

        // At exactly 5 the dialog is shown and the counter is written as 6 at once; Remind me
        // later, if tapped, replaces that with -3. Within this method the counter is incremented
        // only in this branch.
        if (openedApp == 5) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.dialogRateApp).setTitle(R.string.titleRateApp);

            builder.setPositiveButton(R.string.buttonYesRateApp, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {


                    // The market URI opens the store app; if no activity handles it,
                    // ActivityNotFoundException leads to the web address instead.
                    Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                    }
                }
            });

            /* Remind me later sets the counter back to -3 so the dialog shows again later. */
            builder.setNeutralButton(R.string.remindMeLater, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("timesOpenedApp", -3);
                    editor.commit();
                }
            });

            builder.setNegativeButton(R.string.buttonNoRateApp, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("timesOpenedApp", (prefs.getInt("timesOpenedApp", 0) + 1));
            editor.commit();
        }
    }

    /**
     * Returns the first attached fragment of the given type, or null when none is attached, as
     * when a tab shows its EmptyStateFragment in place of the list.
     */
    public Fragment findFragment(Class typeToTest){
        for( int i = 0; i < getSupportFragmentManager().getFragments().size(); i++){
            if(  typeToTest.isInstance( getSupportFragmentManager().getFragments().get(i) ) ){
                return getSupportFragmentManager().getFragments().get(i);
            }
        }
        return null;
    }

    /**
     * The three list fragments are created once per adapter and handed back by getItem() each
     * time, so the same instances are reused across tab refreshes.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter {
        PeopleFragment peopleFragment = new PeopleFragment();
        ContactsFragment contactsFragment = new ContactsFragment();
        InvitationsFragment invitationsFragment = new InvitationsFragment();
        Context context;

        public TabsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int index) {
            switch (index) {
                case 0:
                    if (hasNoPeople) {
                        String message = getString(R.string.peopleEmpty, AppUtils.codePointToString(0x1F60A));
                        return EmptyStateFragment.newInstance(message, "peopleEmpty");
                    } else {
                        return peopleFragment;
                    }
                case 1:
                    // Contacts empty takes precedence over friends empty when both flags are set.
                    if (hasNoContacts) {
                        String str = getResources().getString(R.string.youHaveNotContacts, AppUtils.codePointToString(0x1F914));

                        return EmptyStateFragment.newInstance(str, "contactsEmpty");
                    } else if (hasNoFriends) {
                        String str = getResources().getString(R.string.youHaveNotFriends, AppUtils.codePointToString(0x1F914));

                        return EmptyStateFragment.newInstance(str, "friendsEmpty");
                    } else {
                        return contactsFragment;
                    }
                case 2:
                    // The invitations tab never shows an empty state.
                    return invitationsFragment;
            }

            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }

        // An empty state gets an id of its own, so the pager creates it instead of re-attaching the list.
        @Override
        public long getItemId(int position) {
            // Trace: position 1 with hasNoContacts false and hasNoFriends true gives 5, and with
            // no flag set the id equals the position. Ids 3, 4 and 5 never clash with the list ids
            // 0 to 2.
            return position == 0 && hasNoPeople ? 3 : position == 1 && hasNoContacts ? 4 : position == 1 && hasNoFriends ? 5 : position;
        }

        @Override
        public int getItemPosition(Object object) {
            // refreshing is true while changes from settings are applied.
            if ((refreshing && (object instanceof ContactsFragment) || object instanceof InvitationsFragment) || (object instanceof PeopleFragment && !hasNoPeople)) {
                return PagerAdapter.POSITION_UNCHANGED;
            } else {
                return PagerAdapter.POSITION_NONE;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return context.getString(R.string.people);
                case 1:
                    // The title shows ContactsFragment.listCount under a contacts or friends
                    // label, chosen by current_list.
                    String list = prefs.getString("current_list", "contact");
                    if (list.equals("contact")) {
                        return context.getString(R.string.contacts_count, ContactsFragment.listCount);
                    } else {
                        return context.getString(R.string.friends_count, ContactsFragment.listCount);
                    }
                case 2:
                    return getString(R.string.invitations_count, InvitationsFragment.invitationCount);
            }
            return null;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Runs whenever the pager settles on a page, keeping currentPosition in step for
            // search and back handling.
            currentPosition = position;
            super.setPrimaryItem(container, position, object);
        }

        /**
         * Notifies the pager that its data changed, which re-evaluates getItemPosition() and the titles.
         */
        public void refreshTabs() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Removes all entries from the contacts list.
     */
    private void removeAllFromList() {
        // Does nothing while the contacts page shows its empty state.
        if (findFragment(ContactsFragment.class) != null) {
            ContactsFragment fragment = (ContactsFragment) findFragment(ContactsFragment.class);
            fragment.removeAll();
        }
    }

    /**
     * Requests the FCM token and sends it with the device info to fetch the account info.
     */
    private void sendTokenToServer() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                // A failed token request ends silently and nothing is sent.
                if (!task.isSuccessful()) {
                    return;
                }

                // Get new FCM registration token
                String token = (String) task.getResult();
                String idAndroid = AppUtils.getDeviceId(getApplicationContext());
                String user = prefs.getString("usernameUser", "");

                // Sent under the action get_info_account with the stored username, a device id
                // from AppUtils, the token as idCel and the device time zone id.
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", user);
                params.put("idAndroid", idAndroid);
                params.put("idCel", token);
                params.put("idTimeZone", AppUtils.getDeviceTimeZoneId());

                ApiRequest.send(PrincipalTabs.this, params, "get_info_account");
            }
        });
    }

    private void openFilterPeople() {
        // Request code 2 brings the result back to onActivityResult, which reloads the people list
        // when it is OK.
        startActivityForResult(new Intent(this, FilterPeopleActivity.class), 2);
    }

    private boolean hasDeviceLock() {
        // Biometrics or a device credential can be used, or the lock screen is secure.
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // True when BiometricManager reports that weak biometrics or the device credential can
        // authenticate, or when the keyguard reports a secure lock screen.
        return BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
                || km.isDeviceSecure();
    }

    private void resetBadBehaviourCounter() {
        SharedPreferences expirationCounterBadBehaviour = getSharedPreferences("expirationCounterBadBehaviour", MODE_PRIVATE);
        SharedPreferences prefsRoot = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The expiry is kept in its own preferences file; the default of 0 means the first call
        // always passes the check.
        Long expirationTimeBadBehaviour = expirationCounterBadBehaviour.getLong("expirationCounterBadBehaviour", 0);

        SharedPreferences.Editor editorRoot = prefsRoot.edit();
        // Once the stored expiry has passed, the counter is zeroed and the next expiry set 5 hours
        // ahead (1000 * 60 * 60 * 5 = 18,000,000 ms, which fits in an int). Until then, calls do
        // nothing.
        if (System.currentTimeMillis() > expirationTimeBadBehaviour) { // 5 hours of suspension time

            // Clears old flagged messages.
            editorRoot.putInt("counterBadBehaviour", 0);
            editorRoot.apply();

            Date now = new Date();
            now.setTime(now.getTime() + 1000 * 60 * 60 * 5); // 5 hours suspension

            SharedPreferences.Editor prefsBad = expirationCounterBadBehaviour.edit();
            prefsBad.putLong("expirationCounterBadBehaviour", now.getTime());
            prefsBad.apply();

            // lastMsgSent is cleared in the same expiry file with a second apply().
            prefsBad.putString("lastMsgSent", "");
            prefsBad.apply();
        }
    }

    private void resetPeopleTab() {
        PeopleFragment peopleFragment = (PeopleFragment) findFragment(PeopleFragment.class);

        // An empty people page is first replaced by the list, so the fragment can be found on the
        // next lookup.
        if (peopleFragment == null) {
            hasNoPeople = false;
            pagerAdapter.refreshTabs();
        }

        peopleFragment = (PeopleFragment) findFragment(PeopleFragment.class);
        peopleFragment.resetList();

        peopleFragment.loadBlockedPeople();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing the bundle after super drops whatever the superclass saved into it, so a
        // re-created activity starts without restored fragment state.
        outState.clear();
    }

    /**
     * Requests the consent information and loads the consent form when one is available.
     */
    private void requestConsentInfo() {
        // The request is tagged as not under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

        consentInfo = UserMessagingPlatform.getConsentInformation(this);
        consentInfo.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The form is loaded only when the platform says one is available; a
                        // failed update is ignored.
                        if (consentInfo.isConsentFormAvailable()) {
                            loadConsentForm();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                    }
                });
    }

    public void loadConsentForm() {
        UserMessagingPlatform.loadConsentForm(PrincipalTabs.this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                // The form is shown only while consent is REQUIRED; each dismissal loads it again,
                // which shows it once more only if the status is still REQUIRED.
                if (consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                    consentForm.show(
                            PrincipalTabs.this,
                            new ConsentForm.OnConsentFormDismissedListener() {
                                @Override
                                public void onConsentFormDismissed(FormError formError) {
                                    if (consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                                    }

                                    // Handle dismissal by reloading form.
                                    loadConsentForm();
                                }
                            });
                }
            }
        },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    // Load failures are ignored, which also stops the reload cycle.
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                    }
                });
    }
}
