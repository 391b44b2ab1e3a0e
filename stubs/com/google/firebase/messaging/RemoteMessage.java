// Stand-in for firebase-messaging's message (see FirebaseMessaging): a push's data map, and its
// notification part from the "gcm.notification.title"/"gcm.notification.body" entries.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            // Only keys under "gcm.notification." are left out here, while Firebase's getData also
            // drops other "gcm." and "google." keys, "from", "message_type" and "collapse_key".
            if (!key.startsWith("gcm.notification.")) data.put(key, bundle.getString(key));
        }
        String title = bundle.getString("gcm.notification.title");
        String body = bundle.getString("gcm.notification.body");
        notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
