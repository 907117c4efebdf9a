package android.calltech.com.model

/**
 * The reply of ValidateCanteenDevice. The session stays valid only when the device is known, no
 * logout is asked for and a user came back. Every field has a default, so missing ones read as
 * false and null.
 */
data class UserDevices(
    val isDeviceExist: Boolean = false,
    val isLogOutNeeded: Boolean = false,
    val user: User? = null
)
