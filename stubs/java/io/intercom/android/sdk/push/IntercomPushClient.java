// A stand-in for the Intercom Android SDK (io.intercom.android.sdk) written for this project
// because the hosted support chat needs an Intercom workspace's key and cannot be reached here.
package io.intercom.android.sdk.push;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.Intercom;

import java.util.Map;

/**
 * Hands push tokens and support-chat pushes to the Intercom client. A push is Intercom's when its
 * data has "receiver" = "intercom_sdk".
 */
public class IntercomPushClient {

    private static final String TAG = "IntercomPushClient";

    public IntercomPushClient() {
    }

    public boolean isIntercomPush(Map<String, String> message) {
        return message != null && "intercom_sdk".equals(message.get("receiver"));
    }

    public void handlePush(Application application, Map<String, String> message) {
        if (!isIntercomPush(message)) {
            Log.w(TAG, "Not an Intercom push; ignored.");
            return;
        }
        Intercom.client().onPush();
        Log.i(TAG, "Support chat push received: " + message);
    }

    public void sendTokenToIntercom(Application application, String token) {
        if (token == null || token.isEmpty()) {
            return;
        }
        Intercom.client().onPushToken(token);
        Log.i(TAG, "Push token sent to Intercom");
    }
}
