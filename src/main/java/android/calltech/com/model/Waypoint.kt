package android.calltech.com.model

/**
 * A waypoint of an OSRMRoutesX answer. Every field is non-null, like Trip.
 */
data class Waypoint(
    val distance: Double,
    val hint: String,
    val location: List<Double>,
    val name: String,
    val trips_index: Int,
    val waypoint_index: Int
)
