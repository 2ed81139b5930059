/*
 * Shows a paged list of comments on a profile and lets the signed-in user write, save or delete
 * their own comment on it. onCreate reads the signed-in username from default shared preferences
 * and, from the "data" JSON argument, the profile owner, display name, comment count, friendship
 * flag and any existing comment. onCreateView picks which info cards to show, wires the save and
 * remove buttons and the emoji popup, builds an empty adapter and requests page one under
 * "get_comments". Replies arrive as local broadcasts with action "getListComments" and a "list"
 * extra, and the receiver appends each page's "data" array to the adapter. The receiver is
 * registered in onStart, unregisters itself on each reply, and the adapter registers it again just
 * before asking for the next page.
 */
package comments;

import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.vanniktech.emoji.recent.RecentEmojiManager;
import com.vanniktech.emoji.search.SearchEmojiManager;
import com.vanniktech.emoji.variant.VariantEmojiManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import beltavel.main.R;
import beltavel.main.profile.ProfileDetailActivity;

import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.EmojiTheming;
import api.ApiRequest;
import app.util.AppUtils;

public class CommentsFragment extends Fragment {
    /**
     * The user's existing comment for this profile, decoded from the arguments; setupCommentInput
     * prefills the input with it, and it is cleared after a removal so a recreated view does not
     * bring it back.
     */
    private String comment;
    /**
     * Count shown on the comments tab; it is changed locally on the first save and on each
     * removal, without waiting for any server reply.
     */
    private int commentCount;

    private final String keyCountry = "coutry";
    private final String keyBirthday = "birthday";
    private final String keyPicture = "picture";
    private final String keyVideo = "video";
    private final String keyStatus = "status";
    private final String keyName = "NAME";
    private final String keyGender = "gender";
    private final String keyDislikes = "dislikes";
    private final String keyLikes = "likes";
    private final String keyTotalComments = "tcomments";
    private final int noPosition = -1;
    /**
     * Set by the text watcher on any change, including programmatic setText and clear; a save is
     * accepted only while it is true.
     */
    private boolean commentEdited;

    private String username;
    private boolean isAFriend;
    /**
     * True when the profile shown belongs to the signed-in user.
     */
    private Boolean isAccountProfile;

    private RecyclerView recyclerView;

    /**
     * Last page requested, counted from 1; totalPages stays 0 until the first reply, so no further
     * page is requested before it.
     */
    private int page;
    private int totalPages;
    private CommentsAdapter adapter;
    private EmojiEditText commentInput;
    private LinearLayout rootView;
    private AppCompatButton emojiButton;
    private EmojiPopup emojiPopup;
    /**
     * Assigned when the adapter inflates its footer row, so it stays null until then and the
     * show/hide helpers check for that.
     */
    private ProgressBar progressBar;
    private String friendUsername;
    private String name;
    /**
     * Whether the user currently has a saved comment here; it decides whether a save raises the
     * count and whether remove does anything.
     */
    private boolean hasComment = false;

