/*
 * Shows a paged list of people, or of blocked people when the "only_blocked_people" preference is
 * set, in a RecyclerView whose first row is a native ad and whose last row is a loading footer.
 * Load, filter and search methods send requests through ApiRequest using the shared page and query
 * fields. listReceiver appends each "getListPeople" result to the adapter's JSONArray, and binding
 * the last person row requests the next page, so scrolling drives paging. A search query arriving
 * as an intent extra is consumed in onCreateOptionsMenu, after the menu and SearchView exist,
 * which is why loadData skips loading while that extra is present.
 */
package people;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.nativead.NativeAd;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import ads.AdState;
import api.ApiRequest;
import app.util.AppUtils;
import shape.CircleTarget;
import tutorial.TapTarget;
import tutorial.TapTargetSequence;
import tutorial.TapTargetSequenceListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import beltavel.google.android.ads.nativetemplates.TemplateView;
import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.main.PrincipalTabs;

public class PeopleFragment extends Fragment {
    /**
     * Support action bar of the hosting PrincipalTabs activity, taken in onCreate; the toolbar
     * setup methods and search listeners change its title and up arrow for each mode.
     */
    ActionBar actionBar;
    private Context context;
    private SharedPreferences preferences;
    private String username;
    /**
     * 1-based page number sent with every list request; onCreate and resetList set it to 1, and
     * bindItem increments it when the last person row is shown.
     */
    private int page;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private PeopleAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Layout manager state saved in onSaveInstanceState and restored in onCreateView when the view
     * is rebuilt for this same instance.
     */
    private Parcelable listState;
    /**
     * Current search text, where empty means the unfiltered list; loadData, listReceiver and the
     * menu callbacks all branch on whether it is empty.
     */
    public String query = "";
    private SearchView searchView;
    /**
     * Options menu kept from onCreateOptionsMenu; the search setup, searchFor and resetSearch look
     * items up in it, so they need the menu to have been created first.
     */
    private Menu menu;
    /**
     * Totals from the most recent list response; bindItem compares against them to decide whether
     * to fetch another page or show the end-of-list dialog.
     */
    private int totalPeople, totalPages;
    // View type of the loading footer, always the last row
    private int progressViewType = -2;
    /**
     * Latest loaded native ad; a newer one replaces and destroys it, and onDestroy destroys the
     * last one.
     */
    private NativeAd nativeAd;
    // View type of the native ad row, always the first row
    private int adViewType = -1;
    private MenuInflater menuInflater;

    /**
     * Acts on the footer spinner handed over by the most recently created footer holder; before
     * the list view exists the field is null and nothing happens.
     */
    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the server to unblock usernameUnblock for usernameRequesting; the caller updates the
     * shown list itself.
     */
    private void unblockPerson(String usernameUnblock, String usernameRequesting) {
        Map<String, Object> params = new HashMap<>();
        params.put("to_username", usernameUnblock);
        params.put("from_username", usernameRequesting);
        ApiRequest.send(context, params, "unblockPerson");
    }

    /**
     * Sent before each unfiltered list load, reporting activity under the stored username.
     */
    private void updateLastSeen() {
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        ApiRequest.send(context, params, "updateLastSeen");
    }

