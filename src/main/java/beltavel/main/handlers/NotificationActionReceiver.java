/*
 * Does no work itself: each received intent is passed unchanged, with its context, to
 * HandlerForNotif.enqueueNotification.
 */
package beltavel.main.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives a notification's reply or dismiss action and hands it to HandlerForNotif.
public class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        HandlerForNotif.enqueueNotification(context, intent);
    }
}
