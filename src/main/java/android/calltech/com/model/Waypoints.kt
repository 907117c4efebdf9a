package android.calltech.com.model

/**
 * A waypoint of an OSRMRoutes trip answer. Every field may be null, like Trips.
 */
data class Waypoints(
    val waypoint_index: Int?,
    val trips_index: Int?,
    val hint: String?,
    val distance: Double?,
    val name: String?,
    val location: ArrayList<Double>?
)
