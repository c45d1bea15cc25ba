/*
 * Stand-in for the Firebase Cloud Messaging client's FirebaseMessaging. There is no push server
 * here: a subscription checks the topic name and the returned Task (the real one from
 * play-services-tasks) completes at once, failed for a name that no topic can have.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.regex.Pattern;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        // Completes at once; the real one awaits the server.
        return Tasks.forResult(null);
    }
}
