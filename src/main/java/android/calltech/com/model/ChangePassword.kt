/*
 * Holds old and new passwords with a device id; every field must be given.
 */
package android.calltech.com.model

data class ChangePassword(
    val oldPassword: String,
    val newPassword: String,
    val device_unique_id: String
)