    /**
     * Held only in this field, not written into the outState bundle, so it survives view
     * recreation within the same fragment instance.
     */
    private Parcelable savedScrollState;
    public CommentsFragment() {
        page = 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JSONObject jsonObject = null;

        if (getArguments() != null) {
            // getBoolean returns false when the key is missing.
            isAccountProfile = getArguments().getBoolean("isAccountProfile");

            try {
                jsonObject = new JSONObject(getArguments().getString("data"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Signed-in username, or an empty string when none is stored.
            username = sharedPreferences.getString("usernameUser", "");

            try {
                // On the user's own profile the name and count come from preferences, and
                // friendUsername is the user's own name so requests target their own comment list.
                if (isAccountProfile) {
                    name = sharedPreferences.getString("nameUser", "");
                    friendUsername = username;
                    try {
                        // The count is stored as a string: "12" gives 12, while a non-numeric
                        // value falls back to 0.
                        commentCount = Integer.parseInt(sharedPreferences.getString("tCommentsUser", "0"));
                    } catch (NumberFormatException e) {
                        commentCount = 0;
                    }
                } else {
                    friendUsername = jsonObject.getString("username");
                    name = AppUtils.base64Decode(jsonObject.getString("name"));
                    commentCount = Integer.parseInt(jsonObject.optString("totalComments", "0"));
                }

                // Read for both kinds of profile; defaults to false when the key is absent.
                isAFriend = jsonObject.optBoolean("isAFriend", false);
                comment = AppUtils.base64Decode(jsonObject.optString("comment", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_comments, container, false);
        TextView leaveComment = rootView.findViewById(R.id.leaveComment);
        leaveComment.setText(getString(R.string.leaveComment, name));

        TextView tvNoComments = rootView.findViewById(R.id.tvNoComments);
        TextView tvShouldBeAFriend = rootView.findViewById(R.id.tvShouldBeAFriend);

        CardView cardNoComments = rootView.findViewById(R.id.cardNoComments);
        CardView cardLeaveComment = rootView.findViewById(R.id.cardLeaveComment);
        CardView cardYouShouldBeFriend = rootView.findViewById(R.id.cardYouShouldBeFriend);
        Button btRemove = rootView.findViewById(R.id.b_remove);

        // On the user's own profile only the no-comments card can appear; for any other profile
        // except "admin", the no-comments card shows when the count is 0, plus either the
        // leave-comment card for friends or the should-be-friend card.
        if (isAccountProfile) {
            if (commentCount == 0) {
                tvNoComments.setText(getString(R.string.noCommentsOwner));
                cardNoComments.setVisibility(View.VISIBLE);
            }
        } else {
            if (!friendUsername.equals("admin")) {
                if (commentCount == 0) {
                    cardNoComments.setVisibility(View.VISIBLE);
                    tvNoComments.setText(getString(R.string.noComments, name));
                }

                if (isAFriend) {
                    cardLeaveComment.setVisibility(View.VISIBLE);
                } else {
                    cardYouShouldBeFriend.setVisibility(View.VISIBLE);
                    tvShouldBeAFriend.setText(getString(R.string.shouldBeFriend, name));

                }
            }
        }

        Button save = rootView.findViewById(R.id.b_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so whitespace-only text counts as blank.
                String comment = commentInput.getText().toString().trim();

                Toast toast;

                // A save needs non-blank text changed since the last save or setup; clicking save
                // twice on the same text shows the blank-comment toast the second time because
                // commentEdited is false by then.
                if (!TextUtils.isEmpty(comment) && commentEdited && comment.length() > 0) {
                    toast = Toast.makeText(v.getContext(), R.string.savedComment, Toast.LENGTH_LONG);
                    saveComment(comment);

                    commentEdited = false;
                    // Only the first save raises the count; editing an existing comment keeps it.
                    if (!hasComment) {
                        commentCount++;
                        updateCommentsTab();
                    }

                    hasComment = true;

                } else {
                    toast = Toast.makeText(v.getContext(), R.string.blankComment, Toast.LENGTH_LONG);
                }
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

        btRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = commentInput.getText().toString();

                // Clearing fires the text watcher, so commentEdited becomes true even when nothing
                // was saved and the method returns right after.
                commentInput.getText().clear();

                if (!hasComment) {
                    return;
                } else {
                    // The count and the tab are updated before the removal request is sent; no
                    // reply is checked.
                    commentCount--;
                    updateCommentsTab();
                    removeComment();

                    hasComment = false;
                    CommentsFragment.this.comment = "";

                    Toast toast = Toast.makeText(v.getContext(), R.string.deletedComment, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        setupCommentInput();
        setupEmojiPopup();

        // Must follow setupCommentInput, whose setText fires afterTextChanged; without this reset
        // the prefilled comment could be saved again unchanged.
        commentEdited = false;
        recyclerView = rootView.findViewById(R.id.recyclerview);
        // Resets page to 1 with an empty adapter each time the view is created, so loading
        // restarts from the first page.
        setupRecyclerView();

        // Restores the scroll position kept by onSaveInstanceState onto the new layout manager.
        if (savedScrollState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(savedScrollState);
        }

        updateCommentsTab();
        loadComments();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Covers the case where the receiver is still registered because no reply arrived.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentsReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (recyclerView != null) {
            savedScrollState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        super.onSaveInstanceState(outState);
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the current page for the signed-in user and the profile owner; the result comes
     * back to commentsReceiver as a "getListComments" broadcast, not as a return value.
     */
    private void loadComments() {
        showProgress();

        Map<String, Object> params = new HashMap<>();
        params.put("ownerAccount", username);
        params.put("friendUsername", friendUsername);
        params.put("page", page);

        ApiRequest.send(getContext(), params, "get_comments");
    }

    /**
     * Sends the signed-in user and the profile owner; no reply is handled here.
     */
    private void removeComment() {
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("friendUsername", friendUsername);

        ApiRequest.send(getContext(), params, "remove_comment");
    }

    /**
     * Sends the trimmed text; saving again replaces nothing locally besides the flags set by the
     * caller.
     */
    private void saveComment(String comment) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("friendUsername", friendUsername);
        params.put("comment", comment);

        ApiRequest.send(getContext(), params, "save_comment");
    }

    private void setupCommentInput() {
        commentInput = rootView.findViewById(R.id.comment);
        commentInput.clearFocus();
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit marks the input as changed, so the next save is allowed.
                commentEdited = true;
            }
        });
        commentInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the input while the emoji popup is open closes it so the keyboard can be
                // used.
                if (emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                }
            }
        });
        emojiButton = rootView.findViewById(R.id.emoji_btn);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiPopup.toggle();
            }
        });

        // A non-empty comment from the arguments means the user already has a comment here, unless
        // it was removed since.
        if (!TextUtils.isEmpty(comment)) {
            hasComment = true;
        }

        commentInput.setText(comment);
    }

    private void setupEmojiPopup() {
        // The popup types into commentInput; the shown and dismiss listeners swap the button icon
        // between keyboard and emoji, and closing the soft keyboard dismisses the popup too.
        emojiPopup = new EmojiPopup(
                rootView,
                commentInput,
                EmojiTheming.Companion.from(getContext()),
                new RecentEmojiManager(getContext()),
                new SearchEmojiManager(),
                new VariantEmojiManager(getContext()),
                null,
                0,
                0,
                new OnEmojiPopupShownListener() {
                    @Override
                    public void onEmojiPopupShown() {
                        emojiButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.outline_keyboard_black_48));
                    }
                },
                new OnSoftKeyboardCloseListener() {
                    @Override
                    public void onKeyboardClose() {
                        emojiPopup.dismiss();
                    }
                },
                null,
                null,
                null,
                new OnEmojiPopupDismissListener() {
                    @Override
                    public void onEmojiPopupDismiss() {
                        emojiButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.outline_emoji_emotions_black_48));
                    }
                });
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The new adapter starts empty, so loading starts again from the first page.
        page = 1;
        // The empty array still yields one row, the progress footer.
        adapter = new CommentsAdapter(new JSONArray());
        recyclerView.setAdapter(adapter);
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void updateCommentsTab() {
        // The host must be a ProfileDetailActivity; tab index 1 carries the comment count.
        TabLayout.Tab tab = ((ProfileDetailActivity) getActivity()).tabLayout.getTabAt(1);
        if (tab != null)
            tab.setText(getString(R.string.comments_count, commentCount));
    }

    @Override
    public void onStart() {
        // Registered again on every start so the first page reply can be handled.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commentsReceiver, new IntentFilter("getListComments"));
        super.onStart();
    }

    private BroadcastReceiver commentsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first means one registration serves one reply; bindComment registers
            // again before the next page request.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentsReceiver);

            String message = intent.getStringExtra("list");

            hideProgress();
            // Cleared so the next page may be requested once the new last comment is bound.
            adapter.loadingMore = false;

            try {
                totalPages = new JSONObject(message).getInt("totalPages");

                // Merges this page's "data" array into the adapter's list through
                // AppUtils.appendJsonArray; if parsing fails, the list and totalPages stay as they
                // were, while the progress is still hidden and loadingMore reset.
                adapter.comments = AppUtils.appendJsonArray(new JSONObject(message).getJSONArray("data"), adapter.comments);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Full refresh, since the merged list replaces the adapter's array.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    };

    /**
     * Rows are the loaded comments followed by one footer row that holds the progress bar.
     */
    public class CommentsAdapter extends RecyclerView.Adapter {
        private boolean loadingMore;
        /**
         * Set only to 1 in the shown adapter, so the footer row is counted in every item count.
         */
        private int footerCount;
        private JSONArray comments;

        public class CommentViewHolder extends RecyclerView.ViewHolder {
            public View rootView;
            public CircleImageView avatarView;
            public TextView usernameView;
            public TextView dateView;
            public TextView contentView;

            public CommentViewHolder(View itemView, int viewType) {
                super(itemView);
                this.rootView = itemView;

                // The footer holder keeps only its root view, which is the progress bar.
                if (viewType == -1) return;

                this.avatarView = itemView.findViewById(R.id.img);
                this.usernameView = itemView.findViewById(R.id.username);
                this.dateView = itemView.findViewById(R.id.datetime);
                this.contentView = itemView.findViewById(R.id.comment);
            }
        }

        public CommentsAdapter(JSONArray comments) {
            this.footerCount = 1;
            this.loadingMore = false;
            this.comments = comments;
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is the footer (type -1); every other row uses its own position as
            // view type, so rows never share a type. With 3 comments the count is 4: positions 0
            // to 2 get types 0 to 2 and position 3 gets -1.
            return (position == getItemCount() - 1 && this.footerCount == 1) ? -1 : position;
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CommentViewHolder vh;

            if (viewType == -1) {
                // Stored in the fragment field so showProgress and hideProgress act on this footer
                // view.
                progressBar = (ProgressBar) LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_progress, parent, false);
                vh = new CommentViewHolder(progressBar, viewType);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_comments, parent, false);
                vh = new CommentViewHolder(v, viewType);
            }


            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindComment((CommentViewHolder) holder, position);
        }

        public void bindComment(CommentViewHolder holder, int position) {
            // The footer row carries no comment data.
            if (getItemViewType(position) == -1) {
                return;
            }

            try {
                String pictureId = comments.getJSONObject(position).getString("fromP__profile_picture");

                String date = comments.getJSONObject(position).getString("time_str");
                try {
                    // Server dates in "yyyy/MM/dd" form are shown as "MMM dd, yyyy" in the default
                    // locale; on a parse failure the raw string is shown.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                    Date originalDate = format.parse(date);

                    DateFormat targetFormat = new SimpleDateFormat("MMM dd, yyyy");

                    date = targetFormat.format(originalDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String name = AppUtils.base64Decode(comments.getJSONObject(position).getString("fromP__name"));

                String comment = AppUtils.base64Decode(comments.getJSONObject(position).getString("content"));

                String username = comments.getJSONObject(position).getString("fromP__user__username");

                holder.dateView.setText(date);
                holder.usernameView.setText(name);
                // The avatar is drawn without the circular crop.
                holder.avatarView.setDisableCircularTransformation(true);
                holder.contentView.setText(comment);

                AppUtils.loadProfileImage(pictureId, getActivity(), holder.avatarView, false);

                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the tapped author's profile and stops listening for comment pages.
                        AppUtils.requestProfileInfoNoPosition(username, CommentsFragment.this.username, getActivity());
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentsReceiver);
                    }
                });

                // Reaching the last loaded comment requests the next page,
                // unless a page request is still waiting for its reply.
                if (position == comments.length() - 1 && page < totalPages && !loadingMore) {
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commentsReceiver, new IntentFilter("getListComments"));
                    loadingMore = true;
                    page++;
                    loadComments();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Loaded comments plus the footer row.
            return comments.length() + footerCount;
        }
    }
}
