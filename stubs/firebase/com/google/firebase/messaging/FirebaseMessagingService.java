/*
 * Stand-in for the Firebase Cloud Messaging client's FirebaseMessagingService, which no reachable
 * registry serves: an Android Service with the two callbacks the app overrides. The host hands a
 * message in by calling onMessageReceived with a RemoteMessage built from a Bundle.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
