/*
 * Static helpers for the app's screens: view-tree searches, JSON and list conversions, bitmap
 * loading and sampling, date, age and time formatting, theme resolution from preferences, runtime
 * permission checks, session and profile preferences, server calls through ApiRequest, and
 * profile-picture moderation through Rekognition. Most methods stand alone and share state only
 * through the default SharedPreferences keys they read and write, and through the static
 * pendingPermissionAction. Several build on each other. getThemeMode feeds the drawable and
 * dialog-theme choosers. buildSignedPictureUrl underlies every remote profile picture URL.
 * moderateProfilePic refreshes credentials, compresses the image, asks Rekognition for labels,
 * then either calls back or shows an alert.
 */
package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.rekognition.AmazonRekognitionClient;
import com.amazonaws.services.rekognition.model.DetectModerationLabelsRequest;
import com.amazonaws.services.rekognition.model.Image;
import com.amazonaws.services.rekognition.model.ModerationLabel;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.android.material.snackbar.Snackbar;

import messages.PhotoChatMessage;
import messages.ReceivedChatMessage;
import messages.VideoChatMessage;

import api.ApiRequest;

import me.leolin.shortcutbadger.ShortcutBadger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.request.RequestOptions;

import beltavel.main.chat.ChatMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.alerts.AlertProblemProfilePic;
import beltavel.main.main.MainActivity;
import beltavel.main.main.MainApplication;
import beltavel.main.profile.EditProfileActivity;

/**
 * Abstract only so it is never instantiated; every member is static apart from the nested
 * DefaultValueMap.
 */
public abstract class AppUtils {
    /**
     * Shared formatter used by formatElapsed; "m:ss" prints minute-of-hour and seconds, so values
     * of an hour or more wrap back to 0 minutes.
     */
    private static final DateFormat durationFormat = new SimpleDateFormat("m:ss");
    /**
     * Set by checkPermissionsThenRun when the user taps OK on the permission explanation dialog;
     * this class never runs or clears it after the system request.
     */
    public static Runnable pendingPermissionAction;

