/*
 * Groups email, mobile and device type strings with two flags; only resendOtp is non-nullable.
 */
package android.calltech.com.model

data class MobileModel (
    val user_email_id : String?,
    val mobile : String?,
    val forgotPassword : Boolean?,
    val resendOtp : Boolean,
    val device_type : String?,
) {}
