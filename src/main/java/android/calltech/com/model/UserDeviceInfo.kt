package android.calltech.com.model

/**
 * The request of recordLogOut: this installation's id and the push token to stop sending to. Both
 * are non-null; an unknown token is sent as "".
 */
data class UserDeviceInfo(
    val device_unique_id: String,
    val push_token: String
)
