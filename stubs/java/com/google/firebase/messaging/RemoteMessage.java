/* Stand-in for Firebase messaging (com.google.firebase), a push service run by a server and by
 * the Google Play services app, neither of which is here. It issues this install's token, records
 * topics, and turns an intent delivered to the messaging service into a RemoteMessage. See stubs/
 * in the README. */
/* The notification part is read from the extras gcm.notification.title, gcm.notification.body
 * and gcm.notification.image; getNotification() is null when none of them is there. */
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    /** The intent's string extras. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object v = extras.get(key);
            if (v instanceof String) {
                data.put(key, (String) v);
            }
        }
        return data;
    }

    public Notification getNotification() {
        if (extras.getString("gcm.notification.title") == null && extras.getString("gcm.notification.body") == null
                && extras.getString("gcm.notification.image") == null) {
            return null;
        }
        return new Notification(extras);
    }

    public static class Notification {
        private final Bundle extras;

        Notification(Bundle extras) {
            this.extras = extras;
        }

        public String getTitle() {
            return extras.getString("gcm.notification.title");
        }

        public String getBody() {
            return extras.getString("gcm.notification.body");
        }

        public Uri getImageUrl() {
            String image = extras.getString("gcm.notification.image");
            return image == null ? null : Uri.parse(image);
        }
    }
}
