/*
 * Tests how a chat notification's actions are handled. Each action goes through act, which
 * broadcasts the intent to NotificationActionReceiver and checks that job 1000 was scheduled. act
 * then cancels that job and runs the same intent through HandlerForNotif directly, so the work
 * happens once and at a known point. A reply is posted to the stub server and recorded in local
 * preferences, while a dismiss marks the chat as read on the server. The stub server and the
 * static ChatActivity.currentChatId are shared with other tests, so tearDown resets both.
 */
package beltavel.main.handlers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.RemoteInput;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import beltavel.main.TestServer;
import beltavel.main.chat.ChatActivity;
import stubserver.StubServer;
import util.PrefNames;

@RunWith(RobolectricTestRunner.class)
public class NotifReplyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestServer.stop();
        // The test sets this static field to "1", and the value would leak into later tests if it
        // were not cleared.
        ChatActivity.currentChatId = "";
    }

    // Sends the notification action to the manifest receiver, then runs the queued work.
    private void act(int idFriend, String idChat, String type, String reply) {
        Intent intent = new Intent(app, NotificationActionReceiver.class)
                .putExtra("idFriend", idFriend).putExtra("idChat", idChat).putExtra("type", type);
        if (reply != null) {
            Bundle results = new Bundle();
            results.putCharSequence("key_chat_reply", reply);
            // Attaches the typed text under key_chat_reply with RemoteInput, the same way an
            // inline notification reply arrives.
            RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("key_chat_reply").build()}, intent, results);
        }
        app.sendBroadcast(intent);
        // Runs the receiver's onReceive before the scheduler is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(1000));
        // Cancelled so the scheduler cannot run the work a second time alongside the explicit
        // onHandleWork call below.
        jobs.cancelAll();
        Robolectric.buildService(HandlerForNotif.class).create().get().onHandleWork(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void replySendsAndStoresDismissMarksRead() throws Exception {
        StubServer server = TestServer.start();
        TestServer.login("anna");
        List<String> replies = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                replies.add(i.getStringExtra("replyMsg"));
            }
        }, new IntentFilter("getReplyMsg"));
        // Marks chat 1 as the open chat, which is the case where a getReplyMsg local broadcast is
        // expected; the reply to chat 2 below sends none.
        ChatActivity.currentChatId = "1";
        String text = "See you tomorrow at the station, bring the map";
        act(2, "1", "reply", text);
        // The anna–bob chat reaches two messages, so the reply is the one at index 1.
        TestServer.await(() -> server.chat("anna", "bob").messages.size() == 2);
        assertEquals(text, server.chat("anna", "bob").messages.get(1).optString("text_msg"));
        // Only the first 35 characters of the 46-character text are kept, plus "...", giving "See
        // you tomorrow at the station, br...".
        assertEquals(text.substring(0, 35) + "...", app.getSharedPreferences(PrefNames.LAST_MESSAGE_PREFS, 0).getString("1", null));
        // The last-read mark is the server timestamp of the sent reply, so replying also marks the
        // chat read up to that message.
        assertEquals(server.chat("anna", "bob").messages.get(1).optString("timestamp"),
                app.getSharedPreferences(PrefNames.LAST_READ_PREFS, 0).getString("1", null));
        assertEquals(List.of(text), replies);

        // This reply goes to friend 3 in chat "2" (anna–carla) while chat "1" stays open, so the
        // replies list must stay at one entry.
        act(3, "2", "reply", "ok");
        TestServer.await(() -> server.chat("anna", "carla").messages.size() == 3);
        assertEquals(1, replies.size());

        // anna starts with one unread message from bob; dismissing chat 1 must bring that server
        // count to zero.
        assertEquals(Integer.valueOf(1), server.chat("anna", "bob").unread.get("anna"));
        act(2, "1", "dismiss", null);
        TestServer.await(() -> server.chat("anna", "bob").unread.get("anna") == 0);
    }
}