    /**
     * Wires the search view for the normal list menu and ties it to the activity's searchable
     * configuration, so submitting a query starts the activity's search intent.
     */
    private void setupSearchView() {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(getString(R.string.username_topic));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        AppUtils.setSearchTextSize(searchView);

        // The listener covers the action view and, through the helper, its children; touching the
        // collapsed search field frees toolbar room by hiding the filter and blocked items and the
        // title. Returning false lets the touch go on so the view still expands.
        AppUtils.setTouchListenerRecursive(menu.findItem(R.id.search).getActionView(), new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (searchView.isIconified()) {
                    if (menu.findItem(R.id.filterPeople) != null) {
                        menu.findItem(R.id.filterPeople).setVisible(false);
                    }
                    if (menu.findItem(R.id.blocked_people) != null) {
                        menu.findItem(R.id.blocked_people).setVisible(false);
                    }
                    actionBar.setTitle("");
                }

                return false;
            }
        });

        // Closing the search brings back the items and title hidden on touch; returning false
        // keeps the default close behaviour of collapsing the view.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (menu.findItem(R.id.filterPeople) != null) {
                    menu.findItem(R.id.filterPeople).setVisible(true);
                }
                if (menu.findItem(R.id.blocked_people) != null) {
                    menu.findItem(R.id.blocked_people).setVisible(true);
                }
                actionBar.setTitle(getResources().getString(R.string.short_app_name));

                return false;
            }
        });
    }

    /**
     * Blocked-mode variant: there are no filter items to hide, so searching hides only the up
     * arrow and title, and closing restores the up arrow and the blocked title.
     */
    private void setupBlockedSearchView() {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(getString(R.string.name_username));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        AppUtils.setSearchTextSize(searchView);

        AppUtils.setTouchListenerRecursive(menu.findItem(R.id.search).getActionView(), new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (searchView.isIconified()) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setTitle("");
                }

                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getString(R.string.blocked_people));
                return false;
            }
        });
    }

    /**
     * Builds the unfiltered list request from saved preferences: country, sort order, gender,
     * interest and city matching, invisibility, topics and age range for the current page.
     */
    private void loadPeople() {
        updateLastSeen();
        showProgress();
        // Default age bounds derived from the user's birthday; they are used only when no age
        // filter has been saved under prefMinAgeFilter and prefMaxAgeFilter.
        int[] ageRange = AppUtils.getAgeRangeForBirthday(preferences.getString("birthdayUser", ""));
        String filterFrom = preferences.getString("filterPeopleFrom", "all");
        String filterCity = "";

        // The city filter is sent only when this helper returns true; otherwise an empty city
        // string is sent.
        if (AppUtils.showSubscriptionDialog(false, getActivity())) {
            filterCity = preferences.getString("filterCityFrom", "");
        }

        boolean isInvisible = preferences.getBoolean(getString(R.string.prefBeInvisible), false);
        boolean isMatchingInterests = preferences.getBoolean("onlySimilarInterests", false);
        boolean isMatchingCity = preferences.getBoolean("matchingCities", false);
        String gender = preferences.getString("people_list", "maleAndFemale");
        String orderPeople = preferences.getString("order_people", "by_last_conn");
        Map<String, Object> params = new HashMap<>();
        params.put("orderBy", orderPeople);
        params.put("filterCountry", filterFrom);
        params.put("filterCity", filterCity);
        // Copying into a TreeSet sorts the topics, so the list sent has the same order on each
        // request.
        TreeSet<String> topicsUser = new TreeSet<>(preferences.getStringSet("topicsUser", new TreeSet<String>()));
        List<String> topics = new ArrayList<>(topicsUser);
        params.put("username", username);
        params.put("versionCode", AppUtils.getAppVersionCode(getActivity()));
        params.put("gender", gender);
        params.put("isMatchingInterests", isMatchingInterests);
        params.put("isMatchingCity", isMatchingCity);
        params.put("topics", AppUtils.base64EncodeAll(topics));
        params.put("isInvisible", isInvisible);
        // Example: with no saved filter and a helper range of {18, 30}, minAge is sent as "18" and
        // maxAge as "30".
        params.put("minAge", "" + preferences.getInt("prefMinAgeFilter", ageRange[0]));
        params.put("maxAge", "" + preferences.getInt("prefMaxAgeFilter", ageRange[1]));
        params.put("page", ("" + page));
        params.put("versionCode", AppUtils.getAppVersionCode(context));

        ApiRequest.send(context, params, "getMembers");
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses which request fills the current page: nothing while an intent query extra is
     * pending, since onCreateOptionsMenu handles it; otherwise the blocked or full list when there
     * is no query, or the matching filter request when there is one. The paging in bindItem calls
     * it too, so later pages follow the same choice.
     */
    private void loadData() {
        Intent intent = getActivity().getIntent();
        boolean hasQueryExtra = intent.hasExtra("query");

        if (!hasQueryExtra) {
            if (query.isEmpty()) {
                if (preferences.getBoolean("only_blocked_people", false)) {
                    loadBlockedPeople();
                } else {
                    loadPeople();
                }
            } else {
                applyFilter();
            }
        }
    }

    /**
     * Requests one native ad; the init and failure callbacks do nothing, so after a failed load
     * row 0 is bound without an ad.
     */
    private void loadNativeAd() {
        MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        AdLoader adLoader = new AdLoader.Builder(getContext(), getString(R.string.native_ad_people))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        // A newer ad replaces the old one, which is destroyed first; notifying the
                        // adapter rebinds row 0 with it.
                        if (nativeAd != null) {
                            nativeAd.destroy();
                        }
                        nativeAd = ad;
                        adapter.notifyDataSetChanged();
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                    }
                })
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Sends the search request for the current mode using the query field.
     */
    private void applyFilter() {
        if (!preferences.getBoolean("only_blocked_people", false)) {
            filterPeople();
        } else {
            filterBlockedPeople();
        }
    }

    /**
     * Sends a contact request from fromUsername to toUsername; bindItem marks the row as invited
     * before calling it.
     */
    private void sendRequest(String toUsername, String fromUsername) {
        Map<String, Object> params = new HashMap<>();
        params.put("to_username", toUsername);
        params.put("from_username", fromUsername);
        ApiRequest.send(context, params, "sendRequest");
    }

    /**
     * Starts with an empty array, so only the ad and footer rows exist until the first result
     * arrives.
     */
    private void setupRecyclerView() {
        adapter = new PeopleAdapter(context, new JSONArray());

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Passing null to setHomeAsUpIndicator returns to the theme's default up arrow, which
     * onOptionsItemSelected treats as leaving blocked mode.
     */
    private void setupBlockedToolbar() {
        actionBar.setTitle(getString(R.string.blocked_people));
        actionBar.setHomeAsUpIndicator(null);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Restores the main title and hides the up arrow used in blocked mode.
     */
    private void setupNormalToolbar() {
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle("TalkFi");
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Walks the user through four toolbar targets: the overflow button, search, blocked people and
     * filter; onCreate calls it only while the tutorial flag is unset. Posting to the main layout
     * delays the work until it has been laid out, and the global layout listener then waits for
     * the overflow button's layout.
     */
    public void showTutorial() {
        getActivity().findViewById(R.id.main_layout).post(new Runnable() {
            @Override
            public void run() {
                final ImageView target = AppUtils.findActionBarOverflowButton(getActivity());
                final ViewTreeObserver observer = target.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the sequence is built and started
                        // only once; it is removed from the observer it was added to, which stays
                        // the window's even when the button is taken off the toolbar meanwhile.
                        observer.removeOnGlobalLayoutListener(this);
                        // Four copies of the same overlay layout, one per target; each later gets
                        // its own text, and the last one its finish label.
                        final RelativeLayout t2 = (RelativeLayout) getLayoutInflater().inflate(R.layout.target_tutorial, null);
                        final RelativeLayout t3 = (RelativeLayout) getLayoutInflater().inflate(R.layout.target_tutorial, null);
                        final RelativeLayout t4 = (RelativeLayout) getLayoutInflater().inflate(R.layout.target_tutorial, null);
                        final RelativeLayout t5 = (RelativeLayout) getLayoutInflater().inflate(R.layout.target_tutorial, null);

                        final List<TapTarget> listTargets = new ArrayList<>();

                        // The first target keeps the overlay layout's own text.
                        TapTarget t2Target = new TapTarget.Builder().setAnchor(target)
                                .setShape(new CircleTarget(50))
                                .setOverlay(t2).build();

                        ((TextView) t3.findViewById(R.id.text_tutorial)).setText(R.string.infoSearchButton);
                        TapTarget t3Target = new TapTarget.Builder().setAnchor(getActivity().findViewById(R.id.search))
                                .setShape(new CircleTarget(50))
                                .setOverlay(t3).build();

                        ((TextView) t4.findViewById(R.id.text_tutorial)).setText(R.string.infoBlockedButton);
                        TapTarget t4Target = new TapTarget.Builder().setAnchor(getActivity().findViewById(R.id.blocked_people))
                                .setShape(new CircleTarget(50))
                                .setOverlay(t4).build();

                        ((TextView) t5.findViewById(R.id.text_tutorial)).setText(R.string.infoFilterButton);
                        final Button btnNextTutorial = t5.findViewById(R.id.next_target);
                        btnNextTutorial.setText(R.string.finish);
                        TapTarget t5Target = new TapTarget.Builder().setAnchor(getActivity().findViewById(R.id.filterPeople))
                                .setShape(new CircleTarget(50))
                                .setOverlay(t5).build();

                        // The order of this list is the order in which the sequence shows the
                        // targets.
                        listTargets.add(t2Target);
                        listTargets.add(t3Target);
                        listTargets.add(t4Target);
                        listTargets.add(t5Target);

                        final TapTargetSequence sequence;

                        sequence = new TapTargetSequence.Builder(getActivity())
                                .setBackgroundColor(R.color.spotlightBackground)
                                .setDuration(1000)
                                .setAnimation(new DecelerateInterpolator(2.0f))
                                .setTargets(listTargets)
                                .setListener(new TapTargetSequenceListener() {
                                    @Override
                                    public void onStarted() {
                                    }

                                    @Override
                                    public void onEnded() {

                                    }
                                }).build();

                        sequence.start();
                        // Every overlay's next button advances the same sequence; on the last
                        // target that button reads finish.
                        View.OnClickListener onClickBtnNext = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sequence.next();
                            }
                        };

                        t2.findViewById(R.id.next_target).setOnClickListener(onClickBtnNext);
                        t3.findViewById(R.id.next_target).setOnClickListener(onClickBtnNext);
                        t4.findViewById(R.id.next_target).setOnClickListener(onClickBtnNext);
                        btnNextTutorial.setOnClickListener(onClickBtnNext);
                    }
                });
            }
        });
    }

    /**
     * Applies the result of a profile screen opened from a row: updates the invited flag and, when
     * the person was unblocked, removes them and later asks the activity to refresh its lists.
     */
    private BroadcastReceiver profileResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // posList is a people index, the position - 1 passed to requestProfileInfo, not an
                // adapter position. Negative values skip the update.
                int position = intent.getExtras().getInt("posList");
                if (position >= 0) {
                    // Example: tapping the row at adapter position 3 sends posList 2, so people
                    // index 2 is updated.
                    adapter.people.getJSONObject(position).put("has_invited", intent.getExtras().getBoolean("hasInvited"));
                    if (intent.getExtras().getBoolean("unBlocked")) {
                        // After removal the later entries shift down by one; the activity refresh
                        // is posted to run 800 ms later.
                        adapter.people = AppUtils.removeJsonAt(adapter.people, position);
                        Handler handler = new Handler();
                        handler.postDelayed(this::refreshList, 800);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Redraws even when posList is negative or the JSON update failed.
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        private void refreshList() {
            ((PrincipalTabs) getActivity()).refreshList(false, true);
        }
    };

    /**
     * setQuery with false changes only the text without submitting, and setIconified(true)
     * collapses the field.
     */
    public void clearSearch() {
        query = "";
        searchView.setQuery("", false);
        searchView.setIconified(true);
    }

    /**
     * Leaves search mode: drops the clear item (id 1), reloads the mode's full list, empties the
     * query and rebuilds the menu. The reload is sent before the query is cleared; loadPeople and
     * loadBlockedPeople do not read the query.
     */
    public void resetSearch() {
        menu.removeItem(1);

        if (!preferences.getBoolean("only_blocked_people", false)) {
            reloadPeople();
        } else {
            reloadBlocked();
        }

        clearSearch();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Yes clears the blocked list; No just closes the dialog.
     */
    private DialogInterface.OnClickListener confirmClearListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    clearBlockedList();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };


    /**
     * Asks for confirmation before clearBlockedList runs.
     */
    public void showClearBlockedDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.diag_clear_blocked_list))
                .setPositiveButton(getString(R.string.yes), confirmClearListener)
                .setNegativeButton(R.string.no, confirmClearListener)
                .show();
    }

    /**
     * Requests one page of blocked people and switches the toolbar and menu to blocked mode; the
     * menu rebuild reads only_blocked_people, so that preference has to be true already.
     */
    public void loadBlockedPeople() {
        showProgress();
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("page", page);
        ApiRequest.send(context, params, "getBlockedPeople");
        setupBlockedToolbar();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Search within the blocked list, paged like the other requests.
     */
    public void filterBlockedPeople() {
        showProgress();
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("query", query);
        params.put("page", page);
        ApiRequest.send(context, params, "filter_blocked_users");
    }

    /**
     * Search within the full list, sending country, gender and age range with the query; unlike
     * loadPeople it sends no topics, city or ordering.
     */
    public void filterPeople() {
        showProgress();
        int[] ageRange = AppUtils.getAgeRangeForBirthday(preferences.getString("birthdayUser", "O"));
        String filterFrom = preferences.getString("filterPeopleFrom", "all");
        String gender = preferences.getString("people_list", "maleAndFemale");
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("filterCountry", filterFrom);
        params.put("query", query);
        params.put("page", page);
        params.put("gender", gender);
        params.put("minAge", "" + preferences.getInt("prefMinAgeFilter", ageRange[0]));
        params.put("maxAge", "" + preferences.getInt("prefMaxAgeFilter", ageRange[1]));
        ApiRequest.send(context, params, "filter_users");
    }

    /**
     * Handles every list response, whichever request produced it: stores the totals and appends
     * the page's data to the adapter rows. Any failure, including a missing "list" extra or
     * totalPages, is caught and printed and leaves the rows as they were.
     */
    private BroadcastReceiver listReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String listPeopleString = intent.getStringExtra("list");

                // The ban marker is plain text, not JSON, so it is checked before parsing
                if (listPeopleString.equals("error_banned_user")) {
                    hideProgress();
                    AppUtils.logout(getActivity());
                    return;
                }

                JSONObject jsonObject = new JSONObject(listPeopleString);
                totalPeople = jsonObject.optInt("totalPeople", 0);
                hideProgress();

                totalPages = jsonObject.getInt("totalPages");
                // Appends rather than replaces, so pages accumulate until resetList empties the
                // array. Example: with 20 rows shown, a 20-row second page makes 40 rows.
                adapter.people = AppUtils.appendJsonArray(jsonObject.getJSONArray("data"), adapter.people);
                recyclerView.getAdapter().notifyDataSetChanged();

                // An empty array after appending means nothing has been shown at all: for the
                // unfiltered list the activity is told there are no people and rebuilds its tabs,
                // for a search a centred toast says nothing matched, and blocked mode with no
                // query shows nothing extra.
                if (adapter.people.length() == 0) {
                    if (query.isEmpty() && !preferences.getBoolean("only_blocked_people", false)) {
                        ((PrincipalTabs) getActivity()).hasNoPeople = true;
                        ((PrincipalTabs) getActivity()).pagerAdapter.refreshTabs();
                    } else if (!query.isEmpty()) {
                        Toast toast = Toast.makeText(context, context.getString(R.string.peopleSearchEmpty), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Rows: position 0 is the ad, the last position is the loading footer, and each position p
     * between them shows people[p - 1]. Example: 3 people give 5 rows, with the ad at 0, people at
     * 1 to 3 and the footer at 4.
     */
    public class PeopleAdapter extends RecyclerView.Adapter {
        /**
         * The fragment replaces this array as a whole on reset, append and removal, so listeners
         * read the field when they fire instead of keeping their own copy.
         */
        public JSONArray people;
        private final TypedValue backgroundValue = new TypedValue();
        /**
         * Resource of the theme's selectableItemBackground, applied to each person row for touch
         * feedback.
         */
        private int backgroundRes;


        /**
         * One holder type serves all three row kinds; only person rows look up their child views,
         * so those fields stay null for ad and footer rows.
         */
        public class PersonViewHolder extends RecyclerView.ViewHolder {
            public CircleImageView avatar;
            public TextView nameText;
            public RelativeLayout contentLayout;
            public TextView goodReputationLabel;
            private TextView locationText;
            public ImageButton addButton, unblockButton;
            public View root;
            public TextView beCarefulLabel, whatIsThisLabel;

            public PersonViewHolder(View view, int viewType) {
                super(view);
                root = view;

                if (viewType == adViewType || viewType == progressViewType) {
                    // The footer holder hands its spinner to the fragment, which showProgress and
                    // hideProgress then toggle.
                    if (viewType == progressViewType) {
                        progressBar = view.findViewById(R.id.progressBarSmall);
                    }
                } else {
                    avatar = view.findViewById(R.id.img);
                    nameText = view.findViewById(R.id.username);
                    contentLayout = view.findViewById(R.id.contentList);
                    goodReputationLabel = view.findViewById(R.id.goodReputation);
                    locationText = view.findViewById(R.id.location);
                    addButton = view.findViewById(R.id.btnAdd);
                    unblockButton = view.findViewById(R.id.btnUnblock);
                    beCarefulLabel = view.findViewById(R.id.beCareful);
                    whatIsThisLabel = view.findViewById(R.id.whatIsThis);
                }
            }
        }

        private int maxWidthPx = (int) AppUtils.dpToPx(920, getContext());
        // Rows besides people: the ad on top and the loading footer
        private int extraItems = 2;

        /**
         * Resolves the background attribute from the given context's theme once, at construction.
         */
        public PeopleAdapter(Context context, JSONArray people) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, backgroundValue, true);
            backgroundRes = backgroundValue.resourceId;
            this.people = people;
        }

        /**
         * Ad and footer rows use their own layouts; every other view type is a person row with the
         * touch background.
         */
        @Override
        public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout;

            if (viewType == adViewType) {
                layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.nativetemplate, parent, false);
                return new PersonViewHolder(layout, viewType);
            } else if (viewType == progressViewType) {
                layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressdialogs, parent, false);
                return new PersonViewHolder(layout, viewType);
            } else {
                layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_people, parent, false);
                layout.setBackgroundResource(backgroundRes);
                return new PersonViewHolder(layout, viewType);
            }
        }

        @Override
        public int getItemCount() {
            return people.length() + extraItems;
        }

        /**
         * Person rows return their own position as view type, so each position has a distinct type
         * that can never equal -1 or -2. The footer check uses the count, so with no people the
         * footer is position 1.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return adViewType;
            } else if (position == getItemCount() - 1) {
                return progressViewType;
            } else {
                return position;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((PersonViewHolder) holder, position);
        }

        /**
         * Binds by row kind; for a person row it fills labels and buttons from people[position -
         * 1] and, when that is the last person, either requests the next page or shows the
         * one-time end-of-list dialog.
         */
        public void bindItem(PersonViewHolder holder, final int position) {
            if (getItemViewType(position) == progressViewType) {
                // Only the ad and footer remain, so the footer is stretched to 325 dp to fill the
                // empty list; with people it shrinks back to its content.
                if (getItemCount() == extraItems) {
                    ViewGroup.LayoutParams params = holder.root.getLayoutParams();
                    params.height = (int) AppUtils.dpToPx(325, holder.root.getContext());
                    holder.root.setLayoutParams(params);
                } else {
                    ViewGroup.LayoutParams params = holder.root.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.root.setLayoutParams(params);
                }
            } else if (getItemViewType(position) == adViewType) {
                // Without a loaded ad, or when ads are removed, the template row is left as
                // inflated.
                if ((nativeAd != null) && !AdState.adsRemoved) {
                    TemplateView template = holder.root.findViewById(R.id.my_template);
                    template.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    template.setNativeAd(nativeAd);
                }
            } else {
                try {
                    final String name = people.getJSONObject(position - 1).getString("name");
                    final String country = AppUtils.localizeUnknownName(AppUtils.base64Decode(people.getJSONObject(position - 1).getString("country")), context);
                    // The location reads "city, country"; both parts are Base64 decoded and passed
                    // to a helper that localises unknown names.
                    final String city = AppUtils.localizeUnknownName(AppUtils.base64Decode(people.getJSONObject(position - 1).getString("city")), context) + ", ";
                    final String username = people.getJSONObject(position - 1).getString("user__username");
                    AppUtils.loadProfileImage(people.getJSONObject(position - 1).getString("profile_picture_thumb"), getActivity(), holder.avatar, true);
                    final boolean hasInvited = people.getJSONObject(position - 1).optBoolean("has_invited");
                    final boolean isBlocked = people.getJSONObject(position - 1).has("isBlocked");
                    final int reputation = people.getJSONObject(position - 1).optInt("reputation", 0);
                    // The current user's likes minus dislikes from preferences. Example: 3 likes
                    // and 6 dislikes give -3, which blocks the invite when the other person has
                    // preferences__no_bad_rep_requests set.
                    final int likesDifference = (preferences.getInt("likesUser", 0) - preferences.getInt("dislikesUser", 0));
                    final boolean disableInvitations;
                    // The admin account ignores disabled invitations
                    if (PeopleFragment.this.username.equals("admin")) {
                        disableInvitations = false;
                    } else {
                        disableInvitations = people.getJSONObject(position - 1).optBoolean("preferences__disable_invitations", false);
                    }
                    final boolean preventBadReputationRequests = people.getJSONObject(position - 1).optBoolean("preferences__no_bad_rep_requests", false);

                    // A reputation of -2 or lower shows the warning and its explanation link, 2 or
                    // higher the good label, and -1 to 1 neither; each branch sets all three
                    // labels because a holder can be bound again.
                    if (reputation <= -2) {
                        holder.beCarefulLabel.setVisibility(View.VISIBLE);
                        holder.whatIsThisLabel.setVisibility(View.VISIBLE);
                        holder.goodReputationLabel.setVisibility(View.GONE);
                        holder.whatIsThisLabel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("title", getString(R.string.whatIsThis));
                                intent.putExtra("message", getString(R.string.badReputation));
                                startActivity(intent);
                            }
                        });
                    } else if (reputation >= 2) {
                        holder.goodReputationLabel.setVisibility(View.VISIBLE);
                        holder.beCarefulLabel.setVisibility(View.GONE);
                        holder.whatIsThisLabel.setVisibility(View.GONE);
                    } else {
                        holder.goodReputationLabel.setVisibility(View.GONE);
                        holder.beCarefulLabel.setVisibility(View.GONE);
                        holder.whatIsThisLabel.setVisibility(View.GONE);
                    }

                    holder.locationText.setText(city + country);
                    // An empty name falls back to the username; otherwise the name is Base64
                    // decoded.
                    String nameUser = name.isEmpty() ? username : AppUtils.base64Decode(name);
                    holder.nameText.setText(nameUser);

                    // Defaults: add button visible, unblock hidden and location ending before the
                    // add button; the blocked branch below swaps these.
                    holder.unblockButton.setVisibility(View.GONE);
                    holder.addButton.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.locationText.getLayoutParams();
                    params.addRule(RelativeLayout.START_OF, R.id.btnAdd);

                    // Priority order: disabled invitations or low reputation show the disabled
                    // icon, then an existing invitation the done icon, then a blocked person the
                    // unblock button, otherwise the add icon. Example: a blocked person the user
                    // already invited shows the done icon, not the unblock button.
                    if (disableInvitations || (preventBadReputationRequests && likesDifference <= -2)) {
                        holder.addButton.setImageResource(R.drawable.baseline_person_add_disabled_white_24);
                    } else if (hasInvited) {
                        holder.addButton.setEnabled(true);
                        holder.addButton.setImageResource(R.drawable.ic_done_white_24dp);
                    } else if (isBlocked) {
                        params.addRule(RelativeLayout.START_OF, R.id.btnUnblock);
                        holder.unblockButton.setVisibility(View.VISIBLE);
                        holder.addButton.setVisibility(View.GONE);
                    } else {
                        holder.addButton.setEnabled(true);
                        holder.addButton.setImageResource(R.drawable.ic_person_add_white_24dp);
                    }

                    // Reapplied so the anchor rule chosen above takes effect.
                    holder.locationText.setLayoutParams(params);

                    // Opens the profile with the people index (position - 1), which
                    // profileResultReceiver later receives back as posList.
                    holder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.requestProfileInfo(username, PeopleFragment.this.username, position - 1, getActivity());
                        }
                    });

                    // A plain click only explains the button state in a toast, checking the same
                    // conditions in the same order as the icon choice; sending needs a long click.
                    holder.addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String toastInvite = "";
                            if (disableInvitations) {
                                toastInvite = context.getString(R.string.disabledInvitation);
                            } else if (preventBadReputationRequests && likesDifference <= -2) {
                                toastInvite = context.getString(R.string.noBadRepReq);
                            } else if (hasInvited) {
                                toastInvite = context.getString(R.string.alreadyRequest2);
                            } else {
                                toastInvite = context.getString(R.string.infoSendRequest);
                            }
                            Toast toast = Toast.makeText(context, toastInvite, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });

                    holder.addButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Sends only when invitations are allowed, no invitation exists and
                            // the reputation rule does not apply; the flag is set locally first so
                            // the rebind shows the done icon at once.
                            if (!disableInvitations && !hasInvited && !(preventBadReputationRequests && likesDifference <= -2)) {
                                Toast.makeText(v.getContext(), R.string.requestSent, Toast.LENGTH_SHORT).show();
                                try {
                                    people.getJSONObject(position - 1).put("has_invited", true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                sendRequest(username, PeopleFragment.this.username);
                                PeopleAdapter.this.notifyDataSetChanged();
                            }
                            // Returning true consumes the long click, so the plain click toast
                            // does not also run.
                            return true;
                        }
                    });

                    // A plain click only explains how to unblock; the long click does it.
                    holder.unblockButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast toast = Toast.makeText(context, context.getString(R.string.infoUnblockPerson), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });

                    holder.unblockButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Intent intent = new Intent(context, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("message", getString(R.string.unblockedFriend));
                            startActivity(intent);
                            // Removes the row locally, tells the server, redraws, and 800 ms later
                            // asks the activity to refresh its lists.
                            people = AppUtils.removeJsonAt(people, position - 1);
                            unblockPerson(username, PeopleFragment.this.username);
                            PeopleAdapter.this.notifyDataSetChanged();
                            Handler handler = new Handler();
                            handler.postDelayed(this::refreshList, 800);
                            return true;
                        }

                        private void refreshList() {
                            ((PrincipalTabs) getActivity()).refreshList(false, true);
                        }
                    });

                    // Reached when the last person row is bound. Example: with totalPages 3 and
                    // page 1, binding the last row sets page to 2 and loadData requests it, and
                    // listReceiver appends the result. The end dialog needs all pages loaded, the
                    // row count equal to totalPeople, the unfiltered mode and the
                    // showEndPeopleList flag still false.
                    if (position - 1 == people.length() - 1 && page < totalPages) {
                        page++;
                        loadData();
                    } else if ((position - 1 == people.length() - 1) && (people.length() == totalPeople) && !preferences.getBoolean("only_blocked_people", false) && !preferences.getBoolean("showEndPeopleList", false)){
                        // The flag is saved before showing, so the dialog appears once until
                        // resetList clears it.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("showEndPeopleList", true);
                        editor.apply();
                        // The message is rendered from HTML; the OK button only closes the dialog.
                        new AlertDialog.Builder(context, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setMessage(Html.fromHtml(context.getString(R.string.endListPeopleMsg, AppUtils.codePointToString(128522))))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                } catch (JSONException e) {
                    // A malformed row is logged and left partly bound; other rows are unaffected.
                    Log.e("PeopleFragment", "bindItem: " + e.getMessage());
                    Log.e("PeopleFragment", "bindItem: " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs the menu to have been created, since searchView is set there.
     */
    public boolean isSearchExpanded() {
        return !searchView.isIconified();
    }

    /**
     * Reacts only to intents carrying a "query" extra.
     */
    public void handleSearch(Intent intent) {
        if (intent.hasExtra("query")) {
            String queryIntent = intent.getStringExtra("query");
            searchFor(queryIntent);
        }
    }

    /**
     * Starts a search: stores the query, empties the rows and page, adds the clear item (id 1)
     * once, shows the query in the collapsed search view and sends the filter request for the
     * current mode. It uses menu and searchView, so it must run after onCreateOptionsMenu.
     */
    public void searchFor(String queryIntent) {
        ((PrincipalTabs) getActivity()).collapseAppBar();
        query = queryIntent;
        getActivity().invalidateOptionsMenu();
        resetList();

        // invalidateOptionsMenu above only schedules the rebuild, so the clear item is added to
        // the current menu now; onPrepareOptionsMenu adds it again after the rebuild.
        if (menu.findItem(1) == null) {
            final MenuItem item = menu.add(0, 1, 0, getString(R.string.clear));
            item.setIcon(R.drawable.ic_keyboard_backspace_white_24dp);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        searchView.setIconified(true);
        searchView.setQuery(query, false);
        applyFilter();
    }

    /**
     * Sets up state before any view exists: ad request, preferences, receivers, username and the
     * first list request; the list view and adapter come later in onCreateView. The tutorial flag
     * is saved right after scheduling, so the tutorial is shown at most once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadNativeAd();
        setHasOptionsMenu(true);
        context = getActivity();
        page = 1;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both receivers stay registered until onDestroy, so results keep arriving while the view
        // is gone.
        LocalBroadcastManager.getInstance(context).registerReceiver(listReceiver, new IntentFilter("getListPeople"));
        LocalBroadcastManager.getInstance(context).registerReceiver(profileResultReceiver, new IntentFilter("profileResult"));
        actionBar = ((PrincipalTabs) getActivity()).getSupportActionBar();
        username = preferences.getString("usernameUser", "");
        getActivity().invalidateOptionsMenu();
        loadData();
        boolean isDoneTuto = preferences.getBoolean("isDoneTutoPeoplelist", false);

        if (!isDoneTuto) {
            showTutorial();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isDoneTutoPeoplelist", true);
            editor.apply();
        }
    }

    /**
     * Inflates the menu for the current mode and wires its search view; with an active query the
     * view opens showing it, without focus or keyboard. A pending "query" intent extra is removed
     * before searchFor, so it is handled once.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        this.menuInflater = menuInflater;
        boolean isBlockedPeople = preferences.getBoolean("only_blocked_people", false);

        if (!isBlockedPeople) {
            boolean isQueryEmpty = query.isEmpty();
            menuInflater.inflate(R.menu.menu_people, menu);
            this.menu = menu;
            setupSearchView();

            // Filter and blocked items are hidden while a query is shown, matching what touching
            // the search view does.
            if (!isQueryEmpty) {
                searchView.setIconified(false);
                searchView.setQuery(query, false);
                searchView.clearFocus();
                AppUtils.hideKeyboard(getActivity());
                this.menu.findItem(R.id.filterPeople).setVisible(false);
                this.menu.findItem(R.id.blocked_people).setVisible(false);
            }

        } else {
            boolean isQueryEmpty = query.isEmpty();
            menuInflater.inflate(R.menu.menu_blocked_people, menu);
            this.menu = menu;
            setupBlockedSearchView();

            if (!isQueryEmpty) {
                searchView.setIconified(false);
                searchView.setQuery(query, false);
                searchView.clearFocus();
                AppUtils.hideKeyboard(getActivity());
            }
        }

        Intent intent = getActivity().getIntent();
        boolean hasQueryExtra = intent.hasExtra("query");

        if (hasQueryExtra) {
            String queryIntent = intent.getStringExtra("query");
            // Removing the extra also lets loadData run normally from now on.
            intent.removeExtra("query");
            searchFor(queryIntent);
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The swipe layout is the root view; the list and its adapter are created again each time
        // the view is.
        swipeRefresh = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_principal_list, container, false);
        recyclerView = swipeRefresh.findViewById(R.id.recyclerview);
        setupRecyclerView();

        // Refresh reloads the ad, clears rows and page, and refetches; the swipe spinner stops at
        // once, leaving the footer spinner to show loading.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNativeAd();
                resetList();
                loadData();
                swipeRefresh.setRefreshing(false);
            }
        });

        if (listState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

        return swipeRefresh;
    }

    @Override
    public void onDestroy() {
        // Unregisters with the same context used for registering in onCreate.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(listReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(profileResultReceiver);

        if (nativeAd != null) {
            nativeAd.destroy();
        }

        super.onDestroy();
    }

    /**
     * The clear item is recognised by its title text; the home button appears only in blocked
     * mode, where it leaves that mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String titleMenuItem = (String) item.getTitle();
        int idMenu = item.getItemId();

        if ((titleMenuItem != null) && (titleMenuItem.equals(getString(R.string.clear)))) {
            resetSearch();
            return true;
        } else if (idMenu == android.R.id.home) {
            exitBlockedMode();
            return true;
        }

        return false;
    }

    /**
     * The menu is rebuilt after each invalidate, so the clear item is added again while a query is
     * active; in blocked mode with no query the toolbar gets its blocked look back.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (!query.isEmpty()) {
            if (menu.findItem(1) == null) {
                final MenuItem item = menu.add(0, 1, 0, getString(R.string.clear));
                item.setIcon(R.drawable.ic_keyboard_backspace_white_24dp);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        } else {
            if (preferences.getBoolean("only_blocked_people", false)) {
                setupBlockedToolbar();
            }
        }
    }

    /**
     * Fetches the default preferences again on each resume.
     */
    @Override
    public void onResume() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (recyclerView != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Leaves blocked mode: reloads the full list, restores the toolbar, clears the preference and
     * rebuilds the menu, which then inflates the normal menu.
     */
    public void exitBlockedMode() {
        reloadPeople();
        setupNormalToolbar();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("only_blocked_people", false);
        editor.apply();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Empties the shown rows and asks the server to clear the blocked list; no reload request is
     * sent.
     */
    public void clearBlockedList() {
        resetList();
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        ApiRequest.send(context, params, "clear_blocked_people");
    }

    /**
     * Empties the rows, sets paging back to page 1 and allows the end-of-list dialog again;
     * callers send the next request.
     */
    public void resetList() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("showEndPeopleList", false);
        editor.apply();
        adapter.people = new JSONArray();
        page = 1;
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void reloadBlocked() {
        resetList();
        loadBlockedPeople();
    }

    public void reloadPeople() {
        resetList();
        loadPeople();
    }

    /**
     * Posting delays the scroll until pending layout work has run.
     */
    public void scrollToTop() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(0);
            }
        });
    }

    /**
     * Always allows returning to the chats tab.
     */
    public boolean canReturnToChats() {
        return true;
    }

    /**
     * Switches the activity's pager to page index 1.
     */
    public void returnToChats() {
        ((PrincipalTabs) getActivity()).viewPager.setCurrentItem(1);
    }

    /**
     * The action bar is shared, so its look is set again for this tab's mode each time the tab
     * appears.
     */
    public void onTabShown() {
        if (preferences.getBoolean("only_blocked_people", false)) {
            setupBlockedToolbar();
        } else {
            setupNormalToolbar();
        }
    }
}
