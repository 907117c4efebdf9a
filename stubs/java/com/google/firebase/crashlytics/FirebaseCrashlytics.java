// A stand-in for Firebase Crashlytics (com.google.firebase.crashlytics) written for this project
// because the real client refuses to start without a Firebase project's configuration.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Crash reporting to the device log: custom keys are logged as they are set, and the user id is
 * kept and printed with every recorded exception. There is one instance per running Application
 * (a new Application, as in each Robolectric test, starts with no user id).
 */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private final Object application;
    private String userId;

    private FirebaseCrashlytics(Object application) {
        this.application = application;
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        Object application = currentApplication();
        if (instance == null || instance.application != application) {
            instance = new FirebaseCrashlytics(application);
        }
        return instance;
    }

    public synchronized void setCustomKey(String key, String value) {
        if (key == null) {
            return;
        }
        Log.d(TAG, "Custom key " + key + " = " + value);
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
        Log.d(TAG, "User id = " + identifier);
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "A null exception was passed to recordException; ignored.");
            return;
        }
        Log.e(TAG, "Non-fatal exception (user " + userId + ")", throwable);
    }

    private static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
