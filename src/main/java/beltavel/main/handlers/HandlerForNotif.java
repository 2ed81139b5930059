/*
 * Handles the work queued from a chat notification, either a typed reply or a dismissal, on a
 * background job. Both branches reset that friend's notification state, which lives in static
 * collections on FcmListenerService, and then tell the chat list to refresh. A reply is read from
 * the RemoteInput results and sent to the server as "send_msg". It is also stored locally as the
 * chat's last message and time, and forwarded to the chat screen when that chat is open. A
 * dismissal instead tells the server the chat's messages are read.
 */
package beltavel.main.handlers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;
import androidx.core.app.RemoteInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import api.ApiRequest;
import app.util.AppUtils;
import util.PrefNames;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import beltavel.main.chat.ChatActivity;
import beltavel.main.service.FcmListenerService;

// This class handles the leaving signal from the notification (doesnt want to reply) and the reply text (wants to reply)
public class HandlerForNotif extends JobIntentService {

    /**
     * Queues the intent under job id 1000. JobIntentService expects one fixed id per service
     * class, and onHandleWork later receives this intent on a background thread.
     */
    static void enqueueNotification(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, HandlerForNotif.class, 1000, intent);
    }

    /**
     * The friend id string is parsed to an int and used both as the notification id and as the map
     * key. For example, "42" cancels notification 42 and resets the message and reply lists under
     * key 42 to empty. The pending message and reply lists are cleared as a whole, not only for
     * this friend.
     */
    private void clearChatState(String idFriend, String idChat) {
        AppUtils.cancelNotification(this, Integer.parseInt(idFriend));
        // Boxed so the id is removed as a value; a bare int would pick a list's remove-by-index
        // overload.
        FcmListenerService.notificationIds.remove(Integer.valueOf(Integer.parseInt(idFriend)));
        FcmListenerService.pendingMessages.clear();
        FcmListenerService.pendingReplies.clear();
        FcmListenerService.messagesByChat.put(Integer.parseInt(idFriend), new ArrayList<>());
        FcmListenerService.repliesByChat.put(Integer.parseInt(idFriend), new ArrayList<>());
        AppUtils.updateNotificationBadge(this, idChat, true);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String username = sharedPref.getString("usernameUser", "");
            // Bundle.getInt returns 0 when the extra is absent, so the id is then "0".
            String idFriend = "" + intent.getExtras().getInt("idFriend");
            String idChat = intent.getExtras().getString("idChat");
            // Any type other than "reply" takes the dismissal branch.
            if (intent.getExtras().getString("type").equals("reply")) {   // if replied
                clearChatState(idFriend, idChat);
                // Null when the intent carries no remote input results; the state above has
                // already been cleared, but nothing is sent.
                BaseBundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                if (remoteInput != null) {
                    String replyMsg = remoteInput.getString("key_chat_reply");
                    // One UTC timestamp is used for the server request, the stored last-read time
                    // and the broadcast, so all three match.
                    String dateMessage = AppUtils.formatCurrentTimeInZone("UTC", "yyyy-MM-dd HH:mm:ss");

                    Map<String, String> data = new HashMap<>();
                    data.put("username", username);
                    data.put("idFriend", idFriend);
                    data.put("text_msg", replyMsg);
                    data.put("type_message", "1");
                    data.put("timestamp", dateMessage);
                    ApiRequest.send(this, data, "send_msg");

                    // A preview of at most 35 characters is stored under the chat id for the chat
                    // list.
                    String msgTruncated = AppUtils.truncateMessage(replyMsg, 35);
                    SharedPreferences sharedPrefLastMsg = getSharedPreferences(PrefNames.LAST_MESSAGE_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences sharedPrefLastRead = getSharedPreferences(PrefNames.LAST_READ_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefLastMsg.edit();
                    editor.putString(idChat, msgTruncated);
                    editor.apply();

                    editor = sharedPrefLastRead.edit();
                    editor.putString(idChat, dateMessage);
                    editor.apply();

                    // Only when the chat screen is showing this chat does it get the reply text
                    // and time through the local "getReplyMsg" broadcast.
                    if (idChat.equals(ChatActivity.currentChatId)) {
                        Intent intentChat = new Intent("getReplyMsg");
                        intentChat.putExtra("replyMsg", replyMsg);
                        intentChat.putExtra("timestamp", dateMessage);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentChat);
                    }
                    // The reply branch passes true as the second argument, where the dismissal
                    // branch passes false.
                    AppUtils.broadcastChatsUpdate(idChat, true, false, this);
                }
            } else {   // no reply
                // Marks the chat read on the server, keyed by username and chat id.
                Map<String, String> data = new HashMap<>();
                data.put("username", username);
                data.put("idChat", idChat);
                ApiRequest.send(this, data, "update_read_messages");
                clearChatState(idFriend, idChat);
                AppUtils.broadcastChatsUpdate(idChat, false, false, this);
            }
        }
    }
}
