// A stand-in for the Intercom Android SDK (io.intercom.android.sdk) written for this project
// because the hosted support chat needs an Intercom workspace's key and cannot be reached here.
package io.intercom.android.sdk.identity;

/**
 * Who an identified user is: a user id.
 */
public class Registration {

    private String userId;

    public Registration() {
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
