/*
 * Holds login data: user identifiers, credentials, device and push details, OTP step flags, and an
 * error code with messages.
 */
package android.calltech.com.model

data class DataLogin(val user_id: Int, val user_email_id: String?, val mobile: String?, val password: String?, val push_token: String?, val device_type: String?, val otp: String?, val step: Int?, val success: Boolean?, val forgotPassword: Boolean?
, val device_unique_id: String?, val resendOtp: Boolean,
val errorCode: Int?,
val errorMessage: String?,
val errorMessageAr: String?)
