package android.calltech.com.model

/**
 * One permission granted to a User. Both fields may be null.
 */
data class Permission(
    val permission_id: Int? = null,
    val permission_name: String? = null
)
