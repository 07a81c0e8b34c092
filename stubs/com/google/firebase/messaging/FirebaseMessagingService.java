// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the library can't be had
// here): a Service that turns each com.google.firebase.MESSAGING_EVENT intent it is started with
// into a RemoteMessage (the intent's string extras) and hands it to onMessageReceived, after
// handing its context to Firebase (storage needs it).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.provider.FirebaseInitProvider;

public class FirebaseMessagingService extends Service {
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FirebaseInitProvider.init(this);
        if (intent != null && MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
