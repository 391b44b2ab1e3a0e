/*
 * Receiver that returns early when no auth token is stored; otherwise it reads the broadcast
 * action and compares it with boot completed. A static helper cancels the notification with id
 * 201.
 */
package com.evsatro.evsatro;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evsatro.evsatro.work.PreferencesStore;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferencesStore prefs = PreferencesStore.INSTANCE;
        if (prefs.getAuthToken() == null) return;
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (action != null) {
                boolean deviceIsReady =
                        Intent.ACTION_BOOT_COMPLETED.equals(action);
            }
        }
    }

    /**
     * Gets NotificationManager through the "notification" service name.
     */
    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService("notification")).cancel(201);
    }
}
