package android.calltech.com.model

/**
 * One student's stop fence in a BusGeoFence: its centre and radius. Every field may be null.
 */
data class studentGeoFence(
    val student_unique_id: String?,
    val latitude: Double?,
    val longitude: Double?,
    val radius: Int?
)
