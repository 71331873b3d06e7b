// Stand-in for the Firebase Cloud Messaging service (push delivery can't be had). It is an
// android.app.Service, so the manifest can declare the app's subclass; no push reaches this
// process, so a run creates that service and hands it a token (onNewToken) or a message
// (onMessageReceived with a new RemoteMessage) itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
