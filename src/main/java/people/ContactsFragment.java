/*
 * Pages the current list from the server by broadcast. requestPage sends "get_contacts" through
 * ApiRequest, and listReceiver takes the reply on "getListContacts", replacing rows for page 1 and
 * appending later pages. The adapter's footer row owns the progress bar and requests the next page
 * when the last real row binds. Search, the unread filter, swipe-to-refresh and the
 * "updateChatsList" broadcast all funnel into updateList. A long press starts an action mode in
 * which taps toggle usernames in the adapter's selection, which the block and move calls send; an
 * empty unsearched result flags PrincipalTabs to show an empty state.
 */
package people;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiRequest;
import app.util.AppUtils;
import beltavel.main.R;
import beltavel.main.main.PrincipalTabs;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Tab 1: the contact or friend list ("current_list"), paged 10 rows at a time. The rows live in
 * the adapter, created in onCreate, because the pager re-creates this fragment's view whenever the
 * tab titles are refreshed.
 */
public class ContactsFragment extends Fragment {
    // Total of the current list, shown in the tab title
    public static int listCount;
    /**
     * Empty means no search; an empty result then counts as an empty list rather than a failed
     * search.
     */
    public String query = "";
    public ContactsAdapter adapter;

    private Context context;
    private SharedPreferences preferences;
    private String username;
    /**
     * page is the last page requested; totalPages comes from each reply and is 0 before the first,
     * which blocks paging until then.
     */
    private int page = 1, totalPages;
    /**
     * True from a request until its reply; keeps the next page from being asked for twice while
     * one is in flight.
     */
    private boolean loading;
    private RecyclerView recyclerView;
    /**
     * Assigned by the footer holder, so it is null until the footer row is first inflated;
     * setLoading allows for that.
     */
    private ProgressBar progressBar;
    private Parcelable listState;
    /**
     * Non-null only while the selection mode is shown; row clicks test it to choose between
     * selecting and opening a profile.
     */
    private ActionMode actionMode;
    // Set when an empty state takes this tab's place; the way back out reloads the current list.
    private boolean replaced;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        username = preferences.getString("usernameUser", "");
        // Created after context is set, because its constructor resolves the theme background
        // through context.
        adapter = new ContactsAdapter();
        // Receivers are registered before the first load so its reply is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(listReceiver, new IntentFilter("getListContacts"));
        LocalBroadcastManager.getInstance(context).registerReceiver(chatsReceiver, new IntentFilter("updateChatsList"));
        // Starts loading before any view exists; the reply fills the adapter, which onCreateView
        // attaches later.
        loadList(true, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_principal_list, container, false);
        recyclerView = swipeRefresh.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // The scroll position survives the view being re-created by a title refresh.
        if (listState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
        if (replaced) {
            // Cleared before the reload; an empty reply sets it again through listReceiver.
            replaced = false;
            updateList();
        }
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
                // The swipe spinner is hidden at once; progress then shows in the footer row
                // instead.
                swipeRefresh.setRefreshing(false);
            }
        });
        return swipeRefresh;
    }

    @Override
    public void onDestroyView() {
        // Relies on onCreateView having assigned recyclerView, which it always does before
        // returning.
        listState = recyclerView.getLayoutManager().onSaveInstanceState();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregistering here, not in onDestroyView, keeps replies arriving while only the view is
        // re-created, for example during a title refresh.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(listReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(chatsReceiver);
        super.onDestroy();
    }

    /**
     * Loads page 1 of the current list. With reset the rows are cleared at once; otherwise they
     * stay on screen until the reply replaces them.
     */
    public void loadList(boolean reset, boolean showProgress) {
        // Without reset the old rows stay, yet listReceiver still clears them when the reply
        // comes, because page is now 1.
        page = 1;
        if (reset) {
            adapter.contacts = new JSONArray();
            adapter.notifyDataSetChanged();
        }
        if (showProgress) {
            setLoading(true);
        }
        requestPage();
    }

    public void updateList() {
        loadList(true, true);
    }

    private void requestPage() {
        // Set even when loadList hides progress, so paging waits for this reply either way.
        loading = true;
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        // The list and order are read from preferences on every request, so a switch takes effect
        // on the next load or the next page.
        params.put("list", currentList());
        // Holds "by_last_update" by default, or "by_unread_msgs" when the unread filter is on.
        params.put("orderBy", preferences.getString("order_chats", "by_last_update"));
        params.put("query", query);
        params.put("page", page);
        ApiRequest.send(context, params, "get_contacts");
    }

    private String currentList() {
        return preferences.getString("current_list", "contact");
    }

    private void setLoading(boolean value) {
        loading = value;
        if (progressBar != null) {
            progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    private final BroadcastReceiver listReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            setLoading(false);
            try {
                JSONObject json = new JSONObject(intent.getStringExtra("list"));
                // A reply without "totalPages" throws here and is dropped, after loading has
                // already been cleared.
                totalPages = json.getInt("totalPages");
                // Falls back to 0 when the reply carries no total.
                listCount = json.optInt("totalContacts", 0);
                // A reply to page 1 replaces the rows; later pages are appended.
                if (page == 1) {
                    adapter.contacts = new JSONArray();
                }
                adapter.contacts = AppUtils.appendJsonArray(json.getJSONArray("data"), adapter.contacts);
                adapter.notifyDataSetChanged();

                PrincipalTabs tabs = (PrincipalTabs) getActivity();
                if (adapter.contacts.length() == 0) {
                    if (query.isEmpty()) {
                        replaced = true;
                        // Example: no query, list "friend", 0 rows: replaced becomes true,
                        // hasNoFriends is set and refreshTabs swaps in the empty state.
                        if (currentList().equals("contact")) {
                            tabs.hasNoContacts = true;
                        } else {
                            tabs.hasNoFriends = true;
                        }
                    } else {
                        Toast toast = Toast.makeText(context, R.string.tabs_searchEmpty, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
                // Refreshes the tab title with listCount (and swaps in an empty state if set).
                tabs.pagerAdapter.refreshTabs();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private final BroadcastReceiver chatsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Any chat change reloads from page 1 with progress, dropping the pages already
            // loaded.
            updateList();
        }
    };

    public void handleSearch(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            ((PrincipalTabs) getActivity()).collapseAppBar();
            // Rebuilds the menu so onCreateOptionsMenu shows the search text and the clear item.
            getActivity().invalidateOptionsMenu();
            updateList();
        }
    }

    public void clearSearch() {
        query = "";
        getActivity().invalidateOptionsMenu();
        updateList();
    }

    public boolean isFilterActive() {
        // The filter counts as on only for "by_unread_msgs"; any other stored value is off.
        return preferences.getString("order_chats", "by_last_update").equals("by_unread_msgs");
    }

    public void clearFilter() {
        // commit writes synchronously, so the updateList below already requests with
        // "by_last_update".
        preferences.edit().putString("order_chats", "by_last_update").commit();
        getActivity().invalidateOptionsMenu();
        updateList();
    }

    public boolean canReturnToChats() {
        // Only the friend list offers a way back to the contact list.
        return currentList().equals("friend");
    }

    public void returnToChats() {
        // Same switch as PrincipalTabs' "contacts" popup item.
        preferences.edit().putString("current_list", "contact").commit();
        // Zeroing the count keeps the title from showing the friend total until the contact reply
        // arrives.
        listCount = 0;
        ((PrincipalTabs) getActivity()).refreshList(true, false);
    }

    public void onTabShown() {
        ActionBar actionBar = ((PrincipalTabs) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(getString(R.string.short_app_name));
    }

    public void closeActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    // When the server answers these three, ApiRequest sends "updateListContacts", which makes PrincipalTabs reload.
    private void sendListCall(String url, String list, boolean withSelection) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        if (list != null) {
            params.put("list", list);
        }
        if (withSelection) {
            params.put("usernames", new ArrayList<>(adapter.getSelectedItems()));
        }
        ApiRequest.send(context, params, url);
    }

    public void blockSelected() {
        sendListCall("block_people", null, true);
        // Ending the mode clears the selection through onDestroyActionMode; the request already
        // holds its own copy.
        closeActionMode();
    }

    public void moveSelected() {
        // Selected rows go to the other list.
        sendListCall("move_people", currentList().equals("contact") ? "friend" : "contact", true);
    }

    public void removeAll() {
        // Sends only the username and the current list name; no selection is involved.
        sendListCall("remove_all_contacts", currentList(), false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_contacts, menu);
        // Exactly one of the two order items is checked, chosen by isFilterActive.
        menu.findItem(isFilterActive() ? R.id.byUnreadMsgs : R.id.byLastUpdate).setChecked(true);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(getString(R.string.name_username));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        AppUtils.setSearchTextSize(searchView);

        // While a search is active its text stays in the field and a clear item (id 1) is added.
        if (!query.isEmpty()) {
            searchView.setQuery(query, false);
            MenuItem item = menu.add(0, 1, 0, getString(R.string.clear));
            item.setIcon(R.drawable.ic_keyboard_backspace_white_24dp);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 1 is the clear item added in onCreateOptionsMenu; any other item returns false and is
        // left to the activity.
        if (item.getItemId() == 1) {
            clearSearch();
            return true;
        }
        return false;
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The buttons call PrincipalTabs.blockPeople / movePerson through android:onClick.
            mode.setCustomView(LayoutInflater.from(getActivity()).inflate(R.layout.contacts_action_mode, null));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False means the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing here covers every way out of the mode: Back, its close button, deselecting
            // the last row and blockSelected.
            actionMode = null;
            adapter.selected.clear();
            adapter.notifyDataSetChanged();
        }
    };

    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.Holder> {
        public JSONArray contacts = new JSONArray();
        /**
         * Holds usernames rather than positions, so a selection keeps pointing at the same people
         * when later pages are appended.
         */
        final List<String> selected = new ArrayList<>();
        /**
         * Type 1 is the single footer at index contacts.length(); every other position is type 0.
         */
        private final int rowType = 0, progressType = 1;
        /**
         * Resolved once from the theme so that rows can get the standard touch feedback back after
         * being highlighted.
         */
        private final int backgroundRes;

        ContactsAdapter() {
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, value, true);
            backgroundRes = value.resourceId;
        }

        /** Usernames of the rows selected in the action mode. */
        public List<String> getSelectedItems() {
            return selected;
        }

        class Holder extends RecyclerView.ViewHolder {
            CircleImageView avatar;
            TextView nameText, unreadText;

            Holder(View view, int viewType) {
                super(view);
                if (viewType == progressType) {
                    // The footer holder writes the fragment's progressBar, so that field always
                    // points at the most recently inflated footer.
                    progressBar = view.findViewById(R.id.progressBarSmall);
                    return;
                }
                avatar = view.findViewById(R.id.img);
                nameText = view.findViewById(R.id.username);
                unreadText = view.findViewById(R.id.location);
                // Labels and buttons of the people list have no use here.
                int[] unused = {R.id.goodReputation, R.id.beCareful, R.id.whatIsThis, R.id.btnAdd, R.id.btnUnblock};
                for (int id : unused) {
                    // Each of these ids must exist in list_people; a missing one makes
                    // findViewById return null and this call throw.
                    view.findViewById(id).setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The last row is the loading footer.
            return contacts.length() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: with 10 rows, positions 0 to 9 are contacts and 10 is the footer; with no
            // rows, position 0 is the footer.
            return position == contacts.length() ? progressType : rowType;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = viewType == progressType ? R.layout.progressdialogs : R.layout.list_people;
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false), viewType);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            if (getItemViewType(position) == progressType) {
                // Visibility follows loading at bind time; setLoading updates it later while the
                // footer stays on screen.
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                return;
            }
            try {
                JSONObject row = contacts.getJSONObject(position);
                final String rowUsername = row.getString("user__username");
                String name = row.optString("name", "");
                // A stored name is base64 and is decoded; rows without one show the username.
                holder.nameText.setText(name.isEmpty() ? rowUsername : AppUtils.base64Decode(name));
                int unread = row.optInt("unread", 0);
                // Shown in the location TextView; zero unread leaves it blank.
                holder.unreadText.setText(unread > 0 ? getString(R.string.tabs_unread, unread) : "");
                AppUtils.loadProfileImage(row.optString("profile_picture_thumb", ""), getActivity(), holder.avatar, true);

                if (selected.contains(rowUsername)) {
                    // Holders are reused, so every bind sets the background: translucent grey when
                    // selected, otherwise the theme background again.
                    holder.itemView.setBackgroundColor(0x40888888);
                } else {
                    holder.itemView.setBackgroundResource(backgroundRes);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While the mode is open a tap toggles the row instead of opening the
                        // profile.
                        if (actionMode != null) {
                            toggle(rowUsername);
                        } else {
                            AppUtils.requestProfileInfoNoPosition(rowUsername, username, getActivity());
                        }
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (actionMode == null) {
                            // A long press starts the mode once and also selects the pressed row,
                            // so the mode never opens empty.
                            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                        }
                        toggle(rowUsername);
                        return true;
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Binding the last row asks for the next page while pages remain.
            if (position == contacts.length() - 1 && page < totalPages && !loading) {
                // Example: totalPages 3, page 1, 10 rows: binding position 9 moves page to 2 and
                // requests it, unless a request is still loading.
                page++;
                setLoading(true);
                requestPage();
            }
        }

        private void toggle(String rowUsername) {
            // remove returns false when the name is absent, so one call both deselects a selected
            // row and selects an unselected one.
            if (!selected.remove(rowUsername)) {
                selected.add(rowUsername);
            }
            // Deselecting the last row ends the action mode.
            if (selected.isEmpty()) {
                closeActionMode();
            }
            // A full rebind refreshes the highlight of every visible row.
            notifyDataSetChanged();
        }
    }
}
