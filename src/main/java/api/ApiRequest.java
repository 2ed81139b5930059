/*
 * Posts the params map as a JSON body to the server URL plus the endpoint name, on an AsyncTask
 * background thread. It then routes the reply by endpoint name on the main thread. List and info
 * replies become local broadcasts carrying the raw reply string, and data-changing endpoints
 * broadcast a plain refresh action. Login and signup open the main tabs or an alert, and profile
 * info opens the detail screen. Any failure is logged and dropped, so callers get no callback at
 * all on error, and endpoints with no case here, such as save_profile, get no reply handling.
 */
package api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import app.util.AppUtils;
import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.main.PrincipalTabs;
import beltavel.main.profile.ProfileDetailActivity;

/**
 * Posts params as JSON to the server and hands the reply on, on the main thread.
 */
public class ApiRequest {

    public static void send(final Context context, final Map params, final String url) {
        // The body is serialized on the calling thread before the task starts, but handleReply
        // still reads params itself later for pos_list.
        final String body = new JSONObject(params).toString();
        // The endpoint name is appended directly to the server_url string, e.g. server_url
        // followed by signup, with no separator added.
        final String address = context.getString(R.string.server_url) + url;

        // execute runs doInBackground off the main thread and onPostExecute on it, so every
        // broadcast and activity start below happens on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = con.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();

                    // HttpURLConnection throws here for an error status, so such replies end in
                    // the catch and are dropped like network failures.
                    InputStream in = con.getInputStream();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Copies up to 4096 bytes per pass until read returns -1 at the end of the
                    // stream.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        reply.write(buffer, 0, n);
                    }
                    in.close();
                    con.disconnect();
                    return reply.toString("UTF-8");
                } catch (Exception e) {
                    // Any exception, whether a bad URL, a connection failure or an error status,
                    // ends as a null result.
                    Log.e("ApiRequest", url + " failed: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String reply) {
                // Null means the request failed; nothing is broadcast or started, so no listener
                // hears anything for that call.
                if (reply != null) {
                    handleReply(context, params, url, reply);
                }
            }
        }.execute();
    }

    private static void handleReply(Context context, Map params, String url, String reply) {
        switch (url) {
            case "get_info_account":
                broadcast(context, new Intent("getInfoAccount").putExtra("info", reply));
                break;
            // Four endpoints share one action and extra, so a getListPeople receiver can't tell
            // which request produced the list.
            case "getMembers":
            case "getBlockedPeople":
            case "filter_users":
            case "filter_blocked_users":
                broadcast(context, new Intent("getListPeople").putExtra("list", reply));
                break;
            case "get_comments":
                broadcast(context, new Intent("getListComments").putExtra("list", reply));
                break;
            case "get_contacts":
                broadcast(context, new Intent("getListContacts").putExtra("list", reply));
                break;
            case "get_invitations":
                broadcast(context, new Intent("getListInvitations").putExtra("list", reply));
                break;
            // These send only the refresh action; the reply body is not attached.
            case "block_people":
            case "move_people":
            case "remove_all_contacts":
            case "accept_invitation":
                broadcast(context, new Intent("updateListContacts"));
                break;
            case "check_login":
            case "signup":
                onLoginReply(context, url, reply);
                break;
            case "get_info_profile":
                Intent profile = new Intent(context, ProfileDetailActivity.class);
                profile.putExtra("data", reply);
                // pos_list must be in the params for this endpoint: String.valueOf turns a missing
                // value into "null", and Integer.valueOf then throws NumberFormatException.
                profile.putExtra("posList", Integer.valueOf(String.valueOf(params.get("pos_list"))));
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK, or the platform throws.
                if (!(context instanceof Activity)) {
                    profile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(profile);
                break;
            default:
                break;
        }
    }

    // Login and signup: a session on "ok", otherwise an alert.
    private static void onLoginReply(Context context, String url, String reply) {
        JSONObject json = AppUtils.toJsonObject(reply);
        // A null parse gives an empty result, which matches neither ok nor banned and so shows the
        // wrong-login alert.
        String result = json == null ? "" : json.optString("result");
        if (result.equals("ok")) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isLogged", true).apply();
            Intent tabs = new Intent(context, PrincipalTabs.class);
            // CLEAR_TASK drops the login or signup screens from the back stack, so Back can't
            // return to them.
            tabs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(tabs);
        } else if (result.equals("banned")) {
            AppUtils.showBannedAlert(context);
        } else {
            // NEW_TASK is set because the context passed to send need not be an Activity.
            Intent alert = new Intent(context, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only signup with result taken shows the username-taken text; check_login with taken,
            // or any other result, shows the wrong-login text.
            alert.putExtra("message", context.getString(url.equals("signup") && result.equals("taken")
                    ? R.string.core_username_taken : R.string.core_wrong_login));
            context.startActivity(alert);
        }
    }

    /**
     * Reaches only receivers registered with LocalBroadcastManager in this process.
     */
    private static void broadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
