// A stand-in for Firebase Cloud Messaging (com.google.firebase.messaging) written for this project
// because the real client refuses to start without a Firebase project's configuration.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;

/**
 * Hands out this installation's push token. The token is made once, kept in the app's private
 * preferences and returned unchanged afterwards; when it is first made it is also delivered to
 * the app's FirebaseMessagingService (the services answering {@code com.google.firebase.MESSAGING_EVENT})
 * through onNewToken, as the push service does.
 */
public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static final String PREFS = "com.google.firebase.messaging.token";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        Context app = currentApplication();
        if (app == null) {
            throw new IllegalStateException("No running Application to keep the push token in.");
        }
        if (instance == null || instance.context != app) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    public Task<String> getToken() {
        String token;
        boolean isNew = false;
        synchronized (FirebaseMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_TOKEN, token).commit();
                isNew = true;
            }
        }
        if (isNew) {
            Log.i(TAG, "New push token for this installation");
            deliverNewToken(token);
        }
        return Tasks.forResult(token);
    }

    private void deliverNewToken(String token) {
        try {
            Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
            for (ResolveInfo service : services) {
                Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                        .setClassName(service.serviceInfo.packageName, service.serviceInfo.name)
                        .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
                context.startService(intent);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not deliver the new token to the messaging service: " + e);
        }
    }

    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Application) app;
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.w(TAG, "Could not find the running Application: " + e);
            return null;
        }
    }
}
