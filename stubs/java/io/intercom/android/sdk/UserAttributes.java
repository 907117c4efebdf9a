// A stand-in for the Intercom Android SDK (io.intercom.android.sdk) written for this project
// because the hosted support chat needs an Intercom workspace's key and cannot be reached here.
package io.intercom.android.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attributes of the current user: name, phone, user id and custom attributes. Only the ones set
 * on the Builder are sent.
 */
public class UserAttributes {

    public static final String CUSTOM_ATTRIBUTES = "custom_attributes";

    private final Map<String, Object> values;

    private UserAttributes(Map<String, Object> values) {
        this.values = values;
    }

    /** The attributes as sent: "name", "phone", "user_id" and a "custom_attributes" map. */
    public Map<String, Object> toMap() {
        return Collections.unmodifiableMap(values);
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();
        private final Map<String, Object> custom = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder withName(String name) {
            values.put("name", name);
            return this;
        }

        public Builder withPhone(String phone) {
            values.put("phone", phone);
            return this;
        }

        public Builder withUserId(String userId) {
            values.put("user_id", userId);
            return this;
        }

        public Builder withCustomAttribute(String key, Object attribute) {
            if (key != null && !key.isEmpty()) {
                custom.put(key, attribute);
            }
            return this;
        }

        public UserAttributes build() {
            Map<String, Object> all = new LinkedHashMap<>(values);
            if (!custom.isEmpty()) {
                all.put(CUSTOM_ATTRIBUTES, Collections.unmodifiableMap(new LinkedHashMap<>(custom)));
            }
            return new UserAttributes(all);
        }
    }
}
