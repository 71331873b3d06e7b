// Stand-in for Firebase Cloud Messaging's client (push delivery can't be had): it answers with
// this install's registration token, made once per process: the one FCM would hand to
// FirebaseMessagingService.onNewToken. Its Task type is the real play-services-tasks.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
