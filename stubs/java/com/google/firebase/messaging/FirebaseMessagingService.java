// A stand-in for Firebase Cloud Messaging (com.google.firebase.messaging) written for this project
// because the real client refuses to start without a Firebase project's configuration.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's push receiver. The host starts it with an Intent: action {@link #ACTION_NEW_TOKEN}
 * and the token in the "token" extra for a new token, or any other Intent (such as
 * {@link #ACTION_MESSAGING_EVENT}) whose extras are a message. Each event is handed to
 * onNewToken or onMessageReceived on a background thread, one at a time, in arrival order.
 */
public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    private static final String TAG = "FirebaseMessaging";

    private ExecutorService executor;

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent == null) {
                        return;
                    }
                    if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                        String token = intent.getStringExtra(EXTRA_TOKEN);
                        if (token != null) {
                            onNewToken(token);
                        }
                    } else {
                        onMessageReceived(new RemoteMessage(intent.getExtras()));
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "Handling a messaging event failed", e);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (executor != null) {
            executor.shutdown();
        }
        super.onDestroy();
    }
}
