// Stand-in for Huawei Push Kit's message (HMS is not served here): a push's data map (getData()
// gives it as JSON), and its notification part from the "notification.title"/"notification.body"
// entries.
package com.huawei.hms.push;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (!key.startsWith("notification.")) data.put(key, bundle.getString(key));
        }
        String title = bundle.getString("notification.title");
        String body = bundle.getString("notification.body");
        notification = title == null && body == null ? null : new Notification(title, body);
    }

    public String getData() {
        return new JSONObject(data).toString();
    }

    public Map<String, String> getDataOfMap() {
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
