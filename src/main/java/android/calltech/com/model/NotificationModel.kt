/*
 * Holds a notification's text in plain and _ar variants, plus user, ref_id and timestamp strings.
 */
package android.calltech.com.model

data class NotificationModel(
    val notification: String,
    val notification_body: String,
    val notification_ar: String,
    val notification_body_ar: String,
    val user_id: Int,
    val ref_id: Any,
    val modified: String,
    val created: String
)
