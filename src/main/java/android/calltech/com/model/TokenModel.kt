/*
 * Carries a push token with user and device ids, all nullable.
 */
package android.calltech.com.model

data class TokenModel(
    val push_token:String?,
    val user_id:Int?,
    val device_unique_id:String?
)
