/*
 * Robolectric tests that pin the observable results of AppUtils helpers for text, dates, Base64,
 * JSON, preferences, files, URLs and permissions. Each case sets inputs, often by writing the
 * application's real default SharedPreferences, and compares exact outputs, started activities or
 * shown dialogs. Static state changed by a test is reset in tearDown, so the tests can run in any
 * order.
 */
package app.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import beltavel.main.R;
import beltavel.main.alerts.Alert;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void tearDown() {
        // applyThemeMode changes this process-wide setting in the theme test; resetting it keeps
        // that setting out of later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // The permission test leaves an action here; clearing it keeps that test's opening
        // assertNull valid on a rerun.
        AppUtils.pendingPermissionAction = null;
    }

    /**
     * Date string for someone born `years` ago, shifted by `days`: birthday(30, 1) is tomorrow's
     * date 30 years back, so that person is still 29.
     */
    private static String birthday(int years, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.add(Calendar.YEAR, -years);
        return new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
    }

    /**
     * Formats a UTC timestamp msAgo in the past in the yyyy-MM-dd HH:mm:ss form given to
     * getLastSeenText; a negative msAgo gives a future time.
     */
    private String seen(long msAgo) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return AppUtils.getLastSeenText(f.format(System.currentTimeMillis() - msAgo), app);
    }

    @Test
    public void agesRangesAndLastSeen() {
        assertEquals("30", AppUtils.getAgeFromBirthday(birthday(30, 0)));
        assertEquals("29", AppUtils.getAgeFromBirthday(birthday(30, 1)));
        assertEquals("0", AppUtils.getAgeFromBirthday(""));
        // A birth date one year in the future is expected to read as 0, like an empty string.
        assertEquals("0", AppUtils.getAgeFromBirthday(birthday(-1, 0)));
        // An unparsable date expects the 14 to 20 range, age 29 expects 18 to 30, and age 30
        // already expects 30 to 90.
        assertArrayEquals(new int[]{14, 20}, AppUtils.getAgeRangeForBirthday("x"));
        assertArrayEquals(new int[]{18, 30}, AppUtils.getAgeRangeForBirthday(birthday(29, 0)));
        assertArrayEquals(new int[]{30, 90}, AppUtils.getAgeRangeForBirthday(birthday(30, 0)));

        long min = 60000, hour = 60 * min;
        assertEquals("", AppUtils.getLastSeenText("", app));
        // A time an hour in the future still reads as Online, as does one 20 s ago.
        assertEquals("Online", seen(-hour));
        assertEquals("Online", seen(20000));
        // The text rounds down: 90 s shows a minute, 17 min 30 s shows 17 minutes, 100 min shows 1
        // hour, 30 h shows yesterday and 73 h shows 3 days.
        assertEquals("Seen a minute ago", seen(90000));
        assertEquals("Seen 17 minutes ago", seen(17 * min + 30000));
        assertEquals("Seen 1 hour ago", seen(100 * min));
        assertEquals("Seen 5 hours ago", seen(5 * hour + 12 * min));
        assertEquals("Seen yesterday", seen(30 * hour));
        assertEquals("Seen 3 days ago", seen(73 * hour));
    }

    @Test
    public void truncationAndBase64() {
        // The ::...:: quote block is dropped, and the remaining line breaks and trailing \r become
        // one space or vanish.
        assertEquals("Hello world", AppUtils.truncateMessage("::quote\nline::\n\nHello\nworld\r", 35));
        // A cut at 10 would split the emoji's surrogate pair at index 9, so only the 9 digits
        // before it are kept before the ellipsis.
        assertEquals("123456789...", AppUtils.truncateMessage("123456789\uD83D\uDE00abc", 10));
        assertEquals("a\nb c", AppUtils.collapseBlankLines("a\n\n  b   c"));
        // The quote is removed, blank lines and runs of spaces collapse, then the text is cut to 3
        // chars ("a\nb") and the ellipsis is added.
        assertEquals("a\nb...", AppUtils.truncatePlainText("::q::\n\na\n\n  b   c", 3));

        String encoded = AppUtils.base64Encode("Ñandú");
        // The expected encoding includes a trailing newline, and decoding it restores the accented
        // text.
        assertEquals("w5FhbmTDug==\n", encoded);
        assertEquals("Ñandú", AppUtils.base64Decode(encoded));
        // Input that is not valid Base64 is returned unchanged.
        assertEquals("hello", AppUtils.base64Decode("hello"));
        List all = AppUtils.base64EncodeAll(Arrays.asList("MuSic", "Art"));
        // After encoding and decoding, the values come back lowercased.
        assertEquals(Arrays.asList("music", "art"), AppUtils.base64DecodeAll(all));
    }

    @Test
    public void jsonAndCollectionHelpers() throws Exception {
        // Nested arrays and objects become Lists and Maps recursively, and a JSON null stays
        // JSONObject.NULL.
        List list = AppUtils.jsonArrayToList(new JSONArray("[1,[\"a\"],{\"o\":{\"p\":[2]}},null]"));
        assertEquals(Arrays.asList(1, Collections.singletonList("a"),
                Collections.singletonMap("o", Collections.singletonMap("p", Collections.singletonList(2))), JSONObject.NULL), list);

        JSONArray rows = new JSONArray("[{\"n\":\"a\"},{\"n\":\"b\"},5,{\"n\":\"c\"}]");
        // The scan stops at the first element that is not an object, so "c" after the 5 is never
        // collected.
        assertEquals(Arrays.asList("a", "b"), AppUtils.extractStringField(rows, "n"));
        JSONArray target = new JSONArray("[0]");
        // Appends into the given target and returns that same instance, again taking only the
        // objects before the 5.
        assertSame(target, AppUtils.appendJsonArray(rows, target));
        assertEquals("[0,{\"n\":\"a\"},{\"n\":\"b\"}]", target.toString());
        JSONObject first = new JSONObject("{\"n\":\"z\"}");
        assertEquals("[{\"n\":\"z\"},{\"n\":\"a\"}]", AppUtils.prependJson(new JSONArray("[{\"n\":\"a\"}]"), first).toString());
        // Drops index 1; the next call still sees 4 elements, so rows itself is not modified, and
        // an out-of-range index removes nothing.
        assertEquals("[{\"n\":\"a\"},5,{\"n\":\"c\"}]", AppUtils.removeJsonAt(rows, 1).toString());
        assertEquals(4, AppUtils.removeJsonAt(rows, 9).length());
        assertEquals(Arrays.asList("a", "b c"), AppUtils.splitCsvList("[\"a\",\"b c\"]"));

        JSONObject n = new JSONObject("{\"is_new_message\":true}"), o = new JSONObject("{\"is_new_message\":false}");
        // The new object goes after the leading run of is_new_message true entries and before the
        // first false one; with no false entry it goes last, and into an empty array it is the
        // only element.
        assertEquals(new JSONArray(Arrays.asList(n, n, first, o)).toString(),
                AppUtils.insertBeforeFirstUnread(new JSONArray(Arrays.asList(n, n, o)), first).toString());
        assertEquals("[" + n + "," + first + "]", AppUtils.insertBeforeFirstUnread(new JSONArray(Arrays.asList(n)), first).toString());
        assertEquals("[" + first + "]", AppUtils.insertBeforeFirstUnread(new JSONArray(), first).toString());

        // Missing keys return the default 7, but a key stored with null returns null.
        Map<String, Integer> map = new AppUtils.DefaultValueMap<>(7);
        map.put("a", 1);
        map.put("b", null);
        assertEquals(Integer.valueOf(1), map.get("a"));
        assertNull(map.get("b"));
        assertEquals(Integer.valueOf(7), map.get("c"));
    }

    @Test
    public void themeModesDialogThemeAndChatBubble() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String key = app.getString(R.string.prefTheme);
        // The device's own night bits, which the "system" setting must reproduce.
        int system = app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        String[] values = {"system", "light", "dark", "other"};
        // An unknown value such as "other" is expected to behave like dark.
        int[] modes = {system, Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_YES, Configuration.UI_MODE_NIGHT_YES};
        int[] night = {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_NO,
                AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_YES};
        for (int i = 0; i < values.length; i++) {
            prefs.edit().putString(key, values[i]).commit();
            assertEquals(values[i], modes[i], AppUtils.getThemeMode(app));
            AppUtils.applyThemeMode(app);
            assertEquals(values[i], night[i], AppCompatDelegate.getDefaultNightMode());
        }
        // After the loop the preference still holds "other", so the dark dialog theme and dark
        // bubble are expected.
        assertEquals(android.R.style.Theme_DeviceDefault_Dialog_Alert, AppUtils.getDialogTheme(activity));
        assertEquals(R.drawable.layer_list_chat_in_dark, AppUtils.getChatBubbleDrawable(activity));

        prefs.edit().putString(key, "light").commit();
        assertEquals(android.R.style.Theme_DeviceDefault_Light_Dialog_Alert, AppUtils.getDialogTheme(activity));
        assertEquals(R.drawable.layer_list_chat_in_6, AppUtils.getChatBubbleDrawable(activity));
        // Once themeChat is set, index 0 expects bubble 1, 4 expects 5, 7 expects 8, and 9 expects
        // 5 again, like 4.
        int[][] bubbles = {{0, R.drawable.layer_list_chat_in_1},
                {4, R.drawable.layer_list_chat_in_5}, {7, R.drawable.layer_list_chat_in_8}, {9, R.drawable.layer_list_chat_in_5}};
        for (int[] b : bubbles) {
            prefs.edit().putInt("themeChat", b[0]).commit();
            assertEquals("themeChat " + b[0], b[1], AppUtils.getChatBubbleDrawable(activity));
        }
    }

    @Test
    public void filesBadgeMimeAndPictureUrls() throws Exception {
        File file = File.createTempFile("file", ".jpg", app.getCacheDir());
        assertTrue(AppUtils.fileExists(file.getPath()));
        // A directory does not count as an existing file.
        assertFalse(AppUtils.fileExists(app.getCacheDir().getPath()));
        assertTrue(AppUtils.checkFileOrShowAlert(app, file.getPath()));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Null, empty and nonexistent paths each return false and start one Alert with the
        // incompatibleFile message.
        for (String bad : new String[]{null, "", file.getPath() + "x"}) {
            assertFalse(AppUtils.checkFileOrShowAlert(app, bad));
            Intent alert = shadowOf(app).getNextStartedActivity();
            assertEquals(Alert.class.getName(), alert.getComponent().getClassName());
            assertEquals(app.getString(R.string.incompatibleFile), alert.getStringExtra("message"));
        }

        prefs.edit().putStringSet("countNotReadMsgs", new HashSet<>(Arrays.asList("1", "2"))).commit();
        // With false the unread set is left alone; with true the given id is removed from it.
        AppUtils.updateNotificationBadge(app, "1", false);
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), prefs.getStringSet("countNotReadMsgs", null));
        AppUtils.updateNotificationBadge(app, "1", true);
        assertEquals(Collections.singleton("2"), prefs.getStringSet("countNotReadMsgs", null));

        // Upper-case extensions, spaces and brackets are accepted, a query string is ignored, and
        // a name with no extension gives null.
        assertEquals("image/jpeg", AppUtils.guessMimeType("http://h/a b/[Photo].JPG"));
        assertEquals("video/mp4", AppUtils.guessMimeType("http://h/clip.mp4?t=1"));
        assertEquals("image/png", AppUtils.guessMimeType("pic?1.png"));
        assertNull(AppUtils.guessMimeType("http://h/file"));

        // The space in the folder name is kept, the one in the file name becomes +, and a Policy
        // query is appended.
        assertTrue(AppUtils.buildSignedPictureUrl("files/a b/c d.jpg").startsWith("https://cdn.example/files/a b/c+d.jpg?Policy="));
        assertTrue(AppUtils.getProfilePictureUrl("anna/anna.jpg").startsWith("https://cdn.example/files/anna/anna.jpg?Policy="));
        assertEquals("", AppUtils.getProfilePictureUrl(""));
    }

    @Test
    public void permissionsMissingAskFirstGrantedRunAction() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        int[] runs = {0};
        Runnable action = () -> runs[0]++;
        // Without permissions nothing runs: a dialog is shown first and no action is stored yet.
        assertFalse(AppUtils.checkPermissionsThenRun(activity, action, false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(AppUtils.pendingPermissionAction);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(action, AppUtils.pendingPermissionAction);
        assertEquals(0, runs[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // With all three permissions granted the call returns true but posts the action, which
        // runs only once the main looper idles.
        assertTrue(AppUtils.checkPermissionsThenRun(activity, action, true));
        assertEquals(0, runs[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs[0]);
    }
}
