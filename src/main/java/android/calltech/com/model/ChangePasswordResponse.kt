package android.calltech.com.model

/**
 * The reply of ChangePassword: status is true only when the password was changed.
 */
data class ChangePasswordResponse(
    val status: Boolean = false
)
