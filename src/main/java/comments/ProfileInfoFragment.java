/*
 * Shows a user profile, either from the signed-in account's saved preferences or from a JSON
 * "data" argument describing another user, and fills text views, reputation notices, interest
 * chips and an optional video. onCreateView inflates the layout, reads the "isAccountProfile" flag
 * and calls loadProfile, which sets the fields and ends by calling showInterests. The video
 * surface and controller are wired up only when loadProfile leaves a non-empty video URL. The
 * surface callbacks own the MediaPlayer: each surfaceCreated builds and asynchronously prepares a
 * fresh player, and surfaceDestroyed releases it. The controller drives that player through the
 * MediaPlayerControl methods here.
 */
package comments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.vanniktech.emoji.EmojiTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.chat.ChatMediaViewer;
import beltavel.main.profile.ProfileDetailActivity;

import app.util.AppUtils;
import app.util.LinkifyHelper;
import media.ProfileController;

/**
 * Acts as its own surface callback, prepared listener and playback control, so the player field is
 * the one object all three roles act on.
 */
public class ProfileInfoFragment extends Fragment implements ProfileController.MediaPlayerControl,
        SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {

    private final String countryKey = "coutry", ageKey = "age", pictureKey = "picture",
            videoKey = "video", statusKey = "status", nameKey = "NAME",
            genderKey = "gender", dislikesKey = "dislikes", likesKey = "likes",
            tcommentsKey = "tcomments";
    /**
     * Start empty and are overwritten by loadProfile; any value a failed read leaves unset is
     * shown as an empty string.
     */
    private String country = "", name = "", age = "", gender = "", videoUrl = "", pictureUrl = "", status = "";
    /**
     * Sorted, duplicate-free topic names; loadProfile replaces the whole set and showInterests
     * copies it into a list.
     */
    private TreeSet topics = new TreeSet();
    private NestedScrollView contentView;
    /**
     * Their difference picks the reputation notice: -2 or less shows a warning, 2 or more shows
     * praise.
     */
    private int likes, dislikes;
    private TextView whatIsThisView;
    private ProfileController controller;
    private boolean isAccountProfile;
    private String username = "", city = "";
    /**
     * Null until the first surfaceCreated and replaced on each later one; released on
     * surfaceDestroyed or by the logout and home menu items.
     */
    private MediaPlayer player;

    /**
     * Hides the whole interests section when there are no topics; otherwise lays them out as
     * centred row items in the set's sorted order.
     */
    private void showInterests() {
        if(topics.size() == 0){
            LinearLayout linearLayout = contentView.findViewById(R.id.contentInterests);
            linearLayout.setVisibility(View.GONE);
        } else {
            RecyclerView recyclerView = contentView.findViewById(R.id.rvTopics);
            // Scrolling is left to the enclosing NestedScrollView, so the list does not scroll on
            // its own inside it.
            recyclerView.setNestedScrollingEnabled(false);
            ArrayList topicsArr = new ArrayList(topics);

            FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
            layoutManager.setFlexDirection(FlexDirection.ROW);
            layoutManager.setJustifyContent(JustifyContent.CENTER);
            layoutManager.setAlignItems(AlignItems.CENTER);
            recyclerView.setLayoutManager(layoutManager);

            // The cast requires the fragment to be hosted by ProfileDetailActivity; any other host
            // throws ClassCastException.
            TopicsAdapter topicsAdapter = new TopicsAdapter((ProfileDetailActivity) getActivity(), topicsArr);
            recyclerView.setAdapter(topicsAdapter);
            recyclerView.setFocusable(true);
        }
    }

    /**
     * Fills the profile fields from one of two sources, then writes them to the views. The JSON
     * argument is parsed in both cases because isAFriend is read from it later, even for the
     * account's own profile; a parse failure only prints the trace and leaves data null.
     */
    private void loadProfile() {
        JSONObject data = null;
        try {
            data = new JSONObject(getArguments().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

            TextView careText = contentView.findViewById(R.id.beCareful),
                    reputationText = contentView.findViewById(R.id.goodReputation);
            String localTime = "";
            // Own profile: every value comes from default SharedPreferences, falling back to empty
            // strings, zero counts or the localized unknown name when a key is absent.
            if(isAccountProfile) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                username = prefs.getString("usernameUser", "");
                videoUrl = prefs.getString("videoUser", "");
                pictureUrl = AppUtils.getPictureUrlOrLocal(prefs.getString("pictureUser", ""), getActivity());
                // Copied into a new TreeSet because the set returned by getStringSet must not be
                // modified.
                Set topicsStore = prefs.getStringSet("topicsUser", new TreeSet<String>());
                topics = new TreeSet<>(topicsStore);
                country = AppUtils.localizeUnknownName(prefs.getString("countryUser", getString(R.string.unknown)), getContext());
                city = AppUtils.localizeUnknownName(prefs.getString("cityUser", getString(R.string.unknown)), getContext());
                status = prefs.getString("statusUser", "");
                name = prefs.getString("nameUser", "");
                gender = prefs.getString("genderUser", "");
                String birthday = prefs.getString("birthdayUser", "");
                age = AppUtils.getAgeFromBirthday(birthday);
                likes = prefs.getInt("likesUser", 0);
                dislikes = prefs.getInt("dislikesUser", 0);
                String localTimeZone = prefs.getString("localTimeZone", "");
                localTime = AppUtils.currentTimeInZone(localTimeZone);

                // Example: 1 like and 4 dislikes give -3, so the self-directed warning shows; a
                // net of -1 to 1 shows neither notice.
                if((likes - dislikes) <= -2){
                    careText.setText(getString(R.string.selfCare));
                    careText.setVisibility(View.VISIBLE);
                }

                if((likes - dislikes) >= 2){
                    reputationText.setText(getString(R.string.selfGoodReputation));
                    reputationText.setVisibility(View.VISIBLE);
                }
            } else {
                // Any missing key or failed decode jumps to the catch, so fields after that point
                // keep their previous values, which start empty.
                try {
                    // The friend id goes to cancelNotification first, so that call happens even if
                    // a later key is missing.
                    int idFriend = data.getInt("idFriend");
                    AppUtils.cancelNotification(getActivity(), idFriend);
                    careText = contentView.findViewById(R.id.beCareful);
                    whatIsThisView = contentView.findViewById(R.id.whatIsThis);
                    videoUrl = data.getString("video");
                    // A non-empty file name gets the "files/" prefix, so "a.mp4" becomes
                    // "files/a.mp4"; an empty value stays empty, and onCreateView then sets up no
                    // video.
                    videoUrl = videoUrl.isEmpty()? "" : "files/"+videoUrl;
                    pictureUrl = data.getString("picture");
                    // The topics value is itself a JSON string holding an array of objects; each
                    // object's name is Base64 text that is decoded before going into the sorted
                    // set.
                    JSONArray topicsArr = new JSONArray(data.getString("topics"));
                    List<String> topicsListBase64 = AppUtils.extractStringField(topicsArr, "name");
                    topics = new TreeSet<>(AppUtils.base64DecodeAll(topicsListBase64));
                    // Country, city, name, status and the time zone id arrive Base64-encoded;
                    // gender, username, birthdate, video and picture are used as sent.
                    country = AppUtils.localizeUnknownName(AppUtils.base64Decode(data.getString("country")), getContext());
                    city = AppUtils.localizeUnknownName(AppUtils.base64Decode(data.getString("city")), getContext());
                    gender = data.getString("gender");
                    age = AppUtils.getAgeFromBirthday(data.getString("birthdate"));
                    username = data.getString("username");
                    name = AppUtils.base64Decode(data.getString("name"));
                    status = AppUtils.base64Decode(data.getString("status"));
                    dislikes = data.getInt("numDislikes");
                    likes = data.getInt("numLikes");
                    String localTimeZone = AppUtils.base64Decode(data.getString("idTimeZone"));
                    localTime = AppUtils.currentTimeInZone(localTimeZone);

                    // The explanation link opens the Alert activity as a new task with a title and
                    // a bad-reputation message; it becomes visible only together with the warning
                    // below.
                    whatIsThisView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(getActivity(), Alert.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtra("title", getString(R.string.whatIsThis));
                            i.putExtra("message", getString(R.string.badReputation));
                            startActivity(i);
                        }
                    });

                    // Same thresholds as the own-profile branch, but the texts refer to the other
                    // user and the warning also reveals the explanation link.
                    if((likes - dislikes) <= -2){
                        careText.setText(getString(R.string.beCareful));
                        careText.setVisibility(View.VISIBLE);
                        whatIsThisView.setVisibility(View.VISIBLE);
                    }

                    if((likes - dislikes) >= 2) {
                        reputationText.setText(getString(R.string.goodReputation));
                        reputationText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            // The trailing separator makes the location line read "Lyon, France"; with no city it
            // reads just the country.
            city = city.isEmpty()? "" : city + ", ";

            TextView locationAge = contentView.findViewById(R.id.ageAndLocation),
                    genderText = contentView.findViewById(R.id.genre),
                    usernameText = contentView.findViewById(R.id.username),
                    localTimeView = contentView.findViewById(R.id.localTime);

            EmojiTextView statusView = contentView.findViewById(R.id.status);

            // Any gender value other than "male", including an empty one, shows the female string.
            String genderLocale = getString(gender.equals("male")? R.string.male : R.string.female).toLowerCase();
            // Example: age "30" becomes the iAm text, "30" and the yearsOld text joined by spaces;
            // the location line then appends the and and iAmFrom texts, followed by city and
            // country.
            String ageLocale = getString(R.string.iAm) + " " + age + " " + getString(R.string.yearsOld);
            String usernameLocale = getString(R.string.username) + ":\n@" + username;

            locationAge.setText(ageLocale + " " + getString(R.string.and) + " " + getString(R.string.iAmFrom) + " " + city + country);
            genderText.setText(genderLocale);
            usernameText.setText(usernameLocale);
            localTimeView.setText(getString(R.string.localTime, localTime));

            // The username "admin" always gets the fixed admin status in the secondary color
            // instead of its own status text.
            if(username.equals("admin")){
                statusView.setText(getString(R.string.statusAdmin));
                statusView.setTextColor(getResources().getColor(R.color.secondary, getActivity().getTheme()));
            } else {
                statusView.setText(status);
            }

            // Tapping a @mention in the status copies the username to the clipboard
            LinkifyHelper linkifyHelper = new LinkifyHelper()
                    .addMentionPattern(Pattern.compile("(?:^|\\s+)@(\\S+)"), ContextCompat.getColor(getActivity(), R.color.linkColorChat),
                            new LinkifyHelper.OnMentionClickListener() {
                                @Override
                                public void onMentionClick(String username) {
                                    ClipboardManager clipboard = (ClipboardManager) getContext()
                                            .getSystemService(Context.CLIPBOARD_SERVICE);

                                    // The value is trimmed and its first character dropped, so a
                                    // match of " @sam" puts "sam" on the clipboard.
                                    ClipData clip = ClipData.newPlainText("msg", username.trim().substring(1));
                                    clipboard.setPrimaryClip(clip);

                                    Toast toast = Toast.makeText(getContext(), getString(R.string.usernameCopied), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });

            linkifyHelper.applyTo(statusView);

            // The friend notice depends on the optional isAFriend flag, which defaults to false.
            // Its string is formatted with the character built from the code point and the decoded
            // name.
            if(data.optBoolean("isAFriend", false)){
                EmojiTextView youAreFriendView = contentView.findViewById(R.id.youAreFriend);
                youAreFriendView.setVisibility(View.VISIBLE);
                String starEmoji = AppUtils.codePointToString(0x2B50);
                String youAreFriendText = getActivity().getString(R.string.youAreFriend, starEmoji, name);
                youAreFriendView.setText(youAreFriendText);
            }

            // Runs last so it sees the topics set chosen by either branch.
            showInterests();
    }

    /**
     * Creates a new player for videoUrl and registers this fragment for its prepared event; errors
     * are only printed. Called from surfaceCreated, which then attaches the display and starts
     * preparation.
     */
    public void prepareVideo() {
        player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(getActivity(), Uri.parse(videoUrl));
            player.setOnPreparedListener(this);
        } catch (IllegalArgumentException|SecurityException|IllegalStateException|IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The controller may pause and seek in both directions at any time.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * No buffering progress is reported; the value is always 0.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * Returns 0 instead of throwing to the controller when the player is null or unusable, such as
     * before the first surface exists or after release.
     */
    @Override
    public int getCurrentPosition() {
        try {
            return player.getCurrentPosition();
        } catch (Exception e){
            return 0;
        }
    }

    /**
     * Same fallback as getCurrentPosition: 0 when the player cannot answer.
     */
    @Override
    public int getDuration() {
        try {
            return player.getDuration();
        } catch (Exception e){
            return 0;
        }
    }

    /**
     * Reports false under the same conditions that make getCurrentPosition return 0.
     */
    @Override
    public boolean isPlaying() {
        try {
            return player.isPlaying();
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Opens the media viewer with a one-item list holding the profile video, the same URL as the
     * current item, and the profile-video flag set.
     */
    @Override
    public void openMediaViewer() {
        Intent i = new Intent(getActivity(), ChatMediaViewer.class);
        ArrayList<String> medias = new ArrayList<>();
        medias.add(videoUrl);
        i.putStringArrayListExtra("array", medias);
        i.putExtra("url", videoUrl);
        i.putExtra("isProfileVideo", true);
        startActivity(i);
    }

    /**
     * Always reports inline mode to the controller.
     */
    @Override
    public boolean isFullscreen() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = (NestedScrollView) inflater.inflate(R.layout.fragment_profile_info, container, false);

        // Must be read before loadProfile, which uses it to choose the data source.
        isAccountProfile = getArguments().getBoolean("isAccountProfile");
        loadProfile();

        // A profile video plays on the surface, under the controller laid over it.
        if (!videoUrl.isEmpty()) {
            android.view.SurfaceView surface = contentView.findViewById(R.id.videoSurface);
            surface.setVisibility(View.VISIBLE);
            // Registering the callback is what leads to surfaceCreated, and so to player creation,
            // once the surface exists.
            surface.getHolder().addCallback(this);
            controller = new ProfileController(getActivity());
            controller.setMediaPlayer(this);
            controller.setAnchorView((ViewGroup) surface.getParent());
        }

        return contentView;
    }

    /**
     * Logout and up navigation release the player if one exists and consume the event; all other
     * items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.logout:
                if(player != null)
                    player.release();
                return true;
            case android.R.id.home:
                if(player != null)
                    player.release();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Nothing starts on preparation; playback waits for the controller to call start.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * pause, seekTo and start pass straight to the player, so they expect a prepared, unreleased
     * player.
     */
    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public boolean isAudioOnly() {
        return false;
    }

    @Override
    public void seekTo(int i) {
        player.seekTo(i);
    }

    @Override
    public void start() {
        // onMediaStarted is called on the controller only after the player has started.
        player.start();
        controller.onMediaStarted();
    }

    /**
     * The display must be attached before prepareAsync so the decoded video has a surface to draw
     * on.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            prepareVideo();
            player.setDisplay(surfaceHolder);
            player.prepareAsync();
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Size or format changes need no action.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // surfaceCreated builds a new player when the surface comes back.
        player.release();
    }

}
