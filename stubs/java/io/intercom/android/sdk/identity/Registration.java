// A stand-in for the Intercom Android SDK (io.intercom.android.sdk) written for this project
// because the hosted support chat needs an Intercom workspace's key and cannot be reached here.
package io.intercom.android.sdk.identity;

/**
 * Who an identified user is: a user id and/or an e-mail.
 */
public class Registration {

    private String userId;
    private String email;

    public Registration() {
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Registration withEmail(String email) {
        this.email = email;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }
}
