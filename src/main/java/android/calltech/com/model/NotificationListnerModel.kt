/*
 * Holds an optional notification id, an action code and an os string, each nullable.
 */
package android.calltech.com.model

data class NotificationListnerModel(

    val noti_id: Int?,
    val notification_action: Int?,
    val os: String?
)
