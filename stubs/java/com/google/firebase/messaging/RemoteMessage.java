// A stand-in for Firebase Cloud Messaging (com.google.firebase.messaging) written for this project
// because the real client refuses to start without a Firebase project's configuration.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One push message as the host delivered it: a Bundle of string extras. getData() is the
 * message's data payload, that is every string extra except the delivery's own keys ("from",
 * "collapse_key", "message_type" and those starting with "google." or "gcm.").
 */
public class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? new Bundle(bundle) : new Bundle();
    }

    @SuppressWarnings("deprecation")
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> payload = new LinkedHashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !isDeliveryKey(key)) {
                    payload.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(payload);
        }
        return data;
    }

    private static boolean isDeliveryKey(String key) {
        return key.equals("from") || key.equals("collapse_key") || key.equals("message_type")
                || key.startsWith("google.") || key.startsWith("gcm.");
    }
}
