// A stand-in for the Intercom Android SDK (io.intercom.android.sdk) written for this project
// because the hosted support chat needs an Intercom workspace's key and cannot be reached here.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The support-chat client. It keeps, in memory, the registered user (identified by user id or
 * e-mail, or unidentified) and the attributes sent for that user, and writes to the log each time
 * the messenger is opened. Everything can be read back through the getters.
 */
public class Intercom {

    private static final String TAG = "Intercom";
    private static final Intercom CLIENT = new Intercom();

    private boolean userRegistered;
    private String userId;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private int messengerOpenCount;

    private Intercom() {
    }

    /** Starts the client for an app; forgets any user, attributes and counts kept before. */
    public static void initialize(Application application, String apiKey, String appId) {
        synchronized (CLIENT) {
            CLIENT.clearUser();
            CLIENT.messengerOpenCount = 0;
        }
        Log.i(TAG, "Initialised for app " + appId);
    }

    public static Intercom client() {
        return CLIENT;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        if (registration == null || isEmpty(registration.getUserId())) {
            Log.w(TAG, "registerIdentifiedUser needs a user id; ignored.");
            return;
        }
        clearUser();
        userRegistered = true;
        userId = registration.getUserId();
        Log.i(TAG, "Identified user registered: id=" + userId);
    }

    public synchronized void registerUnidentifiedUser() {
        clearUser();
        userRegistered = true;
        Log.i(TAG, "Unidentified user registered");
    }

    public synchronized void updateUser(UserAttributes userAttributes) {
        if (userAttributes == null) {
            return;
        }
        if (!userRegistered) {
            Log.w(TAG, "updateUser called before a user was registered; ignored.");
            return;
        }
        Map<String, Object> update = userAttributes.toMap();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            if (entry.getKey().equals(UserAttributes.CUSTOM_ATTRIBUTES) && attributes.get(entry.getKey()) instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> custom = new LinkedHashMap<>((Map<String, Object>) attributes.get(entry.getKey()));
                @SuppressWarnings("unchecked")
                Map<String, Object> added = (Map<String, Object>) entry.getValue();
                custom.putAll(added);
                attributes.put(entry.getKey(), custom);
            } else {
                attributes.put(entry.getKey(), entry.getValue());
            }
        }
        Log.i(TAG, "User updated: " + update);
    }

    public synchronized void displayMessenger() {
        messengerOpenCount++;
        Log.i(TAG, "Messenger opened (" + messengerOpenCount + ") for "
                + (!userRegistered ? "no registered user" : userId != null ? "user " + userId : "an unidentified user")
                + ", attributes " + attributes);
    }

    public synchronized void logout() {
        clearUser();
        Log.i(TAG, "Logged out");
    }

    // region Readable state

    public synchronized boolean isUserRegistered() {
        return userRegistered;
    }

    public synchronized String getUserId() {
        return userId;
    }

    /** The attributes sent for the current user; custom attributes sit in a map under "custom_attributes". */
    public synchronized Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    public synchronized int getMessengerOpenCount() {
        return messengerOpenCount;
    }

    // endregion

    /** Called by IntercomPushClient with the device's push token; nothing is kept. */
    public synchronized void onPushToken(String token) {
    }

    /** Called by IntercomPushClient for each support-chat push; nothing is kept. */
    public synchronized void onPush() {
    }

    private void clearUser() {
        userRegistered = false;
        userId = null;
        attributes.clear();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