    // Dialog for a disabled feature that asks the user whether to open the app settings.
    public static void showSettingsDialog(final Activity activity) {
        // One listener serves both buttons; only the positive button opens this app's system
        // details page, and "maybe later" just lets the dialog close.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Builds a "package:<name>" URI, which the application details settings action
                    // needs to know which app to show.
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.disabledFeature));
        builder.setPositiveButton(activity.getString(R.string.yes), listener);
        builder.setNegativeButton(activity.getString(R.string.maybeLater), listener);
        builder.show();
    }

    public static void showReconnectSnackbar(final Activity activity, final Context context) {
        // Anchored to the decor's root view so it shows whatever layout the activity uses;
        // LENGTH_LONG lets it vanish by itself, unlike the no-internet bar.
        final Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView().getRootView(), context.getString(R.string.againInternet), Snackbar.LENGTH_LONG);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.gnt_green));
        snackbar.show();
    }

    public static String base64Encode(String source) {
        try {
            // Base64.DEFAULT wraps long output and ends it with a newline, so encoded strings
            // carry trailing line breaks; if UTF-8 were not supported the raw source is returned
            // unencoded.
            return Base64.encodeToString(source.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            return source;
        }
    }

    public static void showNoInternetSnackbar(final Activity activity, final Context context) {
        // LENGTH_INDEFINITE keeps the warning until the user taps OK, since the action's listener
        // is the only thing that dismisses it.
        final Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView().getRootView(), context.getString(R.string.noInternet), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.red));
        snackbar.show();
    }

    /**
     * Each element is cast to String and lowercased before encoding, so a non-string element
     * throws ClassCastException and mixed-case inputs that differ only in case encode identically.
     */
    public static List base64EncodeAll(List sources) {
        List<String> encoded = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            encoded.add(base64Encode(((String) sources.get(i)).toLowerCase()));
        }
        return encoded;
    }

    public static JSONObject toJsonObject(String payload) {
        JSONObject object = null;
        try {
            // Returns null, not an empty object, when the payload is not valid JSON, so callers
            // must null-check.
            object = new JSONObject(payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /* To find Overflow Button */
    static ViewGroup findActionBarView(Activity activity) {
        try {
            // getIdentifier returns 0 when the framework has no "action_bar" id, in which case
            // findViewById is skipped and the toolbar search below is used.
            int actionBarId = activity.getResources().getIdentifier("action_bar", "id", "android");

            ViewGroup actionBar = null;
            if (actionBarId != 0)
                actionBar = activity.findViewById(actionBarId);

            if (actionBar == null) { // action bar not found, we are using toolbar
                // Searches from the window's root rather than the content view so a toolbar
                // sitting outside android.R.id.content is still found.
                View content = activity.findViewById(android.R.id.content);
                View rootView = content.getRootView();
                return findToolbar((ViewGroup) rootView);
            }
            return actionBar;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List splitCsvList(String values) {
        // Strips every double quote, then drops the first and last characters, expected to be
        // brackets: "[\"a\",\"b\"]" becomes "a,b" and then ["a", "b"]. "[]" yields a single empty
        // string, inputs shorter than two characters throw, and spaces after commas are kept.
        String quotesClean = values.replace("\"", "");
        String withoutBrackets = quotesClean.substring(1, quotesClean.length() - 1);
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(withoutBrackets.split(","));
    }

    /* To find Overflow Button */
    static ImageView findOverflowButton(Activity activity, ViewGroup parent) {
        // Depth-first search; the first match ends the walk, so the result is the overflow button
        // found earliest in child order.
        if (parent == null) return null;

        ImageView overflowButton = null;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            // Matches either the framework's overflow button class by simple name or any ImageView
            // inside an ActionMenuView; both must be ImageViews for the cast below.
            boolean isOverflowMenuButton = child instanceof ImageView && child.getClass().getSimpleName().equals("OverflowMenuButton");
            boolean isActionMenuChild = child instanceof ImageView && child instanceof ActionMenuView.ActionMenuChildView;
            if (isOverflowMenuButton || isActionMenuChild) {
                overflowButton = (ImageView) child;
            } else if (child instanceof ViewGroup) {
                overflowButton = findOverflowButton(activity, (ViewGroup) child);
            }

            // Stops at the first hit, including one returned by a recursive call, so later
            // siblings are not searched.
            if (overflowButton != null)
                break;
        }

        return overflowButton;
    }

    /**
     * Converts recursively: nested arrays become Lists and nested objects become Maps via
     * jsonObjectToMap; other values, including JSONObject.NULL, are stored as they come.
     */
    public static List jsonArrayToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    static ViewGroup findToolbar(ViewGroup parent) {
        ViewGroup toolbar = null;
        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            // Class equality rather than instanceof, so only the exact androidx Toolbar or the
            // framework Toolbar (matched by name) count; subclasses are walked into as ordinary
            // ViewGroups instead.
            if (child.getClass() == Toolbar.class
                    || child.getClass().getName().equals("android.widget.Toolbar"))
                toolbar = (ViewGroup) child;
            else if (child instanceof ViewGroup)
                toolbar = findToolbar((ViewGroup) child);

            // Returns the first toolbar found depth-first; if none exists the method returns null.
            if (toolbar != null)
                break;
        }

        return toolbar;
    }

    /**
     * Mirror of jsonArrayToList for objects; keys iterate in the JSONObject's order, but the
     * HashMap result keeps no order.
     */
    public static Map jsonObjectToMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public static String getAgeFromBirthday(String birthday) {
        int yearBirth;
        int monthOfYearBirth;
        int dayOfMonthBirth;

        try {
            // Empty birthdays and any parse failure report age "0", which getAgeRangeForBirthday
            // maps to the youngest range.
            if (TextUtils.isEmpty(birthday)) return "0";

            // Expects "year/month/day" with a 1-based month; the minus one converts it to
            // Calendar's 0-based month.
            String[] dateElements = birthday.split("/");
            yearBirth = Integer.parseInt(dateElements[0]);
            monthOfYearBirth = Integer.parseInt(dateElements[1]) - 1;
            dayOfMonthBirth = Integer.parseInt(dateElements[2]);
            Calendar now = new GregorianCalendar();
            int year = now.get(Calendar.YEAR);
            int monthNow = now.get(Calendar.MONTH);
            int dayOfMonthNow = now.get(Calendar.DAY_OF_MONTH);
            // Reuses the calendar to hold the birth date after copying today's fields out, so the
            // comparisons below read birth values from now.
            now.set(yearBirth, monthOfYearBirth, dayOfMonthBirth);
            year -= now.get(Calendar.YEAR);

            // Subtracts a year when this year's birthday is still ahead: with birth month 8 and
            // current month 3, the raw year difference is reduced by one; same month but an
            // earlier current day also reduces it.
            if (monthNow < now.get(Calendar.MONTH)) {
                year--;
            } else if (monthNow == now.get(Calendar.MONTH) && dayOfMonthNow < now.get(Calendar.DAY_OF_MONTH)) {
                year--;
            }
            // A birth date in the future gives a negative count, clamped to 0.
            if (year < 0)
                year = 0;
            return year + "";

        } catch (Exception e) {
            return "0";
        }
    }

    public static String truncateMessage(String message, int maxLength) {
        // Removes a leading block wrapped in "::" and followed by a blank line, then flattens
        // newlines to spaces and drops carriage returns, so the preview is one line.
        message = message.replaceAll("^::(.+(?:\\n*.)*)::\\n\\n", "");
        message = message.replace("\n", " ");
        message = message.replace("\r", "");

        if (message.length() > maxLength) {
            // If the cut would land on the second half of a surrogate pair, the cut moves one char
            // earlier so the emoji is dropped whole: with maxLength 5 and a low surrogate at index
            // 5, the pair at 4–5 is excluded and the text is cut to 4 chars.
            char letter = message.charAt(maxLength);
            if (Character.isLowSurrogate(letter) && maxLength > 0) {
                maxLength -= 1;
            }
        }

        // Only longer text is cut, and "..." is added after the cut, so the result can be up to
        // maxLength + 3 chars.
        if (message.length() > maxLength) {
            message = message.substring(0, maxLength);
            message += "...";
        }

        return message;
    }

//     Load bitmap from a local file path
    public static Bitmap loadScaledBitmap(int width, int height, String imagePath) {
        // Blank bitmap of the requested size, returned only if an exception is thrown before the
        // decoded bitmap is assigned; a decode that fails without throwing returns null instead.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        try {

//          Before loading our Bitmap you need to make sure that we know the image dimensions first by using by using BitmapFactory.Options and inJustDecodeBounds:
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels, which
            // calculateSampleSize needs before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

//          Calculate the sample size using the same inJustDecodeBounds:
            options.inSampleSize = calculateSampleSize(options, width, height);

//          Read the Bitmap into memory
            options.inJustDecodeBounds = false;
            // Second pass decodes at 1/inSampleSize of the source size, so the result is at least
            // roughly width × height but not exactly that size.
            bitmap = BitmapFactory.decodeFile(imagePath, options);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return bitmap;

    }

    public static String truncatePlainText(String message, int maxLength) {
        // Same header stripping as truncateMessage, but newlines survive (only blank lines and
        // spaces collapse) and there is no surrogate check, so the cut can split an emoji.
        message = message.replaceAll("^::(.+(?:\\n*.)*)::\\n\\n", "");

        /* collapse blank lines and repeated spaces */
        message = collapseBlankLines(message);

        if (message.length() > maxLength) {
            message = message.substring(0, maxLength);
            message += "...";
        }

        return message;
    }

    public static Bitmap loadBitmapFromUrl(int width, int height, String imageUrl) {
        // Width and height only size this fallback; the stream is decoded at full size with no
        // sampling.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            // openUrlStream returns null on connection failure; the NullPointerException catch
            // below covers that path.
            InputStream in = openUrlStream(imageUrl);
            bitmap = BitmapFactory.decodeStream(in, null, null);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e2) {
            e2.printStackTrace();
        }
        return bitmap;
    }

    public static int getMessageViewType(ChatMessage chatMsg) {
        // Checks run in order and the first match wins; voice notes are tested before the plain
        // received check so they get 5 rather than 4, and anything not matched falls back to 1.
        if (chatMsg instanceof PhotoChatMessage)
            return 2;
        else if (chatMsg instanceof VideoChatMessage)
            return 3;
        else if (chatMsg instanceof ReceivedChatMessage && ((ReceivedChatMessage) chatMsg).isVoiceNote)
            return 5;
        else if (chatMsg instanceof ReceivedChatMessage)
            return 4;
        else
            return 1;
    }

    public static byte[] compressToJpeg(Bitmap capturedBitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail at the cost of size; a null bitmap throws here, which
        // moderateProfilePic catches and reports.
        capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    // Maps a stored "unknown" value (English or Spanish) to the English form; other values are kept.
    public static String normalizeUnknown(String value, Context context) {
        // Only these two exact spellings are mapped; comparison is case-sensitive and the context
        // argument is not used.
        if (value.equals("Unknown") || value.equals("Desconocido")) {
            return "Unknown";
        }
        return value;
    }

    public static int getThemeMode(Context context) {
        // Reads the theme choice from androidx preferences with "system default" as the fallback
        // when nothing is stored.
        String themeOption = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.prefTheme),
                        context.getString(R.string.systemDefaultPref));

        if (themeOption.equals(context.getString(R.string.systemDefaultPref))) {
            // For system default, masks the current configuration, which yields UI_MODE_NIGHT_YES,
            // NO or UNDEFINED; any stored value other than system or light is treated as dark.
            return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        } else if (themeOption.equals(context.getString(R.string.lightPref))) {
            return Configuration.UI_MODE_NIGHT_NO;
        } else {
            return Configuration.UI_MODE_NIGHT_YES;
        }
    }

    public static void broadcastChatsUpdate(String idChatFromNoti, boolean wasUpdatedLastMsg,
                                             boolean wasRemovedContact, Context context) {
        // Local broadcast only reaches receivers inside this process registered for
        // "updateChatsList".
        Intent updateChatsList = new Intent("updateChatsList");
        updateChatsList.putExtra("idChatFromNoti", idChatFromNoti);
        updateChatsList.putExtra("wasUpdatedLastMsg", wasUpdatedLastMsg);
        updateChatsList.putExtra("wasRemovedContact", wasRemovedContact);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateChatsList);
    }

    public static int getAppVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pInfo = null;
        try {
            // GET_ACTIVITIES is requested although only versionCode is read from the result.
            pInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.versionCode;
    }

    public static void broadcastChatsUpdateWithVotes(String idChatFromNoti, boolean wasUpdatedLastMsg,
                                            boolean wasRemovedContact, boolean wasLiked,
                                            boolean wasDisliked, Context context) {
        // Same action as broadcastChatsUpdate with two extra flags; receivers reading wasLiked or
        // wasDisliked from the plain variant get their default.
        Intent updateChatsList = new Intent("updateChatsList");
        updateChatsList.putExtra("idChatFromNoti", idChatFromNoti);
        updateChatsList.putExtra("wasUpdatedLastMsg", wasUpdatedLastMsg);
        updateChatsList.putExtra("wasLiked", wasLiked);
        updateChatsList.putExtra("wasDisliked", wasDisliked);
        updateChatsList.putExtra("wasRemovedContact", wasRemovedContact);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateChatsList);
    }

    public static int getChatBubbleDrawable(Activity activity) {
        int result;

        // Dark mode always uses the dark bubble; undefined night mode falls to the default bubble.
        switch (AppUtils.getThemeMode(activity)) {
            case Configuration.UI_MODE_NIGHT_YES:
                result = R.drawable.layer_list_chat_in_dark;
                break;
            case Configuration.UI_MODE_NIGHT_NO:

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                // Chat theme index from preferences, 5 when unset, which selects bubble 6; index 4
                // and any unlisted index select bubble 5.
                int chatTheme = sharedPref.getInt("themeChat", 5);

                switch (chatTheme) {
                    case 0:
                        result = R.drawable.layer_list_chat_in_1;
                        break;
                    case 1:
                        result = R.drawable.layer_list_chat_in_2;
                        break;
                    case 2:
                        result = R.drawable.layer_list_chat_in_3;
                        break;
                    case 3:
                        result = R.drawable.layer_list_chat_in_4;
                        break;
                    case 5:
                        result = R.drawable.layer_list_chat_in_6;
                        break;
                    case 6:
                        result = R.drawable.layer_list_chat_in_7;
                        break;
                    case 7:
                        result = R.drawable.layer_list_chat_in_8;
                        break;
                    default:
                        result = R.drawable.layer_list_chat_in_5;
                        break;
                }
                break;
            default:
                result = R.drawable.layer_list_chat_in_5;
                break;
        }

        return result;

    }

    public static void updateNotificationBadge(Context context, String unReadChatId, boolean decrement) {
        NotificationCompat.Builder mBuilder;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // The set returned by getStringSet must not be modified, so it is copied before removing
        // an entry.
        Set<String> setUnreadChats = sharedPref.getStringSet("countNotReadMsgs", new HashSet<String>());
        setUnreadChats = new HashSet<>(setUnreadChats);

        SharedPreferences.Editor editor = sharedPref.edit();

        // Only a decrement changes the stored set; otherwise the badge is just re-applied with the
        // current count of unread chat ids.
        if (decrement) {
            setUnreadChats.remove(unReadChatId);
            editor.putStringSet("countNotReadMsgs", setUnreadChats);
            editor.apply();
        }

        // A throwaway notification is built because ShortcutBadger's Xiaomi path sets the count
        // through a notification rather than a plain count.
        mBuilder = new NotificationCompat.Builder(context, "channel_0")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.icon_noti);

        // The manufacturer test is case-sensitive on the lowercase name.
        if (Build.MANUFACTURER.contains("xiaomi")) {
            ShortcutBadger.applyNotification(context, mBuilder.build(), setUnreadChats.size());
        } else {
            ShortcutBadger.applyCount(context, setUnreadChats.size());
        }
    }

    public static int getMediaDuration(String path) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // Reads the container's duration metadata, in milliseconds, then releases the retriever
        // before parsing so it is freed even if parsing throws.
        mediaMetadataRetriever.setDataSource(path);
        String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Integer.parseInt(durationStr);
    }

    public static void sendVote(String voteValue, String to, Context context, String from) {
        // Sends the vote to the "update_vote" endpoint with the two usernames and the vote flag as
        // given.
        Map params = new HashMap<String, Object>();
        params.put("to_username", from);
        params.put("from_username", to);
        params.put("is_positive_vote", voteValue);

        ApiRequest.send(context, params, "update_vote");
    }

    public static String codePointToString(int emoji) {
        // Character.toChars returns two chars for a code point above 0xFFFF, so emoji become a
        // surrogate pair string.
        return new String(Character.toChars(emoji));
    }

    public static boolean checkPermissionsThenRun(final Activity activity, final Runnable action, final boolean isGeo) {
        int permissionCheck;
        int otherPermissionCheck = 0;
        String[] permissions;
        int requestCode;
        // Main-looper handler so the action runs on the UI thread, posted after this method
        // returns rather than inline.
        final Handler handler = new Handler(Looper.getMainLooper());

        if (isGeo) {
            // Location flow uses request code 3 and the media flow uses 1, letting the result
            // callback tell the two apart.
            requestCode = 3;

            // Do we have permissions needed?
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 notifications permission is requested alongside location; coarse
                // and fine are summed into one check and notifications kept separate.
                permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};
                // checkSelfPermission returns 0 when granted and -1 when denied, so any non-zero
                // sum means at least one permission is missing.
                permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) +
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
                otherPermissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS);

            } else {
                permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION};
                // Before Android 13 only the two location permissions are checked.
                permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
                otherPermissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            }

        } else {
            requestCode = 1;

            // Do we have permissions needed?
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 the granular media permissions replace storage access, and
                // notifications are checked in the same sum.
                permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS};

                permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_AUDIO) +
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) +
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES)  +
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS);

            } else {
                // Older devices use the storage permissions.
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};

                permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        // Either check being non-zero shows the explanation dialog and returns false; the action
        // is not run now.
        if (permissionCheck != 0 || otherPermissionCheck != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder = builder.setMessage(R.string.msg_permissions).setTitle(R.string.permissions);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Try again after user acknowledges a description of the permission request.
                            // This method returns directly, and the requester is notified of the user’s response asynchronously.
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                            // The action is kept in the static field after requesting, so whoever
                            // handles the permission result can run it.
                            pendingPermissionAction = action;
                        }
                    }
            );

            AlertDialog dialog = builder.create();
            dialog.show();
            return false;

        }

        // We have permission, proceed.
        handler.post(action);
        // True means every permission was already granted and the action has been queued on the
        // main thread.
        return true;
    }

    public static String formatElapsed(long duration) {
        // Treats the argument as a start time in milliseconds: with duration equal to now minus
        // 75000, the Date holds 75000 ms and prints "1:15" in UTC-aligned zones.
        return durationFormat.format(new Date(System.currentTimeMillis() - duration));
    }

    public static String getDeviceId(Context context) {
        @SuppressLint("HardwareIds") String androidId = Settings.Secure
                .getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Concatenates the secure Android id and the build serial into one string.
        return androidId + Build.SERIAL;
    }

    public static void requestProfileInfo(String username, String fromUser, int position, Context context) {
        Map params = new HashMap<String, Object>();
        params.put("from_username", fromUser);
        params.put("to_username", username);
        // Position is sent as a string; requestProfileInfoNoPosition sends "-1" to signal no list
        // position.
        params.put("pos_list", String.valueOf(position));

        ApiRequest.send(context, params, "get_info_profile");
    }

    public static void requestProfileInfoNoPosition(String username, String fromUser, Context context) {
        requestProfileInfo(username, fromUser, -1, context);
    }

    public static InputStream openUrlStream(String imageUrl) {
        InputStream in = null;
        try {
            URL url = new URL(imageUrl);
            URLConnection con = url.openConnection();
            // Read timeout 8 s and connect timeout 30 s; a failure is logged and null returned,
            // and the caller owns closing a returned stream.
            con.setReadTimeout(8000);
            con.setConnectTimeout(30000);
            in = con.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return in;
    }

    public static String currentTimeInZone(String localTimeZone) {

        // An empty zone id returns an empty string; TimeZone.getTimeZone falls back to GMT for an
        // unknown id.
        if (localTimeZone.isEmpty()) {
            return "";
        }

        // 12-hour clock with AM/PM marker in the given zone.
        String format = "h:mm a";
        SimpleDateFormat dfDevice = new SimpleDateFormat(format);
        dfDevice.setTimeZone(TimeZone.getTimeZone(localTimeZone));
        return dfDevice.format(new Date());
    }

    public static String formatCurrentTimeInZone(String sourceZoneId, String outputFormat) {

        // Same as currentTimeInZone but with a caller-chosen pattern.
        if (sourceZoneId.isEmpty()) {
            return "";
        }

        SimpleDateFormat dfDevice = new SimpleDateFormat(outputFormat);
        dfDevice.setTimeZone(TimeZone.getTimeZone(sourceZoneId));
        return dfDevice.format(new Date());
    }

    public static String guessMimeType(String fileUrl) {

        // Strips whitespace, brackets, quotes and the other punctuation in the pattern, which
        // getFileExtensionFromUrl rejects by returning an empty extension.
        String regex = "[\\s\\[\\]^,'*:!><~@#$%+=|\"()]+";
        String cleanUrl = fileUrl.replaceAll(regex, "");
        String extension = MimeTypeMap.getFileExtensionFromUrl(cleanUrl);

        // A second attempt removes question marks, then the extension is lowercased before lookup
        // so "JPG" and "jpg" map alike; an unknown extension returns null.
        if (extension.isEmpty()) {
            extension = MimeTypeMap.getFileExtensionFromUrl(cleanUrl.replaceAll("\\?+", ""));
        }

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    public static ImageView findActionBarOverflowButton(Activity activity) {
        // findOverflowButton returns null when no bar or toolbar was found.
        ViewGroup actionBarView = findActionBarView(activity);
        return findOverflowButton(activity, actionBarView);
    }

    public static String getPathFromUri(Context context, Intent data) {
        Uri returnUri = data.getData();
        String[] proj = {MediaStore.Images.Media.DATA};
        // Asks the content resolver for the file-path column; a null cursor falls back to the
        // URI's own path.
        Cursor returnCursor = context.getContentResolver().query(returnUri, proj, null, null, null);

        if (returnCursor == null) return returnUri.getPath();

        try {
            // Reads only the first row and always closes the cursor, even when reading throws.
            returnCursor.moveToFirst();
            int columnIndex = returnCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return returnCursor.getString(columnIndex);
        } finally {
            returnCursor.close();
        }
    }

    public static Bitmap loadProfileBitmap(String path, Context context) {

        // An empty path gives the themed default photo; otherwise the image is downloaded, with
        // 125 × 125 only sizing the fallback.
        if (path.isEmpty()) {
            return BitmapFactory.decodeResource(context.getResources(),
                    AppUtils.getProfilePhotoRes(context));
        } else {
            return loadBitmapFromUrl(125, 125, path);
        }
    }

    public static Date parseUtcDate(String publicationTime) {
        // Parses server timestamps as UTC; returns null on malformed input.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateParsed = null;

        try {
            dateParsed = format.parse(publicationTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateParsed;
    }

    public static int getProfilePhotoRes(Context context) {
        int profilePhotoFile;

        // Dark variant only when the resolved mode is night-yes, so system default follows the
        // current configuration.
        if (getThemeMode(context) == Configuration.UI_MODE_NIGHT_YES) {
            profilePhotoFile = R.drawable.profile_photo_dark;
        } else {
            profilePhotoFile = R.drawable.profile_photo;
        }
        return profilePhotoFile;
    }

    public static SSLContext createSslContext(InputStream certInputStream) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Builds a TLS context whose trust store holds only this one X.509 certificate, so peers
        // are accepted only if they chain to it; the stream is not closed here.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = new BufferedInputStream(certInputStream);
        Certificate ca = cf.generateCertificate(caInput);

// Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null initialises an empty key store before the certificate is added.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

// Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);


        return context;
    }

    public static JSONArray prependJson(JSONArray array, JSONObject obj) {

        // Returns a new array with obj first and all original elements after it; the input array
        // is not changed.
        JSONArray newArray = new JSONArray();
        try {
            newArray.put(obj);
            for (int i = 0; i < array.length(); i++) {
                newArray.put(array.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newArray;
    }

    /**
     * HashMap whose get returns defaultValue for absent keys; a key explicitly mapped to null
     * still returns null because containsKey is true.
     */
    public static class DefaultValueMap<K, V> extends HashMap<K, V> {
        protected V defaultValue;

        public DefaultValueMap(V defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public V get(Object key) {
            return this.containsKey(key) ? super.get(key) : this.defaultValue;
        }
    }

    public static String buildSignedPictureUrl(String pictureUrl) {

        String regex = "[/]";
        // Splits the path on "/" and URL-encodes the third segment: "files/my pic.jpg" becomes
        // "files/my+pic.jpg". Only the first three segments are kept and fewer than three throws.
        String[] filePathParts = pictureUrl.split(regex);
        try {
            pictureUrl = filePathParts[0] + "/" + filePathParts[1] + "/" +
                    URLEncoder.encode(filePathParts[2], "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Appends the path to the CDN host along with the fixed signed-URL query parameters, so
        // every picture URL carries the same policy, signature and key-pair id.
        return "https://cdn.example/" + pictureUrl + "?Policy=eyAKICAgIlN0YXRlbWVudCI6IFsKICAgICAgeyAKICAgICAgICAgIlJlc291cmNlIjoiaHR0cHM6Ly9kMWdyOW1qOTF4bm1wYS5jbG91ZGZyb250Lm5ldC9maWxlcy8qIiwgCiAgICAgICAgICJDb25kaXRpb24iOnsgCiAgICAgICAgICAgICJEYXRlTGVzc1RoYW4iOnsiQVdTOkVwb2NoVGltZSI6MjExNDQxNjgwMH0KICAgICAgICAgfQogICAgICB9CiAgIF0gCn0_&Signature=YOUR_CLOUDFRONT_SIGNATURE&Key-Pair-Id=YOUR_KEY_PAIR_ID";
    }

    public static JSONArray insertBeforeFirstUnread(final JSONArray array, final JSONObject obj) {

        JSONArray newArray = new JSONArray();
        try {

            // An empty input yields an array holding only obj.
            if (array.length() == 0) {
                newArray.put(obj);
                return newArray;
            }

            boolean insertedPending = false;

            // insert before first read message, or at the end if all are unread
            for (int i = 0; i < array.length(); i++) {
                // Inserts obj before the first element whose is_new_message is false: [new, new,
                // old] becomes [new, new, obj, old].
                if (!insertedPending && !array.getJSONObject(i).getBoolean("is_new_message")) {
                    newArray.put(obj);
                    insertedPending = true;
                }

                newArray.put(array.getJSONObject(i));

                // When every element is new, obj is appended after the last one, so it is always
                // inserted exactly once.
                if (!insertedPending && i == array.length() - 1) {
                    newArray.put(obj);
                    insertedPending = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return newArray;
    }

    public static int getDialogTheme(Activity activity) {
        int result;
        if (getThemeMode(activity) == Configuration.UI_MODE_NIGHT_YES) {
            // Framework alert dialog themes chosen from the resolved night mode.
            result = android.R.style.Theme_DeviceDefault_Dialog_Alert;
        } else {
            result = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        }

        return result;
    }

    public static void moderateProfilePic(Context context, ModerationCallback moderationCallback, String imagePath, String username) {

        // Runs on an AsyncTask background thread, so the callback and alert start happen off the
        // main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                // Credentials must be current before the client is built, since the client reads
                // them from the shared provider.
                refreshCognitoCredentials(context);
                AmazonRekognitionClient rekognitionClient = new AmazonRekognitionClient(
                        MainApplication.getInstance().getCredentialsProvider(),
                        MainApplication.getInstance().getClientConfiguration());
                rekognitionClient.setEndpoint(context.getString(R.string.aws_endpoint));

                Image image = new Image();
                try {
                    // Decodes the file at full size and recompresses it to JPEG so Rekognition
                    // receives raw bytes.
                    byte[] imageBytes = compressToJpeg(BitmapFactory.decodeFile(imagePath));

                    DetectModerationLabelsRequest detectModerationLabelsRequest = new DetectModerationLabelsRequest()
                            .withImage(image.withBytes(ByteBuffer.wrap(imageBytes)))
                            .withMinConfidence(1f);

                    String message = buildModerationMessage(
                            rekognitionClient.detectModerationLabels(detectModerationLabelsRequest).getModerationLabels(),
                            "moderation", context);
                    SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // An empty message means no label crossed its threshold and the picture is
                    // accepted; otherwise the stored picture is reset and an alert shown.
                    if (message.isEmpty()) {
                        moderationCallback.onPictureAccepted(imagePath);
                    } else {
                        showModerationAlert(context, sharedpreferences, message, username);
                    }

                } catch (Exception e) {
                    // Any failure, including a null bitmap or a service error, shows the problem
                    // alert with the exception text; NEW_TASK is needed because the context may
                    // not be an activity.
                    Intent toAlert = new Intent(context, AlertProblemProfilePic.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    toAlert.putExtra("title", context.getString(R.string.problem));
                    toAlert.putExtra("message", context.getString(R.string.problemSelectedFile) +
                            "\n error: " + e.getLocalizedMessage());
                    context.startActivity(toAlert);
                }
                return null;
            }
        }.execute();
    }

    public static String getLastSeenText(String lastSeenUtc, Context context) {
        if (lastSeenUtc.isEmpty()) {
            return "";
        }

        // Timestamp is parsed as UTC; an empty string returns "" before parsing.
        Date dateParsed = parseUtcDate(lastSeenUtc);

        long lastSeen = dateParsed.getTime();
        // Values below 10^12 are taken as seconds and scaled to milliseconds.
        if (lastSeen < 1000000000000L) {
            lastSeen *= 1000;
        }

        long now = System.currentTimeMillis();

        // Future or non-positive times are clamped to now and so read as online.
        if (lastSeen > now || lastSeen <= 0) {
            lastSeen = now;
        }

        String onlineString = context.getResources().getString(R.string.online);
        String yesterdayString = context.getResources().getString(R.string.yesterday);
        String minutesString = context.getResources().getString(R.string.minutesAgo);
        String minuteString = context.getResources().getString(R.string.minuteAgo);
        String hourString = context.getResources().getString(R.string.hourAgo);
        String hoursString = context.getResources().getString(R.string.hoursAgo);
        String daysString = context.getResources().getString(R.string.daysAgo);
        String containsString = context.getResources().getString(R.string.sinceAgo);

        // Elapsed ms picks the label: 90 s gives the one-minute string, 30 min gives "since 30
        // minutes", 90 min gives "since 1 hour", 30 h gives yesterday, and 72 h gives "since 3
        // days".
        final long diff = now - lastSeen;
        if (diff < 1 * 60 * 1000) { // moments ago
            return onlineString;
        } else if (diff < 2 * 60 * 1000) { // one minute ago
            return minuteString;
        } else if (diff < 50 * 60 * 1000) { // minutes ago
            return containsString + " " + diff / (60 * 1000) + " " + minutesString;
        } else if (diff < 120 * 60 * 1000) { // one hour ago
            return containsString + " " + 1 + " " + hourString;
        } else if (diff < 24 * 60 * 60 * 1000) { // hours ago
            return containsString + " " + diff / (60 * 60 * 1000) + " " + hoursString;
        } else if (diff < 48 * 60 * 60 * 1000) { // one day ago
            return yesterdayString;
        } else { // days ago
            return containsString + " " + diff / (24 * 60 * 60 * 1000) + " " + daysString;
        }
    }

    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        // Reads the dimensions filled by a bounds-only decode; the method returns a power of two
        // for inSampleSize.
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Halving keeps the sampled image at least as large as requested: for 4000 × 3000 with 500
        // × 500 requested, halves 2000 × 1500 give 2, then 4, then stop since 2000/4 is not above
        // 500, so 4 and a 1000 × 750 decode.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static String getDeviceTimeZoneId() {
        // Id of the device's default zone, used to seed the stored localTimeZone preference.
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    public static void cancelNotification(Context context, int notifyId) {
        // Cancels the notification with this id posted without a tag.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyId);
    }

    public static String getProfilePictureUrl(String userPictureName) {

        String pathPicture = "";

        // An empty picture name returns an empty string rather than a URL.
        if (!userPictureName.isEmpty()) {
            pathPicture = buildSignedPictureUrl("files/" + userPictureName);
        }

        return pathPicture;
    }

    public static void applyThemeMode(Context context) {
        // Same stored preference as getThemeMode but mapped to AppCompat night modes.
        String themeOption = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.prefTheme),
                        context.getString(R.string.systemDefaultPref));

        int theme;
        if (themeOption.equals(context.getString(R.string.systemDefaultPref))) {
            theme = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        } else if (themeOption.equals(context.getString(R.string.lightPref))) {
            theme = AppCompatDelegate.MODE_NIGHT_NO;
        } else if (themeOption.equals(context.getString(R.string.darkPref))) {
            theme = AppCompatDelegate.MODE_NIGHT_YES;
        } else {
            // An unrecognised stored value leaves the current default night mode untouched.
            return;
        }

        AppCompatDelegate.setDefaultNightMode(theme);
    }

    /**
    * Get URL if user has not a local profile picture
    * */
    public static String getPictureUrlOrLocal(String imagePath, Context context) {
        String finalPictureUrl;

        // A path to an existing local file is used as-is; anything else is treated as a server
        // picture name and turned into a signed URL.
        if (fileExists(imagePath)) {
            finalPictureUrl = imagePath;
        } else {
            finalPictureUrl = getProfilePictureUrl(imagePath);
        }

        return finalPictureUrl;
    }

    public static void showModerationAlert(Context context, SharedPreferences sharedpreferences,
                                           String message, String username) {

        SharedPreferences.Editor editor = sharedpreferences.edit();

        // getProfilePictureUrl with an empty name returns "", so the stored picture is cleared.
        String defaultProfilePhoto = getProfilePictureUrl("");

        editor.putString("pictureUser", defaultProfilePhoto);
        editor.apply();

        // NEW_TASK because this is called from a background thread with a context that may not be
        // an activity.
        Intent toAlert = new Intent(context, AlertProblemProfilePic.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        toAlert.putExtra("title", context.getString(R.string.problem));
        toAlert.putExtra("message", message);
        context.startActivity(toAlert);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, a fresh unattached view is used so the call still has a view to
        // take a token from.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean showSubscriptionDialog(boolean shouldShow, final Activity activity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String username = sharedPreferences.getString("nameUser", "");
        String dialogMessage = activity.getString(R.string.diagSuscription2, username,
                MainApplication.getInstance().getSubscriptionDetails());

        // Appends an HTML link to the payment-methods page; Html.fromHtml turns it into a
        // clickable span once the movement method is set.
        String buyHereLink = "<a href=" + "\"https://play.google.com/store/paymentmethods\">" +
                activity.getString(R.string.here) + "</a></p>";

        dialogMessage += buyHereLink;

        boolean shouldContinue = true;
        Spanned dialogMessageStyled = Html.fromHtml(dialogMessage);

        // Blocks only when a subscription can be bought and the user has none; shouldContinue is
        // then false even if the dialog is not shown.
        if (MainApplication.getInstance().isSubscriptionAvailable()
                && !MainApplication.getInstance().isSubscribed()) {

            shouldContinue = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(dialogMessageStyled)
                    .setTitle(R.string.titleDiagSuscription);
            builder.setPositiveButton(R.string.iAgree, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    MainApplication.getInstance().startSubscription(activity);
                }
            });
            builder.setNegativeButton(R.string.maybeLater, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = builder.create();

            // When shouldShow is false the dialog is built but never displayed, and the method
            // still returns false.
            if (shouldShow) {
                alert.show();
            }

            TextView messageText = alert.findViewById(android.R.id.message);
            // The null check covers the case where the message view isn't available; when found,
            // links become tappable.
            if (messageText != null) {
                messageText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        return shouldContinue;
    }

    public static boolean isDislikeExpired(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefExpirationDislike", Context.MODE_PRIVATE);
        // Stored expiry in epoch ms; 0 when never set, which makes the dislike count as expired.
        Long expirationMs = pref.getLong("prefExpirationDislike", 0);

        if (System.currentTimeMillis() > expirationMs) {
            return true;
        } else {
            return false;
        }
    }

    public static void refreshCognitoCredentials(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("prefPresignedUrls", Context.MODE_PRIVATE);

        // Stored as "<prefix>:::::<expiry ms>"; the default "0:::::0" has expiry 0, so the first
        // call always refreshes.
        String credentials = sharedPreferences.getString("CognitoCredentials", "0:::::0");

        String credentialArr[] = credentials.split(":::::");
        // A value written below looks like ":::::1234"; split keeps the leading empty part, so the
        // expiry is still at index 1.
        if (System.currentTimeMillis() > Long.valueOf(credentialArr[1])) {

            /* Credentials expired. Refreshing provider credentials */
            MainApplication.getInstance().getCredentialsProvider().refresh();

            // next refresh in 58 minutes
            Date newExpirationDate = new Date();
            // 3480000 ms is 58 minutes ahead of now.
            newExpirationDate.setTime(newExpirationDate.getTime() + 3480000L);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("CognitoCredentials", ":::::" + newExpirationDate.getTime());
            editor.apply();
        }

    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Connecting counts as available, not only fully connected.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static void redirectIfProfileIncomplete(String birthday, Activity activity) {
        // An empty birthday sends the user to profile editing with an incomplete-profile flag and
        // closes the current activity.
        if (birthday.equals("")) {
            Intent intent = new Intent(activity, EditProfileActivity.class);
            intent.putExtra("alertIncomplete", true);
            activity.startActivity(intent);
            activity.finish();
        }

    }

    public static boolean fileExists(String imagePath) {
        File file = new File(imagePath);
        // isFile is false for directories and missing paths.
        return file.isFile();
    }

    private static String buildModerationMessage(List labels, String typeTag, Context context) {
        String message = "";
        // The label is on the if block, so break LABELS leaves both the loop and the if: the first
        // label over its threshold decides and later labels are ignored.
        LABELS:
        if (typeTag.equals("moderation")) {
            for (ModerationLabel label : (List<ModerationLabel>) labels) {
                // Thresholds differ per category: above 65 for female swimwear, 18.36 for male
                // swimwear, 10 for illustrated nudity, 20 for explicit nudity and 98 for
                // suggestive; all produce the same not-allowed text.
                if (label.getName().equals("Female Swimwear Or Underwear") && label.getConfidence() > 65) {
                    message = context.getString(R.string.picNotAllowed) + "\n";
                    message += context.getString(R.string.picNude);
                    message += "\n" + context.getString(R.string.selectOtherPic);
                    break LABELS;
                } else if (label.getName().equals("Male Swimwear Or Underwear") && label.getConfidence() > 18.36) {
                    message = context.getString(R.string.picNotAllowed) + "\n";
                    message += context.getString(R.string.picNude);
                    message += "\n" + context.getString(R.string.selectOtherPic);
                    break LABELS;
                } else if (label.getName().equals("Illustrated Nudity Or Sexual Activity") && label.getConfidence() > 10) {
                    message = context.getString(R.string.picNotAllowed) + "\n";
                    message += context.getString(R.string.picNude);
                    message += "\n" + context.getString(R.string.selectOtherPic);
                    break LABELS;
                } else if (label.getName().equals("Explicit Nudity") && label.getConfidence() > 20) {
                    message = context.getString(R.string.picNotAllowed) + "\n";
                    message += context.getString(R.string.picNude);
                    message += "\n" + context.getString(R.string.selectOtherPic);
                    break LABELS;
                } else if (label.getName().equals("Suggestive") && label.getConfidence() > 98) {
                    message = context.getString(R.string.picNotAllowed) + "\n";
                    message += context.getString(R.string.picNude);
                    message += "\n" + context.getString(R.string.selectOtherPic);
                    break LABELS;
                }
            }
        } else if (labels.isEmpty()) {
            message = context.getString(R.string.picNotAllowed) + "\n";
            message += context.getString(R.string.picNotFace);
            message += "\n" + context.getString(R.string.selectOtherPic);
        }
        return message;
    }

    public static boolean isActivityAlive(Context context) {
        // Null is treated as gone; a non-activity context such as the application counts as alive.
        if (context == null) {
            return false;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isDestroyed() && !activity.isFinishing();
        } else {
            return true;
        }
    }

    public static boolean checkFileOrShowAlert(Context context, String fileToCheck) {
        try {
            // Null, empty and non-existent or directory paths all show the incompatible-file alert
            // and return false.
            if (fileToCheck == null || fileToCheck.isEmpty() || !AppUtils.fileExists(fileToCheck)) {
                Intent toAlert = new Intent(context, Alert.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                toAlert.putExtra("title", context.getString(R.string.incompatibleFileTitle));
                toAlert.putExtra("message", context.getString(R.string.incompatibleFile));
                context.startActivity(toAlert);
                return false;
            }

            return true;
        } catch (Exception ex) {

        }

        return false;
    }

    public static ArrayList iteratorToList(Iterator iterator) {
        // Drains the iterator, which is exhausted afterwards.
        ArrayList list = new ArrayList();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }

    public static void clearUserPreferences(Activity activity) {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // Resets the stored zone to the device's current one so the signed-out state uses local
        // time.
        editor.putString("localTimeZone", AppUtils.getDeviceTimeZoneId());

        editor.putString("nameUser", "");
        editor.putString("statusUser", "");
        // Country and city get the localized unknown label rather than empty strings.
        editor.putString("countryUser", activity.getString(R.string.unknown));
        editor.putString("cityUser", activity.getString(R.string.unknown));
        editor.putString("genderUser", "");
        editor.putString("emailUser", "");
        editor.putString("videoUser", "");
        // Empty picture name yields "", clearing the stored picture.
        editor.putString("pictureUser", AppUtils.getProfilePictureUrl(""));
        editor.putString("birthdayUser", "");
        editor.putString("tCommentsUser", "");
        editor.putInt("likesUser", 0);
        editor.putInt("dislikesUser", 0);

        editor.apply();
    }

    public static List extractStringField(JSONArray jsonArray, String fieldName) {
        List result = new ArrayList();

        // Null input returns an empty list; a non-object element or missing field stops the loop
        // and the items read so far are returned.
        if (jsonArray == null) {
            return result;
        }

        try {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                // Indexed add is equivalent to appending because i grows by one each pass.
                result.add(i, obj.getString(fieldName));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static JSONArray appendJsonArray(JSONArray arrayToAppend, JSONArray finalArray) {
        try {
            // Mutates finalArray in place and returns it; a non-object element throws and leaves
            // only the elements copied before it.
            for (int i = 0; i < arrayToAppend.length(); i++) {
                finalArray.put(arrayToAppend.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return finalArray;
    }

    public static ArrayList getOrCreateList(Map map, Object key) {
        // Inserts an empty list on first use so callers can append directly; a key mapped to null
        // is not replaced and returns null.
        if (!map.containsKey(key)) {
            map.put(key, new ArrayList());
        }
        return (ArrayList) map.get(key);
    }

    public static float dpToPx(float valueInDp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 160 dpi is the baseline: at 480 dpi, 10 dp becomes 30 px.
        return valueInDp * (metrics.densityDpi / 160f);
    }

    public static int[] getAgeRangeForBirthday(String birthday) {
        // Age 25 gives {18, 30}; an unparseable birthday gives age 0 and {14, 20}.
        int age = Integer.parseInt(AppUtils.getAgeFromBirthday(birthday));

        if (age < 18) {
            return new int[]{14, 20};
        } else if (age < 30) {
            return new int[]{18, 30};
        } else {
            return new int[]{30, 90};
        }
    }

    public static String localizeUnknownName(String value, Context context) {
        // Counterpart of normalizeUnknown that maps both spellings to the localized resource
        // string.
        if (value.equals("Unknown") || value.equals("Desconocido")) {
            return context.getString(R.string.unknown);
        }
        return value;
    }

    public static void shareRecommendation(Activity activity) {
        Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.recommendation);
        // insertImage writes the bitmap into the device's media store and returns its content URI
        // as a string, which becomes the shared stream.
        String path = MediaStore.Images.Media.insertImage(activity.getApplicationContext().getContentResolver(), bm, "Title", null);
        Uri screenshotUri = Uri.parse(path);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        intent.setType("image/jpg");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.recommendation));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static AmazonS3 createS3Client() {
        // Client pinned to the US_WEST_2 region, reusing the app-wide credentials provider and
        // client configuration.
        return new AmazonS3Client(MainApplication.getInstance().getCredentialsProvider(),
                Region.getRegion(Regions.US_WEST_2),
                MainApplication.getInstance().getClientConfiguration());
    }

    public static JSONArray removeJsonAt(JSONArray array, int pos) {

        JSONArray newArray = new JSONArray();
        try {
            for (int i = 0; i < array.length(); i++) {
                // Copies all elements except index pos; an out-of-range pos returns an unchanged
                // copy.
                if (i != pos) {
                    newArray.put(array.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newArray;
    }

    public static Dialog createProgressDialog(Context context) {
        Dialog progressDialog = new Dialog(context);
        if (progressDialog.getWindow() != null) {
            final float scale = context.getResources().getDisplayMetrics().density;

            // 80 dp square window: at density 2.0 this is 160 px; the transparent background shows
            // only the layout's content.
            int pixel = (int) (80 * scale);
            progressDialog.getWindow().setLayout(pixel, pixel);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        progressDialog.setContentView(R.layout.progressdialog);

        return progressDialog;
    }

    // Remove the user session and return to the initial screen.
    public static void logout(Activity activity) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isLogged", false);
        // commit writes synchronously so the logged-out flag is stored before the login screen
        // starts reading preferences.
        editor.commit();

        Intent intentLogIn = new Intent(activity.getApplicationContext(), MainActivity.class);
        intentLogIn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intentLogIn);

        // Profile fields are cleared after the new task is launched and before this activity
        // finishes.
        clearUserPreferences(activity);

        activity.finish();
    }

    public static File createImageTempFile(Context context) {
        try {
            // Timestamped name with ".jpg" in the app's external pictures folder; a null folder
            // makes createTempFile use the system temp directory.
            File f = File.createTempFile(new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()), ".jpg",
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));

            // Marked for deletion when the VM exits; the video variant below does not do this.
            f.deleteOnExit();
            return f;
        } catch (IOException ex) {
            return null;
        }
    }

    public static void setSubscribedChat(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("isSuscribedChat", value);
        editor.apply();
    }

    public static File createVideoTempFile(Context context) {
        try {
            // Same naming as the image temp file but ".mp4", also placed in the pictures folder;
            // null on I/O failure.
            return File.createTempFile(new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()), ".mp4",
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException ex) {
            return null;
        }
    }

    public static void notifyAdmin(Context context, String text) {
        Map params = new HashMap<String, Object>();
        // The text is Base64-encoded before being sent to the notifyToAdmin endpoint.
        params.put("msg", AppUtils.base64Encode(text));
        ApiRequest.send(context, params, "notifyToAdmin");
    }

    public static String collapseBlankLines(String message) {
        // A blank line followed by more whitespace collapses to one newline: "a\n\n\nb" becomes
        // "a\nb", while "a\n\nb" is left as is; then runs of spaces shrink to one.
        message = message.replaceAll("\\n\\n(\\s+)", "\n");
        message = message.replaceAll(" +", " ");
        return message;
    }

    public static void loadProfileImage(String pictureId, Context context, ImageView target, boolean rounded) {
        String pictureUrl = "";
        // An empty id loads a fixed placeholder image URL instead of a signed picture URL.
        if (pictureId.isEmpty()) {
            pictureUrl = "https://bucket.example/media/image/none.png";
        } else {
            pictureUrl = AppUtils.buildSignedPictureUrl("files/" + pictureId);
        }

        // Skips loading for a destroyed or finishing activity, since Glide refuses to start a load
        // for one.
        if (AppUtils.isActivityAlive(context)) {
            com.bumptech.glide.Glide
                    .with(context)
                    .load(pictureUrl)
                    .apply(new RequestOptions()
                            .placeholder(AppUtils.getProfilePhotoRes(context)))
                    .into(target);
        }
    }

    public static String base64Decode(String src) {
        try {

            // Invalid Base64 throws IllegalArgumentException, so plain text passes through
            // unchanged.
            byte[] data = Base64.decode(src, Base64.DEFAULT);
            return new String(data, "UTF-8");

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return src;
        }
    }

    public static void setTouchListenerRecursive(View view, View.OnTouchListener handler) {

        // The root itself gets no listener; only its children do, and only LinearLayout and
        // RelativeLayout children are descended into, so children of other layouts are not
        // reached.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);

                // Recurse into nested layouts so their children get the listener too
                if (child instanceof LinearLayout || child instanceof RelativeLayout) {
                    setTouchListenerRecursive(child, handler);
                }

                child.setOnTouchListener(handler);
            }
        }
    }

    public static List base64DecodeAll(List sources) {
        List<String> decoded = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            // Each element is cast to String; invalid entries come back as their original text.
            decoded.add(base64Decode((String) sources.get(i)));
        }
        return decoded;
    }

    public static void setSearchTextSize(SearchView searchView) {
        TextView searchEditText = searchView.findViewById(R.id.search_src_text);
        // setTextSize with one argument uses scaled pixels, so 16 follows the user's font scale.
        searchEditText.setTextSize(16);
    }

    public static void deleteAccount(Activity activity) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Resets the filter setup flag before requesting deletion of the stored username's
        // account.
        editor.putBoolean("first_config_filters", false);
        editor.apply();

        String userToDelete = sharedPref.getString("usernameUser", "");

        Map params = new HashMap<String, Object>();
        params.put("username", userToDelete);

        ApiRequest.send(activity, params, "delete_account");
    }

    public static void showBannedAlert(Context context) {
        // NEW_TASK lets this be started from a non-activity context.
        Intent toAlert = new Intent(context, Alert.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String message = context.getResources().getString(R.string.banned);
        String title = context.getResources().getString(R.string.notification);
        toAlert.putExtra("message", message);
        toAlert.putExtra("title", title);
        context.startActivity(toAlert);
    }

}
