/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage: a message
 * read from the extras it arrived with. Keys starting "gcm.notification." make up its notification
 * part (title, body); other keys not starting "google." or "gcm." are its data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> mData = new HashMap<>();
    private final Notification mNotification;

    public RemoteMessage(Bundle extras) {
        String title = null;
        String body = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!(value instanceof String)) {
                    continue;
                }
                if (key.equals("gcm.notification.title")) {
                    title = (String) value;
                } else if (key.equals("gcm.notification.body")) {
                    body = (String) value;
                } else if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")) {
                    mData.put(key, (String) value);
                }
            }
        }
        mNotification = title == null && body == null ? null : new Notification(title, body);
    }

    /** The message's data part. */
    public Map<String, String> getData() {
        return mData;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        return mNotification;
    }

    /** The notification part of a message. */
    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
