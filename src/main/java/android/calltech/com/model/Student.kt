package android.calltech.com.model

/**
 * A student riding a Bus, as listed in StudentStops and Bus.students. Every field may be null.
 */
data class Student(
    val student_id: Int?,
    val student_unique_id: String?,
    val student_name: String?,
    val student_profile_image: String?,
    val latitude: Double?,
    val longitude: Double?
)
