/*
 * Carries a user id and mobile, nullable otp and device_type, and a resendOtp flag.
 */
package android.calltech.com.model

data class OTPModel(
    val user_id: Int,
    val mobile: String,
    val otp: String?,
    val resendOtp: Boolean,
    val device_type: String?
)
