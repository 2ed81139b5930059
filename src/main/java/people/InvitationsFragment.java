/*
 * Mirrors the contacts tab for received invitations. loadList clears the rows and sends
 * "get_invitations" through ApiRequest, and listReceiver appends each reply on
 * "getListInvitations" and refreshes the tab title through PrincipalTabs. The adapter's footer row
 * owns the progress bar and requests the next page when the last real row binds. Accepting one
 * invitation or declining all updates the rows and invitationCount locally right after sending,
 * without waiting for the reply. Search, swipe-to-refresh and the sort dialog all reload from page
 * 1.
 */
package people;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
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
 * Tab 2: friend requests received, paged 10 rows at a time, ordered by "order_invitations".
 */
public class InvitationsFragment extends Fragment {
    // Total of pending invitations, shown in the tab title
    public static int invitationCount;
    /**
     * Empty means no search; a non-empty query with no rows shows a toast.
     */
    public String query = "";

    private Context context;
    private SharedPreferences preferences;
    private String username;
    /**
     * page is the last page requested; totalPages is 0 before the first reply, so no further page
     * is asked for until one arrives.
     */
    private int page = 1, totalPages;
    private boolean loading;
    private InvitationsAdapter adapter;
    /**
     * Assigned by the footer holder; null until the footer is first inflated, which setLoading
     * allows for.
     */
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        username = preferences.getString("usernameUser", "");
        adapter = new InvitationsAdapter();
        // Registered before loadList so the first reply is caught, and removed only in onDestroy,
        // so replies still arrive while the view is gone.
        LocalBroadcastManager.getInstance(context).registerReceiver(listReceiver, new IntentFilter("getListInvitations"));
        loadList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_principal_list, container, false);
        RecyclerView recyclerView = swipeRefresh.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadList();
                swipeRefresh.setRefreshing(false);
            }
        });
        return swipeRefresh;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(listReceiver);
        super.onDestroy();
    }

    /** Reloads from page 1 (also called by SortInvitationsDialog). */
    public void loadList() {
        page = 1;
        // Clearing here is what lets listReceiver always append: every page-1 request starts from
        // an empty array.
        adapter.invitations = new JSONArray();
        adapter.notifyDataSetChanged();
        requestPage();
    }

    private void requestPage() {
        // Every request shows progress here, including each next page, and sets loading before the
        // call goes out.
        setLoading(true);
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        // Stays "newest" until SortInvitationsDialog stores another order.
        params.put("orderBy", preferences.getString("order_invitations", "newest"));
        params.put("query", query);
        params.put("page", page);
        ApiRequest.send(context, params, "get_invitations");
    }

    private void setLoading(boolean value) {
        loading = value;
        if (progressBar != null) {
            progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The pager adapter reads invitationCount back into the tab title.
     */
    private void refreshTitle() {
        ((PrincipalTabs) getActivity()).pagerAdapter.refreshTabs();
    }

    private final BroadcastReceiver listReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            setLoading(false);
            try {
                JSONObject json = new JSONObject(intent.getStringExtra("list"));
                totalPages = json.getInt("totalPages");
                // Falls back to 0 when the reply carries no total.
                invitationCount = json.optInt("totalInvitations", 0);
                adapter.invitations = AppUtils.appendJsonArray(json.getJSONArray("data"), adapter.invitations);
                adapter.notifyDataSetChanged();

                // Without a search an empty result adds nothing; only the footer row remains.
                if (adapter.invitations.length() == 0 && !query.isEmpty()) {
                    Toast toast = Toast.makeText(context, R.string.tabs_searchEmpty, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                refreshTitle();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    public void handleSearch(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            ((PrincipalTabs) getActivity()).collapseAppBar();
            getActivity().invalidateOptionsMenu();
            loadList();
        }
    }

    public void clearSearch() {
        query = "";
        getActivity().invalidateOptionsMenu();
        loadList();
    }

    public boolean canReturnToChats() {
        // Always true: from this tab the back action always has a page to go to.
        return true;
    }

    public void returnToChats() {
        ((PrincipalTabs) getActivity()).viewPager.setCurrentItem(1);
    }

    public void onTabShown() {
        ActionBar actionBar = ((PrincipalTabs) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(getString(R.string.short_app_name));
    }

    public void declineAllInvitations() {
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        ApiRequest.send(context, params, "decline_all_invitations");
        // Rows and count are cleared locally right after sending; totalPages 0 stops the footer
        // from asking for more pages.
        adapter.invitations = new JSONArray();
        totalPages = 0;
        adapter.notifyDataSetChanged();
        invitationCount = 0;
        refreshTitle();
    }

    private void acceptInvitation(int position, String fromUsername) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("from_username", fromUsername);
        // When the server answers, ApiRequest sends "updateListContacts", which reloads the contacts tab.
        ApiRequest.send(context, params, "accept_invitation");
        // Example: accepting the row at position 2 of 5 leaves 4 rows and one fewer in the title
        // before the server has replied.
        adapter.invitations = AppUtils.removeJsonAt(adapter.invitations, position);
        adapter.notifyDataSetChanged();
        invitationCount--;
        refreshTitle();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_invitations, menu);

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

    public class InvitationsAdapter extends RecyclerView.Adapter<InvitationsAdapter.Holder> {
        public JSONArray invitations = new JSONArray();
        private final int rowType = 0, progressType = 1;
        private final int backgroundRes;

        InvitationsAdapter() {
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, value, true);
            backgroundRes = value.resourceId;
        }

        class Holder extends RecyclerView.ViewHolder {
            CircleImageView avatar;
            TextView nameText, usernameText;
            ImageButton acceptButton;

            Holder(View view, int viewType) {
                super(view);
                if (viewType == progressType) {
                    // The footer holder writes the fragment's progressBar, so that field always
                    // points at the most recently inflated footer.
                    progressBar = view.findViewById(R.id.progressBarSmall);
                    return;
                }
                // Set once at creation, since invitation rows have no selection highlight to undo
                // on rebind.
                view.setBackgroundResource(backgroundRes);
                avatar = view.findViewById(R.id.img);
                nameText = view.findViewById(R.id.username);
                usernameText = view.findViewById(R.id.location);
                acceptButton = view.findViewById(R.id.btnAdd);
                // The add button is reused as the accept button with a tick icon and its own
                // description.
                acceptButton.setImageResource(R.drawable.ic_done_white_24dp);
                acceptButton.setContentDescription(getString(R.string.accept));
                int[] unused = {R.id.goodReputation, R.id.beCareful, R.id.whatIsThis, R.id.btnUnblock};
                for (int id : unused) {
                    view.findViewById(id).setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The last row is the loading footer.
            return invitations.length() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == invitations.length() ? progressType : rowType;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = viewType == progressType ? R.layout.progressdialogs : R.layout.list_people;
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false), viewType);
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            if (getItemViewType(position) == progressType) {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                return;
            }
            try {
                JSONObject row = invitations.getJSONObject(position);
                final String fromUsername = row.getString("from_username");
                String name = row.optString("name", "");
                holder.nameText.setText(name.isEmpty() ? fromUsername : AppUtils.base64Decode(name));
                // The location TextView shows the sender's username prefixed with "@".
                holder.usernameText.setText("@" + fromUsername);
                AppUtils.loadProfileImage(row.optString("profile_picture_thumb", ""), getActivity(), holder.avatar, true);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.requestProfileInfoNoPosition(fromUsername, username, getActivity());
                    }
                });
                holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the holder's current position at click time, not the bound one, so
                        // after earlier rows are removed the tap still targets this row.
                        acceptInvitation(holder.getAdapterPosition(), fromUsername);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Binding the last row asks for the next page while pages remain.
            if (position == invitations.length() - 1 && page < totalPages && !loading) {
                page++;
                requestPage();
            }
        }
    }
}
