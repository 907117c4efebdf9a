package android.calltech.com.model

/**
 * The visible text of a push message ("aps" -> "alert"): its title and body. Either may be null.
 */
data class Alert(
    val title: String?,
    val body: String?
)
