/*
 * Holds one user's ids, name parts, mobile, identity and image fields, plus permissions and device
 * info.
 */
package android.calltech.com.model

/**
 * Only the identity, identity image, user image, profile image and unique id strings may be null;
 * no field has a default.
 */
data class User(
    val user_id: Int,
    val canteen_id: Int,
    val first_name: String,
    val second_name: String,
    val third_name: String,
    val user_name: String,
    val fourth_name: String,
    val mobile: String,
    val user_type_id: Int,
    val user_identity: String?,
    val documentName: String,
    val user_identity_image: String?,
    val user_image: String?,
    val user_profile_image: String?,
    val user_unique_id: String?,
    val permissions: List<Permission>,
    val deviceInfo: DeviceInfo
)
