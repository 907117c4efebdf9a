/*
 * Holds one student's record as an immutable value covering identifiers, school and coordinates,
 * travel modes, parent contact and status flags; equality, hashing and copy span every constructor
 * field.
 */
package android.calltech.com.model

/**
 * Only student_id, student_unique_id, parent_id and school_id are non-null; callers must handle
 * null for every other field.
 */
data class DataStudent(
    val user_id: Int?,
    val student_id: Int,
    val student_unique_id: String,
    val parent_id: Int,
    val grade: String?,
    val location_id: Int?,
    val school_id: Int,
    val school_lat: Double?,
    val school_long: Double?,
    val enter_travel_mode: String?,
    val exit_travel_mode: String?,
    val attachment_id: Int?,
    val full_name: String?,
    val user_name: String?,
    val student_name: String?,
    val school_name: String?,
    val parent_last_name: String?,
    val mobile: String?,
    val parent_identity: String?,
    val is_active: Int?,
    val is_delete: Int?,
    val is_modify: String?,
    val is_created: String?,
    val card_id: String?,
    val dismissal_from: String?,
    val student_driver_id: Int?,
    val student_level: String?,
    val student_profile_image: String?,
    val student_section: String?,
    val student_identity: String?,
    val last_announcement: String?,
    val gender: String?
)
