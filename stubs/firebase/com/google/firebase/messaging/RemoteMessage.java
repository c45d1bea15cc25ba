/*
 * Stand-in for the Firebase Cloud Messaging client's RemoteMessage, built from the Bundle the host
 * delivers: keys "gcm.notification.title", "gcm.notification.body" and "gcm.notification.image"
 * make the notification part, the other keys (but "google." and "from") the data part.
 */
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only the "gcm.notification." prefix is held back here, so keys such as
            // "message_type" or "collapse_key" reach the data map; the Firebase client leaves
            // those out.
            if (value instanceof String && !key.startsWith(NOTIFICATION_PREFIX)
                    && !key.startsWith("google.") && !key.equals("from")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification(bundle);
            }
        }
        return null;
    }

    public static class Notification {

        private final String title;
        private final String body;
        private final String imageUrl;

        Notification(Bundle bundle) {
            title = bundle.getString(NOTIFICATION_PREFIX + "title");
            body = bundle.getString(NOTIFICATION_PREFIX + "body");
            imageUrl = bundle.getString(NOTIFICATION_PREFIX + "image");
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public Uri getImageUrl() {
            return imageUrl == null ? null : Uri.parse(imageUrl);
        }
    }
}
