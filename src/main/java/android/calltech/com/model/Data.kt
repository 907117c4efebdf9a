/*
 * Holds one user record as an immutable value: numeric ids, names, contact details, image fields,
 * auth and push tokens, role, device and status flags, with equality, hashing and copy generated
 * from all constructor properties.
 */
package android.calltech.com.model

/**
 * Only some String fields are nullable; auth_token, last_name, user_role, device and token are
 * declared non-null, and the Any-typed status fields accept a value of any type.
 */
data class Data(
    val id: Int,
    val user_id: Int,
    val school_id: Int?,
    val user_type: Int?,
    val mobile: String?,
    val user_email_id: String?,
    val auth_token: String,
    val push_token: String?,
    val user_name: String?,
    val first_name: String?,
    val second_name: String?,
    val third_name: String?,
    val fourth_name: String?,
    val user_profile_image: String?,
    val user_unique_id: String?,
val user_identity_image: String?,
    val user_image: String?,
    val last_name: String,
    val password: Any,
    val is_active: Int,
    val is_login: Any,
    val last_login: Any,
    val is_delete: Any,
    val is_created: Any,
    val is_modify: Any,
    val user_type_id: Int,
    val user_identity: String?,
    val user_role: String,
    val device: String,
    val token: String,
    val code: Int
)
