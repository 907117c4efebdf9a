/*
 * Pairs a list of NotificationModel items with a code, success flag and result string.
 */
package android.calltech.com.model

data class NotificationRoot(
    val notificationModel: List<NotificationModel>,
    val code: Int,
    val success: Boolean,
    val result: String
)
